/*
 * Runs a game thread that, once per frame, copies the key state, calls the subclass's updateGame
 * and then draws paintScreen into a 240x300 off-screen image, which paint centres on the real
 * screen. The UI thread only sets key bits under keyLock and queues event codes; the game thread
 * reads both at points it controls, so a frame never sees keys change part way through. Around the
 * loop sit the services the subclass calls: record stores holding one record each, a line-based
 * string table and bitmap fonts, class-path resources with an optional byte cache, timed animation
 * sequences played in 32 slots, and a tiled background with placed sprites drawn through a view
 * and an offset.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/*
 * Engine under GameScreen: frame loop, keys, events, records, text, resources, animations and
 * the race background. GameScreen draws on a 240x300 logical screen kept in an off-screen image.
 *
 * Keys (MicroEmulator 2.0.4, PC keyboard -> MIDP key code -> bit in heldKeys/pressedKeys):
 *   arrows -> -1/-2/-3/-4 -> UP 0x2, DOWN 0x40, LEFT 0x4, RIGHT 0x20 (game actions)
 *   Enter -> -5 (select) -> FIRE 0x100
 *   F1 -> -6 (left soft key) -> bit 27, confirm;  F2 -> -7 (right soft key) -> bit 29, back
 *   0-9 and keypad 0-9 -> 48..57 -> bit 16+d only
 *   Backspace -> -8 (CLEAR), Delete -> 127 -> bit 15, back;  '*' (42) -> bit 4, back
 *   any other key -> bit 26 ('#' 35, letters as their character; Escape, Home, F3.. all send 0)
 */
public abstract class BaseCanvas extends Canvas {
    /**
     * W and H are the logical screen that the buffer, resetClip and paint's centring use; SLOTS
     * sizes the three per-slot animation arrays.
     */
    private static final int W = 240, H = 300, SLOTS = 32;
    /** Box colours when a bank gets no palette entry. */
    private static final int[] COLOURS = {
        0x000000, 0xFFFFFF, 0xC02020, 0x20A020, 0x2040C0, 0xE0C020, 0x20C0C0, 0xC020C0,
        0x808080, 0x404040, 0xE08020, 0x80E080, 0x8080E0, 0xE08080, 0x604020, 0xC0C0C0
    };

    /** marginX = shortest frame in ms, marginY = longest frameTime in ms (GameScreen sets 20/120). */
    protected int frameTime, heldKeys, pressedKeys, marginX = 20, marginY = 120;
    /**
     * True after the buffer is created or the canvas is shown again; runFrame clears it only after
     * paintScreen, so both updateGame and paintScreen of that frame can see it and redraw
     * everything.
     */
    protected boolean invalidated = true;
    AppRegistry audio;

    /**
     * The loop thread runs only while this field still points to it, so stopLoop (null) or a newer
     * thread ends it at its next check.
     */
    private volatile Thread loop;
    /**
     * Makes event 0 go out only once, even when the loop is started again after stopLoop.
     */
    private boolean started;
    /**
     * Set on the UI thread by showNotify and consumed at the start of the next frame.
     */
    private volatile boolean reshown;
    private Image buffer;
    private final Object keyLock = new Object();
    /**
     * keysDown holds the bits of keys down now; keysNew collects every bit pressed since the last
     * frame, so a press that is released before the frame still shows up once.
     */
    private int keysDown, keysNew;
    /**
     * FIFO of Integer event codes, appended by postEvent and drained by pollEvents.
     */
    private final Vector events = new Vector();

    private String[] texts;
    private Sprite[] font;

    /**
     * Resource id to bytes, filled only by cacheResource; loadResource hands out copies.
     */
    private final Hashtable cache = new Hashtable();
    /**
     * Animation id to its parsed set, filled on demand by loadAnimationData.
     */
    private final Hashtable animations = new Hashtable();
    /**
     * Per slot: the playing sequence, its current frame index (starting at 1, since index 0 holds
     * the loop flag) and the ms spent in that frame.
     */
    private final int[][][] slotSequence = new int[SLOTS][][];
    private final int[] slotFrame = new int[SLOTS], slotTime = new int[SLOTS];

