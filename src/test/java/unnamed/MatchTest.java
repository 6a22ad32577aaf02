/*
 * Tests turn order, the damage count-off and win, the weapon grid by keys and taps, the turn clock
 * and in-match edge cases, all on GameEngine's static state. The @Before replaces every sprite
 * slot with a fresh Sprite, places four units and resets the team counts, last units and stocks,
 * then calls nextTurn so slot 1 has control. Tests that call levelMatch load level 0 through
 * startMatch instead. frame calls canvas.update before drawing, so a simulated press acts in that
 * frame.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    private static GameEngine engine;
    private static GameCanvas canvas;

    @BeforeClass
    public static void phone() {
        engine = Phone.engine(canvas = new GameCanvas());
    }

    // Slots 1 and 2 hold team 0 (human), slots 3 and 4 team 1 (computer).
    @Before
    public void units() {
        for (int i = 0; i < LevelScreen.sprites.length; i++) {
            LevelScreen.sprites[i] = new Sprite(i);
            LevelScreen.activeFlags[i] = 0;
        }
        LevelScreen.firstSpriteIndex = 1;
        LevelScreen.spriteRange = 4;
        for (int slot = 1; slot <= 4; slot++) {
            Sprite s = LevelScreen.sprites[slot];
            // Unit kind 1 at x 100 px times the slot and y 100 px, both in 16.16.
            s.initAt(1, (100 * slot) << 16, 100 << 16);
            // attributes[3] holds the team, and attributes[12] is 1 for the human units.
            s.attributes[3] = (byte) (slot < 3 ? 0 : 1);
            s.attributes[12] = (byte) (slot < 3 ? 1 : 0);
            LevelScreen.activeFlags[slot] = 1;
        }
        GameEngine.teamCounts[0] = GameEngine.teamCounts[1] = 2;
        for (int t = 0; t < 4; t++) {
            // No team has played a unit yet.
            GameEngine.lastUnit[t] = -1;
            // Each team's stock is copied from STARTING_STOCK, so using up weapons leaves the
            // source intact.
            System.arraycopy(GameEngine.STARTING_STOCK, 0, GameEngine.weaponStock[t], 0, 30);
        }
        GameEngine.uiState = 7;
        // With team -1, the first nextTurn goes to team 0.
        GameEngine.team = -1;
        GameEngine.nextTurn();
    }

    @Test
    public void turnsGoToTheNextLivingUnitOfTheNextTeamWithTheTurnsResets() {
        assertSame(LevelScreen.sprites[1], GameEngine.player);
        assertEquals(2, GameEngine.phase);
        assertEquals(1, LevelScreen.followTarget);
        // These fields are dirtied first to show that nextTurn resets them.
        GameEngine.shotsFired = 1;
        GameEngine.inputOpen = false;
        GameEngine.nextTurn();
        assertEquals(3, GameEngine.activeIndex);
        assertEquals(0, GameEngine.shotsFired);
        assertTrue(GameEngine.inputOpen);
        assertEquals(GameEngine.TURN_MS, LevelScreen.timeLeft);
        // each team takes its units in turn, and a dead one is passed over
        GameEngine.nextTurn();
        // Team 0's next unit is slot 2. With slot 4 dead, team 1 goes back to slot 3.
        assertEquals(2, GameEngine.activeIndex);
        LevelScreen.sprites[4].health = 0;
        GameEngine.nextTurn();
        assertEquals(3, GameEngine.activeIndex);
    }

    @Test
    public void damageIsCountedOffUnitByUnitThenTheLastTeamLeftWinsAndTheMenuFollows() {
        // In phase 9 each updateDamage call counts pending damage in values[9] off the units'
        // health.
        GameEngine.setPhase(9);
        LevelScreen.sprites[2].values[9] = 5;
        LevelScreen.sprites[4].values[9] = 100;
        GameEngine.updateDamage();
        // Counting starts on slot 2, the first unit with pending damage, and focusIndex follows
        // it.
        assertEquals(2, GameEngine.focusIndex);
        // After four calls slot 2 is down by its 5 points and focus is cleared.
        for (int i = 0; i < 3; i++) GameEngine.updateDamage();
        assertEquals(95, LevelScreen.sprites[2].health);
        assertEquals(-1, GameEngine.focusIndex);
        // 51 more calls take slot 4 from 100 to 0 with nothing left pending.
        for (int i = 0; i < 51; i++) GameEngine.updateDamage();
        assertEquals(0, LevelScreen.sprites[4].health);
        assertEquals(0, LevelScreen.sprites[4].values[9]);
        // team 1 still has a unit: the turn passes to it
        GameEngine.updateDamage();
        assertEquals(3, GameEngine.activeIndex);

        // team 1's last unit dies; its count may still hold a kind 29, which takes no turns
        LevelScreen.sprites[3].health = 0;
        GameEngine.setPhase(9);
        GameEngine.updateDamage();
        assertEquals(7, GameEngine.phase);
        assertEquals("You win!", GameEngine.message);
        // Key bit 4096 confirms. Here it leaves the win message for uiState 4.
        engine.onKeyPress(4096);
        assertEquals(4, GameEngine.uiState);
    }

    @Test
    public void theSoftKeyOpensTheGridWhoseArrowsMoveAndWhoseFiveChoosesAStockedWeapon() {
        Sprite unit = GameEngine.player;
        unit.attributes[16] = -1;
        // Key bit 32 opens the grid in phase 4 with cell 0 hovered.
        engine.onKeyPress(32);
        assertEquals(4, GameEngine.phase);
        assertTrue(GameEngine.gridOpen);
        assertEquals(0, GameEngine.hoverCell);
        // Moves wrap over 30 cells, 6 to a row. Bit 4 steps back from 0 to 29. Bit 2 adds a row:
        // 29 + 6 = 35, which wraps to 5. Bit 1 takes the row off again, giving 29, and bit 8 steps
        // forward, wrapping to 0.
        engine.onKeyPress(4);
        assertEquals(29, GameEngine.hoverCell);
        engine.onKeyPress(2);
        assertEquals(5, GameEngine.hoverCell);
        engine.onKeyPress(1);
        engine.onKeyPress(8);
        assertEquals(0, GameEngine.hoverCell);
        // weapon 13 is out of stock: the grid stays
        GameEngine.hoverCell = 13;
        engine.onKeyPress(4096);
        assertEquals(4, GameEngine.phase);
        assertEquals(-1, unit.attributes[16]);
        GameEngine.hoverCell = 1;
        engine.onKeyPress(4096);
        assertEquals(2, GameEngine.phase);
        assertFalse(GameEngine.gridOpen);
        assertEquals(1, unit.attributes[16]);
        // the air strike opens the target cursor, which 5 places
        engine.onKeyPress(32);
        GameEngine.hoverCell = 19;
        engine.onKeyPress(4096);
        assertEquals(3, GameEngine.phase);
        engine.onKeyPress(4096);
        assertEquals(4, unit.action);
    }

    @Test
    public void theTurnClockRunsDownAndStopsWhenControlEnds() throws InterruptedException {
        // A 20 ms wait against a 10000 limit leaves timeLeft just below 10000. The bounds are
        // loose to allow for timing.
        LevelScreen.restartClock();
        LevelScreen.clockLimit = 10000;
        Thread.sleep(20);
        LevelScreen.runClock();
        assertTrue(LevelScreen.timeLeft < 10000 && LevelScreen.timeLeft > 9000);
        // While stopped, runClock leaves timeLeft unchanged.
        LevelScreen.stopClock();
        long left = LevelScreen.timeLeft;
        Thread.sleep(60);
        LevelScreen.runClock();
        assertEquals(left, LevelScreen.timeLeft);
        // running again, it counts the stopped time too
        LevelScreen.resumeClock();
        LevelScreen.runClock();
        assertTrue(LevelScreen.timeLeft < left);
    }

    @Test
    public void tapsOnTheDrawnGridHoverAndChooseAndAPressOutsideClosesIt() {
        engine.onKeyPress(32);
        Canvas2 renderer = new Canvas2();
        renderer.draw(Phone.graphics());
        engine.draw(renderer);
        // The grid's left edge is drawn white.
        assertEquals(0xffffff, Phone.pixel(GameEngine.gridX, GameEngine.gridY + 10) & 0xffffff);
        // Cells are 30 px with 6 to a row, so a point 10 px into column 2 of row 1 is cell 8.
        int x = GameEngine.gridX + 2 * 30 + 10, y = GameEngine.gridY + 30 + 10;
        // The first tap only hovers. Pressing the hovered cell again and releasing chooses it, and
        // the choice applies on update.
        ClickRouter.handleClick(x, y, true);
        assertEquals(8, GameEngine.hoverCell);
        ClickRouter.handleClick(x, y, true);
        ClickRouter.handleClick(x, y, false);
        canvas.update();
        assertEquals(8, GameEngine.player.attributes[16]);
        assertEquals(2, GameEngine.phase);

        engine.onKeyPress(32);
        // A press 40 px left of the grid closes it without choosing, staying in phase 2.
        ClickRouter.handleClick(GameEngine.gridX - 40, y, true);
        assertFalse(GameEngine.gridOpen);
        assertEquals(2, GameEngine.phase);
    }

    private static void frame() {
        // Input is updated before drawing, so presses count in this frame.
        canvas.update();
        Canvas2 renderer = new Canvas2();
        renderer.draw(Phone.graphics());
        engine.draw(renderer);
    }

    // Plays on level 0: its first unit (human) has the turn.
    private static Sprite levelMatch() {
        // Clears key state left over from earlier tests.
        GameCanvas.resetInput();
        GameEngine.startMatch();
        frame();
        return GameEngine.player;
    }

    @Test
    public void theKeyThatStartsTheMatchOrChoosesAWeaponDoesNotAlsoFireIt() {
        GameCanvas.resetInput();
        GameEngine.showMainMenu();
        // The key that started the match is still held on the first frame, and it must not become
        // a shot (action 4).
        canvas.simulatePress(4096);
        frame();
        canvas.simulateRelease(4096);
        Sprite unit = GameEngine.player;
        assertEquals(7, GameEngine.uiState);
        assertTrue(unit.action != 4);
        frame();
        engine.onKeyPress(32);
        GameEngine.hoverCell = 1;
        canvas.simulatePress(4096);
        frame();
        canvas.simulateRelease(4096);
        frame();
        assertEquals(1, unit.attributes[16]);
        assertEquals(2, GameEngine.phase);
        assertTrue(unit.action != 4);
        assertEquals(0, GameEngine.shotsFired);
    }

    @Test
    public void withTheSpriteTableFullAShotOrATurretShotFiresNothingAndTheGameGoesOn() {
        Sprite unit = levelMatch();
        engine.onKeyPress(32);
        GameEngine.hoverCell = 1;
        engine.onKeyPress(4096);
        frame();
        while (LevelScreen.allocSprite(0) != null);
        canvas.simulatePress(4096);
        // The shot still counts even though no projectile fits.
        for (int i = 0; i < 40 && GameEngine.shotsFired == 0; i++) frame();
        canvas.simulateRelease(4096);
        frame();
        assertEquals(1, GameEngine.shotsFired);
        // the turret takes the last slot
        LevelScreen.releaseSprite(LevelScreen.spriteCount - 1);
        Sprite turret = LevelScreen.allocSprite(14);
        turret.initAt(14, unit.posX, unit.posY - (40 << 16));
        turret.attributes[1] = 1;
        GameEngine.lastActionFrame = -100;
        canvas.simulatePress(4096);
        frame();
        canvas.simulateRelease(4096);
        // The turret fires with no slot free and stays active.
        assertEquals(1, LevelScreen.activeFlags[turret.index]);
    }

    @Test
    public void theAimMovesOnlyWhileUpIsHeld() {
        Sprite unit = levelMatch();
        // Bit 1 held for two frames raises the aim in values[5] above 32768. After release it
        // stays put.
        canvas.simulatePress(1);
        frame();
        frame();
        canvas.simulateRelease(1);
        frame();
        int aim = unit.values[5];
        assertTrue(aim > 32768);
        frame();
        frame();
        assertEquals(aim, unit.values[5]);
    }

    @Test
    public void afterAShotTheUnitHasTheControlBackWhileItsClockRunsUnlessItWasHurt() {
        levelMatch();
        // Phase 5 without damage hands control back, to phase 2, on the next frame.
        GameEngine.setPhase(5);
        frame();
        assertEquals(2, GameEngine.phase);
        GameEngine.setPhase(5);
        GameEngine.damageTaken = true;
        // the damage shows once everything has settled
        for (int i = 0; i < 100 && GameEngine.phase == 5; i++) frame();
        assertEquals(9, GameEngine.phase);
    }

    @Test
    public void theEndOfASteeredObjectEndsTheControl() {
        levelMatch();
        Sprite walker = LevelScreen.allocSprite(14);
        // Placed at x -5, left of the level's edge, where it ends within two frames.
        walker.initAt(14, -5 << 16, 100 << 16);
        GameEngine.controlledSprite = walker;
        GameEngine.setPhase(13);
        frame();
        frame();
        assertNull(GameEngine.controlledSprite);
        assertFalse(LevelScreen.clockRunning);
        assertTrue(GameEngine.phase != 2);
    }

    @Test
    public void aJetpackStillFlyingWhenTheTimeRunsOutStops() {
        Sprite unit = levelMatch();
        // State 25 with values[7] set keeps flying until a zero clockLimit ends it on the next
        // frame.
        unit.applyState((byte) 25);
        unit.values[7] = 30 << 16;
        frame();
        assertEquals(25, unit.action);
        LevelScreen.clockLimit = 0;
        frame();
        assertTrue(unit.action != 25);
    }

    @Test
    public void aUnitStrikingWithItsBodyIsNotHitByItsOwnBlow() {
        Sprite kicker = levelMatch();
        Sprite other = LevelScreen.sprites[kicker.index + 1];
        other.posX = kicker.posX + (10 << 16);
        other.posY = kicker.posY;
        // In state 22, a force 4 px ahead of the kicker and 12 px up hurts only the other unit 10
        // px away.
        kicker.applyState((byte) 22);
        LevelScreen.applyForce(23, 20, kicker.posX + (4 << 16), kicker.posY - (12 << 16));
        assertEquals(0, kicker.values[9]);
        assertTrue(other.values[9] > 0);
    }
}
