/*
 * Starts the MIDlet on a 128 by 128 screen with the record store in files and checks the narrow
 * layout. That layout adds a menu-keys page before the first main menu and an extra vibrate row.
 * The test also checks that toggling vibrate is saved on exit and read back at the next start.
 */
package Sabotage;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** In a JVM of its own: MicroEmulator keeps a resized screen for the MIDlets started after it. */
public class NarrowScreenTest {
    Phone phone;

    @After
    public void exit() {
        phone.exit();
    }

    @Test
    public void narrowScreensShowTheMenuKeysOnceAndSaveVibrate() {
        phone = new Phone("--resizableDevice", "128", "128", "--rms", "file");
        Game game = phone.game;
        // Read before any toggle, so the restarted Phone can be checked for the flipped value.
        int before = game.vibrateOn;
        phone.press('5');
        Phone.waitFor("the cover", () -> game.state == 11);
        phone.press('5');
        Phone.waitFor("the menu keys", () -> game.state == 900 && game.subState == 0);
        assertEquals("Menu Controls", game.screen.labels[0][0]);
        phone.press('5');
        Phone.waitFor("the main menu", () -> game.subState == 10);
        phone.press(-6);
        Phone.waitFor("the cover", () -> game.state == 11);
        // The second time from the cover, the menu-keys page is skipped.
        phone.press('5');
        Phone.waitFor("the main menu at once", () -> game.state == 900 && game.subState == 10);
        assertArrayEquals(new String[] {"Start", ScreenTexts.soundOptions[game.soundOn], ScreenTexts.vibrateOptions[before],
            "Controls", "Credits", "Exit"}, Phone.rows(game.screen));
        phone.select(2);
        assertEquals(1 - before, game.vibrateOn);
        phone.exitByMenu();
        phone = new Phone("--resizableDevice", "128", "128", "--rms", "file");
        assertEquals(1 - before, phone.game.vibrateOn);
    }
}
