package unnamed;

import java.io.IOException;

/**
 * One game object of any type. Per-type arrays are allocated in applyState, and load expects them
 * to exist already. The static fields are shared by every instance.
 */
public final class Sprite implements UiConstants {

    int kind;
    int index;

    int cooldownTicks;

    // Per-type state bits.
    int flags;

    // Per-type behaviour bits.
    private int timer;

    // Position in 16.16 fixed point.
    int posX, posY;

    int facing;

    // Time stamp taken when some types are set up.
    long startTime;

    // Per-type byte storage.
    byte[] attributes;
    // Per-type short storage.
    short[] counters;
    // Per-type int storage.
    int[] values;

    // Last frame set on the rasterizer, so it is not set again.
    private int delay;

    // Cached bounding box of the current sprite artwork.
    int[] bounds = new int[4];

    byte action;
    byte direction;
    int health;
    private int extraState;

    boolean selected;

    boolean blocked;

    private static int bestCost;
    static int camX, camY;
    static Sprite selectedUnit;
    static Sprite activeUnit;
    static Sprite buildingRef;
    static boolean flagged;
    private static int counter;
    static int tickCounter;
    static int alertFlags;
    private static long lastActionTime;
    static int charge;
    private static int anchorX2;
    int cooldown2;
    int action2;
    int animFrame;
    private int bonusTimer;
    private Path bestPath;
    private int comboCount;

    private static int aiStage;
    private static int commandCount;
    private static short[][] commandBuffer = null;
    private static int drawFrame;
    private static short[][] paletteData;
    private static int anchorX, anchorY;

    private static int frameCounter;
    private static int cameraX, cameraY, cameraLimit;
    private static int destX, destY;
    private static int pathOffset;
    private static int lastX;
    private static int hitCount;
    private static int ammo;
    private static int overrideLevel;
    private static int frameRate;
    private static int speedBase;
    private static int candidateCount;
    private static boolean tickPending;
    private static boolean isPaused;
    private static int encodedCount;

    private static short[] angleTable;

    private static int cooldown;

    private static byte[] menuFlags;

    private static int keyRepeat;

    // Velocity in 16.16 fixed point.
    int velX, velY;
    private int mass;
    private int dampingX;
    private int bounceX, bounceY;

    boolean alive;

    public Sprite(int index) {
        reset();
        this.index = index;
    }

    /**
     * Leaves action, direction, health, velX and velY untouched, so applyState may read values
     * left over from an earlier use of this instance.
     */
    public final void reset() {
        kind = 0;
        flags = 0;
        timer = 0;
        posX = 0; posY = 0;
        facing = 1;
        startTime = 0;
        values = null;
        counters = null;
        attributes = null;
        cooldown2 = 0;
        action2 = -1;
        animFrame = 0;
        bonusTimer = 0;
        // -1 matches no valid frame, so the next updateColors always sets a frame.
        delay = -1;
        alive = true;
    }

    // Resets the sprite, sets its type and position, then applies the type's state.
    public final void initAt(int kind, int x, int y) {
        reset();
        // The cast keeps only the low byte, so a type above 127 is stored as a negative number.
        this.kind = (byte) kind;
        this.posX = x;
        this.posY = y;
        applyState();
    }

