/**
 * Per-layer cell tables built from grids of {@link SpriteHeader}s.
 */
public final class SpriteLayout {

    Stage animator;

    int[][] rowData;
    /** Cell grid per layer. `[layer][cell][0] = column`, `[layer][cell][1] = row`. */
    int[][][] cellIndex;
    /** Cell kinds per layer. */
    int[][] cellFrames;
    /** Cell parameters per layer. */
    int[][] cellDurations;

    RenderContext2 pose;
    SceneHeader tileSet;
    boolean[] dirty;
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

    int pendingFrames;
    int pendingCount;

    public SpriteLayout(GameProgress owner) {
        this.owner = owner;
        this.counters = new int[21];
    }

    /**
     * Cells are stored tile-major, and each active header gets one [column, row] entry, in the
     * same order fillTables writes its entries.
     */
    final void fillIndex(int layer, SpriteHeader[] spriteSet, int spriteCount, int tileCount) {
        this.cellIndex[layer] = new int[countActive(spriteSet)][2];
        int sliceIndex = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            for (int sprite = 0; sprite < spriteCount; sprite++) {
                SpriteHeader header;
                if ((header = spriteSet[tile * spriteCount + sprite]) == null || header.image == null) {
                    continue;
                }

                this.cellIndex[layer][sliceIndex][0] = sprite;
                this.cellIndex[layer][sliceIndex][1] = tile;
                sliceIndex++;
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
        this.cellFrames[layer] = new int[activeCount];
        this.cellDurations[layer] = new int[activeCount];
        int sliceIndex = 0;
        for (int x = 0; x < spriteSet.length; x++) {
            SpriteHeader header;
            if ((header = spriteSet[x]) == null || header.image == null) {
                continue;
            }

            int frameValue;
            // A value of 6 becomes 5 and counts as pending when the owner is enabled; otherwise it
            // stays 6 and counts toward pendingFrames. A value of 4 counts toward neither.
            if ((frameValue = header.cellKind) == 6) {
                if (this.owner.bonusMode) {
                    frameValue = 5;
                    this.pendingCount++;
                } else {
                    this.pendingFrames++;
                }
            } else if (frameValue != 4) {
                this.pendingCount++;
            }
            this.cellFrames[layer][sliceIndex] = frameValue;
            this.cellDurations[layer][sliceIndex] = header.color;
            sliceIndex++;
        }
    }

    /** @return the second entry of the row data for `layer`. */
    public final int getRow(int layer) {
        return this.rowData[layer][1];
    }

    /** @return half the base width for buffer 0, the full base width otherwise. */
    public final int getPixelWidth(int buffer) {
        return buffer == 0 ? this.baseWidth >> 1 : this.baseWidth;
    }

    public final int getPixelHeight(int buffer) {
        return buffer == 2 ? this.baseHeight : this.baseHeight >> 1;
    }
}
