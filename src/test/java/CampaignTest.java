import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The campaign: new game, the level intro, the map, a tile's stage, back on the map. */
public class CampaignTest {
    @Test
    public void aStagePlayedFromTheMapLeavesItsTileVisited() throws Exception {
        // with the cheat sequence, key 1 skips a stage
        Emulator.start("Setting-16: 1");
        ScriptRunnerTest.startUp(8, 7, 27, 28);
        for (int key : CheatKeysTest.SEQUENCE) {
            Emulator.key(key);
        }
        // a new game starts with the tutorial stage, then the first level's intro and map
        ScriptRunnerTest.play();
        GameWorld world = (GameWorld) ScriptRunnerTest.screen("world");
        Emulator.waitFor(() -> ScriptRunnerTest.press(49, !world.showingResults) && world.showingResults, 5000);
        // The wait ends on slot 45 (the level intro), and the FIRE after it leads to the map in
        // slot 40.
        Emulator.waitFor(() -> ScriptRunnerTest.press(Emulator.FIRE, Emulator.slot() == 43) && Emulator.slot() == 45, 15000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(40);
        GameProgress progress = (GameProgress) ScriptRunnerTest.screen("progress");
        assertEquals(0, progress.level);
        // Tiles are indexed [row][column][field], so this is row 5, column 1: the tile right of
        // the start. Field 1 is 0 before its stage is played and 1 after.
        assertEquals(0, progress.tiles[5][1][1]);
        // from the start tile, one step right and fire: that tile's stage, its results, the map
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(43);
        assertEquals(Palette.colors[0], progress.getTileInfo()[2]);
        Emulator.waitFor(() -> ScriptRunnerTest.press(49, !world.showingResults) && world.showingResults, 5000);
        Emulator.waitFor(() -> ScriptRunnerTest.press(Emulator.FIRE, Emulator.slot() == 43) && Emulator.slot() == 40, 15000);
        // The player stands on column 1 again, the tile whose stage was just played.
        assertEquals(1, Emulator.get(progress, "_playerCol"));
        assertEquals(1, progress.tiles[5][1][1]);
    }
}
