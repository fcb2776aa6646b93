/*
 * Checks how a fresh MIDlet gets from its intro to the cover and on to the main menu, both when
 * left alone and when keys cut in; @After stops each test's Phone.
 */
package Sabotage;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    Phone phone;

    @After
    public void exit() {
        phone.exit();
    }

    @Test
    public void theIntroPlaysByItselfToTheCover() {
        phone = new Phone();
        Game game = phone.game;
        Phone.waitFor("the intro's last phase", () -> game.introPhase == 23);
        Phone.waitFor("the cover", () -> game.state == 11);
        assertEquals(1, game.coverShown);
        assertNotNull(game.canvas.coverImage);
    }

    @Test
    public void fiveSkipsTheIntroAndAKeyOnTheCoverOpensTheMainMenu() {
        phone = new Phone();
        Game game = phone.game;
        phone.press('5');
        Phone.waitFor("the cover", () -> game.state == 11);
        // An untouched intro reaches phase 23, so a lower phase shows that '5' cut it short.
        assertTrue("skipped before its end", game.introPhase < 23);
        phone.press('2');
        Phone.waitFor("the main menu", () -> game.state == 900);
        // On the default screen the main menu has five rows and no vibrate row.
        assertArrayEquals(new String[] {"Start", "Sound is ON", "Controls", "Credits", "Exit"}, Phone.rows(game.screen));
    }
}
