import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level data as the game loads it: scenes and their entries, maps, the first stage
 * (Palette, the level-data classes, tools/levels.py). The MIDlet runs for its device and caches;
 * each test loads into a GameProgress and GameWorld of its own.
 */
public class LevelDataTest {
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Any slot will do: the tests only need the runner's screen and a running game thread.
        Emulator.waitFor(() -> Emulator.slot() >= 0, 15000);
        screen = Emulator.runner().screen;
    }

    /** Level 0's map, loaded as screen 40 loads it. */
    private static GameProgress level0() throws Exception {
        GameProgress progress = new GameProgress(screen);
        progress.firstLevel = false;
        progress.levelEnded = false;
        StageTest.onGame(() -> {
            // States 1 to 6 in order, on the game's thread.
            for (int state = 1; state <= 6; state++) {
                progress.loadStep(40, state);
            }
        });
        return progress;
    }

    /** Runs every load phase of the stage the progress stands on, then starts its board. */
    private static GameWorld play(GameProgress progress) throws Exception {
        // The fonts come from the live world. The new world is separate, so the running stage
        // stays untouched.
        GameWorld live = (GameWorld) Emulator.get(screen, "world");
        GameWorld world = new GameWorld(progress, screen, live.titleFont, live.textFont);
        StageTest.onGame(() -> {
            int phases = world.getLoadStepCount();
            for (int phase = 0; phase < phases; phase++) {
                world.loadStage(phase);
            }
            // Board 0 starts only after every load phase has run.
            world.startBoard(0);
        });
        return world;
    }

    @Test
    public void sceneEntriesOfEachKindLoadIntoTheLayoutLists() throws Exception {
        // Entries: 0 records, 1-4 grid layers of types 0-3 (one brick and one gate each), 5 a map.
        int id = 0x7F0000;
        // 2 x 1 cells of style 1 on bank header 0: sprite 0 (a brick) and 18 (a gate)
        byte[] grid = {0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 18};
        // a portal, an attracting and a repelling bumper, a section table, a switch of entry 4
        write(id + 1, 5, 0, 1, 2, 1, 3, 3, 0, 5, 0, 100, 2, 20, 3, 0, 5, 0, 100, 3, 0, 0, 0, 0, 0, 4, 10, 8, 4, 1);
        for (int i = 2; i <= 5; i++) {
            write(id + i, grid);
        }
        write(id + 6, 0, 0, 0, 5, 0, 0, 0, 6, 0, 0, 0, 32, 0, 0, 0, 32, 1, 0, 0, 5, 0, 1, 0, 0, 0, 0);
        ByteArrayOutputStream scene = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(scene);
        // The scene header is 21 ints, 1 to 21, which come back as the drop weights in counters.
        for (int k = 1; k <= 21; k++) {
            out.writeInt(k);
        }
        // The entry count is 6, followed by each entry's resource id and kind byte. The kinds
        // written are 4, 0, 1, 2, 3, 5.
        out.writeByte(6);
        for (int k = 0; k < 6; k++) {
            out.writeInt(id + 1 + k);
            out.writeByte(k == 0 ? 4 : k == 5 ? 5 : k - 1);
        }
        write(id, scene.toByteArray());
        // played as a bonus stage of type 1 that loads every entry but the map
        Palette.bonusLevels = new int[][] {{1, id, 0, 1, 2, 3, 4}};
        GameProgress progress = new GameProgress(screen);
        progress.bonusMode = true;
        progress.updateBonusInfo();
        SpriteLayout layout = play(progress).board.level;

        for (int k = 0; k < 6; k++) {
            assertEquals(k == 0 ? 4 : k == 5 ? 5 : k - 1, layout.tileSet.entries[k].kind);
        }
        // Four grid layers give four rows, each holding the same brick and gate.
        assertEquals(4, layout.cellCount);
        for (int row = 0; row < 4; row++) {
            assertEquals(row, layout.rowData[row][0]);
            // a brick, and the gate, which the bonus game makes explosive
            assertArrayEquals(new int[] {0, 5}, layout.cellKinds[row]);
        }
        assertEquals(1, layout.sprites.length);
        assertEquals(1, layout.layouts.length);
        assertEquals(1, layout.palettes.length);
        assertEquals(1, layout.frames.length);
        assertEquals(1, layout.images.length);
        // the switch names entry 4 (the type-3 layer), which is row 3 once the group is left out
        assertEquals(3, layout.images[0].refId);
        assertTrue(layout.done[0]);
        // header words 1-4, 10, 5-9, 11-21 are the drop weights of kinds 0-20
        assertArrayEquals(new int[] {1, 2, 3, 4, 10, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21},
                layout.counters);
        ActionNode map = (ActionNode) layout.tileSet.entries[5].value;
        assertEquals(1, map.children.length);
        assertArrayEquals(new int[] {0}, ((ArrayRef) map.children[0].payload).args);
    }

    @Test
    public void recordCountsAbove127AreCounts() {
        // a path node's byte record of 200 stage args: pair, flag, count, then the ints
        byte[] path = new byte[4 + 200 * 4];
        path[3] = (byte) 200;
        // This is the low byte of the last big-endian int, so args[199] reads 7.
        path[path.length - 1] = 7;
        int[] at = {0};
        ByteRecord record = new ByteRecord(path, at);
        assertEquals(200, record.args.length);
        assertEquals(7, record.args[199]);
        // The cursor stops just past the record: 4 + 200 * 4 = 804.
        assertEquals(path.length, at[0]);
        // a section table of 200 four-byte sections: two bytes, two skipped, count
        byte[] table = new byte[5 + 200 * 4];
        // The count sits at offset 4. The whole table is 5 + 200 * 4 = 805 bytes.
        table[4] = (byte) 200;
        at[0] = 0;
        new SectionTable(table, at);
        assertEquals(table.length, at[0]);
    }

    @Test
    public void mapLoadsItsTilesAndEachTileGivesItsStage() throws Exception {
        GameProgress progress = level0();
        // tools/levels.py MAPS[0]: S P C in the bottom row, the ladder L | T up column 2, Q and E
        int[][] types = {{0, 5, 1}, {1, 5, 1}, {2, 5, 2}, {2, 4, 4}, {2, 3, 6}, {2, 2, 5}, {3, 2, 1}, {3, 1, 3}};
        for (int[] t : types) {
            assertEquals(t[2], progress.tiles[t[1]][t[0]][0]);
        }
        assertEquals(9, progress.tiles[1][3][2]);
        assertEquals(Palette.colors[4], progress.tiles[4][2][2]);
        // the player starts on S: its stage is entry 0 of the basic scene
        assertEquals(Palette.colors[0], progress.getTileInfo()[2]);
        assertArrayEquals(new int[] {0}, progress.getTileArgs());

        progress.reset();
        // One key press and one update move the player by one tile.
        progress.handleKey(Emulator.RIGHT, 0);
        progress.update(20);
        assertEquals(1, Emulator.get(progress, "_playerCol"));
        assertArrayEquals(new int[] {0, 1, 2}, progress.getTileArgs());
        // played and committed, P is the anchor; from there C gives the steel scene and item 1
        progress.advance();
        progress.handleKey(Emulator.RIGHT, 0);
        progress.update(20);
        // Type 2 is C, at column 2 of the bottom row in the table above.
        assertEquals(2, progress.getTileInfo()[0]);
        assertEquals(Palette.colors[1], progress.getTileInfo()[2]);
        assertEquals(1, progress.getTileInfo()[4]);
    }

    @Test
    public void firstStageOfTheFirstLevelStartsWithItsBricksGatesAndDropWeights() throws Exception {
        Board board = play(level0()).board;
        // the basic scene's entry 0: 36 bricks and 4 gates in 4 rows of 12
        assertEquals(1, board.level.cellCount);
        // The row holds bricks and gates together: 36 + 4 = 40.
        assertEquals(40, board.bricks[0].length);
        assertEquals(36, board.bricksLeft);
        assertEquals(4, board.gatesLeft);
        // the gates open at 40 % of the bricks on level 0
        assertEquals(36 * 40 / 100, board.gateThreshold);
        assertArrayEquals(new int[] {10, 10, 8, 15, 8, 8, 8, 8, 4, 8, 5, 8, 5, 5, 5, 5, 5, 5, 5, 10, 0},
                board.level.counters);
    }

    private static void write(int id, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Only the low 8 bits of each int are kept, so 200 becomes -56.
            data[i] = (byte) bytes[i];
        }
        write(id, data);
    }

    /** Adds a resource to the test classpath, where Platform finds it as r/id. */
    private static void write(int id, byte[] data) throws Exception {
        File dir = new File(new File(LevelDataTest.class.getResource("/").toURI()), "r");
        // The r folder may not exist yet in a clean build.
        dir.mkdirs();
        Files.write(new File(dir, Integer.toString(id)).toPath(), data);
    }
}
