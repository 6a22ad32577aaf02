package unnamed;

/**
 * The level of a match: the sprite pool, the terrain and its collision map, the camera and the
 * level's scripts. Coordinates are pixels unless a comment says 16.16.
 */
final class LevelScreen {
    static final int LEVEL_CHUNK = 600;

    // The sprite pool.
    static Sprite[] sprites = new Sprite[400];
    static byte[] activeFlags = new byte[400];
    static int spriteCount = 400;
    // Slot blocks of the units, the barrels and the mines.
    static int firstSpriteIndex, spriteRange;
    static int startSlot = -1, startSlotCount;
    static int otherSlot = -1, otherSlotCount;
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
    static boolean flagFlipped;

    static int cameraX, cameraY;
    static int followTarget = -1;
    static boolean zoomed;
    static int fadeAlpha = 255, fadeStep = 25;

    // Turn clock, in ms: idleLimit is the length of the running period (the turn, then the retreat
    // or the steering after a shot), timeLeft what is left of it.
    static long timeLeft;
    static int idleLimit;
    // Start of the period; a stopped clock keeps timeLeft.
    private static long clockStart;
    static boolean clockRunning;
    static boolean skipAnimations, turnEnded, messageShowing, eventReady;

    // Loads level chunk LEVEL_CHUNK + level.
    static void load(int level) {
    }

    // One step of the level: every active sprite, the scripts and the camera.
    static void tick() {
    }

    static void draw(Canvas2 renderer) {
    }

    static Sprite allocSprite(int kind) {
        return null;
    }

    static void releaseSprite(int index) {
    }

    static Sprite spawnEffect(short owner, byte type, byte count, byte period) {
        return null;
    }

    static Sprite spawnMarker(byte style, int x, int y) {
        return null;
    }

    static Sprite spriteAt(int index) {
        return index < 0 || index >= sprites.length ? null : sprites[index];
    }

    static int getCollisionBit(int x, int y) {
        return 0;
    }

    static boolean isOpenBelow(int x, int y) {
        return getCollisionBit(x, y) == 0;
    }

    static boolean isDiamondBlocked(int x, int y, int rx, int ry) {
        return false;
    }

    static boolean overlapsTerrain(int left, int top, int width, int height) {
        return false;
    }

    static int traceLine(int x0, int y0, int x1, int y1, boolean flag, int n) {
        return 0;
    }

    static void carveCircle(int x, int y, int radius) {
    }

    static void stampSprite(Sprite s, byte value) {
    }

    static void stampSolidSprites() {
    }

    static void clearSolidSprites() {
    }

    static void setFollowTarget(int index) {
        followTarget = index;
    }

    static void selectSprite(int index) {
    }

    static void endPause() {
    }

    static void setViewMode(int mode) {
    }

    static void startShake(int weapon) {
    }

    static void applyForce(int weapon, int range, int x, int y) {
    }

    static void expireEffects() {
    }

    // Restarts the clock; the caller sets idleLimit next.
    static void onLevelStart() {
        clockStart = GameCanvas.elapsedTime();
        clockRunning = true;
    }

    // Lets the clock that setStateIdle stopped run again (its callers restart it next).
    static void startTimer() {
        clockRunning = true;
    }

    // The blowtorch ends: its clock runs again.
    static void scheduleTimer() {
        startTimer();
    }

    // The player's control ends, or pauses for the blowtorch: the clock stops.
    static void setStateIdle() {
        clockRunning = false;
    }

    // Counts the clock down; called once a frame in a match.
    static void runClock() {
        if (clockRunning) {
            timeLeft = idleLimit - (GameCanvas.elapsedTime() - clockStart);
            if (timeLeft < 0) timeLeft = 0;
        }
    }

    static void updateTriggers(Sprite s, int oldX, int oldY) {
    }

    static void fireTrigger(short opcode, Sprite s) {
    }

    static SpriteCommand findScriptById(short id) {
        return null;
    }
}
