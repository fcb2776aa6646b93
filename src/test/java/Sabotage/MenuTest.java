/*
 * Drives the main and in-game menus of a running MIDlet through the Phone helper's key presses and
 * checks where each choice leads, what it saves and what it changes. Each test starts its own
 * Phone, and the @After method stops it, so no game loop outlives its test. '2' and '8' move the
 * pointer, '5' chooses, and -6 or '0' open the in-game menu during play.
 */
package Sabotage;

import com.nokia.mid.ui.DeviceControl;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MenuTest {
    /**
     * exit reads this after every test, so each test has to assign it first.
     */
    Phone phone;

    @After
    public void exit() {
        phone.exit();
    }

    @Test
    public void twoAndEightMoveThePointerAndStartBeginsStageOne() {
        phone = new Phone();
        phone.openMainMenu();
        phone.press('8');
        phone.press('8');
        assertEquals(2, phone.game.screen.selectedIndex);
        phone.press('2');
        phone.press('2');
        assertEquals(0, phone.game.screen.selectedIndex);
        phone.press('5');
        Phone.waitFor("play", () -> phone.game.state == 23);
        assertEquals(1, phone.game.stage);
    }

    @Test
    public void controlsAndCreditsGoBackToTheMenuByAKeyOrAtTheirEnd() {
        phone = new Phone();
        Game game = phone.game;
        phone.openMainMenu();
        phone.select(2);
        Phone.waitFor("the controls", () -> game.subState == 40);
        // The controls page shows with the screen in state 2, and the main menu counts as back
        // once subState is 10 with the screen in state 3.
        assertEquals(2, game.screen.state);
        phone.press('5');
        Phone.waitFor("the main menu", () -> game.subState == 10 && game.screen.state == 3);
        phone.select(3);
        Phone.waitFor("the credits", () -> game.subState == 20);
        // The credits need no key: they scroll and return to the main menu by themselves, and
        // game.state stays at 900 throughout.
        Phone.waitFor("the credits to scroll by and the main menu", () -> game.subState == 10 && game.screen.state == 3);
        assertEquals(900, game.state);
    }

    @Test
    public void exitEndsTheMidlet() {
        phone = new Phone();
        phone.openMainMenu();
        phone.exitByMenu();
    }

    @Test
    public void soundIsToggledSavedOnExitAndReadAtTheNextStart() {
        // --rms file keeps the record store in files, so a second Phone started with it reads what
        // the first one saved.
        phone = new Phone("--rms", "file");
        int before = phone.game.soundOn;
        phone.openMainMenu();
        phone.select(1);
        // Choosing row 1 flips sound, and its label switches to the other soundOptions entry. The
        // two '5' presses that follow flip it back and again, so it leaves at 1 - before, the
        // value that exit saves.
        assertEquals(1 - before, phone.game.soundOn);
        assertEquals(ScreenTexts.soundOptions[1 - before], Phone.rows(phone.game.screen)[1]);
        phone.press('5');
        assertEquals(before, phone.game.soundOn);
        phone.press('5');
        phone.exitByMenu();
        phone = new Phone("--rms", "file");
        assertEquals(1 - before, phone.game.soundOn);
    }

    @Test
    public void withSoundOffASoundEventVibratesInstead() {
        phone = new Phone();
        Game game = phone.game;
        phone.openMainMenu();
        phone.select(1);
        assertEquals(0, game.soundOn);
        assertEquals(1, game.vibrateOn);
        // Cleared first, so a later 20 can only come from this test's pickup.
        DeviceControl.vibraDuration = 0;
        // After select(1) the pointer sits on row 1, and '2' moves it back to Start.
        phone.press('2');
        phone.press('5');
        Phone.waitFor("play", () -> game.state == 23);
        phone.walkTo(48);
        Phone.waitFor("the ammo pickup", () -> game.ammo == 8);
        assertEquals(20, DeviceControl.vibraDuration);
        // sounds[2] stays silent because with sound off the event goes to the vibra.
        assertFalse(game.canvas.sounds[2].playing);
    }

    @Test
    public void theInGameMenuContinuesShowsControlsAndRestarts() {
        phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        // Walking first moves playerX off the start position, so the Continue check shows the
        // position was kept.
        phone.walkTo(40);
        int x = game.playerX;
        phone.press(-6);
        Phone.waitFor("the in-game menu", () -> game.state == 900 && game.subState == 30);
        assertArrayEquals(new String[] {"Continue", ScreenTexts.soundOptions[game.soundOn], "Controls", "Try Again", "Restart",
                "Exit"},
                Phone.rows(game.screen));
        phone.press('5');
        Phone.waitFor("play", () -> game.state == 23);
        assertEquals(x, game.playerX);
        // '0' opens the same in-game menu as -6.
        phone.press('0');
        Phone.waitFor("the in-game menu", () -> game.state == 900 && game.subState == 30);
        phone.select(2);
        Phone.waitFor("the controls", () -> game.subState == 40);
        // Any key, here '8', leaves the controls page.
        phone.press('8');
        Phone.waitFor("the in-game menu", () -> game.subState == 30 && game.screen.state == 3);
        // Restart is row 4; it passes through game over, state 1000 with nextState 31, on its way
        // to the cover.
        phone.select(4);
        Phone.waitFor("game over", () -> game.state == 1000 && game.nextState == 31);
        Phone.waitFor("the cover", () -> game.state == 11);
    }

    @Test
    public void tryAgainInTheInGameMenuCostsALifeAndRestartsTheStage() {
        phone = new Phone();
        Game game = phone.game;
        phone.startGame();
        // The pickup raises ammo to 8, so the reset to 3 after the restart shows.
        phone.walkTo(48);
        Phone.waitFor("the ammo pickup", () -> game.ammo == 8);
        int lives = game.lives;
        phone.press(-6);
        Phone.waitFor("the in-game menu", () -> game.state == 900 && game.subState == 30);
        phone.select(3);
        Phone.waitFor("the player to fall", () -> game.state == 23 && game.playerState == 7);
        Phone.waitFor("the last frame of the fall", () -> game.dieTimer == 0);
        // After the fall has played out, the menu is opened again, and Continue ('5') lets the
        // lost life take effect and the stage restart.
        phone.press(-6);
        Phone.waitFor("the in-game menu", () -> game.state == 900 && game.subState == 30);
        phone.press('5');
        Phone.waitFor("the stage to restart", () -> game.state == 23 && game.levelResult == 0
                && game.playerState != 7);
        assertEquals(lives - 1, game.lives);
        assertEquals(3, game.ammo);
        assertEquals(16, game.playerX);
        assertEquals(208, game.playerY);
    }
}
