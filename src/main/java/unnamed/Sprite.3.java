package unnamed;

/**
 * Game object whose update and drawing behaviour depend on its {@code kind}.
 */
public final class Sprite implements UiConstants {

    /**
     * Sprite kind; selects update and drawing behaviour.
     */
    int kind;

    /**
     * Index in the world's sprite table.
     */
    int index;

    int cooldownTicks;

    /**
     * int bitmap holding various attributes.
     * Bits 0-2 are the drawing transform, 0x10 hides the sprite,
     * 0x40 holds the last animation frame and 0x80 marks that it was reached.
     */
    int flags;

    /**
     * Coordinates in 16.16 fixed point; {@code x >> 16} is the real coordinate.
     */
    int posX;
    int posY;

    /**
     * Start time of a timed state.
     */
    long startTime;

    /**
     * Per-kind state bytes; index 0 is the state and index 1 its argument.
     */
    byte[] attributes;

    /**
     * Counters; index 0 counts the update ticks of a missile.
     */
    short[] counters;

    int[] values;

    int[] bounds = new int[4];

    byte action;

    byte direction;

    /**
     *  Sprite's current health point.
     */
    int health;

    private int cooldown3;

    boolean blocked;

    static int camX;

    static int camY;

    /**
     * Shots fired during the current pass.
     */
    private static int counter;

    static int tickCounter;

    static int alertFlags;

    static int charge;

    /**
     * Ticks left before the next animation frame.
     */
    private int bonusTimer;

    private static int anchorX2;

    /**
     * Index of the frame sheet in {@link Game#sheets}.
     */
    int cooldown2;

    /**
     * Current animation id, or -1 for none.
     */
    int action2;

    /**
     * Current sprite frame.
     */
    int animFrame;

    private Path bestPath;
    private int comboCount;

    private static int aiStage;
    private static short[][] commandBuffer = null;
    private static int drawFrame;
    private static short[][] paletteData;

    private static int anchorX;

    private static int anchorY;

    private static int ammo;

    private static int overrideLevel;

    private static boolean arrived;

    private static short[] angleTable;

    private static byte[] menuFlags;

    private static int cooldown;


    /**
     * X velocity in 16.16 fixed point.
     */
    int velX;

    /**
     * Y velocity in 16.16 fixed point.
     */
    int velY;

    private int dampingX;

    boolean alive;


    private void fireShot(int x, int y, int vx, int vy, byte dir) {
        Sprite s = World.allocSprite(2);
        s.direction = dir;
        s.velX = vx;
        s.velY = vy;
        s.initAt(2, x, y);
        // The new shot inherits bit 0x8000 from the shooter.
        if ((flags & 0x8000) != 0) {
            s.flags |= 0x8000;
        }
        if (dir == 7) {
            World.spawnEffect((short) s.index, (byte) 0, (byte) 16, (byte) 1);
        }
    }

