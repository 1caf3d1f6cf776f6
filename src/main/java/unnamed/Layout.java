/*
 * Screen-placement constants computed once from GameConfig's screen size. panelX and smallPanelX
 * centre 150- and 98-pixel widths, so a 240-pixel-wide screen gives 45 and 71.
 */
package unnamed;

public interface Layout
{

    static final int[] livesPosition = createLivesPosition();

    static int[] createLivesPosition()
    {
        return new int[] { 90, 35 };
    }
    
    public static final int[] healthPosition = { 75, 55};

    public static final int buttonStartX = ((GameConfig.screenWidth - 108) / 4) + 12;
    public static final int panelX = (GameConfig.screenWidth - 150) / 2;
    public static final int smallPanelX = (GameConfig.screenWidth - 98) / 2;
    
    public static final int topY = GameConfig.screenHeight / 6;

    public static final int midY = (GameConfig.screenHeight / 3) + 23;
}
