/*
 * Plays the shipped stages through a running MIDlet; each test gets a fresh Phone brought to play
 * on stage 1 and stopped afterwards. The helpers reuse known places on stage 1: the ladder at x 80
 * leading to the ledge, and the floor walker to its right. Later stages are reached with skipTo,
 * which clears stages with '9'. Tests then check positions, counts and tile values against the
 * map.
 */
package Sabotage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Plays the shipped stages through the running MIDlet. */
public class PlayTest {
    Phone phone;
    Game game;

    @Before
    public void start() {
        phone = new Phone();
        game = phone.game;
        phone.startGame();
    }

    @After
    public void exit() {
        phone.exit();
    }

    /**
     * The floor walker is the patroller in the first walker slot.
     */
    Game.Patroller floorWalker() {
        return game.walkers[game.walkerSlots[0]];
    }

    /** Stage 1: from the ladder's foot, a shuriken for the walker patrolling the floor to the right. */
    void shootTheFloorWalker() {
        phone.walkTo(80);
        Game.Patroller walker = floorWalker();
        // The throw is made only once the walker is back under x 160.
        Phone.waitFor("the walker to come back", () -> game.sprites[walker.spriteId].x < 160);
        int walkers = game.walkerCount;
        int ammo = game.ammo;
        phone.press('5');
        Phone.waitFor("the walker to fall", () -> game.walkerCount == walkers - 1);
        assertEquals(ammo - 1, game.ammo);
    }

    /** Stage 1: up the ladder by the start, onto the ledge with the hazard. */
    void climbToTheLedge() {
        phone.walkTo(80);
        // Holding '2' at the ladder climbs it, and the climb ends with the player standing
        // (playerState 0) at y 160.
        phone.holdUntil('2', "the ledge", () -> game.playerState == 0 && game.playerY == 160);
    }

    @Test
    public void onStageOneThePlayerWalksJumpsAndClimbsALadder() {
        phone.press('2');
        // Away from a ladder '2' jumps: y drops below 180, then the player lands back on the floor
        // at 208.
        Phone.waitFor("the jump to rise", () -> game.playerY < 180);
        Phone.waitFor("the landing", () -> game.playerState == 0 && game.playerY == 208);
        phone.walkTo(48);
        assertTrue(game.playerX >= 46);
        climbToTheLedge();
        assertTrue(game.playerX >= 76 && game.playerX <= 85);
    }

    @Test
    public void pickupsRaiseAmmoAndLivesUpToNine() {
        // Ammo is set to 7, so a pickup worth more than two would pass 9, and 9 afterwards shows
        // the cap; lives already at 9 must stay there.
        game.ammo = 7;
        game.lives = 9;
        phone.walkTo(66);
        assertEquals(9, game.ammo);
        assertEquals(9, game.lives);
        // A taken pickup's cell becomes tile 21, so walking over it again gives nothing.
        assertEquals("ammo taken once", 21, game.tiles[29 * 31 + 6]);
        assertEquals("life taken once", 21, game.tiles[29 * 31 + 8]);
    }

    @Test
    public void fiveThrowsAShurikenWithAmmoAndSwingsTheKatanaWithoutAndEitherKills() {
        shootTheFloorWalker();
        phone.skipTo(3);
        // Holding '8' takes the player down the stage 3 start ladder to its foot at y 144.
        phone.holdUntil('8', "the foot of the start ladder", () -> game.playerState == 0 && game.playerY == 144);
        // With no ammo, '5' swings the katana instead of throwing.
        game.ammo = 0;
        int guards = game.guardCount;
        phone.hold('5');
        assertEquals("the katana swings", 5, game.playerState);
        phone.release('5');
        Phone.waitFor("the guard beside the ladder to fall", () -> game.guardCount == guards - 1);
        assertEquals(0, game.ammo);
    }

