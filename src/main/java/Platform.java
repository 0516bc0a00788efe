import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The device layer over MIDP: owns the game canvas, queues input for the frame loop, and serves
 * resources, texts, settings, records and sound. A class of statics (not a Canvas).
 */
final class Platform {

    private Platform() {
    }

    // --- lifecycle and drawing
    static void init(Globals app) { }
    static void showCanvas(boolean fullScreen) { }
    static void loadResources() { }
    static void dispatchState(int state) { }
    static void repaint() { }
    static void shutdown() { }
    static int getWidth() { return 0; }
    static int getHeight() { return 0; }
    static RenderContext getRenderContext() { return null; }
    static void setDefaultFont(BitmapFont font) { }
    static Timeout getTimeout() { return null; }
    static HighScores getScores() { return null; }
    static HelpScreen getHelp() { return null; }

    // --- input, soft keys and commands
    static void processInput() { }
    static void resetInput() { }
    static int mapKey(int keyCode) { return keyCode; }
    static void applyEntry(int command, int labelTextId, int kind) { }
    static int getEntryKind(int command) { return 0; }
    static void setSoftKey(int command, int side) { }
    static void clearSoftKeys() { }

    // --- resources by id
    static byte[] loadBytes(int resId) { return null; }
    static DataInputStream openStream(int resId) throws IOException { return null; }
    static Image loadImage(int resId) { return null; }

    // --- texts and languages
    static String getString(int textId) { return null; }
    static String format(String pattern, String[] args) { return pattern; }
    static String getName() { return null; }
    static String getSuffix(int index) { return ""; }
    static String[][] getLevels() { return null; }
    static int getDifficultyIndex() { return 0; }
    static void setLocale(int index) { }
    static void loadLevelSet(String code) { }

    // --- settings
    static String getSetting(int index) { return null; }
    static String getAppProperty(String key) { return null; }

    // --- records
    static void saveRecord(String name, byte[] data, int mode) { }
    static byte[] loadRecord(String name) { return null; }

    // --- sound
    static void setFrameRate(int soundResId, int loops) { }
    static void releaseFrameRate() { }
    static void stopSounds() { }
    static void setMusic(int level) { }
    static int getDifficulty() { return 0; }
    static void triggerEffect(int id, int arg) { }
    static void resetEffects() { }
}
