import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Runs the scene script: slots (screens), transitions between them, menus and staged loading. */
final class ScriptRunner {
    static Hashtable menuCache;

    final GameScreen screen;
    int state;
    int slot;
    int pendingSlot = -1;
    Menu menu;
    Menu[] menus;
    short[][] menuLinks;
    byte[] selections;
    byte[] slotTypes;
    byte[] menuData;
    int[] menuOffsets;
    short[] pendingMenus;
    int loadIndex;
    int loadCount;
    int prepareCount;
    int layoutCount;
    boolean flushingImages;
    boolean waiting;
    long waitStart;

    ScriptRunner(int scriptId, GameScreen screen) {
        this.screen = screen;
    }

    void beginSlot() {
    }

    void advanceState() {
    }

    void goTo(int transition) {
    }

    int getProgress() {
        return -1;
    }

    boolean isDone() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    void reset() {
    }

    static int readInt(byte[] data, int pos) {
        return 0;
    }

    static int readGraphics(byte[] data, int pos, int count, Image[][] images, AnimationPlayer[] anims) {
        return pos;
    }

    static short decodeShort(byte b) {
        return (short) (b == -1 ? -1 : b & 0xFF);
    }
}
