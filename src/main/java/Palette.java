/**
 * The constant tables: levels, scenes, colours, sprite ids, drop weights and text ids.
 *
 * <p>Scenes (tools/levels.py writes them): 0xB90001 basic, 0xB90002 steel, 0xB90003 switch,
 * 0xB90004 big, 0xB90005 ladder, 0xB90006 finale, 0xB9000D tutorial; maps 0xB90010 to 0xB90013.
 *
 * <p>Animation ids (bank 0x21, sizes for a 16 x 16 base cell, as every scene has): style 0 is
 * 8 x 8, style 1 is 16 x 8, style 2 is 16 x 16. Bricks 0x210040 + colour x 12 + style x 4 +
 * stage (0x210040 to 0x21006F; each needs a finite length: stage 3's is the break time, and
 * 0x210040's the fade of a switched row), special cells 0x210070 + style x 4 + cell - 4 (steel,
 * explosive, gate, open gate; 0x210070 to 0x21007B), hit flash 0x21007C + style.
 *
 * <p>Text ids: 100 to 116 the hints (see hintTextIds), 120 to 123 the level names, 124 to 127
 * the collectible items.
 */
final class Palette {

    /**
     * Never instantiated. Every table is a shared static: brickIds holds the one bricks array in
     * every slot, so a change made through any theme or variant shows in all of them. The id rule
     * above, worked: colour 2, style 1, stage 3 is 0x210040 + 24 + 4 + 3 = 0x21005F, which is
     * bricks[2][1][3].
     */
    private Palette() {
    }

