package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Framework calls around the canvas: the renderer, the frame background and the running MIDlet.
 */
public final class Engine {
    public static MIDlet midlet;

    static Canvas2 createRenderer() {
        return new Canvas2();
    }

    // Clears the frame before the screen draws.
    static void render(Canvas2 renderer) {
        // Colour 0 is black, over the whole 640 x 360 screen.
        renderer.graphics.setColor(0);
        renderer.graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    // The fuse label over the unit does not move, so its height is the same at any time.
    static void seek(long t) {
    }

    // Height of the fuse label over the unit.
    static int getHeight() {
        // The label's height follows the default font, not the unit.
        return Font.getDefaultFont().getHeight();
    }
}
