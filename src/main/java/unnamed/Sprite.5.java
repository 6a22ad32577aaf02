package unnamed;

public final class Sprite implements UiConstants {

    int kind;

    int index;

    int cooldownTicks;

    int flags;

    int posX;

    int posY;

    int facing;

    long startTime;

    byte[] attributes;

    short[] counters;

    int[] values;

    private int delay;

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

    static Sprite buildingRef;

    static boolean flagged;

    private static int counter;

    static int tickCounter;

    private static long lastActionTime;

    private static int anchorX2;

    int cooldown2;

    int action2;

    int animFrame;

    private Path bestPath;

    private static int drawFrame;

    private static short[][] paletteData;

    private static int frameCounter;

    private static int overrideLevel;

    private static boolean arrived;

    private static int frameRate;

    private static int spawnRate;

    private static int candidateCount;

    private static short[] angleTable;

    private static int encodedCount;

    int velX;

    int velY;

    private int dampingX;

    private int bounceY;

    boolean alive;

    final boolean moveTo2(int newX, int newY) {
        int oldX;
        int oldY;
        // Positions are 16.16 fixed point. Falling past the level height kills the sprite
        // outright.
        if (newY >= (LevelScreen.levelHeight << 16)) { kill(); return true; }
        // More than 24 pixels below bottomLimit, 0x8000 sprites are released. Others get state 14
        // and still fall through to the edge check below.
        if (newY >= (LevelScreen.bottomLimit << 16) + (24 << 16)) {
            if ((flags & 0x8000) != 0) { LevelScreen.releaseSprite(index); return true; }
            applyState((byte) 14);
        }
        // Reaching either horizontal edge kills the sprite. The cue plays only for sprites without
        // 0x8000.
        if (newX <= 0 || newX >= (LevelScreen.levelWidth << 16)) {
            if ((flags & 0x8000) == 0) GameEngine.playCue(9);
            kill(); return true;
        } else {
            // When canOccupy reports true the sprite stays where it is, and the method returns
            // false.
            if (canOccupy(newX, newY)) {
                if (action != 12 && action != 11) resetVelocity();
                if (isDisabled()) applyState((byte) 15);
            } else {
                oldX = posX; oldY = posY;
                posX = newX; posY = newY;
                // Triggers see the old position, so they are updated only after posX and posY
                // change, and only for team 0.
                if (attributes[3] == 0) LevelScreen.updateTriggers(this, oldX, oldY);
                // The selection marker follows the current unit.
                if (selectedUnit != null && this == GameEngine.currentUnit) { selectedUnit.posX = posX; selectedUnit.posY = posY; }
                return true;
            }
        }
        return false;
    }