    /** The map scene of each level. */
    static int[] levels = {0xB90010, 0xB90011, 0xB90012, 0xB90013};
    /** The stage scene of each map node colour index; index 5 is the finale. */
    static int[] colors = {0xB90001, 0xB90002, 0xB90003, 0xB90004, 0xB90005, 0xB90006};
    /** Bonus stages: {type, scene, entry args...} for type 1, {type, scene}, or {3, slot count}. */
    static int[][] bonusLevels = {
        {1, 0xB90001, 0, 1, 2},
        {1, 0xB90002, 0, 1, 2},
        {4, 0xB90003},
        {3, 13}
    };
    /**
     * Colour schemes per theme: {top, bottom, spare, side walls}; theme 4 is the finale. The top
     * colour also picks the paddle colour (GameWorld.resetBoard).
     */
    static int[][][] backgrounds = {
        {{0xFF9B05, 0xFFE0A0, 0xFFFFFF, 0x803000}, {0xFFCA05, 0xFFF0C0, 0xFFFFFF, 0x806000}},
        {{0x30A100, 0xB0E890, 0xFFFFFF, 0x184F00}, {0x033820, 0x70C0A0, 0xFFFFFF, 0x012010}},
        {{0x239FFF, 0xC0E4FF, 0xFFFFFF, 0x104080}, {0x0A36D8, 0x90A8F0, 0xFFFFFF, 0x051B6C}},
        {{0x780098, 0xD8A0E8, 0xFFFFFF, 0x3C004C}, {0x14003B, 0x6050A0, 0xFFFFFF, 0x0A001D}},
        {{0xFFFD05, 0xFFFFE0, 0xFFFFFF, 0x807F00}}
    };
    /** The scheme on a level's exit tile. */
    static int[][] exitBackgrounds = {
        {0x3F1701, 0xC08060, 0xFFFFFF, 0x1F0B00},
        {0x340501, 0xA06050, 0xFFFFFF, 0x1A0200},
        {0x044555, 0x60B0C0, 0xFFFFFF, 0x02222A},
        {0x33001F, 0x9060A0, 0xFFFFFF, 0x19000F}
    };
    /** The level-intro gradient per theme. */
    static int[][] introColors = {
        {0xFF9A05, 0xFFE0A0}, {0x30A100, 0xB0E890}, {0x239FFF, 0xC0E4FF}, {0x780098, 0xD8A0E8},
        {0xFFFC05, 0xFFFFE0}
    };
    /** Per level, the percentage of the breakable bricks that may remain when the gates open. */
    static int[] gatePercents = {40, 30, 25, 20};
    /** Special cells per style: steel, explosive, gate, open gate. */
    static int[][] specialCellIds = {
        {0x210070, 0x210071, 0x210072, 0x210073},
        {0x210074, 0x210075, 0x210076, 0x210077},
        {0x210078, 0x210079, 0x21007A, 0x21007B}
    };
    /** The hit flash per style. */
    static int[] hitFlashIds = {0x21007C, 0x21007D, 0x21007E};
    /** Bricks [colour][style][stage], shared by every theme and variant. */
    private static int[][][] bricks = {
        {{0x210040, 0x210041, 0x210042, 0x210043}, {0x210044, 0x210045, 0x210046, 0x210047},
                {0x210048, 0x210049, 0x21004A, 0x21004B}},
        {{0x21004C, 0x21004D, 0x21004E, 0x21004F}, {0x210050, 0x210051, 0x210052, 0x210053},
                {0x210054, 0x210055, 0x210056, 0x210057}},
        {{0x210058, 0x210059, 0x21005A, 0x21005B}, {0x21005C, 0x21005D, 0x21005E, 0x21005F},
                {0x210060, 0x210061, 0x210062, 0x210063}},
        {{0x210064, 0x210065, 0x210066, 0x210067}, {0x210068, 0x210069, 0x21006A, 0x21006B},
                {0x21006C, 0x21006D, 0x21006E, 0x21006F}}
    };
    /** Bricks [theme][variant (the background index)][colour][style][stage]. */
    static int[][][][][] brickIds = {
        {bricks, bricks}, {bricks, bricks}, {bricks, bricks}, {bricks, bricks}, {bricks}
    };
    /** Per theme, the weights of type 2 and type 1 slots in a formation. */
    static int[][] themeRatios = {{1, 3}, {1, 2}, {1, 1}, {2, 1}, {1, 1}};
    /** The timed formation drops: power-up kinds and their weights. */
    static int[] dropTypes = {3, 19, 11, 9, 13, 17, 20, 6};
    /**
     * Runs parallel to dropTypes and must keep the same length. The weights add up to 100, so kind
     * 3, for example, has 20 of every 100 shares.
     */
    static int[] dropChances = {20, 15, 15, 15, 10, 5, 10, 10};
    /** The drops of a destroyed formation slot: power-up kinds and their weights. */
    static int[] bonusTypes = {0, 1, 2, 3, 4, 5, 6, 8, 19};
    /**
     * Runs parallel to bonusTypes and must keep the same length. These weights also add up to 100,
     * and kind 8, at 3, is the rarest.
     */
    static int[] bonusChances = {10, 15, 10, 20, 10, 10, 10, 3, 12};
    /**
     * The collectible items, one per level's checkpoint ([0] unused): 124 "Amber Stone", 125
     * "Jade Leaf", 126 "Pearl Shell", 127 "Star Shard".
     */
    static int[] itemTextIds = {0, 124, 125, 126, 127};
    /**
     * The level-intro titles: 120 "Sunset Ridge", 121 "Green Hollow", 122 "Deep Blue", 123 "Night
     * Tower".
     */
    static int[] levelNameIds = {120, 121, 122, 123};
    /**
     * The hint popups 0 to 16, texts 100 to 116. 100: move the paddle, press fire to launch the
     * ball, break bricks until the gates open. 101: portals catch the ball, fire shoots it out the
     * way the portal points. 102: bumpers pull or push the ball. 103: a switch shows or hides a row
     * of bricks. 104: the gates are open, break them all to clear the stage. 105: break the outer
     * blocks, the core takes damage only once they are gone. 106: the ball burns through bricks
     * and cannot be lost, clear what you can before the time runs out. 107: back at the last
     * checkpoint with three lives. 108: walk the map with the direction keys, press fire to play
     * the stage you stand on. 109: a checkpoint, clearing it saves your place and gives its item.
     * 110: a ladder, clear every brick within 60 seconds to climb it. 111: the exit, destroy the
     * core of the formation to finish the level. 112: bonus game, clear every brick, three lives
     * for the whole run. 113 to 116: as 101, 102, 103 and 105, for the bonus game.
     */
    static int[] hintTextIds = {
        100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116
    };
    /**
     * The menu screens' colours come in top and bottom pairs, one pair per screen, in the same
     * 0xRRGGBB form as the tables above.
     */
    static int menuTop = 0x1A3A6A;
    static int menuBottom = 0x6AA0E0;
    static int settingsTop = 0x2A4A2A;
    static int settingsBottom = 0x80C080;
    static int languageTop = 0x4A2A6A;
    static int languageBottom = 0xA080D0;
    static int scoresTop = 0x6A4A1A;
    static int scoresBottom = 0xE0B060;
    static int adsTop = 0x303030;
    static int adsBottom = 0x909090;
    static int aboutTop = 0x1A5A5A;
    static int aboutBottom = 0x70C0C0;
    static int listTop = 0x3A1A1A;
    static int listBottom = 0xC07070;
}
