package unnamed;

/**
 * One object on the level, of any kind. Positions and velocities are 16.16 fixed-point, so 65536
 * is one pixel. Static fields are shared by all sprites: camera, AI search state and turn flags.
 */
public final class Sprite implements UiConstants {

    int kind;
    int index;
    int cooldownTicks;
    int flags;
    private int timer;
    int posX;           // 16.16 fixed-point
    int posY;           // 16.16 fixed-point
    int facing;
    long startTime;
    byte[] attributes;
    short[] counters;
    int[] values;
    int[] bounds = new int[4];
    byte action;
    byte direction;
    int health;
    private int cooldown3;
    boolean selected;
    boolean blocked;
    private static int bestCost;
    static int camX;
    static int camY;
    static Sprite selectedUnit;
    static Sprite activeUnit;
    static boolean flagged;
    private static int counter;
    static int tickCounter;
    static int alertFlags;
    static int charge;
    int cooldown2;
    int action2;
    int animFrame;      // current animation frame
    private int bonusTimer;
    private Path bestPath;
    private int comboCount;
    private static int aiStage;
    private static int commandCount;
    private static int drawFrame;
    private static int anchorX;
    private static int anchorY;
    private static int frameCounter;
    private static int cameraLimit;
    private static int ammo;
    private static int overrideLevel;
    private static boolean arrived;
    private static boolean isPaused;
    private static int candidateCount;
    private static short[] angleTable;
    private static int encodedCount;
    private static byte[] menuFlags;
    private static int cooldown;
    private static int keyRepeat;
    int velX;           // 16.16 fixed-point
    int velY;           // 16.16 fixed-point
    private int mass;
    boolean alive;

