/*
 * Runs every object in a level as a pooled slot whose kind field picks its physics, storage,
 * drawing and per-tick behaviour, with positions and velocities in 16.16 fixed point. initAt
 * resets a slot and calls applyState() to install mass, bounce factors, collision bits and the
 * per-kind arrays; load fills the same fields from level data. Each tick adds gravity with
 * moveForward, sweeps along the velocity with sweepForUnit and resolves contacts through
 * onCollision, resolveCollision and bounceOff, then advances the animation and runs the kind's own
 * update. Kind 1 also drives a byte-coded action machine (applyState(byte)) fed by pollKeys and
 * applyInput, and for AI-driven units a planner (attributes[0]) that floods reachable cells into
 * static tables, scores shots weapon by weapon and walks the chosen route. Cursor, input bits,
 * charge and all planner tables are static, so they are shared by every sprite rather than kept
 * per unit.
 */
package unnamed;

import java.io.IOException;

public final class Sprite implements UiConstants {

    /**
     * Type code that every per-kind switch (applyState, tick, draw, collidesWith,
     * resolveCollision, onCollision) branches on; 0 marks an empty slot that tick and draw skip.
     * initAt stores it through a byte cast, and load may rewrite it while reading a record.
     */
    int kind;
    /**
     * Slot number in LevelScreen.sprites; releaseSprite, setFollowTarget and attached effects
     * refer to the sprite by it. reset does not touch it, so a recycled slot keeps its number, and
     * setOwner(-1) derives the team from its parity.
     */
    int index;

    /**
     * Filled from the first int of every load record, before the per-kind fields are read.
     */
    int cooldownTicks;

    /**
     * int bitmap holding various attributes.
     * Bits 0-2 are the drawing transform, 0x10 hides the sprite,
     * 0x40 holds the last animation frame and 0x80 marks that it was reached.
     */
    int flags;

    // Per-type behaviour bits.
    private int collisionMask;

    // Position in 16.16 fixed point.
    int posX, posY;

    /**
     * Seeded per kind from speedFor after initialisation and after load; some action changes also
     * write 2 or 6 into it directly, for example sinking shots and the sinking and dead unit
     * actions.
     */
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
    private int lastFrame;

    // Cached bounding box of the current sprite artwork.
    int[] bounds = new int[4];

    /**
     * For kind 1 the current state of the action machine, changed through applyState(byte) so the
     * leave and enter effects run; mines (kind 16) reuse it for their three arming stages through
     * setAction. reset does not clear it, and applyState() reads it to choose a unit's collision
     * bits, so it must hold the wanted value before that call.
     */
    byte action;
    /**
     * For kind 2 it selects the weaponStats row used for gravity and wind, the sheet, the
     * collision mask, fuse handling and the blast passed to castAbility; fireShot and spawnPair
     * set it before initAt because applyState reads it. Turret and cannon store 6 and kind 19
     * stores 8; the cannon's value reaches castAbility through explodeOrStop.
     */
    byte direction;
    /**
     * Hit points. Units start at 100 (1 on difficulty 3) and load replaces that with
     * attributes[11]; barrels and kind 18 use 1, and takeHit or the per-kind tick acts once it
     * reaches 0.
     */
    int health;
    /**
     * Tick countdown for the repeat-fire action 5: entering the action sets it to (steps + 1) * 5
     * - 1, updateTimer fires on each multiple of 5 and leaves the action when it reaches 0.
     */
    private int repeatCountdown;

    /**
     * Set on a unit or barrel the direction-5 shot has passed through, so collidesWith lets that
     * shot go through it on later ticks instead of touching it again.
     */
    boolean selected;

    boolean blocked;

    /**
     * Charge in 16.16 percent, shared by every sprite. Entering action 4 starts it at 5 << 16,
     * processCommands adds 5 per call until the whole part reaches 100, executeOrder scales
     * chargeable speeds by it, and the AI writes the planned percent into it when firing.
     */
    private static int shotPower;
    /**
     * Target point of cursor weapons in whole pixels; findTarget keeps 16.16 values in them while
     * it searches and shifts them back to pixels only on success.
     */
    static int cursorX, cursorY;
    /**
     * When set, moveWithCollision copies the player's new position into it, and applyInput
     * switches its animation between attributes[0] and attributes[1] when the player turns.
     */
    static Sprite selectedUnit;
    static Sprite activeUnit;
    /**
     * Marker sprite (kind 4) placed by orders 19 and 23. At most one is kept: a new placement,
     * trySelectWeapon, finish and castAbility rows 4 and 17 release the previous one and null the
     * field.
     */
    static Sprite buildingRef;
    /**
     * True while the weapon cursor is drawn and steerable; trySelectWeapon sets it for weapons 19,
     * 23 and 29, and placing the order clears it.
     */
    static boolean cursorShown;
    /**
     * Number of shots the flyover (kind 3) has fired so far, up to five; trySelectWeapon zeroes it
     * when weapon 19 or 29 is chosen.
     */
    private static int strikeShots;
    /**
     * Side the flyover uses: 1 enters at the right edge and flies left, any other value enters at
     * the left. render and getFrameIndex also read it to mirror the cursor markers and the
     * direction-4 shot frame.
     */
    static int strikeSide;
    /**
     * Bit set shared by player and AI: 1 left, 2 right, 4 and 8 the two jump keys, 0x10 fire, 0x20
     * confirm or stop, 0x40 up, 0x80 down, 0x200 dialog. pollKeys and the AI route follower
     * (updateTurn and planner state 36) set bits; applyInput, updateSteering and updateMoving
     * consume them.
     */
    static int inputFlags;
    /**
     * Time stamp from issueOrder that updateGather measures its 2.5 s and 3.5 s steps against; it
     * is stamped again when animation 52 starts.
     */
    private static long lastActionTime;
    /**
     * Fall damage from the last landing, 0 to 30, computed on entering action 8 and applied in
     * tick once the hard-landing animation has finished.
     */
    static int charge;
    /**
     * posY when a real fall (action 7) began, compared with the landing height on entering action
     * 8.
     */
    private static int fallStartY;
    /**
     * Index into GameEngine.spriteSheets, used for drawing, frame delays and bounds.
     */
    int sheetId;
    /**
     * Animation id on the current sheet; -1 means animFrame is a raw frame number that is drawn
     * directly and advanceFrame leaves alone.
     */
    int animId;
    int animFrame;
    /**
     * Ticks left on the current frame, loaded from the sheet's frameDelay; at 0 advanceFrame stops
     * advancing and isAnimDone reports true.
     */
    private int frameTimer;
    /**
     * Best plan found so far during the AI's weapon scan; compareTo decides whether a new plan
     * replaces it, and planner state 34 turns it into a weapon, a facing and an aim.
     */
    private Path bestPath;
    /**
     * Weapon slot the AI committed to in planner state 34; -1, set by planner state 32, lets the
     * scan try every slot and allows findTarget.
     */
    private int lockedWeapon;

    /**
     * Planner progress: 0 gathers candidate positions, 1 to 30 score weapon slot aiStage - 1, and
     * 30 or more commits the result.
     */
    private static int aiStage;
    /**
     * Height of the commandBuffer stack during the flood fill; recordPoint pushes, plotPath pops.
     */
    private static int commandCount;
    /**
     * Rows of pixel x, pixel y and move code for the route being explored; created once by
     * initTables and shared by all AI units.
     */
    private static short[][] commandBuffer = null;
    /**
     * Cells already flooded, in whole pixels; isPointMarked searches them linearly so plotPath
     * does not revisit a cell. The array holds 1024 and plotPath stops adding at 1008.
     */
    private static int visitedCount;
    private static short[][] visitedPoints;
    /**
     * stepIndex is the next record of the chosen route to load; stepMove is the move being
     * executed: ±1 walk, ±2 low jump, ±3 high jump, 4 drop, 0 none.
     */
    private static int stepIndex, stepMove;

    /**
     * End cell of the chosen route in 16.16, taken from its candidate; loadNextWaypoint declares
     * the target reached within one pixel of it.
     */
    private static int routeEndX;
    /**
     * routeEndY is the end's y; stepStartX and stepStartY hold the pixel start of the current
     * record, which updateTurn and loadNextWaypoint compare with the unit's position.
     */
    private static int routeEndY, stepStartX, stepStartY;
    /**
     * Destination of the current step in 16.16: the start of the following record, or the route
     * end after the terminator.
     */
    private static int destX, destY;
    /**
     * Byte offset in routeRecords of the chosen candidate's first record.
     */
    private static int pathOffset;
    /**
     * Position at the previous updateTurn call; an unchanged position raises stallCount, and
     * planner state 38 gives up after more than 8 such calls.
     */
    private static int lastX;
    private static int lastY;
    private static int stallCount;
    /**
     * Plans made in this turn; planner state 32 zeroes it and state 33 adds one. Planner state 38
     * and loadNextWaypoint compare it with 1.
     */
    private static int planAttempts;
    /**
     * Failure count at which plotPath starts trying jumps: 8 after a failed drop or a rising
     * hazard cost, 16 after a wall, 0 after progress.
     */
    private static int jumpThreshold;
    private static int jumpCounter;
    /**
     * Number of candidates in candidateTable, at most 128; when the flood runs, candidate 0 is the
     * unit's own cell.
     */
    private static int candidateCount;
    /**
     * Set when loadNextWaypoint finds the unit within one pixel of the route end.
     */
    private static boolean reachedTarget;
    /**
     * True once the jump bit for the current ±2 or ±3 step has been issued, so the next updateTurn
     * call ends that step.
     */
    private static boolean jumpIssued;
    /**
     * Records written to routeRecords so far, capped at 2048; plotPath stops flooding at that
     * limit.
     */
    private static int encodedCount;

    /**
     * Filled by addWaypoint and read by startPath, the weapon scan and the fallback move toward an
     * enemy.
     */
    private static short[] candidateTable;

    /**
     * Rows plotPath may scan downward when the next step has no ground; a drop is followed only if
     * ground appears within this many rows.
     */
    private static int maxDropRows;

    /**
     * Encoded routes as 5-byte records, 10240 bytes in all, each candidate's list closed by an
     * all-zero record.
     */
    private static byte[] routeRecords;

    /**
     * Flooded points since the last waypoint; every 16th point becomes a new candidate.
     */
    private static int pointsSinceWaypoint;

    // Velocity in 16.16 fixed point.
    int velX, velY;
    /**
     * Scale on gravity in moveForward and divisor in nudge, 16.16, so FP is a mass of 1;
     * resolveCollision weighs momentum by it.
     */
    private int mass;
    /**
     * Fraction of the velocity across the contact axis that is kept in a contact, 16.16: 32768
     * keeps half, 52428 about 0.8, 0 stops it.
     */
    private int damping;
    /**
     * Fraction of velocity returned off a wall (bounceX) or a floor or ceiling (bounceY) in
     * bounceOff, 16.16; the default 43690 returns about two thirds.
     */
    private int bounceX, bounceY;

    /**
     * Picks bounceOff's plain reflection (true) over the branch that tries to step over small
     * obstacles (false). reset sets it true, units become false on init, and entering actions 10,
     * 13, 14 and 15 sets it true again.
     */
    boolean inert;

    /**
     * One in 16.16 fixed point, so one whole pixel per unit.
     */
    private static final int FP  = 0x10000;

    private static final int KIND_WORM     = 1;
    private static final int KIND_SHOT     = 2;
    private static final int KIND_TERRAIN  = 8;
    private static final int KIND_ZEPPELIN = 10;
    private static final int KIND_TURRET   = 14;
    private static final int KIND_BARREL   = 15;
    private static final int KIND_MINE     = 16;
    private static final int KIND_DEMO     = 18;
    private static final int KIND_EXPLOD   = 19;
    private static final int KIND_CANNON   = 31;

    private static final int AGGRO_RING = 15;

    /**
     * Builds an empty slot: reset clears the state, then index is assigned, which reset never
     * touches.
     */
    public Sprite(int index) {
        reset();
        this.index = index;
    }

    /**
     * Returns the slot to kind 0 with no per-kind arrays and animId -1. velX, velY, action,
     * direction, health and the physics fields are left as they were, so fireShot can set
     * direction and velocity before initAt and have them survive into applyState.
     */
    public final void reset() {
        kind = 0;
        flags = 0;
        collisionMask = 0;
        posX = 0; posY = 0;
        facing = 1;
        startTime = 0;
        values = null;
        counters = null;
        attributes = null;
        sheetId = 0;
        animId = -1;
        animFrame = 0;
        frameTimer = 0;
        // -1 matches no valid frame, so the next updateBounds always sets a frame.
        lastFrame = -1;
        inert = true;
    }

    // Resets the sprite, sets its type and position, then applies the type's state.
    public final void initAt(int kind, int x, int y) {
        reset();
        this.kind = (byte) kind;
        this.posX = x;
        this.posY = y;
        applyState();
    }

    // Install per-type physical parameters and initial state.
    public final void applyState() {
        Sprite self = this;
        // Defaults for every kind: mass 1.0, damping 0.5, bounce about 2/3, all 16.16. The first
        // switch overrides them and sets flag 0x20 (takes part in collisions) plus the
        // collisionMask bits that collidesWith assigns to each kind.
        this.mass = FP; self.damping = 32768; this.bounceX = 43690; this.bounceY = 43690;
        switch (self.kind) {
            case KIND_WORM:
                self.mass = FP; self.flags |= 0x20; self.damping = 52428;
                // A unit in action 13, 14 or 15 keeps only the terrain bit 1; otherwise 0x481 adds
                // kind 29 (1024) and kind 10 (128), so it can stand on the first and touch the
                // second to pick it up.
                if (self.action == 15 || self.action == 14 || self.action == 13)
                    self.collisionMask |= 1;
                else self.collisionMask |= 0x481;
                break;
            case KIND_SHOT:
                self.mass = FP; self.flags |= 0x20;
                switch (self.direction) {
                    case 5:
                        // 1186 is kind 29, kind 10, barrel and unit without the terrain bit 1, so
                        // this shot is not stopped by terrain; with the 0x100 added below it
                        // becomes 1442.
                        self.collisionMask = 1186; break;
                    case 7:
                        // Direction 7 returns all of its horizontal speed and 0.8 of its vertical
                        // speed; 1443 is 1186 plus the terrain bit and kind 18 (256).
                        self.bounceX = FP; self.bounceY = 52428; self.collisionMask |= 1443; break;
                    // Falls into default on purpose, so types 20 and 21 also get collisionMask 1443.
                    case 20: case 21:
                        self.bounceX = FP; self.bounceY = FP;
                    default:
                        self.collisionMask = 1443; break;
                }
                // Added after every branch, including case 5, which assigns the collisionMask rather than
                // or-ing into it.
                self.collisionMask |= 0x100;
                break;
            case KIND_TERRAIN:
                // 0x38 sets 0x20 (collides), 0x10 (not drawn) and 0x08 (tick skipped). 0x6fe holds
                // every kind bit except terrain itself, including 512 for units in action 15.
                self.flags |= 0x38; self.collisionMask |= 0x6fe; break;
            case KIND_ZEPPELIN:
                self.bounceY = 16384; self.flags |= 0x20; self.collisionMask = 1; break;
            case KIND_TURRET:
                // Turret: terrain only, full horizontal bounce, 0.75 vertical, and damping 0 so a
                // contact removes the speed across the axis.
                self.mass = FP; self.flags |= 0x20; self.bounceX = FP; self.bounceY = 49152; self.damping = 0; self.collisionMask |= 1; break;
            case KIND_BARREL:
                // Barrels touch terrain and units.
                self.collisionMask = 3; break;
            case KIND_MINE:
                self.collisionMask |= 1; break;
            case KIND_DEMO:
                self.flags |= 0x20; break;
            case KIND_EXPLOD:
                self.bounceY = 16384; self.flags |= 0x20; self.collisionMask |= 3; break;
            case 29:
                // Kind 29 touches terrain, units and shots.
                self.flags |= 0x20; self.collisionMask |= 7; break;
            case KIND_CANNON:
                // Same bits as a default shot: kind 29, kind 18, kind 10, barrel, unit and
                // terrain.
                self.mass = FP; self.flags |= 0x20; self.collisionMask |= 0x5a3; break;
            default: break;
        }
        switch (kind) {
            case KIND_WORM:
                // Unit storage: attributes hold per-unit bytes (3 team, 5 facing ±1, 12 set to 1
                // when the planner does not run, 16 selected weapon), values hold 16.16 ints (5
                // aim, 7 fuel, 9 pending damage).
                attributes = new byte[32]; counters = new short[2]; values = new int[10];
                sheetId = 0;
                // attributes[5] = -1 faces left until load or setFacing changes it; values[5] =
                // 32768 aims at 90 degrees, because angles are read as values[5] * 180 >> 16.
                this.action = 0; attributes[5] = -1; values[5] = 32768;
                if (GameEngine.difficulty == 3) health = 1; else health = 100;
                // setOwner(-1) gives team index % 2 and may mark the unit as AI-driven, which
                // allocates the shared planner tables.
                this.setOwner(-1); setAnimState(7);
                this.updateBounds();
                // charge and commandCount are static, so initialising any unit clears the pending
                // fall damage and the planner stack for every sprite.
                attributes[21] = 0; charge = 0; this.inert = false; commandCount = 0;
                for (int i = 23; i <= 26; i++) attributes[i] = 0;
                // Team 0 units report their spawn point to LevelScreen.updateTriggers, as
                // moveWithCollision does on each of their moves.
                if (attributes[3] == 0) LevelScreen.updateTriggers(this, posX, posY);
                break;
            case KIND_SHOT:
                attributes = new byte[1]; counters = new short[1];
                if (direction == 5) {
                    // Direction 5 registers itself as GameEngine.carriedObject and records where
                    // it started; finish clears carriedObject and waitCounter when this shot ends.
                    sheetId = 3; GameEngine.carriedObject = this;
                    GameEngine.lastSpawnX = posX; GameEngine.lastSpawnY = posY;
                } else {
                    sheetId = 1;
                    int frame;
                    // The frame chosen from velocity is applied only when the velocity has a
                    // whole-pixel part, so a shot spawned at rest keeps its animFrame.
                    if ((frame = getFrameIndex(velX, velY)) != -1
                            && (velX >> 16 != 0 || velY >> 16 != 0)) {
                        animFrame = frame;
                    }
                    GameEngine.carriedObject = null; GameEngine.pendingCount = 0;
                }
                // counters[0] counts the shot's ticks from 0; collidesWith ignores
                // GameEngine.player while it is below 1, and fuse shots blast once it reaches
                // fuseSeconds * 20.
                counters[0] = 0; startTime = GameCanvas.elapsedTime(); break;
            case 5:
                // Short-lived effect: 0x40 holds the last frame, so tick releases it once the
                // animation has played through once.
                attributes = new byte[2]; flags |= 0x40; break;
            case 7: {
                sheetId = 12;
                // A random number of extra frames makes copies spawned on the same tick start out
                // of step.
                int count = GameEngine.randomInt(5);
                for (int i = 0; i < count; i++) advanceFrame();
                break;
            }
            case 9:
                // Spawns at a random column 59 px below bottomLimit, rising 1 or 2 px per tick;
                // the sign term (randomInt(2) << 1) - 1 maps 0 and 1 to -1 and +1, so the drift is
                // -1, 0 or +1 px, and tick re-rolls it every 10 frames.
                posX = GameEngine.randomInt(LevelScreen.levelWidth) << 16;
                posY = LevelScreen.bottomLimit + 59 << 16;
                velY = -1 * (GameEngine.randomInt(2) + 1 << 16);
                velX = ((GameEngine.randomInt(2) << 1) - 1) * (GameEngine.randomInt(2) << 16);
                sheetId = 9; animId = -1; animFrame = 44 + GameEngine.randomInt(2); break;
            case KIND_ZEPPELIN:
                // Returns early, so the updateBounds call at the end is skipped for this type.
                values = new int[2]; facing = speedFor(kind); return;
            case 11: {
                LevelScreen.guardCount++; attributes = new byte[1];
                // attributes[0] is the walking direction ±1 from the same sign term; walking right
                // starts at x 0, walking left at the right edge.
                attributes[0] = (byte)((GameEngine.randomInt(2) << 1) - 1);
                int roll = GameEngine.randomInt(3);
                if (attributes[0] == 1) {
                    posX = 0;
                    // Roll 2 uses the walking animation 5 or 6; rolls 0 and 1 show the still frame
                    // 22 or 23, mirrored with flag 1 when walking right.
                    if (roll == 2) setAnimState(5);
                    else { animId = -1; animFrame = roll + 22; flags |= 1; }
                } else {
                    posX = LevelScreen.levelWidth - 1 << 16;
                    if (roll == 2) setAnimState(6);
                    else { animId = -1; animFrame = roll + 22; }
                }
                // Height is 10 to 58 px below bottomLimit and speed 1 to 4 px per tick in the
                // walking direction; updateWalker releases it once it leaves the level or rises to
                // bottomLimit.
                posY = LevelScreen.bottomLimit + 10 + GameEngine.randomInt(49) << 16;
                velY = 0; velX = attributes[0] * (1 + GameEngine.randomInt(4) << 16);
                sheetId = 9; break;
            }
            case 13:
                // Floating text: draw reads attributes[0] and values[0], and tick uses startTime
                // as a tick counter from 0.
                attributes = new byte[1]; values = new int[1]; startTime = 0; break;
            case KIND_TURRET:
                sheetId = 1; animId = -1; attributes = new byte[32]; values = new int[10];
                // Needs GameEngine.player already set up, with attributes of at least 6
                // entries.
                attributes[0] = GameEngine.player.attributes[5];
                // The facing ±1 copied from the player selects frames 95 to 97 or 92 to 94.
                if (attributes[0] == 1) animFrame = 95 + GameEngine.frameCount % 3;
                else animFrame = 92 + GameEngine.frameCount % 3;
                // 327680 / 3 is 5/3 px per tick in the facing direction. startTime starts the 10 s
                // or 25 s lifetime checked in tick.
                velX = attributes[0] * 327680 / 3; velY = 0; direction = 6;
                GameEngine.resetPending = true; this.updateBounds();
                startTime = GameCanvas.elapsedTime(); break;
            case KIND_BARREL:
                health = 1; flags |= 0x20; sheetId = 10;
                // Animation 4 loops: clearing 0x40 (written as & -65) stops it holding on its last
                // frame.
                setAnimState(4); flags &= -65; break;
            case KIND_MINE: {
                flags |= 0x20; self.sheetId = 10; self.animId = -1;
                // Still frame 9; action 0 is the waiting stage of updateState, and attributes[0] =
                // 0 keeps the plain 3 s arming delay.
                self.animFrame = 9; self.flags &= -65;
                self.attributes = new byte[1]; self.attributes[0] = 0; self.action = 0; break;
            }
            case KIND_DEMO:
                // Drawn as frame 4 of sheet 4 by draw.
                health = 1; flags |= 0x20; sheetId = 4; break;
            case KIND_EXPLOD:
                counters = new short[1]; sheetId = 1;
                // Kind 19 counts its ticks in counters[0] and blasts with row 8 after fuseSeconds
                // * 20 ticks.
                setAnimState(2); flags &= -65; velX = 0; velY = 0; direction = 8;
                this.updateBounds(); counters[0] = 0; startTime = GameCanvas.elapsedTime(); break;
            case 25:
                // Emitter: emitParticle reads attributes[0] as type, [1] as remaining count, [2]
                // as period in ticks and [3] as what happens when it runs out, counters[0] as the
                // owner slot, and uses startTime as its tick counter.
                attributes = new byte[4]; counters = new short[1]; break;
            case 29:
                flags |= 0x20; attributes = new byte[32]; values = new int[10];
                // Returns early: facing keeps the value from reset, and updateBounds is not called
                // here.
                setSheet(11); return;
            case KIND_CANNON:
                sheetId = 1; animId = -1; attributes = new byte[32]; values = new int[10];
                // Starts aimed at 180 degrees (65536) and takes its side from the player's facing.
                // The trail emitter attached to it gets attributes[3] = 1, so emitParticle keeps
                // emitting after its count is used up.
                values[5] = 65536; attributes[0] = GameEngine.player.attributes[5];
                direction = 6; this.updateBounds(); startTime = GameCanvas.elapsedTime();
                LevelScreen.spawnEffect((short) this.index, (byte) 0, (byte) 24, (byte) 1).attributes[3] = 1; break;
            default: break;
        }
        // facing and bounds depend on the sheet and animation set above, so they are computed
        // last.
        facing = speedFor(kind);
        this.updateBounds();
    }

    // Compute the sprite's bounding box from its pose and frame index.
    final void updateBounds() {
        switch (kind) {
            case KIND_WORM:
                // Unit boxes are fixed whatever the frame: 6 px wide, from 17 to 5 px above the
                // feet point; getBaseY's 12 px above the feet lies inside this box.
                this.bounds[0] = -3; this.bounds[2] = 3; this.bounds[1] = -17; this.bounds[3] = -5;
                return;
            case KIND_EXPLOD: case KIND_TURRET:
                this.bounds[0] = -3; this.bounds[2] = 3; this.bounds[1] = -17; this.bounds[3] = -5;
                return;
            case KIND_SHOT:
                // Bouncing shots use a fixed 8 x 8 box centred on their position.
                if (this.direction == 3 || this.direction == 18 || this.direction == 7) {
                    this.bounds[0] = -4; this.bounds[2] = 4; this.bounds[1] = -4; this.bounds[3] = 4;
                    return;
                }
                break;
            default: break;
        }
        // sheetId selects the rasterizer; setSheet keeps it in the range 0 to 24.
        Rasterizer rasterizer = GameEngine.spriteSheets[sheetId];
        int frame = animId >= 0 ? rasterizer.frameIndex(animId, animFrame) : animFrame;
        // The cache skips setFrame when the frame id is unchanged; a frame id of -1 leaves the
        // previous bounds in place.
        if (frame == this.lastFrame || frame == -1) return;
        this.lastFrame = frame;
        rasterizer.setFrame(frame, 0, 0, flags);
        // Bounds are ordered left, top, right, bottom. Rasterizer.bounds is copied only after setFrame
        // has run.
        for (int i = 0; i < 4; i++) this.bounds[i] = Rasterizer.bounds[i];
        // Type 10 shrinks the box inward.
        if (kind == KIND_ZEPPELIN) {
            // A box of -8, -8, 8, 8 becomes -6, -6, 4, 4.
            bounds[0] += 2; bounds[2] -= 4;
            bounds[1] += 2; bounds[3] -= 4;
        }
    }

