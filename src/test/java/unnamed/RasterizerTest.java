/*
 * Checks where setFrame puts a frame's box in the shared static bounds, whether draw fills that
 * box on the canvas target, and what frameCount, frameIndex and frameDelay return for a real
 * animation and for indexes past its end.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class RasterizerTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void setFrameMirrorsOnBitOneOnlyAndDrawFillsTheBox() {
        Rasterizer units = new Rasterizer(0);
        // unit frames are boxes from (-3, -17) to (3, -5)
        units.setFrame(7, 100, 50, 0x40 | 0x20);
        // At (100, 50), the box offsets give 100-3, 50-17, 100+3 and 50-5.
        assertArrayEquals(new int[] {97, 33, 103, 45}, Rasterizer.bounds);
        Rasterizer hud = new Rasterizer(7);
        hud.setFrame(70, 640, 310, 1);
        assertArrayEquals(new int[] {640, 252, 688, 302}, Rasterizer.bounds);

        Canvas2 canvas = new Canvas2();
        Graphics g = Phone.graphics();
        g.setColor(0);
        g.fillRect(0, 0, 640, 360);
        canvas.draw(g);
        // The screen is cleared to black and handed to the canvas before it becomes the target, so
        // any coloured pixel comes from draw.
        Rasterizer.setTarget(canvas);
        units.draw(7, 100, 50, 0);
        // (100, 40) lies inside rows 33 to 45 and is painted, while (100, 47) lies below the box
        // and stays black.
        assertEquals(0xe0c080, Phone.pixel(100, 40));
        assertEquals(0, Phone.pixel(100, 47));
        // A frame index of -1 draws nothing here.
        units.draw(-1, 200, 50, 0);
        assertEquals(0, Phone.pixel(200, 40));
    }

    @Test
    public void animationsGiveFramesDelaysAndTheHitFrame() {
        Rasterizer units = new Rasterizer(0);
        assertEquals(8, units.frameCount(19));
        assertEquals(128, units.frameIndex(19, 2));
        assertEquals(2, units.frameDelay(19, 0));
        // Index 8 is one past the 8 frames, and animation 500 gives -1 and delay 0.
        assertEquals(-1, units.frameIndex(19, 8));
        assertEquals(-1, units.frameIndex(500, 0));
        assertEquals(0, units.frameDelay(500, 0));
    }
}
