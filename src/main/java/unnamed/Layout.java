package unnamed;

public interface Layout
{

    static final int[] buttonSize = createButtonSize();

    static int[] createButtonSize()
    {
        int[] unusedSize = { 32, 187 };
        // The first array is not used; buttons are 90 by 35.
        return new int[] { 90, 35 };
    }
    
    public static final int[] labelOffset = { 75, 55};

    /**
     * With a width of 240, this gives (240-108)/4+12 = 45.
     */
    public static final int buttonStartX = ((GameConfig.screenWidth - 108) / 4) + 12;
    /**
     * Centers a 150 wide panel; a width of 240 gives 45.
     */
    public static final int panelX = (GameConfig.screenWidth - 0x96) / 2;
    public static final int smallPanelX = (GameConfig.screenWidth - 98) / 2;
    
    public static final int topY = GameConfig.screenHeight / 6;

    public static final int midY = (GameConfig.screenHeight / 3) + 23;
}