    // Install per-type physical parameters and initial state.
    public final void applyState() {
        Sprite self = this;
        // Defaults for every type, which the cases below override. Read as 16.16, 65536 is 1.0,
        // 52428 about 0.8, 49152 is 0.75, 43690 about 0.67 and 16384 is 0.25.
        this.mass = 65536; self.dampingX = 32768; this.bounceX = 43690; this.bounceY = 43690;
        switch (self.kind) {
            case 1:
                self.mass = 65536; self.flags |= 0x20; self.dampingX = 52428;
                // Reads the action left from earlier use; the second switch resets it to 0 only
                // afterwards.
                if (self.action == 15 || self.action == 14 || self.action == 13)
                    self.timer |= 1;
                else self.timer |= 0x481;
                break;
            case 2:
                self.mass = 65536; self.flags |= 0x20;
                switch (self.direction) {
                    case 5:
                        self.timer = 1186; break;
                    case 7:
                        self.bounceX = 65536; self.bounceY = 52428; self.timer |= 1443; break;
                    // Falls into default on purpose, so types 20 and 21 also get timer 1443.
                    case 20: case 21:
                        self.bounceX = 65536; self.bounceY = 65536;
                    default:
                        self.timer = 1443; break;
                }
                // Added after every branch, including case 5, which assigns the timer rather than
                // or-ing into it.
                self.timer |= 0x100;
                break;
            case 8:
                self.flags |= 0x38; self.timer |= 0x6fe; break;
            case 10:
                self.bounceY = 16384; self.flags |= 0x20; self.timer = 1; break;
            case 14:
                self.mass = 65536; self.flags |= 0x20; self.bounceX = 65536; self.bounceY = 49152; self.dampingX = 0; self.timer |= 1; break;
            case 15:
                self.timer = 3; break;
            case 16:
                self.timer |= 1; break;
            case 18:
                self.flags |= 0x20; break;
            case 19:
                self.bounceY = 16384; self.flags |= 0x20; self.timer |= 3; break;
            case 29:
                self.flags |= 0x20; self.timer |= 7; break;
            case 31:
                self.mass = 65536; self.flags |= 0x20; self.timer |= 0x5a3; break;
            default: break;
        }
        switch (kind) {
            case 1:
                attributes = new byte[32]; counters = new short[1]; values = new int[10];
                cooldown2 = 0;
                this.action = 0; attributes[5] = -1; values[5] = 32768;
                if (GameEngine.difficulty == 3) health = 1; else health = 100;
                this.setOwner(-1); setAnimState(7);
                this.updateColors();
                attributes[21] = 0; charge = 0; this.alive = false; commandCount = 0;
                for (int i = 23; i <= 26; i++) attributes[i] = 0;
                if (attributes[3] == 0) LevelScreen.updateTriggers(this, posX, posY);
                break;
            case 2:
                attributes = new byte[1]; counters = new short[1];
                if (direction == 5) {
                    cooldown2 = 3; GameEngine.focusSprite = this;
                    GameEngine.lastSpawnX = posX; GameEngine.lastSpawnY = posY;
                } else {
                    cooldown2 = 1;
                    int frame;
                    // The arithmetic shift lets any negative velocity count, while a positive one
                    // needs at least one whole unit: 0x8000 gives 0, but -0x8000 gives -1.
                    if ((frame = getFrameIndex(velX, velY)) != -1
                            && (velX >> 16 != 0 || velY >> 16 != 0)) {
                        animFrame = frame;
                    }
                    GameEngine.focusSprite = null; GameEngine.pendingCount = 0;
                }
                counters[0] = 0; startTime = GameCanvas.elapsedTime(); break;
            case 5:
                attributes = new byte[2]; flags |= 0x40; break;
            case 7: {
                cooldown2 = 12;
                int count = GameEngine.randomInt(5);
                for (int i = 0; i < count; i++) advanceFrame();
                break;
            }
            case 9:
                posX = GameEngine.randomInt(LevelScreen.levelWidth) << 16;
                // Addition binds before the shift, so this is (bottomLimit + 59) << 16.
                posY = LevelScreen.bottomLimit + 59 << 16;
                velY = -1 * (GameEngine.randomInt(2) + 1 << 16);
                // (roll << 1) - 1 maps a roll of 0 or 1 to -1 or +1, which becomes the sign of a
                // whole-unit speed.
                velX = ((GameEngine.randomInt(2) << 1) - 1) * (GameEngine.randomInt(2) << 16);
                cooldown2 = 9; action2 = -1; animFrame = 44 + GameEngine.randomInt(2); break;
            case 10:
                // Returns early, so the updateColors call at the end is skipped for this type.
                values = new int[2]; facing = speedFor(kind); return;
            case 11: {
                LevelScreen.guardCount++; attributes = new byte[1];
                attributes[0] = (byte)((GameEngine.randomInt(2) << 1) - 1);
                int roll = GameEngine.randomInt(3);
                if (attributes[0] == 1) {
                    posX = 0;
                    if (roll == 2) setAnimState(5);
                    else { action2 = -1; animFrame = roll + 22; flags |= 1; }
                } else {
                    // Parsed as (levelWidth - 1) << 16, the last column.
                    posX = LevelScreen.levelWidth - 1 << 16;
                    if (roll == 2) setAnimState(6);
                    else { action2 = -1; animFrame = roll + 22; }
                }
                posY = LevelScreen.bottomLimit + 10 + GameEngine.randomInt(49) << 16;
                // attributes[0] holds the sign, so the speed is plus or minus (1 + roll) whole
                // units.
                velY = 0; velX = attributes[0] * (1 + GameEngine.randomInt(4) << 16);
                cooldown2 = 9; break;
            }
            case 13:
                attributes = new byte[1]; values = new int[1]; startTime = 0; break;
            case 14:
                cooldown2 = 1; action2 = -1; attributes = new byte[32]; values = new int[10];
                // Needs GameEngine.playerSprite already set up, with attributes of at least 6
                // entries.
                attributes[0] = GameEngine.playerSprite.attributes[5];
                if (attributes[0] == 1) animFrame = 95 + GameEngine.tickCount % 3;
                else animFrame = 92 + GameEngine.tickCount % 3;
                // 327680 is 5 << 16. Multiplying before dividing keeps the fraction: a sign of -1
                // gives -109226, about -1.67 units.
                velX = attributes[0] * 327680 / 3; velY = 0; direction = 6;
                GameEngine.resetPending = true; this.updateColors();
                startTime = GameCanvas.elapsedTime(); break;
            case 15:
                health = 1; flags |= 0x20; cooldown2 = 10;
                // -65 is ~0x40, so this clears bit 0x40 and keeps the other bits.
                setAnimState(4); flags &= -65; break;
            case 16: {
                flags |= 0x20; self.cooldown2 = 10; self.action2 = -1;
                self.animFrame = 9; self.flags &= -65;
                self.attributes = new byte[1]; self.attributes[0] = 0; self.action = 0; break;
            }
            case 18:
                health = 1; flags |= 0x20; cooldown2 = 4; break;
            case 19:
                counters = new short[1]; cooldown2 = 1;
                setAnimState(2); flags &= -65; velX = 0; velY = 0; direction = 8;
                this.updateColors(); counters[0] = 0; startTime = GameCanvas.elapsedTime(); break;
            case 25:
                attributes = new byte[4]; counters = new short[1]; break;
            case 29:
                flags |= 0x20; attributes = new byte[32]; values = new int[10];
                // Returns early: facing keeps the value from reset, and updateColors is not called
                // here.
                setState(11); return;
            case 31:
                cooldown2 = 1; action2 = -1; attributes = new byte[32]; values = new int[10];
                values[5] = 65536; attributes[0] = GameEngine.playerSprite.attributes[5];
                direction = 6; this.updateColors(); startTime = GameCanvas.elapsedTime();
                // The spawned sprite must have attributes with at least 4 entries.
                LevelScreen.spawnSprite((short) this.index, (byte) 0, (byte) 24, (byte) 1).attributes[3] = 1; break;
            default: break;
        }
        // Overwrites facing for every type that does not return early.
        facing = speedFor(kind);
        this.updateColors();
    }

