/*
 * Runs the per-state callbacks of a numbered screen state machine and routes each state id to the
 * part that owns it: the splash, intro and credits animations, the score and help views, the ad
 * carousel kept in AdLoader's static fields, the map in GameProgress, the level in GameWorld, and
 * the level intro dialog held by Layouter. The host calls tick and render each frame, forwards
 * keys and pointer events, and calls changeState on every transition. It also calls the media and
 * load-step hooks before a state is shown. A hint popup that zooms open can cover states 40, 43
 * and 47 and takes their input, and a timed message box can cover the main menu. Settings go to a
 * six-byte "settings" record and play progress to a "gamedata" record written by GameProgress. The
 * constructor reads the game before the settings. Load step 0 of state 45 must run before
 * changeState or tick enter that state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents the overall screen.
 */
public final class GameScreen
{
    /**
     * Owner scene, used here only to switch the locale.
     */
    private DCWall2 scene;
    
    /**
     * Level play state: its update results choose the transitions out of states 43 and 47, and
     * render reads most of its fields directly.
     */
    private GameWorld world;
    
    /**
     * Holds the intro dialog menu and animation of state 45, both created by loadStep and released
     * by tick when the dialog is confirmed.
     */
    private Layouter layouter;
    
    /**
     * Map and campaign state shared with layouter and world; it also carries the two hint settings
     * saved in the settings record.
     */
    private GameProgress progress;
    
    /** Splash screen animation. */
    private AnimationPlayer splash;
    
    /**
     * Animation of state 28, created at media group 4 step 1.
     */
    private AnimationPlayer intro;
    
    /**
     * Animation of state 49, created at media group 4 step 3 and released by unloadMedia if
     * present.
     */
    private AnimationPlayer credits;
    
    /** Indicates whether the user has pressed fire, a positive soft key or tapped to skip an animation. */
    private boolean skipPending;
    
    /** Menu of the current state. */
    private Menu currentMenu;
    
    /**
     * State most recently entered through changeState; onSizeChanged switches on it and
     * getLoadStepCount checks it for 15.
     */
    private int screenId;
    
    /** Indicates whether the current frame is the first frame after resuming. */
    private boolean firstFrame;
    
    /** Id of the sound that is currently playing, or -1. */
    private int currentMusic = -1;
    
    /** Set when an ad link has been launched. */
    private boolean linkOpened;
    
    /**
     * Set by command 2 and persisted in settings byte 3; isButtonEnabled uses it to offer main
     * menu item 1 before the visit and item 7 after it.
     */
    private boolean adsVisited;
    
    /**
     * Previous state recorded by changeState, read by the music choice right after it is assigned.
     */
    private int prevScreen;
    
    /** Selected language index, or -1 if none was chosen yet. */
    private int language = -1;
    
    /** Secret input sequence (see {@link #handleKeyAction}, {@link #keyHistory} and {@link #keyIndex}). */
    private static final int[] cheatSequence = { 54, 54, 56, 52, 56, 54, 50, 54 };
    
    /** Indicates whether the secret input sequence was entered (see {@link #cheatSequence}). */
    private boolean cheatUnlocked;
    
    /**
     * Ring buffer of the last eight mapped keys pressed on the main menu, created on the first
     * such key.
     */
    private int[] keyHistory;
    
    /**
     * Number of keys recorded so far; the next key is written at keyIndex modulo the sequence
     * length.
     */
    private int keyIndex;
    
    /** If non-null, displays a message at the center of the screen. */
    private Menu messageBox;
    
    /** Number of milliseconds until {@link #messageBox} disappears. */
    private int messageTimer;
    
    /**
     * True when setting 23 is present; enables main menu item 10 and fills text 43 with the vendor
     * name.
     */
    private boolean hasExtraItem;
    
    /**
     * True when setting 5 is present; enables the ad entries of the main menu.
     */
    private boolean hasAds;
    
    /**
     * True when the help mode is 4, set in the constructor and again from each help screen result;
     * it swaps the label of menu 3 item 0 and decides which main menu item is highlighted.
     */
    private boolean restrictedMode = false;
    
    /**
     * Score view source from the platform, used in states 29, 35 and 41 and when a game ends.
     */
    private HighScores scores;
    
    /**
     * Help view source, used in states 32 to 34, 42, 44, 46 and 48; its mode also decides
     * restrictedMode.
     */
    private HelpScreen help;
    
    /**
     * Cleared when entering states 0, 4, 15, 16, 40 or 45 and when a hint pops up; set on entering
     * 43 or 47 and after a popup closes. While it is false, each tick sets Globals.skipFrame.
     */
    private boolean paused;
    
    /**
     * Whether help is enabled, read by hasFeature 51 and by media group 3.
     */
    private boolean hasHelp;
    
    /**
     * Whether scores are enabled, read by hasFeature 53 and by media group 3.
     */
    private boolean hasScores;
    
    /**
     * Set by requestDismiss; the next tick closes the popup and returns 0 before doing anything
     * else.
     */
    private boolean dismissPending;
    
    /**
     * Light grey monospace font for menus 7 and 8, set in configureMenu phase 1; null if
     * construction threw.
     */
    private BitmapFont lightFont;
    
    /**
     * Black monospace font for menus 7 and 8; null if construction threw.
     */
    private BitmapFont darkFont;
    
    /** Font of highlighted menu items. */
    private BitmapFont highlightFont;
    
    /**
     * Font passed to the constructor; loadMedia copies it into highlightFont.
     */
    private BitmapFont textFont;
    
    /**
     * Set once media group 0 has run, so getMediaStepCount(0) then reports no steps.
     */
    private boolean highlightFontLoaded;
    
    /**
     * Map step count saved by getLoadStepCount(43); loadStep(43) uses it to split map steps from
     * level steps, so the count must be asked for first.
     */
    private int mapStepCount;
    
    /**
     * Hint popup, created by the first showHint and reused for later hints.
     */
    private Menu popup;
    
    /** Popup transition counter (0 to 1000). */
    private int popupProgress;
    
    /** Indicates whether there is a popup. */
    private boolean popupActive;
    
    /**
     * One flag per hint id, set when that hint is shown; nothing here clears them.
     */
    public boolean[] hintsShown;

    /** The hint texts. */
    private String[] hintTexts;
    
    /**
     * Four colors chosen by enterState for a loading state; paintProgressBar uses entries 0 and 1.
     */
    private int[] colorScheme;
    
    /** Color of the filled part of the progress bar (see {@link #paintProgressBar}). */
    private int barColor;

    /**
     * Defers the soft-key update after entering 40, 43 or 47 to the next tick, so it runs with
     * that state current.
     */
    private boolean softKeysPending;
    
    /**
     * Main menu selection requested by commands 3 (value 1) and 4 (value 2); changeState applies
     * it on entering state 0 and resets it to 0.
     */
    private int menuState;
    