    @Test
    public void aHazardCostsALifeAndRestartsTheStageAndWithNoLifeLeftTheGameIsOver() {
        climbToTheLedge();
        int lives = game.lives;
        // Zeroed so the reset to 3 at the restart shows.
        game.ammo = 0;
        phone.holdUntil('6', "the hazard", () -> game.playerState == 7);
        Phone.waitFor("the stage to restart", () -> game.state == 23 && game.levelResult == 0 && game.playerY == 208);
        assertEquals(lives - 1, game.lives);
        assertEquals(3, game.ammo);
        assertEquals(16, game.playerX);

        climbToTheLedge();
        // With no life left, the same death leads to game over and the cover instead of a restart.
        game.lives = 0;
        phone.holdUntil('6', "the hazard", () -> game.playerState == 7);
        Phone.waitFor("game over", () -> game.state == 1000 && game.nextState == 31);
        assertEquals(ScreenTexts.gameOverLabel, game.screen.labels[0][0]);
        Phone.waitFor("the cover", () -> game.state == 11);
    }

    @Test
    public void leavingTheMapClearsTheStageAndLoadsTheNext() {
        shootTheFloorWalker();
        phone.holdUntil('6', "the next stage", () -> game.stage == 2);
        Phone.waitFor("play on stage 2", () -> game.state == 23);
        assertEquals(64, game.playerX);
        assertEquals(208, game.playerY);
        // Stage 2 starts with cells 25 to 29 set to 3, the closed gate that the switch test opens.
        assertEquals(3, game.tiles[25]);
    }

    @Test
    public void steppingOnTheSwitchOpensTheGate() {
        phone.skipTo(2);
        for (int cell = 25; cell <= 29; cell++) {
            assertEquals("closed", 3, game.tiles[cell]);
        }
        int walkers = game.walkerCount;
        phone.press('6');
        phone.press('5');
        Phone.waitFor("the floor walker to fall", () -> game.walkerCount == walkers - 1);
        phone.walkTo(56);
        // Holding '1' ends on the raised floor at y 200, and walking right from there onto the
        // switch sinks the player to 208.
        phone.holdUntil('1', "the raised floor", () -> game.playerState == 0 && game.playerY == 200);
        phone.holdUntil('6', "the switch to sink", () -> game.playerY == 208);
        Phone.waitFor("the gate to open", () -> game.tiles[27] == 5 && game.tiles[28] == 7);
        assertEquals(0, game.tiles[25]);
        // Opening the gate also changes cells outside it, in rows 28 and 29.
        assertEquals(72, game.tiles[28 * 31 + 2]);
        assertEquals(75, game.tiles[29 * 31 + 3]);
    }

    @Test
    public void onStageFiveBeatingTheBossShowsTheFinalScreenThenTheCover() {
        phone.skipTo(5);
        phone.walkTo(6);
        phone.holdUntil('2', "the boss's ledge", () -> game.playerState == 0 && game.playerY == 96);
        phone.walkTo(24);
        // Keeps pressing '5', throwing or swinging as ammo allows, until play ends.
        while (game.state == 23) {
            phone.press('5');
        }
        Phone.waitFor("the final screen", () -> game.state == 51);
        assertEquals(-1, game.bossTL);
        assertNotNull(game.canvas.finalImage);
        Phone.waitFor("the cover", () -> game.state == 11);
        // After the final screen the game starts over from stage 1.
        assertEquals(1, game.stage);
    }

    @Test
    public void nineClearsTheStageAndSevenLetsThePlayerLive() {
        phone.press('7');
        // '7' sets cheatMask to -1, and with it set the hazard beside the player does no harm for
        // five frames.
        assertEquals(-1, game.cheatMask);
        climbToTheLedge();
        Game.Spawner hazard = game.enemies[game.enemySlots[0]];
        phone.holdUntil('6', "the hazard to show by the player", () -> game.playerX >= 96 && hazard.spriteId != -1);
        phone.frames(5);
        assertEquals(0, game.levelResult);
        assertNotEquals(7, game.playerState);
        // A second '7' turns the cheat off, so the same hazard now kills.
        phone.press('7');
        Phone.waitFor("the player to die", () -> game.playerState == 7);
        Phone.waitFor("the stage to restart", () -> game.state == 23 && game.playerState == 0);
        phone.press('9');
        Phone.waitFor("stage 2", () -> game.stage == 2 && game.state == 23);
    }
}
