import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Runs the scene script: slots (screens), transitions between them, menus and staged loading.
 * <p>
 * Script format (u8/s8 one byte, s32 four bytes big-endian; tools/script.py writes it):
 * <pre>
 * u8 slotCount; u8 transitionCount; u8 startTransition
 * slotCount x { u8 type; u8 next; s32 menuOffset }
 * transitionCount x { u8 feature; u8 target; u8 elseTarget }
 * the menu records, at the menuOffsets (from the start of the script; -1 = the slot has no menu)
 * </pre>
 * A slot id is a screen id, and a slot's menu has the same id. type is the slot's media group (0
 * menus, 1 game, 2 nothing, 3 help and scores, 4 splash, intro and credits) for GameScreen's
 * getMediaStepCount, loadMedia and unloadMedia. A target is a slot (0..127), 128 + a transition id
 * (taken with its command), or 255 (stay). goTo(t >= 0) calls screen.onCommand(t), then goes to
 * transition t's target, or to its elseTarget when feature is not 0 and screen.hasFeature(feature)
 * is false; goTo(-2) goes to the current slot's next, goTo(-3) back to the slot it was entered
 * from, goTo(-1) stays. A menu record (DCWall2 builds it) is: s8 itemCount; s8 columns; s8
 * flags; s8 style; s32 title text; GFX(1); s8 title align; s8 left soft-key command and u8 its
 * transition (255 none); the same for the right key; then each item: u8 type, and for 0: s32 text,
 * GFX(3), u8 transition; 1 (choice): s32 text, GFX(4), s8 n, n x s32 option text, GFX(n), u8
 * transition; 2: 4 bytes, GFX(4), 3 bytes; 3: 9 bytes, GFX(3), 2 bytes; 4 (label): s32 text,
 * GFX(1). Menus 8 and 9 have no items: GameScreen lists the languages. GFX(n) is u8 kind: 0 none,
 * 1 s32 animation set id, 2 n x s32 image id.
 */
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
    byte[] script;
    int[] menuOffsets;
    short[] pendingMenus;
    int loadIndex;
    int loadCount;
    int prepareCount;
    int layoutCount;
    boolean flushingImages;
    boolean waiting;
    long waitStart;

    /** The slot each slot was entered from, -1 for none (goTo(-3)). */
    private byte[] backSlots;
    /** The media group loaded, -1 for none. */
    private int mediaType = -1;

    ScriptRunner(int scriptId, GameScreen screen) {
        this.screen = screen;
        byte[] data = script = Platform.loadBytes(scriptId);
        // The header is 3 bytes, and each slot record is 6 bytes. Slot i's type is at 3 + 6i, next
        // at 4 + 6i and menuOffset at 5 + 6i. For slot 2 that is type at 15 and menuOffset at
        // 17..20.
        int count = data[0] & 0xFF;
        slotTypes = new byte[count];
        menuOffsets = new int[count];
        menus = new Menu[count];
        menuLinks = new short[count][];
        selections = new byte[count];
        backSlots = new byte[count];
        for (int i = 0; i < count; i++) {
            slotTypes[i] = data[3 + i * 6];
            menuOffsets[i] = readInt(data, 5 + i * 6);
            backSlots[i] = -1;
        }
        // No slot is current yet, so the start transition must be a transition id. Here goTo(-2)
        // or goTo(-3) would index slot -1.
        slot = -1;
        goTo(data[2] & 0xFF);
    }

    /** Starts the switch to pendingSlot: loads what it needs, or switches at once. */
    void beginSlot() {
        int type = slotTypes[pendingSlot];
        prepareCount = 0;
        if (type != mediaType) {
            // The first switch passes -1 here, because no media group is loaded yet.
            screen.unloadMedia(mediaType);
            mediaType = type;
            prepareCount = screen.getMediaStepCount(type);
            // The menus go with the media: they are built again with what changed meanwhile (the
            // main menu's more-games item moves from 1 to 7 after the visit, changeState(31, 0)).
            dropMenus();
        }
        // Before changeState: getLoadStepCount(43) looks at the slot being left.
        layoutCount = screen.getLoadStepCount(pendingSlot);
        // A menu is queued only when the slot has one (offset not -1) and it is not built yet.
        pendingMenus = menuOffsets[pendingSlot] < 0 || menus[pendingSlot] != null ? new short[0] : new short[] {(short) pendingSlot};
        loadCount = prepareCount + layoutCount + pendingMenus.length;
        loadIndex = 0;
        flushingImages = false;
        waiting = false;
        Platform.clearSoftKeys();
        // Images still pending in ImageCache force the loading state even when no step is counted.
        if (loadCount > 0 || ImageCache.pendingCount() > 0) {
            screen.enterState(pendingSlot, true);
            state = 3;
        } else {
            screen.enterState(pendingSlot, false);
            advanceState();
        }
    }

    /** Switches to pendingSlot, once it is loaded. */
    void advanceState() {
        int prev = slot;
        slot = pendingSlot;
        pendingSlot = -1;
        // Start-up slots are not returned to; neither is a slot left by returning to its caller.
        if (prev >= 0 && prev != slot && backSlots[prev] != slot && GameScreen.canReturnTo(prev)) {
            // The cast to byte holds because slot ids are 0..127.
            backSlots[slot] = (byte) prev;
        }
        menu = menus[slot];
        if (menu != null) {
            menu.open();
            menu.select(selections[slot]);
            screen.configureMenu(slot, menu, 2);
        }
        screen.changeState(prev, slot, menu);
        state = 0;
        // The quit screen: Globals.run's tail then notifies the exit.
        if (slot == 39) {
            Globals.instance.destroyApp(false);
        }
    }

    void goTo(int transition) {
        int target = 255;
        if (transition == -2) {
            // This is the slot record's next byte.
            target = script[4 + slot * 6] & 0xFF;
        } else if (transition == -3) {
            // With no back slot, -1 masks to 255, which means stay.
            target = backSlots[slot] & 0xFF;
        } else if (transition >= 0) {
            screen.onCommand(transition);
            // Transitions follow the 3-byte header and the 6-byte slot records, 3 bytes each. With
            // 4 slots, transition 2 starts at 3 + 24 + 6 = 33.
            int pos = 3 + menus.length * 6 + transition * 3;
            int feature = script[pos];
            target = script[feature == 0 || screen.hasFeature(feature) ? pos + 1 : pos + 2] & 0xFF;
        }
        // A chained transition runs its own onCommand too, and may chain again.
        if (target >= 128 && target != 255) {
            goTo(target - 128);
        } else if (target != 255 && GameScreen.canEnter(target)) {
            pendingSlot = target;
        }
    }

    /** The loading progress 0..100, or -1 when not loading. */
    int getProgress() {
        // Math.max keeps a zero loadCount (only images pending) from dividing by zero. For
        // example, 3 of 8 steps gives 37.
        return state == 3 ? Math.min(100, loadIndex * 100 / Math.max(1, loadCount)) : -1;
    }

    /** True while a slot is loading. */
    boolean isLoading() {
        return state == 3;
    }

    /** True while input must wait: loading, or a switch pending. */
    boolean isSwitching() {
        return state != 0 || pendingSlot != -1;
    }

    /**
     * Drops the built menus so they are built again (new size or texts): the current slot is
     * entered again, or a load under way starts over. Only sets fields: it may run inside goTo.
     */
    void reset() {
        dropMenus();
        if (state == 3) {
            state = 0;
            // With mediaType -1, the next beginSlot sees the media as not loaded and counts all
            // its steps again.
            mediaType = -1;
        } else if (pendingSlot == -1 && menu != null) {
            // The slot is re-entered only when it shows a menu and no switch is already pending.
            pendingSlot = slot;
        }
    }

    private void dropMenus() {
        // The length is kept, because the transition table's offset in goTo is computed from
        // menus.length.
        menus = new Menu[menus.length];
        menuLinks = new short[menus.length][];
    }

    static int readInt(byte[] data, int pos) {
        // The top byte is left signed, so bytes FF FF FF FF read as -1, the no-menu offset.
        return (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    /** Reads GFX(count) at pos into images[0] and anims[0] (null when absent); returns the new pos. */
    static int readGraphics(byte[] data, int pos, int count, Image[][] images, AnimationPlayer[] anims) {
        // The kind is read signed. A kind other than 1 or 2 consumes only this byte.
        int kind = data[pos++];
        images[0] = null;
        anims[0] = null;
        if (kind == 1) {
            anims[0] = new AnimationPlayer(ImageCache.loadAnimation(readInt(data, pos)), true);
            pos += 4;
        } else if (kind == 2) {
            images[0] = new Image[count];
            for (int i = 0; i < count; i++, pos += 4) {
                images[0][i] = Platform.loadImage(readInt(data, pos));
            }
        }
        return pos;
    }

    static short decodeShort(byte b) {
        // 0xFF means none (-1), and any other byte reads unsigned: 200 stays 200.
        return (short) (b == -1 ? -1 : b & 0xFF);
    }
}