    /**
     * Row-major cells of 1-based tile indices, 0 meaning an empty cell.
     */
    private int[] tileMap;
    private Image tileImage;
    private int tileCols, tileW, tileH, viewW, viewH, offsetX, offsetY;
    /**
     * placed and placedAt run in parallel; placedAt keeps x, y and the 2-bit transform as a triple
     * for each sprite.
     */
    private Sprite[] placed;
    private int[] placedAt;
    private int placedCount;

    BaseCanvas(LowriderMIDlet midlet) {
    }

    public abstract void updateGame();

    public abstract void paintScreen(Graphics g);

    /** Event 1 (pause) stops the music; GameScreen handles the rest. */
    public void handleEvent(int event) {
        // Stops the music before the subclass override, which calls this, handles the pause
        // itself.
        if (event == 1 && audio != null) {
            audio.stopSound();
        }
    }

    // ---- frame loop ----

    void startLoop() {
        // Only one loop is started at a time; after stopLoop a later call makes a new thread.
        if (loop == null) {
            loop = new Thread(new Runnable() {
                public void run() {
                    runLoop();
                }
            });
            loop.start();
        }
    }

    void stopLoop() {
        loop = null;
    }

    private void runLoop() {
        if (!started) {
            started = true;
            // Event 0 goes straight to handleEvent on the game thread before the first frame.
            handleEvent(0);
        }
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // Elapsed time is held between 0 and marginY: after a 2000 ms stall the frame gets 120
            // ms, and a clock that steps back gives 0.
            runFrame((int) Math.min(Math.max(now - last, 0), marginY));
            last = now;
            repaint();
            // serviceRepaints waits until paint has copied the buffer, so the next frame never
            // draws into it while it is on its way to the screen.
            serviceRepaints();
            // Sleeps out the rest of marginX: a frame that took 5 ms sleeps 15 ms with marginX 20;
            // a slow frame still sleeps 1 ms so other threads can run.
            long wait = marginX - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of ms milliseconds: latch the keys, updateGame, then paintScreen off screen. */
    void runFrame(int ms) {
        frameTime = ms;
        // A show since the last frame forces one full redraw.
        if (reshown) {
            reshown = false;
            invalidated = true;
        }
        synchronized (keyLock) {
            heldKeys = keysDown;
            pressedKeys = keysNew;
            // Clearing keysNew here reports each press in exactly one frame's pressedKeys.
            keysNew = 0;
        }
        updateGame();
        // Created lazily on the game thread; a new image starts blank, so the first frame must
        // draw all of it.
        if (buffer == null) {
            buffer = Image.createImage(W, H);
            invalidated = true;
        }
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, W, H);
        paintScreen(g);
        // Cleared after drawing, so only the frame after a show or a new buffer sees invalidated
        // set.
        invalidated = false;
    }

