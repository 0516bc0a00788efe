/** The constant tables: levels, scenes, colours, sprite ids, drop weights and text ids. */
final class Palette {

    private Palette() {
    }

    static int[] levels = {};
    static int[] colors = {};
    static int[][] bonusLevels = {};
    static int[][][] backgrounds = {};
    static int[][] exitBackgrounds = {};
    static int[][] introColors = {};
    static int[] speeds = {};
    static int[][] spriteIds = {};
    static int[] frameIds = {};
    static int[][][][][] cellIds = {};
    static int[][] themeRatios = {};
    static int[] dropTypes = {};
    static int[] dropChances = {};
    static int[] bonusTypes = {};
    static int[] bonusChances = {};
    static int[] levelTextIds = {};
    static int[] levelNameIds = {};
    static int[] hintTextIds = {};
    static int menuTop;
    static int menuBottom;
    static int settingsTop;
    static int settingsBottom;
    static int languageTop;
    static int languageBottom;
    static int scoresTop;
    static int scoresBottom;
    static int adsTop;
    static int adsBottom;
    static int aboutTop;
    static int aboutBottom;
    static int listTop;
    static int listBottom;
}