    /**
     * Per-frame update. Sprites of kind 0 and sprites with flag 8 set are skipped entirely. A
     * movement pass runs first, then advanceFrame, then the kind-specific behaviour.
     */
    final void tick() {
        if (kind != 0 && (flags & 8) == 0) {
            // movement and collision pass
            if (kind != 20 && kind != 21) {
                switch (kind) {
                    case 1: {
                        if (action == 14) {
                            moveTo2(posX, posY + velY);
                            break;
                        }
                        if (action == 18 && animFrame >= 6 || action == 20) {
                            int effect = 13;
                            if (action == 20) {
                                effect = 24;
                            }
                            // The ability is spawned 15 px above the sprite's position.
                            castAbility(posX >> 16, (posY >> 16) - 15, effect);
                        }
                        // Only these actions move the sprite and test for unit hits.
                        if (action != 7 && action != 11 && action != 25 && action != 12 && action != 23
                                && action != 10 && action != 18 && action != 20 && action != 15) {
                            break;
                        }
                        moveForward();
                        int[] hitDist = new int[1];
                        Sprite hitUnit = sweepForUnit(hitDist);
                        // Action 18 moves but never applies a hit.
                        if (action != 18 && hitUnit != null) {
                            doAction(hitUnit, hitDist[0]);
                        }
                        break;
                    }
                    case 2: {
                        // Once below bottomLimit the sprite only falls by velY, and facing is
                        // forced to 6.
                        if (posY >> 16 > LevelScreen.bottomLimit) {
                            moveTo(posX, posY + velY);
                            facing = 6;
                            break;
                        }
                        if (direction == 5) {
                            // The first 12 ticks only step sweepIndex through 0, 1, 2, one value
                            // per 4 ticks, before any terrain is carved.
                            if (GameEngine.waitCounter < 12) {
                                GameEngine.sweepIndex = 0 + GameEngine.waitCounter / 4;
                                GameEngine.waitCounter++;
                                break;
                            }
                            int angle;
                            // Negative angles are brought into 0..359: -30 becomes 330.
                            if ((angle = GameEngine.angleOf(velX >> 16, velY >> 16)) < 0) {
                                angle = 360 - Math.abs(angle);
                            }
                            // The flight line is walked in 3 px steps: a 30 px velocity gives 10
                            // steps.
                            int steps = GameEngine.distanceOf(velX >> 16, velY >> 16) / 3;
                            int x = posX;
                            int y = posY;
                            int stepX = 3 * GameEngine.cosOf(angle);
                            int stepY = 3 * GameEngine.sinOf(angle);
                            // carve the terrain along the flight line and throw up debris
                            for (int step = 0; step < steps; step++) {
                                if (LevelScreen.getCollisionBit(x >> 16, y >> 16) != 0) {
                                    LevelScreen.setCollisionBit(x >> 16, y >> 16, GameEngine.tileTable[5][2]);
                                    // About one carved cell in four throws debris, offset up or
                                    // down at random by tileTable[5][2] pixels.
                                    if (GameEngine.randomInt(4) == 0) {
                                        int offsetY;
                                        if (GameEngine.randomInt(2) % 2 == 0) {
                                            offsetY = GameEngine.tileTable[5][2] << 16;
                                        } else {
                                            offsetY = -(GameEngine.tileTable[5][2] << 16);
                                        }
                                        Sprite debris;
                                        (debris = LevelScreen.allocSprite(5)).initAt(5, x, y + offsetY);
                                        debris.setMode(3);
                                        debris.setAnimState(15);
                                        // With 0x40 cleared, the kind-5 branch of tick does not
                                        // release this debris when its animation ends.
                                        debris.flags &= ~0x40;
                                        debris.startTime = GameEngine.gameTime;
                                    }
                                }
                                x += stepX;
                                y += stepY;
                            }
                        }
                        moveForward();
                        if (kind == 2) {
                            // Adds the horizontal acceleration for this direction each tick,
                            // scaled by speedScale.
                            velX += (int) ((long) GameEngine.tileTable[direction][5] * GameEngine.speedScale >> 16);
                        }
                        // homing towards the camera target
                        if (direction == 17 && GameCanvas.elapsedTime() - startTime >= 500L) {
                            long scaleX = 65536L;
                            long scaleY = 65536L;
                            int distance = GameEngine.lengthOf(posX - (camX << 16), posY - (camY << 16));
                            // Both scales are 1.0, so each tick adds a unit vector of length one
                            // pixel per tick pointing from the sprite towards the camera target.
                            long pullX = scaleX * ((camX << 16) - posX) / distance;
                            long pullY = scaleY * ((camY << 16) - posY) / distance;
                            velX = (int) (velX + pullX);
                            velY = (int) (velY + pullY);
                            int maxSpeed = GameEngine.speedOf(29);
                            int rawVelX = velX;
                            int rawVelY = velY;
                            // Clamps the dominant axis to maxSpeed and rescales the other by the
                            // same ratio to keep the direction. velX 10, velY 5 with max 8 gives 8
                            // and 4. Math.abs(v)/v yields the sign, ±1.
                            if (Math.abs(rawVelX) > maxSpeed) {
                                velX = Math.abs(velX) / velX * maxSpeed;
                                // The >>16 then <<16 discards the fractional bits of velX*velY
                                // before dividing by the unclamped component.
                                velY = (int) (((long) (int) ((long) velX * velY >> 16) << 16) / rawVelX);
                            } else if (Math.abs(rawVelY) > maxSpeed) {
                                velY = Math.abs(velY) / velY * maxSpeed;
                                velX = (int) (((long) (int) ((long) velY * velX >> 16) << 16) / rawVelY);
                            }
                        }
                        int[] hitDist = new int[1];
                        Sprite hitUnit;
                        if ((hitUnit = sweepForUnit(hitDist)) != null) {
                            // Direction-5 projectiles only affect kinds 1, 29 and 15, mark them
                            // selected, and keep flying instead of stopping.
                            if (direction == 5) {
                                if (hitUnit.kind == 1 || hitUnit.kind == 29 || hitUnit.kind == 15) {
                                    if (direction == 5) {
                                        hitUnit.selected = true;
                                    }
                                    doAction(hitUnit, hitDist[0]);
                                }
                                moveTo(posX + velX, posY + velY);
                                break;
                            }
                            doAction(hitUnit, hitDist[0]);
                        }
                        break;
                    }
                    case 10:
                    case 14:
                    case 16:
                    case 19:
                    case 31: {
                        moveForward();
                        int[] hitDist = new int[1];
                        Sprite hitUnit;
                        // These kinds pass through units whose direction is 5.
                        if ((hitUnit = sweepForUnit(hitDist)) != null && hitUnit.direction != 5) {
                            doAction(hitUnit, hitDist[0]);
                        }
                        break;
                    }
                    case 15:
                    case 29: {
                        moveForward();
                        break;
                    }
                    default:
                        break;
                }
            }
            advanceFrame();
            switch (kind) {
                case 1: {
                    // Flag 0x400 requests a one-off ground check. It is cleared after one pass,
                    // whatever the result.
                    if ((flags & 0x400) != 0 && action != 18 && action != 20) {
                        if (!canOccupy(posX, posY + 65536) && action != 11 && action != 25) {
                            if (attributes[14] == 0) {
                                applyState((byte) 7);
                            } else {
                                applyState((byte) 23);
                            }
                        }
                        flags &= ~0x400;
                    }
                    // The AI runs only for the current player sprite at currentIndex, with
                    // attributes[12] 0, in game mode 2.
                    if (this == GameEngine.player && index == GameEngine.currentIndex && attributes[12] == 0) {
                        if (GameEngine.gameMode == 2) {
                            switch (attributes[0]) {
                                case 33: {
                                    // aiStage 0 is the setup pass. It clears search counters and
                                    // the candidate table, which holds 384 shorts, that is 128
                                    // candidates of 3 entries each, x then y then a third value.
                                    if (aiStage == 0) {
                                        // gather candidate positions for the AI turn
                                        int startX = posX;
                                        int startY = posY;
                                        cooldown = 0;
                                        drawFrame = 0;
                                        commandCount = 0;
                                        keyRepeat = 0;
                                        candidateCount = 0;
                                        encodedCount = 0;
                                        // angleTable uses a stride of 3 per candidate, so 384
                                        // entries hold 128 candidates.
                                        for (int i = 0; i < 384; i++) {
                                            angleTable[i] = 0;
                                        }
                                        for (int i = 0; i < 10240; i++) {
                                            menuFlags[i] = 0;
                                        }
                                        if (!isLinked() && (attributes[0] == 33 || action == 1 || action == 35)
                                                && canOccupy(startX, startY + 65536)) {
                                            addWaypoint(startX >> 16, startY >> 16);
                                            int cost = computeCost(startX, startY);
                                            // Candidate positions are gathered walking both ways
                                            // from the start.
                                            plotPath(startX, startY, 1, cost, false);
                                            plotPath(startX, startY, -1, cost, false);
                                        }
                                        aiStage++;
                                        break;
                                    }
                                    // Only one weapon is evaluated every fourth frame, spreading
                                    // the search over many frames. aiStage is static, so this
                                    // search state is shared by every sprite.
                                    if (GameEngine.frameClock % 4 == 0) {
                                        if (aiStage - 1 < 30) {
                                            byte weapon = (byte) (aiStage - 1);
                                            // comboCount -1 allows any weapon. Otherwise only the
                                            // weapon chosen earlier (set at line 719) is
                                            // evaluated. The walkTable row selected by
                                            // attributes[3] must also be nonzero for the slot.
                                            if ((comboCount == -1 || comboCount == weapon)
                                                    && GameEngine.walkTable[attributes[3]][weapon] != 0) {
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
                                                        int tileType = firstCell((int) weapon);
                                                        int width = GameEngine.tileTable[tileType][0];
                                                        int height = GameEngine.tileTable[tileType][1];
                                                        int stepLimit = GameEngine.tileTable[tileType][3];
                                                        int mustHit = GameEngine.tileTable[tileType][6] == 1 ? 1 : 0;
                                                        // Per-tick horizontal acceleration scales tileTable
                                                        // column 5 by speedScale. Vertical acceleration is
                                                        // half of column 4 times this sprite's mass, all in
                                                        // 16.16.
                                                        int accelX = (int) ((long) GameEngine.speedScale * GameEngine.tileTable[tileType][5] >> 16);
                                                        int gravityBase = (int) (32768L * GameEngine.tileTable[tileType][4] >> 16);
                                                        int accelY = (int) ((long) mass * gravityBase >> 16);
                                                        // The search starts from the best plan of earlier
                                                        // weapon stages, so a weapon with no valid shot
                                                        // keeps the previous plan.
                                                        Path best = bestPath;
                                                        int found = 0;
                                                        for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                            Sprite target;
                                                            if (LevelScreen.activeFlags[slot] == 1 && (target = LevelScreen.sprites[slot]) != null
                                                                    && target.kind == 1
                                                                    && isDifferent(target.attributes[3], attributes[3])
                                                                    && !target.isDisabled()) {
                                                                int enemyX = target.posX;
                                                                int enemyY = target.getBaseY();
                                                                for (int candidate = 0; candidate < candidateCount; candidate++) {
                                                                    int fromX = angleTable[candidate * 3] << 16;
                                                                    // Shots start 12 px (786432) above the candidate
                                                                    // point.
                                                                    int fromY = (angleTable[candidate * 3 + 1] << 16) - 786432;
                                                                    for (int power = minPower; power <= maxPower; power += powerStep) {
                                                                        // ticks = power * 20 in whole ticks: power 0.5 gives
                                                                        // 10, 1.0 gives 20 and 3.0 gives 60. minPower is at
                                                                        // least 0.5, so ticks is never below 10 and the
                                                                        // divisions below never see zero.
                                                                        int ticks = power * 20 >> 16;
                                                                        // The launch velocity is solved from displacement =
                                                                        // ticks * v0 + accel * triangle, where triangle =
                                                                        // ticks*(ticks+1)/2. For 20 ticks that is 210 steps
                                                                        // of acceleration subtracted before dividing by 20.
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
                                                                        // atan2Index is given -dy because screen y grows
                                                                        // downward. Either half of its range is doubled onto
                                                                        // 0..65535, so angle covers 0..180 degrees and sign
                                                                        // records the horizontal side. For example angle
                                                                        // 32768 is 90 degrees and sign -1 is the left side.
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
                                                                        // gives 50 << 16, and line 316 keeps only 5% to 100%
                                                                        // (327680 to 6553600).
                                                                        int cost = (int) (((long) (speed * 100) << 16)
                                                                                / GameEngine.speedOf(weapon));
                                                                        // Velocity is rebuilt from the quantized angle and
                                                                        // the speed, so dx/dy match exactly what the stored
                                                                        // angle and sign will reproduce when aimed.
                                                                        int dirX = sign * GameEngine.cosOf(degrees);
                                                                        int dirY = GameEngine.sinOf(degrees);
                                                                        path.sign = sign;
                                                                        path.angle = angle;
                                                                        path.cost = cost;
                                                                        path.dx = (int) ((long) dirX * speed >> 16);
                                                                        path.dy = (int) ((long) dirY * speed >> 16);
                                                                        Path result;
                                                                        trace: {
                                                                            int pathCost;
                                                                            // Shots needing under 5% or over 100% of the weapon
                                                                            // speed are rejected without tracing.
                                                                            if ((pathCost = path.cost) >= 327680 && pathCost <= 6553600) {
                                                                                int launchDegrees;
                                                                                int cos = GameEngine.cosOf(launchDegrees = path.angle * 180 >> 16);
                                                                                int sin = GameEngine.sinOf(launchDegrees);
                                                                                int offset = muzzleOffset(weapon);
                                                                                int offsetX = path.sign
                                                                                        * (int) ((long) offset * cos >> 16);
                                                                                int offsetY = (int) ((long) offset * sin >> 16);
                                                                                int muzzleX = fromX + offsetX;
                                                                                int muzzleY = fromY + offsetY;
                                                                                int velocityX = path.dx;
                                                                                int velocityY = path.dy;
                                                                                // The diamond probe is half of probeSize in each
                                                                                // direction: 2 px for most weapons, 8 px for weapons
                                                                                // 1 to 3.
                                                                                int probeSize = 4;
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
                                                                                    // Each tick's move is split into sub-samples no more
                                                                                    // than about 6 px apart, counted on Manhattan pixel
                                                                                    // distance. A 20 px move gives 20/6+1 = 4, checked
                                                                                    // at 0/4 through 4/4 inclusive, so the start point
                                                                                    // is re-tested too.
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
                                                                                    // Acceleration is added after the move, so the first
                                                                                    // step travels at the pure launch velocity.
                                                                                    velocityX += accelX;
                                                                                    velocityY += accelY;
                                                                                    // While flagFlipped is set, any flight reaching y <=
                                                                                    // 16 px rejects the whole plan, not just this step.
                                                                                    if (LevelScreen.flagFlipped && hitY <= 16) {
                                                                                        result = null;
                                                                                        break trace;
                                                                                    }
                                                                                }
                                                                                // A plan is accepted only after at least one
                                                                                // simulated step, according to these cases. A
                                                                                // terrain hit on a weapon with mustHit 0 is
                                                                                // accepted. A weapon with mustHit 1 is accepted with
                                                                                // no hit, or with a hit that came in the last two
                                                                                // ticks of the planned flight (step >= ticks - 2).
                                                                                // No hit with mustHit 0 is rejected.
                                                                                if (step > 0 && (hit != 0 || mustHit != 0) && (hit
                                                                                        == 0 || mustHit == 0 || step >= ticks - 2)) {
                                                                                    path.kind = weapon;
                                                                                    path.limit = 0;
                                                                                    path.total = 0;
                                                                                    path.mode = 0;
                                                                                    path.startX = fromX;
                                                                                    path.startY = fromY;
                                                                                    path.originX = enemyX;
                                                                                    path.originY = enemyY;
                                                                                    path.targetX = hitX << 16;
                                                                                    path.targetY = hitY << 16;
                                                                                    path.cost = pathCost;
                                                                                    path.stepLimit = stepLimit << 16;
                                                                                    path.width = width;
                                                                                    path.height = height;
                                                                                    // The path is scored here before compareTo ranks it.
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
                                                                            // index records which candidate position the shot is
                                                                            // fired from, for startPath.
                                                                            result.index = candidate;
                                                                            // The first result found for this weapon always
                                                                            // replaces the best carried in from earlier stages.
                                                                            // Later results replace it only when compareTo ranks
                                                                            // them higher.
                                                                            if (found == 0 || best.compareTo(result) < 0) {
                                                                                found = 1;
                                                                                best = result;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // A stage that finds nothing leaves bestPath as it
                                                        // was.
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
                                                        int tileType = firstCell((int) weapon);
                                                        int width = GameEngine.tileTable[tileType][0];
                                                        int height = GameEngine.tileTable[tileType][1];
                                                        Path best = bestPath;
                                                        // Sprites are stamped into the collision map so
                                                        // straight shots stop on them. They must be cleared
                                                        // again at line 514, after the loop.
                                                        LevelScreen.stampSolidSprites();
                                                        for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                            Sprite target;
                                                            if (LevelScreen.activeFlags[slot] == 1 && (target = LevelScreen.sprites[slot]) != null
                                                                    && target.kind == 1
                                                                    && isDifferent(target.attributes[3], attributes[3])
                                                                    && !target.isDisabled()) {
                                                                int enemyX = target.posX;
                                                                int enemyY = target.getBaseY();
                                                                for (int candidate = 0; candidate < candidateCount; candidate++) {
                                                                    int fromX = angleTable[candidate * 3] << 16;
                                                                    // Same 12 px raise above the candidate point as the
                                                                    // ballistic search.
                                                                    int fromY = (angleTable[candidate * 3 + 1] << 16) - 786432;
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
                                                                    // Distance is measured on the raw deltas to the
                                                                    // target, reloaded into scratch.
                                                                    GameEngine.scratch[0] = deltaX;
                                                                    GameEngine.scratch[1] = deltaY;
                                                                    int distance = GameEngine.vectorLength(GameEngine.scratch);
                                                                    // 62914560 is 960 px in 16.16, both the maximum
                                                                    // target distance and the trace length.
                                                                    int range = 62914560;
                                                                    Path result;
                                                                    if (distance <= range) {
                                                                        int x = fromX;
                                                                        int y = fromY;
                                                                        int degrees = path.angle * 180 >> 16;
                                                                        int speed = GameEngine.speedOf(weapon);
                                                                        int cos = GameEngine.cosOf(degrees);
                                                                        int sin = GameEngine.sinOf(degrees);
                                                                        int stepX = path.sign * (int) ((long) speed * cos >> 16);
                                                                        int stepY = (int) ((long) speed * sin >> 16);
                                                                        path.dx = stepX;
                                                                        path.dy = stepY;
                                                                        int travelled;
                                                                        // travelled advances 1.0 per iteration regardless of
                                                                        // speed, so the trace takes at most 961 steps of
                                                                        // speed pixels each.
                                                                        for (travelled = 0; travelled <= range; travelled += 65536) {
                                                                            hitX = x >> 16;
                                                                            hitY = y >> 16;
                                                                            if (LevelScreen.isDiamondBlocked(hitX, hitY, 2, 2)) {
                                                                                break;
                                                                            }
                                                                            x += stepX;
                                                                            y += stepY;
                                                                        }
                                                                        // travelled 0 means the muzzle point itself is
                                                                        // blocked, so the candidate is discarded.
                                                                        if (travelled <= 0) {
                                                                            result = null;
                                                                        } else {
                                                                            path.kind = weapon;
                                                                            path.limit = 0;
                                                                            path.total = 0;
                                                                            path.mode = 1;
                                                                            path.startX = fromX;
                                                                            path.startY = fromY;
                                                                            path.originX = enemyX;
                                                                            path.originY = enemyY;
                                                                            path.targetX = hitX << 16;
                                                                            path.targetY = hitY << 16;
                                                                            path.stepLimit = GameEngine.tileTable[firstCell((int) weapon)][3] << 16;
                                                                            path.width = width;
                                                                            path.height = height;
                                                                            scoreNeighbors(path, false);
                                                                            result = path;
                                                                        }
                                                                    } else {
                                                                        result = null;
                                                                    }
                                                                    if (result != null) {
                                                                        result.index = candidate;
                                                                        // Unlike the ballistic search, a carried-in best is
                                                                        // replaced only when ranked lower than the new
                                                                        // result.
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
                                                        int tileType = firstCell((int) weapon);
                                                        int width = GameEngine.tileTable[tileType][0];
                                                        int height = GameEngine.tileTable[tileType][1];
                                                        Path best = bestPath;
                                                        // Area weapons use the candidate point with no 12 px
                                                        // raise, and test both facing sides (-1 and 1).
                                                        for (int candidate = 0; candidate < candidateCount; candidate++) {
                                                            int fromX = angleTable[candidate * 3] << 16;
                                                            int fromY = angleTable[candidate * 3 + 1] << 16;
                                                            for (int side = -1; side <= 1; side += 2) {
                                                                Path path;
                                                                (path = new Path()).kind = weapon;
                                                                path.limit = 0;
                                                                path.total = 0;
                                                                path.mode = 3;
                                                                path.startX = fromX;
                                                                path.startY = fromY;
                                                                path.sign = side;
                                                                path.width = width;
                                                                path.height = height;
                                                                int areaX = path.startX >> 16;
                                                                int areaY = path.startY >> 16;
                                                                int areaWidth = 0;
                                                                int areaHeight = 0;
                                                                switch (path.kind) {
                                                                    case 10: {
                                                                        int rise;
                                                                        // rise is the same launch speed that action 18 gives
                                                                        // at line 936. lift = rise*(rise+1)/2 is the height
                                                                        // that speed climbs, used as the area's height above
                                                                        // the start.
                                                                        int lift = (int) ((long) (rise = -(int) (458752L
                                                                                * GameEngine.cosOf(90) >> 16)) * (rise + 65536)
                                                                                >> 16) / 2;
                                                                        areaY = path.startY - lift >> 16;
                                                                        // The width takes the sign of the side, so a
                                                                        // left-facing area starts out negative and is
                                                                        // normalized at line 586.
                                                                        areaWidth = path.sign * GameEngine.tileTable[13][3];
                                                                        areaHeight = lift >> 16;
                                                                        break;
                                                                    }
                                                                    case 11:
                                                                        // The area begins 4 px beside the sprite. For the
                                                                        // left side it is moved left by its full width.
                                                                        areaX = (path.startX >> 16) + (path.sign << 2);
                                                                        if (path.sign == -1) {
                                                                            areaX -= GameEngine.tileTable[23][3];
                                                                        }
                                                                        areaWidth = GameEngine.tileTable[23][3];
                                                                        areaHeight = GameEngine.tileTable[23][3];
                                                                        path.angle = 32768;
                                                                        break;
                                                                    case 14:
                                                                        areaX = (path.startX >> 16) + (path.sign << 2);
                                                                        if (path.sign == -1) {
                                                                            areaX -= GameEngine.tileTable[22][3];
                                                                        }
                                                                        areaWidth = GameEngine.tileTable[22][3];
                                                                        areaHeight = GameEngine.tileTable[22][3];
                                                                        path.angle = 36044;
                                                                        break;
                                                                    case 22:
                                                                        // Weapon 22 covers a 14 x 25 px box starting 2 px
                                                                        // beside the sprite and 25 px above its start y.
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
                                                                // A negative width means the area extends left. The
                                                                // origin moves to the left edge and the width
                                                                // becomes positive for rectsOverlap.
                                                                if (areaWidth < 0) {
                                                                    areaX += areaWidth;
                                                                    areaWidth = -areaWidth;
                                                                }
                                                                int damage = path.height;
                                                                int friendlyDamage = 0;
                                                                int enemyDamage = 0;
                                                                for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                                    Sprite other;
                                                                    if (LevelScreen.activeFlags[slot] == 1 && (other = LevelScreen.sprites[slot]) != null
                                                                            && other.kind == 1 && !other.isDisabled()
                                                                            && other != this) {
                                                                        int inArea = 0;
                                                                        // Weapons 11 and 14 use a circle: distance from the
                                                                        // start to the target's base is compared with
                                                                        // areaWidth. The others use rectangle overlap
                                                                        // against the target's bounds.
                                                                        if (path.kind != 14 && path.kind != 11) {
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
                                                                            if (!isDifferent(attributes[3], other.attributes[3])) {
                                                                                // Allies count five times their damage. With height
                                                                                // 10, one ally and two enemies in the area give
                                                                                // total 50 against limit 20.
                                                                                friendlyDamage += damage * 5;
                                                                            } else {
                                                                                enemyDamage += damage;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                path.limit = enemyDamage;
                                                                path.total = friendlyDamage;
                                                                // Plans that hit no enemy are discarded, whatever
                                                                // they cost allies.
                                                                if (path.limit <= 0) {
                                                                    path = null;
                                                                }
                                                                if (path != null) {
                                                                    path.index = candidate;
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
                                                if (bestPath != null && bestPath.total > 3 * bestPath.limit / 4) {
                                                    bestPath = null;
                                                }
                                            }
                                        }
                                        // advance to the next weapon slot the AI evaluates
                                        int next = aiStage - 1 + 1;
                                        while (true) {
                                            int stage;
                                            if (next < 30) {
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
                                    // The search is complete. With a plan, the sprite goes to its
                                    // candidate; without one, it falls back to approaching the
                                    // nearest enemy.
                                    if (aiStage >= 30) {
                                        if (bestPath != null) {
                                            startPath(bestPath.index, (byte) 34);
                                            break;
                                        }
                                        // no shot found: move towards the candidate closest to an enemy
                                        int nearest = 0;
                                        int nearestDist = -1;
                                        for (int candidate = 0; candidate < candidateCount; candidate++) {
                                            short candidateX = angleTable[candidate * 3];
                                            short candidateY = angleTable[candidate * 3 + 1];
                                            for (int slot = LevelScreen.firstSpriteIndex; slot < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; slot++) {
                                                Sprite other;
                                                int dist;
                                                if (LevelScreen.activeFlags[slot] == 1 && (other = LevelScreen.sprites[slot]) != null && other.kind == 1
                                                        && isDifferent(other.attributes[3], attributes[3]) && !other.isDisabled()
                                                        && ((dist = Math.abs((other.posX >> 16) - candidateX)
                                                        + Math.abs((other.posY >> 16) - candidateY)) < nearestDist || nearestDist == -1)) {
                                                    nearestDist = dist;
                                                    nearest = candidate;
                                                }
                                            }
                                        }
                                        // nearest is 0 both when candidate 0 is closest and when
                                        // no enemy exists. findTarget is tried first only when no
                                        // weapon was locked in.
                                        if (nearest == 0 && comboCount == -1 && findTarget()) {
                                            break;
                                        }
                                        startPath(nearest, (byte) 37);
                                    }
                                    break;
                                }
                                case 34:
                                    // A missing plan or mode -1 ends the turn through state 37.
                                    if (bestPath != null && bestPath.mode != -1) {
                                        attributes[16] = bestPath.kind;
                                        if (GameEngine.isFlagType(attributes[16])) {
                                            GameEngine.stage = 3;
                                            if (GameEngine.player != null) {
                                                GameEngine.player.attributes[31] = 40;
                                            }
                                        }
                                        // Remembers the weapon so later searches are limited to it
                                        // (line 245).
                                        comboCount = attributes[16];
                                        if (bestPath.kind == 11) {
                                            // Weapon 11 has a fixed angle of 32768 (90 degrees)
                                            // and starts fully aimed.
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
                                    // 1092 is just under 3 degrees on the 65536-per-180-degree
                                    // scale. The aim moves one such step per tick and snaps to the
                                    // target once within a step, so values[5] never oscillates
                                    // around it.
                                    if (Math.abs(bestPath.angle - values[5]) < 1092) {
                                        values[5] = bestPath.angle;
                                        setState((byte) 36);
                                        // Only weapons 7 and 8 also enter state 5 once aimed.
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
                                    // Only the whole parts of the costs are compared. bestCost is
                                    // static and shared by all sprites.
                                    if (bestCost >> 16 >= bestPath.cost >> 16) {
                                        alertFlags |= 0x20;
                                        bestCost = bestPath.cost;
                                    }
                                    break;
                                case 37:
                                    // The turn ends 2.5 s after startTime.
                                    if (GameCanvas.elapsedTime() - startTime >= 2500L) {
                                        GameEngine.inputOpen = false;
                                        GameEngine.killCount++;
                                        GameEngine.playSound(5);
                                        applyState((byte) 0);
                                    }
                                    break;
                                case 38:
                                    alertFlags = 0;
                                    if (action != 1 && action != 2 && action != 3) {
                                        break;
                                    }
                                    if (!updateTurn()) {
                                        if (loadNextWaypoint()) {
                                            updateTurn();
                                        } else {
                                            alertFlags = 0;
                                            if (!arrived) {
                                                if (overrideLevel < 1) {
                                                    setState((byte) 33);
                                                    applyState((byte) 1);
                                                    break;
                                                }
                                                setState((byte) 37);
                                                break;
                                            }
                                            setState(attributes[1]);
                                        }
                                    }
                                    // ammo above 8 forces the end of the turn even when moving.
                                    if (ammo > 8) {
                                        setState((byte) 37);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    applyInput();
                    // If the action is the same after the state handling, attributes[2] counts the
                    // frames spent in it. Case 10 relies on it being nonzero, so it waits one
                    // frame.
                    byte previousAction = action;
                    if (GameEngine.gameMode == 2 && attributes[28] > 0) {
                        // attributes[28] counts down to 0 in game mode 2 only.
                        attributes[28]--;
                    }
                    switch (action) {
                        case 0:
                            if (!canOccupy(posX, posY + 65536) && (flags & 0x8000) == 0) {
                                applyState((byte) 7);
                                break;
                            }
                            applyState((byte) 1);
                            break;
                        case 1:
                            updateIdle();
                            break;
                        case 2:
                            if ((alertFlags & 1) == 0 && (alertFlags & 2) == 0) {
                                applyState((byte) 0);
                                break;
                            }
                            startAnim(8);
                            break;
                        case 3:
                        case 35:
                            // The cooldown is not reset while input is open (unless flag 0x8000 is
                            // set), nor for weapons 15, 14, 22, 11, 20 and 21.
                            if (GameEngine.inputOpen && (flags & 0x8000) == 0 || attributes[16] == 15 || attributes[16] == 14
                                    || attributes[16] == 22 || attributes[16] == 11 || attributes[16] == 20 || attributes[16] == 21) {
                                break;
                            }
                            resetCooldown();
                            break;
                        case 4:
                        case 36:
                            processCommands();
                            break;
                        case 5:
                            updateTimer();
                            break;
                        case 7:
                            if (!canOccupy(posX, posY + 65536) && (flags & 0x8000) == 0) {
                                if (action2 == 24 && isAnimDone()) {
                                    setAnimState(25);
                                }
                                break;
                            }
                            applyState((byte) 8);
                            break;
                        case 8:
                            if (isAnimDone()) {
                                switch (action2) {
                                    case 21:
                                    case 23:
                                        applyState((byte) 1);
                                        break;
                                    case 26:
                                    case 39:
                                        setAnimState(21);
                                        if (charge != 0) {
                                            accrueProgress(9, charge);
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
                                if (attributes[7] == 1) {
                                    startAnim(11);
                                    // A 9 px/tick launch at 85 degrees against the attributes[5]
                                    // direction when attributes[7] is 1, otherwise 6 px/tick at 65
                                    // degrees along it.
                                    velX = -attributes[5] * (int) (589824L * GameEngine.sinOf(85) >> 16);
                                    velY -= (int) (589824L * GameEngine.cosOf(85) >> 16);
                                } else {
                                    startAnim(4);
                                    velX = attributes[5] * (int) (393216L * GameEngine.sinOf(65) >> 16);
                                    velY -= (int) (393216L * GameEngine.cosOf(65) >> 16);
                                }
                                applyState((byte) 10);
                            }
                            break;
                        case 10:
                            if (attributes[2] != 0) {
                                switch (action2) {
                                    case 4:
                                    case 11:
                                        // Falling below the height stored in values[2] ends the
                                        // jump in state 7, or 23 when attributes[14] is set.
                                        if (posY > values[2]) {
                                            if (attributes[14] == 0) {
                                                applyState((byte) 7);
                                                break;
                                            }
                                            applyState((byte) 23);
                                            break;
                                        }
                                        if (canOccupy(posX, posY + 65536)) {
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
                            // Maps the flight angle to one of 7 frames in 26-degree bands. Angle
                            // 90 gives (180-90)/26 = 3, so animation state 15.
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
                            // 1966080 is 30 px of vertical travel from values[2].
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
                            if (GameEngine.gameMode == 2) {
                                GameEngine.player.applyState((byte) 1);
                            }
                            break;
                        case 18:
                            if (animFrame == 6) {
                                velX = 0;
                                velY = -(int) (458752L * GameEngine.cosOf(90) >> 16);
                                LevelScreen.spawnEffect((short) index, (byte) 0, (byte) 24, (byte) 1);
                            }
                            if (animFrame >= 6 && velY >= 0) {
                                applyState((byte) 7);
                                finishJump();
                            }
                            break;
                        case 19:
                            // A frame value of 128 in the animation table marks the hit frame.
                            if (GameEngine.animTables[cooldown2].frameAt(action2, animFrame) == 128) {
                                applyCommand(22);
                                damageNearby((posX >> 16) + (attributes[5] << 1), posY >> 16);
                            }
                            if (isAnimDone()) {
                                applyState((byte) 1);
                            }
                            break;
                        case 20:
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
                            // Adds 0.2 of speedScale to velX every tick in this state.
                            velX += (int) (GameEngine.speedScale * 13107L >> 16);
                            if (isAnimDone() && action2 == 49) {
                                startAnim(48);
                                flags &= ~0x40;
                            }
                            if (!canOccupy(posX, posY + 65536) && (flags & 0x8000) == 0) {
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
                            if (action2 == 19 && isAnimDone()) {
                                setAnimState(20);
                                flags &= ~0x40;
                            }
                            break;
                        case 27:
                            if ((alertFlags & 0x10) != 0) {
                                GameEngine.inputOpen = false;
                                GameEngine.killCount++;
                                GameEngine.playSound(5);
                                attributes[16] = -1;
                                applyState((byte) 0);
                            }
                            break;
                        case 28:
                            if (this == GameEngine.player && (alertFlags & 0x10) != 0) {
                                startAnim(50);
                                GameEngine.inputOpen = false;
                                decrementCount();
                                GameEngine.killCount++;
                                setFactionFlag(attributes[3], true);
                                GameEngine.playSound(5);
                            }
                            break;
                        default:
                            break;
                    }
                    // The death check comes after the state handling, so it overrides any state
                    // set above.
                    if (health <= 0) {
                        applyState((byte) 13);
                    }
                    if (action == previousAction) {
                        attributes[2]++;
                    }
                    return;
                }
                case 2:
                    updateJump();
                    return;
                case 3:
                    updateCircling();
                    return;
                case 5:
                    // Kind 5 is released only once flag 0x40 is set and its animation has ended.
                    if ((flags & 0x40) != 0 && isAnimDone()) {
                        LevelScreen.releaseSprite(index);
                        return;
                    }
                    break;
                case 7:
                    updateDrop();
                    return;
                case 9:
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 > LevelScreen.bottomLimit
                            && posY >> 16 <= LevelScreen.levelHeight) {
                        moveTo(posX + velX, posY + velY);
                        if (GameEngine.frameClock % 10 == 0) {
                            // Every 10 frames velX becomes -1, 0 or +1 px per tick at random.
                            velX = ((GameEngine.randomInt(2) << 1) - 1) * (GameEngine.randomInt(2) << 16);
                        }
                        return;
                    }
                    LevelScreen.releaseSprite(index);
                    return;
                case 10:
                    // Only animations 0 and 2 are handled. When one ends the next one (1 or 3)
                    // starts and 0x40 is cleared.
                    if (posX >= 0 && posX >> 16 < LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        if (action2 != 0 && action2 != 2) {
                            break;
                        }
                        resetVelocity();
                        if (isAnimDone()) {
                            setAnimState(action2 + 1);
                            flags &= ~0x40;
                            return;
                        }
                        break;
                    }
                    LevelScreen.releaseSprite(index);
                    return;
                case 11:
                    updateBounce();
                    return;
                case 13:
                    // Rises 3 px per tick, using startTime as a tick counter. It is released after
                    // 50 ticks (150 px) or on leaving the top.
                    posY -= 196608;
                    startTime += 1L;
                    if (startTime <= 50L && posY >= 0) {
                        break;
                    }
                    LevelScreen.releaseSprite(index);
                    return;
                case 14: {
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        // Lives 10 s, or 25 s when attributes[1] is 1, then casts ability 6.
                        int lifetime = 10000;
                        if (attributes[1] == 1) {
                            lifetime = 25000;
                        }
                        if (GameCanvas.elapsedTime() - startTime >= lifetime) {
                            castAbility(posX >> 16, posY >> 16, 6);
                            return;
                        }
                        int moveResult;
                        // On tryMove result 1, a one-in-five roll (when flipFlag is clear) makes a
                        // hop of 5 px/tick up. Otherwise horizontal speed is normalized to ±5
                        // px/tick. flipFlag is static and shared.
                        if ((moveResult = tryMove(velX, posX, posY)) == 1) {
                            int roll = GameEngine.randomInt(5);
                            if (!GameEngine.flipFlag && roll == 0) {
                                GameEngine.flipFlag = true;
                                velY = -327680;
                                velX = attributes[0] * 327680 / 3;
                            } else {
                                GameEngine.flipFlag = false;
                                if (velX > 0 && velX != 327680) {
                                    velX = 327680;
                                } else if (velX < 0 && Math.abs(velX) != 327680) {
                                    velX = -327680;
                                }
                            }
                            moveTo(values[0], values[1]);
                        } else if (moveResult == -1) {
                            if (!GameEngine.flipFlag) {
                                GameEngine.flipFlag = true;
                                velY = -327680 - (GameEngine.randomInt(-5) << 16);
                                velX = attributes[0] * 327680 / 2;
                            }
                            moveTo(values[0], values[1]);
                        } else {
                            // attributes[0] holds the ±1 walking direction and is flipped together
                            // with velX.
                            attributes[0] = (byte) -attributes[0];
                            velX = -velX;
                        }
                        // Uses frames 95 to 97 for direction 1 and 92 to 94 otherwise, cycling
                        // with frameClock.
                        if (attributes[0] == 1) {
                            animFrame = 95 + GameEngine.frameClock % 3;
                        } else {
                            animFrame = 92 + GameEngine.frameClock % 3;
                        }
                        updateTurret();
                        return;
                    }
                    finish(false);
                    return;
                }
                case 15:
                    if (health <= 0) {
                        castAbility(posX >> 16, posY >> 16, 11);
                        LevelScreen.releaseSprite(index);
                        return;
                    }
                    break;
                case 16:
                    updateState();
                    return;
                case 19:
                    counters[0]++;
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        // The fuse is stage * 20 ticks, counted in counters[0] from the first
                        // tick.
                        if (counters[0] >= GameEngine.stage * 20) {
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
                        LevelScreen.releaseSprite(index);
                    }
                    // Still moves in the tick it is released. Action2 18 accelerates it upward by
                    // 1 px per tick each tick.
                    posX += velX;
                    posY += velY;
                    if (action2 == 18) {
                        velY -= 65536;
                    }
                    break;
                }
                case 29:
                    updateRoam();
                    return;
                case 31:
                    updateTurret();
                    if (posX >= 0 && posX >> 16 <= LevelScreen.levelWidth && posY >> 16 <= LevelScreen.bottomLimit) {
                        // Casts ability 6 after 25 s.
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
}
