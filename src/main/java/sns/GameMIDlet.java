/*
 * MIDlet entry point. The constructor puts this instance and its Display in static fields and
 * builds the one GameScreen. The platform calls startApp on start and on resume, and it shows that
 * screen and calls startGame.
 */
package sns;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMIDlet
  extends MIDlet
{
  public static GameScreen _game = null;
  public static Display display;
  public static long _protection = 826366246L;
  
  public static GameMIDlet _inst = null;
  
  public void startApp()
  {
    if (_game != null)
    {
      display.setCurrent(_game);
      _game.startGame();
    }
  }
  
  public static void SetLowScreen()
  {
    display.setCurrent(_game);
  }
  
  public void pauseApp()
  {
    notifyPaused();
  }
  
  public void destroyApp(boolean unconditional)
  {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    _inst = null;
  }
  
  public GameMIDlet()
  {
    _inst = this;
    display = Display.getDisplay(this);
    _game = new GameScreen(this, display);
  }
}