    // Compute the sprite's bounding box from its pose and frame index.
    final void updateColors() {
        // Types 1, 14 and 19, and type 2 in some directions, use a fixed box. All other types take
        // their box from the rasterizer.
        switch (kind) {
            case 1:
                this.bounds[0] = -3; this.bounds[2] = 3; this.bounds[1] = -17; this.bounds[3] = -5;
                return;
            case 19: case 14:
                this.bounds[0] = -3; this.bounds[2] = 3; this.bounds[1] = -17; this.bounds[3] = -5;
                return;
            case 2:
                if (this.direction == 3 || this.direction == 18 || this.direction == 7) {
                    this.bounds[0] = -4; this.bounds[2] = 4; this.bounds[1] = -4; this.bounds[3] = 4;
                    return;
                }
                break;
            default: break;
        }
        // cooldown2 selects the rasterizer; setState keeps it in the range 0 to 24.
        Rasterizer rasterizer = GameEngine.rasterizers[cooldown2];
        int frame = action2 >= 0 ? rasterizer.frameIndex(action2, animFrame) : animFrame;
        // An unchanged frame keeps the current box, so the type 10 shrink below is applied once
        // per new frame, not on every call.
        if (frame == this.delay || frame == -1) return;
        this.delay = frame;
        rasterizer.setFrame(frame, 0, 0, flags);
        // Bounds are ordered left, top, right, bottom. sharedBounds is copied only after setFrame
        // has run.
        for (int i = 0; i < 4; i++) this.bounds[i] = GameEngine.sharedBounds[i];
        // Type 10 shrinks the box inward.
        if (kind == 10) {
            // The shrink is asymmetric: a box from -8 to 8 becomes -6 to 4.
            bounds[0] += 2; bounds[2] -= 4;
            bounds[1] += 2; bounds[3] -= 4;
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 1:
                return "Worm " + index;
            case 15:
                return "Barrel " + index;
            case 29:
                return "Shaolin " + index;
            default:
                // Any other type returns an empty string.
                return "";
        }
    }

