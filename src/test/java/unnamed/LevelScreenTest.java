/*
 * Drives level 0 through LevelScreen frame by frame and checks the outcome: units on the ground,
 * craters, idle animations, sprite slot reuse, collision queries, blast force, camera following
 * and scripted triggers. The class setup starts the phone and builds the sprite sheets once.
 * Before each test the level is reloaded and the second unit becomes the active player. After each
 * test the shared statics are reset. frame builds a fresh canvas every time and points the HUD and
 * text output at it before rendering, ticking and drawing, so pixel checks read the newest
 * picture.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelScreenTest {
    private Sprite unit0, unit1, enemy;

    @BeforeClass
    public static void phone() {
        Phone.start();
        for (int i = 0; i < GameEngine.spriteSheets.length; i++) GameEngine.spriteSheets[i] = new Rasterizer(i);
    }

    @Before
    public void load() {
        LevelScreen.load(0);
        unit0 = LevelScreen.sprites[LevelScreen.firstSpriteIndex];
        unit1 = LevelScreen.sprites[LevelScreen.firstSpriteIndex + 1];
        enemy = LevelScreen.sprites[LevelScreen.firstSpriteIndex + 2];
        // Both player and activeIndex are set so the level treats unit1 as the unit in control.
        GameEngine.player = unit1;
        GameEngine.activeIndex = unit1.index;
    }

    @After
    public void clear() {
        // These are statics shared with other test classes, so the player is cleared and weapon
        // 0's stats are zeroed again after forceDamagesAndThrowsTheUnitsInRangeOnly replaces them.
        GameEngine.player = null;
        GameEngine.activeIndex = -1;
        GameEngine.weaponStats[0] = new int[7];
    }

    private static void frame() {
        Canvas2 canvas = new Canvas2();
        canvas.draw(Phone.graphics());
        // The HUD canvas and the text target are statics, so each new canvas has to be assigned
        // before anything draws.
        GameEngine.hudCanvas = canvas;
        TextRenderer.setTarget(canvas);
        Engine.render(canvas);
        LevelScreen.tick();
        LevelScreen.draw(canvas);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    @Test
    public void aLoadedLevelShowsTerrainWaterAndBothTeamsStandingOnTheGround() {
        assertEquals(8, LevelScreen.terrain.kind);
        assertEquals(1, LevelScreen.activeFlags[LevelScreen.terrain.index]);
        assertEquals(4, LevelScreen.spriteRange);
        assertEquals(2, GameEngine.teamCounts[0]);
        // two units and the kind 29
        assertEquals(3, GameEngine.teamCounts[1]);
        assertEquals(2, LevelScreen.barrelCount);
        assertEquals(2, LevelScreen.mineCount);
        assertEquals(1, LevelScreen.platformCount);
        // A few frames let the units settle before their footing is checked.
        frames(5);
        for (int i = 0; i < 4; i++) {
            Sprite s = LevelScreen.sprites[LevelScreen.firstSpriteIndex + i];
            assertEquals(1, s.kind);
            // The result flips between the unit's own row and one pixel (65536) below it, so each
            // unit stands right on the ground surface.
            assertFalse(s.canOccupy(s.posX, s.posY));
            assertTrue(s.canOccupy(s.posX, s.posY + 65536));
        }
        // the camera follows the first unit: unit, grass below it, sky above, water at the bottom
        int x = (unit0.posX >> 16) - LevelScreen.cameraX, y = (unit0.posY >> 16) - LevelScreen.cameraY;
        assertEquals(0xe0c080, Phone.pixel(x, y - 10));
        assertEquals(0x203050, Phone.pixel(x, y - 40));
        assertEquals(0x2050c0, Phone.pixel(x, LevelScreen.bottomLimit - LevelScreen.cameraY + 2));
        assertEquals(0x8a5a2b, Phone.pixel(x, LevelScreen.bottomLimit - LevelScreen.cameraY - 10));
    }

    @Test
    public void aCraterIsDrawnAndTheUnitOverItFallsIn() {
        frames(3);
        int x = unit0.posX >> 16, y = unit0.posY >> 16;
        // A radius-20 circle clears the bit 19 px below the centre but leaves the ground 21 px
        // below.
        LevelScreen.carveCircle(x, y, 20);
        assertEquals(0, LevelScreen.getCollisionBit(x, y + 19));
        assertEquals(1, LevelScreen.getCollisionBit(x, y + 21));
        frames(30);
        assertTrue((unit0.posY >> 16) > y + 10);
        assertEquals(0x203050, Phone.pixel(x + 15 - LevelScreen.cameraX, y + 5 - LevelScreen.cameraY));
    }

    @Test
    public void aUnitNotInControlIdlesForItsWholeStintThenChangesItsIdleAnimation() {
        // Waits up to 100 frames for the enemy to be in action 1 showing idle animation 7.
        for (int i = 0; i < 100 && (enemy.action != 1 || enemy.animId != 7); i++) frame();
        assertEquals(7, enemy.animId);
        enemy.counters[0] = 300;
        int ticks = 0;
        while (ticks < 400 && enemy.animId == 7) {
            frame();
            ticks++;
        }
        assertEquals(8, enemy.animId);
        // Animation 7 must hold for over 200 frames before it changes.
        assertTrue(ticks > 200);
    }

    @Test
    public void aUnitFallingAgainstAKind29KeepsItsHeight() {
        frames(3);
        // The kind 29 object sits at firstBarrelSlot + 6.
        Sprite k29 = LevelScreen.sprites[LevelScreen.firstBarrelSlot + 6], faller = unit0;
        faller.posX = k29.posX - (20 << 16);
        faller.posY = k29.posY - (4 << 16);
        faller.applyState((byte) 7);
        faller.velX = 20 << 16;
        // a unit's gravity, half a pixel a tick, brings velY to 0 in the tick
        faller.velY = -(1 << 15);
        // velX carries the unit into the object within the tick, and velY ends at 0, so one tick
        // must leave posY unchanged.
        int y = faller.posY;
        faller.tick();
        assertEquals(y, faller.posY);
    }

    @Test
    public void slotsOutsideTheUnitBlockAreReusedAndAReleasedSpriteKeepsItsState() {
        Sprite s = LevelScreen.allocSprite(5);
        // allocSprite hands out slots from firstSpriteIndex + spriteRange onwards, past the units.
        assertTrue(s.index >= LevelScreen.firstSpriteIndex + LevelScreen.spriteRange);
        assertEquals(5, s.kind);
        Sprite emitter = LevelScreen.spawnEffect((short) enemy.index, (byte) 0, (byte) 24, (byte) 1);
        emitter.attributes[3] = 1;
        LevelScreen.releaseSprite(s.index);
        // Releasing sets flag bits 0x18 but keeps the kind, and the next allocation returns that
        // same Sprite object.
        assertEquals(0x18, s.flags & 0x18);
        assertEquals(5, s.kind);
        assertSame(s, LevelScreen.allocSprite(3));
        // the endless emitter runs out once expired, and stays hidden meanwhile
        LevelScreen.expireEffects();
        frames(30);
        assertEquals(0, LevelScreen.activeFlags[emitter.index]);
        // A released unit slot is not handed out again.
        LevelScreen.releaseSprite(unit0.index);
        assertNotSame(unit0, LevelScreen.allocSprite(5));
    }

    @Test
    public void mapQueriesSeeTerrainAndStampsButNothingOutsideTheMap() {
        int x = 640, top = 0;
        while (LevelScreen.getCollisionBit(x, top) == 0) top++;
        assertFalse(LevelScreen.isOpen(x, top));
        // With extents 2, 2 the shape is blocked 2 rows above the surface but not 3 rows above.
        // Off the map nothing blocks.
        assertTrue(LevelScreen.isDiamondBlocked(x, top - 2, 2, 2));
        assertFalse(LevelScreen.isDiamondBlocked(x, top - 3, 2, 2));
        assertFalse(LevelScreen.isDiamondBlocked(-10, 900, 2, 2));
        // Raising the last extent from 5 to 6 makes the box from top - 5 reach the surface row.
        assertFalse(LevelScreen.overlapsTerrain(x, top - 5, 4, 5));
        assertTrue(LevelScreen.overlapsTerrain(x, top - 5, 4, 6));
        // Minus binds tighter than shift, so top - 1 << 16 is (top - 1) in 16.16. Tracing down to
        // the row above the surface gives 0. Ending on the surface from 3 px to the right gives 1.
        assertEquals(0, LevelScreen.traceLine(x << 16, 0, x << 16, top - 1 << 16, false, 0));
        assertEquals(1, LevelScreen.traceLine(x + 3 << 16, 0, x << 16, top << 16, false, 0));
        // the AI's stamps mark the other units and leave the terrain they overlap
        int ex = enemy.posX >> 16, ground = enemy.posY >> 16;
        while (LevelScreen.getCollisionBit(ex, ground) == 0) ground++;
        // its box now reaches a row into the ground
        enemy.posY = ground + 6 << 16;
        // The stamp marks the enemy 11 px above the ground. The spot 10 px above unit1, the
        // player, stays clear.
        LevelScreen.stampSolidSprites();
        assertTrue(LevelScreen.getCollisionBit(ex, ground - 11) != 0);
        assertEquals(0, LevelScreen.getCollisionBit(unit1.posX >> 16, (unit1.posY >> 16) - 10));
        // Clearing removes the stamp but keeps the terrain bit the stamp overlapped.
        LevelScreen.clearSolidSprites();
        assertEquals(0, LevelScreen.getCollisionBit(ex, ground - 11));
        assertEquals(1, LevelScreen.getCollisionBit(ex, ground));
    }

    @Test
    public void forceDamagesAndThrowsTheUnitsInRangeOnly() {
        // Replaces weapon 0's stats for this test; clear restores a zeroed array.
        GameEngine.weaponStats[0] = new int[] {10, 40, 20, 60, 0, 0, 0};
        frames(3);
        // The blast point is 30 px left of the enemy and 11 px above it, about half the radius of
        // 60 away.
        LevelScreen.applyForce(0, 60, enemy.posX - (30 << 16), enemy.posY - (11 << 16));
        // half the range: half way from 40 to 10
        assertEquals(25, enemy.values[9]);
        // The hit sets action 11 and pushes the enemy right, away from the blast on its left.
        assertEquals(11, enemy.action);
        assertTrue(enemy.velX > 0);
        Sprite other = LevelScreen.sprites[LevelScreen.firstSpriteIndex + 3];
        // The fourth unit, outside the radius, is neither hurt nor moved.
        assertEquals(0, other.values[9]);
        assertEquals(0, other.velX);
        frames(5);
        assertTrue(enemy.posX > other.posX - (200 << 16));
    }

    @Test
    public void theCameraFollowsItsTargetInsideTheLevelOrTheCursorWhenZoomed() {
        LevelScreen.setFollowTarget(enemy.index);
        frames(40);
        // The 640-px view centres its target, so cameraX is the target's x minus 320.
        assertEquals((enemy.posX >> 16) - 320, LevelScreen.cameraX);
        assertTrue(LevelScreen.cameraArrived);
        LevelScreen.setFollowTarget(LevelScreen.sprites[LevelScreen.firstSpriteIndex + 3].index);
        // Snapping reaches the new target in one frame. A target near the right end clamps cameraX
        // to levelWidth - 640.
        LevelScreen.snapCameraNext();
        frame();
        assertEquals(LevelScreen.levelWidth - 640, LevelScreen.cameraX);
        Sprite.cursorX = 100;
        // View mode 1 follows the cursor over several frames instead. Cursor x 100 clamps cameraX
        // at the left edge, 0.
        LevelScreen.setViewMode(1);
        frame();
        assertFalse(LevelScreen.cameraArrived);
        assertTrue(LevelScreen.cameraX < LevelScreen.levelWidth - 640);
        frames(40);
        assertEquals(0, LevelScreen.cameraX);
        // Mode 4 goes back to following the active unit.
        LevelScreen.setViewMode(4);
        assertEquals(GameEngine.activeIndex, LevelScreen.followTarget);
    }

    // Popups of the level's opcode-94 actions, which show their id.
    private static int popups(int id) {
        int n = 0;
        for (int i = 0; i < LevelScreen.spriteCount; i++) {
            Sprite s = LevelScreen.sprites[i];
            // A popup is an active kind 13 sprite whose values[0] holds the script id.
            if (LevelScreen.activeFlags[i] == 1 && s.kind == 13 && s.values[0] == id) n++;
        }
        return n;
    }

    private static void walkTo(Sprite s, int x) {
        // moveTo is what runs the area triggers. A direct posX write does not run them.
        s.moveTo(x << 16, s.scanY(x, 200, false) << 16);
    }

    @Test
    public void steppingIntoTheAreaFiresOnceAndItsPopupComesAfterTheDelay() {
        frames(3);
        int x = unit1.posX >> 16;
        // the area spans x 470 to 510: moving within it fires nothing
        unit1.posX = 480 << 16;
        walkTo(unit1, 490);
        assertFalse(LevelScreen.findScriptById((short) 1).active);
        // Leaving the area and entering it again fires the script.
        walkTo(unit1, x);
        walkTo(unit1, 490);
        // The popup appears on the 20th frame after entry, not the 19th.
        frames(19);
        assertEquals(0, popups(1));
        frame();
        assertEquals(1, popups(1));
        // A second entry does not fire again: the count stays 1.
        walkTo(unit1, x);
        walkTo(unit1, 490);
        frames(25);
        assertEquals(1, popups(1));
    }

    @Test
    public void deathWeaponAndCountTriggersFireOnlyOnTheirMatch() {
        // Trigger 66 with weapon 2 leaves script 3 idle. Weapon 0 is the match, and its popup is
        // checked after the next 40 frames.
        unit1.attributes[16] = 2;
        LevelScreen.fireTrigger((short) 66, unit1);
        assertFalse(LevelScreen.findScriptById((short) 3).active);
        unit1.attributes[16] = 0;
        LevelScreen.fireTrigger((short) 66, unit1);
        // team 1 (two units and the kind 29) down to 2
        enemy.health = 0;
        frames(40);
        // The weapon, death and count triggers each give exactly one popup.
        assertEquals(1, popups(3));
        assertEquals(1, popups(2));
        assertEquals(1, popups(4));
        // Trigger 68 sent for an ordinary unit does not start script 5. Only the kind 29's death
        // below does.
        LevelScreen.fireTrigger((short) 68, enemy);
        assertFalse(LevelScreen.findScriptById((short) 5).active);
        // the kind 29, the level's last object, dies of any hit
        LevelScreen.sprites[LevelScreen.firstBarrelSlot + 6].takeHit(0, 1);
        frames(40);
        assertEquals(1, popups(5));
    }
}