    @Override
    public final String toString() {
        // Only kinds 1, 15 and 29 get a label; every other kind gives an empty string.
        switch (kind) {
            case KIND_WORM:
                return "Worm " + index;
            case KIND_BARREL:
                return "Barrel " + index;
            case 29:
                return "Shaolin " + index;
            default:
                return "";
        }
    }

    /**
     * Reads one placed object for the given kind: an int, then per-kind bytes and two ints for x
     * and y that are shifted by LevelScreen.marginLeft and marginTop. The sprite must already
     * carry that kind's arrays (attributes for kinds 1 and 29), since fields are written straight
     * into them.
     */
    public final void load(ByteReader reader, int kind) throws IOException {
        cooldownTicks = reader.readInt();
        int y;
        int x;
        switch (kind) {
            case KIND_WORM: {
                // A first byte of 0 sets 0x18, hiding the unit and excluding it from tick;
                // isDisabled then counts it as out of play.
                if ((reader.read() & 0xff) == 0) flags |= 0x18;
                int flag = reader.read() & 0xff;
                attributes[11] = (byte)(reader.read() & 0xff);
                byte attribute = (byte)(reader.read() & 0xff);
                int facingBit = reader.read() & 0xff;
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                // A nonzero second byte drops the unit onto the ground below with scanY.
                if (flag != 0) y = scanY(x, y, false);
                // moveTo uses moveWithCollision only when this.kind is already 1; this.kind is set from the
                // argument later, below.
                moveTo(x << 16, y << 16);
                attributes[3] = attribute;
                // The team byte indexes teamCounts, so it must name a valid team row.
                GameEngine.teamCounts[attributes[3]]++;
                if (facingBit == 1) setFacing(1);
                else setFacing(-1);
                if (attributes[3] != 0) {
                    // A nonzero team is AI-driven (attributes[12] 0) and needs the shared planner
                    // tables; team 0 is marked 1.
                    attributes[12] = 0; initTables();
                } else attributes[12] = 1;
                // Health comes from the record byte read earlier into attributes[11].
                health = attributes[11];
                this.kind = kind;
                break;
            }
            case 5: {
                int flag = reader.read() & 0xff;
                // A zero flag hides it as for units; the second byte is an animation on sheet 3,
                // set to loop.
                if (flag == 0) flags |= 0x18;
                int attr = reader.read() & 0xff;
                setSheet(3); setAnimState(attr);
                flags &= -65;
                posX = (reader.readInt() + LevelScreen.marginLeft) << 16;
                posY = (reader.readInt() + LevelScreen.marginTop) << 16;
                break;
            }
            case KIND_BARREL: {
                // Barrel; falls through to the shared reading below.
                LevelScreen.barrelCount++;
                if (LevelScreen.firstBarrelSlot == -1) LevelScreen.firstBarrelSlot = this.index;
            }
            case KIND_MINE: {
                // The type byte is read and then replaced by the given type.
                this.kind = reader.read() & 0xff;
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                // Must stay before updateBounds and moveTo, which both read this.kind.
                this.kind = kind;
                updateBounds();
                // scanY runs with this.kind already set, so the object is placed on the last open
                // row above the ground found by LevelScreen.isOpen.
                moveTo(x << 16, scanY(x, y, false) << 16);
                if (kind == KIND_MINE) {
                    // computeCost scans mines from firstMineSlot over mineCount slots, so that
                    // scan reaches every mine only when they sit in consecutive slots.
                    if (LevelScreen.firstMineSlot == -1) LevelScreen.firstMineSlot = this.index;
                    LevelScreen.mineCount++;
                } else if (kind == KIND_BARREL) {
                    LevelScreen.stampSprite(this, (byte)1);
                }
                break;
            }
            case KIND_DEMO: {
                this.health = (byte)(reader.read() & 0xff);
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                this.updateBounds();
                moveTo(x << 16, y << 16);
                break;
            }
            case 29: {
                int flag = reader.read() & 0xff;
                attributes[1] = (byte)(reader.read() & 0xff);
                setSheet(11);
                // A zero flag hides it; otherwise the animation from the record is set and made to
                // loop.
                if (flag == 0) flags |= 0x18;
                else { setAnimState(attributes[1]); flags &= -65; }
                attributes[11] = (byte)(reader.read() & 0xff);
                // A fourth byte of 1 mirrors it.
                if ((reader.read() & 0xff) == 1) flags |= 1;
                byte attribute = (byte)(reader.read() & 0xff);
                x = reader.readInt() + LevelScreen.marginLeft;
                y = reader.readInt() + LevelScreen.marginTop;
                // Always dropped to the ground, while units are dropped only when their record
                // asks for it.
                y = scanY(x, y, false);
                moveTo(x << 16, y << 16);
                updateBounds();
                health = attributes[11];
                this.kind = kind;
                attributes[3] = attribute;
                GameEngine.teamCounts[attributes[3]]++;
                break;
            }
        }
        // facing is seeded again now that kind and animation are final.
        facing = speedFor(this.kind);
    }

    /**
     * Units go through moveWithCollision and return its result; every other kind is placed
     * directly and reports success.
     */
    public final boolean moveTo(int x, int y) {
        if (kind == KIND_WORM) {
            return moveWithCollision(x, y);
        }
        this.posX = x;
        this.posY = y;

        return true;
    }

    public final void setSheet(int id) {
        // Out-of-range ids are ignored and leave sheetId unchanged.
        if (id >= 25 || id < 0) return;
        sheetId = id;
    }


    // Step through rows until the test fails.
    public final int scanY(int x, int y, boolean findOpen) {
        int dy = 0;
        // Upward scan: for units while the box is blocked and the row is above 24, for others
        // while the cell is closed and above 0; the first row that passes is returned.
        if (findOpen) {
            switch (kind) {
                case KIND_WORM:
                    while ((canOccupy(x << 16, (y + dy) << 16)) && y + dy > 24) dy--;
                    break;
                default:
                    while (!LevelScreen.isOpen(x, y + dy) && y + dy > 0) dy--;
                    break;
            }
            return y + dy;
        } else {
            // Downward scan returns the last row before the test fails: with rows y to y + 3 free
            // and y + 4 blocked it returns y + 3, and a start row that already fails gives y - 1.
            switch (kind) {
                case KIND_WORM:
                    while (!canOccupy(x << 16, (y + dy) << 16) && y + dy < LevelScreen.levelHeight) dy++;
                    break;
                default:
                    while (LevelScreen.isOpen(x, y + dy) && y + dy < LevelScreen.levelHeight) dy++;
                    break;
            }
            return y + dy - 1;
        }
    }

    // Per-type speed used to seed `facing` after init.
    private int speedFor(int kind) {
        switch (kind) {
            case 6: case 9: case 11: return 6;
            case KIND_MINE: return 4;
            case KIND_SHOT: return 5;
            case 5: {
                // Depends on sheetId and animId, so call it only after those are set.
                if (sheetId == 3 && ((animId >= 3 && animId <= 14) || animId == 20 || animId == 21)) {
                    return 1;
                }
                return 5;
            }
            case KIND_WORM: {
                // Unit actions 14 and 17 give 6, all others 2.
                if (action == 14 || action == 17) return 6;
                return 2;
            }
            default: return 1;
        }
    }

    /**
     * Maps a weapon slot to its weaponStats row through column 0 of shotStatsRow.
     */
    private static int shotRow(int i) {
        return GameEngine.shotStatsRow[i][0];
    }


    // True for types 0 to 9 and 29.
    static boolean isWormType(int i) {
        return (i >= 0 && i <= 9) || i == 29;
    }

