/**
 * Per-layer cell tables built from grids of {@link SpriteHeader}s.
 */
public final class SpriteLayout {

    Stage animator;

    int[][] rowData;
    /** Cell grid per layer. `[layer][cell][0] = column`, `[layer][cell][1] = row`. */
    int[][][] cellIndex;
    /** Cell kinds per layer. */
    int[][] cellKinds;
    /** Brick colour of each cell per layer. */
    int[][] cellColors;

    RenderContext2 pose;
    SceneHeader tileSet;
    boolean[] loaded;
    GameProgress owner;

    int cellCount;
    int widthSpan;
    int heightSpan;
    int baseWidth;
    int baseHeight;

    int[] counters;

    SpriteData[] sprites;
    PositionRecord[] layouts;
    ColorTable[] palettes;
    SectionTable[] frames;
    ImageTable[] images;
    boolean[] done;

    int gateCount;
    int breakableCount;

    public SpriteLayout(GameProgress owner) {
        this.owner = owner;
        this.counters = new int[21];
    }

    /**
     * Cells are stored row-major, and each active header gets one [column, row] entry, in the
     * same order fillTables writes its entries.
     */
    final void fillIndex(int layer, SpriteHeader[] spriteSet, int cols, int rows) {
        this.cellIndex[layer] = new int[countActive(spriteSet)][2];
        int cell = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                SpriteHeader header;
                if ((header = spriteSet[row * cols + col]) == null || header.image == null) {
                    continue;
                }

                this.cellIndex[layer][cell][0] = col;
                this.cellIndex[layer][cell][1] = row;
                cell++;
            }
        }
    }

    /**
     * An entry is active only if it is non-null and has an image.
     */
    private static int countActive(SpriteHeader[] spriteSet) {
        int count = 0;
        for (int x = 0; x < spriteSet.length; x++) {
            if (spriteSet[x] != null && spriteSet[x].image != null) {
                count++;
            }
        }
        return count;
    }

    final void fillTables(int layer, SpriteHeader[] spriteSet) {
        int activeCount = countActive(spriteSet);
        this.cellKinds[layer] = new int[activeCount];
        this.cellColors[layer] = new int[activeCount];
        int cell = 0;
        for (int x = 0; x < spriteSet.length; x++) {
            SpriteHeader header;
            if ((header = spriteSet[x]) == null || header.image == null) {
                continue;
            }

            int kind;
            // In bonus mode a gate (6) becomes explosive (5) and counts as breakable; otherwise it
            // stays a gate and counts toward gateCount. Steel (4) counts toward neither.
            if ((kind = header.cellKind) == 6) {
                if (this.owner.bonusMode) {
                    kind = 5;
                    this.breakableCount++;
                } else {
                    this.gateCount++;
                }
            } else if (kind != 4) {
                this.breakableCount++;
            }
            this.cellKinds[layer][cell] = kind;
            this.cellColors[layer][cell] = header.color;
            cell++;
        }
    }

    /** @return the brick style (0, 1 or 2) of `layer`. */
    public final int getStyle(int layer) {
        return this.rowData[layer][1];
    }

    /** @return half the base width for style 0, the full base width otherwise. */
    public final int getPixelWidth(int style) {
        return style == 0 ? this.baseWidth >> 1 : this.baseWidth;
    }

    public final int getPixelHeight(int style) {
        return style == 2 ? this.baseHeight : this.baseHeight >> 1;
    }
}
