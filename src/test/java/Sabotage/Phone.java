package Sabotage;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs the MIDlet headless in MicroEmulator and works its keys as a player would. */
class Phone {
    final Game game;

    Phone(String... options) {
        // Kept so the wait below cannot take the MIDlet an earlier phone in this JVM left current.
        Object previous = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[options.length + 2];
        // With the system class loader the MIDlet is of this Game class, so the cast below works.
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "Sabotage.Game";
        Thread host = new Thread(() -> Headless.main(args));
        // A daemon thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // State 81 is the intro.
        waitFor("the MIDlet to start its intro", () -> MIDletBridge.getCurrentMIDlet() != previous
                && MIDletBridge.getCurrentMIDlet() instanceof Game
                && ((Game) MIDletBridge.getCurrentMIDlet()).state == 81);
        game = (Game) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Limit of 90 s; fail throws and ends the test.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Two frames or more. */
    void frames(int n) {
        // frames(1) sleeps 80 ms.
        sleep(n * 40L + 40);
    }

    void hold(int key) {
        game.canvas.keyPressed(key);
        // keyState back at 0 means the game loop has read the key.
        waitFor("key " + key + " to be read", () -> game.canvas.keyState == 0);
        sleep(20);
    }

    void release(int key) {
        game.canvas.keyReleased(key);
        waitFor("key " + key + " to be read", () -> game.canvas.keyState == 0);
        sleep(20);
    }

    void press(int key) {
        hold(key);
        frames(1);
        release(key);
        frames(1);
    }

    void holdUntil(int key, String what, BooleanSupplier condition) {
        hold(key);
        waitFor(what, condition);
        release(key);
    }

    /** Walks the player to within a few pixels of x. */
    void walkTo(int x) {
        if (game.playerX < x) {
            // Stops within 2 px of x, since the player may step past it.
            holdUntil('6', "the player to reach x " + x, () -> game.playerX >= x - 2);
        } else {
            holdUntil('4', "the player to reach x " + x, () -> game.playerX <= x + 2);
        }
        frames(1);
    }

    /** The labels the menu shows now, one a row. */
    static String[] rows(OptionMenu menu) {
        String[] rows = new String[menu.labels.length];
        for (int i = 0; i < rows.length; i++) {
            // options[i][2] is the index of the label the row shows.
            rows[i] = menu.labels[i][menu.options[i][2]];
        }
        return rows;
    }

    /** From the intro, through the cover, to the main menu. */
    void openMainMenu() {
        press('5');
        waitFor("the cover", () -> game.state == 11);
        press('5');
        waitFor("the main menu", () -> game.state == 900 && game.subState == 10);
    }

    void select(int row) {
        while (game.screen.selectedIndex < row) {
            press('8');
        }
        press('5');
    }

    /** Selects the last row, Exit, whose key release the ended game never reads. */
    void exitByMenu() {
        while (game.screen.selectedIndex < game.screen.labels.length - 1) {
            press('8');
        }
        // Pressed only: the ended game never reads a release, so release() would wait out its
        // limit.
        game.canvas.keyPressed('5');
        waitFor("the MIDlet to end", () -> !game.thread.isAlive());
    }

    /** From the intro, through the cover and the main menu's Start, to play on stage 1. */
    void startGame() {
        openMainMenu();
        press('5');
        waitFor("play", () -> game.state == 23);
    }

    /** Clears stages with the cheat key until the stage is in play. */
    void skipTo(int stage) {
        while (game.stage < stage) {
            int from = game.stage;
            // '9' is the cheat that clears the stage.
            press('9');
            waitFor("the next stage", () -> game.stage > from && game.state == 23);
        }
    }

    /** Stops the game loop, as the phone does when it closes the MIDlet, and waits for it to end. */
    void exit() {
        game.stopped = 1;
        waitFor("the MIDlet to end", () -> !game.thread.isAlive());
    }
}
