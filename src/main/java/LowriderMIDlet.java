import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the GameScreen and drives its loop. */
public class LowriderMIDlet extends MIDlet {
    private GameScreen canvas;

    public LowriderMIDlet() {
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameScreen(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // Setting the current canvas again would also hide it; hand it only the show.
            canvas.showNotify();
        }
        // The first call starts the loop, a later one (after pauseApp) resumes it.
        canvas.startLoop();
    }

    protected void pauseApp() {
        canvas.postEvent(1);
    }

    /** Also the game's own quit action (GameScreen calls destroyApp(false)). */
    public void destroyApp(boolean unconditional) {
        canvas.stopLoop();
        AppRegistry audio = canvas.audio;
        if (audio != null) {
            audio.stopSound();
            // GameScreen makes its AppRegistry with 18 slots (new AppRegistry(this, 18)).
            for (int i = 0; i < 18; i++) {
                audio.releaseSound(i);
            }
        }
        notifyDestroyed();
    }
}