    /**
     * Builds the subparts, reads platform settings and the saved game, then restores the settings
     * record, which wins over the platform's language choice.
     */
    public GameScreen(DCWall2 scene, BitmapFont titleFont, BitmapFont textFont)
    {
        this.scene = scene;
        
        // One flag for each of the 17 hints. showHint indexes this array and hintTexts with the
        // same id, so both must stay the same length.
        hintsShown = new boolean[17];
        
        // Progress is built first because the layouter and the world both take it.
        progress = new GameProgress(this);
        layouter = new Layouter(progress);
        world = new GameWorld(progress, this, titleFont, textFont);
        // The text font is also the highlight font of main-menu items: loadMedia copies it into
        // highlightFont.
        this.textFont = textFont;
        
        // read the settings
        hasAds = Platform.getSetting(5) != null;
        // Only whether settings 5 and 23 exist is checked, not their values.
        hasExtraItem = Platform.getSetting(23) != null;
        
        // Help and score support are read once here; restrictedMode can change later from help
        // results.
        scores = Platform.getScores();
        hasScores = scores.isEnabled(2);
        help = Platform.getHelp();
        restrictedMode = help.getMode() == 4;
        hasHelp = help.isEnabled(2);
        
        try
        {
            // Monospace system fonts for menus 7 and 8; both stay null if construction throws.
            this.lightFont = new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xcccccc, 0xffffffff);
            // Same face, style and size as the light font, drawn in black instead of grey.
            darkFont = new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0x000000, 0xffffffff);
        }
        catch (IOException e)
        {
        }
        
        // The saved progress is read before the settings record. Settings below can then overwrite
        // the campaign and bonus hint settings with their own saved values.
        loadGame();
        
        // With no music recorded, the first changeState that picks music always starts it.
        currentMusic = -1;
        
        // Set at each point in this class that calls into the platform for settings, records or
        // media.
        Globals.requestingPlatform = true;
        
        // load the language
        if (Platform.getSetting(7) != null)
        {
            // Setting 7 makes the platform's language index take priority. With a single
            // language, index 0 is chosen. Otherwise it stays -1, and hasFeature(50)
            // reports that a choice is still needed.
            language = Platform.getLocaleIndex();
        }
        else if (Platform.getLanguages().length == 1)
        {
            // With exactly one language there is nothing to choose, so index 0 is taken.
            language = 0;
        }
        
        // Raw settings bytes, or null when no settings record was saved yet.
        byte[] s;
        // Layout matches saveSettings: byte 0 is the language, byte 3 the more-games visit (1 =
        // visited), bytes 4 and 5 the campaign and bonus hint settings. Bytes 1 and 2 are never
        // read. A stored language replaces
        // whatever was chosen above.
        if ((s = Platform.loadRecord("settings")) != null)
        {
            // restore settings
            language = s[0];
            // The locale is switched to the stored index right away, so texts follow the saved
            // choice.
            this.scene.changeLocale(language);
            adsVisited = s[3] == 1;
            progress.campaignHints = s[4];
            progress.bonusHints = s[5];
        }
        
        // Entries stay zero until enterState fills them while loading a state.
        colorScheme = new int[4];
    }
    
    /**
     * Marks the next tick as the first after resuming and forgets the current music.
     */
    public final void onResume()
    {
        // The next tick call sees firstFrame and can jump straight back into a running level:
        // 43 returns 6 and 47 returns 20. Clearing currentMusic makes the next state change start
        // the music again even if the value matches.
        firstFrame = true;
        currentMusic = -1;
    }
    
    /**
     * Lays the screen out again after a size change.
     */
    public final void onSizeChanged()
    {
        // Re-lays out whatever the current state shows, then snaps the level camera to the new
        // view.
        Globals.requestingPlatform = true;
        
        // The popup keeps the same 90% size rule that showHint uses.
        if (popupActive)
        {
            popup.setSize(Platform.getWidth() * 9 / 10, Platform.getHeight() * 9 / 10, false);
        }
        
        // Each state rebuilds its own view: score states reactivate scores, state 31 reloads the
        // ad layout, help states reactivate help and state 45 lays out its dialog again.
        switch (screenId)
        {
            // States 28 and 30 have nothing to re-lay out.
            case 28:
                break;
                
            case 29:
            case 41:
            case 35:
                scores.activate();
                break;
                
            case 30:
                break;
                
            case 31:
                AdLoader.loadAdLayout();
                break;
                
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48:
                help.activate();
                break;
                
            case 45:
                layouter.layout();
                break;
        }
        
        // With a collected item the item menu exists, and it is laid out for the new size.
        if (world.newItem > 0)
        {
            world.layoutMenu();
        }
        
        // A 1500 ms step lets the camera cross a whole view, so it snaps to its target.
        world.updateCamera(1500);
    }
    
    /**
     * Handles a frame of the given state.
     * 
     * @param slot - state identifier
     * @param frameTime - elapsed time
     * @return next state identifier
     */
    public final int tick(int slot, int frameTime)
    {
        // Runs one frame for state slot and returns the next state, or -1 to stay. Order matters:
        // a pending dismiss, then the resume shortcut, then deferred soft keys, then the popup,
        // which blocks its state's update, then the state itself, then the message timer.
        if (!paused)
        {
            Globals.skipFrame = true;
        }
        
        // A dismiss request wins over everything else, and the state is not updated on that frame.
        if (dismissPending)
        {
            popupActive = false;
            dismissPending = false;
            return 0;
        }
        
        // Only the first frame after resuming is checked; other states go on as usual.
        if (firstFrame)
        {
            firstFrame = false;
            
            if (slot == 43)
            {
                return 6;
            }
            
            if (slot == 47)
            {
                return 20;
            }
        }
        
        // changeState sets this when entering 40/43/47. The deferred call runs with the
        // state that is now current.
        if (softKeysPending)
        {
            updateSoftKeys(slot);
            softKeysPending = false;
        }
        
        // While a popup covers the map or a level, that state is not updated at all and the frame
        // returns -1.
        if (popupActive && (slot == 40 || slot == 43 || slot == 47))
        {
            int oldProgress = popupProgress;
            
            // The zoom takes 1000 ms in total; with 50 ms frames it reaches 1000 after 20 frames.
            popupProgress += frameTime;
            if (popupProgress >= 1000)
            {
                popupProgress = 1000;
                // updateSoftKeys is run once, only on the frame that reaches 1000. With
                // popupActive set and progress at 1000, that opens the popup menu.
                if (oldProgress < 1000)
                {
                    updateSoftKeys(slot);
                }
                
                // Input results are only polled once the popup is fully open.
                int[] result = popup.getInputResult(frameTime);
                // A result of {0, 1} closes the popup. updateSoftKeys then runs with popupActive
                // false, which resumes the underlying screen. The level stays paused afterwards.
                if ((result != null) && (result[0] == 0) && (result[1] == 1))
                {
                    popupActive = false;
                    updateSoftKeys(slot);
                    paused = true;
                }
            }
            
            return -1;
        }
        
        switch (slot)
        {
            // Returns -2 as soon as a skip is pending or the splash has finished.
            case 27:
                // The splash advances until it finishes or is skipped. A skip or the end both
                // return -2, and skipPending is cleared so it does not carry over.
                if (!skipPending && !splash.isFinished())
                {
                    splash.advanceTime(frameTime);
                    break;
                }
                skipPending = false;
                return -2;

            // skipPending is not cleared here, unlike state 27.
            case 28:
                if (skipPending)
                {
                    return -2;
                }
                if (intro.isFinished())
                {
                    return -2;
                }
                intro.advanceTime(frameTime);
                break;
                
            // Any nonzero result from the score view leaves with -3, unlike states 35 and 41,
            // which return -2.
            case 29:
                if (scores.handleKey(frameTime) != 0)
                {
                    return -3;
                }
                break;
                
            case 30:
            case 31:
            {
                // Set again because this state needs it even while paused.
                Globals.skipFrame = true;
                // 0 keeps the carousel, 1 means a link was opened and 2 means the carousel is
                // left.
                int state = 0;
                int outcome;
                
                // animTime also drives the arrow bounce in render.
                AdLoader.animTime += frameTime;
                if (AdLoader.adLinks.length == 0)
                {
                    // Without any ad links the carousel is left at once with outcome 2, and no
                    // AdLoader state is reset.
                    outcome = 2;
                }
                else
                {
                    Menu item = null;
                    // screenIndex >= 0 picks an ad entry. -1 is the failed entry and -2 is the
                    // unavailable entry. Any other negative value leaves item null.
                    if (AdLoader.screenIndex >= 0)
                    {
                        item = AdLoader.entries[AdLoader.screenIndex];
                    }
                    else if (AdLoader.screenIndex == -1)
                    {
                        item = AdLoader.failedEntry;
                    }
                    else if (AdLoader.screenIndex == -2)
                    {
                        item = AdLoader.unavailableEntry;
                    }
                    
                    // check if the active sub-item is still being displayed
                    if ((AdLoader.activeEntry != null) && (AdLoader.activeEntry == item))
                    {
                        // The open entry is polled each frame until it reports a result.
                        int[] result;
                        if ((result = AdLoader.activeEntry.getInputResult(frameTime)) != null)
                        {
                            // openIndex holds the screenIndex that was active when the entry was
                            // opened, so a negative value means the failed or unavailable entry.
                            if (AdLoader.openIndex < 0)
                            {
                                if (AdLoader.openIndex == -2)
                                {
                                    // Closing the unavailable entry returns to the ad remembered
                                    // in returnIndex.
                                    AdLoader.screenIndex = AdLoader.returnIndex;
                                }
                                else
                                {
                                    // Closing the failed entry leaves the carousel.
                                    state = 2;
                                }
                            }
                            else if (result[1] == AdLoader.openCommand)
                            {
                                // The literal "nolink" marks an ad without a target. It shows the
                                // unavailable entry and remembers which ad to come back to.
                                if ((AdLoader.url = AdLoader.adLinks[AdLoader.openIndex]).equals("nolink"))
                                {
                                    AdLoader.returnIndex = AdLoader.openIndex;
                                    AdLoader.screenIndex = -2;
                                }
                                else if (Globals.openUrl(AdLoader.url))
                                {
                                    // State 1 later sets linkOpened, which stops changeState
                                    // from switching sound when entering or leaving state 31.
                                    state = 1;
                                }
                                else
                                {
                                    // A link that cannot be opened shows the failed entry instead.
                                    AdLoader.screenIndex = -1;
                                }
                            }
                            else
                            {
                                // Any result other than the open command on an ad entry leaves the
                                // carousel.
                                state = 2;
                            }
                        }
                    }
                    else
                    {
                        // re-open sub-item
                        AdLoader.openIndex = AdLoader.screenIndex;
                        // Reached on the first frame and after the index changed by key or tap:
                        // the new entry is opened and remembered.
                        AdLoader.activeEntry = item;
                        item.open();
                    }
                    
                    // On leaving, the indexes go back to 0 and the entries and icons are dropped,
                    // so a later loadAdLayout has to build them again.
                    if (state != 0)
                    {
                        AdLoader.openIndex = 0;
                        AdLoader.screenIndex = 0;
                        Platform.clearSoftKeys();
                        AdLoader.activeEntry = null;
                        
                        AdLoader.entries = null;
                        AdLoader.failedEntry = null;
                        AdLoader.unavailableEntry = null;
                        AdLoader.leftIcon = null;
                        AdLoader.rightIcon = null;
                    }
                    outcome = state;
                }
                
                if (outcome != 0)
                {
                    // Kept so that changeState can leave the music alone around state 31.
                    linkOpened = outcome == 1;
                    return -3;
                }
                break;
            }
                
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48:
            {
                // Any nonzero help result leaves the help screen.
                int mode;
                if ((mode = help.handleKey(frameTime)) != 0)
                {
                    // The help screen's returned mode also sets the restricted mode (mode 4).
                    restrictedMode = mode == 4;

                    // State 34 leaves with -3, the other help states with -2.
                    if (slot == 34)
                    {
                        return -3;
                    }

                    return -2;
                }
                break;
            }
                
            // The score states 35 and 41 leave with -2 on any nonzero result.
            case 35:
            case 41:
                if (scores.handleKey(frameTime) != 0)
                {
                    return -2;
                }
                break;
                
            // The map updates itself; results other than 1 and 2 keep the state.
            case 40:
            {
                int result;
                if ((result = progress.update(frameTime)) == 1)
                {
                    // The map's results 1 and 2 map to transitions 16 and 17.
                    return 16;
                }
                if (result == 2)
                {
                    return 17;
                }
                break;
            }
                
            case 43:
            {
                int result;
                // Results from the level: 1 goes to transition 6, 2 to 8, and 3 means the game is
                // over.
                if ((result = world.update(frameTime)) == 1)
                {
                    return 6;
                }
                
                if (result == 2)
                {
                    return 8;
                }
                
                if (result == 3)
                {
                    if (!cheatUnlocked)
                    {
                        // A one-element row, so it can be stored directly as a table entry whose
                        // index 0 is the score.
                        int[] scoreCopy = { progress.getScore() };
                        
                        // try to insert the score into the high score table
                        HighScores.counters[2] = 0;
                        // Starts one below the last of five places; each row pushed down lowers it
                        // by one.
                        int rank = 6;
                        int position;
                        // Only a score above the fifth entry, table row 4, is inserted.
                        if (scoreCopy[0] > HighScores.table[0][4][0])
                        {
                            // An insertion sort from the bottom up. Each lower entry is pushed
                            // down by one row, which needs a sixth row in the table, and each push
                            // lowers rank by one from 6. For example, with scores 50,40,30,20,10
                            // and a new 35, rows 2 to 4 move down and 35 lands at index 2, giving
                            // rank 3.
                            for (int i = 4; i >= 0; i--)
                            {
                                if (scoreCopy[0] > HighScores.table[0][i][0])
                                {
                                    HighScores.table[0][i + 1] = HighScores.table[0][i];
                                    rank--;
                                    // A score above all five rows ends at index 0 with rank 1; for
                                    // 60 over 50,40,30,20,10 all five rows move down.
                                    if (i == 0)
                                    {
                                        HighScores.table[0][i] = scoreCopy;
                                        break;
                                    }
                                }
                                // After a push this test compares with the row just copied down,
                                // which is still smaller, so the loop continues upward.
                                if (scoreCopy[0] <= HighScores.table[0][i][0])
                                {
                                    HighScores.table[0][i + 1] = scoreCopy;
                                    break;
                                }
                            }
                            
                            // Saved only when the table changed.
                            HighScores.save();
                            position = rank;
                        }
                        else
                        {
                            // -1 marks that no row is to be highlighted.
                            position = -1;
                        }
                        // keep track for highlighting
                        HighScores.counters[4] = position;
                        
                        // The high score screen (transition 7) is shown only when the score
                        // entered the table; otherwise it goes on to 8.
                        if (scores.isEnabled(1))
                        {
                            return 7;
                        }
                    }
                    
                    // With the secret sequence entered, the table is skipped and the game goes
                    // straight to transition 8.
                    return 8;
                }
                break;
            }

            case 45:
            {
                // The renderer is used before its null check below, so it must exist while state
                // 45 is active; loadStep creates it.
                layouter.renderer.advanceTime(frameTime);
                int[] result;
                int state;
                if ((result = layouter.menu.getInputResult(frameTime)) != null && result[0] == 0)
                {
                    // Both parts are released and cleared, so loadStep must create them again
                    // before state 45 is entered next time.
                    if (layouter.renderer != null)
                    {
                        layouter.renderer.release();
                        layouter.renderer = null;
                    }
                    
                    if (layouter.menu != null)
                    {
                        layouter.menu.close();
                        layouter.menu = null;
                    }
                    
                    state = 1;
                }
                else
                {
                    state = 0;
                }

                if (state == 1)
                {
                    // Any other result, or result[0] not 0, keeps the dialog.
                    return -2;
                }
                break;
            }

            case 47:
            {
                int result;
                // The bonus level maps results 1 and 2 to transitions 20 and 21.
                if ((result = world.update(frameTime)) == 1)
                {
                    return 20;
                }
                
                if (result == 2)
                {
                    return 21;
                }
                break;
            }

            case 49:
                // The credits play until their end, which a skip can reach at once.
                credits.advanceTime(frameTime);
                if (credits.isFinished())
                {
                    return -2;
                }
                break;
                
            default:
                break;
        }
        
        // Counted down only when the state above did not return early; a 2000 ms box closes after
        // 40 frames of 50 ms.
        if (messageTimer > 0)
        {
            messageTimer -= frameTime;
            if (messageTimer <= 0)
            {
                if (messageBox != null)
                {
                    messageBox.close();
                    messageBox = null;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Renders the screen.
     * 
     * @param screenId - state identifier
     * @param g - graphics resource
     */
    public final void render(int screenId, Graphics g)
    {
        // Draws state screenId, then the popup on top if one is active. States 43 and 47 share one
        // large painter reading the world's fields; coordinates there are fixed point with 12
        // fraction bits, shifted right by 12 to get pixels.
        switch (screenId)
        {
            // The splash is drawn centered on a white screen; intro and credits do the same.
            case 27:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                splash.paintAt(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;

            case 28:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                intro.paintAt(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;
                
            case 29:
            case 35:
            case 41:
                // Background first, then the score view when it exists.
                paintBackground(g, screenId);
                if (scores.view != null)
                {
                    scores.view.paintAt(g, 0, 0);
                }
                break;
                
            case 30:
            case 31:
                // The ad carousel is drawn on the background of state 30 or 31.
                paintBackground(g, screenId);
                
                // Negative openIndex means the failed (-1) or unavailable (-2) entry is open. The ad
                // entry and arrows are not drawn then.
                if (AdLoader.openIndex < 0)
                {
                    if (AdLoader.openIndex == -1)
                    {
                        AdLoader.failedEntry.paintAt(g, 0, 0);
                    }
                    if (AdLoader.openIndex == -2)
                    {
                        AdLoader.unavailableEntry.paintAt(g, 0, 0);
                    }
                    break;
                }
                if (AdLoader.activeEntry != null)
                {
                    // With more than one ad, the entry shifts right past the arrow icon and a
                    // 5-pixel margin.
                    int x = 0;
                    if (AdLoader.validAdCount > 1)
                    {
                        x = AdLoader.rightIcon.getWidth() + 5;
                    }
                    AdLoader.activeEntry.paintAt(g, x, 0);
                    
                    // paint scroll indicators if there is more than one ad to display
                    if (AdLoader.openIndex > -1 && AdLoader.validAdCount > 1)
                    {
                        // add a bounce effect to the arrows
                        int offset = AdLoader.animTime / 120 % 5;
                        // The offset steps 0 to 4 pixels every 120 ms; at animTime 1000 it is
                        // 1000/120 = 8, and 8 mod 5 = 3.
                        g.drawImage(AdLoader.leftIcon, 5 - offset, Platform.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(AdLoader.rightIcon, Platform.getWidth() - 5 + offset, Platform.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                break;
                
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48:
                paintBackground(g, screenId);
                // Help content is drawn only while the help view is visible.
                if (help.visible && help.content != null)
                {
                    help.content.paintAt(g, 0, 0);
                }
                break;
                
            case 36:
            case 37:
            case 38:
            case 39:
                // States 36 to 39 show a plain black screen.
                g.setColor(0x000000);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                break;
                
            case 40:
                // The map draws itself fully.
                progress.draw(g);
                break;
            
            case 43:
            case 47:
                // Nothing of the level is drawn until the world reports a finished frame.
                if (world.frameDone)
                {
                    int screenW = Platform.getWidth();
                    int screenH = Platform.getHeight();
                    int width = Platform.getWidth();
                    int height = Platform.getHeight();
                    int offsetX = 0;
                    int topColor;
                    int sideColor;
                    // Once the campaign level has ended, theme row 4 supplies fixed colors;
                    // otherwise the host's current colors are used, index 1 for the fill and 3 for
                    // the side walls.
                    if (!world.host.bonusMode && world.host.levelEnded)
                    {
                        topColor = Palette.backgrounds[4][0][1];
                        sideColor = Palette.backgrounds[4][0][3];
                    }
                    else
                    {
                        int[] colors;
                        topColor = (colors = world.host.getColors())[1];
                        sideColor = colors[3];
                    }
                    
                    // fade the background towards white (or black) while flashing
                    if (world.flashTimer < 600)
                    {
                        // A triangle ramp from 0 at 0 ms up to 300 at 300 ms and back to 0 at 600
                        // ms.
                        int fade;
                        if (world.flashTimer < 300)
                        {
                            fade = world.flashTimer;
                        }
                        else
                        {
                            fade = 300 - (world.flashTimer - 300);
                        }
                        int target = 0xffffff;
                        // flashStyle 1 fades toward black instead of white.
                        if (world.flashStyle == 1)
                        {
                            target = 0;
                        }
                        int red = topColor >> 16 & 0xff;
                        int green = topColor >> 8 & 0xff;
                        int blue = topColor & 0xff;
                        // Each channel moves fade/600 of the way toward the target, at most half;
                        // at flashTimer 150 a red of 0 toward white becomes 255 * 150 / 600 = 63.
                        topColor = red + ((target >> 16 & 0xff) - red) * fade / 600 << 16
                                | green + ((target >> 8 & 0xff) - green) * fade / 600 << 8
                                | blue + ((target & 0xff) - blue) * fade / 600;
                    }
                    // Wide worlds shift the background by half the camera's distance from the
                    // centered view. With a 300-pixel world on a 240-pixel screen, the centered
                    // view is 30 pixels in, and a camera at 0 gives an offset of 15.
                    if (world.worldWidth > width << 12)
                    {
                        offsetX = ((world.worldWidth - (width << 12) >> 1) - world.cameraX) / 2 >> 12;
                    }
                    // Half of what is left below the camera, never negative.
                    int offsetY = Math.max(0, (world.worldHeight - (height << 12) - world.cameraY) / 2 >> 12);
                    // Base line of the number and bar, at 38/50 of the height plus the vertical
                    // shift.
                    int baseY = height * 38 / 50 + offsetY;
                    g.setColor(topColor);
                    g.fillRect(0, 0, width, height);
                    // smallH comes from titleFont and largeH from textFont, as the code reads
                    // them.
                    int smallH = world.titleFont.getHeight();
                    int largeH = world.textFont.getHeight();
                    if (!world.itemMenuOpen)
                    {
                        // Frame 0 is selected so the digit height is measured from it.
                        world.digitSprite.seekFrame(0);
                        int digitH;
                        int quarter = (digitH = world.digitSprite.getCurrentFrame().height) / 4;
                        int centerX = (width >> 1) + offsetX;
                        int numberY = baseY - quarter;
                        // With digits 20 high, quarter is 5, the number sits 5 above baseY and the
                        // bar 20 + 10 + 5 = 35 above it.
                        int barY = baseY - digitH - (quarter << 1) - 5;
                        // Without a message, and outside state 3, a number is shown. States 4 and
                        // 7 show the remaining time in whole seconds, rounded up; for example,
                        // 1001 ms shows 2. Other states show the score, which counts down with
                        // scoreCountTimer while the result panel is up.
                        if (world.currentMessage == null && world.gameType != 3)
                        {
                            if (world.gameType != 4 && world.gameType != 7)
                            {
                                int value = world.roundScore;
                                if (world.showingResults)
                                {
                                    // With a round score of 400 and the timer at 1000 of 2000, 200
                                    // is shown.
                                    value = world.roundScore * world.scoreCountTimer / 2000;
                                }
                                world.drawNumber(g, world.digitSprite, value, centerX, numberY, 1);
                            }
                            else
                            {
                                world.drawNumber(g, world.digitSprite, (world.timeLeft + 999) / 1000, centerX, numberY, 1);
                            }
                        }
                        else
                        {
                            // The text is centered vertically in the space the digits and bar
                            // would use.
                            int textY = baseY - (digitH + (quarter << 1) - world.textFont.getHeight() >> 1);
                            String text;
                            if ((text = world.currentMessage) == null)
                            {
                                text = world.statusText;
                            }
                            world.textFont.drawString(g, text, centerX, textY, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        // 5-pixel side walls are drawn just outside the centered world width.
                        int visibleW = world.worldWidth >> 12;
                        g.setColor(sideColor);
                        g.fillRect((width - visibleW >> 1) - 5, 0, 5, height);
                        g.fillRect((width - visibleW >> 1) + visibleW, 0, 5, height);
                        // The bar spans the world width, but never more than the screen.
                        int barW = Math.min(width, world.worldWidth >> 12);
                        int barX = width - barW >> 1;
                        if (!world.host.bonusMode && world.gameType != 3 && world.gameType != 7 && world.gameType != 4)
                        {
                            // The clip keeps the marker sprite inside the bar.
                            g.setClip(barX, 0, barW, height);
                            world.progressSprites[0].paintAt(g, barX, barY);
                            // The bricks broken so far, against those to break before the gates
                            // open. If gateThreshold equals breakableCount, total is 0 and the
                            // division below throws.
                            int done = world.level.breakableCount - world.board.bricksLeft;
                            int total = world.level.breakableCount - world.board.gateThreshold;
                            // Clamped so the marker stops at the end of the bar.
                            if (done > total)
                            {
                                done = total;
                            }
                            // With a 200-pixel bar, 30 done of 60, the marker's left edge is at
                            // 100 minus its width, so it ends at the filled point.
                            int markerX = -world.progressSprites[1].getFrameWidth() + barW * done / total;
                            // While markerBlinkTimer is positive the marker is hidden for the second
                            // half of each 500 ms cycle.
                            if (world.markerBlinkTimer <= 0 || world.markerBlinkTimer % 500 <= 250)
                            {
                                world.progressSprites[1].paintAt(g, barX + markerX, barY);
                            }
                            g.setClip(0, 0, width, height);
                        }
                        else
                        {
                            // Bonus mode and game types 3, 4 and 7 get a plain white bar of marker
                            // height instead.
                            g.setColor(0xffffff);
                            g.fillRect(barX, barY, barW, world.progressSprites[1].getFrameHeight());
                        }
                        
                        // result panel
                        if (world.showingResults)
                        {
                            // Half a small line of padding on every side.
                            int pad = smallH >> 1;
                            int rowW = world.resultSprites[3].getFrameWidth();
                            int rowH = world.resultSprites[3].getFrameHeight();
                            int meterH = world.resultSprites[4].getFrameHeight();
                            int panelW = rowW + (pad << 1);
                            // The base height fits the padding, title, score label and score.
                            // Outside bonus mode the meter is added, game type 2 adds a row, and a
                            // collected item adds another row.
                            int panelH = (pad << 1) + largeH * 5 / 2 + smallH;
                            if (!world.host.bonusMode)
                            {
                                panelH += smallH + meterH;
                                if (world.gameType == 2)
                                {
                                    panelH += rowH + 1;
                                    if (world.newItem > 0)
                                    {
                                        panelH += rowH + 1;
                                    }
                                }
                            }
                            // The panel is centered in the space above the bar; if the bar is
                            // higher than the panel is tall, it is centered on the whole screen.
                            int panelY = barY - panelH >> 1;
                            if (barY < panelH)
                            {
                                panelY = height - panelH >> 1;
                            }
                            int panelX = width - panelW >> 1;
                            g.setColor(0x888888);
                            g.fillRect(panelX, panelY, panelW, panelH);
                            // Title baseline below the top padding; the score label and the score
                            // follow, each a fixed step lower.
                            int titleY = panelY + (pad + largeH);
                            world.textFont.drawString(g, world.resultTexts[0], width >> 1, titleY, Graphics.HCENTER | Graphics.BOTTOM);
                            int labelY = titleY + ((largeH >> 1) + smallH);
                            world.titleFont.drawString(g, world.resultTexts[1], width >> 1, labelY, Graphics.HCENTER | Graphics.BOTTOM);
                            int scoreY = labelY + largeH;
                            // The pending score moves into the total as scoreCountTimer falls from 2000
                            // to 0.
                            String s = Integer.toString(world.host.getScore() + world.roundScore * (2000 - world.scoreCountTimer) / 2000);
                            world.textFont.drawString(g, s, width >> 1, scoreY, Graphics.HCENTER | Graphics.BOTTOM);
                            int arrowX = width - world.resultSprites[4].getFrameWidth() >> 1;
                            // Arrows flank the score while it is still counting.
                            if (world.scoreCountTimer > 0)
                            {
                                int half = largeH >> 1;
                                world.resultSprites[0].paintAt(g, arrowX, scoreY - half);
                                world.resultSprites[1].paintAt(g, width - arrowX, scoreY - half);
                            }
                            if (!world.host.bonusMode)
                            {
                                // The meter starts one small line below the score, skipped in
                                // bonus mode.
                                int meterY = scoreY + smallH;
                                int meterW = world.resultSprites[5].getFrameWidth();
                                int meterX = width - meterW >> 1;
                                world.resultSprites[4].paintAt(g, width >> 1, meterY);
                                world.titleFont.drawString(g, world.resultTexts[2], meterX, meterY, Graphics.TOP | Graphics.LEFT);
                                world.resultSprites[5].paintAt(g, width >> 1, meterY + smallH);
                                Frame frame;
                                // The meter is full at 586740 points. The pending part only fills
                                // while scoreRevealTimer runs from 0 to 1000 after the countdown, and
                                // the fill is capped at the frame width.
                                int filled = (frame = world.resultSprites[5].getCurrentFrame()).width * world.host.getScore() / 586740;
                                int fillTotal = filled + frame.width * world.roundScore / 586740 * world.scoreRevealTimer / 1000;
                                int fillW = Math.min(frame.width, fillTotal);
                                // Position of the fill sprite: screen center plus the frame's x
                                // offset plus the filled width.
                                int fillX = fillW + ((width >> 1) + frame.offsetX);
                                g.setClip(meterX, 0, meterW, height);
                                // Sprite 7 marks the fill during the reveal after the count;
                                // sprite 6 is used otherwise.
                                if (world.scoreCountTimer == 0 && world.scoreRevealTimer < 1000)
                                {
                                    world.resultSprites[7].paintAt(g, fillX, meterY + smallH);
                                }
                                else
                                {
                                    world.resultSprites[6].paintAt(g, fillX, meterY + smallH);
                                }
                                g.setClip(0, 0, width, height);
                                if (world.scoreCountTimer == 0 && world.scoreRevealTimer < 1000)
                                {
                                    int arrowY = smallH + (world.resultSprites[5].getFrameHeight() >> 1);
                                    world.resultSprites[0].paintAt(g, arrowX, meterY + arrowY);
                                    world.resultSprites[1].paintAt(g, width - arrowX, meterY + arrowY);
                                }
                                int rowY = meterY + meterH;
                                // Vertical offset that centers a small line inside a row.
                                int textOffset = rowH - smallH >> 1;
                                // The item row is only drawn for game type 2 with a collected item,
                                // matching the extra panelH added above.
                                if (world.gameType == 2 && world.newItem > 0)
                                {
                                    // The extra pixel matches the rowH + 1 counted in panelH.
                                    rowY++;
                                    world.resultSprites[3].paintAt(g, width >> 1, rowY);
                                    rowY += rowH;
                                    int iconW = world.resultSprites[2].getFrameWidth();
                                    // The icon and the text after it are centered together in the
                                    // row, with the icon taking one and a half widths.
                                    int iconX = (width - rowW >> 1)
                                            + (world.resultSprites[3].getFrameWidth() - iconW * 3 / 2 - world.titleFont.stringWidth(world.resultTexts[3]) >> 1);
                                    world.resultSprites[2].paintAt(g, iconX, rowY - (rowH >> 1));
                                    int textX = iconX + iconW * 3 / 2;
                                    world.titleFont.drawString(g, world.resultTexts[3], textX, rowY - textOffset, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                if (world.gameType == 2)
                                {
                                    rowY++;
                                    world.resultSprites[3].paintAt(g, width >> 1, rowY);
                                    world.titleFont.drawString(g, world.resultTexts[4], width >> 1, rowY + rowH - textOffset, Graphics.HCENTER | Graphics.BOTTOM);
                                }
                            }
                        }
                    }
                    else
                    {
                        // With the item menu open, a grey screen and the world's menu replace the
                        // number, bar and results.
                        g.setColor(0x888888);
                        g.fillRect(0, 0, width, height);
                        world.menu.paint(g);
                    }
                    // Camera position in whole pixels, used by the effects, pickups and aim dots
                    // below.
                    int camX = world.cameraX >> 12;
                    int camY = world.cameraY >> 12;
                    if (!world.showingResults)
                    {
                        // Mode 0 draws the brick board, mode 1 the sprite formation; the results
                        // panel hides both.
                        if (world.mode == 0)
                        {
                            Board board = world.board;
                            int viewX = world.cameraX;
                            int viewY = world.cameraY;
                            int rows = board.level.cellCount;
                            for (int row = 0; row < rows; row++)
                            {
                                // Only active rows and the row that is fading are drawn.
                                if (board.active[row] || row == board.fadingRow)
                                {
                                    int[] types = board.level.cellKinds[row];
                                    int[] frames = board.level.cellColors[row];
                                    int style = board.level.getStyle(row);
                                    for (int col = 0; col < types.length; col++)
                                    {
                                        int cellX = board.bricks[row][col].pos.x - viewX >> 12;
                                        int cellY = board.bricks[row][col].pos.y - viewY >> 12;
                                        int type = types[col];
                                        // A hit flash wins over a break animation, which wins over
                                        // the normal brick.
                                        if (board.hitTimers[row][col] > 0)
                                        {
                                            // Seeked to 80 minus the remaining hit time, so a
                                            // timer of 60 shows the flash 20 in.
                                            board.hitFlashSprites[style].advanceFully(80 - board.hitTimers[row][col]);
                                            board.hitFlashSprites[style].paintAt(g, cellX, cellY);
                                        }
                                        else if (board.breakTimers[row][col] > 0)
                                        {
                                            // Animation players are shared between cells, so each
                                            // is seeked, painted and then moved to its end before
                                            // the next cell uses it.
                                            AnimationPlayer anim;
                                            (anim = board.brickSprites[frames[col]][style][3]).advanceFully(board.breakTimers[row][col]);
                                            anim.paintAt(g, cellX, cellY);
                                            anim.advanceFully(anim.getTotalDuration());
                                        }
                                        else if (type != -1)
                                        {
                                            // Type 6 draws as type 7 once bricksLeft is at or
                                            // below gateThreshold.
                                            if (type == 6 && board.bricksLeft <= board.gateThreshold)
                                            {
                                                type++;
                                            }
                                            if (row == board.fadingRow)
                                            {
                                                // Length of one brick animation, used as the fade
                                                // window for special cells.
                                                int frameTime = board.brickSprites[0][0][0].getTotalDuration();
                                                // Plain bricks in the fading row follow the fade by
                                                // seeking to fadeTime.
                                                if (type < 4)
                                                {
                                                    AnimationPlayer anim;
                                                    (anim = board.brickSprites[frames[col]][style][type]).advanceFully(board.fadeTime);
                                                    anim.paintAt(g, cellX, cellY);
                                                    anim.advanceFully(anim.getTotalDuration());
                                                    continue;
                                                }
                                                // Special cells flash in the first 200 of a row
                                                // appearing, or in the last 200 of the window while
                                                // a row disappears.
                                                if (board.active[board.fadingRow] && board.fadeTime < 200
                                                        || !board.active[board.fadingRow] && board.fadeTime > frameTime - 200)
                                                {
                                                    board.hitFlashSprites[style].paintAt(g, cellX, cellY);
                                                    continue;
                                                }
                                                // In a disappearing row, special cells are not drawn
                                                // outside the flash; in an appearing one they fall
                                                // through to their normal sprite.
                                                if (!board.active[board.fadingRow])
                                                {
                                                    continue;
                                                }
                                            }
                                            else if (type < 4)
                                            {
                                                board.brickSprites[frames[col]][style][type].paintAt(g, cellX, cellY);
                                                continue;
                                            }
                                            // Types 4 and up index the special sprites from 0,
                                            // including type 7 from an open gate.
                                            board.specialSprites[style][type - 4].paintAt(g, cellX, cellY);
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < board.bumpers.length; i++)
                            {
                                int x = board.bumpers[i].position.x - viewX >> 12;
                                int y = board.bumpers[i].position.y - viewY >> 12;
                                // Icon 0 for direction 0, icon 1 for any other direction.
                                board.icons[board.bumpers[i].direction == 0 ? 0 : 1].paintAt(g, x, y);
                            }
                            boolean[] switchStates = board.level.done;
                            for (int i = 0; i < board.switches.length; i++)
                            {
                                // A switch is drawn only when done or pressed; pressed uses icon
                                // 3, done icon 2.
                                if (switchStates[i] || board.pressedSwitch == i)
                                {
                                    int x = board.switches[i].pos.x - viewX >> 12;
                                    int y = board.switches[i].pos.y - viewY >> 12;
                                    if (board.pressedSwitch == i)
                                    {
                                        board.icons[3].paintAt(g, x, y);
                                    }
                                    else
                                    {
                                        board.icons[2].paintAt(g, x, y);
                                    }
                                }
                            }
                            for (int i = 0; i < board.portals.length; i++)
                            {
                                int x = board.portals[i].x - viewX >> 12;
                                int y = board.portals[i].y - viewY >> 12;
                                // A holding portal seeks icon 5 to its timer; otherwise icon 4 is
                                // drawn.
                                if (board.portalHolding[i])
                                {
                                    board.icons[5].advanceFully(board.portalTimers[i]);
                                }
                                board.icons[board.portalHolding[i] ? 5 : 4].paintAt(g, x, y);
                            }
                        }
                        else if (world.mode == 1)
                        {
                            SpriteController sc = world.formation;
                            int viewX = world.cameraX;
                            int viewY = world.cameraY;
                            for (int i = 0; i < sc.slotCount; i++)
                            {
                                // Only slots whose column 3 is positive are drawn; column 0 holds
                                // the kind.
                                if (sc.slots[i][3] > 0)
                                {
                                    int kind = sc.slots[i][0];
                                    // The animations are anchored at their top-left, so half their size
                                    // is added to center them on the sprite position.
                                    int x = (sc.sprites[i].pos.x - viewX >> 12) + (sc.anims[i].getFrameWidth() >> 1);
                                    int y = (sc.sprites[i].pos.y - viewY >> 12) + (sc.anims[i].getFrameHeight() >> 1);
                                    sc.anims[i].paintAt(g, x, y);
                                    if (kind == 0)
                                    {
                                        // The extra menu at index count is an overlay drawn on top
                                        // of kind-0 sprites, so anims needs count + 1 entries.
                                        sc.anims[sc.slotCount].paintAt(g, x, y);
                                    }
                                }
                            }
                        }
                    }
                    if (!world.roundOver)
                    {
                        // Power-up 0 adds pickup icon 0 drawn over the ball.
                        if (world.powerUpTaken[0] && !world.ballLost)
                        {
                            world.pickupIcons[0].paintAt(g, world.ball.pos.x - world.cameraX >> 12, world.ball.pos.y - world.cameraY >> 12);
                        }
                        int paddleX = world.paddle.pos.x - world.cameraX >> 12;
                        int paddleY = world.paddle.pos.y - world.cameraY >> 12;
                        // The cannon is drawn over the paddle while fireTimer runs.
                        if (world.fireTimer > 0)
                        {
                            world.cannonSprite.paintAt(g, paddleX, paddleY);
                        }
                        // Ball frame 1 while the laser runs, else 2 while explosive, else 0.
                        int ballFrame = 0;
                        if (world.laserTimer > 0)
                        {
                            ballFrame = 1;
                        }
                        else if (world.explosiveTimer > 0)
                        {
                            ballFrame = 2;
                        }
                        
                        // aim guide from where the ball meets the paddle
                        if (world.aimGuideTimer > 0)
                        {
                            // The guide is only worked out while the ball moves down toward the
                            // paddle.
                            if (world.ball.vel.y > 0)
                            {
                                int ballX = world.ball.pos.x >> 12;
                                int ballY = world.ball.pos.y >> 12;
                                int distY;
                                // Fixed-point time for the ball's bottom to reach the paddle's
                                // top, and the sideways travel in that time.
                                int steps = FixedMath.div(distY = world.paddle.pos.y - (world.paddle.size.y >> 1) - (world.ball.pos.y + world.ball.radius),
                                        world.ball.vel.y);
                                int distX = FixedMath.mul(world.ball.vel.x, steps);
                                // Dots are only drawn when the predicted landing point lies within
                                // the paddle's width.
                                if (world.ball.pos.x + distX > world.paddle.pos.x - (world.paddle.size.x >> 1)
                                        && world.ball.pos.x + distX < world.paddle.pos.x + (world.paddle.size.x >> 1))
                                {
                                    // Spacing of the dots along the bounce direction.
                                    int aimLength = world.level.getPixelWidth(0);
                                    int angle;
                                    // The landing offset from the paddle center is scaled to
                                    // the paddle radius. It is then shifted left by 8 bits for the trig
                                    // table.
                                    int dirX = -ImageCache.sin((angle = FixedMath.mul(FixedMath.div(world.paddle.pos.x - (world.ball.pos.x + distX),
                                            world.paddle.size.x >> 1), world.paddle.radius) >> 12) << 8);
                                    // The same angle gives both parts of the bounce direction,
                                    // each scaled by the dot spacing.
                                    int dirY = -ImageCache.cos(angle << 8);
                                    int stepX = FixedMath.mul(dirX, aimLength << 12);
                                    int stepY = FixedMath.mul(dirY, aimLength << 12);
                                    int dx = stepX >> 12;
                                    int dy = stepY >> 12;
                                    g.setColor(0xffffff);
                                    // Ten dots from the landing point outward, one spacing apart;
                                    // the white color set here does not affect the sprites.
                                    for (int i = 0; i < 10; i++)
                                    {
                                        world.aimDot.paintAt(g, ballX + (distX >> 12) - camX + dx * i,
                                                ballY + (distY >> 12) - camY + dy * i);
                                    }
                                }
                            }
                        }
                        if (!world.ballLost && !world.gameEnding)
                        {
                            // The ball is drawn ahead of its position along the velocity. The
                            // velocity is per 1000 time units, scaled by stepAccumulator.
                            int trailX = FixedMath.mul(FixedMath.div(world.ball.vel.x, 1000 << 12), world.stepAccumulator << 12);
                            int trailY = FixedMath.mul(FixedMath.div(world.ball.vel.y, 1000 << 12), world.stepAccumulator << 12);
                            world.ballSprites[ballFrame].paintAt(g, world.ball.pos.x - world.cameraX + trailX >> 12, world.ball.pos.y - world.cameraY + trailY >> 12);
                            // Up to ten extra balls, drawn without the forward offset.
                            for (int i = 0; i < 10; i++)
                            {
                                if (world.extraBallActive[i])
                                {
                                    world.ballSprites[ballFrame].paintAt(g, world.extraBalls[i].pos.x - world.cameraX >> 12,
                                            world.extraBalls[i].pos.y - world.cameraY >> 12);
                                }
                            }
                        }
                    }
                    // A lost ball replaces the paddle with the lost-ball sprite.
                    if (world.ballLost)
                    {
                        world.lostBallSprite.paintAt(g, world.paddle.pos.x - world.cameraX >> 12, world.paddle.pos.y - world.cameraY >> 12);
                    }
                    else if (!world.roundOver)
                    {
                        int shakeX = 0;
                        int shakeY = 0;
                        // The magnet icon is drawn at the paddle while magnetTimer runs.
                        if (world.magnetTimer > 0)
                        {
                            world.board.icons[6].paintAt(g, world.paddle.pos.x - world.cameraX >> 12, world.paddle.pos.y - world.cameraY >> 12);
                        }
                        if (world.paddleHitTimer > 0)
                        {
                            world.paddleHitSprite.paintAt(g, world.paddle.pos.x - world.cameraX >> 12, world.paddle.pos.y - world.cameraY >> 12);
                            // A hit shakes the sprite randomly, shifted by 2, in whole pixels.
                            shakeX = GameProgress.randomIndex(4) - 2 << 12;
                            shakeY = GameProgress.randomIndex(4) - 2 << 12;
                        }
                        // A running resize animation is drawn instead of the paddle sprite.
                        if (world.paddleResizeIndex > -1)
                        {
                            world.paddleResizeSprites[world.paddleResizeIndex].paintAt(g, world.paddle.pos.x - world.cameraX + shakeX >> 12,
                                    world.paddle.pos.y - world.cameraY + shakeY >> 12);
                        }
                        else
                        {
                            // Sprite columns 5 and up are the frozen versions of the five
                            // paddle sizes.
                            world.paddleSprites[world.paddleColor][world.paddleSize + (world.paddleFreezeTimer > 0 ? 5 : 0)]
                                    .paintAt(g, world.paddle.pos.x - world.cameraX + shakeX >> 12, world.paddle.pos.y - world.cameraY + shakeY >> 12);
                        }
                    }
                    
                    // screen transition stripes
                    if (world.stripesTimer > 0)
                    {
                        // Nine white stripes one eighth of the screen apart, each centered on its
                        // line. Above 1200 they grow from 0 at 2200 to full height at 1200, stay
                        // full down to 1000, and shrink to 0 below it; at 1700 they are half high.
                        for (int i = 0; i < 9; i++)
                        {
                            int stripeH = screenH >> 3;
                            if (world.stripesTimer > 1200)
                            {
                                stripeH = stripeH * -(world.stripesTimer - 2200) / 1000;
                            }
                            else if (world.stripesTimer < 1000)
                            {
                                stripeH = stripeH * world.stripesTimer / 1000;
                            }
                            g.setColor(0xffffff);
                            g.fillRect(0, (screenH >> 3) * i - (stripeH >> 1), screenW, stripeH);
                        }
                    }
                    // Five effect slots, each seeked to its elapsed time before painting.
                    for (int i = 0; i < 5; i++)
                    {
                        if (world.effectActive[i])
                        {
                            world.effectSprites[world.effectKind[i]].advanceFully(world.effectElapsed[i]);
                            world.effectSprites[world.effectKind[i]]
                                    .paintAt(g, (world.effectPos[i].x >> 12) - camX, (world.effectPos[i].y >> 12) - camY);
                        }
                    }
                    if (!world.roundOver)
                    {
                        // Five falling pickup slots, drawn with the icon of their kind.
                        for (int i = 0; i < 5; i++)
                        {
                            if (world.slotActive[i])
                            {
                                world.pickupIcons[world.slotKind[i]]
                                        .paintAt(g, (world.slotPos[i].x >> 12) - camX, (world.slotPos[i].y >> 12) - camY);
                            }
                        }
                        
                        // indicator for a player below the screen
                        if ((world.paddle.pos.y >> 12) - camY > screenH)
                        {
                            int indicatorX = (world.paddle.pos.x >> 12) - camX;
                            int controlH = world.touchStripHeight;
                            g.setColor(0xffffff);
                            if (indicatorX < 0)
                            {
                                g.fillTriangle(0, screenH - 20, 10, screenH - 30, 10, screenH - 10);
                            }
                            else if (indicatorX > screenW)
                            {
                                g.fillTriangle(screenW, screenH - 20, screenW - 10, screenH - 30, screenW - 10, screenH - 10);
                            }
                            else if (world.paddleSize == 0)
                            {
                                // Size 0 uses marker 0, size 4 marker 2, other sizes marker 1.
                                world.offscreenMarkers[0].paint(indicatorX, screenH - 10 - controlH);
                            }
                            else if (world.paddleSize == 4)
                            {
                                world.offscreenMarkers[2].paint(indicatorX, screenH - 10 - controlH);
                            }
                            else
                            {
                                world.offscreenMarkers[1].paint(indicatorX, screenH - 10 - controlH);
                            }
                        }
                    }
                    if (!world.roundOver)
                    {
                        // The touch handle follows the last touch x, centered in the touch strip.
                        world.touchHandle.paint(world.paddleTargetOffset, screenH - world.touchStripHeight / 2);
                    }
                    if (world.gameEnding)
                    {
                        // End states 0 and 1 use textFont and others endTextFont; the box is as
                        // tall as the lines plus two.
                        int lineCount = world.endTexts[world.endState].length;
                        BitmapFont font;
                        int lineH = (font = world.endState != 1 && world.endState != 0 ? world.endTextFont : world.textFont).getHeight();
                        int boxW = screenW;
                        int boxH = (lineCount + 2) * lineH;
                        int boxX = screenW - boxW >> 1;
                        int boxY = screenH - boxH >> 1;
                        // Bonus games and end state 3 add three lines for the score and move the
                        // box up two lines.
                        if (world.host.bonusMode || world.endState == 3)
                        {
                            boxH += lineH * 3;
                            boxY -= lineH << 1;
                        }
                        // Kept on screen when the box is taller than the screen.
                        if (boxY < 0)
                        {
                            boxY = 0;
                        }
                        g.setColor(0x888888);
                        g.fillRect(boxX - 3, boxY - 3, boxW + 6, boxH + 6);
                        int lineY = boxY + lineH;
                        for (int i = 0; i < lineCount; i++)
                        {
                            font.drawString(g, world.endTexts[world.endState][i], screenW >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                            lineY += lineH;
                        }
                        if (world.host.bonusMode || world.endState == 3)
                        {
                            int scoreY = lineY + lineH;
                            font.drawString(g, world.resultTexts[1], screenW >> 1, scoreY, Graphics.TOP | Graphics.HCENTER);
                            font.drawString(g, Integer.toString(world.host.getScore()), screenW >> 1, scoreY + lineH, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // While choosing a debug power-up, its name is shown at the top left.
                    if (world.cheatKeys && world.cheatPowerUp >= 0)
                    {
                        world.titleFont.drawString(g, world.powerUpNames[world.cheatPowerUp], 10, 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
                
            case 45:
                if (layouter.menu != null)
                {
                    int w = Platform.getWidth();
                    int h = Platform.getHeight();
                    // The gradient uses the intro colors of the current theme.
                    int theme = layouter.progress.getTheme();
                    
                    // draw dialog background
                    Menu.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), Palette.introColors[theme][0], Palette.introColors[theme][1], 2);
                    
                    // The theme animation sits centered at one third of the height, above the
                    // dialog.
                    layouter.renderer.paintAt(g, w >> 1, h / 3);
                    layouter.menu.paint(g);
                }
                break;

            case 49:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                credits.paintAt(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;
                
            default:
                break;
        }
        
        // display popup
        if (popupActive)
        {
            // The popup box grows from the center with popupProgress; at 500 it is half as wide
            // and half as high.
            int w = Platform.getWidth();
            int h = Platform.getHeight();
            int width = popup.width * popupProgress / 1000;
            int height = popup.height * popupProgress / 1000;
            int x = (w - width) >> 1;
            int y = (h - height) >> 1;
            
            int topColor, bottomColor;
            
            // The same color choice as the level background: fixed theme row 4 colors after a
            // campaign level ended.
            if (progress.levelEnded && !progress.bonusMode)
            {
                topColor = Palette.backgrounds[4][0][0];
                bottomColor = Palette.backgrounds[4][0][1];
            }
            else
            {
                int[] colors = progress.getColors();
                topColor = colors[0];
                bottomColor = colors[1];
            }
            
            g.setColor(bottomColor);
            // A one-pixel frame just outside the box.
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
            
            Menu.fillGradient(g, x, y, width, height, topColor, bottomColor, 2);
            
            // Contents are painted only once fully open.
            if (popupProgress == 1000)
            {
                popup.paintAt(g, x, y);
            }
        }
    }
    
    /**
     * Called on every transition from prevSlot to slot with the new state's menu: it sets pause
     * and save behavior for the new state, saves settings when leaving a settings menu, picks the
     * music and remembers the menu and state.
     */
    public final void changeState(int prevSlot, int slot, Menu menu)
    {
        switch (slot)
        {
            case 0:
                paused = false;
                // Entering the main menu from screen 31 selects item 7. A pending menuState
                // from commands 3 or 4 overrides it.
                if (prevSlot == 31)
                {
                    // The pending menuState below can still override this choice.
                    menu.select(7);
                }
                if (menuState == 1)
                {
                    menu.select(2);
                }
                else if (menuState == 2)
                {
                    menu.select(3);
                }
                menuState = 0;
                break;
                
            case 4:
            case 15:
            case 16:
                paused = false;
                break;
                
            case 39:
                // State 39 mutes sound; nothing here unmutes it.
                Globals.sound.muted = true;
                break;
                
            case 40:
                paused = false;
                // The old progress is saved before the map is reset for display.
                saveGame();
                progress.reset();
                softKeysPending = true;
                break;
                
            case 43:
            case 47:
            {
                // Returning from the pause menus 15 and 16 does not save.
                if (prevSlot != 15 && prevSlot != 16)
                {
                    saveGame();
                }
                paused = true;
                // Tile status 3 starts board kind 1; any other status starts kind 0.
                int status = progress.getTileInfo()[0];
                if (status == 3)
                {
                    world.startBoard(1);
                }
                else
                {
                    world.startBoard(0);
                }
                softKeysPending = true;
                break;
            }
                
            case 45:
                paused = false;
                // Saving happens before the dialog opens.
                saveGame();
                // The intro dialog must already exist here. loadStep creates it for slot 45 at
                // step 0.
                layouter.menu.open();
                progress.levelCleared = false;
                break;
                
            case 49:
                Platform.clearSoftKeys();
                // Entering the credits leaves only soft key 14 (skip).
                Platform.setSoftKey(14, 0);
                break;
                
            default:
                break;
        }
        
        // Leaving the settings or pause menus (4, 15, 16) saves the settings.
        if (prevSlot == 4 || prevSlot == 15 || prevSlot == 16)
        {
            saveSettings();
        }
        
        prevScreen = prevSlot;
        
        // choose the sound for the new state
        if (!linkOpened || prevSlot != 31)
        {
            // With prevScreen equal to prevSlot, once a link was opened music changes only when
            // neither the old nor the new state is 31.
            if (!linkOpened || (slot != 31) && (prevScreen != 31))
            {
                int music = -1;
                
                switch (slot)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 13:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 29:
                    case 41:
                        // All menu and score screens share one music value.
                        music = 0x80000;
                        break;
                        
                    case 28:
                    case 49:
                        // The intro and credits use the same value as the menus.
                        music = 0x80000;
                        break;
                        
                    case 40:
                    case 43:
                    case 45:
                    case 47:
                    {
                        int theme = progress.getTheme();
                        
                        // Each of the four themes has its own music value; the finale (theme 4)
                        // has 0xe0000.
                        if (theme == 0)
                        {
                            music = 0xa0000;
                        }
                        else if (theme == 1)
                        {
                            music = 0xb0000;
                        }
                        else if (theme == 2)
                        {
                            music = 0xc0000;
                        }
                        else if (theme == 3)
                        {
                            music = 0xd0000;
                        }
                        else
                        {
                            music = 0xe0000;
                        }
                        break;
                    }
                        
                    default:
                        break;
                }
                
                // States without music stop it; the same music is not restarted, so moving between
                // menus keeps it playing.
                if (music == -1)
                {
                    Platform.stopMusic();
                }
                else if (music != currentMusic)
                {
                    Platform.playSound(music, -1);
                }
                currentMusic = music;
            }
        }
        
        // Remembered for menu commands and the language preview.
        currentMenu = menu;
        screenId = slot;
    }

    /**
     * Routes a key event for state slot: an open popup takes it first, then the state. eventType 0
     * is a press, 1 a release and 3 a soft-key command.
     */
    public final void handleKeyAction(int slot, int keyCode, int eventType)
    {
        // Mapped key used for game input; some checks below use the raw keyCode instead.
        int key = Platform.mapKey(keyCode);
        // A skip is a press of game key 53 (fire), or a soft-key command of kind 0 (positive).
        boolean skipPressed = (eventType == 0 && key == 53)
                || (eventType == 3 && Platform.getCommandKind(keyCode) == 0);
        
        // On the first frame after resuming, input goes to the state instead of the popup. While
        // the popup is zooming, a skip makes it open fully at once.
        if (popupActive && !firstFrame && (slot == 40 || slot == 43 || slot == 47))
        {
            if (popupProgress < 1000)
            {
                if (skipPressed)
                {
                    popupProgress = 1000;
                    updateSoftKeys(slot);
                    return;
                }
            }
            else
            {
                // Once open, every event goes to the popup, and the state gets nothing.
                popup.keyPressed(keyCode, eventType);
            }
            return;
        }
        
        switch (slot)
        {
            case 0:
                // The secret sequence only works when Setting-16 is present. keyHistory is a ring
                // buffer of the last eight keys.
                if (eventType == 0 && Platform.getSetting(16) != null)
                {
                    if (keyHistory == null)
                    {
                        keyHistory = new int[cheatSequence.length];
                    }
                    // The newest key goes at keyIndex mod 8, and the check reads from the slot
                    // after it, oldest first. With keyIndex 9, slot 1 is written and slots 2 to 7,
                    // 0 and 1 are compared in order.
                    keyHistory[keyIndex % cheatSequence.length] = key;
                    
                    boolean wrong = false;
                    for (int j = 0; j < cheatSequence.length && !wrong; j++)
                    {
                        if (keyHistory[(keyIndex + j + 1) % cheatSequence.length] != cheatSequence[j])
                        {
                            wrong = true;
                        }
                    }
                    
                    // Only the last eight keys matter, and before eight keys the unused slots hold
                    // 0.
                    if (!wrong)
                    {
                        // The sequence allows free moves on the map and turns on the debug power-up
                        // keys. From then on, saveGame and the high score table are skipped.
                        cheatUnlocked = true;
                        world.cheatPowerUp = -1;
                        world.cheatKeys = true;
                        progress.enableFreeMove();
                        
                        // A box three quarters of the screen, centered; a 240-pixel width gives
                        // 180 wide at x 30.
                        int w = Platform.getWidth() - (Platform.getWidth() >> 2);
                        int h = Platform.getHeight() - (Platform.getHeight() >> 2);
                        int x = (Platform.getWidth() - w) >> 1;
                        int y = (Platform.getHeight() - h) >> 1;
                        
                        // Counted down in tick and drawn by renderMenu on the main menu.
                        messageTimer = 2000;
                        messageBox = new Menu();
                        messageBox.setLayout(1, 1, 3);
                        messageBox.addItem(0, 1, Platform.getString(21), (Image[]) null, -1);
                        messageBox.softKeys[0] = 1;
                        messageBox.setStyle(4);
                        messageBox.setBounds(x, y, w, h);
                    }
                    
                    keyIndex++;
                }
                break;
                
            case 8:
                // Keys 50 and 56 in state 8 preview the texts of the selected language.
                if (eventType == 0 && (key == 50 || key == 56))
                {
                    // Loads the texts named by column 1 of the selected language.
                    int selected = currentMenu.selectedIndex;
                    Platform.loadTexts(Platform.getLanguages()[selected][1]);
                    return;
                }
                break;
                
            case 27:
            case 28:
                if (skipPressed)
                {
                    skipPending = true;
                    return;
                }
                break;
                
            case 29:
            case 35:
            case 41:
                if (scores.view != null)
                {
                    scores.view.keyPressed(keyCode, eventType);
                }
                return;
                
            case 30:
            case 31:
                if (AdLoader.activeEntry != null)
                {
                    if (AdLoader.entries != null)
                    {
                        // Only press events carry a key here; other events leave button 0.
                        int button = 0;
                        if (eventType == 0)
                        {
                            button = key;
                        }
                        
                        // change the selected ad if applicable
                        if (AdLoader.openIndex >= 0)
                        {
                            // Key 52 goes back and 54 forward, wrapping; with three entries at
                            // index 0, key 52 gives index 2.
                            if (button == 52)
                            {
                                if (--AdLoader.screenIndex < 0)
                                {
                                    AdLoader.screenIndex = AdLoader.entries.length - 1;
                                }
                            }
                            else if (button == 54 && ++AdLoader.screenIndex > AdLoader.entries.length - 1)
                            {
                                AdLoader.screenIndex = 0;
                            }
                        }
                    }
                    
                    // pass the input to the active ad
                    AdLoader.activeEntry.keyPressed(keyCode, eventType);
                }
                return;
                
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48:
                // Help content gets input only while visible and not closing.
                if (help.visible && !help.closing)
                {
                    if (help.content != null)
                    {
                        help.content.keyPressed(keyCode, eventType);
                    }
                    return;
                }
                return;
                
            case 36:
            case 37:
            case 38:
            case 45:
                // States 36 to 38 and 45 forward input to the layouter's menu.
                if (layouter.menu != null)
                {
                    layouter.menu.keyPressed(keyCode, eventType);
                }
                return;
                
            case 40:
                progress.handleKey(keyCode, eventType);
                return;
                
            case 43:
            case 47:
            {
                // An open item menu takes all input.
                if (world.itemMenuOpen)
                {
                    world.menu.keyPressed(keyCode, eventType);
                    return;
                }
                
                if (eventType != 0 && eventType != 1)
                {
                    if (eventType == 3)
                    {
                        // Soft-key commands are left in world.command for the world to read.
                        world.command = keyCode;
                    }
                }
                else
                {
                    int button = 0;
                    // Keys 52, 54, 50, 56 and 53 become the bits 1, 2, 4, 8 and 16; others give 0.
                    switch (key)
                    {
                        case 50:
                            button = 4;
                            break;
                            
                        case 52:
                            button = 1;
                            break;
                            
                        case 53:
                            button = 16;
                            break;
                            
                        case 54:
                            button = 2;
                            break;
                            
                        case 56:
                            button = 8;
                            break;
                            
                        default:
                            break;
                    }
                    
                    if (eventType == 0)
                    {
                        // actionFlags tracks keys that are down. inputFlags only gains bits
                        // here, so whoever reads it must clear it.
                        world.actionFlags |= button;
                        world.inputFlags |= button;
                    }
                    else
                    {
                        // A release clears the bit in actionFlags only.
                        world.actionFlags &= ~button;
                    }
                }
                
                // Debug keys are active only when cheatKeys is set, which the secret sequence does.
                // Key 49 skips the current sprite wave or row. Key 55 cycles through power-ups 0
                // to 20, and 57 applies the selected one.
                if (world.cheatKeys && eventType == 0)
                {
                    // These checks use the raw key code, not the mapped key.
                    if (keyCode == 49)
                    {
                        if (world.mode == 1)
                        {
                            world.formation.defeated = true;
                            return;
                        }
                        if (world.mode == 0)
                        {
                            Board b;
                            (b = world.board).clearRemainingCells();
                            b.clearSwitches();
                            b.gatesLeft = 0;
                            b.bricksLeft = 0;
                            return;
                        }
                    }
                    else
                    {
                        if (keyCode == 55)
                        {
                            // Wraps from 20 back to 0, and the first press from -1 selects 0.
                            world.cheatPowerUp = (world.cheatPowerUp + 1) % 21;
                            return;
                        }
                        // The chosen power-up is applied once, then the choice resets to -1.
                        if (keyCode == 57 && world.cheatPowerUp >= 0)
                        {
                            world.applyPowerUp(world.cheatPowerUp);
                            world.cheatPowerUp = -1;
                        }
                    }
                }
                return;
            }
                
            case 49:
                // A skip jumps to the end; the next tick sees it finished.
                if (skipPressed)
                {
                    // skip to the end
                    credits.advanceFully(credits.getTotalDuration());
                    return;
                }
                break;
                
            default:
                break;
        }
    }

    /**
     * Routes a pointer event. Unlike keys, an active popup gets the event and the state still
     * handles it, except states 40, 43 and 47, which ignore it then.
     */
    public final void handlePointer(int slot, int x, int y, int eventType)
    {
        if (popupActive)
        {
            popup.pointerEvent(x, y, eventType);
        }
        
        switch (slot)
        {
            // A tap in state 8 previews the selected language's texts, as keys 50 and 56 do.
            case 8:
                if (eventType == 0)
                {
                    int selected = currentMenu.selectedIndex;
                    Platform.loadTexts(Platform.getLanguages()[selected][1]);
                    return;
                }
                break;
                
            // Any tap on splash or intro requests a skip.
            case 27:
            case 28:
                if (eventType == 0)
                {
                    skipPending = true;
                    return;
                }
                break;
                
            case 29:
            case 35:
            case 41:
                if (scores.view != null)
                {
                    scores.view.pointerEvent(x, y, eventType);
                }
                return;
                
            case 30:
            case 31:
                if (AdLoader.activeEntry != null)
                {
                    // select the next or previous ad if the appropriate arrow is tapped
                    if (eventType == 0 && AdLoader.openIndex >= 0 && AdLoader.adLinks.length > 1 && y >= Platform.getHeight() / 2 - AdLoader.leftIcon.getHeight() / 2
                            && y <= Platform.getHeight() / 2 + AdLoader.leftIcon.getHeight() / 2)
                    {
                        // The left arrow zone reaches the icon width plus 5 pixels from the left
                        // edge; the right zone mirrors it.
                        if (x <= AdLoader.leftIcon.getWidth() + 5)
                        {
                            if (--AdLoader.screenIndex < 0)
                            {
                                AdLoader.screenIndex = AdLoader.entries.length - 1;
                            }
                            return;
                        }
                        if (x >= Platform.getWidth() - AdLoader.rightIcon.getWidth() - 5)
                        {
                            if (++AdLoader.screenIndex > AdLoader.entries.length - 1)
                            {
                                AdLoader.screenIndex = 0;
                            }
                            return;
                        }
                    }

                    // pass the input to the active ad
                    AdLoader.activeEntry.pointerEvent(x, y, eventType);
                }
                return;
                
            case 32:
            case 33:
            case 34:
            case 42:
            case 44:
            case 46:
            case 48:
                if (help.visible && !help.closing)
                {
                    if (help.content != null)
                    {
                        help.content.pointerEvent(x, y, eventType);
                    }
                    return;
                }
                return;

            case 40:
                if (!popupActive)
                {
                    progress.setPointer(x, y, eventType);
                }
                break;

            case 43:
            case 47:
                if (!popupActive)
                {
                    // While results show, only the item menu takes taps.
                    if (world.showingResults)
                    {
                        if (world.itemMenuOpen)
                        {
                            world.menu.pointerEvent(x, y, eventType);
                        }
                        return;
                    }

                    int screenH = Platform.getHeight();
                    // Camera x in pixels, added to a touch to get a world x.
                    world.touchCameraX = world.cameraX >> 12;
                    
                    switch (eventType)
                    {
                        case 0: // pressed
                            // A press above the touch strip fires; a press inside the strip moves
                            // the paddle target.
                            if (y < screenH - world.touchStripHeight)
                            {
                                world.touchFire = true;
                                break;
                            }
                            
                            if (y < Platform.getHeight())
                            {
                                world.paddleTargetX = x + world.touchCameraX;
                                world.touchHeld = true;
                            }
                            break;
                            
                        case 1: // released
                            world.touchHeld = false;
                            break;
                            
                        case 2: // moved
                            break;
                            
                        default:
                            break;
                    }
                    
                    // While held, each event, moves included, updates the handle position to the
                    // touch x.
                    if (world.touchHeld)
                    {
                        world.paddleTargetOffset = x;
                    }
                    return;
                }
                break;

            case 45:
                if (layouter.menu != null)
                {
                    layouter.menu.pointerEvent(x, y, eventType);
                }
                return;

            case 49:
                if (eventType == 0)
                {
                    // skip to the end
                    credits.advanceFully(credits.getTotalDuration());
                    return;
                }
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Answers the feature conditions of script transitions by feature id. Unknown ids return false.
     */
    public final boolean hasFeature(int feature)
    {
        // 52 is always true and 54, 55 and unknown ids always false; the rest read settings or
        // progress.
        switch (feature)
        {
            case 50:
                if (language == -1)
                {
                    return true;
                }
                return false;
            case 51:
                return hasHelp;
            case 52:
                return true;
            case 53:
                return hasScores;
            case 54:
                return false;
            case 55:
                return false;
            case 56:
            case 61:
                return help.isEnabled(5);
            case 57:
            case 60:
                return help.isEnabled(3);
            case 58:
                return progress.levelCleared;
            case 59:
                if (!progress.firstLevel && !progress.levelEnded)
                {
                    return true;
                }
                return false;
            case 62:
                // True once no bonus lives are left or every bonus stage has been reached.
                if (progress.bonusLives != 0 && progress.bonusStage < Palette.bonusLevels.length)
                {
                    return false;
                }
                return true;
            case 63:
                // Hint settings are -1 after a reset, which makes these features true until a
                // choice is saved.
                if (progress.campaignHints < 0)
                {
                    return true;
                }
                return false;
            case 64:
                if (progress.bonusHints < 0)
                {
                    return true;
                }
                return false;
            case 65:
                // True from level 4 on.
                if (progress.level > 3)
                {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public final void renderMenu(int screenId, Graphics g, Menu menu)
    {
        // Dialogs get a white screen; other menus get the state's gradient.
        if (isDialog(menu))
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        }
        else
        {
            paintBackground(g, screenId);
        }
        
        menu.paint(g);
        
        // The cheat message box is only drawn over the main menu.
        if (screenId == 0 && messageBox != null)
        {
            messageBox.paint(g);
        }
    }
    
    /**
     * Picks a vertical gradient by state: screens 4, 9 and 10 use the list colors, 2, 3, 29, 31
     * and 12 their own pairs, and any other the menu colors.
     */
    private static void paintBackground(Graphics g, int screen)
    {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        
        int topColor = Palette.menuTop;
        int bottomColor = Palette.menuBottom;
        
        if (screen != 4 && screen != 9 && screen != 10)
        {
            if (screen == 2)
            {
                topColor = Palette.settingsTop;
                bottomColor = Palette.settingsBottom;
            }
            else if (screen == 3)
            {
                topColor = Palette.languageTop;
                bottomColor = Palette.languageBottom;
            }
            else if (screen == 29)
            {
                topColor = Palette.scoresTop;
                bottomColor = Palette.scoresBottom;
            }
            else if (screen == 31)
            {
                topColor = Palette.adsTop;
                bottomColor = Palette.adsBottom;
            }
            else if (screen == 12)
            {
                topColor = Palette.aboutTop;
                bottomColor = Palette.aboutBottom;
            }
        }
        else
        {
            topColor = Palette.listTop;
            bottomColor = Palette.listBottom;
        }
        
        Menu.fillGradient(g, 0, 0, w, h, topColor, bottomColor, 2);
    }
    
    /**
     * Handles the given menu command.
     * 
     * @param command - command identifier
     */
    public final void onCommand(int command)
    {
        // Carries out menu commands; most change progress or settings and save at once.
        switch (command)
        {
            case 2:
                adsVisited = true;
                return;
                
            case 3:
                // Commands 3 and 4 choose the campaign or the bonus game, and the next main menu
                // selects item 2 or 3.
                menuState = 1;
                progress.bonusMode = false;
                return;
                
            case 4:
                menuState = 2;
                progress.bonusMode = true;
                world.boardReady = false;
                progress.updateBonusInfo();
                return;
                
            case 5:
            case 16:
                // Clears the world's board-ready flag only.
                world.boardReady = false;
                return;
                
            case 9:
            case 22:
            case 32:
            {
                int i = 0;
                // Commands 9 and 22 read value slot 1, filled by menus 15 and 16; command 32 reads
                // slot 0, filled by menu 4.
                if (command == 9 || command == 22)
                {
                    i = 1;
                }

                setSound(currentMenu.values[i] != 0);
                
                saveSettings();
                Platform.playSound(589824, 1);
                return;
            }
                
            case 10:
            case 11:
            case 12:
            case 23:
            case 24:
            case 25:
            case 33:
            case 34:
            case 35:
            case 37:
                // reset continue data
                progress.resetState();
                progress.resetCounters();
                // A null record with mode 1 deletes the saved game data.
                Platform.saveRecord("gamedata", null, 1);
                
                progress.campaignHints = -1;
                progress.bonusHints = -1;
                
                // wipe out existing high scores
                for (int p = 0; p < HighScores.counters[0]; p++)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        for (int j = 0; j < HighScores.counters[1]; j++)
                        {
                            HighScores.table[p][i][j] = 0;
                        }
                    }
                }
                HighScores.save();
                
                saveSettings();
                return;

            case 13:
            {
                // Value slot 5 holds the hint setting; configureMenu puts the current state
                // there.
                progress.campaignHints = currentMenu.values[5];
                saveSettings();
                return;
            }

            case 14:
            case 27:
                // Reloads the saved progress over the current one.
                loadGame();
                break;
                
            case 15:
                // Resets the state and overwrites the save with it.
                progress.resetState();
                saveGame();
                return;
                
            case 18:
                // Commands 18/19 and 30/31 turn campaign and bonus hints on and off.
                progress.campaignHints = 1;
                saveSettings();
                return;
                
            case 19:
                progress.campaignHints = 0;
                saveSettings();
                return;

            case 26:
            {
                progress.bonusHints = currentMenu.values[5];
                saveSettings();
                return;
            }

            case 28:
                world.boardReady = false;
                progress.updateBonusInfo();
                return;
                
            case 29:
                // Counters are reset and the save updated.
                progress.resetCounters();
                saveGame();
                return;
                
            case 30:
                progress.bonusHints = 1;
                saveSettings();
                return;
                
            case 31:
                progress.bonusHints = 0;
                saveSettings();
                return;
                
            case 36:
                // The selected row of the language menu is the language index.
                language = currentMenu.selectedIndex;
                
                // Choosing the current language again changes nothing. Otherwise the
                // scene is switched and the cached texts are dropped so they reload.
                if (language != Platform.getLocaleIndex())
                {
                    scene.changeLocale(language);
                    saveSettings();
                    
                    // drop texts so that they are reloaded
                    hintTexts = null;
                    world.powerUpNames = null;
                    world.resultTexts = null;
                    world.menu = null;
                    world.statusFormat = null;
                    world.levelFormat = null;
                    world.itemNames = null;
                    world.endTexts = null;
                    return;
                }
                break;
                
            case 38:
                setSound(true);
                return;
                
            case 39:
                setSound(false);
                return;
                
            case 40:
                // Unlike command 36, this always switches and saves, even for the current
                // language.
                language = currentMenu.selectedIndex;
                scene.changeLocale(language);
                saveSettings();
                return;
                
            default:
                break;
        }
    }
    
    /**
     * Returns the text of a menu label, or null if it is empty.
     */
    public final String getLabel(int menuId, int textId, int item)
    {
        // Resolves the label of an item: menu 3 item 0 reads text 20 in restricted mode, main menu
        // items 0 and 4 read fixed texts, and text 43 is filled with the vendor when the extra
        // item is on. An empty text gives null.
        if (menuId == 3)
        {
            if (item == 0 && restrictedMode)
            {
                textId = 20;
            }
        }
        else if (menuId == 0)
        {
            if (item == 0)
            {
                return help.getText();
            }
            if (item == 4)
            {
                return Platform.getString(40);
            }
        }
        else if (textId == 43 && hasExtraItem)
        {
            return Platform.format(Platform.getString(textId), new String[] { Platform.getVendor() });
        }
        String s;
        if ((s = Platform.getString(textId)) != null && s.length() == 0)
        {
            return null;
        }
        return s;
    }

    public final void configureMenu(int menuId, Menu menu, int phase)
    {
        // Phase 0 does nothing, phase 1 sets fonts and phase 2 fills value slots.
        if (phase != 0)
        {
            if (phase == 1)
            {
                switch (menuId)
                {
                    // Menus 7 and 8 both get the light and dark monospace fonts.
                    case 7:
                        menu.setFonts(null, darkFont, lightFont, darkFont);
                        break;
                        
                    case 8:
                        menu.setFonts(null, darkFont, lightFont, darkFont);
                        return;
                        
                    default:
                        break;
                }
                return;
            }
            if (phase == 2)
            {
                // A sound level of 0 shows as value 0 (off); anything else shows as 1.
                int soundOn;
                if (Platform.getSoundLevel() == 0)
                {
                    soundOn = 0;
                }
                else
                {
                    soundOn = 1;
                }
                // Menu 4 shows sound in slot 0; menus 15 and 16 show it in slot 1 and their hint
                // setting in slot 5.
                switch (menuId)
                {
                    case 4:
                        menu.values[0] = soundOn;
                        break;
                        
                    case 15:
                        menu.values[1] = soundOn;
                        menu.values[5] = progress.campaignHints;
                        return;
                        
                    case 16:
                        menu.values[1] = soundOn;
                        menu.values[5] = progress.bonusHints;
                        return;
                        
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Determines whether slot `slot` can be entered.
     */
    public static boolean canEnter(int slot)
    {
        // With only one language, the language menu (9) cannot be entered.
        if (slot == 9 && Platform.getLanguages().length == 1)
        {
            return false;
        }
        return true;
    }
    
    public static boolean isConfirmKey(int screenId, int keyAction)
    {
        // True for key action 1 on any screen, or for any action on screen 1.
        if (keyAction != 1 && screenId != 1)
        {
            return false;
        }
        
        return true;
    }
    
    public final int getMediaStepCount(int mediaType)
    {
        // Steps the host runs per media group: 10, 1, 3 and 20 for groups 0 to 4, and 0 otherwise.
        switch (mediaType)
        {
            case 0:
                // Media group 0 takes 10 steps until the highlight font has been loaded by loadMedia.
                if (highlightFontLoaded)
                {
                    return 0;
                }
                return 10;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 20;
            default:
                return 0;
        }
    }
    
    public final void loadMedia(int mediaType, int step)
    {
        Globals.requestingPlatform = true;
        
        switch (mediaType)
        {
            case 0:
                if (step == 0)
                {
                    highlightFont = textFont;
                    // The returned font is not stored.
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    highlightFontLoaded = true;
                }
                break;
                
            case 3:
                // Step 0 activates help when enabled, step 1 the scores.
                if (step == 0 && hasHelp)
                {
                    help.activate();
                }
                if (step == 1)
                {
                    if (hasScores)
                    {
                        scores.activate();
                        return;
                    }
                    break;
                }
                break;
                
            case 4:
                if (step == 0)
                {
                    // Media group 4: step 0 is the splash, 1 the intro and 3 the credits.
                    splash = new AnimationPlayer(ImageCache.loadAnimation(1245185), false);
                    return;
                }
                if (step == 1)
                {
                    intro = new AnimationPlayer(ImageCache.loadAnimation(1245186, false), false);
                    return;
                }
                if (step == 3)
                {
                    credits = new AnimationPlayer(ImageCache.loadAnimation(1900573), false);
                    return;
                }
                break;
                
            default:
                break;
        }
    }
    
    public final void unloadMedia(int mediaType)
    {
        switch (mediaType)
        {
            case 0:
                highlightFont = null;
                highlightFontLoaded = false;
                break;
                
            case 4:
                // The splash is released without a null check, so group 4 step 0 must have run.
                splash.release();
                splash = null;
                if (intro != null)
                {
                    intro.release();
                    intro = null;
                }
                if (credits != null)
                {
                    credits.release();
                    credits = null;
                    return;
                }
                break;
                
            default:
                break;
        }
    }
    
    public final int getLoadStepCount(int slot)
    {
        switch (slot)
        {
            case 29:
            case 30:
            case 31:
            case 34:
            case 38:
                // These states report 100 steps, though loadStep only acts at a few of them.
                return 100;
                
            case 40:
                return progress.getLoadStepCount();
                
            case 43:
                // screenId here is the state last entered, not slot; coming from state 15 nothing
                // is loaded.
                if (screenId == 15)
                {
                    return 0;
                }
                // mapStepCount keeps the number of map load steps so that loadStep can tell them
                // from the level's steps for screen 43. Screen 15 reports 0.
                mapStepCount = progress.getLoadStepCount();
                return mapStepCount + world.getLoadStepCount();
                
            case 45:
                return 10;

            case 47:
                // The bonus level loads only the world's steps.
                return world.getLoadStepCount();
                
            default:
                return 0;
        }
    }
    
    public final void enterState(int screenId, boolean loading)
    {
        // When loading, chooses the progress bar colors for screenId; otherwise stops the sound.
        if (loading)
        {
            // Loading a slot stops the music and clears currentMusic, so changeState starts it
            // again.
            Platform.stopMusic();
            currentMusic = -1;

            colorScheme[0] = Palette.menuTop;
            colorScheme[1] = Palette.menuBottom;

            barColor = 0xffffff;
            if (screenId == 43 && progress.levelEnded)
            {
                // A dark bar is used after the level has ended.
                barColor = 0x444444;
            }
            
            int theme = progress.getTheme();
            
            if (screenId == 45)
            {
                colorScheme[0] = Palette.introColors[theme][0];
                colorScheme[1] = Palette.introColors[theme][1];
                return;
            }
            // The first level, the map before it has loaded, and an ended level use theme row 0
            // colors.
            if ((screenId == 43 && progress.firstLevel) || (screenId == 40 && !progress.loaded) || (screenId == 43 && progress.levelEnded))
            {
                colorScheme[0] = Palette.backgrounds[theme][0][0];
                colorScheme[1] = Palette.backgrounds[theme][0][1];
                colorScheme[2] = Palette.backgrounds[theme][0][2];
                colorScheme[3] = Palette.backgrounds[theme][0][3];
                return;
            }
            // Other map and level states use the current progress colors.
            if (screenId == 43 || screenId == 47 || screenId == 40)
            {
                int[] colors = progress.getColors();
                colorScheme[0] = colors[0];
                colorScheme[1] = colors[1];
                colorScheme[2] = colors[2];
                colorScheme[3] = colors[3];
                return;
            }
        }
        else
        {
            Globals.sound.stop();
        }
    }
    
    public final void loadStep(int slot, int step)
    {
        // Runs load step step of state slot; the hint texts are loaded afterward for map and level
        // states.
        Globals.requestingPlatform = true;
        
        switch (slot)
        {
            case 29:
                if (step == 1)
                {
                    scores.activate();
                }
                break;
                
            case 30:
            case 31:
                if (step == 1)
                {
                    // Step 1 builds the ad layout, step 2 saves the settings.
                    AdLoader.loadAdLayout();
                    break;
                }
                if (step == 2)
                {
                    saveSettings();
                }
                break;
                
            case 34:
                if (step == 1)
                {
                    help.activate();
                }
                break;
                
            case 38:
            case 45:
                if (step == 0)
                {
                    // Theme 3 and any higher theme share the last animation.
                    int theme = layouter.progress.getTheme();
                    // Each of the four themes has an intro animation; the finale (theme 4) has its
                    // own.
                    if (theme == 0)
                    {
                        layouter.renderer = new AnimationPlayer(ImageCache.loadAnimation(1900564), true);
                    }
                    else if (theme == 1)
                    {
                        layouter.renderer = new AnimationPlayer(ImageCache.loadAnimation(1638424), true);
                    }
                    else if (theme == 2)
                    {
                        layouter.renderer = new AnimationPlayer(ImageCache.loadAnimation(1769496), true);
                    }
                    else
                    {
                        layouter.renderer = new AnimationPlayer(ImageCache.loadAnimation(1507358), true);
                    }
                    
                    // The level index wraps through the name list with modulo.
                    String s = Platform.getString(Palette.levelNameIds[layouter.progress.level % Palette.levelNameIds.length]);
                    layouter.menu = new Menu();
                    layouter.menu.setLayout(1, 1, 3);
                    layouter.menu.setStyle(2);
                    layouter.menu.addItem(0, 1, s, (AnimationPlayer) null, 0);
                    layouter.menu.softKeys[0] = 1;
            
                    // Laid out only after the single-item dialog is built.
                    layouter.layout();
                }
                break;
                
            case 40:
                if (step == 0)
                {
                    // release the game resources
                    if (world.digitSprite != null)
                    {
                        world.digitSprite.release();
                        world.digitSprite = null;
                        
                        for (int i = 0; i < world.ballSprites.length; i++)
                        {
                            world.ballSprites[i].release();
                            world.ballSprites[i] = null;
                        }
                        world.ballSprites = null;
                        
                        for (int i = 0; i < world.paddleSprites.length; i++)
                        {
                            for (int j = 0; j < world.paddleSprites[i].length; j++)
                            {
                                world.paddleSprites[i][j].release();
                                world.paddleSprites[i][j] = null;
                            }
                        }
                        
                        world.lostBallSprite.release();
                        world.lostBallSprite = null;
                        
                        world.paddleHitSprite.release();
                        world.paddleHitSprite = null;
                        
                        for (int i = 0; i < world.effectSprites.length; i++)
                        {
                            world.effectSprites[i].release();
                            world.effectSprites[i] = null;
                        }
                        world.effectSprites = null;
                        
                        world.aimDot.release();
                        world.aimDot = null;
                    }
                    
                    if (world.pickupIcons != null)
                    {
                        for (int i = 0; i < world.pickupIcons.length; i++)
                        {
                            world.pickupIcons[i].release();
                            world.pickupIcons[i] = null;
                        }
                        world.pickupIcons = null;
                    }
                    
                    if (world.slotActive != null)
                    {
                        world.slotActive = null;
                        world.slotKind = null;
                        world.slotPos = null;
                        world.slotVel = null;
                        world.slotHit = null;
                        world.powerUpTaken = null;
                        world.effectActive = null;
                        world.effectKind = null;
                        world.effectPos = null;
                        world.effectVel = null;
                        world.effectElapsed = null;
                    }
                    
                    if (world.powerUpNames != null)
                    {
                        world.powerUpNames = null;
                        
                        world.cannonSprite.release();
                        world.cannonSprite = null;
                    }
                    
                    world.resultTexts = null;
                    world.statusFormat = null;
                    world.statusText = null;
                    world.levelFormat = null;
                    
                    if (world.resultSprites != null)
                    {
                        for (int i = 0; i < world.resultSprites.length; i++)
                        {
                            world.resultSprites[i].release();
                            world.resultSprites[i] = null;
                        }
                        world.resultSprites = null;
                    }
                    
                    if (world.menu != null)
                    {
                        world.menu.close();
                        world.menu = null;
                        world.itemNames = null;
                        
                        for (int i = 0; i < world.progressSprites.length; i++)
                        {
                            world.progressSprites[i].release();
                            world.progressSprites[i] = null;
                        }
                        world.progressSprites = null;
                        
                        world.endTexts = null;
                    }
                    
                    // Level tables and brick sprites are released even when the level was never
                    // loaded.
                    Board b;
                    SpriteLayout stage;
                    (stage = (b = world.board).level).sprites = null;
                    stage.tileSet = null;
                    stage.cellKinds = null;
                    stage.cellColors = null;
                    stage.rowData = null;
                    stage.cellIndex = null;
                    b.releaseBrickSprites();
                    
                    SpriteController sc;
                    if ((sc = world.formation).anims != null)
                    {
                        for (int i = 0; i < sc.anims.length; i++)
                        {
                            sc.anims[i].release();
                            sc.anims[i] = null;
                        }
                    }
                    sc.anims = null;
                    sc.slots = null;
                    sc.sprites = null;
                }
                // Every step, including 0, continues with the map's own load step.
                progress.loadStep(slot, step);
                break;
                
            case 43:
                if (step == 0)
                {
                    // Step 0 frees the map sprites before loading.
                    progress.releaseSprites();
                }
                
                // Steps from mapStepCount upward are the level's load steps, after subtracting
                // the map's. Smaller steps load the map.
                if (step >= mapStepCount)
                {
                    // With mapStepCount 5, step 5 is level step 0.
                    world.loadStage(step - mapStepCount);
                    break;
                }
                progress.loadStep(slot, step);
                break;

            case 47:
                world.loadStage(step);
                break;
                
            default:
                break;
        }
        
        // The 17 hint texts are loaded at step 1 of loading the map or a level. showHint needs
        // them.
        if (hintTexts == null && (slot == 40 || slot == 43 || slot == 47) && step == 1)
        {
            hintTexts = new String[17];
            for (int i = 0; i < 17; i++)
            {
                hintTexts[i] = Platform.getString(Palette.hintTextIds[i]);
            }
        }
    }
    
    private static void setSound(boolean on)
    {
        // On means level 3, off means 0, matching configureMenu's test for 0.
        Platform.setSoundLevel(on ? 3 : 0);
    }

    private void saveSettings()
    {
        Globals.requestingPlatform = true;
        
        // Six bytes in the layout the constructor reads. Each byte holds -128..127; the language
        // and hint settings must fit.
        byte[] s = new byte[6];
        s[0] = (byte) language;
        s[3] = adsVisited ? (byte) 1 : (byte) 0;
        s[4] = (byte) progress.campaignHints;
        s[5] = (byte) progress.bonusHints;

        Platform.saveRecord("settings", s, 1);
    }

    private void saveGame()
    {
        // Help mode 4 (restrictedMode) and the secret sequence both turn off saving the game.
        if (Platform.getHelp().getMode() == 4)
        {
            return;
        }
        
        if (cheatUnlocked)
        {
            return;
        }
        
        Globals.requestingPlatform = true;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try
        {
            progress.writeState(out);
            out.close();
            // Written only when the whole state serialized; on an IOException nothing is saved.
            Platform.saveRecord("gamedata", baos.toByteArray(), 0);
        }
        catch (IOException e)
        {
        }
    }

    private void loadGame()
    {
        Globals.requestingPlatform = true;
        
        // Without a record, progress keeps its current state.
        byte[] data = Platform.loadRecord("gamedata");
        if (data != null)
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bais);
                // On a read error, progress keeps whatever readState had set before it failed.
                progress.readState(in);
            }
            catch (IOException e)
            {
            }
        }
    }
    
    public final void requestDismiss()
    {
        // Acted on by the next tick.
        dismissPending = true;
    }

    private static boolean isDialog(Menu menu)
    {
        // Menu styles 4 and 5 count as dialogs.
        if (menu.style != 4 && menu.style != 5)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Decides which items appear for screens 0, 4, 15 and 16; unlisted items and screens are
     * enabled.
     */
    private boolean isButtonEnabled(int screen, int button)
    {
        switch (screen)
        {
            case 0:
                if (button == 8)
                {
                    return false;
                }
                if (button == 1)
                {
                    // Item 1 before the ad visit and item 7 after it, both only with ads.
                    if (hasAds && !adsVisited)
                    {
                        return true;
                    }
                    return false;
                }
                if (button == 7)
                {
                    if (hasAds && adsVisited)
                    {
                        return true;
                    }
                    return false;
                }
                // Item 4 needs text 40 and item 0 help text.
                if (button == 4)
                {
                    if (Platform.getString(40) != null)
                    {
                        return true;
                    }
                    return false;
                }
                if (button == 0)
                {
                    if (help.getText() != null)
                    {
                        return true;
                    }
                    return false;
                }
                if (button == 12)
                {
                    return false;
                }
                if (button == 5)
                {
                    return false;
                }
                if (button == 10)
                {
                    return hasExtraItem;
                }
                break;
                
            case 4:
                if (button == 0)
                {
                    return true;
                }
                if (button == 1)
                {
                    return false;
                }
                if (button == 2)
                {
                    return false;
                }
                if (button == 4)
                {
                    // Language choice is offered only with more than one language.
                    if (Platform.getLanguages().length > 1)
                    {
                        return true;
                    }
                    return false;
                }
                if (button == 3)
                {
                    return false;
                }
                break;
                
            case 15:
            case 16:
                // In the pause menus only item 1 is listed as on; 2, 3 and 4 are hidden.
                if (button == 1)
                {
                    return true;
                }
                if (button == 2)
                {
                    return false;
                }
                if (button == 4)
                {
                    return false;
                }
                if (button == 3)
                {
                    return false;
                }
                break;
                
            default:
                break;
        }
        return true;
    }
    
    public final void setMenuLayout(int menuId, Menu menu, int columns, int itemCount, int flags)
    {
        // Menus 8 and 9 are filled with one type 0 item per language, with command 40 for menu 8
        // and 36 for menu 9.
        if (menuId != 8 && menuId != 9)
        {
            menu.setLayout(columns, itemCount, flags);
        }
        else
        {
            String[][] languages = Platform.getLanguages();
            menu.setLayout(columns, languages.length, flags);
            
            int command = menuId == 8 ? 40 : 36;
            for (int j = 0; j < languages.length; j++)
            {
                menu.addItem(j, 0, languages[j][0], (Image[]) null, command);
            }
        }
    }
    
    public static void addTitle(Menu menu, String text, AnimationPlayer anim, int align)
    {
        // The text is used only when there is no animation.
        menu.setTitle((anim == null) ? text : null, anim, align);
    }
    
    public static void addTitleImage(Menu menu, String text, Image image, int align)
    {
        // The text is used only when there is no image.
        menu.setTitleImage((image == null) ? text : null, image, align);
    }

    public final void setSoftKey(Menu menu, int command, int side)
    {
        // Stores the command in the menu's soft-key slot for side.
        menu.softKeys[side] = command;
    }
    
    public final void addItem(int menuId, Menu menu, int item, int type, String text, AnimationPlayer anim, Image[] images, int target)
    {
        // Disabled items are not added at all.
        if (isButtonEnabled(menuId, item))
        {
            if (anim != null)
            {
                menu.addItem(item, type, text, anim, target);
            }
            else
            {
                menu.addItem(item, type, text, images, target);
            }
            
            if (menuId == 0)
            {
                boolean highlight = false;
                if (item == 1)
                {
                    // Item 1 (more games, before the visit) is highlighted unless in restricted
                    // mode. Item 0 (help) is highlighted only in restricted mode.
                    if (!isButtonEnabled(0, 1) || !restrictedMode)
                    {
                        highlight = true;
                    }
                }
                else if (item == 0 && restrictedMode)
                {
                    highlight = true;
                }
                
                // highlight the item
                if (highlight)
                {
                    // Six frame durations with the fifth held for 1000.
                    int[] durations = new int[] { 300, 300, 300, 300, 1000, 300 };
                    if (menu.itemDurations == null)
                    {
                        // Per-item arrays are sized by itemCount, so item must be below it.
                        menu.itemDurations = new int[menu.itemCount][];
                    }
                    menu.itemDurations[item] = durations;
                    
                    if (menu.itemFonts == null)
                    {
                        menu.itemFonts = new BitmapFont[menu.itemCount];
                    }
                    menu.itemFonts[item] = highlightFont;
                }
            }
        }
    }
    
    public final void addChoiceItem(int menuId, Menu menu, int item, String text, AnimationPlayer anim, Image[] images, String[] options, AnimationPlayer optionAnim, Image[] optionImages, int target)
    {
        if (isButtonEnabled(menuId, item))
        {
            // With any animation, the option width grows to the widest option animation seen.
            if (anim != null || optionAnim != null)
            {
                menu.addItem(item, text, null, options, null, target);
                menu.optionAnimWidths[item] = Math.max(menu.optionAnimWidths[item], optionAnim != null ? optionAnim.getFrameWidth() : 0);
                menu.itemAnims[item] = anim;
                menu.optionAnims[item] = optionAnim;
                return;
            }
            menu.addItem(item, text, images, options, optionImages, target);
        }
    }

    public static void setMenuStyle(Menu menu, int style)
    {
        menu.setStyle(style);
    }
    
    /**
     * Sets the bounds of a built menu.
     */
    public final void layoutMenu(Menu menu)
    {
        // Builds bounds for a finished menu from the screen size.
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int x = 0;
        int y = 0;
        
        // Dialogs (styles 4 and 5) are sized to their content and centered. All others
        // fill the screen.
        if (isDialog(menu))
        {
            int w = Platform.getWidth();
            int h = Platform.getHeight();
            
            // Width is measured against the screen width, height against that width and the screen
            // height.
            width = menu.measureWidth(w);
            height = menu.measureHeight(width, h);
            x = (w - width) >> 1;
            y = (h - height) >> 1;
        }
        
        menu.setBounds(x, y, width, height);
    }

    public static boolean canReturnTo(int slot)
    {
        // States 7, 8, 27 and 28 cannot be returned to.
        switch (slot)
        {
            case 7:
            case 8:
            case 27:
            case 28:
                return false;
            default:
                return true;
        }
    }
    
    public final void paintProgressBar(Graphics g, int percent)
    {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        
        // On 240 by 320, the bar is 151 by 8 at 44, 156, and 50 percent fills 75.
        int width = screenW * 17 / 27;
        int height = Math.max(screenH / 37, 5);
        int x = screenW - width >> 1;
        int y = screenH - height >> 1;
        int posX = width * percent / 100;

        // The whole screen gets the loading gradient before the bar.
        Menu.fillGradient(g, 0, 0, screenW, screenH, colorScheme[0], colorScheme[1], 2);

        g.setColor(colorScheme[0]);
        g.fillRect(x, y, width, height);
        
        g.setColor(barColor);
        g.fillRect(x, y, posX, height);
    }
    
    /**
     * Shows hint popup `hint` once.
     * 
     * @return true if the popup was shown
     */
    public final boolean showHint(int hint)
    {
        // Hints below 12 belong to the campaign and the rest to the bonus game. A hint setting of 0
        // turns off their popups.
        if (progress.campaignHints == 0 && hint < 12)
        {
            return false;
        }
        if (progress.bonusHints == 0 && hint >= 12)
        {
            return false;
        }
        // Each hint is shown at most once, and never while another popup is open.
        if (!hintsShown[hint] && !popupActive)
        {
            hintsShown[hint] = true;

            // Created once with one centered item and reused for later hints.
            if (popup == null)
            {
                popup = new Menu();
                popup.setLayout(1, 1, 3);
                popup.setStyle(2);
                popup.softKeys[0] = 1;
            }
            // The text comes from hintTexts (see loadStep), or from the texts
            // while a language change has dropped them.
            popup.addItem(0, 1, hintTexts != null ? hintTexts[hint] : Platform.getString(Palette.hintTextIds[hint]), (AnimationPlayer) null, 0);
            
            // The popup is sized to 90% of the screen.
            popup.setSize(Platform.getWidth() * 9 / 10, Platform.getHeight() * 9 / 10, false);
            popupProgress = 0;
            popupActive = true;
            // With popupActive set and progress at 0, this clears the soft keys whatever the slot.
            updateSoftKeys(0);
            paused = false;
            
            // Sound stops while the hint is shown.
            Globals.sound.stop();
            
            return true;
        }
        
        return false;
    }

    private void updateSoftKeys(int slot)
    {
        // While the popup zooms, soft keys are cleared; once fully open, the popup opens and
        // supplies them.
        if (popupActive)
        {
            if (popupProgress < 1000)
            {
                Platform.clearSoftKeys();
                return;
            }
            popup.open();
            return;
        }
        // Without a popup, the map or the level sets its own soft keys.
        if (slot == 40)
        {
            progress.updateSoftKeys();
            return;
        }
        if (slot == 43 || slot == 47)
        {
            world.updateSoftKeys();
        }
    }
}
