package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Framework calls around the canvas: the renderer, the frame background and the running MIDlet.
 */
public final class Engine {
    public static MIDlet midlet;
    // Time in ms that getHeight measures at.
    private static long time;

    static Canvas2 createRenderer() {
        return new Canvas2();
    }

    // Clears the frame before the screen draws.
    static void render(Canvas2 renderer) {
        renderer.graphics.setColor(0);
        renderer.graphics.fillRect(0, 0, 640, 360);
    }

    static void seek(long t) {
        time = t;
    }

    // Height of the fuse label over the unit, which bobs by up to 4 px each second.
    static int getHeight() {
        return Font.getDefaultFont().getHeight() + (int) (time / 250 % 4) + 1;
    }
}
