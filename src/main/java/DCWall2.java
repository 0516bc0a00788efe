/*
 * Drives a MIDP screen through a loading sequence that runs one step per call. The steps set up
 * image caching, bitmap fonts, shared menu cursors and arrows, the script runner and command
 * definitions, and then control passes to that runner. After loading, update moves the runner
 * through its own states: time-sliced preparation of media, layout steps and script-defined menus,
 * then an image flush, then a minimum hold, then normal ticks whose menu results feed back into
 * the runner. paint follows the same phases, showing a progress bar that covers both the startup
 * steps and the runner's own progress before the scene is drawn. Input and lifecycle calls are
 * dropped while loading and afterwards go to the current runner's menu and screen.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main screen: runs the staged loading sequence, then drives the current
 * {@link ScriptRunner} and routes all input to it.
 */
public class DCWall2 extends Globals {

    /**
     * Runner built in step 3; it becomes pendingScene when loading ends, and changeLocale resets
     * it once loading has finished.
     */
    private ScriptRunner scene;
    /**
     * Runner that update advances, paint draws and input reaches; it is replaced only at the start
     * of a loaded update, so a switch never happens part-way through a frame.
     */
    private ScriptRunner currentScene;
    /**
     * Handoff target: set to scene when loading finishes and copied into currentScene on the next
     * update.
     */
    private ScriptRunner pendingScene;

    /**
     * Set once the last step completes; until then update only runs the loading sequence.
     */
    private boolean loaded;
    /**
     * True from the first update until the steps are done; while it is set, paint shows the
     * startup bar and every input and state call returns early.
     */
    private boolean loading;
    /**
     * stepCount steps run one per update call.
     */
    private int stepCount;
    /**
     * Index of the next step; it also drives the first half of the bar.
     */
    private int stepIndex;
    /**
     * Runner progress shown as the second half of the bar; once getProgress yields -1 it is no
     * longer refreshed and paint draws the scene instead.
     */
    private int loadProgress;
    /**
     * Set by loadResources after the command table is read, so a second read is skipped.
     */
    private boolean resourcesLoaded;

    /**
     * The three fonts are built in step 1 and published through Menu statics; the title and text
     * fonts also go to the GameScreen in step 3.
     */
    private BitmapFont titleStyle;
    private BitmapFont textStyle;
    private BitmapFont highlightStyle;

