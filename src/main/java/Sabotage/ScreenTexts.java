/*
 * Keeps the fixed menu labels and fills an OptionMenu with the menu-key, game-controls and credits
 * pages. Each page method resets the menu, adds lines with a style number passed through to
 * OptionMenu, then shows it: the short key page statically, the longer pages scrolling.
 */
package Sabotage;

public class ScreenTexts {
    static String levelLabel = "Level";

    static String gameOverLabel = "GAME OVER";

    static String startLabel = "Start";

    /**
     * Index 0 is the OFF text and index 1 the ON text, so a 0 or 1 setting selects its label.
     */
    static String[] soundOptions =
    {
        "Sound is OFF",
        "Sound is ON",
    };

    static String[] vibrateOptions =
    {
        "Vibrate is OFF",
        "Vibrate is ON",
    };

    static String controlsLabel =  "Controls";

    static String creditsLabel =  "Credits";

    static String exitLabel =  "Exit";

    static String continueLabel =  "Continue";

    static String tryAgainLabel = "Try Again";

    static String restartLabel =  "Restart";

    /**
     * Lists the keys used to move through the menus, with a heading line first.
     */
    public static void showMenuControls(OptionMenu menu) {
        menu.reset();
        menu.addOption(17, "Menu Controls");
        menu.addOption(0, "* = Menu");
        menu.addOption(0, "2 = up pointer");
        menu.addOption(0, "5 = select option");
        menu.addOption(0, "8 = down pointer");
        menu.show();
    }

    public static void showControls(OptionMenu menu) {
        menu.reset();
        menu.addOption(17, "Controls");
        menu.addOption(0, " ");
        menu.addOption(16, "Key 2:");
        menu.addOption(0, " - Jump");
        menu.addOption(0, " - Up Stairs");
        menu.addOption(0, " ");
        menu.addOption(16, "Key 8:");
        menu.addOption(0, " - Down Stairs");
        menu.addOption(0, " ");
        menu.addOption(16, "Key 4:");
        menu.addOption(0, " - Move Left");
        menu.addOption(0, " ");
        menu.addOption(16, "Key 6:");
        menu.addOption(0, " - Move Right");
        menu.addOption(0, " ");
        menu.addOption(16, "Key 5:");
        menu.addOption(0, " - Fire");
        menu.addOption(0, " ");
        menu.addOption(0, " ");
        menu.addOption(17,  "Help");
        menu.addOption(0, " ");
        menu.addOption(0,  "Kill all enemies");
        menu.addOption(0,  "using shurikens or");
        menu.addOption(0,  "your katana.");
        menu.addOption(0,  "You can find more");
        menu.addOption(0,  "shurikens in the");
        menu.addOption(0,  "stages.");
        menu.showScrolling(0);
    }

    /**
     * Lines are shown in the order added, each role line followed by its name line.
     */
    public static void showCredits(OptionMenu menu) {
        menu.reset();
        menu.addOption(273, "SABOTAGE");
        menu.addOption(0, " ");
        menu.addOption(17, "Credits");
        menu.addOption(0, " ");
        menu.addOption(0, "Graphics by");
        menu.addOption(2, "Pat Rivers");
        menu.addOption(0, " ");
        menu.addOption(0, "Programmed by");
        menu.addOption(2, "Lee Summers");
        menu.addOption(0, " ");
        menu.addOption(17, "Developed by");
        menu.addOption(1, "Example Studio");
        menu.addOption(1, "2003");
        menu.showScrolling(0);
    }
}