    /** Shows the off-screen image centred; the game thread has already drawn it. */
    protected void paint(Graphics g) {
        // Centres the logical screen: on a 240x320 display x = 0 and y = 10 and the borders are
        // filled black; on a smaller display x and y go negative and the image is cropped evenly
        // with no fill.
        int x = (getWidth() - W) / 2, y = (getHeight() - H) / 2;
        if (buffer == null || x > 0 || y > 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (buffer != null) {
            g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- keys and events ----

    protected void keyPressed(int code) {
        int bit = keyBit(code);
        synchronized (keyLock) {
            // Sets both the held bit and the new-press bit for the next frame's snapshot.
            keysDown |= bit;
            keysNew |= bit;
        }
    }

    /** Repeats only keep the key held: the game repeats held keys itself. */
    protected void keyRepeated(int code) {
        int bit = keyBit(code);
        synchronized (keyLock) {
            // Only the held bit is set, so a repeat never counts as a new press.
            keysDown |= bit;
        }
    }

    protected void keyReleased(int code) {
        int bit = keyBit(code);
        synchronized (keyLock) {
            // The new-press bit stays, so a press released before the frame still reaches
            // pressedKeys.
            keysDown &= ~bit;
        }
    }

    private int keyBit(int code) {
        // Digits are checked before game actions, so a keypad digit never reports a direction or
        // FIRE.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1 << (16 + code - KEY_NUM0);
        }
        switch (code) {
            case -6:
                return 1 << 27;
            case -7:
                return 1 << 29;
            case -8:
            case 127:
                return 1 << 15;
            case KEY_STAR:
                return 1 << 4;
        }
        int action = 0;
        try {
            // getGameAction throws for codes with no key; action stays 0 and the key falls through
            // to bit 26.
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
            case FIRE:
                // The MIDP action value itself is the bit number, e.g. FIRE (8) gives 1 << 8 =
                // 0x100.
                return 1 << action;
        }
        return 1 << 26;
    }

    protected void hideNotify() {
        synchronized (keyLock) {
            // A key held while hidden may never get its release, so all held keys are dropped.
            keysDown = 0;
        }
        heldKeys = 0;
        // Queues the pause, which handleEvent turns into stopping the music on the game thread.
        postEvent(1);
    }

    protected void showNotify() {
        // Forces a full redraw on the next frame and queues events 2 and 5 in that order for the
        // subclass.
        invalidated = reshown = true;
        postEvent(2);
        postEvent(5);
    }

    void postEvent(int e) {
        // Vector's own synchronisation keeps this append consistent with pollEvents, which locks
        // the same Vector.
        events.addElement(new Integer(e));
    }

    /** Delivers the queued events to handleEvent on the calling (game) thread. */
    void pollEvents() {
        while (true) {
            Integer e;
            // The lock covers only taking one event, so handleEvent may post further events, which
            // this same call then delivers.
            synchronized (events) {
                if (events.isEmpty()) {
                    return;
                }
                e = (Integer) events.elementAt(0);
                events.removeElementAt(0);
            }
            handleEvent(e.intValue());
        }
    }

    // ---- records: store "lr" + id holds the data as record 1 ----

    static byte[] readRecord(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("lr" + id, false);
            // Returns null when the store is missing, empty or any RMS call fails.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    static boolean writeRecord(int id, byte[] data) {
        RecordStore rs = null;
        try {
            if (data == null) {
                // A null array deletes the whole store; a store that does not exist
                // (RecordStoreNotFoundException) still counts as done.
                RecordStore.deleteRecordStore("lr" + id);
                return true;
            }
            rs = RecordStore.openRecordStore("lr" + id, true);
            if (rs.getNumRecords() > 0) {
                // The data lives in record 1: it is overwritten when the store has a record, added
                // otherwise.
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            return true;
        } catch (RecordStoreNotFoundException e) {
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        // Close errors are ignored; the result was already decided.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // ---- text ----

    /** Line id of the string table 1048 (a "\\n" in a line is a line break); "" when missing. */
    String getText(int id) {
        if (texts == null) {
            // The table is read and split once, on first use.
            texts = parseTexts(loadResource(1048));
        }
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * Splits the table into lines; null data gives an empty array.
     */
    private static String[] parseTexts(byte[] data) {
        Vector lines = new Vector();
        if (data != null) {
            String s;
            try {
                s = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                s = new String(data);
            }
            StringBuffer line = new StringBuffer();
            for (int i = 0; i <= s.length(); i++) {
                // Running one step past the end with a made-up '\n' adds the last line: "A\nB"
                // gives {"A", "B"}, "A\n" gives {"A", ""}.
                char c = i < s.length() ? s.charAt(i) : '\n';
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                    line.append('\n');
                    i++;
                } else {
                    line.append(c);
                }
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    void setFont(Sprite[] font) {
        this.font = font;
    }

    int getLineHeight() {
        // The height of the first glyph (the space) stands for the line; 0 before a font is set.
        return font != null && font.length > 0 ? font[0].height : 0;
    }

    /** Glyph index = char - 32; other characters show as '?'. */
    private Sprite glyph(char c) {
        if (font == null) {
            return null;
        }
        // Glyph index is the code minus 32: 'A' (65) gives 33, while '\n' (10) gives -22 and is
        // drawn as '?'.
        int i = c - 32;
        if (i < 0 || i >= font.length) {
            i = '?' - 32;
        }
        // Guards a font too short to reach even '?', which then draws nothing.
        return i < font.length ? font[i] : null;
    }

    int charWidth(char c) {
        Sprite s = glyph(c);
        return s != null ? s.width : 0;
    }

    int textWidth(String s) {
        int w = 0;
        for (int i = 0; s != null && i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** MIDP anchors; BASELINE is the bottom of the line, no horizontal bit means LEFT. */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Draws one line only; a '\n' in s maps to the '?' glyph, so callers split lines
        // themselves.
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER moves left by half the width: a 50-pixel string drawn at x 120 starts at 95.
            x -= textWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        }
        // BASELINE and BOTTOM both lift the line by its full height; TOP and VCENTER leave y as
        // given.
        if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM)) != 0) {
            y -= getLineHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            Sprite c = glyph(s.charAt(i));
            if (c != null) {
                c.draw(g, x, y, 0);
                x += c.width;
            }
        }
    }

    void drawTextRange(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        // offset and length must lie inside s, as substring requires.
        drawText(g, s.substring(offset, offset + length), x, y, anchor);
    }

    // ---- clipping and images ----

    void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    void resetClip(Graphics g) {
        // Back to the whole logical screen.
        g.setClip(0, 0, W, H);
    }

    Image loadImage(int id) {
        byte[] d = loadResource(id);
        // null when the resource is missing.
        return d == null ? null : Image.createImage(d, 0, d.length);
    }

    /** Vertical gradient from top to bottom colour into a mutable image. */
    void paintGradient(Image img, int x, int y, int w, int h, int top, int bottom) {
        Graphics g = img.getGraphics();
        // Each of the three 8-bit channels is interpolated on its own: from 0x000000 to 0x0000FF
        // over 5 rows the blue values are 0, 63, 127, 191, 255; max(h - 1, 1) keeps a 1-row
        // gradient from dividing by zero.
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = top >> shift & 0xFF, b = bottom >> shift & 0xFF;
                c |= (a + (b - a) * i / Math.max(h - 1, 1)) << shift;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    // ---- resources: class-path files /r/id ----

    /** A fresh copy each call. */
    byte[] loadResource(int id) {
        // A copy is returned so a caller that changes the bytes never alters the cache; uncached
        // ids are read from the class path on every call, null when missing.
        byte[] d = (byte[]) cache.get(new Integer(id));
        if (d == null) {
            return readResource(id);
        }
        byte[] copy = new byte[d.length];
        System.arraycopy(d, 0, copy, 0, d.length);
        return copy;
    }

    void cacheResource(int id) {
        Integer key = new Integer(id);
        // Cached ids are not read again; a missing resource is not cached.
        byte[] d = cache.containsKey(key) ? null : readResource(id);
        if (d != null) {
            cache.put(key, d);
        }
    }

    void clearCache() {
        cache.clear();
    }

    void unloadResource(int id) {
        // Drops both the raw bytes and the parsed animation set of the id.
        cache.remove(new Integer(id));
        animations.remove(new Integer(id));
    }

    private byte[] readResource(int id) {
        InputStream in = getClass().getResourceAsStream("/r/" + id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns 0 or -1; an IOException gives null.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static int u16(byte[] d, int p) {
        // Big-endian unsigned 16-bit value; callers cast it to short where it is signed.
        return (d[p] & 0xFF) << 8 | d[p + 1] & 0xFF;
    }

    private static int colour(int index, byte[] palette) {
        // Palette entries are R, G, B byte triples, so index 2 uses bytes 6..8; without one the
        // built-in table is used modulo 16, so 18 gives 0xC02020.
        if (palette != null && 3 * index + 2 < palette.length) {
            return (palette[3 * index] & 0xFF) << 16 | (palette[3 * index + 1] & 0xFF) << 8
                    | palette[3 * index + 2] & 0xFF;
        }
        return COLOURS[index & 15];
    }

    Sprite[] loadSprites(int id) {
        return loadSpritesWithPalette(id, null);
    }

    /** Kind 0: placeholder boxes with a darker outline; kind 1: a font drawn from the device font. */
    Sprite[] loadSpritesWithPalette(int id, byte[] palette) {
        // Byte 0 picks the kind; any value but 1 is read as a box bank, whose bytes 1..2 give the
        // count.
        byte[] d = loadResource(id);
        if (d[0] == 1) {
            return loadFont(d[1] & 0xFF, d[2] & 0xFF, colour(d[3] & 0xFF, palette));
        }
        Sprite[] bank = new Sprite[u16(d, 1)];
        // Each box record is 9 bytes: width, height, signed offsetX and offsetY, then a colour
        // index; with 2 boxes the records start at 3 and 12.
        for (int i = 0, p = 3; i < bank.length; i++, p += 9) {
            int w = u16(d, p), h = u16(d, p + 2);
            Image box = null;
            // A zero-size record gets no image, so it draws nothing but keeps its offsets.
            if (w > 0 && h > 0) {
                int c = colour(d[p + 8] & 0xFF, palette);
                box = Image.createImage(w, h);
                Graphics g = box.getGraphics();
                // Halving each channel gives the outline: 0xC02020 becomes 0x601010; the inner
                // fill leaves a 1-pixel border, and boxes 2 pixels or less across show only the
                // outline.
                g.setColor(c >> 1 & 0x7F7F7F);
                g.fillRect(0, 0, w, h);
                g.setColor(c);
                g.fillRect(1, 1, w - 2, h - 2);
            }
            bank[i] = new Sprite(box, 0, 0, w, h, (short) u16(d, p + 4), (short) u16(d, p + 6));
        }
        return bank;
    }

    /** Glyphs 32..126 drawn white on black; the brightness becomes the alpha of the colour. */
    private static Sprite[] loadFont(int size, int style, int rgb) {
        // Size and style come straight from the resource and go to Font.getFont; the strip is as
        // wide as all 95 glyphs together.
        Font f = Font.getFont(Font.FACE_SYSTEM, style, size);
        int h = f.getHeight(), w = 0;
        for (char c = 32; c < 127; c++) {
            w += f.charWidth(c);
        }
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(f);
        for (int c = 32, x = 0; c < 127; x += f.charWidth((char) c), c++) {
            g.drawChar((char) c, x, 0, Graphics.TOP | Graphics.LEFT);
        }
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            // The blue channel of the white-on-black drawing becomes the alpha, so an edge pixel
            // 0x808080 gives alpha 0x80 in the given colour.
            argb[i] = (argb[i] & 0xFF) << 24 | rgb;
        }
        Image glyphs = Image.createRGBImage(argb, w, h, true);
        Sprite[] bank = new Sprite[95];
        // x grows exactly as in the drawing loop, so each sprite covers its own character; offsets
        // of 0 put the hot spot at the glyph's top-left.
        for (int c = 32, x = 0; c < 127; x += f.charWidth((char) c), c++) {
            bank[c - 32] = new Sprite(glyphs, x, 0, f.charWidth((char) c), h, 0, 0);
        }
        return bank;
    }

    /** Plain RGB palettes: nothing is derived from them, so there is nothing to redo. */
    static void preparePalette(byte[] palette) {
    }

    // ---- animations: set = sequences; sequence[0] = {loops}, sequence[f] = {duration, (sprite, dx, dy, transform)*} ----

    void loadAnimationData(int id) {
        // Parses an animation resource once: byte 0 is the number of sequences; each sequence has
        // a flags byte (bit 0 = loops) and a frame count; each frame has a 16-bit duration and an
        // element count, then 6 bytes per element: sprite index, signed dx, signed dy, transform.
        Integer key = new Integer(id);
        byte[] d = animations.containsKey(key) ? null : loadResource(id);
        // Already parsed and missing ids are both left as they are.
        if (d == null) {
            return;
        }
        int[][][] set = new int[d[0] & 0xFF][][];
        int p = 1;
        for (int s = 0; s < set.length; s++) {
            int[][] sequence = set[s] = new int[1 + (d[p + 1] & 0xFF)][];
            sequence[0] = new int[] {d[p] & 1};
            p += 2;
            for (int f = 1; f < sequence.length; f++) {
                int[] frame = sequence[f] = new int[1 + 4 * (d[p + 2] & 0xFF)];
                frame[0] = u16(d, p);
                p += 3;
                for (int e = 1; e < frame.length; e += 4, p += 6) {
                    frame[e] = d[p] & 0xFF;
                    frame[e + 1] = (short) u16(d, p + 1);
                    frame[e + 2] = (short) u16(d, p + 3);
                    frame[e + 3] = d[p + 5] & 3;
                }
            }
        }
        animations.put(key, set);
    }

    /** Starts sequence of animation id (loaded on demand) in slot at its first frame. */
    void setAnimation(int slot, int id, int sequence) {
        loadAnimationData(id);
        int[][][] set = (int[][][]) animations.get(new Integer(id));
        slotSequence[slot] = set != null ? set[sequence] : null;
        // Frame 1 is the first frame, as index 0 holds the loop flag.
        slotFrame[slot] = 1;
        slotTime[slot] = 0;
    }

    /** Advances by ms; false for an empty slot or once a non-looping sequence has ended. */
    boolean animate(int slot, int ms) {
        int[][] sequence = slotSequence[slot];
        if (sequence == null) {
            return false;
        }
        int f = slotFrame[slot], t = slotTime[slot] + ms, last = sequence.length - 1;
        boolean running = true;
        // Spends the time over as many frames as it covers: durations 100 and 50, looping,
        // starting at 0 with ms 170, move to frame 2 with 70 left, then back to frame 1 with 20.
        while (t >= sequence[f][0]) {
            if (f == last && sequence[0][0] == 0) {
                // A non-looping sequence stays on its last frame with time held at its duration,
                // so every later call also returns false.
                t = sequence[f][0];
                running = false;
                break;
            }
            t -= sequence[f][0];
            f = f == last ? 1 : f + 1;
        }
        slotFrame[slot] = f;
        slotTime[slot] = t;
        return running;
    }

    private int[] frame(int slot) {
        int[][] sequence = slotSequence[slot];
        return sequence != null ? sequence[slotFrame[slot]] : null;
    }

    /** out = {sprite index, dx, dy, transform} of element index of the current frame. */
    void readValues(short[] out, int slot, int index) {
        int[] f = frame(slot);
        // An empty slot leaves out unchanged.
        for (int i = 0; f != null && i < 4; i++) {
            out[i] = (short) f[1 + 4 * index + i];
        }
    }

    /** Left (or top) edge of a sprite at p; flipped sprites extend the other way from p. */
    private static int edge(int p, int offset, int size, boolean flipped) {
        // Mirrors the sprite about p: offset 5 and size 20 put the left edge at 105 normally and
        // at 75 when flipped.
        return flipped ? p - offset - size : p + offset;
    }

    void drawSprite(Graphics g, Sprite[] bank, int slot, int x, int y, int transform) {
        int[] f = frame(slot);
        for (int e = 1; f != null && e < f.length; e += 4) {
            // The caller's transform mirrors each element's offset about (x, y) and is XORed into
            // the element's own, so a mirrored element in a mirrored call is drawn plain.
            bank[f[e]].draw(g, (transform & 2) != 0 ? x - f[e + 1] : x + f[e + 1],
                    (transform & 1) != 0 ? y - f[e + 2] : y + f[e + 2], f[e + 3] ^ transform);
        }
    }

    /** out = x, y, w, h of what drawSprite would draw now; w = 0 when nothing. */
    void getAnimationBounds(Sprite[] bank, int slot, int x, int y, int transform, int[] out) {
        int[] f = frame(slot);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        // Uses the same positions as drawSprite and Sprite.draw; zero-size sprites add nothing.
        for (int e = 1; f != null && e < f.length; e += 4) {
            Sprite s = bank[f[e]];
            int t = f[e + 3] ^ transform;
            if (s.width > 0 && s.height > 0) {
                int left = edge((transform & 2) != 0 ? x - f[e + 1] : x + f[e + 1], s.offsetX, s.width, (t & 2) != 0);
                int top = edge((transform & 1) != 0 ? y - f[e + 2] : y + f[e + 2], s.offsetY, s.height, (t & 1) != 0);
                x0 = Math.min(x0, left);
                y0 = Math.min(y0, top);
                x1 = Math.max(x1, left + s.width);
                y1 = Math.max(y1, top + s.height);
            }
        }
        // No drawn sprite leaves x1 at MIN_VALUE; the result is then (x, y) with zero size.
        boolean none = x1 == Integer.MIN_VALUE;
        out[0] = none ? x : x0;
        out[1] = none ? y : y0;
        out[2] = none ? 0 : x1 - x0;
        out[3] = none ? 0 : y1 - y0;
    }

    /** Empties every slot and forgets every loaded animation set (n is always 0). */
    void resetAnimations(int n) {
        for (int i = 0; i < SLOTS; i++) {
            // Frame and time entries stay; setAnimation resets them when a slot is used again.
            slotSequence[i] = null;
        }
        animations.clear();
    }

    // ---- race background, like a MIDP TiledLayer plus placed sprites ----

    void initTileMap(int cols, int rows, Image tiles, int tileW, int tileH) {
        // All cells start as 0, i.e. empty; view size and offset are kept.
        tileMap = new int[cols * rows];
        tileCols = cols;
        tileImage = tiles;
        this.tileW = tileW;
        this.tileH = tileH;
    }

    /** index is 1-based into the tile image (left to right, then down); 0 = empty. */
    void setTile(int col, int row, int index) {
        tileMap[row * tileCols + col] = index;
    }

    void setViewSize(int w, int h) {
        viewW = w;
        viewH = h;
    }

    /** Only called as (-1, -1) while a stage is released: no view, map and placed sprites dropped. */
    void setViewport(int w, int h) {
        setViewSize(w, h);
        // Only a negative size releases the map, the tile image and the placed sprites.
        if (w < 0 || h < 0) {
            tileMap = null;
            tileImage = null;
            allocateSprites(0);
        }
    }

    /** Screen = world + offset. */
    void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    void allocateSprites(int n) {
        // Capacity is fixed at n, and each call discards earlier placements.
        placed = new Sprite[n];
        placedAt = new int[3 * n];
        placedCount = 0;
    }

    void addSprite(Sprite s, int x, int y, int flags) {
        placedAt[3 * placedCount] = x;
        placedAt[3 * placedCount + 1] = y;
        // Only the two transform bits of flags are kept.
        placedAt[3 * placedCount + 2] = flags & 3;
        placed[placedCount++] = s;
    }

    /** Visible tiles, then the placed sprites, inside the view and the current clip. */
    void fillBackground(Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Drawing is limited to the view within the current clip, which is saved above and
        // restored at the end.
        g.clipRect(0, 0, viewW, viewH);
        int left = g.getClipX(), top = g.getClipY();
        int right = left + g.getClipWidth(), bottom = top + g.getClipHeight();
        if (tileMap != null && right > left && bottom > top) {
            int perRow = tileImage.getWidth() / tileW, rows = tileMap.length / tileCols;
            // Only rows touching the clip are drawn: with tileH 16, offsetY -40 and clip rows
            // 0..100, rows 2 to 8 are drawn, row 2 starting at y -8.
            int r1 = Math.min(rows, (bottom - offsetY + tileH - 1) / tileH);
            int c1 = Math.min(tileCols, (right - offsetX + tileW - 1) / tileW);
            for (int r = Math.max(0, (top - offsetY) / tileH); r < r1; r++) {
                for (int c = Math.max(0, (left - offsetX) / tileW); c < c1; c++) {
                    // Source cells run left to right, then down: with 8 per row, index 11 is cell
                    // 10, taken from column 2 of the second row.
                    int t = tileMap[r * tileCols + c] - 1;
                    if (t >= 0) {
                        g.drawRegion(tileImage, t % perRow * tileW, t / perRow * tileH, tileW, tileH, 0,
                                offsetX + c * tileW, offsetY + r * tileH, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        for (int i = 0; i < placedCount; i++) {
            Sprite s = placed[i];
            int x = placedAt[3 * i] + offsetX, y = placedAt[3 * i + 1] + offsetY, t = placedAt[3 * i + 2];
            int sx = edge(x, s.offsetX, s.width, (t & 2) != 0), sy = edge(y, s.offsetY, s.height, (t & 1) != 0);
            // Culls with the same edges Sprite.draw uses; placed sprites are drawn even when no
            // tile map is set.
            if (sx < right && sx + s.width > left && sy < bottom && sy + s.height > top) {
                s.draw(g, x, y, t);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
