/*
 * Checks the game's rules on one shared Game whose loop has been stopped, so each test can write
 * the tiles, sprite and animation pools directly and step them by hand with updateSprites and
 * updateTileAnims. All tests share the static game and leave its tiles and pools changed. Each one
 * therefore clears the arrays or pools it relies on before adding to them.
 */
package Sabotage;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the stages rest on, on a game whose loop has stopped. */
public class GameRulesTest {
    static Game game;

    @BeforeClass
    public static void stoppedGame() {
        // Starting a phone and exiting it gives a fully loaded Game, and exit waits until the game
        // thread has ended, so no thread is left stepping it between assertions.
        Phone phone = new Phone();
        phone.exit();
        game = phone.game;
    }

    @Test
    public void tileAtAndTerrainHitReadTheEdgeTilesForPointsOutsideTheMap() {
        // The map is 31 tiles a row: index 30 is the top-right corner, 30 * 31 the bottom-left and
        // 30 * 31 + 30 the bottom-right. Each corner gets its own value, so the test can tell
        // which one a clamped point read.
        Arrays.fill(game.tiles, (byte) 0);
        game.tiles[0] = 3;
        game.tiles[30] = 5;
        game.tiles[30 * 31] = 32;
        game.tiles[30 * 31 + 30] = 3;
        // (-9, -9) is clamped onto tile 0, whose value 3 reads as 1, and tileIndex records which
        // cell was read.
        assertEquals(1, game.tileAt(-9, -9));
        assertEquals(0, game.tileIndex);
        assertEquals(2, game.tileAt(400, -1));
        assertEquals(30, game.tileIndex);
        // Both coordinates are clamped: (-1, 248) lands on the bottom-left corner, the one holding
        // 32.
        assertEquals(3, game.tileAt(-1, 248));
        assertEquals(1, game.tileAt(248, 400));
        assertEquals(960, game.tileIndex);

        // A box wholly outside the map still tests the corner tile it is clamped to, here tile 0.
        assertEquals(1, game.terrainHit(-20, -20, 4, 4, 3));
        assertEquals("shrunk to the last column", 2, game.terrainHit(236, 0, 20, 4, 3));
        assertEquals("shrunk to the last row and column", 1, game.terrainHit(244, 236, 4, 20, 3));
        assertEquals("masked", 2, game.terrainHit(0, 240, 0, 0, 2));
        // A box clear of every marked tile reads 0.
        assertEquals(0, game.terrainHit(8, 8, 7, 7, 3));
        // The 4 by 4 box near the bottom-left answers 3, the bottom-left corner's reading, so
        // every tile the box covers counts, not only the tile at its origin.
        assertEquals("every tile the box touches", 3, game.terrainHit(4, 236, 4, 4, 3));
    }

    @Test
    public void spriteAnimationsEndByTheirMode() {
        // Clears the pool so that the six sprites fill it from a known count; they are added alike
        // except for the last argument, the mode.
        game.initSprites();
        int free = game.addSprite(-1, 0, 0, 0, 3, 0, 0);
        int wrap = game.addSprite(-1, 0, 0, 0, 3, 0, 1);
        int last = game.addSprite(-1, 0, 0, 0, 3, 0, 2);
        int rewind = game.addSprite(-1, 0, 0, 0, 3, 0, 3);
        int backwards = game.addSprite(-1, 0, 0, 0, 3, 0, 0x11);
        int held = game.addSprite(-1, 0, 0, 0, 3, 0, 0x21);
        // Two updates take the forward sprites from frame 0 to 2, while the backward sprite, 0x11,
        // reaches 0 and the held one, 0x21, has not moved.
        for (int i = 0; i < 2; i++) {
            game.updateSprites();
        }
        assertEquals(6, game.spriteCount);
        assertEquals(2, game.sprites[wrap].frame);
        assertEquals(0, game.sprites[backwards].frame);
        assertEquals("held", 0, game.sprites[held].frame);
        // The third update runs past the last frame: mode 0 frees its slot, mode 1 wraps to 0 and
        // the backward sprite wraps round to 2.
        game.updateSprites();
        assertEquals("mode 0 frees the sprite", 5, game.spriteCount);
        assertEquals(null, game.sprites[free]);
        assertEquals(0, game.sprites[wrap].frame);
        assertEquals(2, game.sprites[backwards].frame);
        assertEquals(2, game.sprites[last].frame);
        assertEquals(0, game.sprites[rewind].frame);
        game.sprites[held].hold = 1;
        game.updateSprites();
        assertEquals("mode 2 holds on the last frame", 2, game.sprites[last].frame);
        assertEquals("mode 3 holds on frame 0", 0, game.sprites[rewind].frame);
        assertEquals("one step, then held again", 1, game.sprites[held].frame);
        game.updateSprites();
        assertEquals(1, game.sprites[held].frame);
        // After resetSprite and one update the count falls from 5 to 4, so a reset sprite leaves
        // the pool.
        game.resetSprite(wrap);
        game.updateSprites();
        assertEquals(4, game.spriteCount);
    }