    /**
     * Per-tick update that depends on the sprite kind.
     *
     * @param value passed on to {@link #accrueProgress(int, int)}
     * @param delta amount added to counters or taken from health
     */
    final void onTick(int value, int delta) {
        switch (kind) {
            case 1:
                // 0x10 is hidden and 0x08 is the other skip bit. When no sprite is selected, only
                // accrueProgress runs.
                if ((flags & 0x18) != 0) {
                    break;
                } else if (isDisabled()) {
                    break;
                }
                accrueProgress(value, delta);
                if (Game.selectedIndex == -1) {
                    break;
                } else if (isDifferent(attributes[3], World.sprites[Game.selectedIndex].attributes[3])) {
                    Game.mismatch = true;
                } else {
                    // attributes is a byte array, so += wraps past 127 without any error.
                    attributes[26] += delta;
                }
                // This is reached both on a mismatch and otherwise.
                World.sprites[Game.selectedIndex].attributes[23] += delta;
                break;

            case 10:
                health = 0;
                World.releaseSprite(index);
                return;

            case 15:
                health -= delta;
                // Health never goes below 0.
                if (health <= 0) health = 0;
                return;

            case 16:
                return;

            case 18:
                health = 0;
                World.releaseSprite(index);
                break;

            case 29:
                if ((flags & 0x18) != 0) {
                    break;
                }
                setSheet(11);
                // Setting -1 first makes setAnimState restart even when attributes[1] equals the
                // current id. The final anim 11 is held on its last frame by 0x40.
                action2 = -1;
                setAnimState(attributes[1]);
                updateColors();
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
    final int getThreatLevel() {
        // The first match wins. A selected kind 1 sprite in these actions gets 1 rather than 3.
        if (kind == 1 && Game.selectionActive && Game.selectedIndex == index) {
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
        if (kind == 14 || kind == 31 || kind == 2 || kind == 19) {
            return 2;
        } else if (kind == 1 && (action == 7 || action == 11 || action == 12 || action == 20 || action == 13 || action == 14 ||
                action == 10)) {
            return 3;
        } else if (kind == 16 && (action == 2 || action == 1 || Math.abs(velX) > 0
                || Math.abs(velY) > 0)) {
            return 4;
        } else if (kind == 3 && counter == 0) {
            return 5;
        } else if (Game.focusIndex != -1 && Game.focusIndex == index && World.sprites[Game.focusIndex].kind == 1
                && World.sprites[Game.focusIndex].values[9] > 0) {
            return 6;
        } else {
            return 200;
        }

    }


    /**
     * Handles the turret (kind 14) and its aiming shot (kind 31).
     */
    private void updateTurret() {
        // The frame gap of more than 6 requires a fresh press after the last action.
        if (kind == 14 && Game.frameCount - Game.lastActionFrame > 6 && Device.isKeyPressed(4112)) {
            if (attributes[1] == 0) {
                castAbility(posX >> 16, posY >> 16, 6);
                return;
            } else if (attributes[1] == 1) {
                Sprite s = World.allocSprite(31);
                // The shot starts 24 px above the turret, because 24 << 16 is 24 px in 16.16.
                // Control passes to the new sprite and the turret is released.
                s.initAt(31, posX, posY - (24 << 16));
                World.endPause();
                World.setFollowTarget(s.index);
                s.attributes[1] = 1;
                World.releaseSprite(index);
                Game.controlledSprite = s;
                Game.selectionActive = false;
                Game.lastActionFrame = Game.frameCount;
                return;
            }
        }
        if (kind == 31 && attributes[1] == 1) {
            if (Device.isKeyPressed(4112) && Game.frameCount - Game.lastActionFrame > 6) {
                attributes[1] = 2;
                velX = 0;
                velY = 0;
                animFrame = 92;
                World.expireEffects();
                return;
            }
            boolean mk, pk;
            mk = Device.isKeyDown(2565);
            pk = Device.isKeyDown(40970);
            if (attributes[0] == 1) {
                if (mk) values[5] += 3640;
                if (pk) values[5] -= 3640;
                // Past either end the angle is reflected back into range and attributes[0] flips
                // sign. For example, 67000 becomes 131072 - 67000 = 64072. While the sign is -1,
                // each key moves the angle the other way.
                if (values[5] > 1 << 16) {
                    attributes[0] = -1;
                    values[5] = (1 << 17) - values[5];
                } else if (values[5] < 0) {
                    attributes[0] = -1;
                    values[5] = -values[5];
                }
            } else if (attributes[0] == -1) {
                if (mk) values[5] -= 3640;
                if (pk) values[5] += 3640;
                if (values[5] > 1 << 16) {
                    attributes[0] = 1;
                    values[5] = (1 << 17) - values[5];
                } else if (values[5] < 0) {
                    attributes[0] = 1;
                    values[5] = -values[5];
                }
            }
            // values[5] runs from 0 to 1 << 16 for 0 to 180 degrees. One 3640 step is about 10
            // degrees: 3640 * 180 >> 16 = 9, and two steps give 19.
            int angleInDegrees = ((values[5] * 180) >> 16);
            int cos, sin;
            cos = Game.cos(angleInDegrees);
            sin = Game.sin(angleInDegrees);
            int spd = 6 << 16;
            // cos and sin are scaled as 16.16 fractions, giving 6 px per tick. The horizontal sign
            // follows attributes[0].
            velX = (attributes[0] * (int) ((spd * (long) cos) >> 16));
            velY = (int) (spd * (long) sin >> 16);
            // Uses two frames per quarter of the swing, alternating every game frame. values[5] =
            // 0 gives 182 or 183, 32768 gives 178 or 179, and 1 << 16 gives 174 or 175.
            int nFrame = 174 + ((4 - ((values[5] << 2) / (1 << 16))) << 1) + Game.frameCount % 2;
            // Bit 0 is part of the drawing transform and mirrors the frame to match the facing.
            if (attributes[0] == 1) flags |= 0x0001;
            else flags &= ~0x0001;
            animFrame = nFrame;
            return;
        }
    }


    /**
     * Moves by the current velocity; outside the level a new position at an edge is picked at random.
     */
    private void clampTarget() {
        int dx = posX + velX, dy = posY + velY;
        if ((dx >> 16) < 0 || (dx >> 16) > World.levelWidth || (dy >> 16) > World.bottomLimit) {
            // The bound passed to random grows with wind, which is in 16.16 and multiplied by 10;
            // wind 1 << 16 gives a bound of 11. Results up to 2 respawn on the top row at a random
            // x. Larger results respawn on the left edge for wind >= 0 and on the right edge
            // otherwise, at a random height.
            int d = ((Game.random(1 + ((Math.abs(Game.wind) * 10) >> 16))));
            if (d <= 2) {
                dx = (Game.random(World.levelWidth << 16));
                dy = 0;
            } else {
                if (Game.wind >= 0) {
                    dx = 0;
                } else {
                    dx = (World.levelWidth << 16);
                }
                dy = (Game.random(World.bottomLimit << 16));
            }
        }
        moveTo(dx, dy);
    }

    /**
     * Flies across the level and fires up to five shots on the way.
     */
    private void updateCircling() {
        if (World.cameraY > 0 && (posX < 0 || posX > (World.levelWidth << 16))) {
            World.releaseSprite(index);
            return;
        }
        int cos, sin;
        int rad = 45;
        cos = Game.cos(rad);
        sin = Game.sin(rad);
        int d;
        // 7 << 20 is 112 px in 16.16. The factor cos/sin of 45 degrees is about 1.0 in 16.16, so d
        // is roughly camY - 112 + 60 px. For example, camY = 212 gives d of about 160.
        d = (int) ((long) ((camY << 16) - (7 << 20)) * (int) (((long) cos << 16) / sin) >> 16);
        d = (d >> 16) + 60;
        int step = 1 << 16;
        if (tickCounter == 1) {
            posX -= (12 << 16);
            if (posX >> 16 > camX + d) {
                World.setFollowTarget(index);
            } else {
                // counter is static, so all sprites share it, and nothing here resets it. The n-th
                // shot fires once the sprite passes camX + d - 30n, up to five shots. The same
                // counter also decides code 5 in getThreatLevel.
                if (counter < 5 && posX >> 16 <= camX + d - counter * 30) {
                    fireShot(posX, posY, -(int) ((step << 3) * (long) cos >> 16), (int) ((step << 3) * (long) sin >> 16), (byte) 4);
                    counter++;
                }
            }
            // Leaving either horizontal edge of the level ends the pass.
            if (posX < 0) {
                // дошли
                World.releaseSprite(index);
                return;
            }
        } else {
            posX += (12 << 16);
            if (posX >> 16 < camX - d) {
                World.setFollowTarget(index);
            } else {
                if (counter < 5 && posX >> 16 >= camX - d + counter * 30) {
                    fireShot(posX, posY, (int) ((step << 3) * (long) cos >> 16), (int) ((step << 3) * (long) sin >> 16), (byte) 4);
                    counter++;
                }
            }
            if (posX > (World.levelWidth << 16)) {
                World.releaseSprite(index);
                return;
            }
        }
    }

    private void updateJump() {
        // Trigger 63 fires before the sprite is released and trigger 68 after.
        if (health == 0 && isAnimDone()) {
            World.fireTrigger((short) 63, this);
            World.releaseSprite(index);
            World.spawnCounter--;
            World.fireTrigger((short) 68, this);
            return;
        }
        if (attributes[0] == 1) {
            if (action2 == attributes[1]) {
                setSheet(2);
                setAnimState(11);
                flags |= 0x40;


                return;
            } else if (action2 == 11 && isAnimDone()) {
                setSheet(11);
                // Setting -1 first makes setAnimState restart even when attributes[1] equals the
                // current id.
                action2 = -1;
                setAnimState(attributes[1]);

                attributes[0] = 0;
                // values[0] and values[1] hold the landing position in 16.16.
                posX = values[0];
                posY = values[1];
                setSheet(2);
                setAnimState(13);
                // Plain assignment, not |=: it also clears the transform bits and the hidden bit.
                flags = 0x40;
                return;
            }
        } else if (action2 == 13 && isAnimDone()) {
            setSheet(11);
            setAnimState(attributes[1]);
            flags &= ~0x40;
        }
    }

    /**
     * Walks to and fro, turning round at random; released once it leaves its area.
     */
    private void updateBounce() {
        // It is kept alive only between bottomLimit (exclusive) and levelHeight. Each release
        // lowers World.guardCount.
        if (posX < 0 || (posX >> 16) > World.levelWidth || (posY >> 16) <= World.bottomLimit || (posY >> 16) > World.levelHeight) {
            World.releaseSprite(index);
            World.guardCount--;
        } else {
            if (action2 == 3 && isAnimDone()) {
                setAnimState(5);
                flags &= ~0x40;
                return;
            } else if (action2 == 4 && isAnimDone()) {
                setAnimState(6);
                flags &= ~0x40;
                return;
            } else {
                // There is about a 1 in 150 chance per tick of turning. A turning tick does not
                // move the sprite.
                int ms = Game.random(150);
                if (ms == 0) {
                    attributes[0] = (byte) -attributes[0];
                    velX = -velX;
                    if (action2 == -1) {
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
    private void updateRoam() {
        if (posX < 0 || (posX >> 16) > World.levelWidth || (posY >> 16) > World.levelHeight) {
            finish(false);
        } else if ((posY >> 16) < 0 && direction == 5) {
            finish(false);
        } else if ((posY >> 16) > (World.bottomLimit)) {
            velX = 0;
            // Only the velocity is changed here; the position is not moved this tick.
            velY = 2 << 16;
        } else {
            counters[0]++;
            int curAnim;
            if ((curAnim = getFrameIndex(velX, velY)) != -1) {
                // The shift is arithmetic, so any negative velocity gives -1 and updates the
                // frame. A positive velocity below 1 px does not.
                if ((velX >> 16) != 0 || (velY >> 16) != 0) {
                    animFrame = curAnim;
                }
            }
            updateColors();
            if (direction == 3 || direction == 18 || direction == 20 || (direction == 7)) {

                // counters[0] is a short and wraps after 32767 ticks.
                if (counters[0] >= (Game.durationScale * 20)) {
                    finish(true);
                    castAbility(posX >> 16, posY >> 16, direction);
                    return;

                } else {
                    return;
                }
            } else if (direction == 0 || direction == 17) {
                int l = Game.distance(velX >> 16, velY >> 16);
                int ang = Game.angle(velX >> 16, velY >> 16);
                if (ang < 0) {
                    ang = (360 - Math.abs(ang));
                }
                // One trail particle per 3 px of speed. The loop stops early when allocSprite
                // returns null.
                l /= 3;
                int dx = (posX - 9 * Game.cos(ang)), dy = posY - 9 * Game.sin(ang);
                Sprite s;
                for (int i = 0; i < l && (s = World.allocSprite(5)) != null; i++) {
                    s.initAt(5, dx, dy);
                    s.setSheet(2);
                    if (i % 3 == 0) {
                        s.setAnimState(2);
                        s.animFrame = Game.random(4);
                    } else {
                        s.setAnimState(3);
                        s.animFrame = Game.random(14);
                    }
                    // Spacing grows with i. The particles sit 9, 9, 12, 18, 27 ... px against the
                    // direction of travel.
                    dx -= i * 3 * Game.cos(ang);
                    dy -= i * 3 * Game.sin(ang);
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
        x = 0 + (posX >> 16) - World.cameraX;
        y = 0 + (posY >> 16) - World.cameraY;


        int correct;
        if (kind == 0 || (flags & 0x10) != 0) {
            return;
        }
        // Both targets are set on every call, so kind 13 switching text to the HUD canvas only
        // lasts until the next draw.
        TextRenderer.setTarget(g);
        Rasterizer.setTarget(g);
        Rasterizer sheet = Game.sheets[cooldown2];
        correct = (flags & 0x0007);

        switch (kind) {
            case 1:
            case 22:
                render(g);
                return;
            case 8:
                return;
            case 13: {
                TextRenderer.setTarget(Game.hudCanvas);
                switch (attributes[0]) {
                    case 0:
                        Game.textBuffer.clear();
                        Game.textBuffer.append("+ ");
                        Game.textBuffer.append(25);
                        Game.textBuffer.append(" ");
                        Game.textBuffer.append(TextRenderer.getString(320, Game.language));
                        Game.drawText(Game.textBuffer, x, y - 34);
                        return;
                    case 1:
                        Game.textBuffer.clear();
                        Game.textBuffer.append("- ");
                        Game.textBuffer.append(values[0]);
                        Game.textBuffer.append(" ");
                        Game.textBuffer.append(TextRenderer.getString(320, Game.language));
                        Game.drawText(Game.textBuffer, x, y - 34);
                        return;
                    case 2:
                        // Only item ids 0 to 29 are drawn; other values draw nothing.
                        if (values[0] < 30 && values[0] >= 0) {
                            Game.textBuffer.clear();
                            Game.textBuffer.append("+ 1X|");
                            Game.textBuffer.append(Game.itemName(values[0]));
                            Game.drawTextBox(Game.textBuffer, x, y, 100, 1);
                            Game.sheets[8].drawFrame(values[0], x + 50, y + 10, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
            case 31:
                sheet.drawFrame(animFrame, x, y, correct);
                return;
            case 18:
                sheet.drawFrame(4, x, y, correct);
                return;
            case 19:
                if (action2 >= 0) {
                    sheet.drawAnimFrame(action2, animFrame, x, y, correct);
                    return;
                }
                // Kind 19 without an animation draws nothing.
                break;
            case 29: {
                int x2 = 0 + (posX >> 16) - World.cameraX;
                int y2 = 0 + (posY >> 16) - World.cameraY;
                int correct2 = flags & 7;
                Game.sheets[cooldown2].drawAnimFrame(action2, animFrame, x2, y2, correct2);
                return;
            }
            default:
                if (action2 >= 0) {
                    sheet.drawAnimFrame(action2, animFrame, x, y, correct);
                    return;
                }
                sheet.drawFrame(animFrame, x, y, correct);
                break;
        }
    }


    /**
     * Animation frame getter for default sprites
     * <p>
     *
     * @param ix dx
     * @param iy dy
     */
    private int getFrameIndex(int ix, int iy) {
        if (direction == 5 || direction == 6 || direction == 8) {
            return 50;
        } else if (direction == 4) {
            if (tickCounter == 1) {
                flags |= 0x0001;
            } else {
                flags &= ~0x0001;
            }
            return 67;
        } else {
            int ang = Game.angle(ix >> 16, iy >> 16);
            // ang runs from -180 to 180, so c runs from 0 to 10. For example, ang 0 gives 10, ±90
            // gives 5, and ±180 gives 0. The kind-specific base is added below.
            int c = ((180 - Math.abs(ang)) / 17);
            if (Game.distance(ix >> 16, iy >> 16) == 0) {
                if ((iy >> 16) != 0) {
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
        // Game.sheets[cooldown2].
        if (id == action2 && (flags & 0x00000080) == 0) {
            return;
        }
        action2 = id;
        animFrame = 0;
        bonusTimer = Game.sheets[cooldown2].frameDelay(action2, animFrame);
        flags &= ~(0x00000080);
        updateColors();
    }


    /**
     * Proceeds animation of sprite.
     */
    private void advanceFrame() {
        if (action2 < 0) {
            return;
        } else if (bonusTimer == 0 || (flags & 0xc0) == 0xc0) {
            updateColors();
        } else {
            flags &= ~(0x00000080);
            bonusTimer--;
            if (bonusTimer <= 0) {
                Rasterizer sheet = Game.sheets[cooldown2];
                animFrame++;
                if (animFrame >= sheet.frameCount(action2)) {
                    // Without 0x40 the animation loops and never sets 0x80. With 0x40 it stays on
                    // the last frame and marks it reached.
                    if ((flags & 0x40) == 0) {
                        animFrame = 0;
                    } else {
                        animFrame--;
                        flags |= 0x00000080;
                    }
                }
                updateColors();
                bonusTimer = sheet.frameDelay(action2, animFrame);
            }
        }
    }

    /**
     * Invoke animation comparison
     *
     * @return {@code true} if done
     */
    public final boolean isAnimDone() {
        if (action2 < 0) {
            return true;
        } else if (bonusTimer == 0 || (flags & 0x00000080) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void initTables() {
        // The tables are allocated once; a non-null commandBuffer means all four already exist.
        if (commandBuffer == null) {
            commandBuffer = new short[64][3];
            paletteData = new short[1024][2];
            angleTable = new short[128 * 3];
            menuFlags = new byte[80 * 128];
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
                    comboCount = -1;
                    overrideLevel = 0;
                    kind = (byte) -1;
                    value = 33;
                    continue;
                case 33:
                    overrideLevel++;
                    aiStage = 0;
                    bestPath = null;
                    cooldown = 100;
                    return;
                case 36:
                    setAction((byte) 4);
                    return;
                case 37:
                    setAction((byte) 27);
                    attributes[16] = 25;
                    startTime = Device.elapsedTime();
                    return;
                case 38:
                    arrived = false;
                    anchorX = 0;
                    anchorY = 0;
                    ammo = 0;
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

}
