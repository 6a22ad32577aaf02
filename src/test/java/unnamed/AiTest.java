package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AiTest {
    private static GameEngine engine;

    @BeforeClass
    public static void phone() {
        // One engine serves every test in this class. The @Before method restarts the match
        // instead.
        engine = Phone.engine(new GameCanvas());
    }

    // Level 0: slots 1 and 2 hold team 0 (human) at x 200 and 400, slots 3 and 4 team 1
    // (computer) at x 880 and 1080. The match starts with team 0; nextTurn gives slot 3 the turn.
    @Before
    public void match() {
        GameEngine.startMatch();
    }

    private static void frame() {
        Canvas2 renderer = new Canvas2();
        renderer.draw(Phone.graphics());
        Engine.render(renderer);
        engine.draw(renderer);
    }

    private static void only(int weapon) {
        // Only team 1's stock of 30 weapons changes: the given weapon gets -1 and all others get
        // 0.
        for (int w = 0; w < 30; w++) GameEngine.weaponStock[1][w] = w == weapon ? -1 : 0;
    }

    private static Sprite unit(int slot) {
        return LevelScreen.sprites[slot];
    }

    private static void place(Sprite s, int x) {
        // Positions are 16.16 fixed point. The row from scanY is shifted the same way.
        s.posX = x << 16;
        s.posY = s.scanY(x, 300, false) << 16;
    }

    private static Sprite flying() {
        for (int i = 0; i < LevelScreen.spriteCount; i++) {
            // The first active sprite of kind 2 is taken as the shot in flight.
            if (LevelScreen.activeFlags[i] == 1 && LevelScreen.sprites[i].kind == 2) return LevelScreen.sprites[i];
        }
        return null;
    }

    @Test
    public void aComputerUnitMovesChoosesAWeaponAimsAtAnEnemyFiresAndTheTurnPasses() throws InterruptedException {
        GameEngine.nextTurn();
        // With no wind, the shot's path depends only on the unit's aim.
        GameEngine.wind = 0;
        Sprite unit = GameEngine.player;
        // attributes[12] is 0 for team 1's units, the computer side.
        assertEquals(0, unit.attributes[12]);
        int x = unit.posX;
        // The frame cap makes a stuck AI fail the asserts instead of hanging the test.
        for (int f = 0; f < 600 && GameEngine.shotsFired == 0; f++) frame();
        // it walked to a better place, turned left to the enemies, aimed up and fired once
        assertEquals(1, GameEngine.shotsFired);
        assertTrue(unit.posX < x);
        assertEquals(-1, unit.attributes[5]);
        assertTrue(GameEngine.weaponStock[1][unit.attributes[16]] != 0);
        // The comment above reads values[5] over 32768 as aiming up.
        assertTrue(unit.values[5] > 32768);
        assertTrue(flying().velX < 0);
        // the shot lands on an enemy, then the turn passes to team 0
        for (int f = 0; f < 2000 && GameEngine.player == unit; f++) {
            frame();
            // the retreat clock runs in real time
            Thread.sleep(4);
        }
        // attributes[3] is the team of the unit now in control.
        assertEquals(0, GameEngine.player.attributes[3]);
        assertTrue(unit(1).health < 100 || unit(2).health < 100);
        // The shooter keeps full health, so its own shot did not hit it.
        assertEquals(100, unit.health);
    }

    // Sprite.2: a plan whose harm to the own team is over 3/4 of its harm to enemies is dropped.
    @Test
    public void aKickThatWouldHurtATeammateAsMuchAsTheEnemyIsDroppedAndTheTurnSkipped() {
        only(11);
        // The teammate in slot 2 and the enemy in slot 4 both stand at x 868, beside slot 3 at
        // 880.
        place(unit(2), 868);
        place(unit(4), 868);
        GameEngine.nextTurn();
        Sprite unit = GameEngine.player;
        // The loop runs while attributes[0] holds 33, up to 200 frames. Then 37 in either slot is
        // taken as the skipped turn, and 34 as the planned kick.
        for (int f = 0; f < 200 && unit.attributes[0] == 33; f++) frame();
        assertTrue(unit.attributes[0] == 37 || unit.attributes[1] == 37);
        // with the teammate away, the same kick is planned
        GameEngine.startMatch();
        only(11);
        place(unit(2), 868);
        GameEngine.nextTurn();
        unit = GameEngine.player;
        for (int f = 0; f < 200 && unit.attributes[0] == 33; f++) frame();
        assertTrue(unit.attributes[0] == 34 || unit.attributes[1] == 34);
    }

    // scoreNeighbors divided by a weight that reached 0 and turned negative for units over 150 px
    // above the water, so a blast by the shooter itself scored as a gain: the rocket hit the hill
    // beside it.
    @Test
    public void aComputerRocketIsNotPlannedToLandBesideItsOwnUnit() {
        only(0);
        GameEngine.nextTurn();
        GameEngine.wind = 0;
        Sprite unit = GameEngine.player;
        for (int f = 0; f < 600 && GameEngine.shotsFired == 0; f++) frame();
        assertEquals(1, GameEngine.shotsFired);
        for (int f = 0; f < 600 && flying() != null; f++) frame();
        assertNull(flying());
        // values[9] is the unit's damage still to be counted, so 0 means the rocket did not hurt
        // its own shooter.
        assertEquals(0, unit.values[9]);
    }

    // With only weapon 23 and no shot, the unit looks for open air 10 to 40 px above an enemy:
    // there is none above enemies deep in the ground, so it ends its turn.
    @Test
    public void noPlaceIsChosenAboveEnemiesBuriedDeepInTheGround() {
        only(23);
        GameEngine.nextTurn();
        Sprite unit = GameEngine.player;
        for (int slot = 1; slot <= 2; slot++) {
            unit(slot).posX = unit.posX;
            // Both team 0 units go 90 px below the shooter, inside the ground.
            unit(slot).posY = unit.posY + (90 << 16);
        }
        for (int f = 0; f < 200 && unit.attributes[0] == 33; f++) frame();
        assertTrue(unit.attributes[0] == 37 || unit.attributes[1] == 37);
    }

    @Test
    public void plansRankByDamageToEnemiesLessHarmToTheOwnTeamThenByLessHarm() {
        Path a = new Path(), b = new Path();
        a.enemyDamage = 30;
        a.friendlyDamage = 10;
        b.enemyDamage = 25;
        // compareTo orders upward, so the better plan compares greater. Here b's net 25 beats a's
        // 30 - 10 = 20.
        assertTrue(a.compareTo(b) < 0);
        assertTrue(b.compareTo(a) > 0);
        // a tie in net damage: less harm to the own team ranks higher
        b.enemyDamage = 20;
        assertTrue(a.compareTo(b) < 0);
        assertTrue(b.compareTo(a) > 0);
    }
}
