/*
 * Tests OptionMenu on its own, outside the game loop, on a 96 by 65 area. It covers how setSize
 * places and clamps the box, how keys move the pointer and change a row's choice, and how a
 * scrolling page reports that its text has passed. A Phone is started and exited once first, so
 * the fonts the menu measures with exist.
 */
package Sabotage;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OptionMenuTest {
    /** Fonts come from the emulated phone, so one is started first. */
    @BeforeClass
    public static void phone() {
        new Phone().exit();
    }

    /**
     * Each row has the two labels Off and On, so a row's choice wraps after two steps.
     */
    OptionMenu menuOf(int rows) {
        OptionMenu menu = new OptionMenu(96, 65);
        for (int i = 0; i < rows; i++) {
            menu.addOption(17, new String[] {"Off", "On"}, i, 1);
        }
        return menu;
    }

    @Test
    public void setSizeCentresTheBoxAndClampsItsHeight() {
        OptionMenu menu = menuOf(0);
        // (96 - 40) / 2 = 28 and (65 - 30) / 2 = 17, with the half dropped.
        menu.setSize(40, 30);
        assertEquals(28, menu.boxX);
        assertEquals(17, menu.boxY);
        menu.setSize(80, 80);
        assertEquals("kept until reset", 40, menu.boxWidth);
        menu.reset();
        // A height of 100 cannot fit in 65, so it is cut to 57 and centred at (65 - 57) / 2 = 4.
        menu.setSize(40, 100);
        assertEquals(57, menu.boxHeight);
        assertEquals(4, menu.boxY);
    }

    @Test
    public void fiveWrapsTheChoiceRoundAndAnswersTheRowsCode() {
        OptionMenu menu = menuOf(2);
        menu.showHighlighted();
        // Moves to row 1, whose choice starts at 1, so the first '5' wraps it to 0 and the second
        // brings it back to 1.
        menu.handleKey(8);
        assertEquals(1, menu.handleKey(5));
        assertEquals(0, menu.getSelectedOption());
        assertEquals(1, menu.handleKey(5));
        assertEquals(1, menu.getSelectedOption());
    }

    @Test
    public void theCursorStopsAtTheFirstAndLastRows() {
        OptionMenu menu = menuOf(3);
        menu.showHighlighted();
        assertEquals(-1, menu.handleKey(2));
        assertEquals(0, menu.selectedIndex);
        for (int i = 0; i < 4; i++) {
            menu.handleKey(8);
        }
        assertEquals(2, menu.selectedIndex);
        // Bit 0x10 in a row's first entry marks it bold, and moving off a row clears it.
        assertEquals("only the selected row is bold", 0x10, menu.options[2][0]);
        assertEquals(0, menu.options[1][0]);
    }

    @Test
    public void aScrollingPageAnswersMinusTwoOnceItsTextHasPassed() {
        OptionMenu menu = menuOf(3);
        menu.showScrolling(0);
        int ticks = 0;
        // handleKey(0) advances the scroll one pixel a tick and answers -1 until the text has
        // passed. That takes innerHeight ticks to come in and totalTextHeight more to leave.
        while (menu.handleKey(0) == -1) {
            ticks++;
        }
        assertEquals(menu.innerHeight + menu.totalTextHeight, ticks);
        assertEquals(-2, menu.handleKey(5));
        assertEquals(-menu.totalTextHeight, menu.scrollOffset);
    }
}
