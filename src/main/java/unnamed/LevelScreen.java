package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level of a match: the sprite pool, the terrain and its collision map, the camera and the
 * level's scripts. Coordinates are pixels unless a comment says 16.16.
 *
 * Level chunk, big-endian: u16 width, height, water line (bottomLimit); s16 marginLeft,
 * marginTop; u8 ceiling (hasCeiling); s16 ground top of each column (solid from there down);
 * u16 object count, then per object u8 kind and the record Sprite.load reads; u16 script count,
 * then per script u8 opcode and the record SpriteCommand.readParams reads.
 */
final class LevelScreen {
    static final int LEVEL_CHUNK = 600;
    private static final int SKY = 0x203050, EARTH = 0x8a5a2b, GRASS = 0x3c9a3c, WATER = 0x2050c0, FLASH = 0xffffff;

    // The sprite pool.
    static Sprite[] sprites = new Sprite[400];
    /**
     * 1 marks a slot in use and 0 a free one; the loops over the pool test for exactly 1.
     */
    static byte[] activeFlags = new byte[400];
    static int spriteCount = 400;
    // Slot blocks of the units, the barrels and the mines.
    static int firstSpriteIndex, spriteRange;
    static int firstBarrelSlot = -1, barrelCount;
    static int firstMineSlot = -1, mineCount;
    // Live kind-29 units and kind-11 swimmers.
    static int platformCount, guardCount;
    // The kind-8 sprite that stands for the terrain.
    static Sprite terrain;

    static int levelWidth, levelHeight;
    // Water surface.
    static int bottomLimit;
    // Origin of the level data's coordinates.
    static int marginLeft, marginTop;
    static int mapTop, mapHeight;
    static boolean hasCeiling;

    static int cameraX, cameraY;
    static int followTarget = -1;
    static boolean cursorView;
    static int fadeAlpha = 255, fadeStep = 25;

    // Turn clock, in ms: clockLimit is the length of the running period (the turn, then the retreat
    // or the steering after a shot), timeLeft what is left of it.
    static long timeLeft;
    static int clockLimit;
    // Start of the period; a stopped clock keeps timeLeft.
    private static long clockStart;
    static boolean clockRunning;
    static boolean skipAnimations, turnEnded, messageShowing, cameraArrived;

    // Collision map, a byte a pixel, row by row: bit 1 terrain and barrels, bit 2 the units that
    // stampSolidSprites marks.
    private static byte[] map;
    // The terrain over the sky, as drawn; carveCircle carves it with the map.
    private static Image terrainImage;
    private static SpriteCommand[] scripts = new SpriteCommand[0];
    // Camera before the shake; snapCamera skips the easing once.
    private static int viewX, viewY;
    private static boolean snapCamera;
    private static int shakeTicks, shakeSize;
    // One band of the flash, drawn down the screen.
    private static int[] flashBand;

