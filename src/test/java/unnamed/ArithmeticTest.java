/*
 * Checks GameEngine's 16.16 fixed-point math helpers against known values: whole-degree
 * trigonometry, a bearing index, lengths and square roots, random ranges and box hit tests.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArithmeticTest {
    @Test
    public void anglesStartStraightDownAndCosIsTheHorizontalPart() {
        // 65536 is 1.0 in 16.16 fixed point.
        assertEquals(0, GameEngine.cos(0));
        assertEquals(65536, GameEngine.sin(0));
        assertEquals(65536, GameEngine.cos(90));
        assertEquals(-65536, GameEngine.sin(180));
        // Angles wrap, so -20 and 340 give the same value.
        assertEquals(GameEngine.cos(-20), GameEngine.cos(340));
        // angleOf takes the horizontal part first, and left gives negative angles: (-3, 3) lies
        // halfway to -90, so it gives -45.
        assertEquals(0, GameEngine.angleOf(0, 5));
        assertEquals(90, GameEngine.angleOf(5, 0));
        assertEquals(-90, GameEngine.angleOf(-5, 0));
        assertEquals(180, GameEngine.angleOf(0, -5));
        assertEquals(-45, GameEngine.angleOf(-3, 3));
    }

    @Test
    public void atan2IndexIsABearingFromUp() {
        // A full turn spans 65536 steps, so a quarter turn is 16384.
        assertEquals(0, GameEngine.atan2Index(0, 1));
        assertEquals(16384, GameEngine.atan2Index(1, 0));
        assertEquals(32768, GameEngine.atan2Index(0, -1));
        assertEquals(49152, GameEngine.atan2Index(-1, 0));
    }

    @Test
    public void lengthsAreExactAndVectorLengthNormalisesInPlace() {
        assertEquals(5, GameEngine.distanceOf(3, -4));
        assertEquals(5 << 16, GameEngine.distanceOf(3 << 16, 4 << 16));
        int[] v = {3 << 16, -4 << 16};
        assertEquals(5 << 16, GameEngine.vectorLength(v));
        // Normalising (3, -4) in place gives 0.6 and -0.8, truncated to 39321 and -52428.
        assertArrayEquals(new int[] {39321, -52428}, v);
        int[] zero = {0, 0};
        // A zero vector gives length 0 rather than failing.
        assertEquals(0, GameEngine.vectorLength(zero));
        assertEquals(65536, GameEngine.sqrt(1L << 32));
        // sqrt rounds down, so 15 gives 3.
        assertEquals(3, GameEngine.sqrt(15));
        assertEquals(0, GameEngine.sqrt(-4));
        // 1.5 times 1.0 stays 1.5, which is 98304.
        assertEquals(98304, GameEngine.fixedMul(3 << 15, 2 << 15));
    }

    @Test
    public void randomValuesStayInRangeAndAnEmptyRangeGivesZero() {
        assertEquals(0, GameEngine.randomInt(0));
        assertEquals(0, GameEngine.randomInt(-5));
        boolean low = false, high = false;
        for (int i = 0; i < 500; i++) {
            int r = GameEngine.randomRange(7, 8);
            assertTrue(r == 7 || r == 8);
            low |= r == 7;
            high |= r == 8;
        }
        assertTrue(low && high);
    }

    @Test
    public void boxTestsIncludeTheTopLeftEdgeOnly() {
        // A point on the top-left corner is inside. x 15 is one past a width-5 box starting at 10,
        // so it is outside.
        assertTrue(GameEngine.hitTest(10, 10, 10, 10, 5, 5));
        assertFalse(GameEngine.hitTest(15, 12, 10, 10, 5, 5));
        assertTrue(GameEngine.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        // Boxes that only touch at x 10 do not overlap.
        assertFalse(GameEngine.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        // With 3 added around the box, x -3 lies on the widened left edge and -4 just outside it.
        assertTrue(GameEngine.hitsRect(0, 0, 10, 10, -3, 12, 3));
        assertFalse(GameEngine.hitsRect(0, 0, 10, 10, -4, 5, 3));
    }
}
