/*
 * Runs one round of a ball, paddle and brick game, on either a brick board (mode 0) or a drifting
 * formation of slots (mode 1). Loading is split into phases: a caller asks getLoadStepCount how
 * many there are and passes each phase number to loadStage, which fills sprite, text and layout
 * tables here and in the collaborators. startBoard then builds the playfield from those tables and
 * calls resetBoard. Each update call turns real milliseconds into a slowed game step and 13 ms
 * physics ticks, runs power-up timers, pickups, effects and the camera, and steps through outro,
 * results, item menu and game over, with updateSoftKeys setting the keys for each state. Input
 * comes in through the public flag fields and is cleared at the end of each processed frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Runs one round for two board kinds. Mode 0 is the brick board in board, and mode 1 is
 * the formation in formation. Positions, sizes and velocities are fixed point shifted left
 * by 12 bits, so 1 pixel is 4096. Velocities are per second, since movement multiplies by
 * milliseconds and divides by 1000.
 */
public final class GameWorld {

    // ===== Input =====
    /** Held keys bitmask: bit 0 = left, bit 1 = right. */
    public int actionFlags;
    /** Pressed keys bitmask: 0x10 = fire. */
    public int inputFlags;
    /** Command of the last soft key pressed, -1 when none. */
    public int command = -1;
    /**
     * Board kind chosen by startBoard: 0 runs the brick Board and 1 runs the SpriteController
     * formation. update, updateCatch and the fire power-up branch on it, while loadStage ignores
     * it and decides by tile type instead.
     */
    int mode;
    /**
     * Real milliseconds gathered across update calls until at least 16 are pending; a processed
     * frame then spends the total, capped at 250, and sets this back to 0.
     */
    private int frameAccumulator;
    /**
     * Slowed milliseconds not yet spent on 13 ms physics ticks. update adds the step to it and
     * takes 13 away per tick, so between 0 and 13 ms carry over to the next frame; resetBoard sets
     * it back to 0.
     */
    public int stepAccumulator;

    // ===== Falling pickups =====
    boolean[] slotActive;
    /**
     * Power-up kind of each falling pickup slot. It indexes powerUpTaken, powerUpNames and
     * pickupIcons, which all have 21 entries, so it must stay between 0 and 20.
     */
    int[] slotKind;
    /**
     * Centre of each falling pickup in world fixed point; update treats a pickup as a square
     * reaching 15 pixels each way when it tests against the paddle.
     */
    Point[] slotPos;
    /**
     * Pickup velocity in fixed point per second; update moves a pickup by velocity times the
     * slowed step divided by 1000.
     */
    Point[] slotVel;
    /**
     * One looping icon per power-up kind, 21 in all. loadStage phase 3 creates them only in bonus
     * mode or after the first level, so code that reads them has to allow null.
     */
    AnimationPlayer[] pickupIcons;
    /**
     * Set when a falling pickup overlaps the paddle. update applies the power-up on the following
     * frame and frees the slot in the same step, so each pickup is applied once.
     */
    boolean[] slotHit;
    /**
     * One flag per kind, set by applyPowerUp. Index 0 is also the armed blast that updateCatch
     * fires and clears; resetBoard clears all 21.
     */
    boolean[] powerUpTaken;
    /**
     * Animated only while fireTimer is positive, by the slowed step.
     */
    AnimationPlayer cannonSprite;

    // ===== Power-up timers =====
    int fireTimer;
    /**
     * Slowed milliseconds since the last automatic shot. It drives two cycles: the aim is
     * refreshed in the second half of each 160 ms window, and a shot fires once it passes 500,
     * after which it goes back to 0.
     */
    private int fireTick;
    /**
     * Laser time left in milliseconds. While positive, every ball hit goes through tryHitTargets
     * with mode 2 instead of 0. startBoard sets a long value for game type 7 after resetBoard has
     * cleared it.
     */
    int laserTimer;
    /**
     * While positive, launches from portals and the homing speed cap use 300 pixels per second
     * instead of 190; when it runs out in update every ball is rescaled to 190.
     */
    private int fastBallTimer;
    /**
     * While positive, the paddle's top speed and braking rate use 100 instead of 280.
     */
    private int slowPaddleTimer;
    /**
     * Set to 2200 ms by power-up 16 and counted down by the slowed step; the game over path sets
     * it to 0 at once.
     */
    int stripesTimer;
    /**
     * While positive, neither the touch strip nor the arrow keys drive the paddle; a dash already
     * under way still moves it, and otherwise it brakes to a stop.
     */
    int paddleFreezeTimer;
    /**
     * Copy of every row of cellKinds taken when softening or hardening starts. The two restore
     * methods read it to undo their change, so it must be taken after any earlier change has been
     * undone, or the copy would hold altered states.
     */
    public int[][] savedBrickStates;
    /**
     * When set, the next physics tick loses the main ball even if extra balls remain. Power-up 17
     * and a steel hit under the explosive power-up set it, and clearPowerUps clears it.
     */
    private boolean forceBallLoss;
    /**
     * Softening time left in milliseconds. While it is positive, bricks that were in states 4, 2,
     * 1 and 0 have been turned into state 3, and a shot that destroys such a brick gives one back
     * to bricksLeft.
     */
    public int brickSoftenTimer;
    /**
     * Hardening time left in milliseconds; while positive, bricks that were in states 3, 2, 1, 0
     * and 5 have been turned into state 4.
     */
    private int brickHardenTimer;
    /**
     * While positive, update divides the step by 4, so timers, physics, pickups and the camera run
     * at a quarter speed, while this timer itself counts down in real milliseconds.
     */
    private int slowMotionTimer;
    /**
     * Direction of a paddle dash: -1 left, 1 right, 0 none. A dash moves at up to 1500 pixels per
     * second, ignores freezing, leaves a trail, and ends when the paddle reaches the wall it is
     * heading for.
     */
    private int paddleDash;
    /**
     * Milliseconds since the last trail effect of a dash; a new one spawns once it passes 5.
     */
    private int dashTrailTimer;
    /**
     * While positive, each physics tick steers every ball in play through paddleRepeller.
     */
    int magnetTimer;
    /**
     * Set up by resetBoard at the paddle position with kind 1, a reach of five cell heights and a
     * strength of 5000 pixels in fixed point.
     */
    private Scroller paddleRepeller;
    /**
     * Homing time left. While positive, balls not held in a portal are steered by homingAttractor
     * every tick and capped at the current ball speed.
     */
    private int homingTimer;
    /**
     * Set up by resetBoard with kind 0 at homingTarget, reaching 30 cell heights.
     */
    private Scroller homingAttractor;
    /**
     * Target point handed to homingAttractor in resetBoard; update overwrites its fields with the
     * nearest breakable brick's top-left corner rather than creating a new point.
     */
    private Point homingTarget;
    /**
     * Asks for a new nearest-brick search. applyPowerUp sets it when homing starts, and the
     * physics loop sets it after any hit while homing runs.
     */
    private boolean homingRetarget;
    /**
     * While positive, the board's steelHit flag is cleared every tick, and a steel hit forces the
     * ball to be lost.
     */
    int explosiveTimer;
    /**
     * Aim guide time left, set to 15000 ms by power-up 10 and counted down by the slowed step.
     */
    int aimGuideTimer;
    AnimationPlayer aimDot;

    // ===== Effects =====
    private int effectIndex;
    /**
     * The effect slots form a ring of five, written by spawnEffect and aged by update; a slot goes
     * inactive once its time passes the length of its kind's animation.
     */
    boolean[] effectActive;
    /**
     * Index into effectSprites: 0 for brick shots and formation explosions, 1 for blasts, 2 for
     * dash trail marks.
     */
    int[] effectKind;
    /**
     * Effect position in world fixed point; effectVel moves it per second of slowed time.
     */
    Point[] effectPos;
    Point[] effectVel;
    /**
     * Slowed milliseconds since the effect started.
     */
    int[] effectElapsed;
    /**
     * Non-looping animations, one per effect kind; the total duration of each sets how long
     * effects of that kind live.
     */
    AnimationPlayer[] effectSprites;
    /**
     * Together with a cheatPowerUp of 0 or more, makes update discard pending frame time and do
     * nothing else.
     */
    boolean cheatKeys;
    /**
     * Digit strip used by drawNumber, which seeks frame n to draw digit n.
     */
    AnimationPlayer digitSprite;
    int flashStyle;
    /**
     * Set by startBoard once the playfield is built. While true, getLoadStepCount reports 0 and
     * startBoard only switches mode, clears input and resets frame times.
     */
    public boolean boardReady;

    // ===== Collaborators =====
    GameProgress host;
    /**
     * Receives hint ids from update; a true result stops the paddle and clears pending input.
     */
    private GameScreen hints;
    /**
     * Layout tables that loadStage fills and startBoard, update and the power-ups read: rows of
     * cell states, their coordinates, and the sprite, switch and bumper records.
     */
    SpriteLayout level;
    public Board board;
    /**
     * Formation used in mode 1. Each slot holds five ints: type, column, row, health (4 for outer
     * slots, 2 for the core, 0 marks a slot to explode, -1 a destroyed one) and drop timer.
     */
    public SpriteController formation;

    // ===== Ball and paddle =====
    Actor ball;
    /**
     * Portal index holding the main ball, or -1 while it is free.
     */
    private int ballCatchSlot;
    /**
     * True while any ball is held in a portal; a fire press then releases all held balls together.
     */
    private boolean ballCaught;
    /**
     * Portal index per extra ball, -1 when not held, laid out like extraBalls.
     */
    private int[] extraCatchSlots;
    Actor paddle;
    AnimationPlayer[] ballSprites;
    /**
     * Set to 50 ms when a ball bounces off the paddle after launch, and counted down by the slowed
     * step.
     */
    int paddleHitTimer;
    /**
     * Paddle animations by colour row (7) and by column (10). setPaddleSize and resetBoard read
     * only columns 0 to 4, the range paddleSize is kept in.
     */
    AnimationPlayer[][] paddleSprites;
    /**
     * Row of paddleSprites, picked by resetBoard from the host's first colour.
     */
    int paddleColor;
    AnimationPlayer[] offscreenMarkers;
    /**
     * Non-looping; it restarts from frame 0 when a ball is lost, and its finish triggers the life
     * loss, round end or reset.
     */
    AnimationPlayer lostBallSprite;
    AnimationPlayer paddleHitSprite;
    /**
     * True from the tick a ball is lost until lostBallSprite finishes; physics ticks are skipped
     * meanwhile and falling pickups cannot be caught.
     */
    boolean ballLost;
    /**
     * Index into paddleResizeSprites of the resize animation playing, or -1. Growing uses 0 to 3
     * for sizes 1 to 4, shrinking uses 7 to 4 for sizes 0 to 3.
     */
    int paddleResizeIndex;
    AnimationPlayer[] paddleResizeSprites;
    /**
     * Column of paddleSprites, kept between 0 and 4; resetBoard starts it at 2.
     */
    int paddleSize;
    /**
     * True while the ball waits on the paddle before launch. The ball then follows the paddle's x,
     * the paddle keeps a margin from the walls, the tilt follows paddle motion and the idle
     * counter stays at 0.
     */
    private boolean ballOnPaddle;
    /**
     * While positive, updateCamera adds a random offset from -7 to 7 to each target coordinate and
     * counts this down by the frame time it is given.
     */
    int shakeTimer;
    /**
     * Up to ten extra balls; an entry is in play only while its flag in extraBallActive is set,
     * and the first active one takes over when the main ball falls out.
     */
    Actor[] extraBalls;
    boolean[] extraBallActive;
    /**
     * Points earned this round through addScore; the host receives them only when the player
     * confirms the results.
     */
    int roundScore;
    /**
     * Launch tilt from -300 to 300, built from milliseconds of paddle movement. Fire turns it into
     * an angle of 49152 plus 7680 times tilt over 300, so a tilt of 150 gives 52992 and a tilt of
     * 0 gives 49152.
     */
    private int launchAngle;
    /**
     * Milliseconds since a round ended without a game over; the results screen opens once it
     * passes 1000.
     */
    private int outroTimer;

    // ===== World and camera =====
    public int worldWidth;
    /**
     * World size in fixed point. For the board it is the layout width and the layout height plus
     * eleven rows of the first style; for the formation it is the formation's area.
     */
    public int worldHeight;
    /**
     * Camera top-left in world fixed point, moved by updateCamera at a capped speed.
     */
    public int cameraX;
    public int cameraY;

    // ===== Text overlays =====
    String statusFormat;
    /**
     * Lives line built from statusFormat; it is shown again when a message marked by restoreStatus
     * runs out.
     */
    String statusText;
    String levelFormat;
    String[] powerUpNames;
    BitmapFont textFont;
    BitmapFont titleFont;
    BitmapFont endTextFont;
    /**
     * Message on screen, or null; showMessage gives each message 1500 ms.
     */
    String currentMessage;
    private int messageTimer;

    // ===== Round state =====
    int gameType;
    /**
     * Tile type copied from the host when the board is built. Types 4 and 7 play against timeLeft;
     * type 7 also keeps the laser on and never loses a ball.
     */
    int timeLeft;
    /**
     * Round time left in milliseconds for types 4 and 7; it only runs while a ball is in flight
     * and not lost.
     */
    int flashTimer;
    /**
     * Counts up from 0 to 600 in real time after a power-up; 600 is the resting value with no
     * flash.
     */
    boolean roundOver;
    /**
     * Set when the board is cleared, the formation is beaten, time runs out or the game ends. Play
     * then stops and update moves through the end-of-round states instead.
     */
    boolean showingResults;
    /**
     * While set, update only advances the score count, the reveal and the confirmation.
     */
    boolean itemMenuOpen;
    /**
     * While set, update feeds the results menu and waits for it to close.
     */
    int scoreCountTimer;
    /**
     * 2000 ms count-up shown for a positive round score; fire or command 14 skips it.
     */
    int scoreRevealTimer;
    /**
     * Rises to 1000 after the count, outside bonus mode; bonus rounds never wait on it.
     */
    boolean frameDone;
    /**
     * Set to false at the start of update and to true whenever it returns 0.
     */
    String[] resultTexts;
    AnimationPlayer[] resultSprites;
    String[] itemNames;
    Menu menu;
    /**
     * Item number this stage offers (1 or more), or 0 when there is none or it is already
     * collected; a positive value routes the results confirmation into the item menu.
     */
    int newItem;
    private int startDelay;
    AnimationPlayer[] progressSprites;
    /**
     * Scratch points reused by updateCamera each frame instead of creating new ones.
     */
    private Point cameraTarget;
    private Point cameraLead;
    String[][] endTexts;
    /**
     * 8000 ms wait before a timed game over returns 2.
     */
    private int gameOverTimer;
    boolean gameEnding;
    int endState;
    /**
     * Set when resetBoard shows the bonus level banner, so the lives line follows once the banner
     * runs out.
     */
    private boolean restoreStatus;
    int cheatPowerUp;
    /**
     * Set to 2000 when bricksLeft crosses gateThreshold, then reduced by elapsed every frame
     * outside bonus mode and types 3, 4 and 7.
     */
    int markerBlinkTimer;
    /**
     * bricksLeft as seen on the previous frame, so the threshold hint fires only on the frame of
     * the crossing.
     */
    private int lastBricksLeft;
    AnimationPlayer touchHandle;
    /**
     * Frame height of touchHandle in pixels; updateCamera lets the view scroll that far past the
     * world bottom.
     */
    int touchStripHeight;
    /**
     * Reused probe for the armed blast; its radius sets the blast's reach.
     */
    private Actor blastActor;
    /**
     * Touch target as a screen x in whole pixels; the world target is cameraX in pixels plus this
     * offset.
     */
    int paddleTargetOffset;
    /**
     * Paddle target x in whole world pixels, not fixed point.
     */
    int paddleTargetX;
    int touchCameraX;
    /**
     * A touch fire press; update turns it into the fire bit at the start of a frame, and catch
     * release and the blast clear it once used.
     */
    boolean touchFire;
    /**
     * True while a finger holds the touch strip; the paddle then chases paddleTargetX and the
     * camera stops moving the touch offset.
     */
    boolean touchHeld;

    /**
     * Creates the objects that live as long as the world: the layout, both board kinds, ten extra
     * balls, the blast probe, camera points and the two force fields. Sprite arrays, pickup and
     * effect slots and texts stay null until loadStage runs, and resetBoard reads several of them,
     * so loading has to come before startBoard.
     */
    public GameWorld(GameProgress host, GameScreen hints, BitmapFont titleFont, BitmapFont textFont) {
        this.host = host;
        this.hints = hints;
        level = new SpriteLayout(this.host);
        this.textFont = textFont;
        this.titleFont = titleFont;
        System.out.println("Init");
        board = new Board(this.host, level, this);
        formation = new SpriteController(this.host, this);
        extraBalls = new Actor[10];
        for (int i = 0; i < extraBalls.length; i++) {
            extraBalls[i] = new Actor();
        }
        blastActor = new Actor();
        cameraTarget = new Point();
        cameraLead = new Point();
        paddleRepeller = new Scroller();
        homingTarget = new Point();
        homingAttractor = new Scroller();
        ball = new Actor();
        paddle = new Actor();
        paddle.size = new Point();
        extraBallActive = new boolean[10];
        extraCatchSlots = new int[10];
    }

    // ===== Load steps =====

    public final int getLoadStepCount() {
        // The number of load phases: none once the board is set up, 20 for game type 3 in bonus
        // mode or once loaded, and 30 otherwise.
        if (boardReady) {
            return 0;
        }
        // && binds before ||, so 30 comes back whenever the tile type is not 3, and also for type
        // 3 when neither bonusMode nor loaded is set. If phases run from 0 up to the count, 30
        // reaches the board layout parts at phases 20 to 26, while 20 still covers phase 10, the
        // only formation phase.
        if (!host.bonusMode && !host.loaded || host.getTileInfo()[0] != 3) {
            return 30;
        }
        return 20;
    }

