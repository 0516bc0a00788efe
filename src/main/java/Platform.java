import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The device layer over MIDP: owns the game canvas, queues input for the frame loop, and serves
 * resources, texts, settings, records and sound. A class of statics (not a Canvas: its static
 * getWidth, getHeight and repaint would clash with Canvas's instance methods).
 * <p>
 * Resources: every id is the class resource {@code /r/<decimal id>}; a missing id (or -1) gives
 * null. Images are PNG bytes. Sounds are MIDI ("MThd"), WAV ("RIFF"), AU (".snd") or MP3 bytes,
 * told apart by their first bytes; anything else is not played.
 * <p>
 * Texts: {@code /r/languages} lists the languages in order, one per line {@code code=Display name}
 * (UTF-8). {@code /r/text-<code>} holds that language's texts, one per line
 * {@code <decimal id>=<text>} (UTF-8), where {@code \n} stands for a line break; other lines are
 * ignored. {@link #format} fills {@code %0} to {@code %9} with its arguments.
 * <p>
 * Settings: setting n is the application property (JAD or manifest) {@code Setting-<n>}. The game
 * reads 2, 5, 7, 16, 23 and 25; 7 is also the code of the language used until one is chosen.
 * Platform reads 30: the play-time limit of the Timeout, in seconds (absent or 0 = no limit).
 * <p>
 * Records: one RecordStore per name, the data in record 1. The sound level is kept in the store
 * "sound" (one byte), since the game's own settings record does not hold it.
 */
final class Platform {

    /**
     * These are the first element of every queued event array.
     */
    private static final int KEY_EVENT = 0;
    private static final int POINTER_EVENT = 1;

    private static Globals app;
    private static Display display;
    private static GameCanvas canvas;
    private static final RenderContext renderContext = new RenderContext();
    private static BitmapFont defaultFont;
    private static Timeout timeout;
    private static HighScores scores;
    private static HelpScreen help;

    // queued input: {KEY_EVENT, keyCode, 0, type} or {POINTER_EVENT, x, y, type}
    private static final Vector events = new Vector();
    /**
     * The canvas sets this on the UI thread under the events lock, and processInput reads and
     * clears it under the same lock.
     */
    private static boolean sizeChanged;

    // command id -> {labelTextId, kind}; the command shown on each soft key, -1 for none
    private static final Hashtable commands = new Hashtable();
    /**
     * Index 0 is the left soft key and index 1 the right.
     */
    private static final int[] softKeys = {-1, -1};

    private static final Hashtable images = new Hashtable();

    private static String[][] languages;
    /**
     * The value -1 means no language has been chosen yet, so setLocale falls back to setting 7.
     */
    private static int localeIndex = -1;
    private static String textCode;
    private static Hashtable texts = new Hashtable();

    /**
     * 16 ms caps the loop at about 60 frames a second.
     */
    private static final int FRAME_MS = 16;
    private static long frameEnd;

    /**
     * The value 0 means off. This default holds only until loadResources reads the "sound" store.
     */
    private static int soundLevel = 3;
    private static Player player;
    /**
     * This is true while the player holds a sound played once, so resetEffects closes that sound
     * but never the music.
     */
    private static boolean once;
    private static int musicId = -1;

    private Platform() {
    }

    // --- lifecycle and drawing
    static void init(Globals app) {
        Platform.app = app;
        display = Display.getDisplay(app);
        canvas = new GameCanvas();
    }

    static void showCanvas(boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
        display.setCurrent(canvas);
    }

    static void loadResources() {
        // One byte, exactly as setSoundLevel writes it.
        byte[] level = loadRecord("sound");
        if (level != null && level.length > 0) {
            soundLevel = level[0];
        }
        // localeIndex is still -1 here, so this picks the language of setting 7, or else the first
        // language.
        setLocale(localeIndex);
        timeout = new Timeout();
        String limit = getSetting(30);
        if (limit != null) {
            try {
                // Seconds become milliseconds: "90" gives 90000. An unparsable value leaves the
                // limit as Timeout set it.
                timeout.limit = Integer.parseInt(limit.trim()) * 1000;
            } catch (NumberFormatException e) {
                // not a number: no limit
            }
        }
        timeout.running = timeout.limit != 0;
        scores = new HighScores();
        help = new HelpScreen();
    }

    static void dispatchState(int state) {
        // 0 (pause) needs nothing here: Globals has stopped the sounds already
        if (state == 1) {
            // music stopped by the pause starts again
            playMusic();
        }
    }

    static void repaint() {
        // serviceRepaints returns only after paint has run, so the wait below counts the drawing
        // time.
        canvas.repaint();
        canvas.serviceRepaints();
        // A device shows one frame per display refresh, so a frame takes at least FRAME_MS; faster
        // frames would average to a frame time of 0 and stop every animation.
        long wait = frameEnd + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // the frame just ends sooner
            }
        }
        // This is taken after the sleep, so the next frame's minimum counts from here.
        frameEnd = System.currentTimeMillis();
    }

    static void shutdown() {
        stopSounds();
    }

    static int getWidth() {
        return canvas.getWidth();
    }

    static int getHeight() {
        return canvas.getHeight();
    }

    static RenderContext getRenderContext() {
        return renderContext;
    }

    static void setDefaultFont(BitmapFont font) {
        defaultFont = font;
    }

    static Timeout getTimeout() {
        return timeout;
    }

    static HighScores getScores() {
        return scores;
    }

    static HelpScreen getHelp() {
        return help;
    }

    // --- input, soft keys and commands
    static void processInput() {
        Object[] queued;
        boolean resized;
        // Copying and clearing under the lock lets the UI thread keep queueing while the handlers
        // below run outside it.
        synchronized (events) {
            queued = new Object[events.size()];
            events.copyInto(queued);
            events.removeAllElements();
            resized = sizeChanged;
            sizeChanged = false;
        }
        // A resize is handled before any queued input, as state 4.
        if (resized) {
            Globals.instance.setState(4);
        }
        for (int i = 0; i < queued.length; i++) {
            int[] e = (int[]) queued[i];
            if (e[0] == KEY_EVENT) {
                Globals.instance.onKey(e[1], e[3]);
            } else {
                Globals.instance.onPointer(e[1], e[2], e[3]);
            }
        }
    }

    static void resetInput() {
        synchronized (events) {
            events.removeAllElements();
        }
    }

    static int mapKey(int keyCode) {
        // Digit keys pass unchanged. The game actions below map onto the digit codes '2', '4',
        // '5', '6' and '8', so the arrows and fire read like the keypad.
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return keyCode;
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return keyCode;
        }
    }

    static void defineCommand(int command, int labelTextId, int kind) {
        // Defining an existing command id again replaces its label and kind.
        commands.put(new Integer(command), new int[] {labelTextId, kind});
    }

    /** The kind of a command (0 positive, 2 back), or -1 for a command that is not defined. */
    static int getCommandKind(int command) {
        int[] entry = (int[]) commands.get(new Integer(command));
        return entry == null ? -1 : entry[1];
    }

    static void setSoftKey(int command, int side) {
        softKeys[side] = command;
    }

    static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    private static void queue(int kind, int a, int b, int type) {
        synchronized (events) {
            events.addElement(new int[] {kind, a, b, type});
        }
    }

    // --- resources by id
    static byte[] loadBytes(int resId) {
        // The value -1 means no resource and is never looked up.
        if (resId == -1) {
            return null;
        }
        // The id is written in decimal: 0xB90010 is read from "/r/12124176".
        return readResource(new StringBuffer("/r/").append(resId).toString());
    }

    static DataInputStream openStream(int resId) throws IOException {
        byte[] data = loadBytes(resId);
        // A missing resource gives null rather than an exception, so callers must check for it.
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    static Image loadImage(int resId) {
        Integer key = new Integer(resId);
        Image image = (Image) images.get(key);
        // Loaded images stay cached for good. A failed load is not cached, so it is tried again on
        // each call.
        if (image == null) {
            byte[] data = loadBytes(resId);
            if (data == null) {
                return null;
            }
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                return null;
            }
            images.put(key, image);
        }
        return image;
    }

    private static byte[] readResource(String name) {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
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

    /** The lines of a UTF-8 text resource split at '=', or an empty array if it is missing. */
    private static String[][] readTable(String name) {
        Vector rows = new Vector();
        byte[] data = readResource(name);
        if (data != null) {
            String s;
            try {
                // If UTF-8 is not supported, the platform's default encoding is used.
                s = new String(data, "UTF-8");
            } catch (IOException e) {
                s = new String(data);
            }
            int start = 0;
            while (start < s.length()) {
                int end = s.indexOf('\n', start);
                if (end == -1) {
                    end = s.length();
                }
                String line = s.substring(start, end);
                // Dropping the '\r' lets files with CRLF line ends read the same.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // Lines without '=' or with nothing before it are dropped. Only the key is
                // trimmed, so spaces at the start of a text are kept.
                if (eq > 0) {
                    rows.addElement(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1)});
                }
                // A last line without '\n' ends at the string's length, which also ends the loop.
                start = end + 1;
            }
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    // --- texts and languages
    static String getString(int textId) {
        return (String) texts.get(new Integer(textId));
    }

    static String format(String pattern, String[] args) {
        if (pattern == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int n;
            // Only one digit follows '%', so %0 to %9. A '%' before a digit at or past args.length
            // is kept as written: "%0 of %1" with {"3"} gives "3 of %1". args is read for any '%'
            // followed by a character at or above '0', so it must not be null then.
            if (c == '%' && i + 1 < pattern.length()
                    && (n = pattern.charAt(i + 1) - '0') >= 0 && n < args.length) {
                sb.append(args[n]);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String getVendor() {
        String name = getAppProperty("MIDlet-Vendor");
        return name == null ? "" : name;
    }

    static String getSuffix(int index) {
        return "";
    }

    static String[][] getLanguages() {
        if (languages == null) {
            String[][] rows = readTable("/r/languages");
            languages = new String[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                // The pair is swapped to {display name, code}, and setLocale matches the code at
                // [1].
                languages[i] = new String[] {rows[i][1], rows[i][0]};
            }
        }
        return languages;
    }

    static int getLocaleIndex() {
        return localeIndex;
    }

    static void setLocale(int index) {
        String[][] langs = getLanguages();
        if (index < 0 || index >= langs.length) {
            // not chosen yet: the language of setting 7, else the first
            index = 0;
            String code = getSetting(7);
            for (int i = 0; i < langs.length; i++) {
                if (langs[i][1].equals(code)) {
                    index = i;
                }
            }
        }
        // With no languages listed, nothing loads and localeIndex keeps its value.
        if (index < langs.length) {
            localeIndex = index;
            loadTexts(langs[index][1]);
        }
    }

    static void loadTexts(String code) {
        // textCode starts as null, so the first call always loads.
        if (code.equals(textCode)) {
            return;
        }
        String[][] rows = readTable(new StringBuffer("/r/text-").append(code).toString());
        Hashtable table = new Hashtable();
        for (int i = 0; i < rows.length; i++) {
            try {
                // Integer.valueOf rejects any key that is not a decimal number, and such a line is
                // skipped.
                table.put(Integer.valueOf(rows[i][0]), unescape(rows[i][1]));
            } catch (NumberFormatException e) {
                // not a text line
            }
        }
        // The whole table is swapped in at once, so getString never sees a half-loaded language.
        texts = table;
        textCode = code;
    }

    private static String unescape(String s) {
        int i = s.indexOf("\\n");
        if (i == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (i != -1) {
            sb.append(s.substring(start, i)).append('\n');
            // This skips both characters of the two-character escape: a\nb becomes "a", a line
            // break, then "b".
            start = i + 2;
            i = s.indexOf("\\n", start);
        }
        return sb.append(s.substring(start)).toString();
    }

    // --- settings
    static String getSetting(int index) {
        return getAppProperty(new StringBuffer("Setting-").append(index).toString());
    }

    static String getAppProperty(String key) {
        return app.getAppProperty(key);
    }

    // --- records
    /** Writes at once, whatever the mode; null data deletes the store. */
    static void saveRecord(String name, byte[] data, int mode) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // The data is always in record 1. The first save adds it, since a new store
                // numbers its first record 1, and later saves overwrite it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // not found (nothing to delete) or storage full: nothing is saved
        }
    }

    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // An empty store reads the same as a missing one.
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // --- sound
    /**
     * Plays a sound resource: loops -1 is the music, kept until released, other counts a sound
     * played that often, in place of the music. One player at a time.
     */
    static void playSound(int soundResId, int loops) {
        // One player at a time: this closes whatever plays, music included. musicId is kept so
        // that playMusic can start the music again.
        closePlayer();
        if (loops == -1) {
            musicId = soundResId;
        }
        once = loops != -1;
        play(soundResId, loops);
    }

    static void stopMusic() {
        musicId = -1;
        closePlayer();
    }

    /** Stops what plays; the music starts again on resume (dispatchState(1)) or setSoundLevel(3). */
    static void stopSounds() {
        closePlayer();
        // A duration of 0 stops any vibration under way.
        display.vibrate(0);
    }

    static void setSoundLevel(int level) {
        soundLevel = level;
        // The level is saved before it takes effect, and the mode argument has no effect on
        // saving.
        saveRecord("sound", new byte[] {(byte) level}, 1);
        if (level == 0) {
            stopSounds();
        } else {
            // This restarts the music only if some was set and nothing is playing.
            playMusic();
        }
    }

    static int getSoundLevel() {
        return soundLevel;
    }

    /** A short vibration (effects 0, a step, and 13, a map move), unless sound is off. */
    static void triggerEffect(int id, int arg) {
        // Any id and arg give the same 50 ms vibration.
        if (soundLevel != 0 && !Globals.sound.muted) {
            display.vibrate(50);
        }
    }

    /** Stops the effects: the vibration and a sound played once. */
    static void resetEffects() {
        display.vibrate(0);
        if (once) {
            closePlayer();
        }
    }

    private static void playMusic() {
        // If a sound played once still holds the player, the music is not restarted.
        if (musicId != -1 && player == null) {
            once = false;
            play(musicId, -1);
        }
    }

    private static void play(int resId, int loops) {
        byte[] data;
        // A resource under 4 bytes cannot hold any of the tags below, so it is skipped.
        if (soundLevel == 0 || Globals.sound.muted || (data = loadBytes(resId)) == null
                || data.length < 4) {
            return;
        }
        String type;
        String magic = new String(data, 0, 4);
        if (magic.equals("MThd")) {
            type = "audio/midi";
        } else if (magic.equals("RIFF")) {
            type = "audio/x-wav";
        } else if (magic.equals(".snd")) {
            type = "audio/basic";
        } else if (magic.startsWith("ID3") || (data[0] & 0xFF) == 0xFF) {
            type = "audio/mpeg";
        } else {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            if (player != null) {
                // -1 loops forever and n plays n times. A count of 0 makes setLoopCount throw, so
                // nothing plays.
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Exception e) {
            // a sound that can't be played is skipped
            closePlayer();
        }
    }

    private static void closePlayer() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    /** The game canvas: paints the game and its soft-key labels, and queues input. */
    private static final class GameCanvas extends Canvas {

        protected void paint(Graphics g) {
            renderContext.graphics = g;
            Globals.instance.paint(g);
            if (defaultFont == null) {
                return;
            }
            // This undoes any translation and clip left by Globals, so the labels land at the
            // screen's corners.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            String left = label(softKeys[0]);
            String right = label(softKeys[1]);
            if (left != null) {
                defaultFont.drawString(g, left, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (right != null) {
                defaultFont.drawString(g, right, getWidth() - 2, getHeight() - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        private String label(int command) {
            int[] entry = (int[]) commands.get(new Integer(command));
            return entry == null ? null : getString(entry[0]);
        }

        protected void keyPressed(int keyCode) {
            // the soft keys (-6 left, -7 right) send the command shown on that side
            int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
            if (side == -1) {
                queue(KEY_EVENT, keyCode, 0, 0);
            } else if (softKeys[side] != -1) {
                // Type 3 carries the command id in place of a key code. A soft key with no command
                // is dropped.
                queue(KEY_EVENT, softKeys[side], 0, 3);
            }
        }

        protected void keyReleased(int keyCode) {
            // Soft keys send no release, since their press was sent as a command, not as a key.
            if (keyCode != -6 && keyCode != -7) {
                queue(KEY_EVENT, keyCode, 0, 1);
            }
        }

        protected void pointerPressed(int x, int y) {
            queue(POINTER_EVENT, x, y, 0);
        }

        protected void pointerReleased(int x, int y) {
            queue(POINTER_EVENT, x, y, 1);
        }

        protected void pointerDragged(int x, int y) {
            queue(POINTER_EVENT, x, y, 2);
        }

        protected void sizeChanged(int w, int h) {
            synchronized (events) {
                // Only the flag is set here; processInput turns it into state 4 on the next frame.
                sizeChanged = true;
            }
        }
    }
}
