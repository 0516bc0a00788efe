import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The formation stage of an exit tile (its power-ups and drops), set up on the map's first tile. */
public class FormationTest {
    private static GameWorld world;
    private static SpriteController ctrl;

    @BeforeClass
    public static void toFormation() throws Exception {
        StageTest.play(false);
        StageTest.toMap();
        world = StageTest.world;
        StageTest.onGame(() -> {
            // Runs on the game's thread before enter(). Type 3 and value 9 match the level 0 map's
            // tile at row 1, column 3 (see LevelDataTest), so the first tile plays that stage.
            int[] tile = world.host.getTileInfo();
            tile[0] = 3;
            tile[2] = 9;
        });
        StageTest.enter();
        ctrl = world.formation;
    }

    /** A live slot of the type (not the core). */
    private static int slot(int type) {
        // Starts at 1 because slot 0 is the core. If no live slot of the type exists, n runs past
        // the end of the array.
        int n = 1;
        while (ctrl.slots[n][0] != type || ctrl.slots[n][3] <= 0) {
            n++;
        }
        return n;
    }

    private static int falling(int kind) {
        int count = 0;
        // Counts falling pickups among the first 5 pickup slots.
        for (int i = 0; i < 5; i++) {
            if (world.slotActive[i] && world.slotKind[i] == kind) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aRevivedSlotShowsItsFullStrength() throws Exception {
        final int n = slot(2);
        // The formation must register the break (lastHit) before the reviving pickup is spawned.
        StageTest.onGame(() -> ctrl.slots[n][3] = 0);
        Emulator.waitFor(() -> ctrl.lastHit == n, 2000);
        // Coordinates carry 12 fraction bits, so 40 << 12 is 40 whole units above the paddle.
        StageTest.onGame(() -> world.spawnPickup(20, world.paddle.pos.x, world.paddle.pos.y - (40 << 12), 0, 125 << 12));
        Emulator.waitFor(() -> ctrl.slots[n][3] == 4, 3000);
        // the sequence of a type 2 slot with 4 hits
        assertEquals(11, ctrl.anims[n].getSequenceIndex());
    }

    @Test
    public void aWeightedDropPassesOverKindsOfNoWeight() throws Exception {
        final int broken = slot(1);
        final int timed = slot(2);
        // Copies of the shared static tables, written back after the wait.
        int[] drops = Palette.dropChances.clone();
        int[] bonus = Palette.bonusChances.clone();
        // the first kind of each table is falling already, so it weighs nothing; the second
        // weighs 1 and the rest 0, so every roll is 0
        StageTest.onGame(() -> {
            // Every pickup slot is cleared first, so the two spawns below are the only falling
            // pickups.
            java.util.Arrays.fill(world.slotActive, false);
            world.spawnPickup(Palette.dropTypes[0], 20 << 12, 0, 0, 0);
            world.spawnPickup(Palette.bonusTypes[0], 40 << 12, 0, 0, 0);
            java.util.Arrays.fill(Palette.dropChances, 0);
            java.util.Arrays.fill(Palette.bonusChances, 0);
            Palette.dropChances[1] = 1;
            Palette.bonusChances[1] = 1;
            // Both slots are made to drop at once: one by strength 0, the other by 14000 in field
            // 4.
            ctrl.slots[broken][3] = 0;
            ctrl.slots[timed][4] = 14000;
        });
        Emulator.waitFor(() -> falling(Palette.dropTypes[1]) + falling(Palette.bonusTypes[1]) >= 2, 2000);
        System.arraycopy(drops, 0, Palette.dropChances, 0, drops.length);
        System.arraycopy(bonus, 0, Palette.bonusChances, 0, bonus.length);
        // Still one of each first kind, so no roll fell through to a kind of weight 0.
        assertEquals(1, falling(Palette.dropTypes[0]));
        assertEquals(1, falling(Palette.bonusTypes[0]));
    }
}