    /**
     * Does one loading phase, so the work can be spread over several frames. Phases 1, 3, 4, 6, 7,
     * 8 and 9 fill this class's tables, each behind a null test so a repeated phase loads nothing
     * twice; phases from 10 on build the board or the formation, chosen by tile type 3, one piece
     * per call.
     */
    public final void loadStage(int phase) {
        switch (phase) {
        case 1:
            // The null test on digitSprite guards every table created in this block, so the block
            // runs once per instance.
            if (digitSprite == null) {
                digitSprite = new AnimationPlayer(ImageCache.loadAnimation(1638444), false);
                touchHandle = new AnimationPlayer(ImageCache.loadAnimation(1900567), true);
                ballSprites = new AnimationPlayer[3];
                ballSprites[0] = new AnimationPlayer(ImageCache.loadAnimation(1245226), true);
                ballSprites[1] = new AnimationPlayer(ImageCache.loadAnimation(1245214), true);
                ballSprites[2] = new AnimationPlayer(ImageCache.loadAnimation(2031645), true);
                paddleSprites = new AnimationPlayer[7][10];
                paddleSprites[0][0] = new AnimationPlayer(ImageCache.loadAnimation(1441818), true);
                paddleSprites[0][1] = new AnimationPlayer(ImageCache.loadAnimation(1703939), true);
                paddleSprites[0][2] = new AnimationPlayer(ImageCache.loadAnimation(1769474), true);
                paddleSprites[0][3] = new AnimationPlayer(ImageCache.loadAnimation(1638403), true);
                paddleSprites[0][4] = new AnimationPlayer(ImageCache.loadAnimation(1966081), true);
                paddleSprites[0][5] = new AnimationPlayer(ImageCache.loadAnimation(1638420), true);
                paddleSprites[0][6] = new AnimationPlayer(ImageCache.loadAnimation(1245210), true);
                paddleSprites[0][7] = new AnimationPlayer(ImageCache.loadAnimation(1835011), true);
                paddleSprites[0][8] = new AnimationPlayer(ImageCache.loadAnimation(1835008), true);
                paddleSprites[0][9] = new AnimationPlayer(ImageCache.loadAnimation(1310753), true);
                paddleSprites[1][0] = new AnimationPlayer(ImageCache.loadAnimation(1441793), true);
                paddleSprites[1][1] = new AnimationPlayer(ImageCache.loadAnimation(1638414), true);
                paddleSprites[1][2] = new AnimationPlayer(ImageCache.loadAnimation(1769476), true);
                paddleSprites[1][3] = new AnimationPlayer(ImageCache.loadAnimation(1769481), true);
                paddleSprites[1][4] = new AnimationPlayer(ImageCache.loadAnimation(1638418), true);
                paddleSprites[1][5] = new AnimationPlayer(ImageCache.loadAnimation(1507343), true);
                paddleSprites[1][6] = new AnimationPlayer(ImageCache.loadAnimation(1966080), true);
                paddleSprites[1][7] = new AnimationPlayer(ImageCache.loadAnimation(1441823), true);
                paddleSprites[1][8] = new AnimationPlayer(ImageCache.loadAnimation(1441811), true);
                paddleSprites[1][9] = new AnimationPlayer(ImageCache.loadAnimation(1310741), true);
                paddleSprites[2][0] = new AnimationPlayer(ImageCache.loadAnimation(1900552), true);
                paddleSprites[2][1] = new AnimationPlayer(ImageCache.loadAnimation(1376273), true);
                paddleSprites[2][2] = new AnimationPlayer(ImageCache.loadAnimation(1572881), true);
                paddleSprites[2][3] = new AnimationPlayer(ImageCache.loadAnimation(1376261), true);
                paddleSprites[2][4] = new AnimationPlayer(ImageCache.loadAnimation(1245218), true);
                paddleSprites[2][5] = new AnimationPlayer(ImageCache.loadAnimation(1900558), true);
                paddleSprites[2][6] = new AnimationPlayer(ImageCache.loadAnimation(1638437), true);
                paddleSprites[2][7] = new AnimationPlayer(ImageCache.loadAnimation(1900561), true);
                paddleSprites[2][8] = new AnimationPlayer(ImageCache.loadAnimation(1835041), true);
                paddleSprites[2][9] = new AnimationPlayer(ImageCache.loadAnimation(1900555), true);
                paddleSprites[3][0] = new AnimationPlayer(ImageCache.loadAnimation(1245220), true);
                paddleSprites[3][1] = new AnimationPlayer(ImageCache.loadAnimation(1441835), true);
                paddleSprites[3][2] = new AnimationPlayer(ImageCache.loadAnimation(1638439), true);
                paddleSprites[3][3] = new AnimationPlayer(ImageCache.loadAnimation(1507340), true);
                paddleSprites[3][4] = new AnimationPlayer(ImageCache.loadAnimation(1835020), true);
                paddleSprites[3][5] = new AnimationPlayer(ImageCache.loadAnimation(1572867), true);
                paddleSprites[3][6] = new AnimationPlayer(ImageCache.loadAnimation(1835050), true);
                paddleSprites[3][7] = new AnimationPlayer(ImageCache.loadAnimation(1310746), true);
                paddleSprites[3][8] = new AnimationPlayer(ImageCache.loadAnimation(1703947), true);
                paddleSprites[3][9] = new AnimationPlayer(ImageCache.loadAnimation(1638411), true);
                paddleSprites[4][0] = new AnimationPlayer(ImageCache.loadAnimation(1966088), true);
                paddleSprites[4][1] = new AnimationPlayer(ImageCache.loadAnimation(1835026), true);
                paddleSprites[4][2] = new AnimationPlayer(ImageCache.loadAnimation(1507346), true);
                paddleSprites[4][3] = new AnimationPlayer(ImageCache.loadAnimation(1310749), true);
                paddleSprites[4][4] = new AnimationPlayer(ImageCache.loadAnimation(1703944), true);
                paddleSprites[4][5] = new AnimationPlayer(ImageCache.loadAnimation(1441812), true);
                paddleSprites[4][6] = new AnimationPlayer(ImageCache.loadAnimation(1507359), true);
                paddleSprites[4][7] = new AnimationPlayer(ImageCache.loadAnimation(1245208), true);
                paddleSprites[4][8] = new AnimationPlayer(ImageCache.loadAnimation(1572894), true);
                paddleSprites[4][9] = new AnimationPlayer(ImageCache.loadAnimation(1769499), true);
                paddleSprites[5][0] = new AnimationPlayer(ImageCache.loadAnimation(1835029), true);
                paddleSprites[5][1] = new AnimationPlayer(ImageCache.loadAnimation(1703943), true);
                paddleSprites[5][2] = new AnimationPlayer(ImageCache.loadAnimation(1835015), true);
                paddleSprites[5][3] = new AnimationPlayer(ImageCache.loadAnimation(1638416), true);
                paddleSprites[5][4] = new AnimationPlayer(ImageCache.loadAnimation(1507337), true);
                paddleSprites[5][5] = new AnimationPlayer(ImageCache.loadAnimation(1572891), true);
                paddleSprites[5][6] = new AnimationPlayer(ImageCache.loadAnimation(1900563), true);
                paddleSprites[5][7] = new AnimationPlayer(ImageCache.loadAnimation(1769487), true);
                paddleSprites[5][8] = new AnimationPlayer(ImageCache.loadAnimation(1507330), true);
                paddleSprites[5][9] = new AnimationPlayer(ImageCache.loadAnimation(1703940), true);
                paddleSprites[6][0] = new AnimationPlayer(ImageCache.loadAnimation(1900554), true);
                paddleSprites[6][1] = new AnimationPlayer(ImageCache.loadAnimation(1703964), true);
                paddleSprites[6][2] = new AnimationPlayer(ImageCache.loadAnimation(1835031), true);
                paddleSprites[6][3] = new AnimationPlayer(ImageCache.loadAnimation(1900559), true);
                paddleSprites[6][4] = new AnimationPlayer(ImageCache.loadAnimation(1769485), true);
                paddleSprites[6][5] = new AnimationPlayer(ImageCache.loadAnimation(1703974), true);
                paddleSprites[6][6] = new AnimationPlayer(ImageCache.loadAnimation(1441825), true);
                paddleSprites[6][7] = new AnimationPlayer(ImageCache.loadAnimation(1441834), true);
                paddleSprites[6][8] = new AnimationPlayer(ImageCache.loadAnimation(1703956), true);
                paddleSprites[6][9] = new AnimationPlayer(ImageCache.loadAnimation(1769478), true);
                // Non-looping resize animations; update plays one until it finishes, then rewinds
                // it to frame 0 and clears paddleResizeIndex.
                paddleResizeSprites = new AnimationPlayer[8];
                paddleResizeSprites[0] = new AnimationPlayer(ImageCache.loadAnimation(1769472), false);
                paddleResizeSprites[1] = new AnimationPlayer(ImageCache.loadAnimation(1376256), false);
                paddleResizeSprites[2] = new AnimationPlayer(ImageCache.loadAnimation(1376259), false);
                paddleResizeSprites[3] = new AnimationPlayer(ImageCache.loadAnimation(1835034), false);
                paddleResizeSprites[4] = new AnimationPlayer(ImageCache.loadAnimation(1900547), false);
                paddleResizeSprites[5] = new AnimationPlayer(ImageCache.loadAnimation(1900557), false);
                paddleResizeSprites[6] = new AnimationPlayer(ImageCache.loadAnimation(1441801), false);
                paddleResizeSprites[7] = new AnimationPlayer(ImageCache.loadAnimation(1572895), false);
                offscreenMarkers = new AnimationPlayer[3];
                offscreenMarkers[0] = new AnimationPlayer(ImageCache.loadAnimation(1507345), true);
                offscreenMarkers[1] = new AnimationPlayer(ImageCache.loadAnimation(1441795), true);
                offscreenMarkers[2] = new AnimationPlayer(ImageCache.loadAnimation(1835048), true);
                lostBallSprite = new AnimationPlayer(ImageCache.loadAnimation(2031644), false);
                paddleHitSprite = new AnimationPlayer(ImageCache.loadAnimation(-1), true);
                // One non-looping animation per effect kind, so the total duration of each bounds
                // how long an effect of that kind lives.
                effectSprites = new AnimationPlayer[3];
                effectSprites[0] = new AnimationPlayer(ImageCache.loadAnimation(1245202), false);
                effectSprites[1] = new AnimationPlayer(ImageCache.loadAnimation(2031652), false);
                effectSprites[2] = new AnimationPlayer(ImageCache.loadAnimation(-1), false);
                aimDot = new AnimationPlayer(ImageCache.loadAnimation(2031646), false);
            }
            break;
        case 3:
            // Pickups only appear in bonus mode or after the first level, so their icons and the
            // cannon load only then.
            if (pickupIcons == null &&
                    (host.bonusMode || !host.firstLevel)) {
                pickupIcons = new AnimationPlayer[21];
                pickupIcons[0] = new AnimationPlayer(ImageCache.loadAnimation(1507334), true);
                pickupIcons[1] = new AnimationPlayer(ImageCache.loadAnimation(1703960), true);
                pickupIcons[2] = new AnimationPlayer(ImageCache.loadAnimation(1638443), true);
                pickupIcons[3] = new AnimationPlayer(ImageCache.loadAnimation(1572883), true);
                pickupIcons[4] = new AnimationPlayer(ImageCache.loadAnimation(1638409), true);
                pickupIcons[5] = new AnimationPlayer(ImageCache.loadAnimation(1966121), true);
                pickupIcons[6] = new AnimationPlayer(ImageCache.loadAnimation(1966111), true);
                pickupIcons[7] = new AnimationPlayer(ImageCache.loadAnimation(1966113), true);
                pickupIcons[8] = new AnimationPlayer(ImageCache.loadAnimation(1966086), true);
                pickupIcons[9] = new AnimationPlayer(ImageCache.loadAnimation(1310754), true);
                pickupIcons[10] = new AnimationPlayer(ImageCache.loadAnimation(2031651), true);
                pickupIcons[11] = new AnimationPlayer(ImageCache.loadAnimation(1376262), true);
                pickupIcons[12] = new AnimationPlayer(ImageCache.loadAnimation(1966114), true);
                pickupIcons[13] = new AnimationPlayer(ImageCache.loadAnimation(1966112), true);
                pickupIcons[14] = new AnimationPlayer(ImageCache.loadAnimation(2031617), true);
                pickupIcons[15] = new AnimationPlayer(ImageCache.loadAnimation(1835021), true);
                pickupIcons[16] = new AnimationPlayer(ImageCache.loadAnimation(2031626), true);
                pickupIcons[17] = new AnimationPlayer(ImageCache.loadAnimation(2031616), true);
                pickupIcons[18] = new AnimationPlayer(ImageCache.loadAnimation(1966109), true);
                pickupIcons[19] = new AnimationPlayer(ImageCache.loadAnimation(1769491), true);
                pickupIcons[20] = new AnimationPlayer(ImageCache.loadAnimation(1966116), true);
                cannonSprite = new AnimationPlayer(ImageCache.loadAnimation(1769500), true);
            }
            break;
        case 4:
            // Five pickup slots and five effect slots. powerUpTaken has one flag per power-up kind,
            // 0 to 20.
            if (this.slotActive == null) {
                this.slotActive = new boolean[5];
                this.slotKind = new int[5];
                this.slotPos = new Point[5];
                this.slotVel = new Point[5];
                this.slotHit = new boolean[5];
                this.powerUpTaken = new boolean[21];
                // The points are created once and reused; spawnPickup and spawnEffect only
                // overwrite their fields.
                for (int i = 0; i < 5; i++) {
                    this.slotPos[i] = new Point();
                    this.slotVel[i] = new Point();
                }
                this.effectActive = new boolean[5];
                this.effectKind = new int[5];
                this.effectPos = new Point[5];
                this.effectVel = new Point[5];
                this.effectElapsed = new int[5];
                for (int i = 0; i < 5; i++) {
                    this.effectPos[i] = new Point();
                    this.effectVel[i] = new Point();
                }
            }
            break;
        case 6:
            // Names shown by applyPowerUp, indexed by kind. The string ids do not follow kind
            // order, so each index is set one by one.
            if (powerUpNames == null &&
                    (host.bonusMode || !host.firstLevel)) {
                powerUpNames = new String[21];
                this.powerUpNames[0] = Platform.getString(60);
                this.powerUpNames[1] = Platform.getString(61);
                this.powerUpNames[2] = Platform.getString(62);
                this.powerUpNames[3] = Platform.getString(63);
                this.powerUpNames[4] = Platform.getString(64);
                this.powerUpNames[5] = Platform.getString(67);
                this.powerUpNames[6] = Platform.getString(68);
                this.powerUpNames[7] = Platform.getString(66);
                this.powerUpNames[8] = Platform.getString(65);
                this.powerUpNames[9] = Platform.getString(69);
                this.powerUpNames[10] = Platform.getString(80);
                this.powerUpNames[11] = Platform.getString(70);
                this.powerUpNames[12] = Platform.getString(72);
                this.powerUpNames[13] = Platform.getString(73);
                this.powerUpNames[14] = Platform.getString(74);
                this.powerUpNames[15] = Platform.getString(71);
                this.powerUpNames[16] = Platform.getString(78);
                this.powerUpNames[17] = Platform.getString(79);
                this.powerUpNames[18] = Platform.getString(75);
                this.powerUpNames[19] = Platform.getString(77);
                this.powerUpNames[20] = Platform.getString(76);
            }
            break;
        case 7:
            // Loaded once; the status and level formats come from the same phase and resetBoard
            // formats them with the lives and the bonus stage.
            if (this.resultTexts == null) {
                this.resultTexts = new String[5];
                this.resultTexts[0] = Platform.getString(327689);
                this.resultTexts[1] = Platform.getString(327685);
                this.resultTexts[2] = Platform.getString(327686);
                this.resultTexts[3] = Platform.getString(327687);
                this.resultTexts[4] = Platform.getString(327688);
                this.statusFormat = Platform.getString(53);
                this.levelFormat = Platform.getString(54);
            }
            break;
        case 8:
            // startBoard copies resultSprites[2] as the counter in each item submenu, so this
            // phase must run before a stage that offers an item starts.
            if (resultSprites == null) {
                resultSprites = new AnimationPlayer[8];
                resultSprites[0] = new AnimationPlayer(ImageCache.loadAnimation(1900566), true);
                resultSprites[1] = new AnimationPlayer(ImageCache.loadAnimation(1769482), true);
                resultSprites[2] = new AnimationPlayer(ImageCache.loadAnimation(1441830), true);
                resultSprites[3] = new AnimationPlayer(ImageCache.loadAnimation(1572871), true);
                resultSprites[4] = new AnimationPlayer(ImageCache.loadAnimation(1835042), true);
                resultSprites[5] = new AnimationPlayer(ImageCache.loadAnimation(1835010), true);
                resultSprites[6] = new AnimationPlayer(ImageCache.loadAnimation(1441797), true);
                resultSprites[7] = new AnimationPlayer(ImageCache.loadAnimation(1900570), true);
                progressSprites = new AnimationPlayer[2];
                progressSprites[0] = new AnimationPlayer(ImageCache.loadAnimation(2031648), true);
                progressSprites[1] = new AnimationPlayer(ImageCache.loadAnimation(2031649), true);
            }
            break;
        case 9:
            // The item menu and end texts load under the same bonus-or-later condition as the
            // pickups.
            if (this.menu == null &&
                    (host.bonusMode || !host.firstLevel)) {
                this.menu = new Menu();
                this.menu.setLayout(3, Palette.itemTextIds.length, 3);
                itemNames = new String[Palette.itemTextIds.length];
                // Index 0 is skipped so itemNames lines up with item numbers, which start at 1;
                // itemNames[0] stays null.
                for (int i = 1; i < Palette.itemTextIds.length; i++) {
                    itemNames[i] = Platform.getString(Palette.itemTextIds[i]);
                }
                // Wrap width in pixels: screen width minus 10 minus two text lines. A 240 pixel
                // screen and a 12 pixel font give 206.
                int maxW = Platform.getWidth() - 10 - (this.textFont.getHeight() << 1);
                this.endTextFont = titleFont;
                this.endTexts = new String[6][];
                this.endTexts[0] = Menu.wrapText(Platform.getString(55), this.textFont, maxW);
                this.endTexts[1] = Menu.wrapText(Platform.getString(59), this.textFont, maxW);
                this.endTexts[2] = Menu.wrapText(Platform.getString(56), this.endTextFont, maxW);
                this.endTexts[3] = Menu.wrapText(Platform.getString(57), this.endTextFont, maxW);
                this.endTexts[4] = Menu.wrapText(Platform.getString(58), this.endTextFont, maxW);
                this.endTexts[5] = Menu.wrapText(Platform.getString(196623), this.endTextFont, maxW);
            }
            break;
        default:
            break;
        }

        // Phases from 10 on load the board of the current game type step by step.
        if (phase >= 10) {
            // Tile types other than 3 load the brick board: steps 0 to 4 load brick graphics, and
            // steps 10 to 16 build the layout.
            if (this.host.getTileInfo()[0] != 3) {
                Board tilemap = this.board;
                int step = phase - 10;
                // Step 0 releases the brick sprites; step 4 builds them again for the host's theme
                // and variant.
                if (step == 0) {
                    tilemap.releaseBrickSprites();
                } else if (step == 1 && tilemap.specialSprites == null) {
                    tilemap.specialSprites = new AnimationPlayer[Palette.specialCellIds.length][];
                    for (int i = 0; i < tilemap.specialSprites.length; ++i) {
                        tilemap.specialSprites[i] = new AnimationPlayer[Palette.specialCellIds[i].length];
                        for (int k = 0; k < tilemap.specialSprites[i].length; ++k) {
                            tilemap.specialSprites[i][k] = new AnimationPlayer(ImageCache.loadAnimation(Palette.specialCellIds[i][k], true), true);
                        }
                    }
                } else if (step == 2 && tilemap.hitFlashSprites == null) {
                    tilemap.hitFlashSprites = new AnimationPlayer[Palette.hitFlashIds.length];
                    for (int i = 0; i < tilemap.hitFlashSprites.length; ++i) {
                        tilemap.hitFlashSprites[i] = new AnimationPlayer(ImageCache.loadAnimation(Palette.hitFlashIds[i]), true);
                    }
                } else if (step == 3 && tilemap.icons == null && (tilemap.progress.bonusMode || !tilemap.progress.firstLevel)) {
                    tilemap.icons = new AnimationPlayer[7];
                    tilemap.icons[0] = new AnimationPlayer(ImageCache.loadAnimation(1507338, true), true);
                    tilemap.icons[1] = new AnimationPlayer(ImageCache.loadAnimation(1769506, true), true);
                    tilemap.icons[2] = new AnimationPlayer(ImageCache.loadAnimation(1507365, true), true);
                    tilemap.icons[3] = new AnimationPlayer(ImageCache.loadAnimation(1245221, true), false);
                    tilemap.icons[4] = new AnimationPlayer(ImageCache.loadAnimation(1441800, true), true);
                    tilemap.icons[5] = new AnimationPlayer(ImageCache.loadAnimation(1310743, true), true);
                    tilemap.icons[6] = new AnimationPlayer(ImageCache.loadAnimation(2162709, true), true);
                } else if (step == 4) {
                    // Indexes are colour 0 to 3, style 0 to 2 and state 0 to 3. update reads
                    // [colour][style][3] for break timers and [0][0][0] for fading rows.
                    tilemap.brickSprites = new AnimationPlayer[4][3][4];
                    int theme = tilemap.progress.getTheme();
                    int variant = tilemap.progress.getTileInfo()[3];
                    for (int i = 0; i < 4; ++i) {
                        for (int k = 0; k < 3; ++k) {
                            for (int p = 0; p < 4; ++p) {
                                tilemap.brickSprites[i][k][p] = new AnimationPlayer(ImageCache.loadAnimation(Palette.brickIds[theme][variant][i][k][p], true), false);
                            }
                        }
                    }
                }
                if (step >= 10) {
                    // Each part returns after its work, so one part runs per call. Parts 0 to 3
                    // must run in order: part 1 uses the pose from part 0, part 2 needs both, and
                    // part 3 loads objects with the pose and then drops both references.
                    SpriteLayout layout = tilemap.level;
                    int part = step - 10;
                    if (part == 0) {
                        layout.pose = new RenderContext2();
                        return;
                    }
                    if (part == 1) {
                        layout.animator = new Stage(12386313, layout.pose);
                        return;
                    }
                    if (part == 2) {
                        layout.tileSet = new SceneHeader(layout.owner.getTileInfo()[2], layout.pose, layout.animator);
                        return;
                    }
                    if (part == 3) {
                        new ObjectLoader(11862017, layout.pose);
                        layout.pose = null;
                        layout.animator = null;
                        return;
                    }
                    if (part == 4) {
                        // Marks which tileSet entries this stage uses: all of them when
                        // getTileArgs gives null, otherwise only the listed indexes. cellCount
                        // counts used entries that are not groups (kind 4). Example: kinds 2, 4,
                        // 3, 0 all used give 3; on type 4 the kind 3 entry is dropped too, leaving
                        // 2.
                        int tileType = layout.owner.getTileInfo()[0];
                        int[] tileArgs = layout.owner.getTileArgs();
                        SceneNode[] entries = layout.tileSet.entries;
                        layout.loaded = new boolean[entries.length];
                        if (tileArgs == null) {
                            for (int k = 0; k < layout.loaded.length; ++k) {
                                layout.loaded[k] = true;
                            }
                        } else {
                            for (int k = 0; k < tileArgs.length; ++k) {
                                layout.loaded[tileArgs[k]] = true;
                            }
                        }
                        layout.cellCount = 0;
                        for (int k = 0; k < layout.loaded.length; ++k) {
                            if (layout.loaded[k] && entries[k].kind != 4) {
                                layout.cellCount++;
                            }
                        }
                        // For game types 4 and 7, kind 3 entries are never loaded as rows. Part 5
                        // relies on loaded and cellCount agreeing exactly, because it sizes its
                        // arrays from cellCount and walks the loaded flags.
                        if (tileType == 4 || tileType == 7) {
                            for (int k = 0; k < layout.loaded.length; ++k) {
                                if (layout.loaded[k] && entries[k].kind == 3) {
                                    layout.loaded[k] = false;
                                    layout.cellCount--;
                                }
                            }
                        }
                        return;
                    }
                    if (part == 5) {
                        // Turns each used non-group entry, in entry order, into row k with
                        // rowData[k] holding its kind and style. Tile sizes come from whichever
                        // path, grid or sprite entry comes last: path rows keep the tile size,
                        // grid rows double the height and sprite rows double both. Text rows leave
                        // those sizes as they are.
                        layout.rowData = new int[layout.cellCount][2];
                        layout.cellIndex = new int[layout.cellCount][][];
                        layout.cellKinds = new int[layout.cellCount][];
                        layout.cellColors = new int[layout.cellCount][];
                        layout.gateCount = 0;
                        layout.breakableCount = 0;
                        SceneNode[] entries = layout.tileSet.entries;
                        int k = 0;
                        for (int p = 0; p < entries.length; ++p) {
                            SceneNode entry;
                            if (layout.loaded[p] && (entry = entries[p]).kind != 4) {
                                if (entry.kind == 2) {
                                    PathNode node = (PathNode) entry.value;
                                    layout.rowData[k][0] = 2;
                                    layout.rowData[k][1] = node.style;
                                    layout.fillIndex(k, node.cells, node.cols, node.rows);
                                    layout.fillTables(k, node.cells);
                                    layout.baseWidth = node.tileWidth;
                                    layout.baseHeight = node.tileHeight;
                                    layout.widthSpan = node.cols * node.tileWidth;
                                    layout.heightSpan = node.rows * node.tileHeight;
                                } else if (entry.kind == 3) {
                                    TextNode node = (TextNode) entry.value;
                                    layout.rowData[k][0] = 3;
                                    layout.rowData[k][1] = node.style;
                                    layout.fillIndex(k, node.cells, node.cols, node.rows);
                                    layout.fillTables(k, node.cells);
                                } else if (entry.kind == 1) {
                                    GridLoader node = (GridLoader) entry.value;
                                    layout.rowData[k][0] = 1;
                                    layout.rowData[k][1] = node.style;
                                    layout.fillIndex(k, node.cells, node.cols, node.rows);
                                    layout.fillTables(k, node.cells);
                                    layout.baseWidth = node.tileWidth;
                                    layout.baseHeight = node.tileHeight << 1;
                                    layout.widthSpan = node.cols * node.tileWidth;
                                    layout.heightSpan = node.rows * node.tileHeight;
                                } else if (entry.kind == 0) {
                                    SpriteNode node = (SpriteNode) entry.value;
                                    layout.rowData[k][0] = 0;
                                    layout.rowData[k][1] = node.style;
                                    layout.fillIndex(k, node.cells, node.cols, node.rows);
                                    layout.fillTables(k, node.cells);
                                    layout.baseWidth = node.tileWidth << 1;
                                    layout.baseHeight = node.tileHeight << 1;
                                    layout.widthSpan = node.cols * node.tileWidth;
                                    layout.heightSpan = node.rows * node.tileHeight;
                                }
                                ++k;
                            }
                        }
                        // Count the grouped records by kind, then collect them.
                        k = 0;
                        // Group entries bundle records of five kinds. The first pass counts each
                        // kind so the arrays get exact sizes, and the second pass fills them in
                        // the same order.
                        int p = 0;
                        int paletteCount = 0;
                        int frameCount = 0;
                        int imageCount = 0;
                        entries = layout.tileSet.entries;
                        for (int m = 0; m < entries.length; ++m) {
                            if (layout.loaded[m]) {
                                SceneNode node = entries[m];
                                if (node.kind == 4) {
                                    TaggedUnion[] t = ((GroupNode) node.value).records;
                                    for (int j = 0; j < t.length; ++j) {
                                        int kind;
                                        if ((kind = t[j].kind) == 0) {
                                            ++k;
                                        } else if (kind == 1) {
                                            ++p;
                                        } else if (kind == 2) {
                                            ++paletteCount;
                                        } else if (kind == 3) {
                                            ++frameCount;
                                        } else if (kind == 4) {
                                            ++imageCount;
                                        }
                                    }
                                }
                            }
                        }
                        layout.sprites = new SpriteData[k];
                        layout.layouts = new PositionRecord[p];
                        layout.palettes = new ColorTable[paletteCount];
                        layout.frames = new SectionTable[frameCount];
                        layout.images = new ImageTable[imageCount];
                        k = 0;
                        p = 0;
                        paletteCount = 0;
                        frameCount = 0;
                        imageCount = 0;
                        for (int m = 0; m < entries.length; ++m) {
                            if (layout.loaded[m]) {
                                SceneNode node = entries[m];
                                if (node.kind == 4) {
                                    TaggedUnion[] t = ((GroupNode) node.value).records;
                                    for (int j = 0; j < t.length; ++j) {
                                        int kind;
                                        if ((kind = t[j].kind) == 0) {
                                            layout.sprites[k++] = (SpriteData) t[j].value;
                                        } else if (kind == 1) {
                                            layout.layouts[p++] = (PositionRecord) t[j].value;
                                        } else if (kind == 2) {
                                            layout.palettes[paletteCount++] = (ColorTable) t[j].value;
                                        } else if (kind == 3) {
                                            layout.frames[frameCount++] = (SectionTable) t[j].value;
                                        } else if (kind == 4) {
                                            layout.images[imageCount++] = (ImageTable) t[j].value;
                                        }
                                    }
                                }
                            }
                        }
                        // Remap each image reference to the index among the loaded rows.
                        layout.done = new boolean[layout.images.length];
                        SceneNode[] nodes = layout.tileSet.entries;
                        for (int m = 0; m < layout.images.length; ++m) {
                            byte entry = layout.images[m].refId;
                            // References to entries that are not loaded keep their raw entry
                            // index, and their done flag stays false. startBoard creates a
                            // switch, and sets a row flag, only for records whose done flag is
                            // true.
                            if (layout.loaded[entry]) {
                                layout.done[m] = true;
                                // Every unused or group entry before refId moves the row index
                                // down by one. Example: refId 5, with entry 1 a group and entry 3
                                // unused, becomes row 3.
                                for (int j = 0; j < layout.images[m].refId; ++j) {
                                    SceneNode node = nodes[j];
                                    if (!layout.loaded[j] || node.kind == 4) {
                                        entry--;
                                    }
                                }
                                layout.images[m].refId = entry;
                            }
                        }
                        return;
                    }
                    if (part == 6) {
                        // counters[kind] is the drop weight of power-up kind `kind`. The header
                        // words are not copied in numeric order. Slot 4 takes headerWord10, words
                        // 5 to 9 fill slots 5 to 9, and slots 10 to 20 take words 11 to 21.
                        layout.counters[0] = layout.tileSet.headerWord1;
                        layout.counters[1] = layout.tileSet.headerWord2;
                        layout.counters[2] = layout.tileSet.headerWord3;
                        layout.counters[3] = layout.tileSet.headerWord4;
                        layout.counters[4] = layout.tileSet.headerWord10;
                        layout.counters[5] = layout.tileSet.headerWord5;
                        layout.counters[6] = layout.tileSet.headerWord6;
                        layout.counters[7] = layout.tileSet.headerWord7;
                        layout.counters[8] = layout.tileSet.headerWord8;
                        layout.counters[9] = layout.tileSet.headerWord9;
                        layout.counters[10] = layout.tileSet.headerWord11;
                        layout.counters[11] = layout.tileSet.headerWord12;
                        layout.counters[12] = layout.tileSet.headerWord13;
                        layout.counters[13] = layout.tileSet.headerWord14;
                        layout.counters[14] = layout.tileSet.headerWord15;
                        layout.counters[15] = layout.tileSet.headerWord16;
                        layout.counters[16] = layout.tileSet.headerWord17;
                        layout.counters[17] = layout.tileSet.headerWord18;
                        layout.counters[18] = layout.tileSet.headerWord19;
                        layout.counters[19] = layout.tileSet.headerWord20;
                        layout.counters[20] = layout.tileSet.headerWord21;
                    }
                }
                return;
            }
            // Tile type 3 builds only the formation's tables, and only at phase 10.
            SpriteController controller = this.formation;
            if (phase - 10 == 0) {
                // Up to 50 slots of five ints. slotCount comes from the tile info, and anims gets
                // one extra entry that startBoard sets to sequence 12.
                controller.slots = new int[50][5];
                controller.slotCount = controller.host.getTileInfo()[2];
                controller.anims = new AnimationPlayer[controller.slotCount + 1];
                int[] ids = {2097165, 2097165, 2097158, 1310762, 2097163, 2097160, 2097156, 1769503, 2097162, 2097161,
                        2097164, 1703955, -1};
                for (int i = 0; i < controller.slotCount + 1; ++i) {
                    controller.anims[i] = new AnimationPlayer(ImageCache.loadAnimations(ids), true);
                }
                // The cell size is measured on sequence 7, then the sequence the animation had
                // before is put back.
                int frame = controller.anims[0].getSequenceIndex();
                controller.anims[0].setSequence(7, -2, true);
                controller.cellWidth = controller.anims[0].getFrameWidth() << 12;
                controller.cellHeight = controller.anims[0].getFrameHeight() << 12;
                controller.anims[0].setSequence(frame, -2, true);
            }
        }
    }