    /** Advances the loading sequence, or the current scene by frameTime ms (the average frame time). */
    public final void update(int frameTime) {
        // Until loading is done, each call does at most one loading step, so the work is spread
        // across frames and the bar can repaint between steps.
        if (!this.loaded) {
            // The first call only arms the sequence and returns, so step 0 runs on the second
            // call.
            if (!this.loading) {
                this.stepCount = 6;
                this.stepIndex = 0;
                this.loading = true;
                return;
            }
            // When stepIndex reaches stepCount, the else branch finishes loading on the call after
            // the last step.
            if (this.stepIndex < this.stepCount) {
                switch (this.stepIndex) {
                    case 0:
                        ImageCache.init();
                        break;
                    case 1:
                        try {
                            // Both fonts use the same face, style and size; each bitmap font pairs
                            // one of them with its own glyph image, data stream, colour and a last
                            // int argument.
                            Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                            Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                            Image titleImg = Platform.loadImage(393216);
                            Image textImg = Platform.loadImage(131072);
                            Image highlightImg = Platform.loadImage(262144);
                            this.titleStyle = new BitmapFont(titleImg, Platform.openStream(458752), titleFont, 0, -1);
                            this.textStyle = new BitmapFont(textImg, Platform.openStream(196608), bodyFont, 16777215, 0);
                            this.highlightStyle = new BitmapFont(highlightImg, Platform.openStream(327680), bodyFont, 13421772, 0);

                            // Menu reads its fonts from static fields, so every menu built later
                            // uses these; titleFontAlt shares the title font.
                            Menu.titleFont = this.titleStyle;
                            Menu.titleFontAlt = this.titleStyle;
                            Menu.textFont = this.textStyle;
                            Menu.highlightFont = this.highlightStyle;
                            Platform.setDefaultFont(this.titleStyle);
                        } catch (IOException ignored) {
                            // On an IOException the fonts stay unset, and stepIndex still advances
                            // after the switch, so loading continues with the next step.
                            break;
                        }
                        break;
                    case 2: {
                        // Three animation resources per set feed a normal and an alternate cursor
                        // player, both shared through Menu statics.
                        AnimationSet[] iconSheets = ImageCache.loadAnimations(new int[]{1245189, 1245191, 1245190});
                        AnimationSet[] altIconSheets = ImageCache.loadAnimations(new int[]{1245192, 1245194, 1245193});
                        AnimationPlayer cursorAnim = new AnimationPlayer(iconSheets, true);
                        AnimationPlayer altCursorAnim = new AnimationPlayer(altIconSheets, true);
                        Menu.cursorAnim = cursorAnim;
                        Menu.altCursorAnim = altCursorAnim;
                        Menu.cursorHeight = 0;
                        // Each sequence is selected once so it can be measured; cursorHeight ends
                        // as the tallest frame plus 2, so frame heights 10 and 14 give 16.
                        for (int s = 0; s < cursorAnim.getSequenceCount(); s++) {
                            cursorAnim.setSequence(s, -1, true);
                            Menu.cursorHeight = Math.max(Menu.cursorHeight, cursorAnim.getFrameHeight() + 2);
                        }
                        Menu.altCursorHeight = 0;
                        for (int s = 0; s < altCursorAnim.getSequenceCount(); s++) {
                            altCursorAnim.setSequence(s, -1, true);
                            Menu.altCursorHeight = Math.max(Menu.altCursorHeight, altCursorAnim.getFrameHeight() + 2);
                        }
                        // Arrow players are measured the same way by frame width, so arrowWidth is
                        // the widest frame plus 2; the players are published only after measuring.
                        AnimationSet[] buttonSheets = ImageCache.loadAnimations(new int[]{1245195, 1245196});
                        AnimationSet[] altButtonSheets = ImageCache.loadAnimations(new int[]{1245197, 1245198});
                        AnimationPlayer arrowAnim = new AnimationPlayer(buttonSheets, true);
                        AnimationPlayer altArrowAnim = new AnimationPlayer(altButtonSheets, true);
                        Menu.arrowWidth = 0;
                        Menu.altArrowWidth = 0;
                        for (int s = 0; s < arrowAnim.getSequenceCount(); s++) {
                            arrowAnim.setSequence(s, -1, true);
                            Menu.arrowWidth = Math.max(Menu.arrowWidth, arrowAnim.getFrameWidth() + 2);
                        }
                        for (int s = 0; s < altArrowAnim.getSequenceCount(); s++) {
                            altArrowAnim.setSequence(s, -1, true);
                            Menu.altArrowWidth = Math.max(Menu.altArrowWidth, altArrowAnim.getFrameWidth() + 2);
                        }
                        Menu.arrowAnim = arrowAnim;
                        Menu.altArrowAnim = altArrowAnim;
                        break;
                    }
                    case 3:
                        // The runner and its GameScreen receive the title and text fonts built in
                        // step 1; this is the instance later handed to pendingScene.
                        this.scene = new ScriptRunner(65536, new GameScreen(this, this.titleStyle, this.textStyle));
                        break;
                    case 4:
                        // Reads the command table unless changeLocale has already done so.
                        this.loadResources();
                        break;
                    case 5:
                        // Loads queued images, including icons deferred in step 4, before the
                        // first scene frame; the loop bound is re-read from pendingCount on each
                        // pass.
                        for (int i = 0; i < ImageCache.pendingCount(); i++) {
                            ImageCache.loadNext();
                        }
                        break;
                    default:
                        break;
                }
                // Counted even when a step failed or did nothing, so the sequence always reaches
                // stepCount.
                this.stepIndex++;
            } else {
                // Clearing loading switches paint and input from the startup bar to the scene
                // path.
                this.loaded = true;
                this.loading = false;
                this.pendingScene = this.scene;
                // Frame timing is reset after the long loading frames.
                this.resetFrameTimes();
            }
        } else {
            // Scene switches take effect here, at the start of a frame, and never from paint or
            // the input handlers.
            if (this.pendingScene != this.currentScene) {
                this.currentScene = this.pendingScene;
            }

            if (this.currentScene != null) {
                ScriptRunner runner = this.currentScene;
                // Labeled block: each busy branch breaks out of it to skip the tick and menu
                // handling for this frame, while loadProgress is still refreshed below.
                step: {
                    // A non-zero state (3, loading) marks the frame busy and skips the normal scene
                    // tick below.
                    if (runner.state != 0) {
                        Globals.skipFrame = true;
                        // A non-zero state other than 3 still sets skipFrame but falls through to
                        // the tick.
                        if (runner.state == 3) {
                            // loadIndex walks one range that covers three kinds of work in order:
                            // indices below prepareCount load media for the pending slot's type,
                            // the next layoutCount indices run layout steps, and the rest build
                            // menus. With prepareCount 3 and layoutCount 2, for example, index 1
                            // loads media, index 4 runs layout step 1 and index 6 builds
                            // pendingMenus[1].
                            if (runner.loadIndex < runner.loadCount) {
                                // Spend at most ~50 ms per frame on staged preparation work.
                                long start = System.currentTimeMillis();
                                int elapsed;
                                // The do-while runs at least one unit per frame even if a single
                                // unit takes over 50 ms, and it stops at loadCount.
                                do {
                                    // In the flush phase the same counters count images instead,
                                    // and each unit loads one queued image.
                                    if (runner.flushingImages) {
                                        ImageCache.loadNext();
                                    } else {
                                        int index;
                                        if ((index = runner.loadIndex) < runner.prepareCount) {
                                            byte slotType = runner.slotTypes[runner.pendingSlot];
                                            runner.screen.loadMedia(slotType, index);
                                        } else {
                                            int layoutIndex;
                                            if ((layoutIndex = index - runner.prepareCount) < runner.layoutCount) {
                                                runner.screen.loadStep(runner.pendingSlot, layoutIndex);
                                            } else {
                                                // Build one menu from its script record.
                                                short menuId = runner.pendingMenus[layoutIndex - runner.layoutCount];
                                                if (ScriptRunner.menuCache == null) {
                                                    ScriptRunner.menuCache = new Hashtable();
                                                }
                                                byte[] data = runner.script;
                                                // menuOffsets maps a menu id to the byte offset of
                                                // its record in the runner's script.
                                                int pos = runner.menuOffsets[menuId];
                                                // Menu record: item count, columns, layout flags, style
                                                // byte, 4-byte title text id, title graphics, title
                                                // alignment, then two soft-key pairs, then the
                                                // items.
                                                byte itemCount = data[pos++];
                                                Vector links = new Vector();
                                                // One-element out-parameters that readGraphics
                                                // fills; each result is copied out before the next
                                                // call overwrites it.
                                                Image[][] images = new Image[1][];
                                                AnimationPlayer[] anims = new AnimationPlayer[1];
                                                byte columns = data[pos++];
                                                byte flags = data[pos++];
                                                Menu menu = new Menu();
                                                // configureMenu is called with 0 before any layout
                                                // or items and with 1 after all items are added.
                                                runner.screen.configureMenu(menuId, menu, 0);
                                                runner.screen.setMenuLayout(menuId, menu, columns, itemCount, flags);
                                                GameScreen.setMenuStyle(menu, data[pos++]);
                                                int titleId = ScriptRunner.readInt(data, pos);
                                                pos += 4;
                                                // Label lookups pass -1 as the item index for the
                                                // title and the item number for items and their
                                                // options.
                                                String title = runner.screen.getLabel(menuId, titleId, -1);
                                                pos = ScriptRunner.readGraphics(data, pos, 1, images, anims);
                                                // Only the first image of the title graphics is
                                                // used; a null image array gives no title image.
                                                Image titleImage = images[0] == null ? null : images[0][0];
                                                AnimationPlayer titleAnim = anims[0];
                                                byte titleAlign = data[pos++];
                                                // A title is added only if it has text, an animation
                                                // or an image; an animation takes precedence over a
                                                // still image.
                                                if (title != null || titleAnim != null || titleImage != null) {
                                                    if (titleAnim != null) {
                                                        GameScreen.addTitle(menu, title, titleAnim, titleAlign);
                                                    } else {
                                                        GameScreen.addTitleImage(menu, title, titleImage, titleAlign);
                                                    }
                                                }
                                                byte leftKey = data[pos++];
                                                int leftTarget;
                                                // Targets are read unsigned, so 255 marks a soft key
                                                // with no link; a linked key is stored as a key,
                                                // target pair, so key 3 with target 7 appends 3 then
                                                // 7.
                                                if ((leftTarget = data[pos++] & 0xff) != 255) {
                                                    links.addElement(new Integer(leftKey));
                                                    links.addElement(new Integer(leftTarget));
                                                }
                                                // The key is set on the menu whether or not it has a
                                                // link; index 0 is the left key and 1 the right.
                                                runner.screen.setSoftKey(menu, leftKey, 0);
                                                byte rightKey = data[pos++];
                                                int rightTarget;
                                                if ((rightTarget = data[pos++] & 0xff) != 255) {
                                                    links.addElement(new Integer(rightKey));
                                                    links.addElement(new Integer(rightTarget));
                                                }
                                                runner.screen.setSoftKey(menu, rightKey, 1);
                                                for (int item = 0; item < itemCount; item++) {
                                                    byte itemType;
                                                    switch (itemType = data[pos++]) {
                                                        // Type 0: a text id, up to three graphics, then a
                                                        // one-byte target decoded by decodeShort.
                                                        case 0: {
                                                            int textId = ScriptRunner.readInt(data, pos);
                                                            pos += 4;
                                                            String text = runner.screen.getLabel(menuId, textId, item);
                                                            pos = ScriptRunner.readGraphics(data, pos, 3, images, anims);
                                                            Image[] itemImages = images[0];
                                                            AnimationPlayer itemAnim = anims[0];
                                                            short target = ScriptRunner.decodeShort(data[pos++]);
                                                            runner.screen.addItem(menuId, menu, item, itemType, text, itemAnim, itemImages, target);
                                                            break;
                                                        }
                                                        // Type 1 adds an option list after its graphics: a
                                                        // count, one text id per option, then graphics for
                                                        // the options, and then the target byte.
                                                        case 1: {
                                                            int textId = ScriptRunner.readInt(data, pos);
                                                            pos += 4;
                                                            String text = runner.screen.getLabel(menuId, textId, item);
                                                            pos = ScriptRunner.readGraphics(data, pos, 4, images, anims);
                                                            Image[] itemImages = images[0];
                                                            AnimationPlayer itemAnim = anims[0];
                                                            byte optionCount;
                                                            String[] options = new String[optionCount = data[pos++]];
                                                            for (int option = 0; option < optionCount; option++) {
                                                                int optionId = ScriptRunner.readInt(data, pos);
                                                                pos += 4;
                                                                options[option] = runner.screen.getLabel(menuId, optionId, item);
                                                            }
                                                            pos = ScriptRunner.readGraphics(data, pos, optionCount, images, anims);
                                                            Image[] optionImages = images[0];
                                                            AnimationPlayer optionAnim = anims[0];
                                                            short target = ScriptRunner.decodeShort(data[pos++]);
                                                            runner.screen.addChoiceItem(menuId, menu, item, text, itemAnim, itemImages, options, optionAnim, optionImages, target);
                                                            break;
                                                        }
                                                        // Types 2 and 3 add nothing to the menu; their bytes
                                                        // are stepped over so pos lands on the next item.
                                                        // Type 2 skips 4 bytes, four graphics and 3 bytes,
                                                        // and type 3 skips 9 bytes, three graphics and 2
                                                        // bytes.
                                                        case 2:
                                                            pos += 4;
                                                            pos = ScriptRunner.readGraphics(data, pos, 4, images, anims);
                                                            pos += 3;
                                                            break;
                                                        case 3:
                                                            pos += 9;
                                                            pos = ScriptRunner.readGraphics(data, pos, 3, images, anims);
                                                            pos += 2;
                                                            break;
                                                        // Type 4 is added as a type-1 item with no choice
                                                        // options and a target of -1.
                                                        case 4: {
                                                            int textId = ScriptRunner.readInt(data, pos);
                                                            pos += 4;
                                                            String text = runner.screen.getLabel(menuId, textId, item);
                                                            pos = ScriptRunner.readGraphics(data, pos, 1, images, anims);
                                                            Image[] itemImages = images[0];
                                                            AnimationPlayer itemAnim = anims[0];
                                                            runner.screen.addItem(menuId, menu, item, 1, text, itemAnim, itemImages, -1);
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }
                                                // After layout the first item is selected, and the
                                                // menu is stored under its id.
                                                runner.screen.configureMenu(menuId, menu, 1);
                                                runner.screen.layoutMenu(menu);
                                                menu.select(0);
                                                runner.menus[menuId] = menu;
                                                // Soft-key links are flattened into alternating key
                                                // and target shorts, and only menus with at least
                                                // one link get an entry.
                                                if (links.size() > 0) {
                                                    short[] pairs = new short[links.size()];
                                                    for (int k = 0; k < links.size(); k++) {
                                                        pairs[k] = (short) ((Integer) links.elementAt(k)).intValue();
                                                    }
                                                    runner.menuLinks[menuId] = pairs;
                                                }
                                            }
                                        }
                                    }
                                    // Advanced after every unit, image flush units included.
                                    runner.loadIndex++;
                                    elapsed = (int) (System.currentTimeMillis() - start);
                                } while (runner.loadIndex < runner.loadCount && elapsed < 50);
                                // Preparation takes the whole frame; the tick does not run until
                                // every unit is done.
                                break step;
                            }
                            int pending;
                            // When the units are done and images are still queued, the counters
                            // restart as a flush of that many images; flushingImages stays set, so
                            // this check does not restart the flush.
                            if (!runner.flushingImages && (pending = ImageCache.pendingCount()) > 0) {
                                runner.loadIndex = 0;
                                runner.loadCount = pending;
                                runner.flushingImages = true;
                                break step;
                            }
                            // Hold the finished state for at least 150 ms before moving on.
                            long now = System.currentTimeMillis();
                            if (!runner.waiting) {
                                runner.waiting = true;
                                runner.waitStart = now;
                            }
                            int waited = (int) (now - runner.waitStart);
                            boolean ready;
                            if (waited < 150) {
                                ready = false;
                            } else {
                                runner.waiting = false;
                                ready = true;
                            }
                            if (ready) {
                                runner.advanceState();
                            }
                            break step;
                        }
                    } else if (runner.pendingSlot != -1) {
                        // Starting a queued slot takes the whole frame, so the tick runs with the
                        // new slot on a later frame.
                        Globals.skipFrame = true;
                        runner.beginSlot();
                        break step;
                    }
                    // The value the screen's tick returns for the current slot is passed to goTo
                    // every frame.
                    runner.goTo(runner.screen.tick(runner.slot, frameTime));
                    if (runner.menu != null) {
                        int[] result = runner.menu.getInputResult(frameTime);
                        // The menu's selected index is saved per slot every frame as a byte,
                        // whether or not input produced a result.
                        runner.selections[runner.slot] = (byte) runner.menu.selectedIndex;
                        if (result != null) {
                            // A result kind of 1 carries an item target, which is followed
                            // directly; kind 0 carries a soft key id, which is checked against the
                            // link pairs stored for the current slot.
                            if (result[0] == 1) {
                                runner.goTo(result[1]);
                            } else if (result[0] == 0) {
                                boolean linked = false;
                                short[] linkPairs;
                                if ((linkPairs = runner.menuLinks[runner.slot]) != null) {
                                    int k = 0;
                                    // Pairs are read two at a time, and the scan does not stop at
                                    // a match, so every pair with that key calls goTo.
                                    while (k < linkPairs.length) {
                                        short key = linkPairs[k++];
                                        short target = linkPairs[k++];
                                        if (key == result[1]) {
                                            runner.goTo(target);
                                            linked = true;
                                        }
                                    }
                                }
                                if (!linked) {
                                    int key = result[1];
                                    // An unlinked key whose command was defined with kind 2 in
                                    // loadResources sends -3 to goTo; a key of -1 is ignored.
                                    if (key != -1 && Platform.getCommandKind(key) == 2) {
                                        runner.goTo(-3);
                                    }
                                }
                            }
                        }
                    }
                }
                // The runner's progress is copied on every loaded frame until it reports -1, after
                // which paint draws the scene.
                if (this.loadProgress != -1) {
                    this.loadProgress = this.currentScene.getProgress();
                }
            }
        }
    }

    /**
     * Reads the command table resource and registers each command with Platform, first loading or
     * queueing its icon.
     */
    private void loadResources() {
        // Guard so step 4 does nothing after changeLocale has already loaded the resources; changeLocale
        // clears the flag to force a reload.
        if (this.resourcesLoaded) {
            return;
        }
        // Each entry is 11 bytes, so a 33-byte resource holds three entries; the loop reads until
        // the data ends.
        byte[] data = Platform.loadBytes(13434882);
        int length = data.length;
        int pos = 0;

        // Each 11-byte entry is a command byte, a 4-byte label text id, a load-later flag, a 4-byte
        // icon image id and a kind byte; an icon id of -1 means there is nothing to preload.
        while (pos < length) {
            byte command = data[pos++];
            int labelTextId = ScriptRunner.readInt(data, pos);
            pos += 4;
            boolean deferred = data[pos++] == 1;
            int iconId = ScriptRunner.readInt(data, pos);
            pos += 4;
            byte kind = data[pos++];
            // Deferred icons are only queued in ImageCache, to be loaded later by loadNext in step
            // 5 or a runner flush; the others are loaded at once.
            if (iconId != -1) {
                if (deferred) {
                    ImageCache.preload(iconId);
                } else {
                    Platform.loadImage(iconId);
                }
            }
            // The kind byte registered here is the one update reads back through getCommandKind.
            Platform.defineCommand(command, labelTextId, kind);
        }

        this.resourcesLoaded = true;
    }

    /** Renders the current frame: progress bar while loading, scene otherwise. */
    public final void paint(Graphics g) {
        if (this.loading) {
            // Startup steps fill the first half of the bar: stepIndex 3 of 6 gives 25 percent.
            drawProgressBar(g, this.stepIndex * 50 / this.stepCount);
            return;
        }

        if (this.currentScene != null) {
            if (this.loadProgress != -1) {
                // Runner progress fills the second half: loadProgress 40 gives 50 + 20 = 70
                // percent.
                drawProgressBar(g, 50 + (this.loadProgress >> 1));
            } else {
                ScriptRunner scene = this.currentScene;
                // Once loadProgress is -1, a runner that is loading again draws its own bar
                // through its screen; otherwise the slot is rendered with its menu drawn on top.
                if (scene.isLoading()) {
                    scene.screen.paintProgressBar(g, scene.getProgress());
                } else {
                    scene.screen.render(scene.slot, g);
                    if (scene.menu != null) {
                        scene.screen.renderMenu(scene.slot, g, scene.menu);
                    }
                }
            }
        }
    }

    /** Forwards a key event to the slot's menu and to the screen. */
    public final void onKey(int keyCode, int type) {
        // Keys are dropped during startup and while the runner is switching; otherwise the menu
        // sees the event before the screen.
        if (this.loading) {
            return;
        }
        if (this.currentScene != null) {
            ScriptRunner scene = this.currentScene;
            if (!scene.isSwitching()) {
                if (scene.menu != null) {
                    scene.menu.keyPressed(keyCode, type);
                }

                if (scene.screen != null) {
                    scene.screen.handleKeyAction(scene.slot, keyCode, type);
                }
            }
        }
    }

    /**
     * Pointer events follow the same rules as keys: dropped during startup or a switch, menu
     * first, then screen.
     */
    public final void onPointer(int x, int y, int type) {
        if (this.loading) {
            return;
        }

        if (this.currentScene != null) {
            ScriptRunner scene = this.currentScene;
            if (!scene.isSwitching()) {
                if (scene.menu != null) {
                    scene.menu.pointerEvent(x, y, type);
                }

                if (scene.screen != null) {
                    scene.screen.handlePointer(scene.slot, x, y, type);
                }
            }
        }
    }

    /**
     * Only keys 1, 4 and 5 have effects; other keys are ignored, as is every key during startup or
     * before a scene exists.
     */
    public final void setState(int key) {
        if (this.loading) {
            return;
        }

        if (this.currentScene != null) {
            if (key == 1) {
                ScriptRunner scene = this.currentScene;
                // The screen is not resumed while the runner is loading.
                if (!scene.isLoading()) {
                    scene.screen.onResume();
                }
            } else if (key == 5) {
                this.currentScene.screen.requestDismiss();
            } else if (key == 4) {
                ScriptRunner scene = this.currentScene;
                // Key 4 resets the runner before the screen is told its size changed.
                scene.reset();
                scene.screen.onSizeChanged();
            }
        }
    }

    /**
     * Returns one table holding one title string looked up in Platform by id.
     */
    public final String[][] getScoreTitles() {
        return new String[][]{
            {Platform.getString(52)}
        };
    }

    public final String formatScore(int value) {
        // Scores are shown as plain decimal text.
        return value + "";
    }

    /** Switches to a new locale, resets the scene if loaded and reloads resources. */
    public final void changeLocale(int locale) {
        // The runner exists only after loading, so it is reset only then; a call before that still
        // reads the table here, and step 4 then skips it.
        if (this.loaded) {
            this.scene.reset();
        }
        Platform.setLocale(locale);
        // Clearing the flag makes loadResources register the commands again after the locale
        // changes.
        this.resourcesLoaded = false;
        this.loadResources();
    }

    /** Draws a centred black progress bar of the given percentage. */
    private static void drawProgressBar(Graphics g, int progress) {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        // The background is filled white, then the grey track is drawn, then the black filled part
        // from the left edge.
        g.setColor(16777215);
        g.fillRect(0, 0, sw, sh);
        // The bar is 17/27 of the screen width and sh/37 high with a minimum of 5 pixels, centred;
        // on a 240 by 320 screen it is 151 by 8 at (44, 156), and 50 percent fills 75 pixels.
        int barWidth = sw * 17 / 27;
        int barHeight = Math.max(sh / 37, 5);
        int barX = sw - barWidth >> 1;
        int barY = sh - barHeight >> 1;
        int filledWidth = barWidth * progress / 100;
        g.setColor(11184810);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(0);
        g.fillRect(barX, barY, filledWidth, barHeight);
    }
}
