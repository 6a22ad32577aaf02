/*
 * Checks that each update and paint of a GameCanvas advances GameEngine.frameCount by one, and
 * that a paint between the MIDlet's onHide and onShow leaves the count unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

public class StartTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void eachPaintRunsOneFrameOfTheGameAndAPausedMidletPaintsNone() {
        assertSame(SDKMIDlet.instance, Engine.midlet);
        GameCanvas canvas = new GameCanvas();
        canvas.initialize();
        // Counted from before, because frameCount is static and other tests may already have
        // advanced it.
        int before = GameEngine.frameCount;
        canvas.update();
        canvas.paint(Phone.graphics());
        canvas.update();
        canvas.paint(Phone.graphics());
        assertEquals(before + 2, GameEngine.frameCount);

        SDKMIDlet.instance.onHide();
        canvas.paint(Phone.graphics());
        assertEquals(before + 2, GameEngine.frameCount);
        SDKMIDlet.instance.onShow();
        canvas.paint(Phone.graphics());
        assertEquals(before + 3, GameEngine.frameCount);
    }
}
