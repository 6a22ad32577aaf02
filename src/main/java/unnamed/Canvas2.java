package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The drawing target of one frame: draw binds the Graphics that paint was given.
 */
final class Canvas2 {
    Graphics graphics;

    /**
     * Everything that draws reads graphics from here, so this must run before any drawing in a
     * frame.
     */
    void draw(Graphics graphics) {
        this.graphics = graphics;
    }
}