    /**
     * Builds the playfield for boardMode the first time after loading; later calls only switch the
     * mode, clear input and reset frame timing. After building it calls resetBoard, clears the
     * round flags, sets the clock for types 4 and 7 and prepares the item menu. It needs
     * loadStage's tables: brick sprites and icons for mode 0, slots and anims for mode 1, and
     * resultSprites, menu and itemNames when the stage offers an item.
     */
    public final void startBoard(int boardMode) {
        this.mode = boardMode;
        if (!this.boardReady) {
            this.gameType = this.host.getTileInfo()[0];
            if (this.mode == 0) {
                Board tilemap = this.board;
                int cellCount = tilemap.level.cellCount;
                // One Actor and two timers per cell, row by row, in the same shape as cellKinds.
                tilemap.bricks = new Actor[cellCount][];
                tilemap.hitTimers = new int[cellCount][];
                tilemap.breakTimers = new int[cellCount][];
                for (int row = 0; row < cellCount; ++row) {
                    int length = tilemap.level.cellKinds[row].length;
                    tilemap.bricks[row] = new Actor[length];
                    tilemap.hitTimers[row] = new int[length];
                    tilemap.breakTimers[row] = new int[length];
                    int[][] layoutData = tilemap.level.cellIndex[row];
                    int layer = tilemap.level.getStyle(row);
                    int imgWidth = tilemap.level.getPixelWidth(layer);
                    int imgHeight = tilemap.level.getPixelHeight(layer);
                    for (int k = 0; k < length; ++k) {
                        // Multiplication binds before the shift, so a cell in column 3 with 16
                        // pixel tiles sits at 48 pixels, 196608 in fixed point; each brick is one
                        // tile in size.
                        tilemap.bricks[row][k] = new Actor(new Point(layoutData[k][0] * imgWidth << 12, layoutData[k][1] * imgHeight << 12), new Point(0, 0), new Point(imgWidth << 12, imgHeight << 12));
                    }
                }
                // Rewinds every brick animation so the board starts on frame 0.
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        for (int k = 0; k < 4; ++k) {
                            tilemap.brickSprites[i][j][k].seekFrame(0);
                        }
                    }
                }
                tilemap.bricksLeft = tilemap.level.breakableCount;
                tilemap.gatesLeft = tilemap.level.gateCount;
                // gateThreshold is a percentage of the starting bricksLeft. Example: 40 bricks and
                // 25 % give 10.
                tilemap.gateThreshold = tilemap.bricksLeft * tilemap.progress.getGatePercent() / 100;
                SpriteData[] spawns = tilemap.level.sprites;
                PositionRecord[] attractors = tilemap.level.layouts;
                ColorTable[] repellers = tilemap.level.palettes;
                ImageTable[] images = tilemap.level.images;
                // Attractors come first with kind 0, then repellers with kind 1; their range is in
                // cell widths and their strength in pixels, both moved into fixed point.
                tilemap.bumpers = new Scroller[attractors.length + repellers.length];
                int nodeIdx = 0;
                for (int n = 0; n < attractors.length; ++n) {
                    byte[] cells = attractors[n].cells;
                    tilemap.bumpers[nodeIdx] = new Scroller(new Point(cells[0] * tilemap.level.getPixelWidth(0) << 12, cells[1] * tilemap.level.getPixelHeight(0) << 12), attractors[n].range * tilemap.level.getPixelWidth(0) << 12, attractors[n].accel << 12, 0);
                    ++nodeIdx;
                }
                for (int n = 0; n < repellers.length; ++n) {
                    byte[] cells = repellers[n].cells;
                    tilemap.bumpers[nodeIdx] = new Scroller(new Point(cells[0] * tilemap.level.getPixelWidth(0) << 12, cells[1] * tilemap.level.getPixelHeight(0) << 12), repellers[n].range * tilemap.level.getPixelWidth(0) << 12, repellers[n].accel << 12, 1);
                    ++nodeIdx;
                }
                // Only image records whose done flag is set get a switch Actor, sized from
                // icons[2]; the other entries stay null.
                tilemap.switches = new Actor[images.length];
                int baseWidth = tilemap.level.getPixelWidth(0);
                int baseHeight = tilemap.level.getPixelHeight(0);
                boolean[] activeFlags = tilemap.level.done;
                for (int n = 0; n < tilemap.switches.length; ++n) {
                    if (activeFlags[n]) {
                        byte[] cells = images[n].cells;
                        tilemap.switches[n] = new Actor(new Point(cells[0] * baseWidth << 12, cells[1] * baseHeight << 12), new Point(0, 0),
                                new Point(tilemap.icons[2].getFrameWidth() << 12, tilemap.icons[2].getFrameHeight() << 12));
                    }
                }
                // Every row starts active; a row that a switch points at then takes that switch's
                // active flag, so it can start hidden.
                tilemap.active = new boolean[cellCount];
                for (int k = 0; k < tilemap.active.length; ++k) {
                    tilemap.active[k] = true;
                }
                for (int k = 0; k < images.length; ++k) {
                    if (activeFlags[k]) {
                        tilemap.active[images[k].refId] = images[k].active;
                    }
                }
                tilemap.pressedSwitch = -1;
                tilemap.fadingRow = -1;
                // One portal per sprite record, starting empty with zero timers and speeds.
                tilemap.portals = new Point[spawns.length];
                tilemap.portalHolding = new boolean[spawns.length];
                tilemap.portalTimers = new int[spawns.length];
                tilemap.portalSpeeds = new int[spawns.length];
                for (int k = 0; k < spawns.length; ++k) {
                    byte[] cells = spawns[k].cells;
                    tilemap.portals[k] = new Point(cells[0] * tilemap.level.getPixelWidth(0) << 12, cells[1] * tilemap.level.getPixelHeight(0) << 12);
                    tilemap.portalHolding[k] = false;
                    tilemap.portalTimers[k] = 0;
                    tilemap.portalSpeeds[k] = 0;
                }
                tilemap.idleTicks = 0;
                this.worldWidth = this.board.level.widthSpan << 12;
                // The whole sum is shifted: a 160 pixel span and 8 pixel rows give a world 248
                // pixels high.
                this.worldHeight = this.board.level.heightSpan + 11 * this.board.level.getPixelHeight(0) << 12;
            } else if (this.mode == 1) {
                // Formation: slot 0 is the core, type 0 with health 2 at column 0, row 0; every
                // other slot gets health 4.
                SpriteController controller = this.formation;
                controller.defeated = false;
                controller.slotCount = controller.host.getTileInfo()[2];
                controller.lastHit = -1;
                controller.slots[0][0] = 0;
                controller.slots[0][3] = 2;
                for (int i = 0; i < controller.slotCount; ++i) {
                    controller.slots[i][1] = 0;
                    controller.slots[i][2] = 0;
                }
                controller.minCol = 0;
                controller.maxCol = 0;
                controller.minRow = 0;
                controller.maxRow = 0;
                // Slots other than the core form a left half and its mirror; an odd count adds one
                // type 2 slot right below the core. Example: 8 slots give 7 branches, slot 1 below
                // the core and three slots per side.
                int branches = controller.slotCount - 1;
                boolean hasExtra = branches % 2 != 0;
                int nextSlot = 1;
                if (hasExtra) {
                    controller.slots[1][0] = 2;
                    controller.slots[1][3] = 4;
                    controller.slots[1][1] = 0;
                    controller.slots[1][2] = 1;
                    controller.maxRow = 1;
                    nextSlot++;
                }
                int halfSlots = branches / 2;
                int branchStart = nextSlot;
                // The first position is one column left of a random slot placed so far. Each pass
                // stores the position found by the previous pass, then searches the next one.
                int start = GameProgress.randomIndex(nextSlot);
                int lastCol = controller.slots[start][1] - 1;
                int lastRow = controller.slots[start][2];
                int mainCount = 0;
                int theme = controller.host.getTheme();
                // mainPlace is the number of type 2 slots in this half, taken from the theme's
                // ratio. Example: 6 half slots and a ratio of 1 to 2 give 2 of type 2 and 4 of
                // type 1.
                int mainPlace = halfSlots * Palette.themeRatios[theme][0] / (Palette.themeRatios[theme][0] + Palette.themeRatios[theme][1]);
                int miniPlace = halfSlots - mainPlace;
                // Build one half of the formation, each slot next to an already placed one.
                int placed = 0;
                place:
                while (placed < halfSlots) {
                    // Type 1 is favoured; once the type 2 quota is met only type 1 comes, and once
                    // the type 1 quota is met only type 2.
                    int type = GameProgress.randomIndex(100) < 70 ? 1 : 2;
                    if (mainCount == mainPlace) {
                        type = 1;
                    } else if (placed - mainCount >= miniPlace) {
                        type = 2;
                    }
                    if (type == 2) {
                        ++mainCount;
                    }
                    controller.slots[nextSlot][0] = type;
                    controller.slots[nextSlot][3] = 4;
                    controller.slots[nextSlot][1] = lastCol;
                    controller.slots[nextSlot][2] = lastRow;
                    nextSlot++;
                    while (true) {
                        // Tries a random parent and a step left, up or down until the cell is
                        // free, off the centre column and inside the row limit; a row step cancels
                        // the column step, so columns only move left and stay negative.
                        int parent = GameProgress.randomIndex(nextSlot);
                        int baseCol = controller.slots[parent][1];
                        int baseRow = controller.slots[parent][2];
                        int dcol = GameProgress.randomIndex(100) > 60 ? 0 : 1;
                        int drow = GameProgress.randomIndex(3) - 1;
                        if (drow != 0) {
                            dcol = 0;
                        }
                        int newCol = baseCol - dcol;
                        int newRow = baseRow - drow;
                        if (newCol != 0) {
                            controller.slotCount = controller.host.getTileInfo()[2];
                            boolean occupied = false;
                            for (int check = 0; check < controller.slotCount; ++check) {
                                if (newCol == controller.slots[check][1] && newRow == controller.slots[check][2]) {
                                    occupied = true;
                                    break;
                                }
                            }
                            // Once the rows in use span 2 (three rows), a new slot must stay
                            // within them. So the formation never grows past three rows. minRow
                            // holds the smallest row and maxRow the largest.
                            if (!occupied && (controller.maxRow - controller.minRow != 2
                                    || newRow <= controller.maxRow && newRow >= controller.minRow)) {
                                lastCol = newCol;
                                lastRow = newRow;
                                if (newRow < controller.minRow) {
                                    controller.minRow = lastRow;
                                }
                                if (lastRow > controller.maxRow) {
                                    controller.maxRow = lastRow;
                                }
                                placed++;
                                continue place;
                            }
                        }
                    }
                }
                // Mirror the half onto the other side.
                int srcIdx = branchStart;
                for (int destIdx = nextSlot; destIdx < controller.slotCount; ++destIdx) {
                    controller.slots[destIdx][0] = controller.slots[srcIdx][0];
                    controller.slots[destIdx][3] = controller.slots[srcIdx][3];
                    controller.slots[destIdx][1] = -controller.slots[srcIdx][1];
                    controller.slots[destIdx][2] = controller.slots[srcIdx][2];
                    srcIdx++;
                }
                for (int r = 1; r < controller.slotCount; ++r) {
                    // Drop timers start at 7000 plus a random offset, so the first drops, which
                    // come once a timer passes 14000, are staggered.
                    controller.slots[r][4] = 7000 + GameProgress.randomIndex(7000);
                    int slotCol = controller.slots[r][1];
                    int slotRow = controller.slots[r][2];
                    if (slotCol < controller.minCol) {
                        controller.minCol = slotCol;
                    } else if (slotCol > controller.maxCol) {
                        controller.maxCol = slotCol;
                    }
                    if (slotRow < controller.minRow) {
                        controller.minRow = slotRow;
                    } else if (slotRow > controller.maxRow) {
                        controller.maxRow = slotRow;
                    }
                    // The sequence index is type times 4 plus health minus 1, so a type 1 slot at
                    // health 4 uses 7. Seeking the last frame shows the settled state.
                    controller.anims[r].setSequence((controller.slots[r][0] << 2) + controller.slots[r][3] - 1, -2, true);
                    controller.anims[r].seekFrame(controller.anims[r].getFrameCount() - 1);
                }
                controller.anims[controller.slotCount].setSequence(12, -2, true);
                // The width covers the column span plus one cell on each side, but at least 4
                // cells. Example: columns -3 to 3 give 9 cells.
                controller.areaWidth = Math.max(4, controller.maxCol - controller.minCol + 1 + 2) * controller.cellWidth;
                controller.areaHeight = Math.max(Platform.getHeight() << 12, 5 * controller.cellHeight);
                int centerX = controller.areaWidth >> 1;
                // Puts the centre of row minRow one and a half cells below the top; with minRow
                // -1, row 0's centre sits 2.5 cells down.
                int topY = (-controller.minRow + 1) * controller.cellHeight + (controller.cellHeight >> 1);
                // All sprites start with the same random drift, scaled by the cell size in pixels.
                int randAngle = GameProgress.randomIndex(65280);
                int ux = ImageCache.cos(randAngle) * (controller.cellWidth >> 12);
                int uy = ImageCache.sin(randAngle) * (controller.cellHeight >> 12);
                Point vector = new Point(ux, uy);
                controller.sprites = new Actor[controller.slotCount];
                for (int i = 0; i < controller.slotCount; ++i) {
                    int w = controller.anims[i].getFrameWidth() << 12;
                    int h = controller.anims[i].getFrameHeight() << 12;
                    int px = centerX + controller.slots[i][1] * controller.cellWidth - (w >> 1);
                    int py = topY + controller.slots[i][2] * controller.cellHeight - (h >> 1);
                    controller.sprites[i] = new Actor(new Point(px, py), vector, new Point(w, h));
                }
                this.worldWidth = this.formation.areaWidth;
                this.worldHeight = this.formation.areaHeight;
            }
            // resetBoard clears laserTimer through clearPowerUps, so the type 7 laser set below
            // only holds because it comes after this call.
            this.resetBoard();
            this.roundScore = 0;
            this.boardReady = true;
            this.roundOver = false;
            this.showingResults = false;
            this.gameEnding = false;
            this.itemMenuOpen = false;
            this.ballLost = false;
            this.markerBlinkTimer = 0;
            if (this.gameType == 4) {
                this.timeLeft = 60000;
            } else if (this.gameType == 7) {
                this.timeLeft = 30000;
                // This laser time is far longer than the 30000 ms limit, so the laser stays on for
                // the whole round.
                this.laserTimer = 3600000;
            }
            int item;
            // A stage carrying an item that is not yet collected offers the item menu at the
            // end. The count includes this new one.
            if ((item = this.host.getTileInfo()[4]) > 0 &&
                    !this.host.collected[item]) {
                this.newItem = item;
                int found = 0;
                // Menu and item indexes start at 1. Index 0 of itemTextIds is never used.
                for (int i = 1; i < Palette.itemTextIds.length; ++i) {
                    if (this.host.collected[i] || i == this.newItem) {
                        ++found;
                    }
                }
                // The heading counts collected items plus the new one over the total. With 3
                // collected, a new item and 11 text ids it reads (4/10).
                String header = new StringBuffer().append(Platform.getString(262152)).append(" (").append(found).append("/").append(Palette.itemTextIds.length - 1).append(")").toString();
                for (int i = 1; i < Palette.itemTextIds.length; ++i) {
                    // Items not yet collected are cleared from the menu. Collected ones get a
                    // submenu, and only the new item's counter keeps animating.
                    if (!this.host.collected[i] && i != this.newItem) {
                        this.menu.clearItem(i);
                    } else {
                        // Each submenu shows the item's name under the heading and a counter
                        // copied from the result sprites; counters of older items are frozen on
                        // sequence 0.
                        Menu submenu = new Menu();
                        submenu.setLayout(1, 1, 3);
                        submenu.setStyle(6);
                        submenu.setFonts(this.textFont, this.titleFont, null, null);
                        submenu.softKeys[0] = 1;
                        AnimationPlayer counter = resultSprites[2].copy();
                        if (i != this.newItem) {
                            counter.setSequence(0, 1, true);
                            counter.freeze();
                        }
                        submenu.setTitle(header, counter, 1);
                        submenu.addItem(0, 1, this.itemNames[i], (AnimationPlayer) null, 0);
                        // An entry that is already filled is cleared before it becomes a type 7
                        // submenu entry.
                        if (this.menu.itemTypes[i] != -1) {
                            this.menu.clearItem(i);
                        }
                        this.menu.itemTypes[i] = 7;
                        this.menu.subMenus[i] = submenu;
                    }
                }
                this.menu.select(this.newItem);
                this.layoutMenu();
            } else {
                this.newItem = 0;
            }
            // The hints come up 1000 ms after the start.
            this.startDelay = 1000;
        }
        // Runs on every call, also when the board already exists, so a resumed round starts with
        // no stale keys and no large frame time.
        this.clearInput();
        Globals.instance.resetFrameTimes();
    }

    /**
     * Stores the size and sets the paddle's collision box to the current frame of the matching
     * sprite, in fixed point; the position is kept, so the paddle grows or shrinks around its
     * centre.
     */
    private void setPaddleSize(int size) {
        paddleSize = size;
        int width = paddleSprites[paddleColor][paddleSize].getCurrentFrame().width;
        int height = paddleSprites[paddleColor][paddleSize].getCurrentFrame().height;
        paddle.size.set(width << 12, height << 12);
    }

    /**
     * Puts a new ball on the paddle and resets everything tied to one life: paddle size, colour
     * and place, touch targets, force fields, ball and catch state, extra balls, effects, pickups,
     * power-ups, camera, message and banked physics time. startBoard calls it for a new board, and
     * update calls it after a lost ball when lives remain.
     */
    private void resetBoard() {
        paddleSize = 2;
        int[] colors = host.getColors();
        // Maps the host's first colour onto one of the seven paddle colour rows; any colour not
        // listed uses row 0.
        if (colors[0] == 16751365 || colors[0] == 4134657 || colors[0] == 3409153 || colors[0] == 279893) {
            paddleColor = 4;
        } else if (colors[0] == 16763397) {
            paddleColor = 3;
        } else if (colors[0] == 16776453) {
            paddleColor = 6;
        } else if (colors[0] == 3186944 || colors[0] == 210976) {
            paddleColor = 2;
        } else if (colors[0] == 2334719) {
            paddleColor = 1;
        } else if (colors[0] == 669400 || colors[0] == 1310779) {
            paddleColor = 0;
        } else if (colors[0] == 7864472 || colors[0] == 3342367) {
            paddleColor = 5;
        } else {
            paddleColor = 0;
        }
        Frame frame = paddleSprites[paddleColor][paddleSize].getCurrentFrame();
        int width = frame.width;
        int height = paddleSprites[paddleColor][paddleSize].getCurrentFrame().height;
        int x = worldWidth >> 1;
        // Paddle radius of 53 pixels in fixed point.
        int radius = 53 << 12;
        int sizeH = height << 12;
        int sizeW = width << 12;
        // (20 - height/2) is shifted as a whole, so an 8 pixel high paddle is centred 16 pixels
        // above the world bottom.
        int y = worldHeight - (20 - (height >> 1) << 12);
        paddle.state = 3;
        paddle.pos.set(x, y);
        paddle.lastPos.set(x, y);
        paddle.vel.set(0, 0);
        paddle.size.set(sizeW, sizeH);
        paddle.radius = radius;
        paddle.reset();
        // The touch target starts at mid screen and at the world centre; touchStripHeight also
        // sets the camera's lower limit.
        paddleTargetOffset = Platform.getWidth() / 2;
        touchStripHeight = touchHandle.getFrameHeight();
        paddleTargetX = worldWidth >> 1 >> 12;
        touchFire = false;
        touchHeld = false;
        // The force field pushes balls away within 5 cells of the paddle. The homing pull reaches
        // 30 cells around homingTarget.
        paddleRepeller.init(paddle.pos, level.getPixelHeight(0) * 5 << 12, 5000 << 12, 1);
        homingTarget.set(0, 0);
        homingAttractor.init(homingTarget, level.getPixelHeight(0) * 30 << 12, 5000 << 12, 0);
        // Half the ball frame height in whole pixels, then fixed point; a 7 pixel frame gives a 3
        // pixel radius.
        int ballRadius = ballSprites[0].getFrameHeight() >> 1 << 12;
        // The ball rests on the paddle: its centre is half a paddle height plus its radius above
        // the paddle centre, with zero velocity until launch.
        ball.init(paddle.pos.x, paddle.pos.y - paddle.size.y / 2 - ballRadius, 0, 0, ballRadius);
        ball.active = true;
        ballOnPaddle = true;
        ballCatchSlot = -1;
        for (int i = 0; i < extraCatchSlots.length; i++) {
            extraCatchSlots[i] = -1;
        }
        ballCaught = false;
        for (int i = 0; i < 10; i++) {
            extraBallActive[i] = false;
        }
        for (int i = 0; i < 5; i++) {
            effectActive[i] = false;
            effectKind[i] = 0;
            effectElapsed[i] = 0;
        }
        effectIndex = 0;
        outroTimer = 0;
        int maxX = worldWidth - (Platform.getWidth() << 12);
        int maxY = worldHeight - (Platform.getHeight() << 12);
        // The camera starts in proportion to the ball: a ball a quarter of the way across puts
        // cameraX a quarter of the way to maxX.
        cameraX = FixedMath.div(FixedMath.mul(maxX, ball.pos.x), worldWidth);
        cameraY = FixedMath.div(FixedMath.mul(maxY, ball.pos.y), worldHeight);
        for (int i = 0; i < 21; i++) {
            powerUpTaken[i] = false;
        }
        for (int i = 0; i < 5; i++) {
            slotHit[i] = false;
            slotActive[i] = false;
        }
        clearPowerUps();
        // 600 is the resting value, so no flash shows at the start.
        flashTimer = 600;
        statusText = Platform.format(statusFormat, new String[]{Integer.toString(host.getLives())});
        // update calls this while ballLost is still true, so after a lost ball the lives line
        // shows instead of the bonus level banner.
        if (host.bonusMode && !ballLost) {
            showMessage(Platform.format(levelFormat, new String[]{Integer.toString(host.bonusStage + 1)}));
            restoreStatus = true;
        } else {
            showMessage(statusText);
            restoreStatus = false;
        }
        // Drops banked physics time so the new ball gets no catch-up tick.
        stepAccumulator = 0;
        cameraTarget.set(0, 0);
        cameraLead.set(0, 0);
    }

    /**
     * Ends every timed power-up. Softening and hardening are undone before their timers are
     * zeroed, since once the timers read 0 nothing marks the bricks as changed. powerUpTaken is
     * left as it is.
     */
    private void clearPowerUps() {
        slowMotionTimer = 0;
        fireTimer = 0;
        fireTick = 0;
        if (brickSoftenTimer > 0) {
            restoreSoftenedBricks();
        }
        brickSoftenTimer = 0;
        if (brickHardenTimer > 0) {
            restoreHardenedBricks();
        }
        brickHardenTimer = 0;
        laserTimer = 0;
        fastBallTimer = 0;
        slowPaddleTimer = 0;
        stripesTimer = 0;
        paddleFreezeTimer = 0;
        forceBallLoss = false;
        paddleDash = 0;
        magnetTimer = 0;
        homingTimer = 0;
        explosiveTimer = 0;
        aimGuideTimer = 0;
        paddleHitTimer = 0;
        paddleResizeIndex = -1;
    }

    /**
     * Undoes softening from savedBrickStates: cells saved as 4, 2, 1 or 0 get their old state back
     * unless destroyed since (-1). Example: saved 2 and now 3 goes back to 2; saved 1 and now -1
     * stays destroyed. The timer is zeroed first so later checks see softening as over.
     */
    private void restoreSoftenedBricks() {
        brickSoftenTimer = 0;
        int rows = level.cellCount;
        for (int row = 0; row < rows; row++) {
            int[] cells = level.cellKinds[row];
            for (int col = 0; col < cells.length; col++) {
                if ((savedBrickStates[row][col] == 4 || savedBrickStates[row][col] == 2 || savedBrickStates[row][col] == 1
                        || savedBrickStates[row][col] == 0) && cells[col] != -1) {
                    cells[col] = savedBrickStates[row][col];
                }
            }
        }
    }

    /**
     * Undoes hardening: cells saved as 3, 2, 1, 0 or 5, which were all turned into 4, get their
     * old state back unless destroyed. Cells saved as 4 were not changed and are skipped.
     */
    private void restoreHardenedBricks() {
        brickHardenTimer = 0;
        int rows = level.cellCount;
        for (int row = 0; row < rows; row++) {
            int[] cells = level.cellKinds[row];
            for (int col = 0; col < cells.length; col++) {
                if ((savedBrickStates[row][col] == 3 || savedBrickStates[row][col] == 2 || savedBrickStates[row][col] == 1
                        || savedBrickStates[row][col] == 0 || savedBrickStates[row][col] == 5) && cells[col] != -1) {
                    cells[col] = savedBrickStates[row][col];
                }
            }
        }
    }

    /**
     * Handles portals, switches, bumper pushes and the armed blast for one frame. In mode 0 each
     * ball in play is pushed and may toggle a switch, and a free ball can be caught by a portal; a
     * fire press then releases every held ball. update calls it after the physics ticks, with the
     * slowed step in mode 0 and real time in mode 1.
     */
    private void updateCatch(int step) {
        if (mode == 0) {
            board.pushActor(ball, step);
            board.toggleSwitch(ball);
            for (int i = 0; i < 10; i++) {
                if (extraBallActive[i]) {
                    board.pushActor(extraBalls[i], step);
                    board.toggleSwitch(extraBalls[i]);
                    // Only a caught extra ball sets ballCaught. -1 in a
                    // catch slot means that ball is not held.
                    if (extraCatchSlots[i] == -1) {
                        extraCatchSlots[i] = board.catchInPortal(extraBalls[i]);
                        ballCaught |= extraCatchSlots[i] != -1;
                    }
                }
            }
            // The main ball sets ballCaught whenever a portal takes it.
            if (ballCatchSlot == -1) {
                ballCatchSlot = board.catchInPortal(ball);
                if (ballCatchSlot != -1) {
                    ballCaught = true;
                }
            }
        }
        if (ballCaught) {
            board.idleTicks = 0;
            // Held balls keep the direction releaseFromPortal gives them; normalising and scaling
            // set only the speed, 300 or 190 pixels per second.
            if ((inputFlags & 0x10) != 0 || touchFire) {
                if (mode == 0) {
                    if (ballCatchSlot > -1) {
                        board.releaseFromPortal(ball, ballCatchSlot);
                        ball.vel.normalize();
                        if (fastBallTimer > 0) {
                            ball.vel.scale(300 << 12);
                        } else {
                            ball.vel.scale(190 << 12);
                        }
                        touchFire = false;
                    }
                    for (int i = 0; i < 10; i++) {
                        if (extraBallActive[i] && extraCatchSlots[i] > -1) {
                            board.releaseFromPortal(extraBalls[i], extraCatchSlots[i]);
                            extraBalls[i].vel.normalize();
                            if (fastBallTimer > 0) {
                                extraBalls[i].vel.scale(300 << 12);
                            } else {
                                extraBalls[i].vel.scale(190 << 12);
                            }
                            touchFire = false;
                        }
                    }
                }
                // After a fire press every catch record is cleared, in mode 1 as well.
                ballCatchSlot = -1;
                ballCaught = false;
                for (int i = 0; i < 10; i++) {
                    extraCatchSlots[i] = -1;
                }
            }
        }
        // powerUpTaken[0] arms a single blast with a radius of six cells at the ball. The next fire
        // press while the ball is in flight sets it off.
        if (powerUpTaken[0] && !ballOnPaddle && ((inputFlags & 0x10) != 0 || touchFire)) {
            spawnEffect(1, ball.pos.x, ball.pos.y, 0, 0);
            blastActor.init(ball.pos.x, ball.pos.y, 0, 0, level.getPixelWidth(0) * 6 << 12);
            if (mode == 0) {
                board.tryHitTargets(blastActor, 1);
            } else if (mode == 1) {
                // In mode 1 the blast probe goes through updateAll the same way a ball does.
                formation.updateAll(blastActor);
            }
            powerUpTaken[0] = false;
            touchFire = false;
        }
    }

    /**
     * Advances one frame. Returns 0 to keep going, 1 to leave or when the item menu finishes, 2
     * to end the session, and 3 when the campaign ends outside bonus mode.
     */
    public final int update(int frame) {
        // Real milliseconds of the last frame from the global timer.
        int delta = Globals.instance.getLastFrameTime();
        frameDone = false;
        // Touch fire becomes the fire bit, so the later checks all look at one flag; touchFire
        // stays false for the rest of this call.
        if (touchFire) {
            inputFlags |= 0x10;
            touchFire = false;
        }
        // Command 9 leaves at once, before any time is spent.
        if (this.command == 9) {
            return 1;
        }
        frameAccumulator += delta;
        // Frames shorter than 16 ms only bank their time. Input is not cleared on this path, so a
        // press made now still counts on the next processed frame.
        if (frameAccumulator < 16) {
            frameDone = true;
            return 0;
        }
        int elapsed;
        // Caps a long pause at 250 ms so one frame cannot move things far; the rest is lost when
        // the accumulator resets.
        if ((elapsed = frameAccumulator) > 250) {
            elapsed = 250;
        }
        frameAccumulator = 0;
        // While a cheat power-up is being picked, the accumulated time is thrown away.
        if (this.cheatKeys && cheatPowerUp >= 0) {
            frameDone = true;
            return 0;
        }
        boolean hintShown = false;
        // A ball waiting on the paddle never counts as idle.
        if (ballOnPaddle) {
            board.idleTicks = 0;
        }
        // The hints run only on the frame startDelay crosses zero; after that it stays at or below
        // zero and this block is skipped.
        if (startDelay > 0) {
            startDelay -= elapsed;
            if (startDelay <= 0) {
                if (mode == 0) {
                    if (host.bonusMode) {
                        hintShown = hints.showHint(12);
                    } else if (gameType == 7) {
                        hintShown = hints.showHint(6);
                    } else {
                        hintShown = hints.showHint(0);
                    }
                    if (level.sprites.length > 0) {
                        if (host.bonusMode) {
                            hintShown = hints.showHint(13);
                        } else {
                            hintShown = hints.showHint(1);
                        }
                    }
                    if (this.level.images.length > 0) {
                        if (host.bonusMode) {
                            hintShown = hints.showHint(15);
                        } else {
                            hintShown = hints.showHint(3);
                        }
                    }
                    if (this.level.layouts.length > 0 || this.level.palettes.length > 0) {
                        if (host.bonusMode) {
                            hintShown = hints.showHint(14);
                        } else {
                            hintShown = hints.showHint(2);
                        }
                    }
                }
                if (mode == 1) {
                    if (host.bonusMode) {
                        hintShown = hints.showHint(16);
                    } else {
                        hintShown = hints.showHint(5);
                    }
                }
            }
        }
        // lastBricksLeft is tracked only outside bonus mode and game types 3, 4 and 7. The hint
        // fires on the frame when bricksLeft first drops to gateThreshold or below.
        if (!host.bonusMode && gameType != 3 && gameType != 7 && gameType != 4) {
            if (lastBricksLeft > this.board.gateThreshold && this.board.bricksLeft <= this.board.gateThreshold) {
                hintShown = hints.showHint(4);
                markerBlinkTimer = 2000;
            }
            lastBricksLeft = this.board.bricksLeft;
            markerBlinkTimer -= elapsed;
        }
        // A hint took over: the paddle stops and pending keys are dropped, so the key that closes
        // the hint neither fires nor steers.
        if (hintShown) {
            this.paddle.vel.x = 0;
            clearInput();
        }
        // step is the game-time slice used by timers, auto-fire, physics, pickups and the camera;
        // paddle motion, most animations and the slow-motion timer itself use elapsed.
        int step = elapsed;
        if (!roundOver) {
            if (mode == 0) {
                Board map = this.board;
                int tileType = map.progress.getTileInfo()[0];
                boolean cleared;
                // Outside bonus mode and game types 4 and 7, the board is cleared once gatesLeft
                // reaches 0. In the other cases bricksLeft must be 0 and no switch may be left.
                if (!map.progress.bonusMode && tileType != 4 && tileType != 7) {
                    cleared = map.gatesLeft == 0;
                } else {
                    boolean remaining = false;
                    boolean[] switchLeft = map.level.done;
                    for (int i = 0; i < switchLeft.length; i++) {
                        if (switchLeft[i]) {
                            remaining = true;
                        }
                    }
                    cleared = map.bricksLeft == 0 && !remaining;
                }
                // The flag is rewritten every frame while play runs; checks later in the same
                // frame may still set it.
                roundOver = cleared;
            } else if (mode == 1) {
                roundOver = this.formation.defeated;
            }
            // Slow motion: elapsed 40 gives a step of 10, while the timer still drops by 40, so
            // 12000 lasts 12 real seconds.
            if (slowMotionTimer > 0) {
                step /= 4;
                slowMotionTimer -= elapsed;
            }
            paddleHitTimer -= step;
            if (touchHeld) {
                touchHandle.advanceTime(step);
            }
            // The first branch runs while a finger holds the touch strip and the paddle is not
            // frozen; otherwise the keys steer. While frozen, only a running dash still drives the
            // paddle; otherwise it brakes to a stop.
            if (touchHeld && this.paddleFreezeTimer <= 0) {
                // Paddle follows the target position (or dashes when a dash is running).
                int dir = 0;
                // A dash sets the direction outright; otherwise the paddle heads for paddleTargetX
                // in whole pixels.
                if (paddleDash != 0) {
                    dir = paddleDash;
                } else if (paddleTargetX - (this.paddle.pos.x >> 12) < 0) {
                    dir = -1;
                } else if (paddleTargetX - (this.paddle.pos.x >> 12) > 0) {
                    dir = 1;
                }
                // Without a dash the target is refreshed from the camera and the touch offset
                // every frame.
                if (paddleDash == 0) {
                    paddleTargetX = (this.cameraX >> 12) + paddleTargetOffset;
                }
                int maxSpeed;
                // Top speed in pixels per second: 1500 in a dash, otherwise 100 when slowed or
                // 280. The gain per frame grows with both the top speed and elapsed.
                int accel = (maxSpeed = (paddleDash != -1 && paddleDash != 1 ? slowPaddleTimer > 0 ? 100 : 280 : 1500)) * elapsed;
                int speedStep = FixedMath.div(accel << 12, 10 << 12);
                // Reversing zeroes the velocity first, so the turn is immediate.
                if (this.paddle.vel.x > 0 && dir == -1 || this.paddle.vel.x < 0 && dir == 1) {
                    this.paddle.vel.x = 0;
                }
                this.paddle.vel.x += dir * speedStep;
                if (dir == -1 && this.paddle.vel.x < -(maxSpeed << 12)) {
                    this.paddle.vel.x = -(maxSpeed << 12);
                } else if (dir == 1 && this.paddle.vel.x > maxSpeed << 12) {
                    this.paddle.vel.x = maxSpeed << 12;
                }
                // Distance the paddle will cover this frame: velocity times elapsed over 1000, so
                // 280 pixels per second for 20 ms is 5.6 pixels.
                int move = this.paddle.vel.x * elapsed / 1000;
                // During a dash the target is carried along, so it is not left behind when the
                // dash ends.
                if (paddleDash != 0) {
                    paddleTargetX += move >> 12;
                }
                // If this frame would carry the paddle past its target, it stops exactly on the
                // target instead, which keeps it from overshooting and swinging back.
                if (paddleDash == 0 && (dir == -1 && this.paddle.pos.x + move < paddleTargetX << 12
                        || dir == 1 && this.paddle.pos.x + move > paddleTargetX << 12)) {
                    this.paddle.vel.x = 0;
                    this.paddle.pos.x = paddleTargetX << 12;
                }
            } else if ((actionFlags & 1) != 0 && this.paddleFreezeTimer <= 0 || paddleDash == -1) {
                int maxSpeed = paddleDash == -1 ? 1500 : slowPaddleTimer > 0 ? 100 : 280;
                if (this.paddle.vel.x > 0) {
                    this.paddle.vel.x = 0;
                }
                Point vel = this.paddle.vel;
                vel.x = vel.x - FixedMath.div(maxSpeed * elapsed << 12, 10 << 12);
                if (this.paddle.vel.x < -(maxSpeed << 12)) {
                    this.paddle.vel.x = -(maxSpeed << 12);
                }
            } else if ((actionFlags & 2) != 0 && this.paddleFreezeTimer <= 0 || paddleDash == 1) {
                int maxSpeed = paddleDash == 1 ? 1500 : slowPaddleTimer > 0 ? 100 : 280;
                if (this.paddle.vel.x < 0) {
                    this.paddle.vel.x = 0;
                }
                Point vel = this.paddle.vel;
                vel.x = vel.x + FixedMath.div(maxSpeed * elapsed << 12, 10 << 12);
                if (this.paddle.vel.x > maxSpeed << 12) {
                    this.paddle.vel.x = maxSpeed << 12;
                }
            } else {
                // No input: the velocity shrinks toward 0 at the acceleration rate and is never
                // pushed past 0.
                if (this.paddle.vel.x < 0) {
                    Point vel = this.paddle.vel;
                    int brake = elapsed * (slowPaddleTimer > 0 ? 100 : 280);
                    vel.x = vel.x + FixedMath.div(brake << 12, 10 << 12);
                    if (this.paddle.vel.x > 0) {
                        this.paddle.vel.x = 0;
                    }
                }
                if (this.paddle.vel.x > 0) {
                    Point vel = this.paddle.vel;
                    int brake = elapsed * (slowPaddleTimer > 0 ? 100 : 280);
                    vel.x = vel.x - FixedMath.div(brake << 12, 10 << 12);
                    if (this.paddle.vel.x < 0) {
                        this.paddle.vel.x = 0;
                    }
                }
            }
            // Resize animations run in real time and clear their index when done.
            if (paddleResizeIndex > -1) {
                paddleResizeSprites[paddleResizeIndex].advanceTime(elapsed);
                if (paddleResizeSprites[paddleResizeIndex].isFinished()) {
                    paddleResizeSprites[paddleResizeIndex].seekFrame(0);
                    paddleResizeIndex = -1;
                }
            }
            if (paddleDash == -1 || paddleDash == 1) {
                dashTrailTimer += elapsed;
                // Processed frames are at least 16 ms, so a dash spawns one trail effect per
                // frame, and with five effect slots older marks are overwritten.
                if (dashTrailTimer > 5) {
                    dashTrailTimer = 0;
                    spawnEffect(2, this.paddle.pos.x, this.paddle.pos.y, 0, 0);
                }
            }
            // Launch the ball from the paddle at the current tilt angle.
            if (((inputFlags & 0x10) != 0 || touchFire) && ballOnPaddle) {
                // Launching only clears ballOnPaddle and sets the velocity; the tilt keeps its
                // value.
                ballOnPaddle = false;
                int angle = 49152 + 7680 * launchAngle / 300;
                this.ball.vel.x = ImageCache.cos(angle) * 190;
                this.ball.vel.y = ImageCache.sin(angle) * 190;
            }
            // Auto-fire for the 5000 ms set by power-up 1, in game time.
            if (fireTimer > 0) {
                fireTimer -= step;
                cannonSprite.advanceTime(step);
                fireTick += step;
                if (mode == 0 && fireTick % 160 > 80) {
                    // Aim at the lowest brick above the paddle.
                    Board map = this.board;
                    // Paddle span in fixed point; only bricks whose x lies strictly inside it are
                    // candidates.
                    int left = paddle.pos.x - (paddle.size.x >> 1);
                    int right = paddle.pos.x + (paddle.size.x >> 1);
                    map.hasTarget = false;
                    map.targetRow = 0;
                    map.targetCol = 0;
                    int rows = map.level.cellCount;
                    // Among active rows the target is the candidate with the largest y, the brick
                    // lowest on screen. States -1 and 4 are skipped, and on a tie the first one
                    // found stays.
                    for (int row = 0; row < rows; row++) {
                        if (map.active[row]) {
                            int[] cells = map.level.cellKinds[row];
                            for (int col = 0; col < cells.length; col++) {
                                if (cells[col] != -1 && cells[col] != 4 && map.bricks[row][col].pos.x > left
                                        && map.bricks[row][col].pos.x < right) {
                                    if (!map.hasTarget) {
                                        map.targetRow = row;
                                        map.targetCol = col;
                                        map.hasTarget = true;
                                    } else if (map.bricks[map.targetRow][map.targetCol].pos.y < map.bricks[row][col].pos.y) {
                                        map.targetRow = row;
                                        map.targetCol = col;
                                    }
                                }
                            }
                        }
                    }
                    if (map.hasTarget) {
                        // Marks the target for 80 ms; update counts this down with elapsed.
                        map.hitTimers[map.targetRow][map.targetCol] = 80;
                    }
                }
                // A shot every 500 ms of game time. The tick goes back to 0, so any time past 500
                // is dropped.
                if (fireTick > 500) {
                    fireTick = 0;
                    if (mode == 0) {
                        Board map = this.board;
                        if (map.hasTarget) {
                            int[] cells = map.level.cellKinds[map.targetRow];
                            int[] colors = map.level.cellColors[map.targetRow];
                            int layer = map.level.getStyle(map.targetRow);
                            int row = map.targetRow;
                            int col = map.targetCol;
                            // States 4 and 5 get no small explosion here; a state 5 brick gets its
                            // blast effect further down.
                            if (cells[col] != 4 && cells[col] != 5) {
                                spawnEffect(0, map.bricks[row][col].pos.x, map.bricks[row][col].pos.y, 0, 0);
                            }
                            // The state checks run in the order 3, 2, 1, 0, so one shot lowers a
                            // brick by exactly one step. Put them in the opposite order and a
                            // single shot would chain a state 0 brick all the way to -1. The -1
                            // check comes after them, so a brick destroyed by this shot gives up
                            // its count and starts its break timer in this same pass.
                            if (cells[col] == 3) {
                                cells[col] = -1;
                                addScore(100);
                                map.dropPickup(map.bricks[row][col].pos);
                                // Softening turned a state 4 brick into 3. Giving one brick back
                                // here cancels the decrement below, so destroying a softened brick
                                // leaves bricksLeft where it would have been without softening.
                                if (brickSoftenTimer != 0 && savedBrickStates[row][col] == 4) {
                                    map.bricksLeft++;
                                }
                            }
                            if (cells[col] == 2) {
                                cells[col] = 3;
                                addScore(100);
                                map.dropPickup(map.bricks[row][col].pos);
                            }
                            if (cells[col] == 1) {
                                cells[col] = 2;
                                addScore(100);
                                map.dropPickup(map.bricks[row][col].pos);
                            }
                            if (cells[col] == 0) {
                                cells[col] = 1;
                                addScore(100);
                                map.dropPickup(map.bricks[row][col].pos);
                            }
                            if (cells[col] == -1) {
                                map.bricksLeft--;
                                map.breakTimers[row][col] = map.brickSprites[colors[col]][layer][3].getTotalDuration();
                            }
                            // A state 6 brick can only be shot once bricksLeft has dropped to
                            // gateThreshold or below. Until then the shot has no effect on it.
                            if (cells[col] == 6 && map.bricksLeft <= map.gateThreshold) {
                                addScore(100);
                                cells[col] = -1;
                                map.gatesLeft--;
                                if (map.gatesLeft == 0) {
                                    map.clearSwitches(); map.clearRemainingCells();
                                }
                            }
                            if (cells[col] == 5) {
                                spawnEffect(1, map.bricks[row][col].pos.x, map.bricks[row][col].pos.y, 0, 0);
                                cells[col] = -1;
                                map.bricksLeft--;
                                // The blast radius is 1.5 times the brick width. It is run through
                                // tryHitTargets with mode 1, the same mode the fire-key blast in
                                // updateCatch uses.
                                map.tempActor.init(map.bricks[row][col].pos.x, map.bricks[row][col].pos.y, 0, 0,
                                        FixedMath.mul(map.bricks[row][col].size.x, FixedMath.fraction(3, 2)));
                                map.tryHitTargets(map.tempActor, 1);
                                addScore(20);
                            }
                        }
                    } else if (mode == 1) {
                        SpriteController ctrl = this.formation;
                        // Formation shot: among slots with health above 0 whose box overlaps the
                        // paddle span, the lowest wins. At equal height a slot replaces the best
                        // so far when that one's left edge lies in the left half of the span, or
                        // when it starts left of the span and reaches past its middle.
                        // ctrl.advance then handles the hit.
                        int left = paddle.pos.x - (paddle.size.x >> 1);
                        int right = paddle.pos.x + (paddle.size.x >> 1);
                        int best = -1;
                        for (int n = 0; n < ctrl.slotCount; n++) {
                            if (ctrl.slots[n][3] > 0 && ctrl.sprites[n].pos.x <= right && ctrl.sprites[n].pos.x + ctrl.sprites[n].size.x >= left
                                    && (best == -1 || ctrl.sprites[n].pos.y > ctrl.sprites[best].pos.y || ctrl.sprites[n].pos.y
                                    == ctrl.sprites[best].pos.y && (ctrl.sprites[best].pos.x > left && ctrl.sprites[best].pos.x < left + (right - left >> 1)
                                    || ctrl.sprites[best].pos.x < left && ctrl.sprites[best].pos.x + ctrl.sprites[best].size.x > left + (right - left >> 1)))) {
                                best = n;
                            }
                        }
                        if (best != -1) {
                            ctrl.advance(best, null);
                        }
                    }
                }
            }
            // roundOver may have been set earlier in this frame by the clear check, so it is
            // tested again.
            if (!roundOver) {
                Board map = this.board;
                boolean idle;
                // When the board's idle counter passes 10000 ms it restarts, and outside type 7 a
                // fire pickup (kind 1) falls at 125 pixels per second from the camera's top edge
                // above the paddle. The counter grows in mode 0 and restarts while a ball waits on
                // the paddle or in a portal.
                if (map.idleTicks > 10000) {
                    map.idleTicks = 0;
                    idle = true;
                } else {
                    idle = false;
                }
                if (idle && gameType != 7) {
                    spawnPickup(1, paddle.pos.x, cameraY, 0, 125 << 12);
                    System.out.println("LASER!");
                }
            }
            if (laserTimer > 0) {
                laserTimer -= step;
            }
            if (fastBallTimer > 0) {
                fastBallTimer -= step;
                // On expiry every ball goes back to 190 pixels per second.
                if (fastBallTimer <= 0) {
                    ball.vel.normalize();
                    ball.vel.scale(190 << 12);
                    for (int i = 0; i < extraBallActive.length; i++) {
                        if (extraBallActive[i]) {
                            extraBalls[i].vel.normalize();
                            extraBalls[i].vel.scale(190 << 12);
                        }
                    }
                }
            }
            if (slowPaddleTimer > 0) {
                slowPaddleTimer -= step;
            }
            if (stripesTimer > 0) {
                stripesTimer -= step;
            }
            if (this.paddleFreezeTimer > 0) {
                paddleFreezeTimer -= step;
            }
            if (brickSoftenTimer > 0) {
                brickSoftenTimer -= step;
                // Softening expires and the bricks get their saved states back.
                if (brickSoftenTimer <= 0) {
                    restoreSoftenedBricks();
                }
            }
            if (brickHardenTimer > 0) {
                brickHardenTimer -= step;
                if (brickHardenTimer <= 0) {
                    restoreHardenedBricks();
                }
            }
            if (magnetTimer > 0) {
                magnetTimer -= step;
            }
            if (homingTimer > 0) {
                homingTimer -= step;
                if (homingRetarget) {
                    // Pick the nearest breakable brick as the homing target.
                    homingRetarget = false;
                    homingTarget.set(0, 0);
                    int bx = ball.pos.x >> 12;
                    int by = ball.pos.y >> 12;
                    // The starting bound is the squared distance from the ball to (-1000, -1000)
                    // in pixels. A ball at (100, 200) gives 1100 squared plus 1200 squared,
                    // 2650000; a brick corner at (50, 40) scores 2500 plus 25600, 28100, and wins.
                    // Only states 0 to 3 count, measured at cell top-left corners.
                    int bestDist = (bx + 1000) * (bx + 1000) + (by + 1000) * (by + 1000);
                    int rows = level.cellCount;
                    boolean found = false;
                    for (int row = 0; row < rows; row++) {
                        int[] cells = level.cellKinds[row];
                        int[][] coords = level.cellIndex[row];
                        int layer = level.getStyle(row);
                        int cellW = level.getPixelWidth(layer);
                        int cellH = level.getPixelHeight(layer);
                        for (int col = 0; col < cells.length; col++) {
                            if (cells[col] == 3 || cells[col] == 2 || cells[col] == 1 || cells[col] == 0) {
                                int tx = coords[col][0] * cellW;
                                int ty = coords[col][1] * cellH;
                                int dist;
                                if ((dist = (bx - tx) * (bx - tx) + (by - ty) * (by - ty)) < bestDist) {
                                    homingTarget.set(tx << 12, ty << 12);
                                    bestDist = dist;
                                    found = true;
                                }
                            }
                        }
                    }
                    // No brick is left: homing ends now, and the check below restores the normal
                    // speed.
                    if (!found) {
                        homingTimer = 0;
                    }
                }
                if (homingTimer <= 0) {
                    ball.vel.normalize();
                    ball.vel.scale(190 << 12);
                }
            }
            if (explosiveTimer > 0) {
                explosiveTimer -= step;
            }
            if (aimGuideTimer > 0) {
                aimGuideTimer -= step;
            }
            // With a step of 40 and nothing banked, the loop runs three 13 ms ticks (at 40, 27 and
            // 14) and keeps 1 ms for the next frame.
            stepAccumulator += step;
            if (!ballLost) {
                boolean hitSomething = false;
                // Physics runs in fixed 13 ms steps.
                while (stepAccumulator > 13) {
                    if (mode == 0) {
                        boolean hit = false;
                        // steelHit is cleared each tick, so only a hit in this tick can force a
                        // loss.
                        if (explosiveTimer > 0) {
                            board.steelHit = false;
                        }
                        // Visits the main ball, then each extra ball: the first pass uses ball,
                        // and every pass loads the next extra ball and its active flag for the
                        // pass after it. n runs up to 10, so 11 passes cover all; after the last
                        // one n is 11 and the loop stops.
                        Actor current = ball;
                        int n = 0;
                        boolean active = true;
                        do {
                            if (active) {
                                if (laserTimer > 0) {
                                    hit |= board.tryHitTargets(current, 2);
                                } else {
                                    hit |= board.tryHitTargets(current, 0);
                                }
                                // With the explosive power-up, any hit that sets the board's
                                // steelHit marks the ball as lost.
                                if (explosiveTimer > 0 && board.steelHit) {
                                    forceBallLoss = true;
                                }
                            }
                            current = extraBalls[n % 10];
                            active = n < 10 && extraBallActive[n];
                            n++;
                        } while (n <= extraBallActive.length);
                        if (hit) {
                            hitSomething = true;
                        }
                    }
                    // The main ball moves one tick; a paddle bounce after launch starts
                    // paddleHitTimer.
                    this.ball.move(13);
                    if (this.ball.bounceOff(this.paddle) && !ballOnPaddle) {
                        paddleHitTimer = 50;
                    }
                    for (int n = 0; n < 10; n++) {
                        if (extraBallActive[n]) {
                            extraBalls[n].move(13);
                            // A result of 4, the same value that counts as losing the main ball,
                            // takes the extra ball out of play.
                            if (extraBalls[n].checkBounds(0, worldWidth, worldHeight) == 4) {
                                extraBallActive[n] = false;
                                extraBalls[n].reset();
                            }
                            if (extraBalls[n].bounceOff(this.paddle)) {
                                paddleHitTimer = 50;
                            }
                        }
                    }
                    if (homingTimer > 0) {
                        if (ballCatchSlot == -1) {
                            // Steered by the homing field at its current speed, then capped at the
                            // ball speed; a zero result restarts it toward the paddle side at 190
                            // pixels per second.
                            int speed = ball.vel.length();
                            Point steer = homingAttractor.step(ball.pos, ball.vel, speed, 13);
                            ball.vel.set(steer.x, steer.y);
                            int maxSpeed;
                            if (fastBallTimer > 0) {
                                maxSpeed = 300 << 12;
                            } else {
                                maxSpeed = 190 << 12;
                            }
                            if (ball.vel.length() > maxSpeed) {
                                ball.vel.normalize();
                                ball.vel.scale(maxSpeed);
                            }
                            if (ball.vel.x == 0 && ball.vel.y == 0) {
                                ball.vel.y = 190 << 12;
                                System.out.println("HOMING BALL SPEED IS ZERO !");
                            }
                        }
                        // Extra balls held in a portal are not steered.
                        for (int n = 0; n < extraBallActive.length; n++) {
                            if (extraBallActive[n] && extraCatchSlots[n] == -1) {
                                int speed = extraBalls[n].vel.length();
                                Point steer = homingAttractor.step(extraBalls[n].pos, extraBalls[n].vel, speed, 13);
                                extraBalls[n].vel.set(steer.x, steer.y);
                                int maxSpeed;
                                if (fastBallTimer > 0) {
                                    maxSpeed = 300 << 12;
                                } else {
                                    maxSpeed = 190 << 12;
                                }
                                if (extraBalls[n].vel.length() > maxSpeed) {
                                    extraBalls[n].vel.normalize();
                                    extraBalls[n].vel.scale(maxSpeed);
                                }
                                if (extraBalls[n].vel.x == 0 && extraBalls[n].vel.y == 0) {
                                    extraBalls[n].vel.y = 190 << 12;
                                }
                            }
                        }
                    }
                    // Applies to the main ball and every active extra ball, held in a portal or
                    // not.
                    if (magnetTimer > 0) {
                        Point steer = paddleRepeller.step(ball.pos, ball.vel, ball.vel.length(), 13);
                        ball.vel.set(steer.x, steer.y);
                        for (int n = 0; n < 10; n++) {
                            if (extraBallActive[n]) {
                                Point extraSteer = paddleRepeller.step(extraBalls[n].pos, extraBalls[n].vel, extraBalls[n].vel.length(), 13);
                                extraBalls[n].vel.set(extraSteer.x, extraSteer.y);
                            }
                        }
                    }
                    boolean lost = false;
                    // Type 7 never loses balls. A main ball that falls out is replaced by the
                    // first active extra ball, but forceBallLoss still loses it. Example: with
                    // extras 2 and 5 active, extra 2 becomes the main ball and 5 stays in play.
                    if ((ball.checkBounds(0, worldWidth, worldHeight) == 4 || forceBallLoss) && !ballLost && gameType != 7) {
                        lost = true;
                        // An extra ball takes over as the main ball.
                        for (int n = 0; n < 10; n++) {
                            if (extraBallActive[n] && lost) {
                                ball.reset();
                                ball.init(extraBalls[n].pos.x, extraBalls[n].pos.y, extraBalls[n].vel.x,
                                        extraBalls[n].vel.y, extraBalls[n].radius);
                                extraBallActive[n] = false;
                                lost = false;
                            }
                        }
                        if (forceBallLoss) {
                            lost = true;
                        }
                        if (lost) {
                            ballLost = true;
                            lostBallSprite.seekFrame(0);
                            // On the last life the status shows 0 lives at once.
                            if (host.getLives() == 1 && gameType != 7) {
                                statusText = Platform.format(statusFormat, new String[]{"0"});
                                showMessage(statusText);
                            }
                        }
                    }
                    // The other ticks wait while the loss plays out, and their time stays banked
                    // until resetBoard drops it.
                    if (lost) {
                        break;
                    }
                    // hitSomething stays true after any hit in this frame, so retargeting is
                    // requested on every later tick of the frame.
                    if (homingTimer > 0 && hitSomething) {
                        homingRetarget = true;
                    }
                    stepAccumulator -= 13;
                }
            }
            // Once the loss animation ends, softening and hardening are undone; then type 7 just
            // ends the round, a false loseLife result resets the board for the next life, and a
            // true one starts the timed game over.
            if (ballLost) {
                lostBallSprite.advanceTime(elapsed);
                if (lostBallSprite.isFinished()) {
                    if (brickSoftenTimer > 0) {
                        restoreSoftenedBricks();
                    }
                    if (brickHardenTimer > 0) {
                        restoreHardenedBricks();
                    }
                    if (gameType == 7) {
                        roundOver = true;
                    } else if (host.loseLife()) {
                        roundOver = true;
                        gameEnding = true;
                        stripesTimer = 0;
                        // endState 0 is a bonus game, 2 on a checkpoint stage and 5 otherwise, 1 is
                        // the time limit running out, and 3 or 4 ends the campaign. updateSoftKeys
                        // and the camera read these values.
                        gameOverTimer = 8000;
                        if (host.bonusMode) {
                            endState = 0;
                        } else if (host.getTileInfo()[0] == 2) {
                            endState = 2;
                        } else {
                            endState = 5;
                        }
                        updateSoftKeys();
                    } else {
                        resetBoard();
                    }
                    ballLost = false;
                }
            }
            // The paddle moves by real time, so slow motion does not slow it.
            this.paddle.move(elapsed);
            // The paddle centre is kept inside the world; with the ball on it, the centre stays a
            // quarter of its width from each wall.
            int margin = 0;
            if (ballOnPaddle) {
                margin = this.paddle.size.x / 4;
            }
            if (this.paddle.pos.x < margin) {
                this.paddle.pos.x = margin;
                // Reaching the wall in the dash's direction ends the dash and re-aims the touch
                // target.
                if (paddleDash == -1) {
                    paddleDash = 0;
                    this.paddle.vel.x = 0;
                    paddleTargetX = (this.cameraX >> 12) + paddleTargetOffset;
                }
            } else if (this.paddle.pos.x > worldWidth - margin) {
                this.paddle.pos.x = worldWidth - margin;
                if (paddleDash == 1) {
                    paddleDash = 0;
                    this.paddle.vel.x = 0;
                    paddleTargetX = (this.cameraX >> 12) + paddleTargetOffset;
                }
            }
            if (ballOnPaddle) {
                // Tilt the launch angle with the paddle movement.
                if (this.paddle.vel.x < 0 && this.paddle.pos.x > this.paddle.size.x >> 1) {
                    if (launchAngle > 0) {
                        launchAngle = 0;
                    }
                    // The tilt builds by elapsed while the paddle moves away from a wall and eases
                    // back to 0 otherwise; turning round first resets it to 0. Moving left in 20
                    // ms frames takes it from 0 to -300 in 15 frames.
                    launchAngle = Math.max(-300, launchAngle - elapsed);
                } else if (this.paddle.vel.x > 0 && this.paddle.pos.x < worldWidth - (this.paddle.size.x >> 1)) {
                    if (launchAngle < 0) {
                        launchAngle = 0;
                    }
                    launchAngle = Math.min(300, launchAngle + elapsed);
                } else if (launchAngle < 0) {
                    launchAngle += elapsed;
                    if (launchAngle > 0) {
                        launchAngle = 0;
                    }
                } else if (launchAngle > 0) {
                    launchAngle -= elapsed;
                    if (launchAngle < 0) {
                        launchAngle = 0;
                    }
                }
                // The resting ball follows the paddle's x; its y stays where resetBoard put it.
                this.ball.pos.x = this.paddle.pos.x;
            }
            // A finished round removes falling pickups and ends all power-ups.
            if (roundOver) {
                for (int i = 0; i < 5; i++) {
                    slotActive[i] = false;
                    this.slotHit[i] = false;
                }
                clearPowerUps();
            }
        } else if (gameEnding) {
            // Timed endings (0, 1, 2 and 5) wait 8000 ms and then return 2, respawning first on
            // checkpoint and normal stages. Endings 3 and 4 wait for command 1 or fire.
            if (endState != 3 && endState != 4) {
                gameOverTimer -= elapsed;
                if (gameOverTimer < 0) {
                    if (endState == 2 || endState == 5) {
                        host.respawn();
                    }
                    return 2;
                }
            } else if (this.command == 1 || (inputFlags & 0x10) != 0) {
                // advance runs before returning; only ending 3 outside bonus mode returns 3.
                host.advance();
                if (!host.bonusMode && endState == 3) {
                    return 3;
                }
                return 2;
            }
        } else if (showingResults) {
            // Result sprites keep animating for the whole results screen.
            for (int i = 0; i < resultSprites.length; i++) {
                resultSprites[i].advanceTime(elapsed);
            }
            if (itemMenuOpen) {
                int[] result;
                // A null result means the menu is still open. A first value of 0 closes it: a
                // second value of 1 advances and returns 2, anything else returns 1.
                if ((result = menu.getInputResult(elapsed)) != null && result[0] == 0) {
                    if (result[1] == 1) {
                        host.advance();
                        return 2;
                    }
                    return 1;
                }
            } else if (scoreCountTimer > 0) {
                // While counting, command 14 or fire jumps to the end of both the count and the
                // reveal.
                scoreCountTimer -= elapsed;
                if (this.command == 14 || (inputFlags & 0x10) != 0) {
                    scoreCountTimer = 0;
                    scoreRevealTimer = 1000;
                }
                if (scoreCountTimer <= 0) {
                    scoreCountTimer = 0;
                    updateSoftKeys();
                }
            } else if (!host.bonusMode && scoreRevealTimer < 1000) {
                // The reveal runs only outside bonus mode; bonus rounds skip it.
                scoreRevealTimer += elapsed;
                if (this.command == 14 || (inputFlags & 0x10) != 0) {
                    scoreRevealTimer = 1000;
                }
                if (scoreRevealTimer >= 1000) {
                    scoreRevealTimer = 1000;
                    updateSoftKeys();
                }
            } else if (this.command == 38 || this.command == 1 || (inputFlags & 0x10) != 0) {
                // The confirmation adds the round score to the host once, since every path below
                // leaves this state.
                host.addScore(roundScore);
                if (newItem <= 0) {
                    // Advances to the next stage unless this was the last bonus stage or, outside
                    // bonus mode, the level has ended after the first level. Those cases end the
                    // game instead, with ending 4, or ending 3 in bonus mode or on level 3.
                    if ((!host.bonusMode || host.bonusStage != Palette.bonusLevels.length - 1)
                            && (host.bonusMode || !host.levelEnded || host.firstLevel)) {
                        host.advance();
                        return 2;
                    }
                    roundOver = true;
                    gameEnding = true;
                    showingResults = false;
                    if (!host.bonusMode && host.levelEnded && !host.firstLevel && host.level != 3) {
                        endState = 4;
                    } else {
                        endState = 3;
                    }
                    updateSoftKeys();
                } else {
                    itemMenuOpen = true;
                    updateSoftKeys();
                }
            }
        } else {
            // Outro: one second after the round ends the results open; with no score the count and
            // reveal are skipped.
            outroTimer += elapsed;
            if (outroTimer > 1000) {
                showingResults = true;
                if (roundScore > 0) {
                    scoreCountTimer = 2000;
                    scoreRevealTimer = 0;
                } else {
                    scoreCountTimer = 0;
                    scoreRevealTimer = 1000;
                }
                updateSoftKeys();
            }
        }
        if (mode == 0) {
            if (!gameEnding) {
                Board map = this.board;
                // Board animations and cell timers run in real time while the game is not ending.
                for (int i = 0; i < 4; i++) {
                    for (int k = 0; k < 3; k++) {
                        for (int p = 0; p < 4; p++) {
                            map.brickSprites[i][k][p].advanceTime(elapsed);
                        }
                    }
                }
                for (int i = 0; i < map.specialSprites.length; i++) {
                    for (int k = 0; k < map.specialSprites[i].length; k++) {
                        map.specialSprites[i][k].advanceTime(elapsed);
                    }
                }
                // portalTimers count up while a portal holds a ball and back down to zero while it
                // is free.
                for (int i = 0; i < map.portalHolding.length; i++) {
                    if (map.portalHolding[i]) {
                        map.portalTimers[i] += elapsed;
                    } else if (map.portalTimers[i] > 0) {
                        map.portalTimers[i] -= elapsed;
                    }
                }
                if (map.icons != null) {
                    for (int i = 0; i < map.icons.length; i++) {
                        map.icons[i].advanceTime(elapsed);
                    }
                    if (map.icons[3].isFinished()) {
                        map.pressedSwitch = -1;
                    }
                }
                // Only active rows count their hit and break timers down; rows switched off keep
                // theirs.
                int rows = map.level.cellCount;
                for (int row = 0; row < rows; row++) {
                    if (map.active[row]) {
                        int length = map.level.cellKinds[row].length;
                        for (int col = 0; col < length; col++) {
                            map.hitTimers[row][col] -= elapsed;
                            map.breakTimers[row][col] -= elapsed;
                        }
                    }
                }
                // A fading row fades in while active, up to one brick animation length, and fades
                // out while inactive until below 0; either way fadingRow then goes back to -1.
                if (map.fadingRow >= 0) {
                    if (map.active[map.fadingRow]) {
                        map.fadeTime += elapsed;
                        if (map.fadeTime > map.brickSprites[0][0][0].getTotalDuration()) {
                            map.fadingRow = -1;
                        }
                    } else {
                        map.fadeTime -= elapsed;
                        if (map.fadeTime < 0) {
                            map.fadingRow = -1;
                        }
                    }
                }
                map.idleTicks += elapsed;
            }
            if (!roundOver) {
                updateCatch(step);
                // The clock for types 4 and 7 runs only while a ball is in flight. On time out
                // type 7 goes on to the results, while type 4 starts the timed game over with
                // ending 1.
                if (!ballOnPaddle && !ballLost && (gameType == 4 || gameType == 7)) {
                    timeLeft -= elapsed;
                    if (timeLeft < 0) {
                        roundOver = true;
                        clearPowerUps();
                        if (gameType != 7) {
                            gameEnding = true;
                            gameOverTimer = 8000;
                            endState = 1;
                            updateSoftKeys();
                        }
                    }
                }
            }
        } else if (mode == 1 && !roundOver) {
            // Each ball in play is tested against the formation.
            this.formation.updateAll(this.ball);
            for (int i = 0; i < extraBallActive.length; i++) {
                if (extraBallActive[i]) {
                    this.formation.updateAll(extraBalls[i]);
                }
            }
            SpriteController ctrl = this.formation;
            boolean bounced = false;
            for (int n = 0; n < ctrl.slotCount; n++) {
                ctrl.sprites[n].move(step);
                if (ctrl.slots[n][3] > 0) {
                    // A live slot touching the area's edges, with the bottom two cells left out,
                    // makes the whole formation take a new random drift below.
                    if (ctrl.sprites[n].checkBounds(0, ctrl.areaWidth, ctrl.areaHeight - 2 * ctrl.cellHeight) != 0) {
                        bounced = true;
                    }
                    ctrl.slots[n][4] += step;
                    // Core (type 0) and type 2 slots drop a pickup once their timer passes 14000.
                    if ((ctrl.slots[n][0] == 2 || ctrl.slots[n][0] == 0) && ctrl.slots[n][4] > 14000) {
                        // Drop a weighted random pickup that is not already active.
                        int total = 0;
                        for (int k = 0; k < Palette.dropChances.length; k++) {
                            // Kinds already falling or running get weight 0, and kind 20 waits
                            // until some slot has been destroyed.
                            if (!isPowerUpActive(Palette.dropTypes[k]) && (Palette.dropTypes[k] != 20 || ctrl.lastHit != -1)) {
                                ctrl.dropWeights[k] = Palette.dropChances[k];
                            } else {
                                ctrl.dropWeights[k] = 0;
                            }
                            total += ctrl.dropWeights[k];
                        }
                        // Example: weights 5, 0 and 3 give a total of 8; a roll of 6 passes
                        // running sums 5 and 5, and 8 exceeds it, so the third drop type is
                        // picked.
                        int roll = 0;
                        if (total > 0) {
                            roll = GameProgress.randomIndex(total);
                        }
                        int sum = 0;
                        int k = 0;
                        int type;
                        while (true) {
                            if (k >= ctrl.dropWeights.length) {
                                type = Palette.dropTypes[0];
                                break;
                            }
                            // The roll takes the first entry whose running weight total exceeds
                            // it. When every weight is zero, the first drop type is used.
                            if ((sum += ctrl.dropWeights[k]) > roll) {
                                type = Palette.dropTypes[k];
                                break;
                            }
                            k++;
                        }
                        spawnPickup(type, (ctrl.sprites[n].size.x >> 1) + ctrl.sprites[n].pos.x,
                                (ctrl.sprites[n].size.y >> 1) + ctrl.sprites[n].pos.y, ctrl.dropVelocity.x, ctrl.dropVelocity.y);
                        // The timer restarts at 7000 plus a random offset for the next drop.
                        ctrl.slots[n][4] = 7000 + GameProgress.randomIndex(7000);
                    }
                }
            }
            if (bounced) {
                int angle = GameProgress.randomIndex(65280);
                int vx = ImageCache.cos(angle) * (ctrl.cellWidth >> 12);
                int vy = ImageCache.sin(angle) * (ctrl.cellHeight >> 12);
                for (int n = 0; n < ctrl.slotCount; n++) {
                    ctrl.sprites[n].vel.x = vx;
                    ctrl.sprites[n].vel.y = vy;
                }
            }
            for (int n = 0; n < ctrl.anims.length; n++) {
                ctrl.anims[n].advanceTime(step);
            }
            for (int n = 0; n < ctrl.slotCount; n++) {
                // Losing the core ends the round. Every slot still alive is set to -1 with an
                // explosion, and defeated makes the round end on the next update.
                if (ctrl.slots[n][3] == 0 && ctrl.slots[n][0] == 0) {
                    // The core is destroyed: every remaining slot explodes.
                    ctrl.defeated = true;
                    for (int k = 0; k < ctrl.slotCount; k++) {
                        if (ctrl.slots[k][3] > 0) {
                            ctrl.slots[k][3] = -1;
                            int halfW = ctrl.anims[k].getFrameWidth() >> 1 << 12;
                            int halfH = ctrl.anims[k].getFrameHeight() >> 1 << 12;
                            spawnEffect(0, ctrl.sprites[k].pos.x + halfW, ctrl.sprites[k].pos.y + halfH, ctrl.sprites[k].vel.x,
                                    ctrl.sprites[k].vel.y);
                        }
                    }
                    ctrl.slots[n][3] = -1;
                }
                if (ctrl.slots[n][3] == 0) {
                    int halfW = ctrl.anims[n].getFrameWidth() >> 1 << 12;
                    int halfH = ctrl.anims[n].getFrameHeight() >> 1 << 12;
                    spawnEffect(0, ctrl.sprites[n].pos.x + halfW, ctrl.sprites[n].pos.y + halfH, ctrl.sprites[n].vel.x, ctrl.sprites[n].vel.y);
                    // A destroyed slot other than the core drops a bonus pickup rolled the same
                    // way, with running kinds left out; lastHit remembers the slot for power-up
                    // 20.
                    if (ctrl.slots[n][0] != 0) {
                        int total = 0;
                        for (int k = 0; k < Palette.bonusChances.length; k++) {
                            if (isPowerUpActive(Palette.bonusTypes[k])) {
                                ctrl.bonusWeights[k] = 0;
                            } else {
                                ctrl.bonusWeights[k] = Palette.bonusChances[k];
                            }
                            total += ctrl.bonusWeights[k];
                        }
                        int roll = GameProgress.randomIndex(total);
                        int sum = 0;
                        int k = 0;
                        int type;
                        while (true) {
                            if (k >= ctrl.bonusWeights.length) {
                                type = Palette.bonusTypes[0];
                                break;
                            }
                            if ((sum += ctrl.bonusWeights[k]) > roll) {
                                type = Palette.bonusTypes[k];
                                break;
                            }
                            k++;
                        }
                        spawnPickup(type, ctrl.sprites[n].pos.x, ctrl.sprites[n].pos.y, ctrl.dropVelocity.x, ctrl.dropVelocity.y);
                    }
                    ctrl.lastHit = n;
                    ctrl.slots[n][3] = -1;
                }
            }
            // Mode 1 hands real elapsed time to updateCatch.
            updateCatch(elapsed);
        }
        // Ball sprites, the paddle hit sprite and the flash run in real time.
        ballSprites[0].advanceTime(elapsed);
        ballSprites[1].advanceTime(elapsed);
        ballSprites[2].advanceTime(elapsed);
        paddleHitSprite.advanceTime(elapsed);
        if (flashTimer < 600) {
            flashTimer += elapsed;
        }
        // When a message runs out and restoreStatus is set, the lives line replaces it.
        if (currentMessage != null) {
            messageTimer -= elapsed;
            if (messageTimer < 0) {
                currentMessage = null;
                if (restoreStatus) {
                    showMessage(statusText);
                    restoreStatus = false;
                }
            }
        }
        // The camera moves by the slowed step.
        updateCamera(step);
        for (int i = 0; i < 5; i++) {
            if (effectActive[i]) {
                // Effects drift by velocity times step over 1000 and age by step.
                effectPos[i].translate(effectVel[i].x * step / 1000, effectVel[i].y * step / 1000);
                effectElapsed[i] += step;
                // Effects run until their time passes the duration of the animation for their
                // kind.
                if (effectElapsed[i] > effectSprites[effectKind[i]].getTotalDuration()) {
                    effectActive[i] = false;
                }
            }
        }
        if (!roundOver) {
            for (int i = 0; i < 5; i++) {
                // A pickup that hit the paddle last frame is applied now and its slot freed.
                if (slotHit[i]) {
                    applyPowerUp(slotKind[i]);
                    slotActive[i] = false;
                    slotHit[i] = false;
                } else if (slotActive[i]) {
                    slotPos[i].translate(slotVel[i].x * step / 1000, slotVel[i].y * step / 1000);
                    // Box test between the pickup's square and the paddle box. With the paddle
                    // centred at x 120 and 40 pixels wide, a pickup counts while its centre lies
                    // between 85 and 155.
                    if (slotPos[i].x + (15 << 12) > paddle.pos.x - (paddle.size.x >> 1)
                            && slotPos[i].x - (15 << 12) < paddle.pos.x + (paddle.size.x >> 1)
                            && slotPos[i].y + (15 << 12) > paddle.pos.y - (paddle.size.y >> 1)
                            && slotPos[i].y - (15 << 12) < paddle.pos.y + (paddle.size.y >> 1) && !ballLost) {
                        slotHit[i] = true;
                    }
                    // A pickup more than 15 pixels below the world bottom is freed.
                    if (slotPos[i].y - (15 << 12) > worldHeight) {
                        slotActive[i] = false;
                    }
                }
            }
            // Pickup icons animate only while the round runs.
            if (pickupIcons != null) {
                for (int i = 0; i < pickupIcons.length; i++) {
                    if (pickupIcons[i] != null) {
                        pickupIcons[i].advanceTime(step);
                    }
                }
            }
        }
        // One-shot input is cleared here, so a command or fire press counts for one processed
        // frame; the held left and right bits stay set.
        this.command = -1;
        actionFlags &= ~0x10;
        inputFlags &= ~0x10;
        frameDone = true;
        return 0;
    }

    /**
     * Drops all pending input, held keys included.
     */
    private void clearInput() {
        command = -1;
        actionFlags = 0;
        inputFlags = 0;
    }

    /**
     * These soft keys match the keys update looks for: 14 skips counting, 38 opens the item menu,
     * 1 finishes, and 9 leaves during play. The timed game over states get none.
     */
    public final void updateSoftKeys() {
        // Starts from no soft keys; the checks run in order: results first, then the endings, then
        // play.
        Platform.clearSoftKeys();
        switch (mode) {
            case 0:
            case 1:
                if (showingResults) {
                    // Confirm keys appear only after the count and, outside bonus mode, the
                    // reveal; until then command 14 is offered to skip.
                    if (scoreCountTimer <= 0 && (host.bonusMode || scoreRevealTimer >= 1000)) {
                        // An item offer not yet opened shows command 38; an open item menu sets
                        // its own keys.
                        if (!itemMenuOpen && newItem > 0) {
                            Platform.setSoftKey(38, 0);
                            return;
                        }
                        if (itemMenuOpen) {
                            menu.refreshSoftKeys();
                            return;
                        }
                        Platform.setSoftKey(1, 0);
                        return;
                    }
                    Platform.setSoftKey(14, 0);
                    return;
                }
                if (gameEnding && (endState == 3 || endState == 4)) {
                    Platform.setSoftKey(1, 0);
                    return;
                }
                // Timed game over endings get no soft key; every other state during play offers
                // command 9.
                if (gameEnding && (endState == 0 || endState == 2 || endState == 5 || endState == 1)) {
                    break;
                }
                Platform.setSoftKey(9, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws value one digit frame per place, right to left. Example: value 305, digit width 8 and
     * x 100 give 3 digits, a left edge of 92 and a start at 104, so 5 is painted at 104, 0 at 96
     * and 3 at 88. A value of 0 draws one digit, and the strip is left on the last digit drawn.
     */
    public final void drawNumber(Graphics graphics, AnimationPlayer digits, int value, int x, int y, int anchor) {
        digits.seekFrame(0);
        int width = digits.getCurrentFrame().width;
        int left = x - width;
        int rest = value;
        int count;
        if (value == 0) {
            count = 1;
        } else {
            int n = 0;
            while (rest > 0) {
                rest /= 10;
                n++;
            }
            count = n;
        }
        // Digits are drawn right to left, centred on x.
        int drawX = left + (count * width >> 1);
        do {
            digits.seekFrame(value % 10);
            digits.paintAt(graphics, drawX, y);
            drawX -= width;
        } while ((value /= 10) != 0);
    }

    /**
     * Writes the next ring slot without checking whether it is busy, so a sixth effect replaces
     * the oldest one started.
     */
    public final void spawnEffect(int kind, int x, int y, int vx, int vy) {
        effectKind[effectIndex] = kind;
        effectPos[effectIndex].set(x, y);
        effectVel[effectIndex].set(vx, vy);
        effectElapsed[effectIndex] = 0;
        effectActive[effectIndex] = true;
        effectIndex++;
        if (effectIndex >= 5) {
            effectIndex = 0;
        }
    }

    /**
     * Takes the first free pickup slot; when all five are busy no pickup is created.
     */
    public final void spawnPickup(int kind, int x, int y, int vx, int vy) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (!slotActive[i]) {
                free = i;
                break;
            }
        }
        if (free != -1) {
            slotKind[free] = kind;
            slotPos[free].set(x, y);
            slotVel[free].set(vx, vy);
            slotActive[free] = true;
        }
    }

    /**
     * Used by the formation's drop rolls to leave out kinds that are already under way. A falling
     * pickup of the kind counts. Kinds 2 and 12 also block each other: 12 counts while laserTimer
     * runs or a kind 2 pickup falls, and 2 while explosiveTimer runs or a kind 12 pickup falls.
     * Kind 7 counts while softening runs or when no brick in state 4, 2, 1 or 0 is left; kind 18
     * while hardening runs.
     */
    public final boolean isPowerUpActive(int kind) {
        for (int i = 0; i < 5; i++) {
            if (slotActive[i] && slotKind[i] == kind) {
                return true;
            }
        }
        if (kind == 12) {
            if (laserTimer > 0) {
                return true;
            }
            for (int i = 0; i < 5; i++) {
                if (slotActive[i] && (slotKind[i] == kind || slotKind[i] == 2)) {
                    return true;
                }
            }
            return false;
        }
        if (kind == 2) {
            if (explosiveTimer > 0) {
                return true;
            }
            for (int i = 0; i < 5; i++) {
                if (slotActive[i] && (slotKind[i] == kind || slotKind[i] == 12)) {
                    return true;
                }
            }
            return false;
        }
        if (kind == 7) {
            if (brickSoftenTimer != 0) {
                return true;
            }
            int rows = level.cellCount;
            for (int row = 0; row < rows; row++) {
                int[] cells = level.cellKinds[row];
                for (int col = 0; col < cells.length; col++) {
                    if (cells[col] == 4 || cells[col] == 2 || cells[col] == 1 || cells[col] == 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (kind == 18 && brickHardenTimer != 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts the effect of a caught pickup: most kinds set a timer in milliseconds that update
     * counts down, others act at once. Afterwards it records the kind, restarts the flash and
     * shows the kind's name, so kind must index the three 21-entry tables.
     */
    final void applyPowerUp(int kind) {
        // Kind 0 has no case here; its whole effect is the powerUpTaken flag set below, which
        // updateCatch spends on the blast.
        switch (kind) {
            case 1:
                fireTimer = 5000;
                break;
            case 2:
                laserTimer = 7000;
                break;
            case 3: {
                // Split off up to two extra balls in random directions.
                int added = 0;
                // Up to two free extra balls start at the main ball with its speed, or 190 pixels
                // per second if it is at rest, each heading in a random direction.
                for (int i = 0; i < 10; i++) {
                    if (!extraBallActive[i] && added < 2) {
                        added++;
                        extraBallActive[i] = true;
                        int speed;
                        if ((speed = ball.vel.length()) == 0) {
                            speed = 190 << 12;
                        }
                        extraBalls[i].pos.set(ball.pos);
                        extraBalls[i].radius = ball.radius;
                        extraBalls[i].active = true;
                        int angle = GameProgress.randomIndex(256) << 8;
                        extraBalls[i].vel.x = FixedMath.mul(ImageCache.cos(angle), speed);
                        extraBalls[i].vel.y = FixedMath.mul(ImageCache.sin(angle), speed);
                    }
                }
                break;
            }
            case 4:
                slowMotionTimer = 12000;
                break;
            case 5:
                magnetTimer = 15000;
                break;
            case 6:
                // Homing also frees the ball from the paddle.
                homingTimer = 5000;
                homingRetarget = true;
                ballOnPaddle = false;
                break;
            case 7: {
                // A fresh softening undoes any hardening before taking the copy, so the copy holds
                // unaltered states. If nothing could soften, it undoes itself and the timer
                // returns to 0. If softening is already running, only the timer is refilled.
                if (brickSoftenTimer <= 0) {
                    brickSoftenTimer = 12000;
                    if (brickHardenTimer > 0) {
                        restoreHardenedBricks();
                    }
                    int rows = level.cellCount;
                    savedBrickStates = new int[rows][];
                    boolean none = true;
                    for (int row = 0; row < rows; row++) {
                        int[] cells = level.cellKinds[row];
                        savedBrickStates[row] = new int[cells.length];
                        for (int col = 0; col < cells.length; col++) {
                            savedBrickStates[row][col] = cells[col];
                            if (cells[col] == 4 || cells[col] == 2 || cells[col] == 1 || cells[col] == 0) {
                                none = false;
                                cells[col] = 3;
                            }
                        }
                    }
                    if (none) {
                        brickSoftenTimer = 0;
                        restoreSoftenedBricks();
                    }
                    break;
                }
                brickSoftenTimer = 12000;
                break;
            }
            case 8:
                host.addLife();
                statusText = Platform.format(statusFormat, new String[]{Integer.toString(host.getLives())});
                showMessage(statusText);
                break;
            case 9:
                // Shrinks by one size, down to 0; the animation index runs from 7 as the size
                // falls, so size 2 to 1 plays index 6. At size 0 nothing plays.
                paddleSize--;
                if (paddleSize < 0) {
                    paddleSize = 0;
                } else if (paddleSize == 0) {
                    paddleResizeIndex = 7;
                } else if (paddleSize == 1) {
                    paddleResizeIndex = 6;
                } else if (paddleSize == 2) {
                    paddleResizeIndex = 5;
                } else if (paddleSize == 3) {
                    paddleResizeIndex = 4;
                }
                setPaddleSize(paddleSize);
                break;
            case 10:
                aimGuideTimer = 15000;
                break;
            case 11:
                fastBallTimer = 5000;
                // Fast ball rescales every ball in play at once.
                ball.vel.normalize();
                ball.vel.scale(300 << 12);
                for (int i = 0; i < extraBallActive.length; i++) {
                    if (extraBallActive[i]) {
                        extraBalls[i].vel.normalize();
                        extraBalls[i].vel.scale(300 << 12);
                    }
                }
                break;
            case 12:
                explosiveTimer = 8000;
                break;
            case 13:
                this.paddleFreezeTimer = 2500;
                break;
            case 14:
                // The dash heads for the far side: from the right half it goes left, otherwise
                // right.
                if (paddle.pos.x > worldWidth >> 1) {
                    paddleDash = -1;
                    break;
                }
                paddleDash = 1;
                break;
            case 15:
                slowPaddleTimer = 5000;
                break;
            case 16:
                stripesTimer = 2200;
                break;
            case 17:
                forceBallLoss = true;
                break;
            case 18: {
                // Mirrors softening: undo any softening, take the copy, then turn states 3, 2, 1,
                // 0 and 5 into 4; if hardening is already running only the timer is refilled.
                if (brickHardenTimer <= 0) {
                    brickHardenTimer = 10000;
                    if (brickSoftenTimer > 0) {
                        restoreSoftenedBricks();
                    }
                    int rows = level.cellCount;
                    savedBrickStates = new int[rows][];
                    for (int row = 0; row < rows; row++) {
                        int[] cells = level.cellKinds[row];
                        savedBrickStates[row] = new int[cells.length];
                        for (int col = 0; col < cells.length; col++) {
                            savedBrickStates[row][col] = cells[col];
                            if (cells[col] == 3 || cells[col] == 2 || cells[col] == 1 || cells[col] == 0 || cells[col] == 5) {
                                cells[col] = 4;
                            }
                        }
                    }
                    break;
                }
                brickHardenTimer = 10000;
                break;
            }
            case 19:
                // Grows by one, up to 4; sizes 1 to 4 play indices 0 to 3, and a paddle already at
                // 4 plays nothing.
                paddleSize++;
                if (paddleSize > 4) {
                    paddleSize = 4;
                } else if (paddleSize == 1) {
                    paddleResizeIndex = 0;
                } else if (paddleSize == 2) {
                    paddleResizeIndex = 1;
                } else if (paddleSize == 3) {
                    paddleResizeIndex = 2;
                } else if (paddleSize == 4) {
                    paddleResizeIndex = 3;
                }
                setPaddleSize(paddleSize);
                break;
            case 20: {
                SpriteController ctrl = this.formation;
                // Brings the last destroyed formation slot back at health 4, then picks the
                // highest slot index still at -1 as the next one to restore, or -1 when none is
                // left.
                if (ctrl.lastHit != -1) {
                    ctrl.slots[ctrl.lastHit][3] = 4;
                    ctrl.anims[ctrl.lastHit].setSequence((ctrl.slots[ctrl.lastHit][0] << 2) + ctrl.slots[ctrl.lastHit][3] - 1, -2, true);
                    ctrl.lastHit = -1;
                    for (int i = 0; i < ctrl.slots.length; i++) {
                        if (ctrl.slots[i][3] == -1) {
                            ctrl.lastHit = i;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // powerUpTaken and powerUpNames are indexed by kind, so kind must be between 0 and 20.
        // powerUpNames needs load phase 6.
        powerUpTaken[kind] = true;
        // Setting flashTimer to 0 starts the background flash, which update counts up to 600.
        flashTimer = 0;
        showMessage(powerUpNames[kind]);
        // Kinds 0 to 10 flash the background toward white, and the rest toward black.
        if (kind < 11) {
            flashStyle = 0;
            return;
        }
        flashStyle = 1;
    }

    /**
     * Moves the camera toward a target at a capped speed. The target is the paddle while extra
     * balls are in play, otherwise the main ball plus a quarter of its velocity, so a ball falling
     * at 190 pixels per second is led by 47.5 pixels. frame is the slowed step.
     */
    final void updateCamera(int frame) {
        int viewW = Platform.getWidth() << 12;
        int viewH = Platform.getHeight() << 12;
        int maxX = worldWidth - viewW;
        int maxY = worldHeight - viewH;
        int bottomY;
        // The lower limit reaches the touch strip's height past the world bottom, but never goes
        // above 0.
        if ((bottomY = maxY + (touchStripHeight << 12)) < 0) {
            bottomY = 0;
        }
        boolean multiBall = false;
        Actor lowest = this.ball;
        for (int i = 0; i < extraBallActive.length; i++) {
            if (extraBallActive[i]) {
                multiBall = true;
                if (lowest.pos.y < extraBalls[i].pos.y) {
                    lowest = extraBalls[i];
                }
            }
        }
        if (multiBall) {
            cameraTarget.set(paddle.pos);
        } else {
            // Look a little ahead of the ball.
            cameraTarget.set(lowest.pos);
            cameraLead.set(lowest.vel);
            cameraLead.scale(FixedMath.fraction(1, 4));
            cameraTarget.add(cameraLead);
        }
        cameraTarget.x = cameraTarget.x > worldWidth ? worldWidth : cameraTarget.x;
        cameraTarget.y = cameraTarget.y > worldHeight ? worldHeight : cameraTarget.y;
        cameraTarget.x = cameraTarget.x < 0 ? 0 : cameraTarget.x;
        cameraTarget.y = cameraTarget.y < 0 ? 0 : cameraTarget.y;
        // Proportional mapping: a target in the middle of the world puts cameraX at half of maxX.
        int targetX = FixedMath.div(FixedMath.mul(maxX, cameraTarget.x), worldWidth);
        int targetY;
        // After a round that is not a timed game over, the view centres sideways and its top edge
        // rests one and a half view heights above the world bottom.
        if (roundOver && (!gameEnding || endState == 3 || endState == 4)) {
            targetX = worldWidth - viewW >> 1;
            targetY = worldHeight - viewH * 12 / 8;
        } else if (lowest.pos.y < (viewH << 1) / 3) {
            targetY = 0;
        } else if (lowest.pos.y < worldHeight - (viewH << 1) / 3) {
            targetY = lowest.pos.y - viewH / 3;
        } else {
            targetY = bottomY;
        }
        if (shakeTimer > 0) {
            shakeTimer -= frame;
            targetX = targetX + GameProgress.randomIndex(15) - 7;
            targetY = targetY + GameProgress.randomIndex(15) - 7;
        }
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        // The speed cap is one view size per 1500 ms: a 240 pixel wide view and a 30 ms frame
        // allow 4.8 pixels.
        int limitX = FixedMath.div(FixedMath.mul(viewW, frame << 12), 1500 << 12);
        int limitY = FixedMath.div(FixedMath.mul(viewH, frame << 12), 1500 << 12);
        int stepX = dx > 0 ? dx > limitX ? limitX : dx : dx < -limitX ? -limitX : dx;
        int stepY = dy > 0 ? dy > limitY ? limitY : dy : dy < -limitY ? -limitY : dy;
        // A world no wider than the view never scrolls sideways. While no finger holds the strip,
        // the touch offset moves the other way, so the world target stays put.
        if (worldWidth > viewW) {
            cameraX += stepX;
            if (!touchHeld) {
                paddleTargetOffset -= stepX >> 12;
            }
        }
        cameraY += stepY;
    }

    /**
     * Adds only to the round total; the host gets it when the results are confirmed.
     */
    public final void addScore(int points) {
        roundScore += points;
    }

    /**
     * A null message is ignored, so a missing name or format keeps the current message.
     */
    private void showMessage(String message) {
        if (message != null) {
            this.currentMessage = message;
            messageTimer = 1500;
        }
    }

    final void layoutMenu() {
        // The menu fills the screen below a 5 pixel top margin.
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        menu.setBounds(0, 5, width, height - 5);
    }
}
