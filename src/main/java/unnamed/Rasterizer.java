package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet, read from chunk SHEET_CHUNK + sheet: its colour, each frame's box and each
 * animation's frames and delays. The art is missing, so a frame draws as a plain rectangle of its
 * box.
 */
final class Rasterizer {
    static final int SHEET_CHUNK = 400;

    // Box of the last setFrame: left, top, right, bottom.
    static int[] bounds = new int[4];
    // Weapon shown by drawAnimFrame, -1 for none.
    static int heldWeapon = -1;
    private static Canvas2 target;

    private int color;
    // left, top, right, bottom of each frame
    private short[][] boxes;
    private short[][] animFrames;
    private byte[][] animDelays;

    Rasterizer(int sheet) {
        ByteReader reader = new ByteReader(ByteReader.readChunk(SHEET_CHUNK + sheet));
        try {
            // Three bytes packed as 0xRRGGBB; 0x20, 0x40, 0x80 give 0x204080.
            color = reader.read() << 16 | reader.read() << 8 | reader.read();
            // A count, then four values for each frame: left, top, right and bottom relative to
            // the anchor.
            boxes = new short[reader.readShort()][4];
            for (int i = 0; i < boxes.length; i++)
                for (int j = 0; j < 4; j++) boxes[i][j] = reader.readShort();
            int anims = reader.readShort();
            animFrames = new short[anims][];
            animDelays = new byte[anims][];
            for (int a = 0; a < anims; a++) {
                // One byte gives the length, so an animation holds at most 255 frames, each a
                // frame index followed by a delay byte.
                int length = reader.read();
                animFrames[a] = new short[length];
                animDelays[a] = new byte[length];
                for (int i = 0; i < length; i++) {
                    animFrames[a][i] = reader.readShort();
                    // The delay is stored as a signed byte, so a value above 127 reads back
                    // negative.
                    animDelays[a][i] = (byte) reader.read();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("sheet " + sheet + ": " + e);
        }
    }

    static void setTarget(Canvas2 canvas) {
        target = canvas;
    }

    // Places the frame's box at x, y; flag 1 mirrors it, the higher bits are not transforms.
    void setFrame(int frame, int x, int y, int flags) {
        // An unknown frame leaves an empty box at the point, so anything using bounds sees zero
        // size.
        if (frame < 0 || frame >= boxes.length) {
            bounds[0] = bounds[2] = x;
            bounds[1] = bounds[3] = y;
            return;
        }
        short[] box = boxes[frame];
        boolean mirror = (flags & 1) != 0;
        // Mirroring flips the box about x. Box -4..6 at x 100 spans 96..106, and 94..104 when
        // mirrored.
        bounds[0] = x + (mirror ? -box[2] : box[0]);
        bounds[2] = x + (mirror ? -box[0] : box[2]);
        bounds[1] = y + box[1];
        bounds[3] = y + box[3];
    }

    void draw(int frame, int x, int y, int flags) {
        // With no target nothing is drawn and bounds keep their last values.
        if (frame < 0 || frame >= boxes.length || target == null) return;
        setFrame(frame, x, y, flags);
        Graphics g = target.graphics;
        g.setColor(color);
        g.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    void drawAnimFrame(int anim, int index, int x, int y, int flags) {
        draw(frameIndex(anim, index), x, y, flags);
        if (heldWeapon >= 0 && target != null) {
            // the held weapon, as a mark beside the frame
            target.graphics.setColor(0xffffff);
            // A 3-pixel mark just past the right edge when mirrored, else just before the left
            // edge.
            target.graphics.fillRect((flags & 1) != 0 ? bounds[2] : bounds[0] - 3, (bounds[1] + bounds[3]) / 2, 3, 3);
        }
    }

    int frameIndex(int anim, int index) {
        if (anim < 0 || anim >= animFrames.length || index < 0 || index >= animFrames[anim].length) return -1;
        // -1 for any bad index, which draw then skips.
        return animFrames[anim][index];
    }

    int frameCount(int anim) {
        return anim < 0 || anim >= animFrames.length ? 0 : animFrames[anim].length;
    }

    // Ticks the frame shows; 0 means it holds.
    int frameDelay(int anim, int index) {
        if (anim < 0 || anim >= animFrames.length || index < 0 || index >= animFrames[anim].length) return 0;
        return animDelays[anim][index];
    }
}