    // Loads level chunk LEVEL_CHUNK + level.
    static void load(int level) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(i);
            activeFlags[i] = 0;
        }
        spriteCount = sprites.length;
        firstSpriteIndex = spriteRange = 0;
        firstBarrelSlot = firstMineSlot = -1;
        barrelCount = mineCount = platformCount = guardCount = 0;
        for (int t = 0; t < GameEngine.teamCounts.length; t++) GameEngine.teamCounts[t] = 0;
        // Units initialised below call updateTriggers before the scripts are read.
        scripts = new SpriteCommand[0];
        followTarget = -1;
        cursorView = false;
        shakeTicks = 0;
        fadeAlpha = 255;
        fadeStep = 25;
        // Any IOException inside the try becomes a RuntimeException naming the level, so load
        // declares no checked exception.
        ByteReader r = new ByteReader(ByteReader.readChunk(LEVEL_CHUNK + level));
        try {
            levelWidth = r.readShort();
            levelHeight = r.readShort();
            bottomLimit = r.readShort();
            marginLeft = r.readShort();
            marginTop = r.readShort();
            hasCeiling = r.read() != 0;
            mapTop = 0;
            mapHeight = levelHeight;
            // One byte a pixel for the whole level: 1024 by 512 pixels takes 524288 bytes, besides
            // the image of the same size.
            map = new byte[levelWidth * levelHeight];
            terrainImage = Image.createImage(levelWidth, levelHeight);
            Graphics g = terrainImage.getGraphics();
            g.setColor(SKY);
            g.fillRect(0, 0, levelWidth, levelHeight);
            for (int x = 0; x < levelWidth; x++) {
                int top = r.readShort();
                // A negative top is clamped to row 0 for the map; a top at or below levelHeight
                // leaves the column open.
                for (int y = top < 0 ? 0 : top; y < levelHeight; y++) map[y * levelWidth + x] = 1;
                g.setColor(EARTH);
                // The unclamped top goes to fillRect, and the image clips whatever lies above row
                // 0.
                g.fillRect(x, top, 1, levelHeight - top);
                // Grass is painted after the earth, so the top 3 pixels of a column show green
                // while the map counts them as solid.
                g.setColor(GRASS);
                g.fillRect(x, top, 1, 3);
            }
            // The pool was just cleared and the unit block is empty, so the terrain always takes
            // slot 0.
            terrain = allocSprite(8);
            terrain.initAt(8, 0, 0);
            for (int n = r.readShort(); n > 0; n--) {
                int kind = r.read();
                Sprite s = allocSprite(kind);
                s.initAt(kind, 0, 0);
                s.load(r, kind);
                // The level lists its units one after another, so they fill one block of slots.
                if (kind == 1) {
                    // spriteRange 0 means no unit has been read yet.
                    if (spriteRange == 0) firstSpriteIndex = s.index;
                    spriteRange = s.index - firstSpriteIndex + 1;
                } else if (kind == 29) {
                    platformCount++;
                }
            }
            SpriteCommand[] read = new SpriteCommand[r.readShort()];
            for (int i = 0; i < read.length; i++) {
                read[i] = new SpriteCommand();
                // The order is kept: the opcode first, then allocateArrays, then readParams.
                read[i].opcode = (byte) r.read();
                read[i].allocateArrays();
                read[i].readParams(r);
            }
            // The list is assigned only once it is read in full.
            scripts = read;
        } catch (IOException e) {
            throw new RuntimeException("level " + level + ": " + e);
        }
        // With no unit followTarget stays -1, and the snapped view is the previous view clamped to
        // this level.
        if (spriteRange > 0) setFollowTarget(firstSpriteIndex);
        // The first frame starts on the target instead of easing in from the old view.
        snapCameraNext();
        updateCamera();
    }

    // One step of the level: every active sprite, the scripts and the camera.
    static void tick() {
        // A sprite activated during this loop in a higher slot ticks in this same step; one in a
        // lower slot waits for the next step.
        for (int i = 0; i < spriteCount; i++) {
            if (activeFlags[i] == 1) sprites[i].tick();
        }
        runScripts();
        // The camera moves after the sprites and scripts, so it sees this step's final positions.
        updateCamera();
        if (fadeAlpha < 255) {
            // From 0 with step 25 the flash takes 11 ticks: 25, 50, ..., 250, then 275 is cut to
            // 255. A changed fadeStep lasts one flash only.
            fadeAlpha += fadeStep;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fadeStep = 25;
            }
        }
    }

    static void draw(Canvas2 renderer) {
        Graphics g = renderer.graphics;
        g.drawImage(terrainImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
        g.setColor(WATER);
        // The height is the full screen, so the water reaches the bottom wherever its line is; the
        // overshoot is clipped.
        g.fillRect(0, bottomLimit - cameraY, GameEngine.screenWidth, GameEngine.screenHeight);
        for (int i = 0; i < spriteCount; i++) {
            if (activeFlags[i] == 1) sprites[i].draw(renderer);
        }
        if (fadeAlpha < 255) {
            // The flash fades from white as fadeAlpha rises to 255.
            if (flashBand == null) flashBand = new int[GameEngine.screenWidth * 20];
            // Shift binds looser than minus, so this is (255 - fadeAlpha) << 24. fadeAlpha 55
            // gives alpha 200, which is 0xC8ffffff.
            int argb = 255 - fadeAlpha << 24 | FLASH;
            for (int i = 0; i < flashBand.length; i++) flashBand[i] = argb;
            // Bands of 20 rows; the last one may run past the bottom of the screen and is clipped
            // there.
            for (int y = 0; y < GameEngine.screenHeight; y += 20)
                g.drawRGB(flashBand, 0, GameEngine.screenWidth, 0, y, GameEngine.screenWidth, 20, true);
        }
    }

    // Eases the view a quarter of the way to the cursor (in cursor view) or the followed sprite,
    // inside the level, then adds the shake.
    private static void updateCamera() {
        // With no cursor view and no live target the view holds still.
        int x = viewX, y = viewY;
        if (cursorView) {
            x = Sprite.cursorX - GameEngine.screenWidth / 2;
            y = Sprite.cursorY - GameEngine.screenHeight / 2;
        } else if (followTarget >= 0 && activeFlags[followTarget] == 1) {
            x = (sprites[followTarget].posX >> 16) - GameEngine.screenWidth / 2;
            y = (sprites[followTarget].posY >> 16) - GameEngine.screenHeight / 2;
        }
        // The max is taken last, so a level narrower than the screen pins the view at 0.
        x = Math.max(0, Math.min(x, levelWidth - GameEngine.screenWidth));
        y = Math.max(0, Math.min(y, levelHeight - GameEngine.screenHeight));
        if (snapCamera) {
            viewX = x;
            viewY = y;
            snapCamera = false;
        } else {
            // rounded away from zero, so the view reaches its target
            viewX += (x - viewX + (x > viewX ? 3 : -3)) / 4;
            viewY += (y - viewY + (y > viewY ? 3 : -3)) / 4;
        }
        // This is tested before the shake, and it is never true in cursor view.
        cameraArrived = !cursorView && viewX == x && viewY == y;
        cameraX = viewX;
        cameraY = viewY;
        if (shakeTicks > 0) {
            shakeTicks--;
            // Only cameraX and cameraY shake; viewX and viewY stay put, so the easing ignores the
            // shake.
            cameraX += GameEngine.randomRange(-shakeSize, shakeSize);
            cameraY += GameEngine.randomRange(-shakeSize, shakeSize);
        }
    }

    // A free slot with its kind set; the caller places it with initAt. Slots of the unit block are
    // never handed out, as its loops take every active sprite there for a unit.
    static Sprite allocSprite(int kind) {
        // The search starts past the unit block, so a slot below the block (such as the terrain's
        // slot 0) is never handed out again either.
        for (int i = firstSpriteIndex + spriteRange; i < spriteCount; i++) {
            if (activeFlags[i] == 0) {
                Sprite s = sprites[i];
                s.reset();
                s.kind = kind;
                activeFlags[i] = 1;
                return s;
            }
        }
        // Returns null when every slot from the block's end up to spriteCount is active.
        return null;
    }

    // Frees the slot and hides the sprite (0x18); the object keeps its state, as its callers
    // still read it.
    static void releaseSprite(int index) {
        activeFlags[index] = 0;
        sprites[index].flags |= 0x18;
    }

    // A hidden kind-25 emitter on the owner: count particles of the type, one every period ticks.
    static Sprite spawnEffect(short owner, byte type, byte count, byte period) {
        Sprite s = allocSprite(25);
        // The owner's position is already 16.16, so it is copied without a shift.
        s.initAt(25, sprites[owner].posX, sprites[owner].posY);
        s.counters[0] = owner;
        s.attributes[0] = type;
        s.attributes[1] = count;
        s.attributes[2] = period;
        s.attributes[3] = 0;
        s.flags |= 0x10;
        return s;
    }

    // A kind-13 text popup at (x, y).
    static Sprite spawnMarker(byte style, int x, int y) {
        Sprite s = allocSprite(13);
        // Pixel coordinates are shifted into 16.16.
        s.initAt(13, x << 16, y << 16);
        s.attributes[0] = style;
        return s;
    }

    static Sprite spriteAt(int index) {
        // An out-of-range index gives null; an inactive slot still returns its sprite.
        return index < 0 || index >= sprites.length ? null : sprites[index];
    }

    // Non-zero where solid; 0 outside the map.
    static int getCollisionBit(int x, int y) {
        // Map values combine bit 1 and bit 2, so callers test for non-zero rather than for 1.
        return x < 0 || y < 0 || x >= levelWidth || y >= levelHeight ? 0 : map[y * levelWidth + x];
    }

    static boolean isOpen(int x, int y) {
        return getCollisionBit(x, y) == 0;
    }

    // Solid at the point or rx to either side or ry above or below it.
    static boolean isDiamondBlocked(int x, int y, int rx, int ry) {
        // Only five points are tested. With rx 3 and ry 5 these are (x±3, y) and (x, y±5); the
        // diagonal corners go unchecked.
        return getCollisionBit(x, y) != 0 || getCollisionBit(x - rx, y) != 0 || getCollisionBit(x + rx, y) != 0
                || getCollisionBit(x, y - ry) != 0 || getCollisionBit(x, y + ry) != 0;
    }

    // Any solid pixel in the box; the right and bottom edges are outside, as in rectsOverlap.
    static boolean overlapsTerrain(int left, int top, int width, int height) {
        // The box is clipped to the level. Left 10 with width 4 tests columns 10 to 13.
        int right = Math.min(left + width, levelWidth), bottom = Math.min(top + height, levelHeight);
        for (int y = Math.max(top, 0); y < bottom; y++) {
            for (int x = Math.max(left, 0); x < right; x++) {
                if (map[y * levelWidth + x] != 0) return true;
            }
        }
        return false;
    }

    // 1 when a solid pixel lies on the segment (16.16 ends), stepping a pixel along the longer
    // axis, else 0. No caller passes anything but false and 0 for flag and n.
    static int traceLine(int x0, int y0, int x1, int y1, boolean flag, int n) {
        int dx = x1 - x0, dy = y1 - y0;
        // Steps are whole pixels along the longer axis. dx 5.5 pixels and dy 2 pixels give 5 steps
        // and 6 samples, both ends included; 0 steps tests the start point only.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) >> 16;
        for (int i = 0; i <= steps; i++) {
            // The product is taken as a long, as a 16.16 delta times i overflows an int.
            int x = steps == 0 ? x0 : x0 + (int) ((long) dx * i / steps);
            int y = steps == 0 ? y0 : y0 + (int) ((long) dy * i / steps);
            if (getCollisionBit(x >> 16, y >> 16) != 0) return 1;
        }
        return 0;
    }

    // Clears the disc from the map (terrain and stamps) and from the drawn terrain.
    static void carveCircle(int x, int y, int radius) {
        for (int dy = -radius; dy <= radius; dy++) {
            int row = y + dy;
            if (row < 0 || row >= levelHeight) continue;
            // The half-width of the row: radius 10 at dy 6 gives 8.
            int half = (int) GameEngine.sqrt(radius * radius - dy * dy);
            int right = Math.min(x + half, levelWidth - 1);
            for (int col = Math.max(x - half, 0); col <= right; col++) map[row * levelWidth + col] = 0;
        }
        Graphics g = terrainImage.getGraphics();
        g.setColor(SKY);
        g.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
        // Each unit checks its footing in its next tick (0x400), so one left over the crater falls.
        for (int i = firstSpriteIndex; i < firstSpriteIndex + spriteRange; i++) {
            if (activeFlags[i] == 1) sprites[i].flags |= 0x400;
        }
    }

    // Or-s value into the map over the sprite's box.
    static void stampSprite(Sprite s, byte value) {
        markBox(s, value, true);
    }

    // Marks the units, but the current one, so the AI's straight shots stop on them; bit 2 keeps
    // them apart from the terrain for clearSolidSprites.
    static void stampSolidSprites() {
        markUnits(true);
    }

    static void clearSolidSprites() {
        markUnits(false);
    }

    private static void markUnits(boolean on) {
        for (int i = firstSpriteIndex; i < firstSpriteIndex + spriteRange; i++) {
            if (activeFlags[i] == 1 && sprites[i] != GameEngine.player) markBox(sprites[i], 2, on);
        }
    }

    private static void markBox(Sprite s, int bits, boolean on) {
        int left = (s.posX >> 16) + s.bounds[0], top = (s.posY >> 16) + s.bounds[1];
        int right = Math.min((s.posX >> 16) + s.bounds[2], levelWidth);
        int bottom = Math.min((s.posY >> 16) + s.bounds[3], levelHeight);
        for (int y = Math.max(top, 0); y < bottom; y++) {
            for (int x = Math.max(left, 0); x < right; x++) {
                int i = y * levelWidth + x;
                // Only the given bits change, so clearing bit 2 leaves the terrain's bit 1. Where
                // two units overlap the clear drops bit 2 for both, and markUnits clears all of
                // them together.
                map[i] = (byte) (on ? map[i] | bits : map[i] & ~bits);
            }
        }
    }

    // Leaves the cursor view and follows the slot.
    static void setFollowTarget(int index) {
        followTarget = index;
        cursorView = false;
    }

    // The teleport's end: the camera follows the target marker.
    static void selectSprite(int index) {
        setFollowTarget(index);
    }

    // The next camera move jumps instead of easing, for control passing to a new sprite.
    static void snapCameraNext() {
        snapCamera = true;
    }

    // 1 and 2: the camera leaves the unit for the target cursor (Sprite.cursorX, cursorY); 3: it goes
    // back to the followed sprite and cameraArrived is set once it is there; 4: it goes back to the
    // current unit.
    static void setViewMode(int mode) {
        cursorView = mode == 1 || mode == 2;
        cameraArrived = false;
        if (mode == 4) setFollowTarget(GameEngine.activeIndex);
    }

    // Shakes the view for 10 ticks by up to a quarter of the weapon's blast radius.
    static void startShake(int weapon) {
        shakeTicks = 10;
        // A blast radius of 40 shakes by up to 10 pixels either way.
        shakeSize = GameEngine.weaponStats[weapon][2] >> 2;
    }

    // Damages every sprite within range px of (x, y) (16.16) through takeHit, and throws the units
    // away from it.
    static void applyForce(int weapon, int range, int x, int y) {
        // As in the AI's scoring, a zero range reaches nothing.
        if (range <= 0) return;
        int[] stats = GameEngine.weaponStats[weapon];
        for (int i = 0; i < spriteCount; i++) {
            if (activeFlags[i] != 1) continue;
            Sprite s = sprites[i];
            // A unit that strikes with its own body (uppercut 18, a hit's flight 20, charge 21,
            // kick 22, blowtorch 24) casts the force around itself and is not hit by it.
            if (s.kind == 1 && (s.action == 18 || s.action == 20 || s.action == 21 || s.action == 22 || s.action == 24)) continue;
            // from the middle of the sprite's box
            int dx = s.posX + (s.bounds[0] + s.bounds[2] << 15) - x;
            int dy = s.posY + (s.bounds[1] + s.bounds[3] << 15) - y;
            int distance = GameEngine.distanceOf(dx, dy);
            if (distance > range << 16) continue;
            // Falls from column 1 at the centre to column 0 at the range, as the AI scores it.
            int damage = stats[0] + (int) ((long) (stats[1] - stats[0]) * ((range << 16) - distance) / (range << 16));
            s.takeHit(weapon, damage);
            if (s.kind == 1) {
                // a pixel a tick for every 6 points of damage, straight up from the centre
                int speed = (damage << 16) / 6;
                // A unit vector from the blast times speed; at distance 0 it goes straight up.
                s.velX = distance == 0 ? 0 : (int) ((long) dx * speed / distance);
                s.velY = distance == 0 ? -speed : (int) ((long) dy * speed / distance);
                s.applyState((byte) 11);
            }
        }
    }

    // Endless emitters (attributes[3] 1) run out instead.
    static void expireEffects() {
        for (int i = 0; i < spriteCount; i++) {
            if (activeFlags[i] == 1 && sprites[i].kind == 25) sprites[i].attributes[3] = 0;
        }
    }

    // Restarts the clock; the caller sets clockLimit next.
    static void restartClock() {
        // Milliseconds from GameCanvas.elapsedTime, the same clock that runClock reads.
        clockStart = GameCanvas.elapsedTime();
        clockRunning = true;
    }

    // Lets the clock that stopClock stopped run again (its callers restart it next).
    static void resumeClock() {
        clockRunning = true;
    }

    // The blowtorch ends: its clock runs again.
    static void scheduleTimer() {
        resumeClock();
    }

    // The player's control ends, or pauses for the blowtorch: the clock stops.
    static void stopClock() {
        clockRunning = false;
    }

    // Counts the clock down; called once a frame in a match.
    static void runClock() {
        if (clockRunning) {
            // A limit of 30000 with 12000 ms gone leaves 18000.
            timeLeft = clockLimit - (GameCanvas.elapsedTime() - clockStart);
            if (timeLeft < 0) timeLeft = 0;
        }
    }

    // An armed opcode-60 area fires when a team-0 unit steps into it from outside (old position
    // 16.16).
    static void updateTriggers(Sprite s, int oldX, int oldY) {
        for (int i = 0; i < scripts.length; i++) {
            SpriteCommand c = scripts[i];
            // Only crossing the edge fires. A unit standing inside, or placed inside at the start,
            // fires nothing.
            if (c.opcode == 60 && c.active && c.contains(s.posX >> 16, s.posY >> 16) && !c.contains(oldX >> 16, oldY >> 16))
                c.trigger();
        }
    }

    // Fires the armed triggers of the event that s caused: 63 s died inside the area, 66 s chose
    // the weapon byteParams[1], 67 s's team is down to byteParams[1] units, 68 the kind-29 units
    // are down to byteParams[1].
    static void fireTrigger(short opcode, Sprite s) {
        for (int i = 0; i < scripts.length; i++) {
            SpriteCommand c = scripts[i];
            if (c.opcode != opcode || !c.active) continue;
            boolean match;
            switch (opcode) {
                case 63:
                    match = c.contains(s.posX >> 16, s.posY >> 16);
                    break;
                case 66:
                    match = c.byteParams[1] == s.attributes[16];
                    break;
                case 67:
                    // attributes[3] indexes teamCounts as the unit's team.
                    match = GameEngine.teamCounts[s.attributes[3]] <= c.byteParams[1];
                    break;
                default:
                    // Opcode 68 lands here, as does any opcode without a case of its own.
                    match = platformCount <= c.byteParams[1];
                    break;
            }
            if (match) c.trigger();
        }
    }

    // The action command (80-102) whose shortParams[1] is the id.
    static SpriteCommand findScriptById(short id) {
        for (int i = 0; i < scripts.length; i++) {
            // The first match in list order wins; shortParams[1] is read only for opcodes 80 and
            // up.
            if (scripts[i].opcode >= 80 && scripts[i].shortParams[1] == id) return scripts[i];
        }
        return null;
    }

    // An activated action counts its delay in ticks in shortParams[0], then acts once.
    private static void runScripts() {
        for (int i = 0; i < scripts.length; i++) {
            SpriteCommand c = scripts[i];
            // Pre-increment: delay 3 acts on the third tick after activation; delay 0 or 1 acts on
            // the first.
            if (c.opcode < 80 || !c.active || ++c.shortParams[0] < c.delay) continue;
            // The command is cleared before it acts, so it acts once for each activation.
            c.active = false;
            // 94 holds a value, a style and a level point: the arguments of a spawnMarker popup
            // and its values[0].
            if (c.opcode == 94) spawnMarker(c.byteParams[0], c.shortParams[2], c.shortParams[3]).values[0] = c.shortParams[4];
        }
    }
}