    /**
     * One frame for this sprite in three stages: movement and contacts by kind (kinds 20 and 21
     * skip this stage), then advanceFrame, then the kind's own update. Kind 0 and sprites with
     * 0x08 do nothing.
     */
    final void tick() {
        if (kind != 0 && (flags & 8) == 0) {
            // movement and collision pass
            if (kind != 20 && kind != 21) {
                switch (kind) {
                    case KIND_WORM: {
                        // Action 14 sinks by its velocity straight through moveWithCollision,
                        // without gravity or the unit sweep.
                        if (action == 14) {
                            moveWithCollision(posX, posY + velY);
                            break;
                        }
                        // From frame 6 of action 18, and for all of action 20, a blast of row 13
                        // or 24 is cast 15 px above the feet on every tick.
                        if (action == 18 && animFrame >= 6 || action == 20) {
                            int effect = 13;
                            if (action == 20) {
                                effect = 24;
                            }
                            castAbility(posX >> 16, (posY >> 16) - 15, effect);
                        }
                        // Only these airborne or moving actions get gravity and the sweep;
                        // grounded actions move through walk and tryMove instead.
                        if (action != 7 && action != 11 && action != 25 && action != 12 && action != 23
                                && action != 10 && action != 18 && action != 20 && action != 15) {
                            break;
                        }
                        moveForward();
                        int[] hitSide = new int[1];
                        Sprite hitUnit = sweepForUnit(hitSide);
                        // Action 18 still moves through the sweep but ignores the unit it runs
                        // into.
                        if (action != 18 && hitUnit != null) {
                            onCollision(hitUnit, hitSide[0]);
                        }
                        break;
                    }
                    case KIND_SHOT: {
                        // Below bottomLimit a shot only sinks by its velocity, which updateMissile
                        // has set to 2 px per tick downward.
                        if (posY >> 16 > LevelScreen.bottomLimit) {
                            moveTo(posX, posY + velY);
                            facing = 6;
                            break;
                        }
                        if (direction == 5) {
                            // The direction-5 shot first waits 12 ticks, stepping sweepIndex
                            // through 0, 1 and 2.
                            if (GameEngine.waitCounter < 12) {
                                GameEngine.sweepIndex = GameEngine.waitCounter / 4;
                                GameEngine.waitCounter++;
                                break;
                            }
                            int angle;
                            // Negative angles are turned into 0 to 359: -30 becomes 330.
                            if ((angle = GameEngine.angleOf(velX >> 16, velY >> 16)) < 0) {
                                angle = 360 - Math.abs(angle);
                            }
                            // One carve step per 3 px of speed, each 3 px along the flight angle;
                            // sin and cos are used as 16.16 fractions throughout this class.
                            int steps = GameEngine.distanceOf(velX >> 16, velY >> 16) / 3;
                            int x = posX;
                            int y = posY;
                            int stepX = 3 * GameEngine.cos(angle);
                            int stepY = 3 * GameEngine.sin(angle);
                            // carve the terrain along the flight line and throw up debris
                            for (int step = 0; step < steps; step++) {
                                // Only cells that are already solid are carved, with radius
                                // weaponStats[5][2].
                                if (LevelScreen.getCollisionBit(x >> 16, y >> 16) != 0) {
                                    LevelScreen.carveCircle(x >> 16, y >> 16, GameEngine.weaponStats[5][2]);
                                    // About one carved cell in four throws debris, offset up or
                                    // down at random by weaponStats[5][2] pixels.
                                    if (GameEngine.randomInt(4) == 0) {
                                        int offsetY;
                                        if (GameEngine.randomInt(2) % 2 == 0) {
                                            offsetY = GameEngine.weaponStats[5][2] << 16;
                                        } else {
                                            offsetY = -(GameEngine.weaponStats[5][2] << 16);
                                        }
                                        Sprite debris;
                                        (debris = LevelScreen.allocSprite(5)).initAt(5, x, y + offsetY);
                                        debris.setSheet(3);
                                        debris.setAnimState(15);
                                        debris.flags &= ~0x40;
                                        debris.startTime = GameEngine.gameTime;
                                    }
                                }
                                x += stepX;
                                y += stepY;
                            }
                        }
                        moveForward();
                        if (kind == KIND_SHOT) {
                            // Adds the horizontal acceleration for this direction each tick,
                            // scaled by wind.
                            velX += (int) ((long) GameEngine.weaponStats[direction][5] * GameEngine.wind >> 16);
                        }
                        // homing towards the camera target
                        if (direction == 17 && GameCanvas.elapsedTime() - startTime >= 500L) {
                            // The pull is a 1 px per tick step toward the cursor: delta * 65536 /
                            // distance scales the offset to length 1.0 in 16.16.
                            long scaleX = 65536L;
                            long scaleY = 65536L;
                            int distance = GameEngine.distanceOf(posX - (cursorX << 16), posY - (cursorY << 16));
                            long pullX = scaleX * ((cursorX << 16) - posX) / distance;
                            long pullY = scaleY * ((cursorY << 16) - posY) / distance;
                            velX = (int) (velX + pullX);
                            velY = (int) (velY + pullY);
                            int maxSpeed = GameEngine.projectileSpeed(29);
                            int rawVelX = velX;
                            int rawVelY = velY;
                            // When |velX| exceeds the limit it is clamped and velY scaled by the
                            // same ratio, otherwise the same is done for velY: velX 12 and velY 6
                            // px with an 8 px limit become 8 and 4 px.
                            if (Math.abs(rawVelX) > maxSpeed) {
                                velX = Math.abs(velX) / velX * maxSpeed;
                                velY = (int) (((long) (int) ((long) velX * velY >> 16) << 16) / rawVelX);
                            } else if (Math.abs(rawVelY) > maxSpeed) {
                                velY = Math.abs(velY) / velY * maxSpeed;
                                velX = (int) (((long) (int) ((long) velY * velX >> 16) << 16) / rawVelY);
                            }
                        }
                        int[] hitSide = new int[1];
                        Sprite hitUnit;
                        if ((hitUnit = sweepForUnit(hitSide)) != null) {
                            // The direction-5 shot does not stop at sprites: it marks a unit, kind
                            // 29 or barrel as passed, applies onCollision once and carries on by a
                            // full velocity step.
                            if (direction == 5) {
                                if (hitUnit.kind == KIND_WORM || hitUnit.kind == 29 || hitUnit.kind == KIND_BARREL) {
                                    if (direction == 5) {
                                        hitUnit.selected = true;
                                    }
                                    onCollision(hitUnit, hitSide[0]);
                                }
                                moveTo(posX + velX, posY + velY);
                                break;
                            }
                            onCollision(hitUnit, hitSide[0]);
                        }
                        break;
                    }
                    case KIND_ZEPPELIN:
                    case KIND_TURRET:
                    case KIND_MINE:
                    case KIND_EXPLOD:
                    case KIND_CANNON: {
                        moveForward();
                        int[] hitSide = new int[1];
                        Sprite hitUnit;
                        // These kinds ignore contact with sprites whose direction is 5.
                        if ((hitUnit = sweepForUnit(hitSide)) != null && hitUnit.direction != 5) {
                            onCollision(hitUnit, hitSide[0]);
                        }
                        break;
                    }
                    case KIND_BARREL:
                    case 29: {
                        moveForward();
                        break;
                    }
                    default:
                        break;
                }
            }
            // The animation advances after movement and before the per-kind logic, so isAnimDone
            // below sees this tick's frame.
            advanceFrame();
            switch (kind) {
                case KIND_WORM: {
                    // Flag 0x400 requests a one-off ground check: with no ground below, the unit
                    // starts falling (7, or 23 when attributes[14] is set); the flag is cleared
                    // either way.
                    if ((flags & 0x400) != 0 && action != 18 && action != 20) {
                        if (!canOccupy(posX, posY + FP) && action != 11 && action != 25) {
                            if (attributes[14] == 0) {
                                applyState((byte) 7);
                            } else {
                                applyState((byte) 23);
                            }
                        }
                        flags &= ~0x400;
                    }
                    // The AI runs only for the current player sprite at activeIndex, with
                    // attributes[12] 0, in phase 2.
                    if (this == GameEngine.player && index == GameEngine.activeIndex && attributes[12] == 0) {
                        if (GameEngine.phase == 2) {
                            // attributes[0] holds the planner state: 32 start, 33 scan weapons, 34
                            // commit, 35 turn the aim, 36 charge, 37 end the turn, 38 follow a
                            // route, 39 place order 23 (see applyState(byte, byte)).
                            switch (attributes[0]) {
                                case 33: {
                                    if (aiStage == 0) {
                                        // gather candidate positions for the AI turn
                                        int startX = posX;
                                        int startY = posY;
                                        maxDropRows = 0;
                                        visitedCount = 0;
                                        commandCount = 0;
                                        pointsSinceWaypoint = 0;
                                        candidateCount = 0;
                                        encodedCount = 0;
                                        // candidateTable uses a stride of 3 per candidate, so 384
                                        // entries hold 128 candidates.
                                        for (int i = 0; i < 384; i++) {
                                            candidateTable[i] = 0;
                                        }
                                        for (int i = 0; i < 10240; i++) {
                                            routeRecords[i] = 0;
                                        }
                                        // The flood runs only when the unit stands on ground and
                                        // is not moving on both axes. Its first candidate is the
                                        // current cell with an empty route, which startPath treats
                                        // as staying put.
                                        if (!isLinked() && (attributes[0] == 33 || action == 1 || action == 35)
                                                && canOccupy(startX, startY + FP)) {
                                            addWaypoint(startX >> 16, startY >> 16);
                                            // The starting cost bounds the flood: plotPath only
                                            // walks into cells whose hazard cost does not exceed
                                            // the cost it arrived with.
                                            int cost = computeCost(startX, startY);
                                            plotPath(startX, startY, 1, cost, false);
                                            plotPath(startX, startY, -1, cost, false);
                                        }
                                        aiStage++;
                                        break;
                                    }
                                    // One weapon slot is scored every fourth frame, spreading the
                                    // planner's work over many ticks.
                                    if (GameEngine.frameCount % 4 == 0) {
                                        if (aiStage - 1 < 30) {
                                            byte weapon = (byte) (aiStage - 1);
                                            // lockedWeapon -1 allows any weapon. Otherwise only the
                                            // weapon chosen earlier (set in state 34 below) is
                                            // evaluated. The weaponStock row selected by
                                            // attributes[3] must also be nonzero for the slot.
                                            if ((lockedWeapon == -1 || lockedWeapon == weapon)
                                                    && GameEngine.weaponStock[attributes[3]][weapon] != 0) {
                                                switch (weapon) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4: {
                                                        // ballistic weapons: try launch powers from every candidate position
                                                        int minPower = 32768;
                                                        int maxPower = 196608;
                                                        int powerStep = 32768;
                                                        if (weapon == 1 || weapon == 2 || weapon == 4 || weapon == 3) {
                                                            minPower = 196608;
                                                            maxPower = 196608;
                                                        }
                                                        int tileType = shotRow(weapon);
                                                        int width = GameEngine.weaponStats[tileType][0];
                                                        int height = GameEngine.weaponStats[tileType][1];
                                                        int stepLimit = GameEngine.weaponStats[tileType][3];
                                                        int mustHit = GameEngine.weaponStats[tileType][6] == 1 ? 1 : 0;
                                                        // Per-tick horizontal acceleration scales weaponStats
                                                        // column 5 by wind. Vertical acceleration is
                                                        // half of column 4 times this sprite's mass, all in
                                                        // 16.16.
                                                        int accelX = (int) ((long) GameEngine.wind * GameEngine.weaponStats[tileType][5] >> 16);
                                                        int gravityBase = (int) (32768L * GameEngine.weaponStats[tileType][4] >> 16);
                                                        int accelY = (int) ((long) mass * gravityBase >> 16);
                                                        Path best = bestPath;
                                                        int found = 0;
                                                        for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                            Sprite target;
                                                            if (LevelScreen.activeFlags[slot] == 1 && (target = LevelScreen.sprites[slot]) != null
                                                                    && target.kind == KIND_WORM
                                                                    && isDifferent(target.attributes[3], attributes[3])
                                                                    && !target.isDisabled()) {
                                                                int enemyX = target.posX;
                                                                int enemyY = target.getBaseY();
                                                                for (int candidate = 0; candidate < candidateCount; candidate++) {
                                                                    int fromX = candidateTable[candidate * 3] << 16;
                                                                    // Shots start 12 px above the candidate cell (786432
                                                                    // is 12 << 16), the same height executeOrder fires
                                                                    // from.
                                                                    int fromY = (candidateTable[candidate * 3 + 1] << 16) - 786432;
                                                                    for (int power = minPower; power <= maxPower; power += powerStep) {
                                                                        // Solving x = v * t + a * t(t + 1) / 2 for v gives
                                                                        // the launch velocity that reaches the enemy in
                                                                        // ticks steps under the per-tick acceleration; for
                                                                        // 20 ticks the triangle is 210, and an enemy 120 px
                                                                        // away with no wind needs 6 px per tick.
                                                                        int ticks = power * 20 >> 16;
                                                                        int triangle = ticks * (ticks + 1) / 2;
                                                                        int launchX = (enemyX - fromX - accelX * triangle) / ticks;
                                                                        int launchY = (enemyY - fromY - accelY * triangle) / ticks;
                                                                        Path path;
                                                                        (path = new Path()).dx = launchX;
                                                                        path.dy = launchY;
                                                                        GameEngine.scratch[0] = path.dx;
                                                                        GameEngine.scratch[1] = path.dy;
                                                                        int speed = GameEngine.vectorLength(GameEngine.scratch);
                                                                        int turn;
                                                                        int angle;
                                                                        int sign;
                                                                        // Results of 32768 and above give sign -1, lower
                                                                        // ones sign 1; either way angle is doubled into the
                                                                        // scale of values[5], where 65536 is 180 degrees.
                                                                        if ((turn = GameEngine.atan2Index(GameEngine.scratch[0], -GameEngine.scratch[1])) >= 32768) {
                                                                            angle = turn - 32768 << 1;
                                                                            sign = -1;
                                                                        } else {
                                                                            angle = 32768 - turn << 1;
                                                                            sign = 1;
                                                                        }
                                                                        int degrees = angle * 180 >> 16;
                                                                        // cost is the launch speed as a 16.16 percentage of
                                                                        // the weapon's own speed. Half the weapon speed
                                                                        // gives 50 << 16, and the check below keeps only 5% to 100%
                                                                        // (327680 to 6553600).
                                                                        int cost = (int) (((long) (speed * 100) << 16)
                                                                                / GameEngine.projectileSpeed(weapon));
                                                                        // The velocity is rebuilt from the whole-degree
                                                                        // angle and the speed, so the simulation flies the
                                                                        // shot that executeOrder would fire for that aim.
                                                                        int dirX = sign * GameEngine.cos(degrees);
                                                                        int dirY = GameEngine.sin(degrees);
                                                                        path.sign = sign;
                                                                        path.angle = angle;
                                                                        path.speedPercent = cost;
                                                                        path.dx = (int) ((long) dirX * speed >> 16);
                                                                        path.dy = (int) ((long) dirY * speed >> 16);
                                                                        Path result;
                                                                        trace: {
                                                                            int pathCost;
                                                                            if ((pathCost = path.speedPercent) >= 327680 && pathCost <= 6553600) {
                                                                                int launchDegrees;
                                                                                int cos = GameEngine.cos(launchDegrees = path.angle * 180 >> 16);
                                                                                int sin = GameEngine.sin(launchDegrees);
                                                                                // The muzzle offset starts the simulated flight
                                                                                // where executeOrder spawns the shot, 10 px along
                                                                                // the aim for these weapons.
                                                                                int offset = getMuzzleOffset(weapon);
                                                                                int offsetX = path.sign
                                                                                        * (int) ((long) offset * cos >> 16);
                                                                                int offsetY = (int) ((long) offset * sin >> 16);
                                                                                int muzzleX = fromX + offsetX;
                                                                                int muzzleY = fromY + offsetY;
                                                                                int velocityX = path.dx;
                                                                                int velocityY = path.dy;
                                                                                int probeSize = 4;
                                                                                // Weapons 1 to 3 test a larger diamond, half size 8
                                                                                // px instead of 2.
                                                                                if (weapon == 1 || weapon == 2 || weapon == 3) {
                                                                                    probeSize = 16;
                                                                                }
                                                                                int hitX = 0;
                                                                                int hitY = 0;
                                                                                int hit = 0;
                                                                                int[] pos;
                                                                                (pos = new int[2])[0] = muzzleX;
                                                                                pos[1] = muzzleY;
                                                                                int step;
                                                                                // simulate the flight until it hits terrain
                                                                                for (step = 0; step <= ticks && hit == 0; step++) {
                                                                                    int nextX = pos[0] + velocityX;
                                                                                    int nextY = pos[1] + velocityY;
                                                                                    int prevX = pos[0];
                                                                                    int prevY = pos[1];
                                                                                    // Each step is sampled about every 6 px plus its end
                                                                                    // point: a 14 px step gives 3 intervals and tests at
                                                                                    // 0, 1/3, 2/3 and the end.
                                                                                    int samples = (Math.abs(nextX - pos[0])
                                                                                            + Math.abs(nextY - pos[1]) >> 16) / 6 + 1;
                                                                                    int sample = 0;
                                                                                    int collided;
                                                                                    while (true) {
                                                                                        if (sample > samples) {
                                                                                            collided = 0;
                                                                                            break;
                                                                                        }
                                                                                        pos[0] = (nextX - prevX) * sample / samples + prevX;
                                                                                        pos[1] = (nextY - prevY) * sample / samples + prevY;
                                                                                        if (LevelScreen.isDiamondBlocked(pos[0] >> 16, pos[1] >> 16, probeSize / 2,
                                                                                                probeSize / 2)) {
                                                                                            collided = 1;
                                                                                            break;
                                                                                        }
                                                                                        sample++;
                                                                                    }
                                                                                    hit = collided;
                                                                                    hitX = pos[0] >> 16;
                                                                                    hitY = pos[1] >> 16;
                                                                                    velocityX += accelX;
                                                                                    velocityY += accelY;
                                                                                    // While hasCeiling is set, any flight reaching y <=
                                                                                    // 16 px rejects the whole plan, not just this step.
                                                                                    if (LevelScreen.hasCeiling && hitY <= 16) {
                                                                                        result = null;
                                                                                        break trace;
                                                                                    }
                                                                                }
                                                                                // When weaponStats column 6 is not 1 the flight must
                                                                                // hit terrain within the simulated ticks; when it is
                                                                                // 1 the path is accepted if it stays clear or hits
                                                                                // only within the last two ticks.
                                                                                if (step > 0 && (hit != 0 || mustHit != 0) && (hit
                                                                                        == 0 || mustHit == 0 || step >= ticks - 2)) {
                                                                                    path.weapon = weapon;
                                                                                    path.enemyDamage = 0;
                                                                                    path.friendlyDamage = 0;
                                                                                    path.mode = 0;
                                                                                    path.startX = fromX;
                                                                                    path.startY = fromY;
                                                                                    path.enemyX = enemyX;
                                                                                    path.enemyY = enemyY;
                                                                                    // The impact point, or the last simulated position
                                                                                    // when nothing was hit, becomes the blast centre
                                                                                    // that scoreNeighbors scores.
                                                                                    path.targetX = hitX << 16;
                                                                                    path.targetY = hitY << 16;
                                                                                    path.speedPercent = pathCost;
                                                                                    path.blastRadius = stepLimit << 16;
                                                                                    path.edgeDamage = width;
                                                                                    path.centerDamage = height;
                                                                                    scoreNeighbors(path, false);
                                                                                    result = path;
                                                                                } else {
                                                                                    result = null;
                                                                                }
                                                                            } else {
                                                                                result = null;
                                                                            }
                                                                        }
                                                                        if (result != null) {
                                                                            // candidate records which position the shot is
                                                                            // fired from, for startPath.
                                                                            result.candidate = candidate;
                                                                            if (found == 0 || best.compareTo(result) < 0) {
                                                                                found = 1;
                                                                                best = result;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (best != null) {
                                                            bestPath = best;
                                                        }
                                                        break;
                                                    }
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                    case 8: {
                                                        // straight-line weapons
                                                        int tileType = shotRow(weapon);
                                                        int width = GameEngine.weaponStats[tileType][0];
                                                        int height = GameEngine.weaponStats[tileType][1];
                                                        Path best = bestPath;
                                                        // Sprites are stamped into the collision map so
                                                        // straight shots stop on them. They must be cleared
                                                        // again by clearSolidSprites, after the loop.
                                                        LevelScreen.stampSolidSprites();
                                                        for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                            Sprite target;
                                                            if (LevelScreen.activeFlags[slot] == 1 && (target = LevelScreen.sprites[slot]) != null
                                                                    && target.kind == KIND_WORM
                                                                    && isDifferent(target.attributes[3], attributes[3])
                                                                    && !target.isDisabled()) {
                                                                int enemyX = target.posX;
                                                                int enemyY = target.getBaseY();
                                                                for (int candidate = 0; candidate < candidateCount; candidate++) {
                                                                    int fromX = candidateTable[candidate * 3] << 16;
                                                                    int fromY = (candidateTable[candidate * 3 + 1] << 16) - 786432;
                                                                    int hitX = 0;
                                                                    int hitY = 0;
                                                                    int deltaX = enemyX - fromX;
                                                                    int deltaY = enemyY - fromY;
                                                                    Path path;
                                                                    (path = new Path()).dx = deltaX;
                                                                    path.dy = deltaY;
                                                                    GameEngine.scratch[0] = path.dx;
                                                                    GameEngine.scratch[1] = path.dy;
                                                                    GameEngine.vectorLength(GameEngine.scratch);
                                                                    int turn;
                                                                    int angle;
                                                                    int sign;
                                                                    if ((turn = GameEngine.atan2Index(GameEngine.scratch[0], -GameEngine.scratch[1])) >= 32768) {
                                                                        angle = turn - 32768 << 1;
                                                                        sign = -1;
                                                                    } else {
                                                                        angle = 32768 - turn << 1;
                                                                        sign = 1;
                                                                    }
                                                                    path.angle = angle;
                                                                    path.sign = sign;
                                                                    GameEngine.scratch[0] = deltaX;
                                                                    GameEngine.scratch[1] = deltaY;
                                                                    int distance = GameEngine.vectorLength(GameEngine.scratch);
                                                                    // Straight shots are considered only for enemies
                                                                    // within 960 px (62914560 is 960 << 16).
                                                                    int range = 62914560;
                                                                    Path result;
                                                                    if (distance <= range) {
                                                                        int x = fromX;
                                                                        int y = fromY;
                                                                        int degrees = path.angle * 180 >> 16;
                                                                        int speed = GameEngine.projectileSpeed(weapon);
                                                                        int cos = GameEngine.cos(degrees);
                                                                        int sin = GameEngine.sin(degrees);
                                                                        int stepX = path.sign * (int) ((long) speed * cos >> 16);
                                                                        int stepY = (int) ((long) speed * sin >> 16);
                                                                        path.dx = stepX;
                                                                        path.dy = stepY;
                                                                        int travelled;
                                                                        // The trace moves one projectile step per iteration
                                                                        // but adds FP to travelled, so at most 961 steps are
                                                                        // tried whatever the speed; travelled stays 0 only
                                                                        // when the very first cell is blocked.
                                                                        for (travelled = 0; travelled <= range; travelled += FP) {
                                                                            hitX = x >> 16;
                                                                            hitY = y >> 16;
                                                                            if (LevelScreen.isDiamondBlocked(hitX, hitY, 2, 2)) {
                                                                                break;
                                                                            }
                                                                            x += stepX;
                                                                            y += stepY;
                                                                        }
                                                                        if (travelled <= 0) {
                                                                            result = null;
                                                                        } else {
                                                                            path.weapon = weapon;
                                                                            path.enemyDamage = 0;
                                                                            path.friendlyDamage = 0;
                                                                            // mode 1 marks a straight shot, 0 a ballistic one
                                                                            // and 3 an area weapon; planner state 34 commits any
                                                                            // plan whose mode is not -1.
                                                                            path.mode = 1;
                                                                            path.startX = fromX;
                                                                            path.startY = fromY;
                                                                            path.enemyX = enemyX;
                                                                            path.enemyY = enemyY;
                                                                            path.targetX = hitX << 16;
                                                                            path.targetY = hitY << 16;
                                                                            path.blastRadius = GameEngine.weaponStats[shotRow(weapon)][3] << 16;
                                                                            path.edgeDamage = width;
                                                                            path.centerDamage = height;
                                                                            scoreNeighbors(path, false);
                                                                            result = path;
                                                                        }
                                                                    } else {
                                                                        result = null;
                                                                    }
                                                                    if (result != null) {
                                                                        result.candidate = candidate;
                                                                        if (best == null || best.compareTo(result) < 0) {
                                                                            best = result;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        LevelScreen.clearSolidSprites();
                                                        bestPath = best;
                                                        break;
                                                    }
                                                    case 10:
                                                    case 11:
                                                    case 14:
                                                    case 22: {
                                                        // area weapons: weigh enemy damage against friendly damage
                                                        int tileType = shotRow(weapon);
                                                        int width = GameEngine.weaponStats[tileType][0];
                                                        int height = GameEngine.weaponStats[tileType][1];
                                                        Path best = bestPath;
                                                        for (int candidate = 0; candidate < candidateCount; candidate++) {
                                                            int fromX = candidateTable[candidate * 3] << 16;
                                                            // Area weapons are scored from the candidate cell
                                                            // itself, once per facing, with no flight.
                                                            int fromY = candidateTable[candidate * 3 + 1] << 16;
                                                            for (int side = -1; side <= 1; side += 2) {
                                                                Path path;
                                                                (path = new Path()).weapon = weapon;
                                                                path.enemyDamage = 0;
                                                                path.friendlyDamage = 0;
                                                                path.mode = 3;
                                                                path.startX = fromX;
                                                                path.startY = fromY;
                                                                path.sign = side;
                                                                path.edgeDamage = width;
                                                                path.centerDamage = height;
                                                                int areaX = path.startX >> 16;
                                                                int areaY = path.startY >> 16;
                                                                int areaWidth = 0;
                                                                int areaHeight = 0;
                                                                switch (path.weapon) {
                                                                    case 10: {
                                                                        int rise;
                                                                        // rise is the same launch speed that action 18 gives
                                                                        // in its tick handling. lift = rise*(rise+1)/2 is the height
                                                                        // that speed climbs, used as the area's height above
                                                                        // the start.
                                                                        int lift = (int) ((long) (rise = -(int) (458752L
                                                                                * GameEngine.cos(90) >> 16)) * (rise + FP)
                                                                                >> 16) / 2;
                                                                        areaY = path.startY - lift >> 16;
                                                                        // The width takes the sign of the side, so a
                                                                        // left-facing area starts out negative and is
                                                                        // normalized below.
                                                                        areaWidth = path.sign * GameEngine.weaponStats[13][3];
                                                                        areaHeight = lift >> 16;
                                                                        break;
                                                                    }
                                                                    case 11:
                                                                        areaX = (path.startX >> 16) + (path.sign << 2);
                                                                        if (path.sign == -1) {
                                                                            areaX -= GameEngine.weaponStats[23][3];
                                                                        }
                                                                        areaWidth = GameEngine.weaponStats[23][3];
                                                                        areaHeight = GameEngine.weaponStats[23][3];
                                                                        path.angle = 32768;
                                                                        break;
                                                                    case 14:
                                                                        areaX = (path.startX >> 16) + (path.sign << 2);
                                                                        if (path.sign == -1) {
                                                                            areaX -= GameEngine.weaponStats[22][3];
                                                                        }
                                                                        areaWidth = GameEngine.weaponStats[22][3];
                                                                        areaHeight = GameEngine.weaponStats[22][3];
                                                                        path.angle = 36044;
                                                                        break;
                                                                    case 22:
                                                                        areaX = (path.startX >> 16) + (path.sign << 1);
                                                                        areaY = (path.startY >> 16) - 25;
                                                                        if (path.sign == -1) {
                                                                            areaX -= 14;
                                                                        }
                                                                        areaWidth = 14;
                                                                        areaHeight = 25;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                // A negative width from a left-facing area becomes a
                                                                // positive box: x 100 and width -20 become x 80 and
                                                                // width 20.
                                                                if (areaWidth < 0) {
                                                                    areaX += areaWidth;
                                                                    areaWidth = -areaWidth;
                                                                }
                                                                int damage = path.centerDamage;
                                                                int friendlyDamage = 0;
                                                                int enemyDamage = 0;
                                                                for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                                    Sprite other;
                                                                    if (LevelScreen.activeFlags[slot] == 1 && (other = LevelScreen.sprites[slot]) != null
                                                                            && other.kind == KIND_WORM && !other.isDisabled()
                                                                            && other != this) {
                                                                        int inArea = 0;
                                                                        // Weapons 11 and 14 use a circle of radius areaWidth
                                                                        // around the start point; the others test the area
                                                                        // rectangle against each unit's box.
                                                                        if (path.weapon != 14 && path.weapon != 11) {
                                                                            if (GameEngine.rectsOverlap(areaX, areaY, areaWidth, areaHeight,
                                                                                    (other.posX >> 16) + other.bounds[0],
                                                                                    (other.posY >> 16) + other.bounds[1],
                                                                                    other.bounds[2] - other.bounds[0],
                                                                                    other.bounds[3] - other.bounds[1])) {
                                                                                inArea = 1;
                                                                            }
                                                                        } else {
                                                                            GameEngine.scratch[0] = other.posX - path.startX;
                                                                            GameEngine.scratch[1] = other.getBaseY() - path.startY;
                                                                            if (GameEngine.vectorLength(GameEngine.scratch) >> 16 < areaWidth) {
                                                                                inArea = 1;
                                                                            }
                                                                        }
                                                                        if (inArea != 0) {
                                                                            // Team mates by isDifferent count five times the
                                                                            // damage against the plan; the acting unit itself is
                                                                            // skipped above.
                                                                            if (!isDifferent(attributes[3], other.attributes[3])) {
                                                                                friendlyDamage += damage * 5;
                                                                            } else {
                                                                                enemyDamage += damage;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                path.enemyDamage = enemyDamage;
                                                                path.friendlyDamage = friendlyDamage;
                                                                if (path.enemyDamage <= 0) {
                                                                    path = null;
                                                                }
                                                                if (path != null) {
                                                                    path.candidate = candidate;
                                                                    if (best == null || best.compareTo(path) < 0) {
                                                                        best = path;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (best != null) {
                                                            bestPath = best;
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                // drop plans that hurt allies too much
                                                if (bestPath != null && bestPath.friendlyDamage > 3 * bestPath.enemyDamage / 4) {
                                                    bestPath = null;
                                                }
                                            }
                                        }
                                        // advance to the next weapon slot the AI evaluates
                                        int next = aiStage;
                                        while (true) {
                                            int stage;
                                            if (next < 30) {
                                                // Only slots 0, 1, 5 to 8, 10, 11, 14, 19 and 22 are
                                                // scored, and past 29 the stage becomes 31. After
                                                // slot 1 (aiStage 2) the walk skips 2 to 4 and sets
                                                // aiStage 6, so slot 5 is scored next.
                                                switch (next) {
                                                    case 0:
                                                    case 1:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                    case 8:
                                                    case 10:
                                                    case 11:
                                                    case 14:
                                                    case 19:
                                                    case 22:
                                                        stage = next;
                                                        break;
                                                    default:
                                                        next++;
                                                        continue;
                                                }
                                            } else {
                                                stage = 30;
                                            }
                                            aiStage = 1 + stage;
                                            break;
                                        }
                                    }
                                    if (aiStage >= 30) {
                                        if (bestPath != null) {
                                            // startPath walks to the candidate the shot was
                                            // planned from and then enters planner state 34.
                                            startPath(bestPath.candidate, (byte) 34);
                                            break;
                                        }
                                        // no shot found: move towards the candidate closest to an enemy
                                        int nearest = 0;
                                        int nearestDist = -1;
                                        for (int candidate = 0; candidate < candidateCount; candidate++) {
                                            short candidateX = candidateTable[candidate * 3];
                                            short candidateY = candidateTable[candidate * 3 + 1];
                                            for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                Sprite other;
                                                int dist;
                                                // Distance is the Manhattan pixel distance between
                                                // each enemy unit and the candidate; the first enemy
                                                // found sets the starting value.
                                                if (LevelScreen.activeFlags[slot] == 1 && (other = LevelScreen.sprites[slot]) != null && other.kind == KIND_WORM
                                                        && isDifferent(other.attributes[3], attributes[3]) && !other.isDisabled()
                                                        && ((dist = Math.abs((other.posX >> 16) - candidateX)
                                                        + Math.abs((other.posY >> 16) - candidateY)) < nearestDist || nearestDist == -1)) {
                                                    nearestDist = dist;
                                                    nearest = candidate;
                                                }
                                            }
                                        }
                                        // When the closest cell is the unit's own and no weapon is
                                        // locked, findTarget may place order 23 near an enemy
                                        // instead; otherwise the unit walks to that cell and then
                                        // ends its turn (37).
                                        if (nearest == 0 && lockedWeapon == -1 && findTarget()) {
                                            break;
                                        }
                                        startPath(nearest, (byte) 37);
                                    }
                                    break;
                                }
                                case 34:
                                    if (bestPath != null && bestPath.mode != -1) {
                                        attributes[16] = bestPath.weapon;
                                        // Fuse weapons start at 3 seconds; attributes[31] = 40 on
                                        // the player is the same value pollKeys writes when the
                                        // fuse changes.
                                        if (GameEngine.hasFuse(attributes[16])) {
                                            GameEngine.fuseSeconds = 3;
                                            if (GameEngine.player != null) {
                                                GameEngine.player.attributes[31] = 40;
                                            }
                                        }
                                        // Remembers the weapon so later searches are limited to it
                                        // (the lockedWeapon test above).
                                        lockedWeapon = attributes[16];
                                        if (bestPath.weapon == 11) {
                                            // Weapon 11's planned angle is stored straight into
                                            // the aim.
                                            values[5] = bestPath.angle;
                                        }
                                        setState((byte) 35);
                                        break;
                                    }
                                    setState((byte) 37);
                                    break;
                                case 35:
                                    // turn the aim towards the planned angle
                                    setFacing(bestPath.sign);
                                    // 1092 is about 3 degrees (1092 * 180 / 65536), so the aim
                                    // turns 3 degrees per tick and snaps to the plan once within
                                    // one step.
                                    if (Math.abs(bestPath.angle - values[5]) < 1092) {
                                        values[5] = bestPath.angle;
                                        setState((byte) 36);
                                        // Weapons 7 and 8 fire through the repeat action 5 instead
                                        // of the charge action that planner state 36 entered.
                                        if (attributes[16] != 7 && attributes[16] != 8) {
                                            break;
                                        }
                                        applyState((byte) 5);
                                        break;
                                    }
                                    if (values[5] < bestPath.angle) {
                                        values[5] += 1092;
                                        break;
                                    }
                                    if (values[5] > bestPath.angle) {
                                        values[5] -= 1092;
                                    }
                                    break;
                                case 36:
                                    // Only the whole parts of the costs are compared. shotPower is
                                    // static and shared by all sprites.
                                    if (shotPower >> 16 >= bestPath.speedPercent >> 16) {
                                        // Setting 0x20 makes processCommands fire on this same
                                        // tick, because the action switch below runs after this
                                        // block.
                                        inputFlags |= 0x20;
                                        shotPower = bestPath.speedPercent;
                                    }
                                    break;
                                case 37:
                                    // startTime was stamped on entering planner state 37, so the
                                    // unit waits 2.5 s before its turn is closed.
                                    if (GameCanvas.elapsedTime() - startTime >= 2500L) {
                                        GameEngine.inputOpen = false;
                                        GameEngine.shotsFired++;
                                        GameEngine.playSound(5);
                                        applyState((byte) 0);
                                    }
                                    break;
                                case 38:
                                    // The route follower rebuilds inputFlags every tick and
                                    // applyInput then acts on them as if keys were held; routes
                                    // are followed only while idle, walking or aiming.
                                    inputFlags = 0;
                                    if (action != 1 && action != 2 && action != 3) {
                                        break;
                                    }
                                    // When the current step ends, the next record is loaded and
                                    // started in the same tick; with no usable record the planner
                                    // resumes the saved state or gives up.
                                    if (!updateTurn()) {
                                        if (loadNextWaypoint()) {
                                            updateTurn();
                                        } else {
                                            inputFlags = 0;
                                            if (!reachedTarget) {
                                                if (planAttempts < 1) {
                                                    setState((byte) 33);
                                                    applyState((byte) 1);
                                                    break;
                                                }
                                                setState((byte) 37);
                                                break;
                                            }
                                            // Reaching the route end resumes the state passed to
                                            // startPath (34 or 37).
                                            setState(attributes[1]);
                                        }
                                    }
                                    // stallCount above 8 forces the end of the turn even when moving.
                                    if (stallCount > 8) {
                                        setState((byte) 37);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    applyInput();
                    byte previousAction = action;
                    // attributes[28] counts down during phase 2 while render shows the marker;
                    // applyInput zeroes it on any input.
                    if (GameEngine.phase == 2 && attributes[28] > 0) {
                        attributes[28]--;
                    }
                    switch (action) {
                        case 0:
                            // Action 0 is a transition: canOccupy below the feet means ground, so
                            // within this tick the unit either starts falling or becomes idle.
                            if (!canOccupy(posX, posY + FP) && (flags & 0x8000) == 0) {
                                applyState((byte) 7);
                                break;
                            }
                            applyState((byte) 1);
                            break;
                        case 1:
                            updateIdle();
                            break;
                        case 2:
                            if ((inputFlags & 1) == 0 && (inputFlags & 2) == 0) {
                                applyState((byte) 0);
                                break;
                            }
                            // The walk animation runs only while a left or right bit is held.
                            startAnim(8);
                            break;
                        case 3:
                        case 35:
                            // The aim pose is not updated while input is open (unless flag 0x8000 is
                            // set), nor for weapons 15, 14, 22, 11, 20 and 21.
                            if (GameEngine.inputOpen && (flags & 0x8000) == 0 || attributes[16] == 15 || attributes[16] == 14
                                    || attributes[16] == 22 || attributes[16] == 11 || attributes[16] == 20 || attributes[16] == 21) {
                                break;
                            }
                            updateAimPose();
                            break;
                        case 4:
                        case 36:
                            processCommands();
                            break;
                        case 5:
                            updateTimer();
                            break;
                        case 7:
                            if (!canOccupy(posX, posY + FP) && (flags & 0x8000) == 0) {
                                // The fall animation 24 plays once, then 25 holds until landing.
                                if (animId == 24 && isAnimDone()) {
                                    setAnimState(25);
                                }
                                break;
                            }
                            applyState((byte) 8);
                            break;
                        case 8:
                            if (isAnimDone()) {
                                switch (animId) {
                                    // Soft landings (21, 23) return to idle; the hard landings 26
                                    // and 39 switch to 21 and apply the fall damage computed on
                                    // entry, with stat 9.
                                    case 21:
                                    case 23:
                                        applyState((byte) 1);
                                        break;
                                    case 26:
                                    case 39:
                                        setAnimState(21);
                                        if (charge != 0) {
                                            addDamage(9, charge);
                                            attributes[21] = 1;
                                            GameEngine.showMessage(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 9:
                            if (isAnimDone()) {
                                // attributes[7], set in applyInput, picks the jump: 1 launches
                                // against the facing at 9 px per tick with the 85 degree values, 0
                                // along the facing at 6 px with 65 degrees. traceHighJump and
                                // traceLowJump use the same constants to predict these arcs.
                                if (attributes[7] == 1) {
                                    startAnim(11);
                                    velX = -attributes[5] * (int) (589824L * GameEngine.sin(85) >> 16);
                                    velY -= (int) (589824L * GameEngine.cos(85) >> 16);
                                } else {
                                    startAnim(4);
                                    velX = attributes[5] * (int) (393216L * GameEngine.sin(65) >> 16);
                                    velY -= (int) (393216L * GameEngine.cos(65) >> 16);
                                }
                                applyState((byte) 10);
                            }
                            break;
                        case 10:
                            // attributes[2] counts ticks in the current action, so landing checks
                            // start on the second tick; sinking below the take-off height in
                            // values[2] switches to falling.
                            if (attributes[2] != 0) {
                                switch (animId) {
                                    case 4:
                                    case 11:
                                        if (posY > values[2]) {
                                            if (attributes[14] == 0) {
                                                applyState((byte) 7);
                                                break;
                                            }
                                            applyState((byte) 23);
                                            break;
                                        }
                                        if (canOccupy(posX, posY + FP)) {
                                            applyState((byte) 8);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 11: {
                            int angle = GameEngine.angleOf(velX >> 16, velY >> 16);
                            // The velocity angle picks one of seven frames, (180 - |angle|) / 26,
                            // so -90 degrees gives 3 and animation 15.
                            int frame = (180 - Math.abs(angle)) / 26;
                            if (GameEngine.distanceOf(velX >> 16, velY >> 16) == 0 && velY >> 16 != 0) {
                                break;
                            }
                            setAnimState(frame + 12);
                            if (angle > -1) {
                                setFacing(1);
                                break;
                            }
                            setFacing(-1);
                            break;
                        }
                        case 12:
                            // Moving more than 30 px from where bouncing began (1966080 is 30 <<
                            // 16) turns a bounce into tumbling, and coming to rest ends it.
                            if (Math.abs(posY - values[2]) > 1966080) {
                                applyState((byte) 11);
                            }
                            if (velX == 0 && velY == 0) {
                                applyState((byte) 0);
                            }
                            break;
                        case 13:
                            if (isAnimDone()) {
                                applyState((byte) 15);
                                GameEngine.showMessage(16);
                            }
                            break;
                        case 16:
                            updateGather();
                            break;
                        case 17:
                            if (GameEngine.phase == 2) {
                                GameEngine.player.applyState((byte) 1);
                            }
                            break;
                        case 18:
                            // At frame 6 the unit is launched straight up with a trail effect
                            // attached; from then on it falls once its vertical speed stops being
                            // negative.
                            if (animFrame == 6) {
                                velX = 0;
                                velY = -(int) (458752L * GameEngine.cos(90) >> 16);
                                LevelScreen.spawnEffect((short) index, (byte) 0, (byte) 24, (byte) 1);
                            }
                            if (animFrame >= 6 && velY >= 0) {
                                applyState((byte) 7);
                                refreshCommand();
                            }
                            break;
                        case 19:
                            // Frame id 128 of the swing triggers the melee hit in front of the
                            // unit and applyCommand(22), on each tick that frame is shown.
                            if (GameEngine.spriteSheets[sheetId].frameIndex(animId, animFrame) == 128) {
                                applyCommand(22);
                                damageNearby((posX >> 16) + (attributes[5] << 1), posY >> 16);
                            }
                            if (isAnimDone()) {
                                applyState((byte) 1);
                            }
                            break;
                        case 20:
                            // The slide from action 20 ends once horizontal speed is below 1 px;
                            // moveForward slows it by 0.5 px per tick.
                            if (velX >> 16 == 0) {
                                applyState((byte) 0);
                            }
                            break;
                        case 21:
                        case 22:
                            if (isAnimDone()) {
                                executeOrder(attributes[16]);
                                applyState((byte) 1);
                            }
                            break;
                        case 23:
                            // Adds 0.2 of wind to velX every tick in this state.
                            velX += (int) (GameEngine.wind * 13107L >> 16);
                            // Animation 49 plays once, then 48 loops until ground is found.
                            if (isAnimDone() && animId == 49) {
                                startAnim(48);
                                flags &= ~0x40;
                            }
                            if (!canOccupy(posX, posY + FP) && (flags & 0x8000) == 0) {
                                break;
                            }
                            applyState((byte) 8);
                            GameEngine.playSounds(228, 229);
                            break;
                        case 24:
                            updateSteering();
                            break;
                        case 25:
                            updateMoving();
                            break;
                        case 26:
                            if (animId == 19 && isAnimDone()) {
                                setAnimState(20);
                                flags &= ~0x40;
                            }
                            break;
                        case 27:
                            // Action 27 passes: fire ends the turn with no weapon selected.
                            if ((inputFlags & 0x10) != 0) {
                                GameEngine.inputOpen = false;
                                GameEngine.shotsFired++;
                                GameEngine.playSound(5);
                                attributes[16] = -1;
                                applyState((byte) 0);
                            }
                            break;
                        case 28:
                            // Action 28 fires only for the player; it consumes stock, counts a
                            // shot and sets attributes[29] on all team mates.
                            if (this == GameEngine.player && (inputFlags & 0x10) != 0) {
                                startAnim(50);
                                GameEngine.inputOpen = false;
                                spendStock();
                                GameEngine.shotsFired++;
                                setFactionFlag(attributes[3], true);
                                GameEngine.playSound(5);
                            }
                            break;
                        default:
                            break;
                    }
                    // Health at or below zero starts the death action; this check comes after the
                    // action logic, so damage from this tick counts.
                    if (health <= 0) {
                        applyState((byte) 13);
                    }
                    // attributes[2] counts consecutive ticks in one action; applyState(byte) sets
                    // it back to 0 on every change.
                    if (action == previousAction) {
                        attributes[2]++;
                    }
                    return;
                }
                case KIND_SHOT:
                    updateMissile();
                    return;
                case 3:
                    updateFlyover();
                    return;
                case 5:
                    // Effects with a held animation release themselves once it has finished.
                    if ((flags & 0x40) != 0 && isAnimDone()) {
                        LevelScreen.releaseSprite(index);
                        return;
                    }
                    break;
                case 7:
                    updateDrift();
                    return;
                case 9:
                    // Kind 9 lives only between bottomLimit and levelHeight within the level's
                    // width and is released anywhere else.
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 > LevelScreen.bottomLimit
                            && posY >> 16 <= LevelScreen.levelHeight) {
                        moveTo(posX + velX, posY + velY);
                        if (GameEngine.frameCount % 10 == 0) {
                            velX = ((GameEngine.randomInt(2) << 1) - 1) * (GameEngine.randomInt(2) << 16);
                        }
                        return;
                    }
                    LevelScreen.releaseSprite(index);
                    return;
                case KIND_ZEPPELIN:
                    // Kind 10 stays still and plays the one-shot animations 0 and 2 before
                    // switching to 1 and 3; it is released once it leaves the level or sinks below
                    // bottomLimit.
                    if (posX >= 0 && posX >> 16 < LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        if (animId != 0 && animId != 2) {
                            break;
                        }
                        resetVelocity();
                        if (isAnimDone()) {
                            setAnimState(animId + 1);
                            flags &= ~0x40;
                            return;
                        }
                        break;
                    }
                    LevelScreen.releaseSprite(index);
                    return;
                case 11:
                    updateWalker();
                    return;
                case 13:
                    // Rises 3 px per tick; startTime counts ticks, and the sprite is released
                    // after 50 of them or once it passes the top.
                    posY -= 196608;
                    startTime += 1L;
                    if (startTime <= 50L && posY >= 0) {
                        break;
                    }
                    LevelScreen.releaseSprite(index);
                    return;
                case KIND_TURRET: {
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        // Lifetime 10 s, or 25 s when attributes[1] is 1 (the turret that can hand
                        // over to a cannon); after that it blasts with row 6.
                        int lifetime = 10000;
                        if (attributes[1] == 1) {
                            lifetime = 25000;
                        }
                        if (GameCanvas.elapsedTime() - startTime >= lifetime) {
                            castAbility(posX >> 16, posY >> 16, 6);
                            return;
                        }
                        int moveResult;
                        // On tryMove result 1, a one-in-five roll (when hopped is clear) makes a
                        // hop of 5 px/tick up. Otherwise horizontal speed is normalized to ±5
                        // px/tick. hopped is static and shared.
                        if ((moveResult = tryMove(velX, posX, posY)) == 1) {
                            int roll = GameEngine.randomInt(5);
                            if (!GameEngine.hopped && roll == 0) {
                                GameEngine.hopped = true;
                                velY = -327680;
                                velX = attributes[0] * 327680 / 3;
                            } else {
                                GameEngine.hopped = false;
                                if (velX > 0 && velX != 327680) {
                                    velX = 327680;
                                } else if (velX < 0 && Math.abs(velX) != 327680) {
                                    velX = -327680;
                                }
                            }
                            // values[0] and values[1] hold the spot tryMove found.
                            moveTo(values[0], values[1]);
                        } else if (moveResult == -1) {
                            if (!GameEngine.hopped) {
                                GameEngine.hopped = true;
                                velY = -327680 - (GameEngine.randomInt(-5) << 16);
                                velX = attributes[0] * 327680 / 2;
                            }
                            moveTo(values[0], values[1]);
                        } else {
                            // tryMove result 0 is a wall, so the turret turns round.
                            attributes[0] = (byte) -attributes[0];
                            velX = -velX;
                        }
                        // Uses frames 95 to 97 for direction 1 and 92 to 94 otherwise, cycling
                        // with frameCount.
                        if (attributes[0] == 1) {
                            animFrame = 95 + GameEngine.frameCount % 3;
                        } else {
                            animFrame = 92 + GameEngine.frameCount % 3;
                        }
                        updateTurret();
                        return;
                    }
                    finish(false);
                    return;
                }
                case KIND_BARREL:
                    // takeHit clamps barrel health at 0; the blast, with row 11, happens here on
                    // the next tick.
                    if (health <= 0) {
                        castAbility(posX >> 16, posY >> 16, 11);
                        LevelScreen.releaseSprite(index);
                        return;
                    }
                    break;
                case KIND_MINE:
                    updateState();
                    return;
                case KIND_EXPLOD:
                    counters[0]++;
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        // The fuse is fuseSeconds * 20 ticks, counted in counters[0] from the first
                        // tick.
                        if (counters[0] >= GameEngine.fuseSeconds * 20) {
                            castAbility(posX >> 16, posY >> 16, 8);
                            return;
                        }
                        break;
                    }
                    finish(false);
                    return;
                case 25:
                    emitParticle();
                    return;
                case 26: {
                    if (isAnimDone()) {
                        // Kind 26 particles are released once their animation ends.
                        LevelScreen.releaseSprite(index);
                    }
                    // Still moves in the tick it is released. animId 18 accelerates it upward by
                    // 1 px per tick each tick.
                    posX += velX;
                    posY += velY;
                    if (animId == 18) {
                        velY -= FP;
                    }
                    break;
                }
                case 29:
                    updateJump();
                    return;
                case KIND_CANNON:
                    updateTurret();
                    // The cannon blasts with row 6 after 25 s, or finishes once it leaves the
                    // level.
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        if (GameCanvas.elapsedTime() - startTime >= 25000L) {
                            castAbility(posX >> 16, posY >> 16, 6);
                            return;
                        }
                        break;
                    }
                    finish(false);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Direction and velocity are set before initAt: reset keeps them, and applyState needs the
     * direction for mask and sheet and the velocity for the first frame.
     */
    private void fireShot(int x, int y, int vx, int vy, byte dir) {
        Sprite s = LevelScreen.allocSprite(KIND_SHOT);
        // A full sprite table fires nothing.
        if (s == null) return;
        s.direction = dir;
        s.velX = vx;
        s.velY = vy;
        s.initAt(KIND_SHOT, x, y);
        // 0x8000 passes to the shot, so finish and moveWithCollision give the shot the same
        // special handling as its shooter.
        if ((flags & 0x8000) != 0) {
            s.flags |= 0x8000;
        }
        if (dir == 7) {
            // Direction 7 gets an effect of type 16 attached to the new shot.
            LevelScreen.spawnEffect((short) s.index, (byte) 0, (byte) 16, (byte) 1);
        }
    }

    /**
     * Takes a hit; what it does depends on the sprite kind.
     *
     * @param weapon passed on to {@link #addDamage(int, int)}
     * @param damage amount added to counters or taken from health
     */
    final void takeHit(int weapon, int damage) {
        switch (kind) {
            case KIND_WORM:
                // 0x10 is hidden and 0x08 is the other skip bit. When no sprite is selected, only
                // addDamage runs.
                if ((flags & 0x18) != 0) {
                    break;
                } else if (isDisabled()) {
                    break;
                }
                // Damage is banked in values[9] by addDamage rather than taken from health here.
                // With an active unit, a hit on its enemies sets mismatch, a hit on its team mates
                // adds to this unit's attributes[26], and attributes[23] on the active unit totals
                // all damage dealt.
                addDamage(weapon, damage);
                if (GameEngine.activeIndex == -1) {
                    break;
                } else if (isDifferent(attributes[3], LevelScreen.sprites[GameEngine.activeIndex].attributes[3])) {
                    GameEngine.mismatch = true;
                } else {
                    attributes[26] += damage;
                }
                LevelScreen.sprites[GameEngine.activeIndex].attributes[23] += damage;
                break;

            case KIND_ZEPPELIN:
                // Kinds 10 and 18 are destroyed by any hit.
                health = 0;
                LevelScreen.releaseSprite(index);
                return;

            case KIND_BARREL:
                health -= damage;
                if (health <= 0) health = 0;
                return;

            case KIND_MINE:
                return;

            case KIND_DEMO:
                health = 0;
                LevelScreen.releaseSprite(index);
                break;

            case 29:
                if ((flags & 0x18) != 0) {
                    break;
                }
                // Kind 29 re-applies its own pose on sheet 11 (animId -1 forces setAnimState to
                // restart it), then switches to effect animation 11 on sheet 2, held; updateJump
                // releases it once that has finished.
                setSheet(11);
                animId = -1;
                setAnimState(attributes[1]);
                updateBounds();
                health = 0;
                setSheet(2);
                setAnimState(11);
                flags |= 0x40;
                break;
            default:
                break;
        }
    }


    /**
     * @return a code from 1 to 6 for the sprite's current situation, or 200 when none applies
     */
    final int getActivityCode() {
        // The tests run in order and the first match wins, so a selected unit that is moving gets
        // 1 even when a later test would also match.
        if (kind == KIND_WORM && GameEngine.selectionActive && GameEngine.activeIndex == index) {
            switch (action) {
                case 7:
                case 11:
                case 25:
                case 2:
                case 12:
                case 23:
                case 10:
                    return 1;
            }
        }
        if (kind == KIND_TURRET || kind == KIND_CANNON || kind == KIND_SHOT || kind == KIND_EXPLOD) {
            return 2;
        } else if (kind == KIND_WORM && (action == 7 || action == 11 || action == 12 || action == 20 || action == 13 || action == 14 ||
                action == 10)) {
            return 3;
        } else if (kind == KIND_MINE && (action == 2 || action == 1 || Math.abs(velX) > 0
                || Math.abs(velY) > 0)) {
            return 4;
        } else if (kind == 3 && strikeShots == 0) {
            return 5;
        } else if (GameEngine.focusIndex != -1 && GameEngine.focusIndex == index && LevelScreen.sprites[GameEngine.focusIndex].kind == KIND_WORM
                && LevelScreen.sprites[GameEngine.focusIndex].values[9] > 0) {
            return 6;
        } else {
            return 200;
        }

    }


    /**
     * Handles the turret (kind 14) and its aiming shot (kind 31).
     */
    private void updateTurret() {
        // A turret answers key 4112 once more than 6 frames have passed since the last action:
        // attributes[1] 0 blasts it, 1 replaces it with a cannon 24 px higher that takes the
        // camera and control.
        if (kind == KIND_TURRET && GameEngine.frameCount - GameEngine.lastActionFrame > 6 && GameCanvas.isKeyPressed(4112)) {
            if (attributes[1] == 0) {
                castAbility(posX >> 16, posY >> 16, 6);
                return;
            } else if (attributes[1] == 1) {
                Sprite s = LevelScreen.allocSprite(KIND_CANNON);
                if (s == null) return;
                s.initAt(KIND_CANNON, posX, posY - (24 << 16));
                LevelScreen.snapCameraNext();
                LevelScreen.setFollowTarget(s.index);
                s.attributes[1] = 1;
                LevelScreen.releaseSprite(index);
                GameEngine.controlledSprite = s;
                GameEngine.selectionActive = false;
                GameEngine.lastActionFrame = GameEngine.frameCount;
                return;
            }
        }
        // A steered cannon (attributes[1] 1) stops steering on the same key, setting 2 and letting
        // it fall; otherwise the two key groups turn the aim by 3640 per tick, about 10 degrees.
        if (kind == KIND_CANNON && attributes[1] == 1) {
            if (GameCanvas.isKeyPressed(4112) && GameEngine.frameCount - GameEngine.lastActionFrame > 6) {
                attributes[1] = 2;
                velX = 0;
                velY = 0;
                animFrame = 92;
                LevelScreen.expireEffects();
                return;
            }
            boolean leftOrUp, rightOrDown;
            leftOrUp = GameCanvas.isKeyDown(2565);
            rightOrDown = GameCanvas.isKeyDown(40970);
            if (attributes[0] == 1) {
                if (leftOrUp) values[5] += 3640;
                if (rightOrDown) values[5] -= 3640;
                // Turning past 180 or below 0 degrees flips the side and mirrors the angle: 67000
                // becomes side -1 with 131072 - 67000 = 64072.
                if (values[5] > 1 << 16) {
                    attributes[0] = -1;
                    values[5] = (1 << 17) - values[5];
                } else if (values[5] < 0) {
                    attributes[0] = -1;
                    values[5] = -values[5];
                }
            } else if (attributes[0] == -1) {
                if (leftOrUp) values[5] -= 3640;
                if (rightOrDown) values[5] += 3640;
                if (values[5] > 1 << 16) {
                    attributes[0] = 1;
                    values[5] = (1 << 17) - values[5];
                } else if (values[5] < 0) {
                    attributes[0] = 1;
                    values[5] = -values[5];
                }
            }
            int angleInDegrees = ((values[5] * 180) >> 16);
            int cos, sin;
            cos = GameEngine.cos(angleInDegrees);
            sin = GameEngine.sin(angleInDegrees);
            // Speed is fixed at 6 px per tick along the aim.
            int spd = 6 << 16;
            velX = (attributes[0] * (int) ((spd * (long) cos) >> 16));
            velY = (int) (spd * (long) sin >> 16);
            // Frames 174 to 183 by aim, with the last term alternating every frame: values[5]
            // 32768 gives 4 - 2 = 2, so frame 178 or 179.
            int nFrame = 174 + ((4 - ((values[5] << 2) / (1 << 16))) << 1) + GameEngine.frameCount % 2;
            if (attributes[0] == 1) flags |= 0x0001;
            else flags &= ~0x0001;
            animFrame = nFrame;
            return;
        }
    }


    /**
     * Moves by the current velocity; outside the level a new position at an edge is picked at random.
     */
    private void updateDrift() {
        int dx = posX + velX, dy = posY + velY;
        if ((dx >> 16) < 0 || (dx >> 16) > LevelScreen.levelWidth || (dy >> 16) > LevelScreen.bottomLimit) {
            // The bound given to randomInt grows with |wind| (1 plus ten times its whole pixels);
            // a result of 2 or less re-enters along the top, any other re-enters at a random
            // height on the left edge for wind >= 0 and the right edge otherwise.
            if (GameEngine.randomInt(1 + ((Math.abs(GameEngine.wind) * 10) >> 16)) <= 2) {
                dx = (GameEngine.randomInt(LevelScreen.levelWidth << 16));
                dy = 0;
            } else {
                if (GameEngine.wind >= 0) {
                    dx = 0;
                } else {
                    dx = (LevelScreen.levelWidth << 16);
                }
                dy = (GameEngine.randomInt(LevelScreen.bottomLimit << 16));
            }
        }
        moveTo(dx, dy);
    }

    /**
     * Flies across the level and fires up to five shots on the way.
     */
    private void updateFlyover() {
        // Once cameraY is above 0, being outside the level horizontally releases it.
        if (LevelScreen.cameraY > 0 && (posX < 0 || posX > (LevelScreen.levelWidth << 16))) {
            LevelScreen.releaseSprite(index);
            return;
        }
        int cos, sin;
        int degrees = 45;
        cos = GameEngine.cos(degrees);
        sin = GameEngine.sin(degrees);
        int d;
        // 7 << 20 is 112 px in 16.16. The factor cos/sin of 45 degrees is about 1.0 in 16.16, so d
        // is roughly cursorY - 112 + 60 px. For example, cursorY = 212 gives d of about 160.
        d = (int) ((long) ((cursorY << 16) - (7 << 20)) * (int) (((long) cos << 16) / sin) >> 16);
        d = (d >> 16) + 60;
        // Shots leave at 8 px per tick (step << 3) along 45 degrees, mirrored to the direction of
        // flight.
        int step = FP;
        if (strikeSide == 1) {
            // Moves 12 px per tick; while it has not yet reached the target area it becomes the
            // camera's follow target.
            posX -= (12 << 16);
            if (posX >> 16 > cursorX + d) {
                LevelScreen.setFollowTarget(index);
            } else {
                // strikeShots is static, so all sprites share it, and nothing here resets it. The n-th
                // shot fires once the sprite passes cursorX + d - 30n, up to five shots. The same
                // strikeShots also decides code 5 in getActivityCode.
                if (strikeShots < 5 && posX >> 16 <= cursorX + d - strikeShots * 30) {
                    fireShot(posX, posY, -(int) ((step << 3) * (long) cos >> 16), (int) ((step << 3) * (long) sin >> 16), (byte) 4);
                    strikeShots++;
                }
            }
            if (posX < 0) {
                // дошли
                LevelScreen.releaseSprite(index);
                return;
            }
        } else {
            posX += (12 << 16);
            if (posX >> 16 < cursorX - d) {
                LevelScreen.setFollowTarget(index);
            } else {
                if (strikeShots < 5 && posX >> 16 >= cursorX - d + strikeShots * 30) {
                    fireShot(posX, posY, (int) ((step << 3) * (long) cos >> 16), (int) ((step << 3) * (long) sin >> 16), (byte) 4);
                    strikeShots++;
                }
            }
            if (posX > (LevelScreen.levelWidth << 16)) {
                LevelScreen.releaseSprite(index);
                return;
            }
        }
    }

    /**
     * Kind 29 sequence: with attributes[0] 1 its own animation (attributes[1]) is swapped for
     * effect 11 on sheet 2; when that ends it is placed at values[0], values[1] and plays effect
     * 13, and after 13 its own animation returns. Health 0 with the animation done fires triggers
     * 63 and 68 and removes it.
     */
    private void updateJump() {
        if (health == 0 && isAnimDone()) {
            LevelScreen.fireTrigger((short) 63, this);
            LevelScreen.releaseSprite(index);
            LevelScreen.platformCount--;
            LevelScreen.fireTrigger((short) 68, this);
            return;
        }
        if (attributes[0] == 1) {
            if (animId == attributes[1]) {
                setSheet(2);
                setAnimState(11);
                flags |= 0x40;


                return;
            } else if (animId == 11 && isAnimDone()) {
                setSheet(11);
                animId = -1;
                setAnimState(attributes[1]);

                attributes[0] = 0;
                posX = values[0];
                posY = values[1];
                setSheet(2);
                setAnimState(13);
                flags = 0x40;
                return;
            }
        } else if (animId == 13 && isAnimDone()) {
            setSheet(11);
            setAnimState(attributes[1]);
            flags &= ~0x40;
        }
    }

    /**
     * Walks to and fro, turning round at random; released once it leaves its area.
     */
    private void updateWalker() {
        // It is kept alive only between bottomLimit (exclusive) and levelHeight. Each release
        // lowers LevelScreen.guardCount.
        if (posX < 0 || (posX >> 16) > LevelScreen.levelWidth || (posY >> 16) <= LevelScreen.bottomLimit || (posY >> 16) > LevelScreen.levelHeight) {
            LevelScreen.releaseSprite(index);
            LevelScreen.guardCount--;
        } else {
            // Turn animations 3 and 4 play once and are followed by the walk animations 5 and 6;
            // on other ticks it turns when randomInt(150) is 0, else steps by its velocity.
            if (animId == 3 && isAnimDone()) {
                setAnimState(5);
                flags &= ~0x40;
                return;
            } else if (animId == 4 && isAnimDone()) {
                setAnimState(6);
                flags &= ~0x40;
                return;
            } else {
                if (GameEngine.randomInt(150) == 0) {
                    attributes[0] = (byte) -attributes[0];
                    velX = -velX;
                    if (animId == -1) {
                        // A still frame (animId -1) is only mirrored; an animated walker plays its
                        // turn animation.
                        if (attributes[0] == 1) flags |= 0x0001;
                        else flags &= ~0x0001;
                    } else {
                        if (attributes[0] == 1) {
                            setAnimState(3);
                            flags |= 0x40;
                        } else {
                            setAnimState(4);
                            flags |= 0x40;
                        }
                    }
                } else {
                    moveTo(posX + velX, posY + velY);
                    return;
                }
            }
        }
    }


    /**
     * Updates a missile: its frame, a dust trail for some directions and a timed ability for others.
     */
    private void updateMissile() {
        // Leaving the sides or bottom ends the turn as a miss; the direction-5 shot also ends when
        // it rises above the top.
        if (posX < 0 || (posX >> 16) > LevelScreen.levelWidth || (posY >> 16) > LevelScreen.levelHeight) {
            finish(false);
        } else if ((posY >> 16) < 0 && direction == 5) {
            finish(false);
        } else if ((posY >> 16) > (LevelScreen.bottomLimit)) {
            // Below bottomLimit the shot sinks at 2 px per tick, moved by tick.
            velX = 0;
            velY = 2 << 16;
        } else {
            counters[0]++;
            int curAnim;
            if ((curAnim = getFrameIndex(velX, velY)) != -1) {
                if ((velX >> 16) != 0 || (velY >> 16) != 0) {
                    animFrame = curAnim;
                }
            }
            updateBounds();
            // Fuse shots blast after fuseSeconds * 20 ticks, ending the turn as a success before
            // the blast is cast.
            if (direction == 3 || direction == 18 || direction == 20 || (direction == 7)) {

                if (counters[0] >= (GameEngine.fuseSeconds * 20)) {
                    finish(true);
                    castAbility(posX >> 16, posY >> 16, direction);
                    return;

                } else {
                    return;
                }
            } else if (direction == 0 || direction == 17) {
                // Directions 0 and 17 leave a puff trail: one puff per 3 px of speed, starting 9
                // px behind; after puff i the position moves i * 3 px further back, so a 9 px
                // speed gives puffs at 9, 9 and 12 px.
                int l = GameEngine.distanceOf(velX >> 16, velY >> 16);
                int ang = GameEngine.angleOf(velX >> 16, velY >> 16);
                if (ang < 0) {
                    ang = (360 - Math.abs(ang));
                }
                l /= 3;
                int dx = (posX - 9 * GameEngine.cos(ang)), dy = posY - 9 * GameEngine.sin(ang);
                Sprite s;
                // The loop stops early when the sprite table is full.
                for (int i = 0; i < l && (s = LevelScreen.allocSprite(5)) != null; i++) {
                    s.initAt(5, dx, dy);
                    s.setSheet(2);
                    // Every third puff is animation 2 with a frame from randomInt(4), the others
                    // animation 3 with a frame from randomInt(14).
                    if (i % 3 == 0) {
                        s.setAnimState(2);
                        s.animFrame = GameEngine.randomInt(4);
                    } else {
                        s.setAnimState(3);
                        s.animFrame = GameEngine.randomInt(14);
                    }
                    dx -= i * 3 * GameEngine.cos(ang);
                    dy -= i * 3 * GameEngine.sin(ang);
                }
            }
        }
    }


    /**
     * Draws the sprite relative to the camera.
     */
    final void draw(Canvas2 g) {
        int x;
        int y;
        x = (posX >> 16) - LevelScreen.cameraX;
        y = (posY >> 16) - LevelScreen.cameraY;


        int transform;
        // Kind 0 and hidden sprites draw nothing; bits 0x07 of flags are the transform passed to
        // the sheet.
        if (kind == 0 || (flags & 0x10) != 0) {
            return;
        }
        TextRenderer.setTarget(g);
        Rasterizer.setTarget(g);
        Rasterizer sheet = GameEngine.spriteSheets[sheetId];
        transform = (flags & 0x0007);

        switch (kind) {
            case KIND_WORM:
            case 22:
                // Units go through render, which adds status text, cursors and markers.
                render(g);
                return;
            case KIND_TERRAIN:
                return;
            case 13: {
                TextRenderer.setTarget(GameEngine.hudCanvas);
                switch (attributes[0]) {
                    case 0:
                        GameEngine.textBuffer.clear();
                        GameEngine.textBuffer.append("+ ");
                        GameEngine.textBuffer.append(25);
                        GameEngine.textBuffer.append(" ");
                        GameEngine.textBuffer.append(TextRenderer.getString(320, GameEngine.language));
                        GameEngine.drawText(GameEngine.textBuffer, x, y - 34);
                        return;
                    case 1:
                        GameEngine.textBuffer.clear();
                        GameEngine.textBuffer.append("- ");
                        GameEngine.textBuffer.append(values[0]);
                        GameEngine.textBuffer.append(" ");
                        GameEngine.textBuffer.append(TextRenderer.getString(320, GameEngine.language));
                        GameEngine.drawText(GameEngine.textBuffer, x, y - 34);
                        return;
                    case 2:
                        if (values[0] < 30 && values[0] >= 0) {
                            GameEngine.textBuffer.clear();
                            GameEngine.textBuffer.append("+ 1X|");
                            GameEngine.textBuffer.append(GameEngine.itemName(values[0]));
                            GameEngine.drawTextBox(GameEngine.textBuffer, x, y, 100, 1);
                            GameEngine.spriteSheets[8].draw(values[0], x + 50, y + 10, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case KIND_TURRET:
            case KIND_CANNON:
                sheet.draw(animFrame, x, y, transform);
                return;
            case KIND_DEMO:
                sheet.draw(4, x, y, transform);
                return;
            case KIND_EXPLOD:
                if (animId >= 0) {
                    sheet.drawAnimFrame(animId, animFrame, x, y, transform);
                    return;
                }
                break;
            case 29: {
                sheet.drawAnimFrame(animId, animFrame, x, y, transform);
                return;
            }
            default:
                if (animId >= 0) {
                    sheet.drawAnimFrame(animId, animFrame, x, y, transform);
                    return;
                }
                sheet.draw(animFrame, x, y, transform);
                break;
        }
    }


    /**
     * Animation frame getter for default sprites
     * <p>
     *
     * @param vx dx
     * @param vy dy
     */
    private int getFrameIndex(int vx, int vy) {
        if (direction == 5 || direction == 6 || direction == 8) {
            return 50;
        } else if (direction == 4) {
            if (strikeSide == 1) {
                flags |= 0x0001;
            } else {
                flags &= ~0x0001;
            }
            return 67;
        } else {
            int ang = GameEngine.angleOf(vx >> 16, vy >> 16);
            int c = ((180 - Math.abs(ang)) / 17);
            if (GameEngine.distanceOf(vx >> 16, vy >> 16) == 0) {
                if ((vy >> 16) != 0) {
                    return -1;
                }
            }
            switch (direction) {
                case 0:
                case 4:
                    c += 56;
                    if (ang > -1) {
                        flags |= 0x0001;
                    } else {
                        flags &= ~0x0001;
                    }
                    break;
                case 3:
                    c += 33;
                    break;
                case 7:
                    c += 109;
                    break;
                case 17:
                    c += 45;
                    if (ang > -1) {
                        flags |= 0x0001;
                    } else {
                        flags &= ~0x0001;
                    }
                    break;
                case 18:
                    c += 140;
                    break;
                case 19:
                    c = 139;
                    break;
                case 20:
                case 21:
                    c += 98;
                    break;
                default:
                    break;
            }
            return c;
        }
    }

    /**
     * Sets animated state for a sprite
     *
     * @param id animation id
     */
    public final void setAnimState(int id) {
        // Sets the same id again only restarts it once a held animation has finished (0x80).
        // Callers must call setSheet first, because the frame delay is read from
        // GameEngine.spriteSheets[sheetId].
        if (id == animId && (flags & 0x00000080) == 0) {
            return;
        }
        animId = id;
        animFrame = 0;
        frameTimer = GameEngine.spriteSheets[sheetId].frameDelay(animId, animFrame);
        flags &= ~(0x00000080);
        updateBounds();
    }


    /**
     * Proceeds animation of sprite.
     */
    private void advanceFrame() {
        if (animId < 0) {
            return;
        } else if (frameTimer == 0 || (flags & 0xc0) == 0xc0) {
            updateBounds();
        } else {
            flags &= ~(0x00000080);
            frameTimer--;
            if (frameTimer <= 0) {
                Rasterizer sheet = GameEngine.spriteSheets[sheetId];
                animFrame++;
                if (animFrame >= sheet.frameCount(animId)) {
                    if ((flags & 0x40) == 0) {
                        animFrame = 0;
                    } else {
                        animFrame--;
                        flags |= 0x00000080;
                    }
                }
                updateBounds();
                frameTimer = sheet.frameDelay(animId, animFrame);
            }
        }
    }

    /**
     * Invoke animation comparison
     *
     * @return {@code true} if done
     */
    public final boolean isAnimDone() {
        if (animId < 0) {
            return true;
        } else if (frameTimer == 0 || (flags & 0x00000080) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void initTables() {
        if (commandBuffer == null) {
            commandBuffer = new short[64][3];
            visitedPoints = new short[1024][2];
            candidateTable = new short[128 * 3];
            routeRecords = new byte[80 * 128];
        }
    }

    final void setState(byte value) {
        applyState(value, (byte) -1);
    }

    private void applyState(byte value, byte kind) {
        for (; ; ) {
            attributes[0] = value;
            attributes[1] = kind;

            switch (attributes[0]) {
                case 32:
                    lockedWeapon = -1;
                    planAttempts = 0;
                    kind = -1;
                    value = 33;
                    continue;
                case 33:
                    planAttempts++;
                    aiStage = 0;
                    bestPath = null;
                    maxDropRows = 100;
                    return;
                case 36:
                    applyState((byte) 4);
                    return;
                case 37:
                    applyState((byte) 27);
                    attributes[16] = 25;
                    startTime = GameCanvas.elapsedTime();
                    return;
                case 38:
                    reachedTarget = false;
                    stepIndex = 0;
                    stepMove = 0;
                    stallCount = 0;
                    break;
                case 39:
                    attributes[16] = 23;
                    executeOrder(23);
                    return;
                default:
                    break;
            }
            return;
        }
    }

   final void applyState(byte newState) {
      while (this.action != newState && this.action != 15) {
         Sprite activeSprite = null;
         if (GameEngine.activeIndex != -1) {
            activeSprite = LevelScreen.sprites[GameEngine.activeIndex];
         }

         leaving:
         switch (this.action) {
         case 10:
            this.inert = false;
            break;
         case 12:
            this.bounceY = 43690;
            this.bounceX = 43690;
            break;
         case 17:
            this.facing = 2;
            break;
         case 24:
            this.refreshCommand();
            this.trySelectWeapon((byte) 0);
            LevelScreen.scheduleTimer();
            break;
         case 28: {
            byte team = this.attributes[3];

            for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; ++i) {
               if (LevelScreen.activeFlags[i] == 1 && LevelScreen.sprites[i].attributes[3] == team && LevelScreen.sprites[i].index != this.index && LevelScreen.sprites[i].action == 28) {
                  break leaving;
               }
            }

            this.setFactionFlag(team, false);
            break;
         }
         default:
            break;
         }

         this.action = newState;
         this.attributes[2] = 0;
         switch (this.action) {
         case 1:
            this.resetVelocity();
            if (GameEngine.phase != 14) {
               this.startAnim(7);
            }

            if (this != GameEngine.player) {
               this.counters[1] = 0;
               this.counters[0] = (short) GameEngine.randomRange(120, 400);
               return;
            }

            this.scheduleTimer();
            return;
         case 2:
            if (LevelScreen.cursorView) {
               LevelScreen.setFollowTarget(GameEngine.activeIndex);
               return;
            }
            break;
         case 3:
            if (GameEngine.shotsFired >= this.getShotsPerTurn() && (this.flags & 0x8000) == 0) {
               newState = 0;
               continue;
            }

            this.attributes[9] = 0;
            shotPower = 0;
            if (this.attributes[5] == 1) {
               this.flags |= 1;
            }

            if (this.attributes[16] == 25 && this.attributes[12] == 1) {
               this.applyState((byte) 27);
            }

            if (this.attributes[16] == 18) {
               newState = 28;
               continue;
            }
            break;
         case 5: {
            int steps = 8;
            if (this.attributes[16] == 8) {
               steps = 12;
            }

            this.repeatCountdown = (steps + 1) * 5 - 1;
         }
         case 4:
            if (this.attributes[16] != 27) {
               GameEngine.playSounds(228, -1);
            }

            shotPower = 327680;
            this.attributes[9] = 0;
            if (GameEngine.shotsFired >= this.getShotsPerTurn()) {
               this.applyState((byte) 0);
            }

            if (GameEngine.isGun(this.attributes[16])) {
               GameEngine.playCue(-1);
               return;
            }
            break;
         case 7:
            this.attributes[8] = 0;
            if (LevelScreen.traceLine(this.posX, this.posY, this.posX, this.posY + 7864320 - FP, false, 0) == 0) {
               this.startAnim(24);
               fallStartY = this.posY;
               charge = 0;
               if (LevelScreen.traceLine(this.posX, this.posY + 7864320, this.posX, this.posY + 15728640, false, 0) == 0) {
                  this.attributes[8] = 1;
                  return;
               }
               break;
            }

            this.startAnim(22);
            return;
         case 8:
            if (this.animId == 25) {
               if (Math.abs(this.posY - fallStartY) > 7864320) {
                  int fallDistance = this.posY - fallStartY;
                  if (fallDistance > 34078720) {
                     fallDistance = 34078720;
                  }

                  charge = (int) (((long) (fallDistance * 30) << 16) / 34078720L) >> 16;
                  if (charge <= 0) {
                     charge = 1;
                  }

                  if (charge > 30) {
                     charge = 30;
                  }
               } else {
                  charge = 0;
               }

               if (this.attributes[8] == 1) {
                  this.startAnim(39);
                  GameEngine.playCue(14);
                  return;
               }

               this.startAnim(26);
               GameEngine.playCue(15);
               return;
            }

            this.startAnim(23);
            return;
         case 9:
            if (LevelScreen.cursorView) {
               LevelScreen.setFollowTarget(GameEngine.activeIndex);
            }

            this.values[2] = this.posY;
            if (this.attributes[7] == 0) {
               this.startAnim(3);
            } else {
               this.startAnim(10);
            }

            GameEngine.playCue(1);
            return;
         case 10:
            this.inert = true;
            return;
         case 11:
            this.startAnim(12);
            return;
         case 12:
            this.bounceY = 21845;
            this.bounceX = 13107;
            this.startAnim(1);
            GameEngine.playCue(13);
            this.values[2] = this.posY;
            return;
         case 13:
            this.inert = true;
            if (activeSprite != null) {
               if (isDifferent(this.attributes[3], activeSprite.attributes[3])) {
                  ++GameEngine.kills;
               }

               ++activeSprite.attributes[24];
            } else {
               ++GameEngine.deaths;
            }

            this.startAnim(9);
            GameEngine.playCue(-1);
            return;
         case 14:
            GameEngine.playSound(236);
            this.inert = true;
            if (activeSprite != null) {
               if (isDifferent(this.attributes[3], activeSprite.attributes[3])) {
                  ++GameEngine.kills;
               }

               ++activeSprite.attributes[24];
            } else {
               ++GameEngine.deaths;
            }

            this.startAnim(27);
            this.facing = 6;
            this.resetVelocity();
            this.velY = 131072;
            GameEngine.playCue(5);
            return;
         case 15:
            this.inert = true;
            this.sheetId = 5;
            this.flags &= ~0x40;
            this.setAnimState(0);
            this.facing = 2;
            this.castAbility(this.posX >> 16, this.posY >> 16, 14);
            this.values[9] = 0;
            LevelScreen.fireTrigger((short) 63, this);
            --GameEngine.teamCounts[this.attributes[3]];
            LevelScreen.fireTrigger((short) 67, this);
            return;
         case 16:
            this.attributes[10] = 1;
            return;
         case 17:
            this.startAnim(7);
            this.facing = 6;
            GameEngine.setPhase(3);
            return;
         case 18:
            ++GameEngine.shotsFired;
            this.spendStock();
            this.startAnim(56);
            GameEngine.playCue(6);
            return;
         case 19:
            ++GameEngine.shotsFired;
            this.spendStock();
            this.startAnim(47);
            GameEngine.playCue(6);
            return;
         case 20:
            if (GameEngine.player != null) {
               this.setFacing(GameEngine.player.attributes[5]);
            }

            this.startAnim(14);
            this.velX = this.attributes[5] * 786432;
            this.velY = 0;
            LevelScreen.spawnEffect((short) this.index, (byte) 0, (byte) 24, (byte) 1);
            this.attributes[13] = 1;
            return;
         case 21:
            this.startAnim(72);
            return;
         case 22:
            this.startAnim(78);
            return;
         case 23:
            this.startAnim(49);
            this.velY = 0;
            if (this.attributes[15] == 0) {
               this.attributes[15] = 1;
               if (GameEngine.weaponStock[this.attributes[3]][20] != -1) {
                  --GameEngine.weaponStock[this.attributes[3]][20];
                  GameEngine.onWeaponUsed(this, 20);
                  return;
               }
            }
            break;
         case 24:
            ++GameEngine.shotsFired;
            this.spendStock();
            this.startTime = GameCanvas.elapsedTime();
            this.attributes[25]++;
            return;
         case 26:
            this.startAnim(19);
            this.flags |= 0x40;
            break;
         case 27:
            this.startAnim(53);
            return;
         case 28:
            this.startAnim(79);
            return;
         default:
            break;
         }

         return;
      }
   }

   final void render(Canvas2 canvas) {
      int screenX = (this.posX >> 16) - LevelScreen.cameraX;
      int screenY = (this.posY >> 16) - LevelScreen.cameraY;
      int transform = this.flags & 7;
      Rasterizer rasterizer = GameEngine.spriteSheets[this.sheetId];
      if (this.animId < 0) {
         return;
      }

      Rasterizer.heldWeapon = -1;
      if (this.kind == KIND_WORM) {
         Rasterizer.heldWeapon = this.attributes[16];
      }

      if (this.kind == KIND_WORM && this.attributes[14] == 1 && (this.action == 1 || this.action == 2 || this.action == 10 || this.action == 3 || this.action == 9)) {
         GameEngine.spriteSheets[1].draw(162, screenX, screenY, transform);
      }

      rasterizer.drawAnimFrame(this.animId, this.animFrame, screenX, screenY, transform);
      switch (this.action) {
      case 1:
      case 3:
      case 35:
         if ((GameEngine.phase != 9 || this.index == GameEngine.focusIndex || GameEngine.lockSelection || GameEngine.focusIndex == -1 || LevelScreen.sprites[GameEngine.focusIndex].kind != KIND_WORM || LevelScreen.sprites[GameEngine.focusIndex].values[9] <= 0)
               && GameEngine.phase != 4 && (!GameEngine.followCamera || LevelScreen.sprites[LevelScreen.followTarget] != this)) {
            if (GameEngine.viewType != 4) {
               this.showStatus(this.health, screenX, screenY - 34, false);
            } else {
               this.showStatus(1000, screenX, screenY - 34, false);
            }
         }

         switch (this.attributes[16]) {
         case 19:
            if (cursorShown) {
               // The marker is mirrored while strikeSide is -1.
               int mirrorFlag = strikeSide == -1 ? 1 : 0;
               GameEngine.spriteSheets[4].draw(1, Sprite.cursorX - LevelScreen.cameraX, Sprite.cursorY - LevelScreen.cameraY, mirrorFlag | 2);
            }
            break;
         case 22:
            break;
         case 23:
            if (cursorShown) {
               int mirrorFlag = strikeSide == -1 ? 1 : 0;
               int iconFrame = 1;
               if (this.canOccupy(Sprite.cursorX << 16, Sprite.cursorY << 16)) {
                  iconFrame = 4;
               }

               GameEngine.spriteSheets[4].draw(iconFrame, Sprite.cursorX - LevelScreen.cameraX, Sprite.cursorY - LevelScreen.cameraY, mirrorFlag);
            }
            break;
         case 29:
            if (cursorShown) {
               int mirrorFlag = strikeSide == -1 ? 1 : 0;
               GameEngine.spriteSheets[4].draw(1, Sprite.cursorX - LevelScreen.cameraX, Sprite.cursorY - LevelScreen.cameraY, mirrorFlag);
               break;
            }

            if (this.action != 3 && this.action != 35) {
               break;
            }

            this.drawOverlay(screenX, screenY);
            break;
         default:
            if (this.action != 3 && this.action != 35 && this.action != 5) {
               break;
            }

            this.drawOverlay(screenX, screenY);
            break;
         }
         break;
      case 4:
      case 5:
         switch (this.attributes[16]) {
         case -1:
         case 19:
         case 20:
         case 23:
         case 24:
            break;
         default:
            this.drawOverlay(screenX, screenY);
            break;
         }
         break;
      case 17:
         GameEngine.spriteSheets[6].draw(0, Sprite.cursorX - LevelScreen.cameraX, Sprite.cursorY - LevelScreen.cameraY, 0);
         break;
      case 25:
         this.showStatus(this.values[7] >> 16, screenX, screenY - 40, true);
         break;
      default:
         break;
      }

      if (((!GameEngine.followCamera || LevelScreen.sprites[LevelScreen.followTarget] != this) && this.kind == KIND_WORM && this.attributes[22] == 1 || this.kind == KIND_WORM && this.attributes[28] > 0) && (GameEngine.blinkCounter & 1) == 0) {
         int markerFrame = 68;
         if (GameEngine.animTick % 9 <= 4) {
            markerFrame = 69;
         }

         GameEngine.spriteSheets[7].draw(markerFrame, screenX, screenY - 65, 0);
         if (GameEngine.showHealth == 1 && this.attributes[28] <= 0) {
            GameEngine.drawEffect(164 + GameEngine.iconTable[GameEngine.levelIndex][2], screenX, screenY - 50, 33, this.getTeamFont());
         }
      }
   }

   private void updateTimer() {
      if (GameEngine.paused) {
         return;
      }
      updateAimPose();
      if (this.repeatCountdown <= 0) {
         if (this.attributes[16] != -1 && GameEngine.weaponStock[this.attributes[3]][this.attributes[16]] != -1 && (GameEngine.shotsFired == 0 || LevelScreen.skipAnimations)) {
            this.spendStock();
         }
         ++GameEngine.shotsFired;
         this.applyState((byte) 1);
         this.refreshCommand();
         return;
      }
      if (this.repeatCountdown % 5 == 0) {
         this.attributes[9] = 0;
         this.executeOrder(this.attributes[16]);
      }
      --this.repeatCountdown;
   }

   private void processCommands() {
      if (GameEngine.paused) {
         return;
      }
      if (this.attributes[9] == 0) {
         switch (this.attributes[16]) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 29:
            // Bit 0x20 of inputFlags fires the order at once. Without it, each call adds 5 units,
            // so from 0 it fires on the 20th call.
            boolean overrideFlag = (inputFlags & 32) != 0;
            if (!overrideFlag) {
               shotPower += 327680;
            }
            if (shotPower >> 16 < 100 && !overrideFlag) {
               break;
            }
            GameEngine.resetSelection();
            this.executeOrder(this.attributes[16]);
            this.applyState((byte) 0);
            break;
         case 5:
         case 6:
         case 9:
         case 12:
         case 16:
         case 17:
         case 19:
         case 23:
         case 24:
         case 28:
            if (this.attributes[2] == 0) {
               this.executeOrder(this.attributes[16]);
               if (this.attributes[16] == 23 && this.action != 16) {
                  this.applyState((byte) 3);
                  GameEngine.phase = 3;
                  LevelScreen.setViewMode(2);
                  cursorShown = true;
                  return;
               }
               if (this.attributes[12] == 1 && this.action != 16) {
                  if (GameEngine.shotsFired >= this.getShotsPerTurn()) {
                     this.applyState((byte) 1);
                  } else {
                     this.applyState((byte) 3);
                  }
               }
               if (this.attributes[16] == 19 || this.attributes[16] == 24 || this.attributes[16] == 23) {
                  this.attributes[16] = -1;
               }
            }
            break;
         case 10:
            this.applyState((byte) 18);
            break;
         case 11:
            this.applyState((byte) 22);
            break;
         case 14:
            this.applyState((byte) 21);
            break;
         case 15:
            LevelScreen.stopClock();
            this.applyState((byte) 24);
            break;
         case 21:
            this.applyState((byte) 25);
            this.values[7] = 1966080;
            this.startAnim(82);
            this.spendStock();
            break;
         case 22:
            this.applyState((byte) 19);
            break;
         default:
            break;
         }
      }
      if (this.attributes[9] == 1) {
         if (this.attributes[27] == 0) {
            switch (this.attributes[16]) {
            case 5:
            case 6:
               if (GameEngine.shotsFired < this.getShotsPerTurn()) {
                  if (this.attributes[12] == 1) {
                     this.applyState((byte) 3);
                     break;
                  }
                  this.applyState((byte) 1);
                  this.applyState((byte) 33, (byte) -1);
               } else {
                  this.applyState((byte) 1);
               }
               break;
            default:
               break;
            }
         }
         this.attributes[27]--;
      }
   }

   private void finish(boolean success) {
      LevelScreen.releaseSprite(this.index);
      if (buildingRef != null) {
         if (GameEngine.player != null) {
            GameEngine.player.attributes[16] = -1;
         }
         LevelScreen.releaseSprite(buildingRef.index);
         buildingRef = null;
      }
      if ((this.flags & 0x8000) != 0) {
         return;
      }
      if (this.direction == 5) {
         GameEngine.carriedObject = null;
         GameEngine.waitCounter = 0;
      }
      if (this.kind == KIND_TURRET || this.kind == KIND_CANNON) {
         GameEngine.controlledSprite = null;
         if (GameEngine.paused) {
            GameEngine.paused = false;
         }
      }
      if (GameEngine.player != null && !this.isDisabled()) {
         GameEngine.player.applyState((byte) 1);
      }
      GameEngine.setPhase(5);
      if (success) {
         GameEngine.outcome = 0;
      } else {
         GameEngine.outcome = 2;
      }
      LevelScreen.setViewMode(4);
   }

   private void applyInput() {
      if (this.index == GameEngine.activeIndex && (this.flags & 0x8000) == 0) {
         boolean aiming = false;
         boolean commanding = false;
         if (this.attributes[12] == 1 && GameEngine.phase == 3) {
            aiming = true;
         } else if (this == LevelScreen.spriteAt(LevelScreen.followTarget) && GameEngine.phase == 2 || GameEngine.phase == 5 && LevelScreen.skipAnimations) {
            this.attributes[9] = 0;
            commanding = true;
         }
         if (aiming == commanding && (!GameEngine.paused || this.attributes[12] != 1)) {
            inputFlags = 0;
            return;
         }
         if (inputFlags == 0) {
            if (this.action == 2) {
               this.applyState((byte) 0);
               return;
            }
            if (this.action == 1 || this.action == 3) {
               GameEngine.idleTicks++;
            }
            return;
         }
         this.attributes[28] = 0;
         GameEngine.idleTicks = 0;
         boolean left = (inputFlags & 1) != 0;
         boolean right = (inputFlags & 2) != 0;
         boolean up = (inputFlags & 0x40) != 0;
         boolean down = (inputFlags & 0x80) != 0;
         boolean jumpRight = (inputFlags & 4) != 0;
         boolean jumpLeft = (inputFlags & 8) != 0;
         // opposing keys held together cancel each other out
         if (left && right || jumpRight && jumpLeft || up && down) {
            return;
         }
         if (!GameEngine.paused && (inputFlags & 0x10) != 0 && this.attributes[16] != 20 && this.attributes[16] != 25 && this.attributes[16] != 18 && this.action != 27 && this.action != 28) {
            inputFlags = 0;
            if (GameEngine.isGun(this.attributes[16])) {
               GameEngine.resetSelection();
               GameEngine.playCue(20);
            }
            if (this.attributes[16] != 7 && this.attributes[16] != 8) {
               this.applyState((byte) 4);
               return;
            }
            this.applyState((byte) 5);
            return;
         }
         if (!up && !down) {
            if (!jumpRight && !jumpLeft) {
               if (left || right) {
                  inputFlags = inputFlags & ~4 & ~8;
                  switch (this.action) {
                  case 1:
                  case 2:
                  case 3: {
                     byte oldFacing = this.attributes[5];
                     this.setFacing(left ? -1 : 1);
                     if (oldFacing != this.attributes[5]) {
                        if (GameEngine.hasCompanion() && selectedUnit != null && selectedUnit.attributes[1] != -1) {
                           if (this.attributes[5] == 1) {
                              selectedUnit.setAnimState(selectedUnit.attributes[1]);
                              return;
                           }
                           selectedUnit.setAnimState(selectedUnit.attributes[0]);
                        }
                        return;
                     }
                     this.walk();
                     break;
                  }
                  case 23:
                     if (left) {
                        this.velX -= 16384;
                        this.attributes[5] = -1;
                        this.flags &= ~1;
                        if (this.velX < -262144) {
                           this.velX = -262144;
                        }
                        break;
                     }
                     if (right) {
                        this.attributes[5] = 1;
                        this.flags |= 1;
                        this.velX += 16384;
                        if (this.velX > 262144) {
                           this.velX = 262144;
                        }
                     }
                     break;
                  case 27:
                  case 28:
                     this.walk();
                     break;
                  default:
                     break;
                  }
               }
            } else {
               if (this.attributes[5] == 1 && jumpRight || this.attributes[5] == -1 && jumpLeft) {
                  this.attributes[7] = 1;
               } else if (this.attributes[5] == 1 && jumpLeft || this.attributes[5] == -1 && jumpRight) {
                  this.attributes[7] = 0;
               }
               this.applyState((byte) 9);
               inputFlags = inputFlags & ~1 & ~2;
            }
         } else if (this.attributes[16] != 29 || !cursorShown) {
            switch (this.action) {
            case 1:
            case 3:
            case 5:
            case 24:
               if (!GameEngine.paused && GameEngine.usesAiming(this.attributes[16])) {
                  if (this.attributes[16] == 15) {
                     if (up && this.values[5] < 49152 && GameEngine.frameCount - this.values[8] > 8) {
                        this.values[5] += 16384;
                        this.values[8] = GameEngine.frameCount;
                     }
                     if (down && this.values[5] > 16384 && GameEngine.frameCount - this.values[8] > 8) {
                        this.values[5] -= 16384;
                        this.values[8] = GameEngine.frameCount;
                     }
                     break;
                  }
                  if (up && this.values[5] < 65536) {
                     this.values[5] += 1092;
                  }
                  if (down && this.values[5] > 0) {
                     this.values[5] -= 1092;
                  }
                  if (this.values[5] > 65536) {
                     this.values[5] = 65536;
                  }
                  if (this.values[5] < 0) {
                     this.values[5] = 0;
                  }
               }
               break;
            default:
               break;
            }
         }
         GameEngine.idleTicks = 0;
         return;
      }
   }

   static void clearInputFlags() {
      inputFlags = 0;
   }

   /**
    * Left and right bits follow the held state and clear on release. The up and down bits are only
    * set here, and applyInput or clearInputFlags clears them.
    */
   final void pollKeys() {
      if (GameEngine.inputLocked) {
         return;
      }
      if (GameCanvas.isKeyDown(2052)) {
         inputFlags |= 1;
      } else {
         inputFlags &= ~1;
      }
      if (GameCanvas.isKeyDown(8200)) {
         inputFlags |= 2;
      } else {
         inputFlags &= ~2;
      }
      if (GameCanvas.isKeyDown(513)) {
         inputFlags |= 0x40;
      }
      if (GameCanvas.isKeyDown(32770)) {
         inputFlags |= 0x80;
      }
      if (GameCanvas.isKeyPressed(256) && this.action != 23 && this.action != 25 && !GameCanvas.isKeyPressed(65536)) {
         inputFlags |= 4;
      }
      if (GameCanvas.isKeyPressed(1024) && this.action != 23 && this.action != 25 && !GameCanvas.isKeyPressed(65536)) {
         inputFlags |= 8;
      }
      if (GameCanvas.isKeyPressed(4112) && !GameEngine.paused && this.attributes[16] != -1 && GameEngine.phase == 2) {
         if (GameEngine.dialog != null && !GameEngine.dialogDismissed) {
            inputFlags |= 0x200;
         } else if (this.action != 24 && this.action != 25) {
            inputFlags |= 0x10;
         } else {
            inputFlags |= 0x20;
         }
      }
      if (GameCanvas.isKeyPressed(262144) && this.action == 3 && GameEngine.hasFuse(this.attributes[16])) {
         GameEngine.fuseSeconds++;
         if (GameEngine.player != null) {
            GameEngine.player.attributes[31] = 40;
         }
         if (GameEngine.fuseSeconds > 5) {
            GameEngine.fuseSeconds = 1;
         }
      }
   }

   private void walk() {
      int step = 131072 * this.attributes[5];
      if (this.action == 24 && this.values[5] >= 32768) {
         step <<= 1;
      }
      int result;
      if ((result = this.tryMove(step, this.posX, this.posY)) == -1) {
         if (this.action == 24) {
            this.applyState((byte) 0);
            return;
         }
         if (this.attributes[14] == 0) {
            this.applyState((byte) 7);
         } else {
            this.applyState((byte) 23);
         }
      }
      if (result == 1) {
         if (this.action != 2 && this.action != 24) {
            this.applyState((byte) 2);
         }
         Sprite self = this;
         for (int i = 0; i < LevelScreen.spriteCount; i++) {
            if (LevelScreen.activeFlags[i] == 1 && LevelScreen.sprites[i].kind == KIND_ZEPPELIN && self.collidesWith(LevelScreen.sprites[i], self.posX, self.posY)) {
               self.onCollision(LevelScreen.sprites[i], 0);
            }
         }
         if (this.animFrame == 0) {
            GameEngine.playCue(-1);
         } else if (this.animFrame == 2) {
            GameEngine.playCue(-1);
         }
      } else if (this.action == 2 || this.action == 3) {
         this.applyState((byte) 0);
      }
      this.moveTo(this.values[0], this.values[1]);
   }

   // Returns 1 when the step lands on ground, 0 when blocked, -1 when there is no ground below.
   private int tryMove(int stepX, int startX, int startY) {
      this.values[0] = startX;
      this.values[1] = startY;
      int targetX = this.values[0] + stepX;
      int targetY = this.values[1];
      int unit = FP;
      if (this.canOccupy(targetX, targetY)) {
         for (int i = 0; i < 4; i++) {
            targetY -= unit;
            if (!this.canOccupy(targetX, targetY)) {
               this.values[0] = targetX;
               this.values[1] = targetY;
               if (i > 0) {
                  this.attributes[6] = 1;
               }
               return 1;
            }
         }
         return 0;
      }
      for (int i = 0; i < 8; i++) {
         if (this.canOccupy(targetX, targetY + unit)) {
            this.values[0] = targetX;
            this.values[1] = targetY;
            if (i > 0 && !this.canOccupy(targetX + stepX, targetY + (unit << 1))) {
               this.attributes[6] = -1;
            } else {
               this.attributes[6] = 0;
            }
            return 1;
         }
         targetY += unit;
      }
      this.values[0] = targetX;
      return -1;
   }

   final boolean canOccupy(int x, int y) {
      if ((this.flags & 0x8000) != 0) {
         return false;
      }
      boolean solid = this.collidesWith(LevelScreen.terrain, x, y);
      boolean onPlatform = false;
      Sprite other;
      if (LevelScreen.platformCount != 0 && (other = this.findUnitAt(x, y)) != null && other.kind == 29) {
         onPlatform = true;
      }
      if (!solid && !onPlatform) {
         return false;
      }
      return true;
   }

    final boolean moveWithCollision(int newX, int newY) {
        int oldX;
        int oldY;
        if (newY >= (LevelScreen.levelHeight << 16)) { kill(); return true; }
        if (newY >= (LevelScreen.bottomLimit << 16) + (24 << 16)) {
            if ((flags & 0x8000) != 0) { LevelScreen.releaseSprite(index); return true; }
            applyState((byte) 14);
        }
        if (newX <= 0 || newX >= (LevelScreen.levelWidth << 16)) {
            if ((flags & 0x8000) == 0) GameEngine.playCue(9);
            kill(); return true;
        } else {
            if (canOccupy(newX, newY)) {
                if (action != 12 && action != 11) resetVelocity();
                if (isDisabled()) applyState((byte) 15);
            } else {
                oldX = posX; oldY = posY;
                posX = newX; posY = newY;
                if (attributes[3] == 0) LevelScreen.updateTriggers(this, oldX, oldY);
                if (selectedUnit != null && this == GameEngine.player) { selectedUnit.posX = posX; selectedUnit.posY = posY; }
                return true;
            }
        }
        return false;
    }

    final boolean issueOrder(int x, int y) {
        if (canOccupy(x, y)) return false;
        if ((int)(LevelScreen.timeLeft / 1000L) < 6) return false;
        values[3] = x;
        values[4] = y;
        GameEngine.setPhase(2);
        LevelScreen.setViewMode(3);
        lastActionTime = GameCanvas.elapsedTime();
        applyState((byte) 16);
        return true;
    }

    private void executeOrder(int order) {
        // ability execution by order code
        if (attributes[9] == 1 && LevelScreen.skipAnimations) return;
        attributes[27] = 10;
        attributes[9] = 1;
        GameEngine.orderPending = false;

        int angle = values[5] * 180 >> 16;
        if (order == 7 || order == 8) {
            angle += GameEngine.randomRange(-20, 20);
        }

        int speed = GameEngine.projectileSpeed(order);
        // Chargeable orders scale speed by shotPower (16.16) and then divide by 100. With shotPower
        // at 5<<16 from trySetStance, a speed of 1000 becomes 1000 * 5 / 100 = 50.
        if (GameEngine.isChargeable(order)) speed = (int)((long)speed * shotPower >> 16) / 100;

        int cos = GameEngine.cos(angle);
        int sin = GameEngine.sin(angle);
        int offset = getMuzzleOffset(order);
        int offX  = attributes[5] * (int)((long)offset * cos >> 16);
        int offY  = (int)((long)offset * sin >> 16);
        int vx = attributes[5] * (int)((long)speed * cos >> 16);
        int vy = (int)((long)speed * sin >> 16);

        int baseY = posY - (12 << 16);
        int spawnX = posX + offX;
        int spawnY = baseY + offY;

        switch (order) {
            case 0:
                Sprite flash = LevelScreen.allocSprite(5);
                // With the sprite table full, the shot goes without its flash.
                if (flash != null) {
                    flash.initAt(5, spawnX, spawnY);
                    flash.setSheet(2);
                    flash.setAnimState(2);
                }
                fireShot(spawnX, spawnY, vx, vy, (byte) 0);
                break;
            case 1:
                fireShot(spawnX, spawnY, vx, vy, (byte) 3);
                break;
            case 12:
                Sprite marker = LevelScreen.allocSprite(KIND_EXPLOD);
                if (marker == null) break;
                int tx = (spawnX + vx + attributes[5] * (12 << 16)) >> 16;
                int ty = (spawnY + vy) >> 16;
                marker.initAt(KIND_EXPLOD, tx << 16, ty << 16);
                break;
            case 11:
                castAbility((spawnX >> 16) + (attributes[5] << 2), spawnY >> 16, 23);
                break;
            case 14:
                castAbility((spawnX >> 16) + (attributes[5] << 2), spawnY >> 16, 22);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                if (vx != 0 || vy != 0) {
                    if (order != 7 && order != 8) GameEngine.playCue(3);
                    int offSx = attributes[5] * (int)((long)25 * FP * GameEngine.cos(angle) >> 16);
                    int offSy = (int)((long)25 * FP * GameEngine.sin(angle) >> 16);
                    Sprite smoke = LevelScreen.allocSprite(5);
                    if (smoke != null) {
                        smoke.initAt(5, posX + offSx, posY - (12 << 16) + offSy);
                        smoke.setSheet(2);
                        smoke.setAnimState(0);
                    }
                    int cx = spawnX, cy = spawnY;
                    while (true) {
                        cx += vx; cy += vy;
                        int tcx = cx >> 16, tcy = cy >> 16;
                        if (tcx < 0 || tcx > LevelScreen.levelWidth || tcy < 0 || tcy > LevelScreen.bottomLimit) break;
                        if (LevelScreen.isDiamondBlocked(tcx, tcy, 2, 2)) {
                            castByType(order, tcx, tcy);
                            break;
                        }
                        boolean hit = false;
                        for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
                            if (LevelScreen.activeFlags[i] != 1) continue;
                            Sprite o = LevelScreen.sprites[i];
                            if (o == this || o.kind != KIND_WORM || o.attributes[30] != 0 || o.isDisabled()) continue;
                            if (GameEngine.hitsRect(
                                    (o.posX >> 16) + o.bounds[0],
                                    (o.posY >> 16) + o.bounds[1],
                                    o.bounds[2] - o.bounds[0],
                                    o.bounds[3] - o.bounds[1],
                                    tcx, tcy, 3)) {
                                castByType(order, tcx, tcy);
                                hit = true;
                                break;
                            }
                        }
                        if (hit) break;
                    }
                }
                break;
            case 2:
                fireShot(spawnX, spawnY, vx, vy, (byte) 18);
                break;
            case 19:
                LevelScreen.stopClock();
                if (buildingRef != null) {
                    LevelScreen.releaseSprite(buildingRef.index);
                    buildingRef = null;
                }
                buildingRef = LevelScreen.allocSprite(4);
                if (buildingRef == null) break;
                buildingRef.initAt(4, cursorX << 16, cursorY << 16);
                buildingRef.setSheet(4);
                buildingRef.setAnimState(1);
                buildingRef.flags &= ~0x40;
                cursorShown = false;
                Sprite icon = LevelScreen.allocSprite(3);
                if (icon == null) break;
                icon.sheetId = 1;
                // The icon enters from the right edge, mirrored, when strikeSide is 1, and from
                // the left edge otherwise.
                if (strikeSide == 1) {
                    icon.posX = LevelScreen.levelWidth << 16;
                    icon.flags |= 0x01;
                } else {
                    icon.posX = 0;
                    icon.flags &= ~0x01;
                }
                icon.posY = 112 << 16;
                icon.setAnimState(0);
                break;
            case 17:
                GameEngine.lastActionFrame = GameEngine.frameCount;
                Sprite focus = LevelScreen.allocSprite(KIND_TURRET);
                if (focus == null) break;
                focus.initAt(KIND_TURRET, ((spawnX + vx) >> 16) << 16, ((spawnY + vy) >> 16) << 16);
                LevelScreen.snapCameraNext();
                LevelScreen.setFollowTarget(focus.index);
                focus.attributes[1] = 1;
                GameEngine.controlledSprite = focus;
                break;
            case 28:
                GameEngine.lastActionFrame = GameEngine.frameCount;
                Sprite peer = LevelScreen.allocSprite(KIND_TURRET);
                if (peer == null) break;
                peer.initAt(KIND_TURRET, ((spawnX + vx) >> 16) << 16, ((spawnY + vy) >> 16) << 16);
                LevelScreen.snapCameraNext();
                LevelScreen.setFollowTarget(peer.index);
                peer.attributes[1] = 0;
                GameEngine.controlledSprite = peer;
                break;
            case 3:
                fireShot(spawnX, spawnY, vx, vy, (byte) 7);
                break;
            case 4:
                fireShot(spawnX, spawnY, vx, vy, (byte) 20);
                break;
            case 9:
                fireShot(spawnX, spawnY, vx, vy, (byte) 5);
                GameEngine.shotAngle = angle;
                GameEngine.shotX = spawnX;
                GameEngine.shotY = spawnY;
                GameEngine.shotVelX = vx;
                GameEngine.shotVelY = vy;
                GameEngine.playCue(4);
                break;
            case 22:
                damageNearby((posX >> 16) + (attributes[5] << 1), posY >> 16);
                break;
            case 23:
                if (!issueOrder(cursorX << 16, cursorY << 16)) return;
                cursorShown = false;
                buildingRef = LevelScreen.allocSprite(4);
                if (buildingRef == null) break;
                buildingRef.initAt(4, cursorX << 16, cursorY << 16);
                buildingRef.setSheet(4);
                buildingRef.setAnimState(1);
                buildingRef.flags &= ~0x40;
                LevelScreen.spawnEffect((short) index, (byte) 1, (byte) 20, (byte) 1);
                break;
            case 29:
                Sprite shot29 = LevelScreen.allocSprite(5);
                if (shot29 != null) {
                    shot29.initAt(5, spawnX, spawnY);
                    shot29.setSheet(2);
                    shot29.setAnimState(2);
                }
                fireShot(spawnX, spawnY, vx, vy, (byte) 17);
                break;
            case 16:
                Sprite zone = LevelScreen.allocSprite(KIND_MINE);
                if (zone == null) break;
                int zx = (spawnX + vx + attributes[5] * (12 << 16)) >> 16;
                int zy = (spawnY + vy) >> 16;
                zone.initAt(KIND_MINE, zx << 16, zy << 16);
                zone.velX = 0;
                zone.velY = 0;
                zone.bounceY = 256 << 6;
                zone.startTime = GameCanvas.elapsedTime();
                zone.attributes[0] = 1;
                break;
            default:
                break;
        }

        if ((flags & 0x8000) != 0) return;

        if (order != 7 && order != 8) refreshCommand();

        if (attributes[3] != -1 && attributes[16] != -1
                && order != 7 && order != 8
                && GameEngine.weaponStock[attributes[3]][attributes[16]] != -1
                && (GameEngine.shotsFired == 0 || LevelScreen.skipAnimations)) {
            spendStock();
        }
        if (order != 7 && order != 8) GameEngine.shotsFired++;
        if (attributes[16] != -1 && GameEngine.weaponStock[attributes[3]][attributes[16]] == 0) {
            for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
                if (LevelScreen.activeFlags[i] != 1) continue;
                Sprite o = LevelScreen.sprites[i];
                if (o == null || o.kind != KIND_WORM || o.isDisabled()) continue;
                if (o.attributes[3] != attributes[3] || o.attributes[16] != attributes[16]) continue;
                o.attributes[16] = -1;
            }
            attributes[16] = -1;
        }
    }

    private void damageNearby(int x, int y) {
        GameEngine.playSound(242);
        int rx = x;
        int ry = y - 25;
        if (attributes[5] == -1) rx = x - 14;
        // This scans indices from 0 to spriteCount, not the firstSpriteIndex range the other
        // loops use.
        for (int i = 0; i < LevelScreen.spriteCount; i++) {
            if (LevelScreen.activeFlags[i] != 1) continue;
            Sprite o = LevelScreen.sprites[i];
            if (o == this) continue;
            if (o.kind != KIND_WORM && o.kind != KIND_BARREL && o.kind != KIND_MINE && o.kind != KIND_ZEPPELIN) continue;
            if (!GameEngine.rectsOverlap(rx, ry, 14, 25,
                    (o.posX >> 16) + o.bounds[0],
                    (o.posY >> 16) + o.bounds[1],
                    o.bounds[2] - o.bounds[0],
                    o.bounds[3] - o.bounds[1])) continue;
            o.takeHit(24, GameEngine.weaponStats[24][0]);
        }
    }

    final void startAnim(int id) {
        if (animId == id) return;
        setAnimState(id);
        switch (id) {
            case 1:  case 4:  case 8:  case 12: case 20:
            case 21: case 22: case 25: case 27: case 28:
            case 29: case 30: case 31: case 32: case 33:
            case 34: case 35: case 36: case 37: case 38:
            case 40: case 42: case 43: case 44: case 50: case 53:
            case 79: case 82:
                flags &= ~0x40;
                break;
            default:
                flags |= 0x40;
                break;
        }
    }

    private void showStatus(int code, int x, int y, boolean flash) {
        if (GameEngine.isOverlayHidden()) return;
        GameEngine.textBuffer.clear();
        if (code == 1000) {
            GameEngine.textBuffer.append(currencyLabel);
        } else {
            GameEngine.textBuffer.append(code);
        }
        if (flash && GameEngine.frameCount / 5 % 2 != 0) {
            GameEngine.drawText(GameEngine.textBuffer, x, y, 33, GameEngine.flashFont);
        } else {
            GameEngine.drawText(GameEngine.textBuffer, x, y, 33, getTeamFont());
        }
    }

    private void addDamage(int stat, int amount) {
        if (stat == 23) amount = health / 2;
        if (stat == 24) applyState((byte) 20);
        if (GameEngine.damageMode == 3) {
            amount = health;
        } else if (GameEngine.damageMode == 1) {
            if (GameEngine.isFullDamage(stat)) amount = health;
        } else if (GameEngine.damageMode == 4) {
            amount = 0;
        }
        values[9] += amount;
        if (GameEngine.player.index == index && !LevelScreen.skipAnimations) {
            // Setting shotsFired to the shot limit makes every shotsFired < getShotsPerTurn()
            // check see no shots left.
            GameEngine.shotsFired = getShotsPerTurn();
            GameEngine.damageTaken = true;
            if (!GameEngine.currentUnitAlive) {
                GameEngine.setPhase(5);
                LevelScreen.stopClock();
            }
        }
    }

    private void drawOverlay(int x, int y) {
        if ((attributes[9] == 1 && GameEngine.isChargeable(attributes[16])) || (flags & 0x8000) != 0) return;
        int angle = values[5] * 180 >> 16;
        int cos = GameEngine.cos(angle);
        int sin = GameEngine.sin(angle);
        int crossX = attributes[5] * (int)(75L * FP * cos >> 16) >> 16;
        int crossY = (int)(75L * FP * sin >> 16) >> 16;
        int distance = 0;
        if (attributes[9] == 0 && (action == 4 || action == 36)) {
            // Segments round up per 15 pixels of shotPower: 5<<16 gives 1 segment, 30<<16 gives 2.
            // Each one starts 15 pixels out.
            int cnt = ((shotPower >> 16) + 14) / 15;
            for (int i = 0; i < cnt; i++) {
                GameEngine.spriteSheets[2].setFrame(58 + i, 0, 0, 0);
                int span = Rasterizer.bounds[2] - Rasterizer.bounds[0];
                int px = attributes[5] * (int)((long)(distance + (15 << 16)) * cos >> 16) >> 16;
                int py = (int)((long)(distance + (15 << 16)) * sin >> 16) >> 16;
                GameEngine.spriteSheets[2].draw(58 + i, x + px, y - 12 + py, 0);
                distance += span * 3 << 16 >> 2;
            }
        }
        if (GameEngine.usesAiming(attributes[16])) {
            GameEngine.spriteSheets[4].draw(0, x + crossX, y - 12 + crossY, 0);
        }
    }

    static boolean isValidType(int type) {
        return type >= 0 && type <= 10;
    }

    static int getFrame(int kind, int action) {
        if (!isValidType(kind)) return -1;
        switch (action) {
            case 1:  return kind + 81;
            case 2:  return kind + 151;
            case 3:  return 109;
            case 4:  return kind + 98;
            case 5:  return kind + 22;
            case 6:  return kind + 11;
            case 9:  return kind + 70;
            case 7:  return kind + 128;
            case 8:  return kind + 163;
            case 29: return kind;
            case 12: return 121;
            case 16: return 206;
            case 17:
            // Cycles through frames 92, 93 and 94 with frameCount.
            case 28: return 92 + GameEngine.frameCount % 3;
            case -1:
            case 10: case 11: case 14: case 15:
            case 18: case 19: case 20: case 21:
            case 22: case 23: case 24: case 25:
                return -1;
            default: return action * 11 + kind;
        }
    }

    final int getShotsPerTurn() {
        if (LevelScreen.skipAnimations) return 10000;
        switch (attributes[16]) {
            case 5: return 2;
            case 6: return 3;
            default: return 1;
        }
    }

    final boolean trySelectWeapon(byte weapon) {
        byte prevWeapon = attributes[16];
        if (GameEngine.hasFuse(weapon)) GameEngine.fuseSeconds = 3;
        if (buildingRef != null) {
            LevelScreen.releaseSprite(buildingRef.index);
            buildingRef = null;
        }
        if (GameEngine.weaponStock[attributes[3]][weapon] == 0) return false;
        attributes[16] = weapon;
        if ((action == 17 || action == 27) && weapon != 24) action = 1;
        switch (attributes[16]) {
            case 19: case 29:
                cursorX = posX >> 16;
                cursorY = posY >> 16;
                strikeShots = 0;
                cursorShown = true;
                if (buildingRef != null) {
                    LevelScreen.releaseSprite(buildingRef.index);
                    buildingRef = null;
                }
                for (int i = 0; i < LevelScreen.spriteCount; i++) {
                    if (LevelScreen.sprites[i].kind == 3) LevelScreen.releaseSprite(i);
                }
                GameEngine.setPhase(3);
                break;
            case 18: applyState((byte) 28); break;
            case 15:
                values[5] = 32768;
                startAnim(41);
                break;
            case 23:
                cursorShown = true;
                values[3] = posX >> 16;
                values[4] = posY >> 16;
                GameEngine.setPhase(3);
                LevelScreen.setViewMode(1);
                break;
            case 20:
                attributes[14] = 1;
                attributes[15] = 0;
                break;
            case 21:
                attributes[18] = 0;
                attributes[19] = 0;
                break;
            case 25:
                applyState((byte) 27);
                break;
            case 27:
                attributes[16] = prevWeapon;
                applyState((byte) 17);
                break;
            case 26:
                attributes[16] = prevWeapon;
                GameEngine.menuRequested = true;
                break;
            case 0: case 1: case 2: case 4:
                cursorShown = false;
                break;
            default:
                cursorShown = false;
                break;
        }
        if (!GameEngine.usesAiming(attributes[16])) values[5] = 32768;
        LevelScreen.fireTrigger((short) 66, this);
        GameEngine.selectionChanged = true;
        GameEngine.selectionTime = GameCanvas.elapsedTime();
        scheduleTimer();
        return true;
    }

    private void scheduleTimer() {
        if (attributes[16] == 14) {
            if (GameEngine.shotsFired < getShotsPerTurn()) startAnim(71);
            return;
        }
        if (attributes[16] == 11) {
            if (GameEngine.shotsFired < getShotsPerTurn()) startAnim(77);
            return;
        }
        if (attributes[16] == 15) { startAnim(41); return; }
        if (attributes[16] == 22) {
            if (GameEngine.shotsFired < getShotsPerTurn()) startAnim(46);
            return;
        }
        if (attributes[16] == 21) {
            if (values[7] > 0) startAnim(82);
        }
    }

    final boolean trySetStance(byte stance) {
        if (!GameEngine.isStanceAllowed(stance)) return false;
        switch (stance) {
            case 0: case 1: case 2: case 3: case 4:
                values[5] = 32768;
                shotPower = 5 << 16;
                break;
            default: break;
        }
        attributes[17] = stance;
        return true;
    }

    final boolean isDisabled() {
        if ((flags & 0x18) == 0x18) return true;
        switch (action) {
            case 13: case 14: case 15: return true;
            default: return false;
        }
    }

    final boolean isOnScreen() {
        int dx = (posX >> 16) - LevelScreen.cameraX;
        int dy = (posY >> 16) - LevelScreen.cameraY;
        return dx > 0 && dx < GameEngine.screenWidth && dy > 0 && dy < GameEngine.screenHeight;
    }

    final int getBaseY() {
        return posY - (12 << 16);
    }

    private boolean isLinked() {
        return velX != 0 && velY != 0;
    }

    final void setFacing(int value) {
        attributes[5] = (byte) value;
        if (attributes[5] == 1) flags |= 0x01;
        else flags &= ~0x01;
    }

    private void refreshCommand() {
        applyCommand(attributes[16]);
    }

    private void applyCommand(int state) {
        // With animations skipped or in phase 4, the idle timer is not restarted. clockLimit is
        // in milliseconds.
        if (LevelScreen.skipAnimations || GameEngine.phase == 4) {
            GameEngine.setPhase(5);
            return;
        }
        switch (state) {
            // Order 23 returns without setPhase(5).
            case 23: return;
            case 0: case 7: case 8: case 9: case 10: case 11:
            case 14: case 16: case 21: case 22: case 24: case 29:
                LevelScreen.restartClock();
                LevelScreen.clockLimit = 6000;
                break;
            case 12:
                LevelScreen.restartClock();
                LevelScreen.clockLimit = GameEngine.fuseSeconds * 1000;
                break;
            case 1: case 2: case 3: case 4:
                LevelScreen.restartClock();
                LevelScreen.clockLimit = GameEngine.fuseSeconds * 1000;
                break;
            case 28:
                LevelScreen.restartClock();
                LevelScreen.clockLimit = 10000;
                break;
            case 17:
                LevelScreen.restartClock();
                LevelScreen.clockLimit = 25000;
                break;
            case 15:
                LevelScreen.resumeClock();
                LevelScreen.restartClock();
                LevelScreen.clockLimit = 6000;
                break;
            case 5: case 6:
                if (GameEngine.shotsFired >= getShotsPerTurn() - 1 && values[9] == 0 && !GameEngine.damageTaken) {
                    LevelScreen.restartClock();
                    LevelScreen.clockLimit = 6000;
                }
                break;
        }
        GameEngine.setPhase(5);
    }

    static boolean isDifferent(int first, int second) {
        boolean diff;
        if (GameEngine.ruleSet == 313) {
            diff = first != second;
        } else if (first == 0 && second != 0) diff = true;
        else diff = first != 0 && second == 0;
        return diff;
    }

    private Object getTeamFont() {
        switch (attributes[3]) {
            case 0: return GameEngine.teamFont0;
            case 1: return GameEngine.teamFont1;
            case 2: return GameEngine.teamFont2;
            default: break;
        }
        return GameEngine.teamFont0;
    }

    private static void setFactionFlag(int faction, boolean on) {
        for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
            if (LevelScreen.activeFlags[i] != 1) continue;
            if (LevelScreen.sprites[i].attributes[3] != faction) continue;
            if (on) {
                LevelScreen.sprites[i].attributes[29] = 1;
            } else {
                LevelScreen.sprites[i].attributes[29] = 0;
                LevelScreen.expireEffects();
            }
        }
    }

    private void updateAimPose() {
        int level = 28 + (11 * values[5] >> 16);
        startAnim(level > 38 ? 38 : level);
    }

    private void spendStock() {
        if (attributes[16] != -1 && GameEngine.weaponStock[attributes[3]][attributes[16]] != -1) {
            GameEngine.weaponStock[attributes[3]][attributes[16]]--;
            GameEngine.onWeaponUsed(this, attributes[16]);
        }
        if (attributes[16] == -1 || GameEngine.weaponStock[attributes[3]][attributes[16]] != 0) return;
        byte weapon = attributes[16];
        for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
            if (LevelScreen.activeFlags[i] != 1) continue;
            Sprite o = LevelScreen.sprites[i];
            if (o == null || o.kind != KIND_WORM || o.isDisabled()) continue;
            if (o.attributes[3] != attributes[3] || o.attributes[16] != weapon) continue;
            o.attributes[16] = -1;
        }
    }

    private static int getMuzzleOffset(int type) {
        int offset = 0;
        if (type == 0 || type == 1 || type == 2 || type == 4 || type == 3 || type == 29) {
            offset = 10 << 16;
        }
        return offset;
    }

    final void markRevealed() { attributes[22] = 1; }

    final void setOwner(int owner) {
        if (owner == -1) attributes[3] = (byte)(index % 2);
        else attributes[3] = (byte) owner;
        attributes[12] = 1;
        if (attributes[3] != 0 && GameEngine.ruleSet == 0) {
            attributes[12] = 0;
            initTables();
        }
    }

    private void kill() {
        if ((flags & 0x18) != 0) return;
        if ((flags & 0x8000) != 0 || action == 15) { LevelScreen.releaseSprite(index); return; }
        GameEngine.showMessage(16);
        if (GameEngine.player != null && index == GameEngine.player.index) {
            GameEngine.currentUnitAlive = false;
            GameEngine.setPhase(5);
        }
        LevelScreen.fireTrigger((short) 63, this);
        GameEngine.teamCounts[attributes[3]]--;
        LevelScreen.fireTrigger((short) 67, this);
        if (GameEngine.activeIndex != -1) LevelScreen.sprites[GameEngine.activeIndex].attributes[24]++;
        LevelScreen.releaseSprite(index);
    }

  private void updateIdle() {
    if (this != GameEngine.player) {
      // A non-player sprite keeps action 7 for counters[0] ticks, counted in counters[1] (a stint
      // lasts up to 400 ticks), then switches to 7 or 8 at random.
      if (animId == 7) {
        if (counters[1] > counters[0]) {
          startAnim(GameEngine.randomRange(7, 8));
        }
      }
      else if (isAnimDone()) {
        startAnim(7);
        counters[1] = 0;
        // pick how long this stint lasts
        counters[0] = ((short) (GameEngine.randomRange(120, 200)));
      }
      counters[1] += 1;
      return;
    }
    if (attributes[21] == 1 && !LevelScreen.messageShowing) {
      startAnim(7);
      attributes[21] = 0;
      GameEngine.scriptRunning = false;
      GameEngine.setPhase(5);
    }
    else if (this == GameEngine.player && !GameEngine.scriptRunning && GameEngine.shotsFired < getShotsPerTurn() && attributes[16] != -1) {
      applyState(((byte) (3)));
    }
  }

  private void updateGather() {
    if (attributes[10] == 1) {
      if (LevelScreen.cameraArrived) {
        startAnim(51);
        attributes[10] = 0;
        return;
      }
    }
    else if (isAnimDone()) {
      long elapsed = GameCanvas.elapsedTime() - lastActionTime;
      switch (animId) {
        case 51:
          if (elapsed > 3500L) {
            setAnimState(52);
            LevelScreen.spawnEffect(((short) (index)), ((byte) (1)), ((byte) (20)), ((byte) (1)));
            lastActionTime = GameCanvas.elapsedTime();
          }
          if (elapsed > 2500L) {
            moveWithCollision(values[3], values[4]);
            return;
          }
          break;
        case 52:
          if (!LevelScreen.messageShowing) {
            applyState(((byte) (7)));
            attributes[21] = 1;
            LevelScreen.selectSprite(buildingRef.index);
            return;
          }
          applyState(((byte) (0)));
      }
    }
  }

  private void updateSteering() {
    if (GameCanvas.elapsedTime() - startTime < 3000L && (inputFlags & 0x20) == 0) {
      if ((GameCanvas.elapsedTime() - startTime) % 2L != 0L) {
        return;
      }
      if (attributes[5] == 1) {
        inputFlags |= 2;
      }
      else {
        inputFlags |= 1;
      }
      if (values[5] > 32768) {
        startAnim(42);
      }
      else if (values[5] < 32768) {
        startAnim(44);
      }
      else {
        startAnim(43);
      }
      int offY = -4;
      int offX;
      if (values[5] > 32768) {
        offX = attributes[5] == 1 ? 11 : -11;
        // cos(22)/sin(22) in 16.16 times |offX| gives the vertical offset for the two slanted
        // cases.
        offY = -4 - ((int) (((long) (int) (((long) GameEngine.cos(22) << 16) / GameEngine.sin(22)) * (Math.abs(offX) << 16)) >> 16) >> 16);
      }
      else if (values[5] < 32768) {
        offX = attributes[5] == 1 ? 11 : -11;
        offY = -4 + ((int) (((long) (int) (((long) GameEngine.cos(22) << 16) / GameEngine.sin(22)) * (Math.abs(offX) << 16)) >> 16) >> 16);
      }
      else {
        offX = attributes[5] == 1 ? 23 : -23;
      }
      int x0, y0;
      x0 = (posX >> 16) + offX / 2;
      y0 = ((posY - 786432) >> 16) + offY;
      LevelScreen.carveCircle((posX >> 16), y0, 12);
      LevelScreen.carveCircle(x0, y0, 12);
      if (offY == -4) {
        LevelScreen.carveCircle(x0 + offX / 2, y0, 12);
      }
      LevelScreen.applyForce(15, 13, (x0 << 16), (y0 << 16));
      walk();
    }
    else {
      GameEngine.shotsFired++;
      applyState(((byte) (0)));
      refreshCommand();
    }
  }

  private void updateMoving() {
    if (values[7] <= 0) {
      applyState(((byte) (0)));
      attributes[16] = -1;
      GameEngine.playSounds(228, 229);
      return;
    }
    attributes[19] = 0;
    if ((inputFlags & 0x40) != 0) {
      nudge(0, -FP);
      attributes[19] = 1;
    }
    if ((inputFlags & 1) != 0) {
      nudge(-16384, 0);
      attributes[19] = 1;
      setFacing(-1);
    }
    else if ((inputFlags & 2) != 0) {
      nudge(16384, 0);
      attributes[19] = 1;
      setFacing(1);
    }
    if ((inputFlags & 0x20) != 0) {
      applyState(((byte) (0)));
      attributes[16] = -1;
      GameEngine.playSounds(228, 229);
      return;
    }
    startAnim(40);
    if (attributes[19] == 1) {
      values[7] -= 32768;
      if (values[7] < 0) {
        values[7] = 0;
      }
    }
    else {
      startAnim(82);
    }
  }

  private boolean findTarget() {
    if (GameEngine.weaponStock[attributes[3]][23] != 0 && lockedWeapon == -1) {
      for (int u = LevelScreen.firstSpriteIndex; u < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; u++) {
        Sprite other;
        if (LevelScreen.activeFlags[u] != 1) {
          continue;
        }
        other = LevelScreen.sprites[u];
        if (other == null || other.kind != KIND_WORM || other.isDisabled() || other.attributes[3] != 0) {
          continue;
        }
        int tries = 0;
        int free;
        do {
          cursorX = other.posX + GameEngine.randomRange(-1966080, 1966080);
          cursorY = other.posY - GameEngine.randomRange(655360, 2621440);
          free = !canOccupy(cursorX, cursorY) ? 1 : 0;
          if (scanY(cursorX >> 16, cursorY >> 16, false) >= LevelScreen.bottomLimit) {
            free = 0;
          }
        } while (++tries < 5 && free == 0);
        if (free == 1) {
          // On success, cursorX and cursorY leave in whole cells.
          cursorX >>= 16;
          cursorY >>= 16;
          applyState(((byte) (39)), ((byte) (-1)));
          return true;
        }
      }
    }
    return false;
  }

  private void startPath(int startCell, byte savedAction) {
    if (startCell == 0) {
      applyState(savedAction, ((byte) (-1)));
      return;
    }
    // Each candidateTable entry is a triple: x, y, and the byte offset of its records in routeRecords. A
    // startCell of 0 skips the route and applies savedAction directly.
    pathOffset = candidateTable[startCell * 3 + 2];
    routeEndX = candidateTable[startCell * 3] << 16;
    routeEndY = candidateTable[startCell * 3 + 1] << 16;
    destX = routeEndX;
    destY = routeEndY;
    applyState(((byte) (38)), savedAction);
  }

  private void scoreNeighbors(Path path, boolean reuse) {
    int centerX = path.targetX;
    int centerY = path.targetY;
    int score = 0;
    int badPenalty = 0;
    if (path.blastRadius == 0) {
      return;
    }
    int edgeDamage = path.edgeDamage;
    int centerDamage = path.centerDamage;
    for (int u = LevelScreen.firstSpriteIndex; u < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; u++) {
      if (LevelScreen.activeFlags[u] != 1) {
        continue;
      }
      Sprite other = LevelScreen.sprites[u];
      if (other.kind != KIND_WORM) {
        continue;
      }
      int cellX = other.posX;
      int cellY = other.posY;
      GameEngine.scratch[0] = cellX - centerX;
      GameEngine.scratch[1] = cellY - centerY;
      int distance;
      if ((distance = GameEngine.vectorLength(GameEngine.scratch)) > path.blastRadius) {
        continue;
      }
      int bonus;
      if ((bonus = (edgeDamage << 16) + (int) ((long) (centerDamage - edgeDamage << 16) * (int) (((long) path.blastRadius - distance << 16) / path.blastRadius) >> 16)) >> 16 <= 0) {
        continue;
      }
      // The bonus is divided by 3 for a unit at the water line, falling to 1 at 100 px above or
      // below it and beyond: past 150 px an unclamped distance made the divisor 0 or negative.
      int contribution = ((int) (((long) bonus << 16) / (GameEngine.fixedMul((6553600 - Math.min(6553600, Math.abs((LevelScreen.bottomLimit << 16) - cellY))) / 100, 131072) + FP)));
      int penalty = 0;
      if (!isDifferent(attributes[3], other.attributes[3])) {
        penalty += 2;
      }
      if (penalty == 0) {
        if (other.attributes[12] == 1) {
          contribution <<= 1;
        }
        score += contribution;
      }
      else {
        badPenalty += contribution * (penalty + 1);
      }
    }
    path.enemyDamage = score;
    path.friendlyDamage = badPenalty;
  }

  private void addPoint(int startX, int startY, int direction, int baseScore) {
    plotPath(startX, startY, direction, baseScore, true);
  }

  /**
   * Depth-first flood over reachable cells. commandCount is the height of the commandBuffer stack:
   * recordPoint pushes and each commandCount -= 1 pops, so addWaypoint always snapshots the route to
   * the current point. The capacity guards must stay ahead of the first push.
   */
  private void plotPath(int startX, int startY, int direction, int baseScore, boolean record) {
    if (direction == 0) {
      return;
    }
    if (isLinked()) {
      return;
    }
    if (encodedCount >= 2048) {
      return;
    }
    if (!canOccupy(startX, startY + FP)) {
      return;
    }
    if (visitedCount >= 1008 || commandCount >= 48) {
      return;
    }
    if (isPointMarked(startX, startY)) {
      return;
    }
    pointsSinceWaypoint += 1;
    if (pointsSinceWaypoint >= 16) {
      pointsSinceWaypoint = 0;
      addWaypoint(startX >> 16, startY >> 16);
    }
    if (record) {
      visitedPoints[visitedCount][0] = (short) (startX >> 16);
      visitedPoints[visitedCount][1] = (short) (startY >> 16);
      visitedCount += 1;
    }
    recordPoint(startX, startY, direction);
    switch (tryMove(direction * 131072, startX, startY)) {
    case -1:
      int step = 0;
      // Scans down at most maxDropRows rows until the next row is occupiable. A row costing more than
      // baseScore aborts the scan by forcing step to maxDropRows.
      while (step < maxDropRows && !canOccupy(startX, startY + ((step + 1) << 16))) {
        step += 1;
        if (computeCost(startX, startY + (step << 16)) > baseScore) {
          step = maxDropRows;
        }
      }
      if (step < maxDropRows && !isPointMarked(startX, startY + (step << 16))) {
        recordPoint(startX, startY, 4);
        jumpThreshold = 0;
        addPoint(startX, startY + (step << 16), direction, baseScore);
        jumpThreshold = 0;
        addPoint(startX, startY + (step << 16), -direction, baseScore);
        jumpThreshold = 0;
        commandCount -= 1;
      }
      else {
        jumpThreshold = 8;
      }
      break;
    case 1:
      startX = values[0];
      startY = values[1];
      jumpThreshold = 0;
      int costHere;
      if ((costHere = computeCost(startX, startY)) <= baseScore) {
        addPoint(startX, startY, direction, costHere);
      }
      else {
        jumpThreshold = 8;
      }
      break;
    case 0:
      jumpThreshold = 16;
      break;
    }
    commandCount -= 1;
    // jumpCounter is static and shared across the recursion, so it counts all points visited, not
    // per branch. jumpThreshold is 8 after a failed drop or rising cost and 16 after case 0.
    if (jumpThreshold > 0) {
      jumpCounter += 1;
      if (jumpCounter >= jumpThreshold) {
        jumpThreshold = 0;
        jumpCounter = 0;
        recordPoint(startX, startY, direction << 1);
        traceLowJump(startX, startY, direction, baseScore);
        commandCount -= 1;
        jumpThreshold = 0;
        jumpCounter = 0;
        recordPoint(startX, startY, direction * 3);
        traceHighJump(startX, startY, direction, baseScore);
        commandCount -= 1;
        jumpThreshold = 0;
        jumpCounter = 0;
        recordPoint(startX, startY, direction * -2);
        traceLowJump(startX, startY, -direction, baseScore);
        commandCount -= 1;
        jumpThreshold = 0;
        jumpCounter = 0;
        recordPoint(startX, startY, direction * -3);
        traceHighJump(startX, startY, -direction, baseScore);
        commandCount -= 1;
        jumpThreshold = 0;
        jumpCounter = 0;
      }
    }
  }

  private void traceLowJump(int cellX, int cellY, int dir, int bound) {
    // 393216 is 6 << 16, a 6-cell launch vector whose x is mirrored by dir and whose y is
    // negative. The high jump uses 589824, 9 cells.
    int deltaX = (int) (393216L * GameEngine.sin(65) >> 16) * dir;
    int deltaY = -(int) (393216L * GameEngine.cos(65) >> 16);
    traceJumpArc(cellX, cellY, deltaX, deltaY, dir, bound);
  }

  private void traceHighJump(int cellX, int cellY, int dir, int bound) {
    int deltaX = (int) (589824L * GameEngine.sin(85) >> 16) * dir;
    int deltaY = -(int) (589824L * GameEngine.cos(85) >> 16);
    traceJumpArc(cellX, cellY, deltaX, deltaY, dir, bound);
  }

  private void traceJumpArc(int startX, int startY, int deltaX, int deltaY, int dir, int bound) {
    int unit = FP;
    int curY = startY;
    int prevX = startX >> 16;
    int prevY = startY >> 16;
    int half = 1 << 15;
    for (int i = unit; i < 64 * unit; i += unit) {
      int nudge = ((int) (((long) (i + unit) * i) >> 16));
      int curX = startX + ((int) (((long) deltaX * i) >> 16));
      int nextY = startY + ((int) (((long) deltaY * i) >> 16) + ((int) (((long) half * nudge) >> 16)) / 2);
      int fall = nextY - curY;
      curY = nextY;
      if (fall < unit || !canOccupy(curX, curY)) {
        continue;
      }
      if (prevX == curX >> 16 && prevY == curY >> 16) {
        return;
      }
      int cmp = deltaY + i + unit;
      int landingSide;
      if (Math.abs(deltaX) >= Math.abs(cmp)) {
        landingSide = (deltaX < 0 ? 0 : 1);
      }
      else {
        landingSide = 2 + (cmp > 0 ? 1 : 0);
      }
      if (landingSide == 0 || landingSide == 1) {
        return;
      }
      int itrX = curX - deltaX;
      int itrY = curY - cmp;
      // step downward while the cell is not occupiable and the row stays inside the map
      for (int inMap = 1; !canOccupy(itrX, itrY) && inMap != 0; inMap = (itrY += unit) >> 16 >= 0 && itrY >> 16 < LevelScreen.mapTop + LevelScreen.mapHeight ? 1 : 0) {
      }
      if (isPointMarked(itrX, itrY)) {
        return;
      }
      int probeX = itrX;
      int probeY = itrY;
      Sprite rover = this;
      int blocked = 0;
      int k = 0;
      while (k < 3) {
        if (rover.tryMove(-unit, probeX, probeY) != 1) {
          blocked = 1;
          break;
        }
        if (Math.abs(0) > 4 * unit) {
          blocked = 1;
          break;
        }
        k += 1;
      }
      if (blocked == 0) {
        k = 0;
        while (k < 3) {
          if (rover.tryMove(unit, probeX, probeY) != 1) {
            blocked = 1;
            break;
          }
          if (Math.abs(0) > 4 * unit) {
            blocked = 1;
            break;
          }
          k += 1;
        }
      }
      if (blocked == 0) {
        // record is false, so these landings continue the flood without entering visitedPoints.
        plotPath(itrX, itrY, dir, bound, false);
        plotPath(itrX, itrY, -dir, bound, false);
      }
      return;
    }
  }

  /**
   * Each kind-16 hazard within a Manhattan distance of 28 cells adds 28 minus the distance, and
   * each row past bottomLimit - 8 adds 10. A hazard 10 cells away on row bottomLimit - 5 gives 18 +
   * 30 = 48.
   */
  private int computeCost(int px, int py) {
    int y = py;
    int x = px;
    int penalty = 0;
    for (int u = LevelScreen.firstMineSlot; u < LevelScreen.firstMineSlot + LevelScreen.mineCount; u++) {
      Sprite other = LevelScreen.sprites[u];
      if (LevelScreen.activeFlags[u] != 1 || other == null || other.kind != KIND_MINE) {
        continue;
      }
      int ox = other.posX;
      int oy = other.posY;
      int distance;
      if ((distance = Math.abs((x - ox) >> 16) + Math.abs((y - oy) >> 16)) < 28) {
        penalty += 28 - distance;
      }
    }
    int rowFactor = y >> 16;
    int extra = rowFactor <= LevelScreen.bottomLimit - 8 ? 0 : (rowFactor - (LevelScreen.bottomLimit - 8)) * 10;
    return penalty + extra;
  }

  private static boolean isPointMarked(int cx, int cy) {
    int x = cx >> 16;
    int y = cy >> 16;
    for (int k = 0; k < visitedCount; k += 1) {
      if (visitedPoints[k][0] == x && visitedPoints[k][1] == y) {
        return true;
      }
    }
    return false;
  }

  private static void recordPoint(int px, int py, int direction) {
    commandBuffer[commandCount][0] = ((short) (px + (1 << 15) >> 16));
    commandBuffer[commandCount][1] = ((short) (py + (1 << 15) >> 16));
    commandBuffer[commandCount][2] = ((short) direction);
    commandCount += 1;
  }

  /**
   * Copies the current point stack into routeRecords as 5-byte records (x low, x high, y low, y high,
   * direction), then writes one all-zero record as terminator. It stores the candidate cell and
   * the byte offset of its first record in candidateTable. Coordinates keep only 16 bits and direction
   * only 8. Capacity is 128 candidates and 2048 records.
   */
  private static boolean addWaypoint(int startX, int startY) {
    if (candidateCount >= 128) {
      return false;
    }
    candidateTable[candidateCount * 3] = (short) startX;
    candidateTable[candidateCount * 3 + 1] = (short) startY;
    int base = encodedCount * 5;
    for (int k = 0; k < commandCount; k++) {
      if (encodedCount >= 2048) {
        return false;
      }
      int offset = encodedCount * 5;
      routeRecords[offset] = ((byte) commandBuffer[k][0]);
      routeRecords[offset + 1] = ((byte) (commandBuffer[k][0] >> 8));
      routeRecords[offset + 2] = ((byte) commandBuffer[k][1]);
      routeRecords[offset + 3] = ((byte) (commandBuffer[k][1] >> 8));
      routeRecords[offset + 4] = ((byte) commandBuffer[k][2]);
      encodedCount++;
    }
    routeRecords[encodedCount * 5] = 0;
    routeRecords[encodedCount * 5 + 1] = 0;
    routeRecords[encodedCount * 5 + 2] = 0;
    routeRecords[encodedCount * 5 + 3] = 0;
    routeRecords[encodedCount * 5 + 4] = 0;
    encodedCount += 1;
    candidateTable[candidateCount * 3 + 2] = (short) base;
    candidateCount++;
    return true;
  }

  private boolean updateTurn() {
    // ±1 walks until within one cell of destX/destY, or until more than 3 cells from the record's
    // start cell. ±2 and ±3 face and set bit 4 or 8 once, and the next call clears them through
    // jumpIssued. 4 ends at once.
    switch (stepMove) {
    case -1:
    case 1:
      if (stepMove == -1) {
        inputFlags |= 1;
      }
      else {
        inputFlags |= 2;
      }
      if (Math.abs(destX - ((posX + (1 << 15)) & 0xFFFF0000)) <= FP && Math.abs(destY - ((posY + (1 << 15)) & 0xFFFF0000)) <= FP) {
        stepMove = 0;
        break;
      }
      if (Math.abs(stepStartX - (posX >> 16)) <= 3 && Math.abs(stepStartY - (posY >> 16)) <= 3) {
        break;
      }
      stepMove = 0;
      break;
    case -3:
    case -2:
    case 2:
    case 3:
      if (!jumpIssued) {
        int direction = stepMove > 0 ? 1 : -1;
        if (Math.abs(stepMove) == 2) {
          setFacing(direction);
          if (direction < 0) {
            inputFlags |= 4;
          }
          else {
            inputFlags |= 8;
          }
        }
        else {
          setFacing(-direction);
          if (direction < 0) {
            inputFlags |= 4;
          }
          else {
            inputFlags |= 8;
          }
        }
        jumpIssued = true;
      }
      else {
        stepMove = 0;
      }
      break;
    case 4:
      stepMove = 0;
      break;
    }
    if (stepMove == 0) {
      return false;
    }
    // stallCount counts consecutive calls without movement, and loadNextWaypoint resets it.
    if (posX == lastX && posY == lastY) {
      stallCount++;
    }
    lastX = posX;
    lastY = posY;
    return true;
  }

  private boolean loadNextWaypoint() {
    if (Math.abs(routeEndX - ((posX + (1 << 15)) & 0xFFFF0000)) <= FP) {
      if (Math.abs(routeEndY - ((posY + (1 << 15)) & 0xFFFF0000)) <= FP) {
        reachedTarget = true;
        return false;
      }
    }
    if (stepMove == 0) {
      stepMove = routeRecords[pathOffset + stepIndex * 5 + 4];
      stepStartX = (routeRecords[pathOffset + stepIndex * 5] & 255) + ((routeRecords[pathOffset + stepIndex * 5 + 1] & 255) << 8);
      stepStartY = (routeRecords[pathOffset + stepIndex * 5 + 2] & 255) + ((routeRecords[pathOffset + stepIndex * 5 + 3] & 255) << 8);
      destX = ((routeRecords[pathOffset + (stepIndex + 1) * 5] & 255) + ((routeRecords[pathOffset + (stepIndex + 1) * 5 + 1] & 255) << 8)) << 16;
      destY = ((routeRecords[pathOffset + (stepIndex + 1) * 5 + 2] & 255) + ((routeRecords[pathOffset + (stepIndex + 1) * 5 + 3] & 255) << 8)) << 16;
      // A record is refused while the sprite is more than one cell from its start, unless
      // planAttempts is at least 1.
      if (Math.abs(stepStartX - (posX >> 16)) > 1 || Math.abs(stepStartY - (posY >> 16)) > 1) {
        if (planAttempts < 1) {
          return false;
        }
      }
      if (destX == 0 && destY == 0) {
        destX = routeEndX;
        destY = routeEndY;
      }
      if (stepMove == (0)) {
        return false;
      }
      stepIndex += 1;
    }
    jumpIssued = false;
    stallCount = 0;
    return true;
  }

  private Sprite sweepForUnit(int[] outSide) {
    int startX = posX;
    int startY = posY;
    int endX = startX + velX;
    int endY = startY + velY;
    int curX = startX;
    int curY = startY;
    if ((curX & 0xFFFF0000) == (endX & 0xFFFF0000) && (curY & 0xFFFF0000) == (endY & 0xFFFF0000)) {
      moveTo(endX, endY);
      return null;
    }
    int freeX = curX;
    int freeY = curY;
    int hitSide;
    if (Math.abs(endX - curX) >= Math.abs(endY - curY)) {
      int stepX = curX < endX ? FP : -FP;
      int span = Math.abs(endX - curX);
      while (curX != endX) {
        if (Math.abs(endX - curX) >= FP) {
          curX = (curX + stepX) & 0xFFFF0000;
        }
        else {
          curX = endX;
        }
        Sprite found = findUnitAt(curX, freeY);
        if (found != null) {
          int rx, ry;
          if (stepX < 0) {
            hitSide = 0;
            rx = freeX;
            rx &= 0xFFFF0000;
            ry = freeY;
          }
          else {
            hitSide = 1;
            rx = (freeX & 0xFFFF0000) + FP;
            rx--;
            ry = freeY;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        freeX = curX;
        int by = curY;
        by += (int) ((long) (endY - curY) * (int) (((long) span - Math.abs(endX - curX) << 16) / span) >> 16);
        if ((by & 0xFFFF0000) == (freeY & 0xFFFF0000)) {
          freeY = by;
          continue;
        }
        found = findUnitAt(curX, by);
        if (found != null) {
          int rx, ry;
          if (endY < curY) {
            hitSide = 2;
            rx = freeX;
            ry = freeY;
            ry &= 0xFFFF0000;
          }
          else {
            hitSide = 3;
            rx = freeX;
            ry = (freeY & 0xFFFF0000) + FP;
            ry--;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        freeY = by;
      }
    }
    else {
      int stepY = curY < endY ? FP : -FP;
      int span = Math.abs(endY - curY);
      while (curY != endY) {
        if (Math.abs(endY - curY) >= FP) {
          curY = (curY + stepY) & 0xFFFF0000;
        }
        else {
          curY = endY;
        }
        Sprite found = findUnitAt(freeX, curY);
        if (found != null) {
          int rx, ry;
          if (stepY < 0) {
            hitSide = 2;
            rx = freeX;
            ry = freeY;
            ry &= 0xFFFF0000;
          }
          else {
            hitSide = 3;
            rx = freeX;
            ry = (freeY & 0xFFFF0000) + FP;
            ry--;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        freeY = curY;
        int bx = curX;
        bx += (int) ((long) (endX - curX) * (int) (((long) span - Math.abs(endY - curY) << 16) / span) >> 16);
        if ((bx & 0xFFFF0000) == (freeX & 0xFFFF0000)) {
          freeX = bx;
          continue;
        }
        found = findUnitAt(bx, curY);
        if (found != null) {
          int rx, ry;
          if (endX < curX) {
            hitSide = 0;
            rx = freeX;
            rx &= 0xFFFF0000;
            ry = freeY;
          }
          else {
            hitSide = 1;
            rx = (freeX & 0xFFFF0000) + FP;
            rx--;
            ry = freeY;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        freeX = bx;
      }
    }
    moveTo(endX, endY);
    return null;
  }

  private Sprite findUnitAt(int x, int y) {
    for (int u = 0; u < LevelScreen.spriteCount; u++) {
      if (LevelScreen.activeFlags[u] != 1) {
        continue;
      }
      Sprite ou = LevelScreen.sprites[u];
      if (ou.kind == 29) {
        if ((ou.flags & 16) != 0) {
          continue;
        }
      }
      if (ou == this) {
        continue;
      }
      if (collidesWith(ou, x, y)) {
        return ou;
      }
    }
    return null;
  }

    /**
     * collisionMask is used as a bitmask of the kinds this sprite may hit, and each kind below owns one
     * bit. A tank in action 15 uses 512 in place of 2. Both sprites need flag 0x20.
     */
    final boolean collidesWith(Sprite other, int colliderX, int colliderY)
    {
		if( (this.flags & 0x20) != 0 && other != null && (other.flags & 0x20) != 0 )
		{
			int mask = this.collisionMask;
			int kindBit;
			switch( other.kind )
			{
			case KIND_WORM:     kindBit = (other.action != 15) ? 2 : 512; break;
			case KIND_SHOT:  kindBit = 4; break;
			case KIND_TERRAIN: kindBit = 1; break;
			case KIND_ZEPPELIN: kindBit = 128; break;
			case KIND_TURRET:
			case KIND_CANNON:   kindBit = 8; break;
			case KIND_BARREL:  kindBit = 32; break;
			case KIND_MINE:     kindBit = 64; break;
			case KIND_DEMO:     kindBit = 256; break;
			case KIND_EXPLOD:   kindBit = 16; break;
			case 29:            kindBit = 1024; break;
			default:            kindBit = 0; break;
			}
			if( (mask & kindBit) != 0 )
			{
				if (this.kind == KIND_WORM && this.action == 20)
				{
					return false;
				}

				if( GameEngine.player != null && GameEngine.player == other && this.kind == KIND_SHOT && this.counters[0] < 1 )
				{
					return false;
				}

				int myLeft = (colliderX>>16) + this.bounds[0];
				int myTop = (colliderY>>16) + this.bounds[1];
				int myW = this.bounds[2] - this.bounds[0];
				int myH = this.bounds[3] - this.bounds[1];

				if( other.kind == KIND_TERRAIN )
				{
					return(LevelScreen.overlapsTerrain( myLeft, myTop, myW, myH ));
				}

				if (this.kind == KIND_SHOT
						&& this.direction == 5
						&& (other.kind == KIND_WORM || other.kind == KIND_BARREL)
						&& other.selected)
					return false;

				return(GameEngine.rectsOverlap( (other.posX>>16) + other.bounds[0], (other.posY>>16) + other.bounds[1], other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1], myLeft, myTop, myW, myH));
			}
		}
		return false;
	}

    private void onCollision( Sprite other, int side )
	{
		switch( this.kind )
		{
		case KIND_WORM: {
			Sprite tank = this;
			boolean hit = true;
			// the current unit passes through pickups unless it is in one of these states
			if( other.kind == KIND_ZEPPELIN && tank == GameEngine.player && tank.action != 12 && tank.action != 6 && tank.action != 11 )
				hit = false;
			if( hit )
			{
			    switch( tank.action )
			    {
				case 7: case 10: case 23:
					if( side == 2 )
					{
						tank.resetVelocity();
						return;
					}
					if( side == 3 )
					{
						// The second moveTo returns one pixel up to the start, so the first only
						// probes for space one pixel lower. If that is blocked the tank is on
						// ground and switches to state 8.
						if( !tank.moveTo(tank.posX, tank.posY + FP) )
						{
							tank.applyState( (byte) 8 );
							tank.resetVelocity();
							return;
						}
						tank.moveTo(tank.posX, tank.posY - FP);
						break;
					}
					if( tank.velY > -FP )
					{
						if( !tank.moveTo(tank.posX, tank.posY + FP) )
						{
							tank.applyState( (byte) 8 );
							return;
						}
						tank.moveTo(tank.posX, tank.posY - FP);
					}
					break;
				default:
					break;
			    }
			    if( !other.resolveCollision( tank, side ) )
			    {
				tank.bounceOff( other, side );
			    }
			}
			// Actions 11, 6 and 12 switch to 12 on any contact except side 2.
			if( ( tank.action == 11 || tank.action == 6 || tank.action == 12 ) && side != 2 )
			{
				tank.applyState( (byte) 12 );
			}
			if( other.kind == KIND_ZEPPELIN && tank == GameEngine.player && tank.action != 12 && tank.action != 6 && !tank.isDisabled() )
			{
				if( other.values[0] < 0 )
				{
					tank.health += 25;
					LevelScreen.spawnMarker((byte) 0, tank.posX>>16, tank.posY>>16);
				}
				else
				{
					if( other.values[0] >= 30 )
					{
						return;
					}
					GameEngine.itemCounts[tank.attributes[3]][other.values[0]]++;
					if( tank.attributes[12] == 1 )
					{
						GameEngine.bonusItemCounts[other.values[0]]++;
					}
					Sprite eff = LevelScreen.spawnMarker((byte) 2, tank.posX>>16, tank.posY>>16);
					eff.values[0] = other.values[0];
				}
				GameEngine.playSound(12);
				LevelScreen.releaseSprite( other.index );
			}
			return; }

		case KIND_SHOT:
			switch( this.direction )
			{
			case 3:
			case 7:
			case 18:
			case 20:
				if( !other.resolveCollision( this, side ) )
				{
					this.bounceOff( other, side );
					if( this.direction == 7 )
					{
						LevelScreen.spawnEffect( (short) this.index, (byte) 0, (byte) 16, (byte) 1 );
						return;
					}
				}
				return;
			case 4:
				if( other.kind == KIND_SHOT && other.direction == 4 )
				{
					return;
				}
				break;
			default:
				break;
			}
			this.explodeOrStop( this.posX, this.posY );
			return;
		case KIND_TURRET:
			return;
		case KIND_CANNON:
			this.explodeOrStop( this.posX, this.posY );
			return;
		default:
			if( !other.resolveCollision( this, side ) )
			{
				this.bounceOff( other, side );
			}
			break;
		}
	}

    private boolean resolveCollision(Sprite other, int side)
	{
    	// Returning true means the contact is handled here; false makes onCollision bounce the mover
    	// with bounceOff. Rocks and explosions always absorb, and buildings absorb only rocks.
    	Sprite a;
    	Sprite b;
		switch( this.kind )
		{
		case KIND_WORM:
			return( false );
		case KIND_TERRAIN:
			if( other.kind == KIND_TURRET )
			{
				return( true );
			}
			return( false );
		case KIND_ZEPPELIN:
		case KIND_BARREL:
		case KIND_MINE:
		case 29:
			return( false );
		case KIND_TURRET:
		case KIND_EXPLOD:
			return( true );
		default:
			break;
		}
		a = other;
		b = this;
		int deltaV;
		int correction;
		int m0, m1;
		switch( side )
		{
		case 0:
		case 1:
			m0 = (int) ((long) a.velX * a.mass >> 16);
			m1 = (int) ((long) b.velX * b.mass >> 16);
			a.velY = (int) ((long) a.velY * a.damping >> 16);
			if( Math.abs( a.velY ) < 0x9999 )
			{
				a.velY = 0;
			}
			if( (((m0>0)?1:-1) == ((m1>0)?1:-1)) && Math.abs( a.velX ) <= Math.abs( b.velX ) )
			{
				return( true );
			}
			if( Math.abs( m0 - m1 ) >= 0x9999 )
			{
				deltaV =  ((int) ((long) (m0 - m1)<<15>>16));
			}
			else
			{
				deltaV =  ( m0 - m1 );
			}
			correction = 0;
			break;
		case 2:
		case 3:
			m0 = (int) ((long) a.velY * a.mass >> 16);
			m1 = (int) ((long) b.velY * b.mass >> 16);
			a.velX = (int) ((long) a.velX * a.damping >> 16);
			if( Math.abs( a.velX ) < 0x9999 )
			{
				a.velX = 0;
			}
			if( (((m0>0)?1:-1) == ((m1>0)?1:-1)) && Math.abs( a.velY ) <= Math.abs( b.velY ) )
			{
				return( true );
			}
			if( Math.abs( m0 - m1 ) >= 0x9999 )
			{
				correction =  (int) ((long) (m0 - m1)<<15>>16);
			}
			else
			{
				correction =  ( m0 - m1 );
			}
			deltaV = 0;
			break;
		default:
			correction = 0;
			deltaV = 0;
			break;
		}

		b.nudge( deltaV, correction );
		a.nudge( -deltaV, -correction );
		if( Math.abs( a.velX ) + Math.abs( a.velY ) < 0x9999 )
		{
			a.resetVelocity();
		}
		if( Math.abs( b.velX ) + Math.abs( b.velY ) < 0x9999 )
		{
			b.resetVelocity();
		}
		return( true );
	}

	private void bounceOff(Sprite other, int side)
	{
    	if( this.inert )
    	{
			switch( side )
			{
			case 0:
			case 1:
	    		this.velX = -((int) ((long) this.velX * this.bounceX >> 16));
	    		this.velY = (int) ((long) this.velY * this.damping >> 16);
	    		break;
	    	case 2:
	    	case 3:
	    		this.velX = (int) ((long) this.velX * this.damping >> 16);
	    		this.velY = -((int) ((long) this.velY * this.bounceY >> 16));
	    		break;
	    	default:
	    		break;
			}
    	}
    	else
    	{
    		Sprite a = this;
    		Sprite b = other;
    		int step = FP;
        	switch( side )
        	{
        	case 0:
        	case 1:
        	{
    			// Before bouncing off a wall, the mover tries to climb or drop one pixel. A
    			// successful step keeps 30/32 of the damped speed, so damping = FP leaves 0xF000.
    			int deltaV = ( a.velX < 0 ? -FP : FP );
    			// try to step up or down over a small obstacle before bouncing
    			if( a.moveTo( a.posX + deltaV, a.posY - step) )
    			{
    				a.velX = (int) ((long) a.velX * ((a.damping*30)/32) >> 16);
    				break;
    			}
    			if( a.moveTo( a.posX + deltaV, a.posY + step) )
    			{
    				a.velX = (int) ((long) a.velX * ((a.damping*30)/32) >> 16);
    				break;
    			}
    			a.velX = -((int) ((long) a.velX * a.bounceX >> 16));
    			a.velY = (int) ((long) a.velY * a.damping >> 16);
    			break;
        	}
    		case 2:
    		case 3:
        		a.velX = (int) ((long) a.velX * a.damping >> 16);
        		a.velY = -((int) ((long) a.velY * a.bounceY >> 16));
        		break;
        	default:
        		break;
        	}
			if( Math.abs( a.velX ) + Math.abs( a.velY ) < 0x9999 )
			{
				a.resetVelocity();
			}
			if( Math.abs( b.velX ) + Math.abs( b.velY ) < 0x9999 )
			{
				b.resetVelocity();
			}
    	}

		// The inert path has no settle check of its own, so both sprites are checked again here.
		if( Math.abs( this.velX ) + Math.abs( this.velY ) < 0x9999 )
		{
			this.resetVelocity();
		}
		if( Math.abs( other.velX ) + Math.abs( other.velY ) < 0x9999 )
		{
			other.resetVelocity();
		}
	}

	final void nudge( int deltaX, int deltaY )
	{
		this.velX += ((long) deltaX << 16) / this.mass;
		this.velY += ((long) deltaY << 16) / this.mass;
	}

	private boolean moveForward()
	{
		int originalStep = FP;
		if (this.kind == KIND_WORM && this.action == 23) {
			originalStep = 6553;
		}
		if( this.kind == KIND_SHOT )
		{
			originalStep = GameEngine.weaponStats[this.direction][4];
		}
		int step;
		if( (step = (int) ((long) this.mass * (int) (32768L * originalStep >> 16) >> 16)) == 0 ) return( false );
		if (this.kind == KIND_WORM && this.action == 20)
		{
			velX -= (velX>0?1:-1) * step;
		}
		else
		{
			velY += step;
		}
		return( true );
	}

	private void explodeOrStop(int targetX, int targetY)
	{
		if( this.kind == KIND_SHOT || this.kind == KIND_CANNON)
			castAbility( targetX>>16, targetY>>16, this.direction );
		else
			this.resetVelocity();
	}

	private void castAbility(int tileX, int tileY, int weaponId) {

		if (GameEngine.player != null && GameEngine.player.attributes[9] == 1 && LevelScreen.turnEnded) {
			GameEngine.player.attributes[9] = 0;
		}

		int radius = GameEngine.weaponStats[weaponId][2];
		int effectRange = GameEngine.weaponStats[weaponId][3];

		switch (weaponId) {
		case 4: {
			GameEngine.vibrate(128);
		}
		// fall through
		case 17: {
			if (buildingRef != null) {
				LevelScreen.releaseSprite(buildingRef.index);
				buildingRef = null;
			}
		}
		// fall through
		case 0: {

			boolean b = (this.flags & 0x8000) != 0;
			this.finish(true);
			spawnBurst(tileX, tileY, radius);
			if (b) return;

			GameEngine.playSound(2);
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 1: {
			spawnCross(tileX, tileY, radius);
			LevelScreen.startShake(weaponId);
			break;
		}

		case 2: {
			spawnCross(tileX, tileY, radius);
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 3: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);
			LevelScreen.startShake(weaponId);
			GameEngine.vibrate(80);

			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 5: {
			LevelScreen.applyForce(weaponId, effectRange, tileX << 16, tileY << 16);
			LevelScreen.fadeAlpha = 0;
			return;
		}

		case 6: {
			this.finish(true);
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);
			GameEngine.controlledSprite = null;
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 7: {
			for (int i = 0; i < 350; i++) {
				if (LevelScreen.sprites[i].kind == 26) {
					LevelScreen.releaseSprite(LevelScreen.sprites[i].index);
				}
			}

			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 8: {
			this.flags |= 0x40;
			this.finish(true);

			Sprite p = LevelScreen.allocSprite(5);
			p.initAt(5, tileX << 16, tileY << 16);
			p.setSheet(1);
			p.setAnimState(3);

			p = LevelScreen.allocSprite(5);
			p.initAt(5, (tileX + radius) << 16, tileY << 16);
			p.setSheet(2);
			p.setAnimState(2);

			p = LevelScreen.allocSprite(5);
			p.initAt(5, tileX << 16, (tileY + radius) << 16);
			p.setSheet(2);
			p.setAnimState(2);

			p = LevelScreen.allocSprite(5);
			p.initAt(5, (tileX - radius) << 16, tileY << 16);
			p.setSheet(2);
			p.setAnimState(2);

			for (int i = 0; i < 3; i++) {
				int off1 = ((GameEngine.randomInt(2) << 1) - 1) * (GameEngine
						.randomInt((radius * 3) / 4));
				int off2 = ((GameEngine.randomInt(2) << 1) - 1) * (GameEngine
						.randomInt((radius * 3) / 4));

				p = LevelScreen.allocSprite(5);
				p.initAt(5, (tileX + off1) << 16, (tileY + off2) << 16);
				p.setSheet(2);
				p.setAnimState(4);
			}
			GameEngine.playSound(2);
			GameEngine.vibrate(128);

			LevelScreen.fadeAlpha = 0;
			LevelScreen.fadeStep = 10;
			break;
		}

		case 11: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			break;
		}

		case 12: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			GameEngine.vibrate(80);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 14: {
			spawnCross(tileX, tileY, radius);
			GameEngine.playSound(2);

			break;
		}

		case 18: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			spawnPair((byte) 19, tileX, tileY, 3);
			LevelScreen.startShake(weaponId);
			GameEngine.vibrate(128);

			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 19: {
			LevelScreen.releaseSprite(this.index);
			spawnCross(tileX, tileY, radius);
			GameEngine.playSound(2);
			GameEngine.vibrate(32);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 20:
		case 21: {

			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			if (weaponId == 20) {
				spawnPair((byte) 21, tileX, tileY, 3);
				LevelScreen.startShake(weaponId);
				GameEngine.vibrate(128);

				LevelScreen.fadeAlpha = 0;
			} else {
				GameEngine.vibrate(32);
				LevelScreen.fadeAlpha = 0;

				LevelScreen.releaseSprite(this.index);
			}

			break;
		}

		case 25:

		case 26: {
			GameEngine.vibrate(128);
			spawnCross(tileX, tileY, radius);
			break;
		}

		default:
			break;
		}

		LevelScreen.carveCircle(tileX, tileY, radius);

		if (weaponId != 10) {
			int forceX = tileX;
			if ((weaponId == 13) || (weaponId == 22)) {
				forceX += (this.attributes[5] * GameEngine.weaponStats[weaponId][3]) / 2;
			}

			LevelScreen.applyForce(weaponId, effectRange, forceX << 16, tileY << 16);
		}

		if (weaponId == 11) {
			// scatter burning debris on the ground across the crater
			for (int i = tileX - radius; i < tileX + radius; i++) {
				int y;
				if (GameEngine.randomInt(8) == 0 && (y = scanY(i, tileY, false)) <= tileY + radius) {
					Sprite p = LevelScreen.allocSprite(5);
					p.initAt(5, (i) << 16, (y) << 16);
					p.setSheet(3);
					p.setAnimState(15);
					p.flags &= ~0x0040;
					p.startTime = GameEngine.gameTime;
					p.animFrame = GameEngine.randomInt(GameEngine.spriteSheets[3].frameCount(15));
				}
			}
		}
	}

    private void castByType(int type, int x, int y)
    {
    	int weapon = 0;
    	switch( type )
    	{
    	case 5:
    		weapon = 2;
    		break;
    	case 6:
    		weapon = 1;
    		break;
    	case 7:
    		weapon = 25;
    		break;
    	case 8:
    		weapon = 26;
    		break;
    	}
    	castAbility( x, y, weapon );
    }

    private void resetVelocity()
	{
		this.velX = 0;
		this.velY = 0;
	}

    private static void spawnBurst(int tileX, int tileY, int radius)     {
        for (int i = 0; i < 4; i++) {
            int x, y;
            int baseSize;
            switch (i) {
            case 0:
                x = tileX; y = tileY;
                baseSize = 12;
                break;
            case 1:
                x = tileX + radius; y = tileY;
                baseSize = 2;
                break;
            case 2:
                x = tileX; y = tileY + radius;
                baseSize = 2;
                break;
            default:
                x = tileX - radius; y = tileY;
                baseSize = 2;
                break;
            }
            Sprite p = LevelScreen.allocSprite(5);
            p.initAt(5, x << 16, y << 16);
            p.setSheet(2);
            p.setAnimState(baseSize);
        }

        for (int i = 0; i < 3; i++) {
            int offX = ((GameEngine.randomInt(2) * 2) - 1) * (GameEngine
                .randomInt((radius * 3) / 4));
            int offY = ((GameEngine.randomInt(2) * 2) - 1) * (GameEngine
                .randomInt((radius * 3) / 4));
            Sprite p = LevelScreen.allocSprite(5);
            p.initAt(5, (tileX + offX) << 16,
                (tileY + offY) << 16);
            p.setSheet(2);
            p.setAnimState(4);
        }
    }

    private static void spawnCross(int tileX, int tileY, int radius)     {
        for (int i = 0; i < 4; i++) {
            int x, y;
            int baseSize;
            switch (i) {
            case 0:
                x = tileX; y = tileY;
                baseSize = 4;
                break;
            case 1:
                x = tileX + radius; y = tileY;
                baseSize = 1;
                break;
            case 2:
                x = tileX; y = tileY + radius;
                baseSize = 1;
                break;
            default:
                x = tileX - radius; y = tileY;
                baseSize = 1;
                break;
            }
            Sprite p = LevelScreen.allocSprite(5);
            p.initAt(5, x << 16, y << 16);
            p.setSheet(2);
            p.setAnimState(baseSize);
        }
    }

    static void drawLine(int startX, int startY, int direction, int angle) {
        int x = startX>>16;
        int y = startY>>16;

        x -= LevelScreen.cameraX;
        y -= LevelScreen.cameraY;

		// i runs from 2 to 5, so 3+i/2 draws frames 4, 4, 5 and 5, each 6 pixels further along
		// given angle. direction only mirrors x, and 0 keeps every dot in one column.
		for (int i = 2; i < 6; i++) {
			GameEngine.spriteSheets[3].draw(3+(i/2), x, y, 0);
			int dx = (int) (((long) 6<<16)*GameEngine.cos(angle)>>16);
			int dy = (int) (((long) 6<<16)*GameEngine.sin(angle)>>16);
			if (direction > 0) {
				x -= dx>>16;
			} else if (direction < 0) {
				x += dx>>16;
			}
			y -= dy>>16;
		}
		x = startX>>16;
		y = startY>>16;

		x -= LevelScreen.cameraX;
		y -= LevelScreen.cameraY;
		GameEngine.spriteSheets[3].draw(36 + GameEngine.frameCount % 4, x, y, 0);
    }

    private static void spawnPair(byte weaponId, int x, int y, int attachIndex) {
        for (int i = 0; i < 3; i++) {
            int velX, velY;

            int sign;
            if(i < 1)
            	sign = -1;
            else
            	sign = 1;

			velX = sign * GameEngine.randomRange(FP * 2, FP * 4);
			velY = -GameEngine.randomRange(FP * 3, FP * 6);

            Sprite p = LevelScreen.allocSprite(KIND_SHOT);
            p.direction = weaponId;
            p.initAt(KIND_SHOT, x << 16, y << 16);

            p.velX = velX;
            p.velY = velY;
        }
    }

	private void setAction(byte value) {
		if (action == value) {
    		return;
    	}

		action = value;
	}

private void updateState() {
	switch(action) {
	case 0: {
		if(isNearEnemy()) {
			setAction((byte) 1);
		}
		break;
	}

	case 1: {
    	int timeOffset = 0;
    	if(attributes[0] == 1) {
    		timeOffset = 4000;
    	}
    	startTime =  GameCanvas.elapsedTime()+(timeOffset);
    	setAnimState(7);
    	GameEngine.startCountdown();
    	GameEngine.playSound(-1);

    	setAction((byte) 2);
    	break;
	}

	case 2: {
    	if(GameEngine.frameCount%4 == 0) {
    		GameEngine.playSound(-1);
    	}
    	if(GameCanvas.elapsedTime()- startTime  >= 3000L) {
    		castAbility(posX>>16, posY>>16, 12);
    		LevelScreen.releaseSprite(index);
    	}
    	break;
	}

	default:
		break;
	}
	if(posX < 0 || posX>>16 > LevelScreen.levelWidth || posY>>16 > LevelScreen.bottomLimit) {
		LevelScreen.releaseSprite(index);
	}
}

    final boolean isNearEnemy()
	{
		for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
			if (LevelScreen.activeFlags[i] != 1) {
				continue;
			}
			if ((LevelScreen.sprites[i].kind == KIND_WORM)
					&& (!LevelScreen.sprites[i].isDisabled())) {
				Sprite tank = LevelScreen.sprites[i];

				if(GameEngine.rectsOverlap( (posX>>16) + this.bounds[0]-AGGRO_RING, (posY>>16) + this.bounds[1]-AGGRO_RING, this.bounds[2] - this.bounds[0]+AGGRO_RING*2, this.bounds[3] - this.bounds[1]+AGGRO_RING*2, (tank.posX>>16) + tank.bounds[0], (tank.posY>>16) + tank.bounds[1], tank.bounds[2] - tank.bounds[0], tank.bounds[3] - tank.bounds[1] ))
					return true;
			}
		}
		return false;
	}

    private void emitParticle() {
		startTime++;
		if ((startTime % attributes[2]) != 0) {
			return;
		}
		Sprite owner = LevelScreen.sprites[counters[0]];
		if ((attributes[1] <= 0 && attributes[3] != 1)
				|| (owner.flags & (0x0008 | 0x0010)) != 0) {
			if (attributes[3] == 0) {
				LevelScreen.releaseSprite(index);
			}
			return;
		}
		attributes[1]--;

		byte type = attributes[0];
    	Sprite p = LevelScreen.allocSprite(26);
    	if (p == null)
    		return;
    	p.setSheet(3);

    	p.posX = owner.posX;
    	p.posY = owner.posY;
    	p.flags |= 0x0040;
    	switch(type) {
		case 0: {
			// unit-length random direction
			p.setAnimState(17);
			p.velX = GameEngine.randomInt(FP);
			p.velY = (int) GameEngine.sqrt( 4294967296L - ((long)p.velX * p.velX) );
			p.velX *= ((GameEngine.randomInt(2) << 1) - 1);
			p.velY *= ((GameEngine.randomInt(2) << 1) - 1);
			p.facing = 0;
			return;
		}

		case 1: {
			p.setAnimState(18);
			p.posY -= GameEngine.randomInt(FP*20);
			p.posX += GameEngine.randomInt(FP*20)*((GameEngine.randomInt(2) << 1)-1);

			p.velX = 0;
			p.velY = -FP;

			break;
		}

		default:
			break;
		}
	}
}
