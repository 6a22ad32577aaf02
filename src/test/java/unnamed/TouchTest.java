/*
 * Drives a started level 0 match with pointer presses and releases, then reads the outcome from
 * game state and from pixels of the shared screen. Before each test, match restarts the match,
 * runs five frames and takes the player unit's screen position. frame runs one update and then
 * draws the engine through a Canvas2 that was handed the screen once, so pixel checks read the
 * last drawn frame. Coordinates are screen pixels on the 640 by 360 device.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Taps in a match of level 0, whose first unit (human, holding weapon 0) stands still.
public class TouchTest {
    /**
     * Colour of the drawn arrows, compared against pixel values that carry no alpha.
     */
    private static final int ARROWS = 0x60c060;
    private static GameEngine engine;
    private static GameCanvas canvas;
    private static Canvas2 renderer;
    private Sprite unit;
    /**
     * Screen position of the unit, set in match before each test.
     */
    private int x, y;

    @BeforeClass
    public static void phone() {
        // The assignment keeps the canvas for frame, and Phone.engine starts the phone first.
        engine = Phone.engine(canvas = new GameCanvas());
        renderer = new Canvas2();
        renderer.draw(Phone.graphics());
    }

    @Before
    public void match() {
        GameEngine.levelIndex = 0;
        GameEngine.startMatch();
        for (int i = 0; i < 5; i++) frame();
        unit = GameEngine.player;
        // The 16 low bits are a fraction, so >> 16 gives whole pixels: posX 0x00C80000 gives 200,
        // and with cameraX 40 that is 160 on screen.
        x = (unit.posX >> 16) - LevelScreen.cameraX;
        y = (unit.posY >> 16) - LevelScreen.cameraY;
    }

    private static void frame() {
        canvas.update();
        // Drawn after update, so the pixels show this frame's state.
        engine.draw(renderer);
    }

    private static void press(int x, int y) {
        engine.onPointerPressed(x, y);
    }

    private static void release(int x, int y) {
        engine.onPointerReleased(x, y);
    }

    private static void tap(int x, int y) {
        press(x, y);
        release(x, y);
        // One frame after the release lets the engine act on the tap.
        frame();
    }

    @Test
    public void aTapOnTheUnitShowsTheJumpArrowsThatJumpAndAReleaseBesideThemHidesThem() {
        tap(x, y - 12);
        frame();
        // The arrows are drawn 43 pixels to either side of the unit and 30 above it.
        assertEquals(ARROWS, Phone.pixel(x + 43, y - 30));
        assertEquals(ARROWS, Phone.pixel(x - 43, y - 30));
        // the left arrow (key 3) jumps away from the facing side, the unit facing right
        press(x - 43, y - 30);
        frame();
        // The press alone starts the jump, with no release yet; attributes[7] is 0 after the left
        // arrow and 1 after the right one below.
        assertEquals(9, unit.action);
        assertEquals(0, unit.attributes[7]);
        release(x - 43, y - 30);
        // 150 pixels to the right is clear of the arrows, and a tap there hides them.
        tap(x + 150, y);
        assertFalse(ARROWS == Phone.pixel(x + 43, y - 30));

        // Restarted to get a fresh unit and position for the right arrow.
        match();
        tap(x, y - 12);
        press(x + 43, y - 30);
        frame();
        assertEquals(9, unit.action);
        assertEquals(1, unit.attributes[7]);
        // the next turn starts without them
        GameEngine.nextTurn();
        // Twenty frames let the next unit come up before its pixel is read.
        for (int i = 0; i < 20; i++) frame();
        Sprite next = GameEngine.player;
        assertFalse(ARROWS == Phone.pixel((next.posX >> 16) - LevelScreen.cameraX + 43, (next.posY >> 16) - LevelScreen.cameraY - 30));
    }

    @Test
    public void theMenuButtonStartsAimingATapInTheAimAreaTurnsAndAimsAndTheButtonThenFires() {
        tap(616, 280);
        // After the menu button, arrows are drawn 80 pixels left of the unit.
        assertEquals(ARROWS, Phone.pixel(x - 80, y));
        tap(x - 40, y - 40);
        assertEquals(-1, unit.attributes[5]);
        // A tap up and to the left sets attributes[5] to -1 and the aim to 135 degrees, stored as
        // (135 << 16) / 180 = 49152.
        assertEquals((135 << 16) / 180, unit.values[5]);
        press(616, 280);
        frame();
        // Holding the menu button while aiming gives action 4.
        assertEquals(4, unit.action);
    }

    @Test
    public void tapsOnTheFuseAboveTheUnitCycleItLikeTheHashKey() {
        unit.trySelectWeapon((byte) 1);
        frame();
        // Weapon 1 starts at a 3 second fuse, and each tap 80 pixels above the unit steps it 3, 4,
        // 5, then back to 1.
        assertEquals(3, GameEngine.fuseSeconds);
        tap(x, y - 80);
        tap(x, y - 80);
        assertEquals(5, GameEngine.fuseSeconds);
        tap(x, y - 80);
        assertEquals(1, GameEngine.fuseSeconds);
    }

    @Test
    public void theTopBarButtonsAndThePanelsSendTheSoftKeysWhereTheyAreDrawn() {
        // the left button opens the in-game menu, the right one the grid
        tap(558, 16);
        assertEquals(5, GameEngine.uiState);
        engine.onKeyPress(64);
        tap(622, 16);
        assertEquals(4, GameEngine.phase);
        engine.onKeyPress(32);
        // the left panel is the left soft key, the right panel below the menu button the right one
        tap(29, 320);
        assertEquals(4, GameEngine.phase);
        engine.onKeyPress(32);
        tap(616, 320);
        assertEquals(5, GameEngine.uiState);
    }

    @Test
    public void heldTapsAtTheEdgesMoveTheTargetCursorAndTheMenuButtonPlacesIt() {
        unit.trySelectWeapon((byte) 19);
        assertEquals(3, GameEngine.phase);
        int cx = Sprite.cursorX, cy = Sprite.cursorY;
        press(320, 40);
        frame();
        frame();
        release(320, 40);
        frame();
        // A hold near the top edge moves the cursor up 8 over two frames, and a one-frame hold
        // near the right edge moves it right 4.
        assertEquals(cy - 8, Sprite.cursorY);
        press(600, 180);
        frame();
        release(600, 180);
        frame();
        assertEquals(cx + 4, Sprite.cursorX);
        // placed like by 5: the strike goes out and the retreat follows
        tap(616, 280);
        assertEquals(5, GameEngine.phase);
    }

    @Test
    public void aPressJustLeftOfOrAboveTheGridClosesIt() {
        engine.onKeyPress(32);
        // A press 10 pixels left of gridX, or 10 above gridY, closes the grid with no release
        // needed.
        press(GameEngine.gridX - 10, GameEngine.gridY + 40);
        assertFalse(GameEngine.gridOpen);
        assertEquals(2, GameEngine.phase);
        engine.onKeyPress(32);
        press(GameEngine.gridX + 40, GameEngine.gridY - 10);
        assertFalse(GameEngine.gridOpen);
    }

    @Test
    public void aTapOnTheResultGoesToTheMainMenu() {
        GameEngine.resultFrames = 100;
        GameEngine.setPhase(7);
        tap(320, 180);
        assertEquals(4, GameEngine.uiState);
    }

    @Test
    public void tapsBesideALaunchedObjectSteerIt() {
        Sprite shot = LevelScreen.allocSprite(31);
        // Placed 24 pixels above the unit; 24 << 16 is that distance in fixed point.
        shot.initAt(31, unit.posX, unit.posY - (24 << 16));
        shot.attributes[1] = 1;
        // With a controlled sprite set, the next frame puts the engine in phase 13.
        GameEngine.controlledSprite = shot;
        frame();
        assertEquals(13, GameEngine.phase);
        int sx = (shot.posX >> 16) - LevelScreen.cameraX, aim = shot.values[5];
        press(sx - 50, y);
        frame();
        release(sx - 50, y);
        // One held frame 50 pixels left of the shot lowers values[5] by 3640, and the same hold 50
        // pixels right adds it back.
        assertEquals(aim - 3640, shot.values[5]);
        frame();
        press(sx + 50, y);
        frame();
        release(sx + 50, y);
        assertEquals(aim, shot.values[5]);
    }
}