    final boolean issueOrder(int x, int y) {
        if (canOccupy(x, y)) return false;
        // timeLeft is in milliseconds. Orders are refused with fewer than 6 whole seconds left.
        if ((int)(LevelScreen.timeLeft / 1000L) < 6) return false;
        values[3] = x;
        values[4] = y;
        GameEngine.changeState(2);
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

        // values[5] is a 16.16 fraction of 180 degrees: 32768 (0.5) gives 90, 65536 gives 180.
        // attributes[5] is the facing sign that mirrors every x component below.
        int angle = values[5] * 180 >> 16;
        if (order == 7 || order == 8) {
            // Orders 7 and 8 scatter by up to 20 degrees either way.
            angle += GameEngine.randomRange(-20, 20);
        }

        int speed = GameEngine.projectileSpeed(order);
        // Chargeable orders scale speed by bestCost (16.16) and then divide by 100. With bestCost
        // at 5<<16 from trySetStance, a speed of 1000 becomes 1000 * 5 / 100 = 50.
        if (GameEngine.isChargeable(order)) speed = (int)((long)speed * bestCost >> 16) / 100;

        int cos = GameEngine.cos(angle);
        int sin = GameEngine.sin(angle);
        // Only orders 0, 1, 2, 3, 4 and 29 get a 10-pixel muzzle offset along the aim. Every other
        // order spawns at the point 12 pixels above posY.
        int cost = getMoveCost(order);
        int offX  = attributes[5] * (int)((long)cost * cos >> 16);
        int offY  = (int)((long)cost * sin >> 16);
        int vx = attributes[5] * (int)((long)speed * cos >> 16);
        int vy = (int)((long)speed * sin >> 16);

        int baseY = posY - (12 << 16);
        int spawnX = posX + offX;
        int spawnY = baseY + offY;

        switch (order) {
            case 0:
                Sprite shot = LevelScreen.allocSprite(5);
                shot.initAt(5, spawnX, spawnY);
                shot.setState(2);
                shot.setAnimState(2);
                fireShot(spawnX, spawnY, vx, vy, (byte) 0);
                break;
            case 1:
                fireShot(spawnX, spawnY, vx, vy, (byte) 3);
                break;
            case 12:
                Sprite marker = LevelScreen.allocSprite(19);
                int tx = (spawnX + vx + attributes[5] * (12 << 16)) >> 16;
                int ty = (spawnY + vy) >> 16;
                marker.initAt(19, tx << 16, ty << 16);
                break;
            case 11:
                castAbility((spawnX >> 16) + (attributes[5] << 2), spawnY >> 16, 23);
                break;
            case 14:
                castAbility((spawnX + (attributes[5] << 2)) >> 16, spawnY >> 16, 22);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // With both velocity components zero the march below would never leave its start
                // cell, so the whole trace is skipped. Otherwise each step advances one velocity
                // vector until the point leaves the level, meets blocked terrain or enters the box
                // of a live kind-1 sprite other than this one.
                if (vx != 0 || vy != 0) {
                    if (order != 7 && order != 8) GameEngine.playCue(3);
                    // The muzzle effect sits 25 pixels along the aim.
                    int offSx = attributes[5] * (int)((long)25 * (1 << 16) * GameEngine.cos(angle) >> 16);
                    int offSy = (int)((long)25 * (1 << 16) * GameEngine.sin(angle) >> 16);
                    Sprite smake = LevelScreen.allocSprite(5);
                    smake.initAt(5, posX + offSx, posY - 12 + offSy);
                    smake.setState(2);
                    smake.setAnimState(0);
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
                            if (o == this || o.kind != 1 || o.attributes[30] != 0 || o.isDisabled()) continue;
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
                LevelScreen.setStateIdle();
                // Any earlier marker is released first so that only one exists.
                if (buildingRef != null) {
                    LevelScreen.releaseSprite(buildingRef.index);
                    buildingRef = null;
                }
                buildingRef = LevelScreen.allocSprite(4);
                buildingRef.initAt(4, camX << 16, camY << 16);
                buildingRef.setState(4);
                buildingRef.setAnimState(1);
                buildingRef.flags &= ~0x40;
                flagged = false;
                Sprite icon = LevelScreen.allocSprite(3);
                icon.cooldown2 = 1;
                // The icon enters from the right edge, mirrored, when tickCounter is 1, and from
                // the left edge otherwise.
                if (tickCounter == 1) {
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
                GameEngine.focusStartTick = GameEngine.frameTick;
                Sprite focus = LevelScreen.allocSprite(14);
                focus.initAt(14, ((spawnX + vx) >> 16) << 16, ((spawnY + vy) >> 16) << 16);
                LevelScreen.endPause();
                LevelScreen.setFollowTarget(focus.index);
                focus.attributes[1] = 1;
                GameEngine.focusSprite = focus;
                break;
            case 28:
                GameEngine.focusStartTick = GameEngine.frameTick;
                Sprite peer = LevelScreen.allocSprite(14);
                peer.initAt(14, ((spawnX + vx) >> 16) << 16, ((spawnY + vy) >> 16) << 16);
                LevelScreen.endPause();
                LevelScreen.setFollowTarget(peer.index);
                // Differs from order 17 only in attributes[1] being 0 instead of 1.
                peer.attributes[1] = 0;
                GameEngine.focusSprite = peer;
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
                // A refused order returns here, so no stock is spent and no shot is counted.
                if (!issueOrder(camX << 16, camY << 16)) return;
                flagged = false;
                buildingRef = LevelScreen.allocSprite(4);
                buildingRef.initAt(4, camX << 16, camY << 16);
                buildingRef.setState(4);
                buildingRef.setAnimState(1);
                buildingRef.flags &= ~0x40;
                LevelScreen.spawnEffect((short) index, (byte) 1, (byte) 20, (byte) 1);
                break;
            case 29:
                Sprite shot29 = LevelScreen.allocSprite(5);
                shot29.initAt(5, spawnX, spawnY);
                shot29.setState(2);
                shot29.setAnimState(2);
                fireShot(spawnX, spawnY, vx, vy, (byte) 17);
                break;
            case 16:
                Sprite zone = LevelScreen.allocSprite(16);
                int zx = (spawnX + vx + attributes[5] * (12 << 16)) >> 16;
                int zy = (spawnY + vy) >> 16;
                zone.initAt(16, zx << 16, zy << 16);
                zone.velX = 0;
                zone.velY = 0;
                zone.bounceY = 256 << 6;
                zone.startTime = GameCanvas.elapsedTime();
                zone.attributes[0] = 1;
                break;
            default:
                break;
        }

        // Sprites with flag 0x8000 fire without touching turn state, shot counts or stock.
        if ((flags & 0x8000) != 0) return;

        if (order != 7 && order != 8) refreshCommand();

        // Stock is spent only on the first shot of a turn, or on every shot when animations are
        // skipped. A stock of -1 means unlimited, and orders 7 and 8 never spend, never count and
        // never refresh the command.
        if (attributes[3] != -1 && attributes[16] != -1
                && order != 7 && order != 8
                && GameEngine.weaponStock[attributes[3]][attributes[16]] != -1
                && (GameEngine.shotsFired == 0 || LevelScreen.skipAnimations)) {
            decrementCount();
        }
        if (order != 7 && order != 8) GameEngine.shotsFired++;
        // The short circuit on -1 keeps weaponStock from being indexed with -1. When the stock is
        // empty, every live teammate holding the same weapon is deselected, this sprite included.
        if (attributes[16] != -1 && GameEngine.weaponStock[attributes[3]][attributes[16]] == 0) {
            for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
                if (LevelScreen.activeFlags[i] != 1) continue;
                Sprite o = LevelScreen.sprites[i];
                if (o == null || o.kind != 1 || o.isDisabled()) continue;
                if (o.attributes[3] != attributes[3] || o.attributes[16] != attributes[16]) continue;
                o.attributes[16] = -1;
            }
            attributes[16] = -1;
        }
    }

    private void damageNearby(int x, int y) {
        GameEngine.playSample(242);
        int rx = x;
        int ry = y - 25;
        // The hit box is 14 by 25 pixels, ending at y, in front of the sprite. Facing -1 moves it
        // 14 pixels left.
        if (attributes[5] == -1) rx = x - 14;
        // This scans indices from 0 to activeSpriteCount, not the firstSpriteIndex range the other
        // loops use.
        for (int i = 0; i < LevelScreen.activeSpriteCount; i++) {
            if (LevelScreen.activeFlags[i] != 1) continue;
            Sprite o = LevelScreen.sprites[i];
            if (o == this) continue;
            if (o.kind != 1 && o.kind != 15 && o.kind != 16 && o.kind != 10) continue;
            if (!GameEngine.rectsOverlap(rx, ry, 14, 25,
                    (o.posX >> 16) + o.bounds[0],
                    (o.posY >> 16) + o.bounds[1],
                    o.bounds[2] - o.bounds[0],
                    o.bounds[3] - o.bounds[1])) continue;
            o.onTick(24, GameEngine.actionParams[24][0]);
        }
    }

    final void setOrderType(int type) {
        if (action2 == type) return;
        setAnimState(type);
        switch (type) {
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
        GameEngine.statusText.clear();
        if (code == 1000) {
            GameEngine.statusText.append(currencyLabel);
        } else {
            GameEngine.statusText.append(code);
        }
        if (flash && GameEngine.frameTick / 5 % 2 != 0) {
            GameEngine.drawText(GameEngine.statusText, x, y, 33, GameEngine.flashImages);
        } else {
            GameEngine.drawText(GameEngine.statusText, x, y, 33, getImageSet());
        }
    }

    private void accrueProgress(int stat, int amount) {
        // Stat 23 takes half the current health. damageMode 3 always takes all of it, mode 1 only
        // for full-damage stats, and mode 4 none.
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
        if (GameEngine.currentUnit.index == index && !LevelScreen.skipAnimations) {
            // Setting shotsFired to the speed factor makes every shotsFired < getSpeedFactor()
            // check see no shots left.
            GameEngine.shotsFired = getSpeedFactor();
            GameEngine.damageTaken = true;
            if (!GameEngine.currentUnitAlive) {
                GameEngine.changeState(5);
                LevelScreen.setStateIdle();
            }
        }
    }

    private void drawOverlay(int x, int y) {
        if ((attributes[9] == 1 && GameEngine.isChargeable(attributes[16])) || (flags & 0x8000) != 0) return;
        int angle = values[5] * 180 >> 16;
        int cos = GameEngine.cos(angle);
        int sin = GameEngine.sin(angle);
        // The aiming cross is drawn 75 pixels along the aim.
        int conX = attributes[5] * (int)(75L * (1 << 16) * cos >> 16) >> 16;
        int conY = (int)(75L * (1 << 16) * sin >> 16) >> 16;
        int cost = 0;
        if (attributes[9] == 0 && (action == 4 || action == 36)) {
            // Segments round up per 15 pixels of bestCost: 5<<16 gives 1 segment, 30<<16 gives 2.
            // Each one starts 15 pixels out.
            int cnt = ((bestCost >> 16) + 14) / 15;
            for (int i = 0; i < cnt; i++) {
                GameEngine.spriteSheets[2].measureFrame(58 + i, 0, 0, 0);
                int span = GameEngine.frameBounds[2] - GameEngine.frameBounds[0];
                int px = attributes[5] * (int)((long)(cost + (15 << 16)) * cos >> 16) >> 16;
                int py = (int)((long)(cost + (15 << 16)) * sin >> 16) >> 16;
                GameEngine.spriteSheets[2].paintFrame(58 + i, x + px, y - 12 + py, 0);
                // Each step is 3/4 of the frame width: a width of 8 advances 6 pixels (6<<16).
                cost += span * 3 << 16 >> 2;
            }
        }
        if (GameEngine.usesAiming(attributes[16])) {
            GameEngine.spriteSheets[4].paintFrame(0, x + conX, y - 12 + conY, 0);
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
            // Cycles through frames 92, 93 and 94 with frameTick.
            case 28: return 92 + GameEngine.frameTick % 3;
            case -1:
            case 10: case 11: case 14: case 15:
            case 18: case 19: case 20: case 21:
            case 22: case 23: case 24: case 25:
                return -1;
            // Each action owns 11 frame slots, one per kind 0 to 10. For example, action 3 uses
            // slots 33 to 43.
            default: return action * 11 + kind;
        }
    }

    /**
     * Shots allowed per turn. 10000 stands in for no limit when animations are skipped.
     */
    final int getSpeedFactor() {
        if (LevelScreen.skipAnimations) return 10000;
        switch (attributes[16]) {
            case 5: return 2;
            case 6: return 3;
            default: return 1;
        }
    }

    final boolean trySetState(byte state) {
        byte prevState = attributes[16];
        if (GameEngine.isQuickWeapon(state)) GameEngine.turnSeconds = 3;
        // The placement marker is dropped before the stock check, so even a refused switch removes
        // it.
        if (buildingRef != null) {
            LevelScreen.releaseSprite(buildingRef.index);
            buildingRef = null;
        }
        // A stock of 0 refuses the switch. A stock of -1 passes as unlimited.
        if (GameEngine.weaponStock[attributes[3]][state] == 0) return false;
        attributes[16] = state;
        if ((action == 17 || action == 27) && state != 24) action = 1;
        switch (attributes[16]) {
            case 19: case 29:
                camX = posX >> 16;
                camY = posY >> 16;
                counter = 0;
                flagged = true;
                if (buildingRef != null) {
                    LevelScreen.releaseSprite(buildingRef.index);
                    buildingRef = null;
                }
                for (int i = 0; i < LevelScreen.activeSpriteCount; i++) {
                    // Kind 3 sprites are the icons that order 19 creates.
                    if (LevelScreen.sprites[i].kind == 3) LevelScreen.releaseSprite(i);
                }
                GameEngine.changeState(3);
                break;
            case 18: applyState((byte) 28); break;
            case 15:
                values[5] = 32768;
                setOrderType(41);
                break;
            case 23:
                flagged = true;
                values[3] = posX >> 16;
                values[4] = posY >> 16;
                GameEngine.changeState(3);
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
            // Orders 26 and 27 act once and put the previous weapon back instead of staying
            // selected.
            case 27:
                attributes[16] = prevState;
                applyState((byte) 17);
                break;
            case 26:
                attributes[16] = prevState;
                GameEngine.menuRequested = true;
                break;
            case 0: case 1: case 2: case 4:
                flagged = false;
                break;
            default:
                flagged = false;
                break;
        }
        // Non-aiming weapons reset the aim to 32768, which is 90 degrees.
        if (!GameEngine.usesAiming(attributes[16])) values[5] = 32768;
        LevelScreen.fireTrigger((short) 66, this);
        GameEngine.selectionChanged = true;
        GameEngine.selectionTime = GameCanvas.elapsedTime();
        scheduleTimer();
        return true;
    }

    private void scheduleTimer() {
        if (attributes[16] == 14) {
            // A pose is chosen only while shots remain this turn.
            if (GameEngine.shotsFired < getSpeedFactor()) setOrderType(71);
            return;
        }
        if (attributes[16] == 11) {
            if (GameEngine.shotsFired < getSpeedFactor()) setOrderType(77);
            return;
        }
        if (attributes[16] == 15) { setOrderType(41); return; }
        if (attributes[16] == 22) {
            if (GameEngine.shotsFired < getSpeedFactor()) setOrderType(46);
            return;
        }
        if (attributes[16] == 21) {
            if (values[7] > 0) setOrderType(82);
        }
    }

    final boolean trySetStance(byte stance) {
        if (!GameEngine.isStanceAllowed(stance)) return false;
        switch (stance) {
            // Stances 0 to 4 reset the aim to 90 degrees and the charge to 5 pixels. Any allowed
            // stance is stored.
            case 0: case 1: case 2: case 3: case 4:
                values[5] = 32768;
                bestCost = 5 << 16;
                break;
            default: break;
        }
        attributes[17] = stance;
        return true;
    }

    final boolean isDisabled() {
        // Both bits 0x08 and 0x10 must be set. kill() bails out on either one alone.
        if ((flags & 0x18) == 0x18) return true;
        switch (action) {
            case 13: case 14: case 15: return true;
            default: return false;
        }
    }

    final boolean isOnScreen() {
        int dx = 0 + (posX >> 16) - LevelScreen.cameraX;
        int dy = 0 + (posY >> 16) - LevelScreen.cameraY;
        // Strict bounds: a sprite exactly on the camera edge counts as off screen.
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
        // Only facing 1 sets the mirror bit 0x01. Any other value clears it.
        if (attributes[5] == 1) flags |= 0x01;
        else flags &= ~0x01;
    }

    private void refreshCommand() {
        applyCommand(attributes[16]);
    }

    private void applyCommand(int state) {
        // With animations skipped or in game mode 4, the idle timer is not restarted. idleLimit is
        // in milliseconds.
        if (LevelScreen.skipAnimations || GameEngine.getGameMode() == 4) {
            GameEngine.changeState(5);
            return;
        }
        switch (state) {
            // Order 23 returns without changeState(5).
            case 23: return;
            case 0: case 7: case 8: case 9: case 10: case 11:
            case 14: case 16: case 21: case 22: case 24: case 29:
                LevelScreen.onLevelStart();
                LevelScreen.idleLimit = 6000;
                break;
            case 12:
                LevelScreen.onLevelStart();
                LevelScreen.idleLimit = GameEngine.turnSeconds * 1000;
                break;
            case 1: case 2: case 3: case 4:
                LevelScreen.onLevelStart();
                LevelScreen.idleLimit = GameEngine.turnSeconds * 1000;
                break;
            case 28:
                LevelScreen.onLevelStart();
                LevelScreen.idleLimit = 10000;
                break;
            case 17:
                LevelScreen.onLevelStart();
                LevelScreen.idleLimit = 25000;
                break;
            case 15:
                LevelScreen.startTimer();
                LevelScreen.onLevelStart();
                LevelScreen.idleLimit = 6000;
                break;
            case 5: case 6:
                // Multi-shot weapons restart the timer only on their last shot, and only if no
                // damage was taken.
                if (GameEngine.shotsFired >= getSpeedFactor() - 1 && values[9] == 0 && !GameEngine.damageTaken) {
                    LevelScreen.onLevelStart();
                    LevelScreen.idleLimit = 6000;
                }
                break;
        }
        GameEngine.changeState(5);
    }

    static boolean isDifferent(int first, int second) {
        boolean diff;
        // Rule set 313 compares plainly. Otherwise only a zero paired with a nonzero counts as
        // different.
        if (GameEngine.ruleSet == 313) {
            diff = first != second;
        } else if (first == 0 && second != 0) diff = true;
        else diff = first != 0 && second == 0;
        return diff;
    }

    private Object getImageSet() {
        switch (attributes[3]) {
            case 0: return GameEngine.teamImages0;
            case 1: return GameEngine.teamImages1;
            case 2: return GameEngine.teamImages2;
            default: break;
        }
        return GameEngine.teamImages0;
    }

    private static void setFactionFlag(int faction, boolean on) {
        for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
            if (LevelScreen.activeFlags[i] != 1) continue;
            if (LevelScreen.sprites[i].attributes[3] != faction) continue;
            if (on) {
                LevelScreen.sprites[i].attributes[29] = 1;
            } else {
                LevelScreen.sprites[i].attributes[29] = 0;
                // expireEffects runs once for every sprite cleared.
                LevelScreen.expireEffects();
            }
        }
    }

    private void resetCooldown() {
        // 11 * values[5] >> 16 maps the aim to 0..11: 32768 gives 33, and 65536 gives 39, capped
        // at 38.
        int level = 28 + (11 * values[5] >> 16);
        setOrderType(level > 38 ? 38 : level);
    }

    private void decrementCount() {
        if (attributes[16] != -1 && GameEngine.weaponStock[attributes[3]][attributes[16]] != -1) {
            GameEngine.weaponStock[attributes[3]][attributes[16]]--;
            GameEngine.onWeaponUsed(this, attributes[16]);
        }
        // Reaching zero deselects the weapon from every live teammate, this sprite included.
        if (attributes[16] == -1 || GameEngine.weaponStock[attributes[3]][attributes[16]] != 0) return;
        byte state = attributes[16];
        for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
            if (LevelScreen.activeFlags[i] != 1) continue;
            Sprite o = LevelScreen.sprites[i];
            if (o == null || o.kind != 1 || o.isDisabled()) continue;
            if (o.attributes[3] != attributes[3] || o.attributes[16] != state) continue;
            o.attributes[16] = -1;
        }
    }