    @Test
    public void tileAnimationsPlayOnceLoopOrPingPong() {
        // Animation byte i holds i for the first twelve, so the tile a cell shows equals the frame
        // index it has reached.
        Arrays.fill(game.anims, (byte) 0);
        for (int i = 0; i < 12; i++) {
            game.anims[i] = (byte) i;
        }
        game.initTileAnims();
        // Cells 0 to 3 each get the same 4-frame run and differ only in the last argument, the
        // mode; the mode 1 run is added with the extra value 2.
        game.addTileAnim(0, 0, 0, 1, 1, 4, 0, 0);
        game.addTileAnimWithValue(1, 0, 0, 1, 1, 4, 0, 1, 2);
        game.addTileAnim(2, 0, 0, 1, 1, 4, 0, 2);
        game.addTileAnim(3, 0, 0, 1, 1, 4, 0, 3);
        // Records what each cell shows after every one of 14 updates.
        byte[][] shown = new byte[4][14];
        for (int i = 0; i < 14; i++) {
            game.updateTileAnims();
            for (int cell = 0; cell < 4; cell++) {
                shown[cell][i] = game.tiles[cell];
            }
            if (i == 3) {
                assertEquals("mode 0 ends after its frames", 3, game.animCount);
            }
        }
        assertArrayEquals(new byte[] {0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, shown[0]);
        // With value 2 the last frame stays two extra ticks: 3 shows at ticks 3, 4 and 5, then 0
        // at tick 6, giving a 6-tick loop.
        assertArrayEquals("mode 1 waits loopDelta ticks between loops",
                new byte[] {0, 1, 2, 3, 3, 3, 0, 1, 2, 3, 3, 3, 0, 1}, shown[1]);
        assertArrayEquals("mode 2 goes and comes back once",
                new byte[] {0, 1, 2, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0}, shown[2]);
        assertArrayEquals("mode 3 goes and comes back for ever",
                new byte[] {0, 1, 2, 3, 2, 1, 0, 1, 2, 3, 2, 1, 0, 1}, shown[3]);
        // Only the endless modes, 1 and 3, are left.
        assertEquals(2, game.animCount);
    }

    @Test
    public void fullPoolsAnswerMinusOne() {
        game.initSprites();
        // Fills every sprite slot, so the one add after the loop has to fail.
        for (int i = 0; i < game.maxSprites; i++) {
            assertNotEquals(-1, game.addSprite(-1, 0, 0, 0, 1, 0, 1));
        }
        assertEquals(-1, game.addSprite(-1, 0, 0, 0, 1, 0, 1));
        // addWalker needs a sprite as well, so with the sprite pool full it fails and leaves
        // walkerCount at 0.
        game.initWalkers();
        assertEquals("no sprite, no walker", -1, game.addWalker(0, 0, 1));
        assertEquals(0, game.walkerCount);

        game.initTileAnims();
        for (int i = 0; i < game.tileSlots; i++) {
            assertNotEquals(-1, game.addTileAnim(0, 0, 0, 1, 1, 1, 0, 1));
        }
        assertEquals(-1, game.addTileAnim(0, 0, 0, 1, 1, 1, 0, 1));

        // The fill above left every sprite slot taken, so the pool is cleared again before the
        // bullets are tested.
        game.initSprites();
        game.initBullets();
        // Nine ammo is meant to cover every bullet slot, so the test assumes maxBullets is at most
        // 9, and the one refusal then comes from the full bullet pool.
        game.ammo = 9;
        for (int i = 0; i < game.maxBullets; i++) {
            assertTrue(game.fireBullet(0, 0) >= 0);
        }
        assertEquals(-1, game.fireBullet(0, 0));
        assertEquals("a refused shot spends nothing", 9 - game.maxBullets, game.ammo);
    }
}
