import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;

/**
 * Runs the game under MicroEmulator (headless, records in memory) the way LowriderMIDlet joins
 * it, but steps the frames itself: keys in, frames on, fields read back.
 */
class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, BACK = -7, CLEAR = -8;
    static LowriderMIDlet midlet;
    GameScreen screen;

    /** Starts MicroEmulator with the JAD once per JVM and returns the MIDlet it started. */
    static LowriderMIDlet startEmulator(String jad) throws Exception {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "300", "--propertiesjad", jad, "LowriderMIDlet"});
            for (int i = 0; i < 200 && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null; i++) {
                Thread.sleep(20);
            }
            midlet = (LowriderMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The screen the MIDlet shows, with its own loop running. */
    static GameScreen shown() {
        return (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** A new game on a new GameScreen (the MIDlet's own loop is stopped); saved records are kept. */
    GameDriver(String jad) throws Exception {
        startEmulator(jad);
        GameScreen own = shown();
        screen = own;
        // Stop the MIDlet's loop once its slow loading frames are over, then let it finish its frame.
        for (int i = 0; i < 500 && state() == 0; i++) {
            Thread.sleep(20);
        }
        own.stopLoop();
        Thread.sleep(200);
        restart();
    }

    /** Watches a screen that runs on its own loop. */
    GameDriver(GameScreen running) {
        screen = running;
    }

    GameDriver() throws Exception {
        this("lowrider.jad");
    }

    /** A fresh GameScreen, as after the program is started again. */
    void restart() {
        screen = new GameScreen(midlet);
        screen.handleEvent(0);
    }

    static void clearRecords() {
        BaseCanvas.writeRecord(1, null);
        BaseCanvas.writeRecord(3, null);
    }

    static byte[] readRecord(int id) {
        return BaseCanvas.readRecord(id);
    }

    void frames(int n, int ms) {
        for (int i = 0; i < n; i++) {
            screen.runFrame(ms);
        }
    }

    void frames(int n) {
        frames(n, 20);
    }

    /** Presses and releases a key, with a frame while it is down and one after. */
    void press(int key) {
        screen.keyPressed(key);
        frames(1);
        screen.keyReleased(key);
        frames(1);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    int state() {
        return i("screenState");
    }

    int menu() {
        return i("menuId");
    }

    /** Runs frames until screenState is s; false after maxFrames. */
    boolean until(int s, int maxFrames) {
        for (int i = 0; i < maxFrames && state() != s; i++) {
            frames(1);
        }
        return state() == s;
    }

    /** From start-up through the sound prompt (sound off) to the main menu. */
    void toMainMenu() {
        if (!until(3, 1000) || menu() != 44) {
            throw new AssertionError("no sound prompt");
        }
        press(DOWN);
        press(FIRE);
        if (!until(3, 1000) || menu() != 0) {
            throw new AssertionError("no main menu");
        }
        frames(60);
    }

    /** From the main menu: a new career, the first car bought, the first league's contest list. */
    void toContests() {
        pick(43);
        press(FIRE);
        frames(30);
        press(FIRE);
        press(FIRE);
        frames(30);
        press(FIRE);
        frames(30);
        if (state() != 3 || menu() != 16) {
            throw new AssertionError("no contest list");
        }
    }

    /** Picks contest textId (59..63) from the contest list and runs until the countdown is over. */
    void startContest(int textId) {
        pick(textId);
        for (int i = 0; i < 600 && i("loadStep") != 18; i++) {
            frames(1);
        }
        press(FIRE);
        if (!until(8, 600)) {
            throw new AssertionError("contest did not start");
        }
        for (int i = 0; i < 400 && !b("gameOver"); i++) {
            frames(1);
        }
    }

    /** Moves the menu cursor to the row whose label is text id and picks it. */
    void pick(int textId) {
        String label = screen.getText(textId);
        String[] rows = (String[]) get("menuLabels");
        for (int i = 0; i < 40 && i("menuCursor") > 0; i++) {
            press(UP);
        }
        for (int i = 0; i < 40 && !label.equalsIgnoreCase(rows[i(("menuCursor"))]); i++) {
            press(DOWN);
        }
        if (!label.equalsIgnoreCase(rows[i("menuCursor")])) {
            throw new AssertionError("no row " + label);
        }
        press(FIRE);
    }

    /** An AppRegistry that records what the game asks it to play; put in the game's place. */
    static class SoundSpy extends AppRegistry {
        final java.util.Vector calls = new java.util.Vector();

        SoundSpy(BaseCanvas canvas) {
            super(canvas, 18);
        }

        void playSound(int slot) {
            calls.addElement("play " + slot);
        }

        void stopSound() {
            calls.addElement("stop");
        }

        void stop() {
            calls.addElement("off");
        }
    }

    SoundSpy spySound() {
        SoundSpy spy = new SoundSpy(screen);
        set("game", spy);
        return spy;
    }

    private static Field field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name);
        }
    }

    Object get(String name) {
        try {
            return field(name).get(screen);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) {
        try {
            field(name).set(screen, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a GameScreen method by name and argument count. */
    Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(screen, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