    private static int getMoveCost(int type) {
        int cost = 0;
        if (type == 0 || type == 1 || type == 2 || type == 4 || type == 3 || type == 29) {
            cost = 10 << 16;
        }
        return cost;
    }

    final void markRevealed() { attributes[22] = 1; }

    final void setOwner(int owner) {
        // Owner -1 alternates teams by index parity.
        if (owner == -1) attributes[3] = (byte)(index % 2);
        else attributes[3] = (byte) owner;
        attributes[12] = 1;
        // Under rule set 0, every team other than 0 gets attributes[12] = 0 and its own tables.
        if (attributes[3] != 0 && GameEngine.ruleSet == 0) {
            attributes[12] = 0;
            initTables();
        }
    }

    private void kill() {
        if ((flags & 0x18) != 0) return;
        // 0x8000 sprites and those in action 15 are released without a sound, triggers or team
        // count change.
        if ((flags & 0x8000) != 0 || action == 15) { LevelScreen.releaseSprite(index); return; }
        GameEngine.playTone(16);
        if (GameEngine.currentUnit != null && index == GameEngine.currentUnit.index) {
            GameEngine.currentUnitAlive = false;
            GameEngine.changeState(5);
        }
        // Trigger 63 sees the team count before the decrement and trigger 67 sees it after.
        LevelScreen.fireTrigger((short) 63, this);
        GameEngine.teamCounts[attributes[3]]--;
        LevelScreen.fireTrigger((short) 67, this);
        // The last attacker is credited in attributes[24].
        if (GameEngine.lastAttacker != -1) LevelScreen.sprites[GameEngine.lastAttacker].attributes[24]++;
        LevelScreen.releaseSprite(index);
    }

}
