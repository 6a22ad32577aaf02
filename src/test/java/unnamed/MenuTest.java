/*
 * Drives the menu screens through GameCanvas key and pointer events: main menu navigation and
 * taps, options, help scrolling, about pages and the in-game menu. Each test starts on the main
 * menu with sound on. key and tap send a press and a release, then call update, which handles the
 * input. Menu rows are 30 px tall starting at y 180, tapped here at x 320.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    // MIDP key codes: up, down, left, right, fire, left and right soft keys, digit 5.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;
    static GameCanvas canvas;

    @BeforeClass
    public static void phone() {
        Phone.engine(canvas = new GameCanvas());
    }

    @Before
    public void mainMenu() {
        GameEngine.showMainMenu();
        SoundManager.getInstance().setEnabled(true);
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        canvas.update();
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        canvas.update();
    }

    @Test
    public void mainMenuMovesByKeysAndPlayStartsAMatch() {
        key(UP);
        assertEquals("up from the top wraps to exit", 4, GameEngine.selectedIndex);
        key(DOWN);
        assertEquals(0, GameEngine.selectedIndex);
        key(FIRE);
        assertEquals(7, GameEngine.uiState);
    }

    @Test
    public void aTapSelectsARowAndASecondTapConfirmsIt() {
        // y 270 is row 3, since 180 + 3 * 30 = 270. The first tap selects it, and the second opens
        // state 18.
        tap(320, 270);
        assertEquals(3, GameEngine.selectedIndex);
        assertEquals(4, GameEngine.uiState);
        tap(320, 270);
        assertEquals(18, GameEngine.uiState);
    }

    @Test
    public void tapsAboveAndBelowTheListMoveTheCursor() {
        // A tap above the list moves up, wrapping from 0 to the last entry, 4. A tap below moves
        // down, wrapping back to 0.
        tap(320, 100);
        assertEquals(4, GameEngine.selectedIndex);
        tap(320, 335);
        assertEquals(0, GameEngine.selectedIndex);
    }

    @Test
    public void theHighlightedRowIsTheOneATapThereSelects() {
        for (int row = 0; row < 5; row++) {
            // Starts on another row, so the tap must change the selection.
            GameEngine.selectedIndex = row == 0 ? 1 : 0;
            tap(320, 180 + row * 30 + 14);
            assertEquals(row, GameEngine.selectedIndex);
            canvas.paint(Phone.graphics());
            // The highlight's top edge is at 165 + row * 30, 15 px above the row's tap area, and
            // the pixel just above it stays black.
            assertEquals(UiConstants.colors[0], Phone.pixel(160, 165 + row * 30));
            assertEquals(0, Phone.pixel(160, 165 + row * 30 - 1));
        }
    }

    @Test
    public void aTapCountsTheRowsAfterTheHiddenEntriesItPasses() {
        // Flag 0x2000 on the first three entries hides them, so the second visible row is entry 4.
        // The finally restores the flags for later tests.
        GameEngine.flags[0] = GameEngine.flags[1] = GameEngine.flags[2] = 0x2000;
        try {
            tap(320, 180 + 30 + 14);
        } finally {
            GameEngine.flags[0] = GameEngine.flags[1] = GameEngine.flags[2] = 0;
        }
        assertEquals("the second visible entry", 4, GameEngine.selectedIndex);
    }

    @Test
    public void optionsSwitchSoundByKeysAndTapsAndBackReturnsToTheList() {
        // Down then 5 opens the options screen (state 11) from entry 1.
        key(DOWN);
        key(FIVE);
        assertEquals(11, GameEngine.uiState);
        // Right turns sound off, and a tap at x 100 turns it on again.
        key(RIGHT);
        assertFalse(SoundManager.getInstance().isEnabled());
        tap(100, 180);
        assertTrue(SoundManager.getInstance().isEnabled());
        // The lower-right tap goes back to the list with entry 1 still selected.
        tap(600, 350);
        assertEquals(4, GameEngine.uiState);
        assertEquals(1, GameEngine.selectedIndex);
    }

    @Test
    public void helpScrollsWithinItsText() {
        GameEngine.selectedIndex = 2;
        // Soft left opens help from entry 2.
        key(SOFT_LEFT);
        assertEquals(16, GameEngine.uiState);
        for (int i = 0; i < 10; i++) key(DOWN);
        assertEquals("stops at the last page of lines", 6, GameEngine.helpLine);
        tap(320, 100);
        assertEquals(5, GameEngine.helpLine);
        key(SOFT_RIGHT);
        assertEquals(4, GameEngine.uiState);
    }

    @Test
    public void aboutTurnsPagesWithinItsPages() {
        GameEngine.selectedIndex = 3;
        key(FIRE);
        // Left on page 0 stays there. Right-half taps and the right key go forward, and a
        // left-half tap goes back.
        key(LEFT);
        assertEquals(0, GameEngine.aboutPage);
        tap(500, 180);
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, GameEngine.aboutPage);
        tap(100, 180);
        assertEquals(1, GameEngine.aboutPage);
    }

    @Test
    public void inGameMenuResumesOpensOptionsAndLeavesTheMatch() {
        GameEngine.showGameMenu();
        key(SOFT_RIGHT);
        assertEquals("back resumes", 7, GameEngine.uiState);
        GameEngine.showGameMenu();
        // Down and fire open the options screen from the in-game menu.
        key(DOWN);
        key(FIRE);
        key(SOFT_RIGHT);
        assertEquals("options go back to this menu", 5, GameEngine.uiState);
        key(DOWN);
        // The lower-left tap in the in-game menu leaves the match for the main menu, state 4.
        tap(50, 350);
        assertEquals(4, GameEngine.uiState);
    }
}
