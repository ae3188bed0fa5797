/*
 * Creates the canvas on first start, shows it and starts the game; pauseApp, destroyApp and
 * exitGame stop it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: creates the canvas once, shows it and runs the game on it.
 */
public class MousePanic2MIDlet extends MIDlet {

  /** The canvas that runs the game. */
  private MousePanicCanvas canvas;

  protected void startApp() {
    // The canvas is made only once, so a restart after pauseApp keeps its state and calls
    // startGame again.
    if (canvas == null) {
      canvas = new MousePanicCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
    canvas.startGame();
  }

  protected void pauseApp() {
    canvas.stopGame();
  }

  protected void destroyApp(final boolean unconditional) {
    canvas.stopGame();
  }

  /** Ends the MIDlet: 退出游戏 on the title menu. */
  void exitGame() {
    destroyApp(true);
    notifyDestroyed();
  }
}