    /**
     * Fields are read in file order, so the reads here must match the data layout. For types 1 and
     * 29, attributes must already be allocated.
     */
    public final void load(ByteReader reader, int kind) throws IOException {
        cooldownTicks = reader.readInt();
        int y;
        int x;
        switch (kind) {
            case 1: {
                if ((reader.read() & 0xff) == 0) flags |= 0x18;
                int flag = reader.read() & 0xff;
                attributes[11] = (byte)(reader.read() & 0xff);
                byte attribute = (byte)(reader.read() & 0xff);
                int facingBit = reader.read() & 0xff;
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                if (flag != 0) y = scanY(x, y, false);
                // moveTo uses moveTo2 only when this.kind is already 1; this.kind is set from the
                // argument later, below.
                moveTo(x << 16, y << 16);
                attributes[3] = attribute;
                // attributes[3] is a signed byte, so a stored value above 127 becomes negative and
                // fails as an index here.
                GameEngine.typeCounts[attributes[3]]++;
                if (facingBit == 1) setFacing(1);
                else setFacing(-1);
                if (attributes[3] != 0) {
                    attributes[12] = 0; initTables();
                } else attributes[12] = 1;
                // Signed byte: a stored 200 gives a health of -56.
                health = attributes[11];
                this.kind = kind;
                break;
            }
            case 5: {
                int flag = reader.read() & 0xff;
                if (flag == 0) flags |= 0x18;
                int attr = reader.read() & 0xff;
                setState(3); setAnimState(attr);
                flags &= -65;
                posX = (reader.readInt() + LevelScreen.marginLeft) << 16;
                posY = (reader.readInt() + LevelScreen.marginTop) << 16;
                break;
            }
            case 15: {
                // Barrel; falls through to the shared reading below.
                LevelScreen.startSlotCount++;
                if (LevelScreen.startSlot == -1) LevelScreen.startSlot = this.index;
            }
            case 16: {
                // The type byte is read and then replaced by the given type.
                this.kind = reader.read() & 0xff;
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                // Must stay before updateColors and moveTo, which both read this.kind.
                this.kind = kind;
                updateColors();
                moveTo(x << 16, scanY(x, y, false) << 16);
                if (kind == 16) {
                    if (LevelScreen.otherSlot == -1) LevelScreen.otherSlot = this.index;
                    LevelScreen.otherSlotCount++;
                } else if (kind == 15) {
                    LevelScreen.stampSprite(this, (byte)1);
                }
                break;
            }
            case 18: {
                this.health = (byte)(reader.read() & 0xff);
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                this.updateColors();
                moveTo(x << 16, y << 16);
                break;
            }
            case 29: {
                int flag = reader.read() & 0xff;
                attributes[1] = (byte)(reader.read() & 0xff);
                setState(11);
                if (flag == 0) flags |= 0x18;
                else { setAnimState(attributes[1]); flags &= -65; }
                attributes[11] = (byte)(reader.read() & 0xff);
                if ((reader.read() & 0xff) == 1) flags |= 1;
                byte attribute = (byte)(reader.read() & 0xff);
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                y = scanY(x, y, false);
                moveTo(x << 16, y << 16);
                updateColors();
                health = attributes[11];
                this.kind = kind;
                attributes[3] = attribute;
                // A stored value above 127 becomes a negative index here.
                GameEngine.typeCounts[attributes[3]]++;
                break;
            }
        }
        // Uses this.kind, which for types 5 and 18 is not set from the argument.
        facing = speedFor(this.kind);
    }

    /**
     * Only type 1 can refuse a move; every other type always succeeds.
     */
    public final boolean moveTo(int x, int y) {
        if (kind == 1) {
            return moveTo2(x, y);
        }
        this.posX = x;
        this.posY = y;

        return true;
    }

    public final void setState(int state) {
        // Out-of-range states are ignored and leave cooldown2 unchanged.
        if (state >= 25 || state < 0) return;
        cooldown2 = state;
    }


    // Step through rows until the test fails.
    public final int scanY(int x, int y, boolean findOpen) {
        int dy = 0;
        if (findOpen) {
            switch (kind) {
                case 1:
                    while ((canOccupy(x << 16, (y + dy) << 16)) && y + dy > 24) dy--;
                    break;
                default:
                    while (!LevelScreen.isOpenBelow(x, y + dy) && y + dy > 0) dy--;
                    break;
            }
            return y + dy;
        } else {
            switch (kind) {
                case 1:
                    while (!canOccupy(x << 16, (y + dy) << 16) && y + dy < LevelScreen.levelHeight) dy++;
                    break;
                default:
                    while (LevelScreen.isOpenBelow(x, y + dy) && y + dy < LevelScreen.levelHeight) dy++;
                    break;
            }
            return y + dy - 1;
        }
    }

    // Per-type speed used to seed `facing` after init.
    private int speedFor(int kind) {
        switch (kind) {
            case 6: case 9: case 11: return 6;
            case 16: return 4;
            case 2: return 5;
            case 5: {
                // Depends on cooldown2 and action2, so call it only after those are set.
                if (cooldown2 == 3 && ((action2 >= 3 && action2 <= 14) || action2 == 20 || action2 == 21)) {
                    return 1;
                }
                return 5;
            }
            case 1: {
                if (action == 14 || action == 17) return 6;
                return 2;
            }
            default: return 1;
        }
    }

    private static int firstCell(int i) {
        return GameEngine.firstCellTable[i][0];
    }


    // True for types 0 to 9 and 29.
    static boolean isWormType(int i) {
        return (i >= 0 && i <= 9) || i == 29;
    }
}
