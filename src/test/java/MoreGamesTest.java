import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The more-games pages and their links. */
public class MoreGamesTest {

    @Test
    public void moreGames() throws Exception {
        PauseTest.toMainMenu();
        // The host's platformRequest records the links the game opens, or fails while asked to.
        final List<String> urls = new ArrayList<>();
        // An array so the lambda can change it after the proxy is built.
        final boolean[] fail = {false};
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every host call still goes to the real emulator; only platformRequest is watched.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        if (fail[0]) {
                            // The throw comes before recording, so a failed link adds no URL.
                            throw new ConnectionNotFoundException();
                        }
                        urls.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
        PauseTest.choose(1);
        Emulator.waitForSlot(31);
        // Entry 0 shows first; there are exactly two pages.
        Emulator.waitFor(() -> AdLoader.activeEntry == AdLoader.entries[0], 2000);
        assertEquals(2, AdLoader.entries.length);

        // keys 6 and 4, then taps on the left and right arrows, switch the pages round
        int[] pages = {1, 0, 1, 0, 1};
        // With two pages every move toggles: RIGHT, RIGHT, LEFT, tap at the left edge, tap at the
        // right edge gives 1, 0, 1, 0, 1.
        for (int i = 0; i < pages.length; i++) {
            if (i < 3) {
                Emulator.key(i == 2 ? Emulator.LEFT : Emulator.RIGHT);
            } else {
                // x 1 and 238 are the screen's left and right edges on a 240-wide screen.
                Emulator.tap(i == 3 ? 1 : 238, 161);
            }
            final Menu page = AdLoader.entries[pages[i]];
            Emulator.waitFor(() -> AdLoader.activeEntry == page, 2000);
        }

        // FIRE opens the second game's link and goes back to the main menu, where the visited
        // more-games item has moved from 1 to 7 and is selected
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(0);
        assertEquals(Arrays.asList("http://localhost:8080/games?game=2&aid=APP_ID&clk=0&car=null&lng=en"), urls);
        // -1 marks the item as gone from slot 1.
        assertEquals(-1, Emulator.runner().menu.itemTypes[1]);
        assertEquals(7, Emulator.runner().menu.selectedIndex);

        // A link the host cannot open shows a page that says so; FIRE leaves it
        fail[0] = true;
        // The visited item is now at 7, so item 1 cannot be used again.
        PauseTest.choose(7);
        Emulator.waitForSlot(31);
        Emulator.waitFor(() -> AdLoader.activeEntry == AdLoader.entries[0], 2000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> AdLoader.activeEntry == AdLoader.failedEntry, 2000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(0);
        // Still one URL: the failed request was never recorded.
        assertEquals(1, urls.size());
    }
}
