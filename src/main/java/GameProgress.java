/*
 * Tracks a player's progress across a grid map. It builds the map from a level's scene data over
 * several load steps, moves a marker cell by cell from keys or pointer taps, draws the grid, and
 * saves and restores progress counters. loadStep fills the sprite sets and then the tile grid. On
 * each frame, update reads the latched input and either moves, scrolls or starts a 400 ms
 * transition; it returns 1 when that transition ends and 2 for the map soft key. advance then
 * commits the player's cell, which becomes the anchor that limits the next moves and picks the
 * wall sprite. In bonus mode, the score, lives, colors and tile info getters switch to separate
 * bonus fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameProgress {
    // Key bits: 1 left, 2 right, 4 up, 8 down, 16 fire.
    private int _keysDown;
    /**
     * Bits are set on press and survive a release until resetInput clears them at the end of an
     * update that returns 0. So update sees every press made since the previous frame.
     */
    private int _keysLatched;
    /**
     * A value of -1 means no pointer press is pending. setPointer sets it, and resetInput or the
     * start of a transition clears it; _pointerY is read only while this is non-negative.
     */
    private int _pointerX;
    private int _pointerY;
    /**
     * This is -1 before a grid is built. Step 6 then takes the first kind-0 entry as the start
     * cell, and any non-negative value skips that.
     */
    private int _playerCol;
    private int _playerRow;
    /**
     * Time in milliseconds. While it is positive, direction keys scroll the map by one tile
     * instead of moving the player, and each scroll restarts it at 1000.
     */
    private int _moveCooldown;
    private int _width;
    private int _height;
    private int _tileWidth;
    private int _tileHeight;
    /**
     * These hold the pixel position of the map's top-left corner on screen. They are recomputed
     * around the player on each frame without a cooldown, and clampOffset bounds them.
     */
    private int _offsetX;
    private int _offsetY;
    /**
     * Soft-key command from handleKey mode 3, where -1 means none. update treats 0 as the action key
     * and 13 as a request to return 2.
     */
    private int _command = -1;
    /**
     * These are indexed by draw: 0 to 3 for the exit and the ladder parts, 4 for the player
     * marker, 5 to 9 for plain and item cells, 10 for empty cells, and 11 and 12 for the
     * transition.
     */
    private AnimationPlayer[] _sprites;
    private AnimationPlayer[] _wallSprites;
    /**
     * A value from 0 to 15, set by updateWallVariant from the anchor's walkable neighbors. It
     * selects the sprite drawn on the anchor cell.
     */
    private int _wallVariant;
    // Per cell: type, visited flag, stage scene or exit tag, background index, item index.
    public int[][][] tiles;
    /**
     * Only kind 0 and kind 1 entries store an argument array here. Other cells stay null, and
     * getTileArgs returns that null for them.
     */
    private int[][][] _tileArgs;
    /**
     * The anchor cell, meaning the cell last committed by advance or respawn. Movement in update
     * is measured from it, and draw paints the wall sprite there.
     */
    private int _lastCol;
    private int _lastRow;
    public int spawnCol;
    public int spawnRow;
    /**
     * While this is true, update ignores input and runs the transition clock, and draw slides
     * every cell instead of drawing tile sprites.
     */
    private boolean _animating;
    private int _animTime;
    /**
     * The direction code of the last move: 0 up, 1 down, 2 left, 3 right. draw uses it to pick the
     * slide direction and sprite.
     */
    private int _facing;
    /**
     * Four background colors. draw fills its gradient with entries 0 and 1, and getColors hands
     * all four out outside bonus mode.
     */
    private int[] _colors;
    private int[] _bonusColors;
    private GameScreen _game;
    public int level;
    public boolean levelCleared;
    public boolean loaded;
    public boolean justFinished;
    public boolean levelEnded;
    /**
     * getTileInfo returns this after a level ends, in the same layout as a tile cell: [0] type 7,
     * [2] scene, [3] background index 0.
     */
    private int[] _levelInfo;
    public boolean firstLevel;
    private int _lives;
    private int _score;
    private RenderContext2 _stage;
    private SceneHeader _levelData;
    public boolean bonusMode;
    /**
     * The bonus-mode counterpart of a tile cell: [0] type, [2] value, [3] the randomly picked
     * background scheme.
     */
    private int[] _bonusInfo;
    public int bonusStage;
    public int bonusLives;
    private int _bonusScore;
    private int[] _extraArgs;
    /**
     * Visited flags that readState loads before a grid exists. Step 6 applies them to the
     * non-empty cells in row-major order and then drops them.
     */
    private int[] _savedTileFlags;
    /**
     * Indexed by a cell's item index ([4]). advance sets an entry when it commits an item cell
     * with an index above 0.
     */
    public boolean[] collected;
    /**
     * When set, update accepts any in-bounds target, including empty cells and cells away from the
     * anchor.
     */
    private boolean _freeMove;
    /**
     * Milliseconds left before the delayed hints in update fire. A value of 0 or below means they
     * already fired or were never armed.
     */
    private int _hintDelay;
    private boolean _showHint;
    public int campaignHints;
    public int bonusHints;
    /**
     * Shared by randomIndex and randomDelta, and so by every instance.
     */
    private static final Random random = new Random();

    public GameProgress(final GameScreen game) {
        // The game must be set before resetState runs, because resetState clears the game's
        // hintsShown flags. collected must also exist by then.
        this._game = game;
        this._levelInfo = new int[5];
        this._bonusInfo = new int[5];
        this.collected = new boolean[Palette.itemTextIds.length];
        this._colors = new int[4];
        this._bonusColors = new int[4];
        this.resetState();
        this.resetCounters();
    }

    /**
     * Returns 0 when nothing is left to load. Otherwise it reports 10 steps, of which loadStep
     * acts only on 1, 2, 3, 5 and 6.
     */
    public final int getLoadStepCount() {
        if (this.loaded && this._sprites != null) {
            return 0;
        }
        return 10;
    }

    /**
     * This is a staged loader. Steps 1 and 2 build the tile and wall sprite sets, only for screen
     * 40 and only when they are absent. Until loaded, a normal level runs steps 3 (new stage), 5
     * (parse the level and drop the stage) and 6 (build the grid). The first level needs only
     * step 3.
     */
    public final void loadStep(final int screen, final int step) {
        // Step 0 does nothing. Steps 1 and 2 also fall through to the level part below, which
        // ignores them.
        if (step != 0) {
            if (step == 1 && this._sprites == null && screen == 40) {
                this._sprites = new AnimationPlayer[13];
                this._sprites[0] = new AnimationPlayer(ImageCache.loadAnimation(1310758), false);
                this._sprites[1] = new AnimationPlayer(ImageCache.loadAnimation(1835038), false);
                this._sprites[2] = new AnimationPlayer(ImageCache.loadAnimation(1507339), false);
                this._sprites[3] = new AnimationPlayer(ImageCache.loadAnimation(1507350), false);
                this._sprites[4] = new AnimationPlayer(ImageCache.loadAnimation(1900549), false);
                this._sprites[5] = new AnimationPlayer(ImageCache.loadAnimation(1703973), false);
                this._sprites[6] = new AnimationPlayer(ImageCache.loadAnimation(1769498), false);
                this._sprites[7] = new AnimationPlayer(ImageCache.loadAnimation(1900568), false);
                this._sprites[8] = new AnimationPlayer(ImageCache.loadAnimation(1966107), false);
                this._sprites[9] = new AnimationPlayer(ImageCache.loadAnimation(1966108), false);
                this._sprites[10] = new AnimationPlayer(ImageCache.loadAnimation(1507361), false);
                this._sprites[11] = new AnimationPlayer(ImageCache.loadAnimation(1507362), false);
                this._sprites[12] = new AnimationPlayer(ImageCache.loadAnimation(1769479), false);
            }
            else if (step == 2 && this._wallSprites == null && screen == 40) {
                this._wallSprites = new AnimationPlayer[17];
                this._wallSprites[0] = new AnimationPlayer(ImageCache.loadAnimation(2031630), false);
                this._wallSprites[1] = new AnimationPlayer(ImageCache.loadAnimation(2031633), false);
                this._wallSprites[2] = new AnimationPlayer(ImageCache.loadAnimation(2031636), false);
                this._wallSprites[3] = new AnimationPlayer(ImageCache.loadAnimation(2031634), false);
                this._wallSprites[4] = new AnimationPlayer(ImageCache.loadAnimation(2031628), false);
                this._wallSprites[5] = new AnimationPlayer(ImageCache.loadAnimation(2031637), false);
                this._wallSprites[6] = new AnimationPlayer(ImageCache.loadAnimation(2031627), false);
                this._wallSprites[7] = new AnimationPlayer(ImageCache.loadAnimation(2031625), false);
                this._wallSprites[8] = new AnimationPlayer(ImageCache.loadAnimation(2031635), false);
                this._wallSprites[9] = new AnimationPlayer(ImageCache.loadAnimation(2031631), false);
                this._wallSprites[10] = new AnimationPlayer(ImageCache.loadAnimation(2031620), false);
                this._wallSprites[11] = new AnimationPlayer(ImageCache.loadAnimation(2031623), false);
                this._wallSprites[12] = new AnimationPlayer(ImageCache.loadAnimation(2031621), false);
                this._wallSprites[13] = new AnimationPlayer(ImageCache.loadAnimation(2031622), false);
                this._wallSprites[14] = new AnimationPlayer(ImageCache.loadAnimation(2031632), false);
                this._wallSprites[15] = new AnimationPlayer(ImageCache.loadAnimation(2031624), false);
                this._wallSprites[16] = new AnimationPlayer(ImageCache.loadAnimation(2031638), false);
            }
        }
        // Once loaded is true, steps 3 to 6 do nothing. A new level needs advance to clear loaded
        // first.
        if (!this.loaded) {
            if (!this.firstLevel) {
                if (step == 3) {
                    // The stage made here is consumed by the SceneHeader at step 5, which then
                    // drops the reference.
                    this._stage = new RenderContext2();
                    return;
                }
                if (step == 4) {
                    return;
                }
                if (step == 5) {
                    // The level number wraps. With three entries in Palette.levels, level 4 parses
                    // entry 1.
                    this._levelData = new SceneHeader(Palette.levels[this.level % Palette.levels.length], this._stage, null);
                    this._stage = null;
                    return;
                }
                if (step == 6) {
                    this._facing = 0;
                    // The header's first entry must be an ActionNode, whose grid size and tile
                    // size define the map.
                    final ActionNode action = (ActionNode)this._levelData.entries[0].value;
                    this._width = action.columns;
                    this._height = action.rows;
                    this._tileWidth = action.tileWidth;
                    this._tileHeight = action.tileHeight;
                    // Each cell holds five ints: [0] type, [1] visited flag, [2] scene or exit
                    // tag, [3] background index and [4] item index.
                    this.tiles = new int[this._height][this._width][5];
                    this._tileArgs = new int[this._height][this._width][];
                    for (int row = 0; row < this._height; ++row) {
                        for (int col = 0; col < this._width; ++col) {
                            this.tiles[row][col][0] = 0;
                            this.tiles[row][col][1] = 0;
                        }
                    }
                    final SourceRef[] sources = action.children;
                    for (int i = 0; i < sources.length; ++i) {
                        // Kinds 0 and 1 make plain cells (type 1) with arguments. Kind 2 makes an
                        // item cell (type 2), kind 3 the exit (type 3), and kind 4 a ladder with a
                        // bottom (4), a top (5) and middle cells (6).
                        switch (sources[i].kind) {
                            case 0: {
                                final ArrayRef ref = (ArrayRef)sources[i].payload;
                                int col = ref.position[0];
                                int row = ref.position[1];
                                this.tiles[row][col][0] = 1;
                                this.tiles[row][col][2] = Palette.colors[ref.colorIndex];
                                this._tileArgs[row][col] = ref.args;
                                // _playerCol is -1 only until the first kind-0 entry is seen. So
                                // that entry alone sets the start, spawn and anchor cells.
                                if (this._playerCol < 0) {
                                    this._playerCol = col;
                                    this._playerRow = row;
                                    this.spawnCol = this._playerCol;
                                    this.spawnRow = this._playerRow;
                                    this._lastCol = this._playerCol;
                                    this._lastRow = this._playerRow;
                                }
                                break;
                            }
                            case 1: {
                                final ByteRecord ref = (ByteRecord)sources[i].payload;
                                int col = ref.position[0];
                                int row = ref.position[1];
                                this.tiles[row][col][0] = 1;
                                this.tiles[row][col][2] = Palette.colors[ref.colorIndex];
                                this._tileArgs[row][col] = ref.args;
                                break;
                            }
                            case 2: {
                                final FontRef ref = (FontRef)sources[i].payload;
                                int col = ref.position[0];
                                int row = ref.position[1];
                                this.tiles[row][col][0] = 2;
                                this.tiles[row][col][2] = Palette.colors[ref.colorIndex];
                                this.tiles[row][col][4] = ref.itemIndex;
                                break;
                            }
                            case 3: {
                                final TwoByteRecord ref = (TwoByteRecord)sources[i].payload;
                                int col = ref.position[0];
                                int row = ref.position[1];
                                this.tiles[row][col][0] = 3;
                                // For the exit, [2] holds slotCount instead of a scene color.
                                this.tiles[row][col][2] = ref.slotCount;
                                break;
                            }
                            case 4: {
                                final ColorRef ref = (ColorRef)sources[i].payload;
                                int col = ref.position[0];
                                int row = ref.position[1];
                                int topCol = ref.topPosition[0];
                                int topRow = ref.topPosition[1];
                                this.tiles[row][col][0] = 4;
                                this.tiles[topRow][topCol][0] = 5;
                                // This fills only the cells strictly between the bottom and the
                                // top. For example, with the bottom at row 7 and the top at row 4,
                                // rows 6 and 5 become type 6, so the top row must be above the
                                // bottom row.
                                for (int rowIdx = row - 1; rowIdx > topRow; --rowIdx) {
                                    this.tiles[rowIdx][col][0] = 6;
                                }
                                // Only the ladder's bottom cell carries the stage scene.
                                this.tiles[row][col][2] = Palette.colors[ref.colorIndex];
                                break;
                            }
                        }
                    }
                    // This uses the same row-major order over non-empty cells as writeState, so
                    // the saved count must match this grid's non-empty cells.
                    if (this._savedTileFlags != null) {
                        int flagIndex = 0;
                        for (int row = 0; row < this._height; ++row) {
                            for (int col = 0; col < this._width; ++col) {
                                if (this.tiles[row][col][0] != 0) {
                                    this.tiles[row][col][1] = this._savedTileFlags[flagIndex++];
                                }
                            }
                        }
                    }
                    this._savedTileFlags = null;
                    for (int row = 0; row < this._height; ++row) {
                        for (int col = 0; col < this._width; ++col) {
                            if (this.tiles[row][col][0] == 1 || this.tiles[row][col][0] == 2 || this.tiles[row][col][0] == 4) {
                                // Only types 1, 2 and 4 get a random background index. The exit
                                // and ladder tops and middles keep 0.
                                this.tiles[row][col][3] = randomIndex(Palette.backgrounds[this.level % 4].length);
                            }
                        }
                    }
                    // The start cell is forced to index 0 so it matches _colors, which is
                    // taken from entry 0.
                    this.tiles[this._playerRow][this._playerCol][3] = 0;
                    this._colors[0] = Palette.backgrounds[this.level % 4][0][0];
                    this._colors[1] = Palette.backgrounds[this.level % 4][0][1];
                    this._colors[2] = Palette.backgrounds[this.level % 4][0][2];
                    this._colors[3] = Palette.backgrounds[this.level % 4][0][3];
                    // Filled only after the grid exists, because updateWallVariant reads neighbor
                    // cells around the anchor.
                    this.updateLevelInfo();
                    this.updateWallVariant();
                    this.loaded = true;
                    return;
                }
            }
            else if (step == 3) {
                this.updateLevelInfo();
                this.loaded = true;
            }
        }
    }

    /**
     * Mode 0 is a press, 1 a release, and 3 a soft-key command stored for update. A release
     * clears only _keysDown, and _keysLatched keeps the bit until update consumes it. So a press
     * and release between two updates is not lost.
     */
    public final void handleKey(final int key, final int mode) {
        handled: {
            if (mode == 0 || mode == 1) {
                int bit = 0;
                // Keys that map to none of these cases leave the bit at 0, so the OR and AND-NOT
                // below change nothing.
                switch (Platform.mapKey(key)) {
                    case 52: {
                        bit = 1;
                        break;
                    }
                    case 54: {
                        bit = 2;
                        break;
                    }
                    case 50: {
                        bit = 4;
                        break;
                    }
                    case 56: {
                        bit = 8;
                        break;
                    }
                    case 53: {
                        bit = 16;
                        break;
                    }
                }
                if (mode == 0) {
                    this._keysDown |= bit;
                    this._keysLatched |= bit;
                    break handled;
                }
                this._keysDown &= ~bit;
                break handled;
            }
            if (mode == 3) {
                // Only the latest command before update survives. resetInput clears it back to -1.
                this._command = key;
            }
        }
    }

    /**
     * This runs at the end of each update that returns 0, so keys, the pointer and the command
     * last for one frame of handling.
     */
    private void resetInput() {
        this._command = -1;
        this._keysDown = 0;
        this._keysLatched = 0;
        this._pointerX = -1;
    }

    /**
     * Effect 0 plays on each move except onto a ladder top (type 5). Effect 13 plays on every
     * move.
     */
    public final void onPlayerMoved() {
        Platform.resetEffects();
        if (this.tiles[this._playerRow][this._playerCol][0] != 5) {
            Platform.triggerEffect(0, 0);
        }
        Platform.triggerEffect(13, 0);
    }

    /**
     * This needs _sprites loaded, since it rewinds each one. It also ends any transition and arms
     * the 1000 ms hint delay.
     */
    public final void reset() {
        this.resetInput();
        this._animating = false;
        this._moveCooldown = 0;
        for (int idx = 0; idx < this._sprites.length; ++idx) {
            this._sprites[idx].seekFrame(0);
        }
        this._hintDelay = 1000;
    }

    /**
     * The map's soft key: command 13, which update answers with result 2.
     */
    public final void updateSoftKeys() {
        // This clears all soft keys first, so the map shows only command 13.
        Platform.clearSoftKeys();
        Platform.setSoftKey(13, 0);
    }

    /**
     * The first level has no SceneHeader, so it uses the tutorial scene instead of the finale
     * scene named in the level's header.
     */
    private void updateLevelInfo() {
        this._levelInfo[0] = 7;
        if (this.firstLevel) {
            this._levelInfo[2] = 12124173;
        }
        else {
            // headerWord1 indexes Palette.colors in the same way the tile kinds do for their scene
            // field.
            this._levelInfo[2] = Palette.colors[this._levelData.headerWord1];
        }
        this._levelInfo[3] = 0;
    }

    /**
     * Bonus row layout is type, value, then extra arguments that are copied only for type 1. Other
     * types leave _extraArgs null. A random background from set bonusStage % 4 is picked on each
     * call.
     */
    public final void updateBonusInfo() {
        this._extraArgs = null;
        // For type 3 the value is read the same way as for other types. Only type 1 also copies
        // the arguments past the second element.
        final int type = Palette.bonusLevels[this.bonusStage][0];
        this._bonusInfo[0] = type;
        if (type != 3) {
            this._bonusInfo[2] = Palette.bonusLevels[this.bonusStage][1];
            if (type == 1) {
                // The arguments are the bonus row minus its first two elements. For example, a row
                // of length 5 yields three arguments.
                this._extraArgs = new int[Palette.bonusLevels[this.bonusStage].length - 2];
                for (int idx = 0; idx < this._extraArgs.length; ++idx) {
                    this._extraArgs[idx] = Palette.bonusLevels[this.bonusStage][idx + 2];
                }
            }
        }
        else {
            this._bonusInfo[2] = Palette.bonusLevels[this.bonusStage][1];
        }
        final int theme = this.bonusStage % 4;
        final int scheme = randomIndex(Palette.backgrounds[theme].length);
        this._bonusInfo[3] = scheme;
        this._bonusColors[0] = Palette.backgrounds[theme][scheme][0];
        this._bonusColors[1] = Palette.backgrounds[theme][scheme][1];
        this._bonusColors[2] = Palette.backgrounds[theme][scheme][2];
        this._bonusColors[3] = Palette.backgrounds[theme][scheme][3];
    }

    /**
     * Returns 0 for a normal frame, 1 when the transition finishes, and 2 when command 13 is
     * pending. The return paths for 1 and 2 skip resetInput and the sprite advance at the end.
     */
    public final int update(final int elapsed) {
        final int screenW = Platform.getWidth();
        final int screenH = Platform.getHeight();
        // The hint delay, set to 1000 ms by reset(), fires once: showHint(8), plus showHint(7)
        // after a respawn.
        if (this._hintDelay > 0) {
            this._hintDelay -= elapsed;
            if (this._hintDelay <= 0) {
                this._game.showHint(8);
                if (this._showHint) {
                    this._game.showHint(7);
                    this._showHint = false;
                }
            }
        }
        if (!this._animating) {
            // The action below starts the transition only from a walkable type (1 to 4), never
            // from an empty cell, a ladder top or a ladder middle.
            final int curTile = this.tiles[this._playerRow][this._playerCol][0];
            boolean pointerHit = false;
            if (this._pointerX >= 0) {
                final int cellX = this._offsetX + this._playerCol * this._tileWidth;
                final int cellY = this._offsetY + this._playerRow * this._tileHeight;
                // The bounds are strict, so a tap exactly on a cell border does not count as a hit
                // on the player's cell.
                pointerHit = this._pointerX > cellX && this._pointerX < cellX + this._tileWidth && this._pointerY > cellY && this._pointerY < cellY + this._tileHeight;
            }
            // The action comes from command 0, the latched fire bit or a tap on the player's own
            // cell. It resets the clock and rewinds the two transition sprites.
            if ((this._command == 0 || (this._keysLatched & 0x10) != 0x0 || pointerHit) && (curTile == 1 || curTile == 2 || curTile == 4 || curTile == 3)) {
                this._animTime = 0;
                this._sprites[11].seekFrame(0);
                this._sprites[12].seekFrame(0);
                this._animating = true;
                this._pointerX = -1;
            }
            if (this._command == 13) {
                return 2;
            }
            if (this._moveCooldown <= 0) {
                int targetCol = this._playerCol;
                int targetRow = this._playerRow;
                int dirCode = 0;
                // Pointer targets are measured from the anchor, not the player. A tap on the
                // anchor returns to it, and a tap on one of its four neighbors targets that
                // neighbor. For example, with 16-pixel tiles and the anchor's left edge at x 40, a
                // tap at x 30 inside the anchor's row targets the left neighbor.
                if (this._pointerX >= 0) {
                    final int lastCellX = this._offsetX + this._lastCol * this._tileWidth;
                    final int lastCellY = this._offsetY + this._lastRow * this._tileHeight;
                    if (this._pointerX > lastCellX && this._pointerX < lastCellX + this._tileWidth && this._pointerY > lastCellY && this._pointerY < lastCellY + this._tileHeight) {
                        targetCol = this._lastCol;
                        targetRow = this._lastRow;
                        // The direction points from the player back toward the anchor, so a player
                        // right of the anchor gets code 2 (left).
                        if (this._playerCol > targetCol) {
                            dirCode = 2;
                        }
                        else if (this._playerCol < targetCol) {
                            dirCode = 3;
                        }
                        else if (this._playerRow > targetRow) {
                            dirCode = 0;
                        }
                        else if (this._playerRow < targetRow) {
                            dirCode = 1;
                        }
                    }
                    else if (this._pointerX > lastCellX && this._pointerX < lastCellX + this._tileWidth) {
                        if (this._pointerY > lastCellY - this._tileHeight && this._pointerY < lastCellY) {
                            targetCol = this._lastCol;
                            targetRow = this._lastRow - 1;
                            dirCode = 0;
                        }
                        else if (this._pointerY > lastCellY + this._tileHeight && this._pointerY < lastCellY + (this._tileHeight << 1)) {
                            targetCol = this._lastCol;
                            targetRow = this._lastRow + 1;
                            dirCode = 1;
                        }
                    }
                    else if (this._pointerY > lastCellY && this._pointerY < lastCellY + this._tileHeight) {
                        if (this._pointerX > lastCellX - this._tileWidth && this._pointerX < lastCellX) {
                            targetCol = this._lastCol - 1;
                            targetRow = this._lastRow;
                            dirCode = 2;
                        }
                        else if (this._pointerX > lastCellX + this._tileWidth && this._pointerX < lastCellX + (this._tileWidth << 1)) {
                            targetCol = this._lastCol + 1;
                            targetRow = this._lastRow;
                            dirCode = 3;
                        }
                    }
                }
                else if ((this._keysLatched & 0x4) != 0x0) {
                    --targetRow;
                    dirCode = 0;
                }
                else if ((this._keysLatched & 0x8) != 0x0) {
                    ++targetRow;
                    dirCode = 1;
                }
                else if ((this._keysLatched & 0x1) != 0x0) {
                    --targetCol;
                    dirCode = 2;
                }
                else if ((this._keysLatched & 0x2) != 0x0) {
                    ++targetCol;
                    dirCode = 3;
                }
                moved: {
                    // A target that equals the current cell or lies off the grid is ignored, so no
                    // move and no scroll happen.
                    if ((targetCol != this._playerCol || targetRow != this._playerRow) && targetCol >= 0 && targetCol < this._width && targetRow >= 0 && targetRow < this._height) {
                        final int mapW = this._width * this._tileWidth;
                        final int mapH = this._height * this._tileHeight;
                        final int targetTile = this.tiles[targetRow][targetCol][0];
                        // A move is taken when it returns to the anchor cell (_lastCol, _lastRow),
                        // when it steps onto a walkable tile (types 1, 2, 3, 4) from the anchor or
                        // by pointer, or when enableFreeMove has set _freeMove. So keys can only go
                        // one cell from the anchor, and from there only back to it.
                        if (targetCol == this._lastCol && targetRow == this._lastRow || ((this._playerCol == this._lastCol && this._playerRow == this._lastRow) || this._pointerX >= 0) && (targetTile == 1 || targetTile == 2 || targetTile == 4 || targetTile == 3) || this._freeMove) {
                            this._playerCol = targetCol;
                            this._playerRow = targetRow;
                            this._facing = dirCode;
                            this.onPlayerMoved();
                            // Each hint matches the new cell's type: 9 for an item cell, 10 for a
                            // ladder bottom, 11 for the exit. Plain cells get none.
                            if (targetTile == 2) {
                                this._game.showHint(9);
                                break moved;
                            }
                            if (targetTile == 4) {
                                this._game.showHint(10);
                                break moved;
                            }
                            if (targetTile == 3) {
                                this._game.showHint(11);
                            }
                            break moved;
                        }
                        // Blocked move: scroll the map instead when it extends past the screen edge.
                        if ((this._offsetX < 0 && dirCode == 2) || (-this._offsetX + screenW < mapW && dirCode == 3) || (this._offsetY < 0 && dirCode == 0) || (-this._offsetY + screenH < mapH && dirCode == 1)) {
                            this._moveCooldown = 1000;
                        }
                    }
                }
                // This centers the player's cell. For example, with a 240-pixel screen, 16-pixel
                // tiles and column 10, offsetX = -(160 - (120 - 8)) = -48 before clamping.
                this._offsetX = -(this._playerCol * this._tileWidth - ((screenW >> 1) - (this._tileWidth >> 1)));
                this._offsetY = -(this._playerRow * this._tileHeight - ((screenH >> 1) - (this._tileHeight >> 1)));
                this.clampOffset();
            }
            // During the cooldown, a key moves the view one tile the opposite way and restarts the
            // 1000 ms. Once it runs out, the next frame recenters on the player.
            if (this._moveCooldown > 0) {
                if ((this._keysLatched & 0x4) != 0x0) {
                    this._offsetY += this._tileHeight;
                    this._moveCooldown = 1000;
                }
                else if ((this._keysLatched & 0x8) != 0x0) {
                    this._offsetY -= this._tileHeight;
                    this._moveCooldown = 1000;
                }
                else if ((this._keysLatched & 0x1) != 0x0) {
                    this._offsetX += this._tileWidth;
                    this._moveCooldown = 1000;
                }
                else if ((this._keysLatched & 0x2) != 0x0) {
                    this._offsetX -= this._tileWidth;
                    this._moveCooldown = 1000;
                }
                this.clampOffset();
                this._moveCooldown -= elapsed;
            }
        }
        else {
            // While animating, only the two transition sprites advance here. The loop at the end
            // then advances them again with all the others.
            this._animTime += elapsed;
            this._sprites[11].advanceTime(elapsed);
            this._sprites[12].advanceTime(elapsed);
            if (this._animTime > 400) {
                // The background for the next scene is chosen when the transition ends: the exit
                // set for the exit, or otherwise the cell's stored index [3].
                if (this.tiles[this._playerRow][this._playerCol][0] == 3) {
                    this._colors[0] = Palette.exitBackgrounds[this.level % 4][0];
                    this._colors[1] = Palette.exitBackgrounds[this.level % 4][1];
                    this._colors[2] = Palette.exitBackgrounds[this.level % 4][2];
                    this._colors[3] = Palette.exitBackgrounds[this.level % 4][3];
                }
                else {
                    final int cellIdx = this.tiles[this._playerRow][this._playerCol][3];
                    this._colors[0] = Palette.backgrounds[this.level % 4][cellIdx][0];
                    this._colors[1] = Palette.backgrounds[this.level % 4][cellIdx][1];
                    this._colors[2] = Palette.backgrounds[this.level % 4][cellIdx][2];
                    this._colors[3] = Palette.backgrounds[this.level % 4][cellIdx][3];
                }
                // _animating stays true here, and only reset clears it.
                return 1;
            }
        }
        // Sprites that reach their end are held on their last frame instead of stopping or
        // wrapping.
        for (int spriteIdx = 0; spriteIdx < this._sprites.length; ++spriteIdx) {
            this._sprites[spriteIdx].advanceTime(elapsed);
            if (this._sprites[spriteIdx].isFinished()) {
                this._sprites[spriteIdx].seekFrame(this._sprites[spriteIdx].getFrameCount() - 1);
            }
        }
        this.resetInput();
        return 0;
    }

    /**
     * A map smaller than the screen is centered; for example, a 200-pixel map on a 240-pixel
     * screen gives offset 20. A larger map may scroll one tile past each edge. For example, a
     * 320-pixel map, a 240-pixel screen and 16-pixel tiles keep offsetX between -96 and 16.
     */
    private void clampOffset() {
        final int screenW = Platform.getWidth();
        final int screenH = Platform.getHeight();
        final int mapW = this._width * this._tileWidth;
        final int mapH = this._height * this._tileHeight;
        if (mapW <= screenW) {
            this._offsetX = screenW - mapW >> 1;
        }
        else if (this._offsetX > this._tileWidth) {
            this._offsetX = this._tileWidth;
        }
        else if (this._offsetX < -(mapW - screenW + this._tileWidth)) {
            this._offsetX = -(mapW - screenW + this._tileWidth);
        }
        if (mapH <= screenH) {
            this._offsetY = screenH - mapH >> 1;
        }
        else if (this._offsetY > this._tileHeight) {
            this._offsetY = this._tileHeight;
        }
        else if (this._offsetY < -(mapH - screenH + this._tileHeight)) {
            this._offsetY = -(mapH - screenH + this._tileHeight);
        }
    }

    public final void draw(final Graphics g) {
        // Only the first two of the four colors feed the gradient.
        Menu.fillGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), this._colors[0], this._colors[1], 2);
        // Half a tile is added so each sprite is painted at its cell's center point.
        final int originX = this._offsetX + (this._tileWidth >> 1);
        final int originY = this._offsetY + (this._tileHeight >> 1);
        for (int row = 0; row < this._height; ++row) {
            for (int col = 0; col < this._width; ++col) {
                int spriteIndex = 0;
                int drawX = originX + col * this._tileWidth;
                int drawY = originY + row * this._tileHeight;
                if (this._animating) {
                    // Slide the whole map opposite to the move direction.
                    final int shift = Platform.getHeight() * this._animTime / 400;
                    if (this._facing == 0) {
                        spriteIndex = 12;
                        drawY += shift;
                    }
                    else if (this._facing == 1) {
                        spriteIndex = 12;
                        drawY -= shift;
                    }
                    else if (this._facing == 2) {
                        spriteIndex = 11;
                        drawX += shift;
                    }
                    else if (this._facing == 3) {
                        spriteIndex = 11;
                        drawX -= shift;
                    }
                }
                else {
                    switch (this.tiles[row][col][0]) {
                        case 0: {
                            spriteIndex = 10;
                            break;
                        }
                        case 1: {
                            // Visited cells (flag 1) use sprite 6 for plain cells and 9 for item
                            // cells. An unvisited item cell with an item index above 0 uses 8.
                            if (this.tiles[row][col][1] == 1) {
                                spriteIndex = 6;
                                break;
                            }
                            spriteIndex = 5;
                            break;
                        }
                        case 2: {
                            if (this.tiles[row][col][1] == 1) {
                                spriteIndex = 9;
                                break;
                            }
                            if (this.tiles[row][col][4] > 0) {
                                spriteIndex = 8;
                                break;
                            }
                            spriteIndex = 7;
                            break;
                        }
                        case 3: {
                            spriteIndex = 0;
                            break;
                        }
                        case 4: {
                            spriteIndex = 1;
                            break;
                        }
                        case 5: {
                            spriteIndex = 2;
                            break;
                        }
                        case 6: {
                            spriteIndex = 3;
                            break;
                        }
                    }
                }
                this._sprites[spriteIndex].paintAt(g, drawX, drawY);
            }
        }
        // The anchor wall is painted before the player marker, so the marker sits on top when both
        // share a cell.
        if (!this._animating) {
            this._wallSprites[this._wallVariant].paintAt(g, originX + this._lastCol * this._tileWidth, originY + this._lastRow * this._tileHeight);
            this._sprites[4].paintAt(g, originX + this._playerCol * this._tileWidth, originY + this._playerRow * this._tileHeight);
        }
    }

    /**
     * Outside bonus mode and ended levels, this returns the player's cell array itself, so writes
     * into it change the grid.
     */
    public final int[] getTileInfo() {
        if (this.bonusMode) {
            return this._bonusInfo;
        }
        if (this.levelEnded) {
            return this._levelInfo;
        }
        return this.tiles[this._playerRow][this._playerCol];
    }

    /**
     * The order matches getTileInfo: bonus arguments, then nothing for an ended level, then the
     * current cell's arguments, which may be null.
     */
    public final int[] getTileArgs() {
        if (this.bonusMode) {
            return this._extraArgs;
        }
        if (this.levelEnded) {
            return null;
        }
        return this._tileArgs[this._playerRow][this._playerCol];
    }

    /**
     * Theme 4 is used only for an ended level. Otherwise the stage or level number wraps over four
     * themes.
     */
    public final int getTheme() {
        if (this.bonusMode) {
            return this.bonusStage % 4;
        }
        if (this.levelEnded) {
            return 4;
        }
        return this.level % 4;
    }

    /**
     * bound must be above zero, since a zero bound throws ArithmeticException.
     */
    public static final int randomIndex(final int bound) {
        return Math.abs(GameProgress.random.nextInt()) % bound;
    }

    public static final int randomDelta() {
        // Java's remainder keeps the sign of nextInt, so the result ranges from -4 to 4.
        return GameProgress.random.nextInt() % 5;
    }

    /**
     * Commits the current step: the next bonus stage in bonus mode, the next level after an ended
     * one, and otherwise the action of the player's tile.
     */
    public final void advance() {
        if (this.bonusMode) {
            ++this.bonusStage;
            return;
        }
        // Leaving an ended level unloads it and resets the position to -1 so that step 6 picks
        // the first entry again. The first level only clears firstLevel, so level 0 is loaded
        // next.
        if (this.levelEnded) {
            this.levelCleared = true;
            this.justFinished = true;
            this.levelEnded = false;
            this.loaded = false;
            this._playerCol = -1;
            this._playerRow = -1;
            if (this.firstLevel) {
                this.firstLevel = false;
                return;
            }
            ++this.level;
            return;
        }
        else {
            int tile;
            // Committing the exit only marks the level ended. The next advance then takes the
            // branch above.
            if ((tile = this.tiles[this._playerRow][this._playerCol][0]) == 3) {
                this.levelEnded = true;
            }
            else if (tile == 4) {
                // Climb up to the top of the ladder.
                for (--this._playerRow; this.tiles[this._playerRow][this._playerCol][0] != 5; --this._playerRow) {}
            }
            else if (tile == 2) {
                // Committing an item cell makes it the spawn point for respawn.
                this.spawnCol = this._playerCol;
                this.spawnRow = this._playerRow;
                if (this.tiles[this._playerRow][this._playerCol][4] > 0) {
                    this.collected[this.tiles[this._playerRow][this._playerCol][4]] = true;
                }
            }
            // The cell committed here is marked visited. After a ladder climb that is the ladder
            // top, which also becomes the new anchor.
            this.tiles[this._playerRow][this._playerCol][1] = 1;
            this.justFinished = false;
            this._lastCol = this._playerCol;
            this._lastRow = this._playerRow;
            this.updateWallVariant();
            return;
        }
    }

    /**
     * Puts the player and anchor back on the spawn cell with three lives. The hint flag makes the
     * next hint delay also call showHint(7).
     */
    public final void respawn() {
        // A respawn restores 3 lives, not the 5 that resetState gives.
        this._lives = 3;
        this._playerCol = this.spawnCol;
        this._playerRow = this.spawnRow;
        this._lastCol = this.spawnCol;
        this._lastRow = this.spawnRow;
        this.updateWallVariant();
        this._showHint = true;
    }

    /**
     * Reads which of the anchor's four neighbors hold walkable types 1 to 4, with grid edges
     * counting as blocked. It maps each combination to a variant: none gives 0, all four give 15,
     * and for example up with right gives 7.
     */
    private void updateWallVariant() {
        boolean up = false;
        boolean down = false;
        boolean left = false;
        boolean right = false;
        int tile;
        if (this._lastRow > 0 && ((tile = this.tiles[this._lastRow - 1][this._lastCol][0]) == 1 || tile == 2 || tile == 4 || tile == 3)) {
            up = true;
        }
        if (this._lastRow < this._height - 1 && ((tile = this.tiles[this._lastRow + 1][this._lastCol][0]) == 1 || tile == 2 || tile == 4 || tile == 3)) {
            down = true;
        }
        if (this._lastCol > 0 && ((tile = this.tiles[this._lastRow][this._lastCol - 1][0]) == 1 || tile == 2 || tile == 4 || tile == 3)) {
            left = true;
        }
        if (this._lastCol < this._width - 1 && ((tile = this.tiles[this._lastRow][this._lastCol + 1][0]) == 1 || tile == 2 || tile == 4 || tile == 3)) {
            right = true;
        }
        if (up) {
            if (down) {
                if (left) {
                    if (right) {
                        this._wallVariant = 15;
                    }
                    else {
                        this._wallVariant = 12;
                    }
                }
                else if (right) {
                    this._wallVariant = 11;
                }
                else {
                    this._wallVariant = 5;
                }
            }
            else if (left) {
                if (right) {
                    this._wallVariant = 14;
                }
                else {
                    this._wallVariant = 8;
                }
            }
            else if (right) {
                this._wallVariant = 7;
            }
            else {
                this._wallVariant = 1;
            }
        }
        else if (down) {
            if (left) {
                if (right) {
                    this._wallVariant = 13;
                }
                else {
                    this._wallVariant = 9;
                }
            }
            else if (right) {
                this._wallVariant = 10;
            }
            else {
                this._wallVariant = 2;
            }
        }
        else if (left) {
            if (right) {
                this._wallVariant = 6;
            }
            else {
                this._wallVariant = 4;
            }
        }
        else if (right) {
            this._wallVariant = 3;
        }
        else {
            this._wallVariant = 0;
        }
    }

    public final void readState(final DataInputStream s) throws IOException {
        // Fields must be read in exactly the order writeState writes them. The player cells use
        // signed bytes so that -1 survives, and the other byte fields read as 0 to 255.
        this._lives = s.read();
        this._score = s.readInt();
        this.level = s.read();
        this._playerCol = s.readByte();
        this._playerRow = s.readByte();
        this._lastCol = s.read();
        this._lastRow = s.read();
        this.spawnCol = s.read();
        this.spawnRow = s.read();
        this.levelCleared = s.readBoolean();
        this.justFinished = s.readBoolean();
        this.levelEnded = s.readBoolean();
        this.firstLevel = s.readBoolean();
        this.bonusStage = s.read();
        this.bonusLives = s.read();
        this._bonusScore = s.readInt();
        for (int idx = 0; idx < this.collected.length; ++idx) {
            this.collected[idx] = s.readBoolean();
        }
        // The save layout depends on the lengths of collected and hintsShown, so changing either
        // length breaks older saves.
        for (int idx = 0; idx < this._game.hintsShown.length; ++idx) {
            this._game.hintsShown[idx] = s.readBoolean();
        }
        final int count;
        // A count of zero, or 255 (writeState writes -1), means no tile data was saved.
        if ((count = s.readUnsignedByte()) > 0 && count < 255) {
            // When a grid is already loaded, the bytes are read and discarded only to keep the
            // stream aligned.
            if (this.loaded) {
                for (int idx = 0; idx < count; ++idx) {
                    s.readByte();
                }
            }
            else {
                this._savedTileFlags = new int[count];
                for (int idx = 0; idx < count; ++idx) {
                    this._savedTileFlags[idx] = s.readByte();
                }
            }
        }
    }

    /**
     * Byte fields keep only their low 8 bits, so lives, level, bonus stage, bonus lives and the
     * anchor and spawn cells must stay within 0 to 255. The player position must fit a signed byte.
     */
    public final void writeState(final DataOutputStream s) throws IOException {
        s.write(this._lives);
        s.writeInt(this._score);
        s.write(this.level);
        s.writeByte(this._playerCol);
        s.writeByte(this._playerRow);
        s.write(this._lastCol);
        s.write(this._lastRow);
        s.write(this.spawnCol);
        s.write(this.spawnRow);
        s.writeBoolean(this.levelCleared);
        s.writeBoolean(this.justFinished);
        s.writeBoolean(this.levelEnded);
        s.writeBoolean(this.firstLevel);
        s.write(this.bonusStage);
        s.write(this.bonusLives);
        s.writeInt(this._bonusScore);
        for (int idx = 0; idx < this.collected.length; ++idx) {
            s.writeBoolean(this.collected[idx]);
        }
        for (int idx = 0; idx < this._game.hintsShown.length; ++idx) {
            s.writeBoolean(this._game.hintsShown[idx]);
        }
        // Tile flags are written only for a loaded grid: first the count of non-empty cells, then
        // one visited byte per such cell in row-major order.
        if (this.tiles != null && this.loaded) {
            int count = 0;
            for (int row = 0; row < this._height; ++row) {
                for (int col = 0; col < this._width; ++col) {
                    if (this.tiles[row][col][0] != 0) {
                        ++count;
                    }
                }
            }
            s.writeByte(count);
            for (int row = 0; row < this._height; ++row) {
                for (int col = 0; col < this._width; ++col) {
                    if (this.tiles[row][col][0] != 0) {
                        s.writeByte(this.tiles[row][col][1]);
                    }
                }
            }
        }
        else {
            // This writes -1, which readState reads back as 255 and treats as no tile data.
            s.writeByte(-1);
        }
    }

    /**
     * A fresh game starts as an ended first level, so the first advance goes through the
     * level-ending branch and loads level 0. This also clears the game's hint flags.
     */
    public final void resetState() {
        this._lives = 5;
        this._score = 0;
        this.level = 0;
        this.levelCleared = false;
        this.justFinished = false;
        this.levelEnded = true;
        this.firstLevel = true;
        this.campaignHints = -1;
        this.bonusHints = -1;
        this.loaded = false;
        this._playerCol = -1;
        this._playerRow = -1;
        this._savedTileFlags = null;
        for (int idx = 0; idx < this.collected.length; ++idx) {
            this.collected[idx] = false;
        }
        for (int idx = 0; idx < this._game.hintsShown.length; ++idx) {
            this._game.hintsShown[idx] = false;
        }
    }

    /**
     * Bonus counters are kept apart from the campaign, starting with 3 lives and a score of 0.
     */
    public final void resetCounters() {
        this.bonusStage = 0;
        this.bonusLives = 3;
        this._bonusScore = 0;
    }

    /**
     * Points go to the bonus score in bonus mode and to the campaign score otherwise. getScore
     * reads the same way.
     */
    public final void addScore(final int points) {
        if (this.bonusMode) {
            this._bonusScore += points;
        }
        else {
            this._score += points;
        }
    }

    public final int getScore() {
        if (this.bonusMode) {
            return this._bonusScore;
        }
        return this._score;
    }

    public final int getLives() {
        if (this.bonusMode) {
            return this.bonusLives;
        }
        return this._lives;
    }

    public final void addLife() {
        if (this.bonusMode) {
            ++this.bonusLives;
        }
        else {
            ++this._lives;
        }
    }

    /**
     * Returns true only when the active counter reaches exactly 0. For example, 1 life becomes 0
     * and gives true, while a counter already at 0 drops to -1 and gives false.
     */
    public final boolean loseLife() {
        if (this.bonusMode) {
            --this.bonusLives;
        }
        else {
            --this._lives;
        }
        return (this.bonusMode && this.bonusLives == 0) || (!this.bonusMode && this._lives == 0);
    }

    public final int getGatePercent() {
        // Levels past the table reuse its last entry. With three entries, level 7 reads index 2.
        return Palette.gatePercents[Math.min(this.level, Palette.gatePercents.length - 1)];
    }

    public final int[] getColors() {
        if (this.bonusMode) {
            return this._bonusColors;
        }
        return this._colors;
    }

    /**
     * Once set, the move rule in update accepts any in-bounds target, including empty cells.
     */
    public final void enableFreeMove() {
        this._freeMove = true;
    }

    /**
     * After release, loadStep(40, 1) and loadStep(40, 2) rebuild the sets, since they only load
     * into null arrays. draw, update and reset need them first.
     */
    public final void releaseSprites() {
        if (this._sprites != null) {
            for (int i = 0; i < this._sprites.length; ++i) {
                this._sprites[i].release();
                this._sprites[i] = null;
            }
            this._sprites = null;
        }
        if (this._wallSprites != null) {
            for (int i = 0; i < this._wallSprites.length; ++i) {
                this._wallSprites[i].release();
                this._wallSprites[i] = null;
            }
            this._wallSprites = null;
        }
    }

    /**
     * Only mode 0 records a position, and other modes are ignored. The next update consumes the
     * position, and resetInput then clears it.
     */
    public final void setPointer(final int px, final int py, final int mode) {
        if (mode == 0) {
            this._pointerX = px;
            this._pointerY = py;
        }
    }
}
