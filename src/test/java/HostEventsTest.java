import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Host events (and the Timeout): pause and resume, the play-time limit, a size change. */
public class HostEventsTest {

    @Test
    public void pauseResumeTimeoutAndSizeChange() throws Exception {
        // a play-time limit of 3 s (setting 30)
        Emulator.start("Setting-30: 3");
        // The same start-up as ScriptRunnerTest.startUp(8, 7, 27, 28), done by hand.
        for (int slot : new int[] {8, 7, 27, 28}) {
            Emulator.waitForSlot(slot);
            Emulator.key(Emulator.FIRE);
        }
        Emulator.waitForSlot(0);
        // At most 12 steps down to reach item 2, Play.
        for (int i = 0; i < 12 && Emulator.runner().menu.selectedIndex != 2; i++) {
            Emulator.key(Emulator.DOWN);
        }
        // Play; no hints (a hint stops the clock); the map and level intro if they come; the stage
        Emulator.key(Emulator.FIRE);
        long end = System.currentTimeMillis() + 20000;
        // Screens are handled in whatever order they come. Slot 5 gets DOWN and then FIRE; slots
        // 40 and 45 get FIRE.
        while (Emulator.slot() != 43) {
            assertTrue(System.currentTimeMillis() < end);
            int slot = Emulator.slot();
            if (slot == 5) {
                Emulator.key(Emulator.DOWN);
            }
            if (slot == 5 || slot == 40 || slot == 45) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(20);
        }

        // the host pauses and resumes the MIDlet: the stage comes back in its pause menu
        MIDletBridge.getMIDletAccess().pauseApp();
        // The pause has to take effect before startApp follows.
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitForSlot(15);

        // resumed, the stage runs out of play time and is dismissed to the main menu
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(43);
        Timeout timeout = Platform.getTimeout();
        // state is 0 while the stage runs and 1 once the limit has sent the game to the main menu.
        assertEquals(0, timeout.state);
        Emulator.waitForSlot(0);
        assertEquals(1, timeout.state);

        // the screen turns to landscape: the main menu is laid out again to the new size
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // Both the display rectangle and the paintable area must be 320 x 240 before sizeChanged.
        display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        display.setDisplayPaintable(new Rectangle(0, 0, 320, 240));
        Emulator.display().sizeChanged();
        // The layout is redone on the game's side after the event, so the test waits for the new
        // width.
        Emulator.waitFor(() -> Emulator.slot() == 0 && Emulator.runner().menu.width == 320, 5000);
        assertEquals(240, Emulator.runner().menu.height);
    }
}
