package unnamed;

import java.util.Random;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: menus and the match, its rules, tables and shared state. Everything is static
 * and shared; positions and velocities are 16.16 fixed point, so 65536 is one pixel.
 */
final class GameEngine implements Screen {
    static GameCanvas canvas;
    /**
     * Menus and the HUD place things at fixed pixel positions for this size, so 320 is the centre
     * x.
     */
    static final int screenWidth = 640, screenHeight = 360;

    // Sheets by id; a sprite's sheetId selects one.
    static Rasterizer[] spriteSheets = new Rasterizer[25];
    static Canvas2 hudCanvas;
    static Label textBuffer = new Label("");
    static int language;
    // Text fonts: an Integer index into UiConstants.colors.
    static Object teamFont0 = new Integer(0), teamFont1 = new Integer(1), teamFont2 = new Integer(2);
    static Object flashFont = new Integer(2);

    // Screen shown: 4 main menu, 5 in-game menu, 7 match, 11 options, 16 help, 18 about.
    static int uiState;
    // Menu list model read by ClickRouter.
    static int listId, slotCount, firstIndex, selectedIndex;
    static int[] flags = new int[8];

    // Match phase: 2 control, 3 target cursor, 4 weapon grid, 5 retreat, 7 result, 9 damage
    // display, 13 steering a launched object.
    static int phase;
    static int frameCount, animTick, blinkCounter;
    static long gameTime;
    static int lastActionFrame;

    // The unit whose turn it is.
    static Sprite player;
    /**
     * -1 means no unit.
     */
    static int activeIndex = -1, focusIndex = -1;
    static Sprite target;
    static Sprite controlledSprite, carriedObject;
    static boolean currentUnitAlive, damageTaken, mismatch, selectionActive, scriptRunning;
    static boolean inputOpen, inputLocked, paused, orderPending, menuRequested, selectionChanged;
    static boolean resetPending, hopped, lockSelection, followCamera;
    static long selectionTime;
    static Object dialog;
    static boolean dialogDismissed;
    static int idleTicks, shotsFired, kills, deaths, outcome, pendingCount, waitCounter, sweepIndex;
    static int lastSpawnX, lastSpawnY;
    static int shotAngle, shotX, shotY, shotVelX, shotVelY;
    // Fuse of timed weapons in seconds, 1 to 5.
    static int fuseSeconds = 3;
    // Wind, 16.16.
    static int wind;

    static int[] teamCounts = new int[4];
    // [team][weapon]: -1 unlimited, 0 none, n left.
    static int[][] weaponStock = new int[4][30];
    static int[][] itemCounts = new int[4][30];
    static int[] bonusItemCounts = new int[30];
    // [type][column] projectile and explosion parameters. The row is a shot's direction, an
    // explosion's id or shotStatsRow[weapon][0]. Columns: 0 damage at the edge, 1 damage at the
    // centre, 2 crater radius (px), 3 reach of the blast (px), 4 gravity (16.16; 65536 is half a
    // pixel per tick per tick), 5 wind factor (16.16), 6 1 for a fused shot.
    static int[][] weaponStats = {
            {10, 50, 25, 50, 65536, 65536, 0}, // 0 rocket
            {2, 6, 4, 8, 0, 0, 0},             // 1 machine-gun hit
            {10, 25, 8, 15, 0, 0, 0},          // 2 shotgun hit
            {10, 50, 25, 50, 65536, 0, 1},     // 3 grenade
            {5, 20, 12, 25, 65536, 0, 0},      // 4 cluster bomblet
            {10, 40, 10, 30, 0, 0, 0},         // 5 drill missile; column 2 is its tunnel
            {15, 60, 30, 60, 0, 0, 0},         // 6 remote walker
            {10, 40, 20, 40, 65536, 0, 1},     // 7 sparkler bomb
            {10, 40, 20, 40, 0, 0, 0},         // 8
            {10, 40, 20, 40, 0, 0, 0},         // 9
            {10, 40, 20, 40, 0, 0, 0},         // 10
            {10, 40, 20, 40, 0, 0, 0},         // 11
            {15, 60, 30, 60, 0, 0, 0},         // 12 dynamite and barrels
            {10, 30, 10, 30, 0, 0, 0},         // 13
            {5, 20, 15, 30, 0, 0, 0},          // 14 grave
            {10, 40, 20, 40, 0, 0, 0},         // 15
            {10, 40, 20, 40, 0, 0, 0},         // 16
            {10, 50, 25, 50, 0, 0, 0},         // 17 homing missile
            {10, 30, 20, 40, 65536, 0, 1},     // 18 cluster grenade
            {10, 40, 20, 40, 65536, 0, 1},     // 19
            {15, 60, 30, 60, 65536, 0, 1},     // 20 heavy grenade
            {10, 40, 20, 40, 65536, 0, 1},     // 21
            {10, 30, 10, 20, 0, 0, 0},         // 22 charge
            {10, 30, 10, 20, 0, 0, 0},         // 23 kick
            {20, 20, 4, 20, 0, 0, 0},          // 24 punch: column 0 is its damage
            {5, 15, 6, 12, 0, 0, 0},           // 25 scatter-gun hit
            {5, 15, 6, 12, 0, 0, 0},           // 26 heavy scatter-gun hit
            {10, 40, 20, 40, 0, 0, 0},         // 27
            {10, 40, 20, 40, 0, 0, 0},         // 28
            {10, 40, 20, 40, 0, 0, 0}};        // 29
    // [weapon][0]: the weaponStats row of the weapon's shot, for the computer's planner.
    static int[][] shotStatsRow = {{0}, {3}, {18}, {7}, {20}, {2}, {1}, {25}, {26}, {5}, {13},
            {23}, {12}, {13}, {22}, {15}, {16}, {6}, {18}, {19}, {20}, {21}, {24}, {23}, {24}, {25},
            {26}, {27}, {6}, {17}};
    static int[][] iconTable = new int[1][3];
    static int levelIndex, damageMode, difficulty, ruleSet, viewType, showHealth;

    // HUD and touch controls.
    static boolean gridOpen, busy, overlayOpen;
    // The grid is centred; the top-bar buttons open the in-game menu (left) and the grid (right).
    static int gridX = 230, gridY = 105, overlayY = -1, panelY = 304, leftAction = 64, rightAction = 32;
    static byte hoverCell;

    // Parameter counts of the level script records, by opcode.
    static final int[] byteCounts60 = {3, 1, 1, 1, 2, 1, 2, 2, 2, 1};
    static final int[] shortCounts60 = {6, 2, 2, 6, 1, 1, 1, 1, 1, 2};
    static final int[] byteCounts80 = {0, 3, 0, 0, 2, 0, 6, 0, 1, 1, 0, 0, 0, 2, 1, 3, 0, 0, 0, 1, 0, 0, 1};
    static final int[] shortCounts80 = {3, 3, 9, 8, 3, 3, 2, 5, 3, 3, 5, 3, 2, 3, 5, 2, 3, 2, 4, 3, 3, 5, 2};

    static int[] scratch = new int[2];
    private static final Random random = new Random();

    GameEngine(GameCanvas canvas) {
        GameEngine.canvas = canvas;
    }

    public void init() {
        // After init every sheet id has a Rasterizer, so no entry of spriteSheets is null.
        for (int i = 0; i < spriteSheets.length; i++) spriteSheets[i] = new Rasterizer(i);
        showMainMenu();
    }

    public void onKeyPress(int keyMask) {
        if (uiState == 7) matchKey(keyMask);
        else menuKey(keyMask);
    }

    public void onPointerPressed(int x, int y) {
        ClickRouter.handleClick(x, y, true);
    }

    public void onPointerReleased(int x, int y) {
        ClickRouter.handleClick(x, y, false);
    }

    // Advances the game one step, then draws it.
    public void draw(Canvas2 renderer) {
        frameCount++;
        // The targets must be bound before anything draws this frame, because drawText draws
        // through TextRenderer.target.
        hudCanvas = renderer;
        Rasterizer.setTarget(renderer);
        TextRenderer.setTarget(renderer);
        // The match advances only while it is shown, so it stands still while the in-game menu is
        // open.
        if (uiState == 7) {
            updateMatch();
            drawMatch(renderer);
        } else {
            drawMenu(renderer);
        }
    }

    // ---- menus ----

    // Entry text ids of the lists, by listId: 0 the main menu, 1 the in-game menu.
    private static final int[][] menuEntries = {{100, 101, 102, 103, 104}, {105, 101, 106}};
    // Help shows HELP_ROWS of its HELP_LINES lines from helpLine; about shows page aboutPage.
    private static final int HELP_FIRST = 120, HELP_LINES = 14, HELP_ROWS = 8;
    private static final int ABOUT_FIRST = 160, ABOUT_LINES = 2, ABOUT_PAGES = 3;
    static int helpLine, aboutPage;
    // The list that opened options, help or about: their back key returns to it.
    private static int backState;

    static void showMainMenu() {
        showList(4, 0);
    }

    // The in-game menu, opened from a match.
    static void showGameMenu() {
        showList(5, 1);
    }

    private static void showList(int state, int slot) {
        uiState = state;
        listId = slot;
        slotCount = menuEntries[slot].length;
        firstIndex = 0;
        selectedIndex = 0;
    }

    // Up is UP or '2' (513), down DOWN or '8' (32770), left LEFT or '4' (2052), right RIGHT or
    // '6' (8200), confirm FIRE or '5' (4112); the left soft key (32) chooses, the right (64) goes
    // back.
    private static void menuKey(int keyMask) {
        // Only the right soft key pressed alone goes back; from the in-game menu it returns to the
        // match, and from options, help or about it returns to the list that opened them.
        if (keyMask == 64 && uiState != 4) {
            uiState = uiState == 5 ? 7 : backState;
            return;
        }
        switch (uiState) {
        case 4:
        case 5:
            // Adding slotCount - 1 before the modulo wraps up from the first entry to the last
            // without a negative remainder: with 5 entries, 0 goes to 4.
            if ((keyMask & 513) != 0) selectedIndex = (selectedIndex + slotCount - 1) % slotCount;
            else if ((keyMask & 32770) != 0) selectedIndex = (selectedIndex + 1) % slotCount;
            else if ((keyMask & (4112 | 32)) != 0) choose(menuEntries[listId][selectedIndex]);
            break;
        case 11:
            // Either arrow toggles the sound.
            if ((keyMask & (2052 | 8200)) != 0) {
                SoundManager sound = SoundManager.getInstance();
                sound.setEnabled(!sound.isEnabled());
            }
            break;
        case 16:
            if ((keyMask & 513) != 0 && helpLine > 0) helpLine--;
            else if ((keyMask & 32770) != 0 && helpLine < HELP_LINES - HELP_ROWS) helpLine++;
            break;
        case 18:
            if ((keyMask & 2052) != 0 && aboutPage > 0) aboutPage--;
            else if ((keyMask & 8200) != 0 && aboutPage < ABOUT_PAGES - 1) aboutPage++;
            break;
        }
    }

    // Runs the list entry whose text id is entry.
    private static void choose(int entry) {
        switch (entry) {
        case 100: startMatch(); break;
        case 101: open(11); break;
        case 102: helpLine = 0; open(16); break;
        case 103: aboutPage = 0; open(18); break;
        case 104: SDKMIDlet.instance.exit(); break;
        // Resuming leaves all the match state as it was.
        case 105: uiState = 7; break;
        // Leaving for the main menu keeps the match state until the next startMatch.
        case 106: showMainMenu(); break;
        }
    }

    private static void open(int state) {
        // open is reached only from a list, so backState is always 4 or 5; there is one level of
        // back, no stack.
        backState = uiState;
        uiState = state;
    }

    private static void drawMenu(Canvas2 renderer) {
        Graphics g = renderer.graphics;
        g.setFont(Font.getDefaultFont());
        // half the font height centres a BOTTOM-anchored line on y
        int half = g.getFont().getHeight() / 2;
        switch (uiState) {
        case 4:
        case 5:
            // Rows lie where ClickRouter hit-tests taps: slotSize apart, centred on y 240.
            int size = slotSize(listId);
            // The rows are centred on y 240: 5 rows of 30 start at 180 and end at 300.
            int top = 240 - size * (slotCount - 1) / 2;
            for (int i = 0; i < slotCount; i++) {
                int y = top + i * size;
                int colour = 2;
                if (firstIndex + i == selectedIndex) {
                    colour = 0;
                    g.setColor(UiConstants.colors[0] & 0xffffff);
                    // The frame is 320 px wide from x 160, so it is centred on 320, and it is one
                    // row tall, centred on the row.
                    g.drawRect(160, y - size / 2, 320, size - 1);
                }
                drawString(g, menuEntries[listId][firstIndex + i], 320, y + half, Graphics.HCENTER, colour);
            }
            drawString(g, 109, 4, 358, Graphics.LEFT, 0);
            break;
        case 11:
            drawString(g, 101, 320, 40 + half, Graphics.HCENTER, 0);
            drawString(g, SoundManager.getInstance().isEnabled() ? 107 : 108, 320, 180 + half, Graphics.HCENTER, 2);
            break;
        case 16:
            drawString(g, 102, 320, 40 + half, Graphics.HCENTER, 0);
            for (int i = 0; i < HELP_ROWS; i++)
                drawString(g, HELP_FIRST + helpLine + i, 320, 90 + i * 30 + half, Graphics.HCENTER, 2);
            break;
        case 18:
            drawString(g, 103, 320, 40 + half, Graphics.HCENTER, 0);
            for (int i = 0; i < ABOUT_LINES; i++)
                drawString(g, ABOUT_FIRST + aboutPage * ABOUT_LINES + i, 320, 165 + i * 30 + half, Graphics.HCENTER, 2);
            // The page counter reads, for example, 2/3.
            g.drawString((aboutPage + 1) + "/" + ABOUT_PAGES, 320, 300 + half, Graphics.HCENTER | Graphics.BOTTOM);
            break;
        }
        // This label shows on every screen except the main menu, as does menuKey's back key.
        if (uiState != 4) drawString(g, 110, 636, 358, Graphics.RIGHT, 0);
    }

    // Text id in colour UiConstants.colors[colour], anchored at its bottom.
    private static void drawString(Graphics g, int id, int x, int y, int anchor, int colour) {
        // Only the RGB bytes of the colour are kept.
        g.setColor(UiConstants.colors[colour] & 0xffffff);
        // BOTTOM is added here, so callers pass only the horizontal anchor.
        g.drawString(TextRenderer.getString(id, language), x, y, anchor | Graphics.BOTTOM);
    }

    // ---- match ----

    // Length of a turn, in ms.
    static final int TURN_MS = 45000;
    // Stock of each weapon that every team starts with: -1 unlimited, 0 none, n left.
    static final int[] STARTING_STOCK = {-1, -1, 3, 1, 2, -1, 2, 2, 1, 1, 2, 2, 2, 0, 2,
            2, 2, 1, -1, 1, 2, 1, -1, 2, 2, -1, 0, 0, 1, 1};
    // Team whose turn it is, and the slot of the last unit each team played.
    static int team;
    static int[] lastUnit = new int[4];
    // Frames left of the match result and of the on-screen message.
    static int resultFrames, messageFrames;
    static String message = "";

    // Starts a match on level levelIndex.
    static void startMatch() {
        for (int t = 0; t < 4; t++) {
            lastUnit[t] = -1;
            // Each team gets its own copy of the starting stock, so what it uses in one match does
            // not carry into the next.
            System.arraycopy(STARTING_STOCK, 0, weaponStock[t], 0, 30);
        }
        LevelScreen.load(levelIndex);
        // The key that chose Play is still down this frame: the unit must not fire on it.
        GameCanvas.resetInput();
        uiState = 7;
        gridOpen = overlayOpen = false;
        messageFrames = 0;
        // With team at -1, the first step of nextTurn gives (-1 + 1) & 3, which is team 0.
        team = -1;
        nextTurn();
    }

    // The next living unit of the next team that has one takes its turn.
    static void nextTurn() {
        for (int i = 0; i < 4; i++) {
            // Each of the four teams is tried once, wrapping from 3 to 0. If no team has a living
            // unit, no turn starts and player keeps its old unit.
            team = (team + 1) & 3;
            int first = LevelScreen.firstSpriteIndex, count = LevelScreen.spriteRange;
            for (int j = 1; j <= count; j++) {
                // The search starts just after the team's last unit and wraps, so a team's units
                // take turns in order. Example: with first 10, count 8 and lastUnit 12, it tries
                // 13 to 17, then 10, 11, 12. A lastUnit of -1 starts at first.
                int slot = first + ((lastUnit[team] < 0 ? count - 1 : lastUnit[team] - first) + j) % count;
                if (isLiving(slot) && LevelScreen.sprites[slot].attributes[3] == team) {
                    lastUnit[team] = slot;
                    startTurn(LevelScreen.sprites[slot]);
                    return;
                }
            }
        }
    }

    static boolean isLiving(int slot) {
        Sprite s = LevelScreen.sprites[slot];
        // Only active sprites of kind 1 are units that can take turns.
        return LevelScreen.activeFlags[slot] == 1 && s.kind == 1 && !s.isDisabled() && s.health > 0;
    }

    // The per-turn resets.
    private static void startTurn(Sprite unit) {
        player = unit;
        activeIndex = unit.index;
        focusIndex = -1;
        controlledSprite = null;
        shotsFired = 0;
        damageTaken = mismatch = false;
        currentUnitAlive = inputOpen = selectionActive = true;
        fuseSeconds = 3;
        waitCounter = idleTicks = 0;
        // The wind is at most a quarter pixel per tick either way (16384 in 16.16).
        wind = randomRange(-16384, 16384);
        // attributes[28] shows the turn marker for its first frames.
        unit.attributes[28] = 40;
        Sprite.clearInputFlags();
        LevelScreen.setFollowTarget(activeIndex);
        LevelScreen.restartClock();
        // The clock is restarted before the limit is set, and the phase becomes control only after
        // that.
        LevelScreen.clockLimit = TURN_MS;
        LevelScreen.timeLeft = TURN_MS;
        setPhase(2);
        // Each turn starts without a touch mode (arrows or aiming).
        ClickRouter.setMode(0);
        // A computer unit starts its planner.
        if (unit.attributes[12] == 0) unit.setState((byte) 32);
        // Message 220 shows for a unit with attributes[12] 1, and 221 for any other.
        showText(unit.attributes[12] == 1 ? 20 : 21);
    }

    private static void matchKey(int keyMask) {
        // On the result screen only confirm leaves, to the main menu; the back key is ignored
        // there.
        if (phase == 7) {
            if ((keyMask & 4112) != 0) showMainMenu();
            return;
        }
        // The back key opens the in-game menu in any other phase, even on a computer unit's turn.
        if (keyMask == 64) {
            showGameMenu();
            return;
        }
        if (player == null || player.attributes[12] != 1) return;
        if (phase == 4) {
            // The left soft key closes the grid without choosing.
            if (keyMask == 32) {
                gridOpen = false;
                setPhase(2);
            } else if ((keyMask & 4112) != 0) {
                gridOpen = false;
                // The press that chose must not fire the weapon too.
                GameCanvas.resetInput();
                // trySelectWeapon may open the target cursor itself.
                if (player.trySelectWeapon(hoverCell) && phase == 4) setPhase(2);
                else if (phase == 4) gridOpen = true;
            } else if ((keyMask & (2052 | 8200)) != 0) {
                // Adding 29 modulo 30 steps one cell back, so left from cell 0 wraps to cell 29.
                hoverCell = (byte) ((hoverCell + ((keyMask & 2052) != 0 ? 29 : 1)) % 30);
            } else if ((keyMask & (513 | 32770)) != 0) {
                // The grid is 6 cells wide, so 6 is one row down and 24 one row up with wrap: up
                // from cell 2 gives 26, the same column in the bottom row.
                hoverCell = (byte) ((hoverCell + ((keyMask & 513) != 0 ? 24 : 6)) % 30);
            }
        } else if (keyMask == 32 && phase == 2 && player.action != 4 && player.action != 5) {
            // The hover starts on the chosen weapon, or on cell 0 when none is chosen (-1).
            hoverCell = (byte) (player.attributes[16] < 0 ? 0 : player.attributes[16]);
            gridOpen = true;
            setPhase(4);
        } else if (phase == 3 && (keyMask & 4112) != 0) {
            // The cursor is placed: the weapon acts on it.
            setPhase(2);
            player.applyState((byte) 4);
        }
    }

    private static void updateMatch() {
        animTick++;
        // blinkCounter steps once every 10 match frames.
        if (animTick % 10 == 0) blinkCounter++;
        if (messageFrames > 0) messageFrames--;
        if (player != null && player.attributes[12] == 1 && (phase == 2 || phase == 5)) {
            // pollKeys only sets the aim and jump bits: they last one frame.
            Sprite.clearInputFlags();
            player.pollKeys();
        }
        if (phase == 3) moveCursor();
        // The phase is saved to catch a change from 13 to 5 during this tick.
        int before = phase;
        LevelScreen.tick();
        LevelScreen.runClock();
        // The end of a steered object ends the control, though its clock may still run.
        if (before == 13 && phase == 5) LevelScreen.stopClock();
        switch (phase) {
        case 2:
        case 3:
        case 4:
            // Out of time, a skipped turn or a lost unit ends the control.
            if (LevelScreen.timeLeft <= 0 && LevelScreen.clockRunning || !inputOpen || !isLiving(activeIndex)) {
                gridOpen = false;
                // A jetpack would hover for ever: it stops and the unit falls.
                if (player.action == 25) player.applyState((byte) 0);
                setPhase(5);
                // With the clock stopped, phase 5 does not hand the control back to the unit.
                LevelScreen.stopClock();
            } else if (controlledSprite != null) {
                setPhase(13);
            }
            break;
        case 13:
            break;
        case 5:
            // After a shot the unit has the control back while its clock runs: it retreats, or
            // fires again with a gun (two or three shots a turn). A hurt unit (a fall, its own
            // blast) has lost it; the damage shows once everything has settled.
            if (controlledSprite != null) setPhase(13);
            else if (LevelScreen.clockRunning && LevelScreen.timeLeft > 0 && isLiving(activeIndex) && !damageTaken) setPhase(2);
            else if (isSettled()) setPhase(9);
            break;
        case 9:
            updateDamage();
            break;
        case 7:
            // The result shows for 100 frames and then the main menu returns.
            if (--resultFrames <= 0) showMainMenu();
            break;
        }
    }

    // Nothing flies, falls, dies or ticks down.
    static boolean isSettled() {
        for (int i = 0; i < LevelScreen.spriteCount; i++) {
            if (LevelScreen.activeFlags[i] == 1 && LevelScreen.sprites[i].getActivityCode() <= 4) return false;
        }
        return true;
    }

    // Damage display: each hurt unit in turn loses the damage it took, two points a frame, while
    // the camera shows it; then the match ends or the next turn starts.
    static void updateDamage() {
        if (focusIndex != -1) {
            Sprite s = LevelScreen.sprites[focusIndex];
            // A step takes at most 2, so the last step takes what is left: 5 damage goes as 2, 2,
            // 1.
            int step = s.values[9] < 2 ? s.values[9] : 2;
            s.values[9] -= step;
            s.health -= step;
            if (s.health <= 0 || s.values[9] <= 0) {
                s.values[9] = 0;
                // Health stops at 0, even if the last step took it below.
                if (s.health < 0) s.health = 0;
                focusIndex = -1;
            }
            return;
        }
        // The next hurt unit is picked only once nothing moves any more.
        if (!isSettled()) return;
        // Hurt units are shown in slot order, one at a time.
        for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
            if (isLiving(i) && LevelScreen.sprites[i].values[9] > 0) {
                focusIndex = i;
                LevelScreen.setFollowTarget(i);
                return;
            }
        }
        // A team plays on while it has a living unit: teamCounts also counts a team's kind 29,
        // which takes no turns, and its death does not lower the count.
        int teams = 0, winner = -1;
        // winner is the last team found with a living unit; it counts only when teams is 1.
        for (int t = 0; t < 4; t++) {
            for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
                if (isLiving(i) && LevelScreen.sprites[i].attributes[3] == t) {
                    teams++;
                    winner = t;
                    break;
                }
            }
        }
        if (teams > 1) {
            nextTurn();
            return;
        }
        // One team or none is left: the result shows, then the main menu.
        showText(winner == 0 ? 22 : winner < 0 ? 24 : 23);
        // The result text stays up exactly as long as the result phase.
        messageFrames = resultFrames = 100;
        setPhase(7);
    }

    // The target cursor (Sprite.cursorX, cursorY) moves 4 px a frame while an arrow is held.
    private static void moveCursor() {
        // The input flags are cleared on every cursor frame, even on a computer unit's turn.
        Sprite.clearInputFlags();
        if (player == null || player.attributes[12] != 1) return;
        if (GameCanvas.isKeyDown(2052)) Sprite.cursorX -= 4;
        if (GameCanvas.isKeyDown(8200)) Sprite.cursorX += 4;
        if (GameCanvas.isKeyDown(513)) Sprite.cursorY -= 4;
        if (GameCanvas.isKeyDown(32770)) Sprite.cursorY += 4;
    }

    private static void drawMatch(Canvas2 renderer) {
        LevelScreen.draw(renderer);
        drawHud(renderer.graphics);
    }

    // The top bar (the clock in the team's colour, the wind, the buttons), the panels, the fuse,
    // the name of the weapon just chosen, the weapon grid and the message.
    private static void drawHud(Graphics g) {
        if (player != null) {
            textBuffer.clear();
            // The time left is rounded up to whole seconds: 44001 ms shows 45, 1 ms shows 1.
            textBuffer.append((int) ((LevelScreen.timeLeft + 999) / 1000));
            drawText(textBuffer, 10, 4, Graphics.LEFT | Graphics.TOP, teamFont(player.attributes[3]));
            // The wind bar grows from the middle, 100 px for 16384.
            int w = wind * 100 >> 14;
            g.setColor(0x808080);
            g.drawRect(219, 5, 201, 9);
            g.setColor(0x40a0ff);
            // A negative bar is drawn left of the middle with a positive width, because fillRect
            // needs one.
            g.fillRect(w < 0 ? 320 + w : 320, 6, w < 0 ? -w : w, 8);
            ClickRouter.updateButtons();
            spriteSheets[7].draw(32, 5, panelY, 0);
            spriteSheets[7].draw(37, 592, 304, 0);
            spriteSheets[7].draw(70, screenWidth, 310, 0);
            // The unit's screen position is its 16.16 position in pixels, less the camera.
            int x = (player.posX >> 16) - LevelScreen.cameraX, y = (player.posY >> 16) - LevelScreen.cameraY;
            drawTouchControls(g, x, y);
            // The fuse shows only while a fused weapon is being aimed (action 3), 70 px above the
            // unit.
            if (player.action == 3 && hasFuse(player.attributes[16])) {
                textBuffer.clear();
                textBuffer.append(fuseSeconds);
                drawText(textBuffer, x, y - 70, Graphics.HCENTER | Graphics.BOTTOM, teamFont(player.attributes[3]));
            }
            // The name of the chosen weapon shows for 2 seconds after the choice.
            if (selectionChanged && player.attributes[16] >= 0 && GameCanvas.elapsedTime() - selectionTime < 2000) {
                textBuffer.clear();
                textBuffer.append(itemName(player.attributes[16]));
                drawText(textBuffer, 320, 20, Graphics.HCENTER | Graphics.TOP, flashFont);
            }
        }
        // The grid is drawn after the rest of the HUD and the message after the grid, so each lies
        // on top of the one before.
        if (phase == 4 && gridOpen) drawGrid(g);
        if (messageFrames > 0) {
            textBuffer.clear();
            textBuffer.append(message);
            drawText(textBuffer, 320, 60, Graphics.HCENTER | Graphics.TOP, flashFont);
        }
    }

    // 6 x 5 cells of 30 px; a weapon the team has none of is dark, the hovered cell framed.
    private static void drawGrid(Graphics g) {
        g.setColor(0x202020);
        // Six 30 px cells plus a 4 px border on each side make 188 px; the space under the cells
        // holds the name line at gridY + 152.
        g.fillRect(gridX - 4, gridY - 4, 188, 180);
        for (int cell = 0; cell < 30; cell++) {
            // A cell's number is its row times 6 plus its column.
            int x = gridX + cell % 6 * 30, y = gridY + cell / 6 * 30;
            // An icon is drawn for any stock but 0, so unlimited weapons (-1) show one too.
            if (weaponStock[player.attributes[3]][cell] != 0) spriteSheets[8].draw(cell, x + 3, y + 3, 0);
            if (cell == hoverCell) {
                g.setColor(0xffffff);
                g.drawRect(x, y, 29, 29);
            }
        }
        textBuffer.clear();
        textBuffer.append(itemName(hoverCell));
        int stock = weaponStock[player.attributes[3]][hoverCell];
        // The count is shown only for a limited stock; an unlimited one shows its name alone.
        if (stock > 0) {
            textBuffer.append(" ");
            textBuffer.append(stock);
        }
        drawText(textBuffer, gridX + 90, gridY + 152, Graphics.HCENTER | Graphics.TOP, flashFont);
    }

    // The touch controls around the unit at x, y, where ClickRouter hit-tests them: the jump
    // arrows in arrow mode, the aim area in aim mode.
    private static void drawTouchControls(Graphics g, int x, int y) {
        // The touch controls are drawn only in phases 2 and 5, where the unit can move.
        if (phase != 2 && phase != 5) return;
        if (ClickRouter.mode == 1) {
            spriteSheets[14].draw(ClickRouter.getRightArrowFrame(), x - 15, y - 30, 0);
            spriteSheets[14].draw(ClickRouter.getLeftArrowFrame(), x + 15, y - 30, 0);
        } else if (ClickRouter.mode == 2 && player.action == 3) {
            // The placeholder frame is a plain box: its outline keeps the unit in view.
            spriteSheets[14].setFrame(15, x, y, 0);
            g.setColor(0x60c060);
            // bounds is read as left, top, right, bottom; the -1 keeps drawRect's outline, one
            // pixel wider than its width, inside the box.
            g.drawRect(Rasterizer.bounds[0], Rasterizer.bounds[1], Rasterizer.bounds[2] - Rasterizer.bounds[0] - 1,
                    Rasterizer.bounds[3] - Rasterizer.bounds[1] - 1);
        }
    }

    static Object teamFont(int team) {
        // Any team other than 1 or 2 uses teamFont0.
        return team == 1 ? teamFont1 : team == 2 ? teamFont2 : teamFont0;
    }

    // ---- phases ----

    static void setPhase(int newPhase) {
        phase = newPhase;
    }

    // ---- weapons ----

    // Weapons with a fuse the player sets.
    static boolean hasFuse(int weapon) {
        return weapon == 1 || weapon == 2 || weapon == 3 || weapon == 4 || weapon == 12;
    }

    // Weapons aimed with up and down: the thrown and fired ones and the blowtorch.
    static boolean usesAiming(int weapon) {
        return weapon >= 0 && weapon <= 9 || weapon == 15 || weapon == 29;
    }

    // Weapons whose launch speed grows while fire charges them.
    static boolean isChargeable(int weapon) {
        return weapon >= 0 && weapon <= 4 || weapon == 29;
    }

    // The guns: they fire at once, without the charge.
    static boolean isGun(int weapon) {
        return weapon >= 5 && weapon <= 8;
    }

    static boolean isStanceAllowed(int stance) {
        return false;
    }

    static boolean isFullDamage(int stat) {
        return false;
    }

    // Full launch speed, 16.16 px per tick; the guns trace their line in steps of this length.
    static int projectileSpeed(int weapon) {
        // Weapons that charge launch at up to 20 px per tick; all the others move 4.
        return isChargeable(weapon) ? 20 << 16 : 4 << 16;
    }

    static void onWeaponUsed(Sprite unit, int weapon) {
    }

    // Hides the name of the weapon just chosen.
    static void resetSelection() {
        selectionChanged = false;
    }

    static void startCountdown() {
    }

    static boolean hasCompanion() {
        return false;
    }

    // ---- feedback ----

    // Plays sound chunk id; -1 and ids without a chunk play nothing.
    static void playSound(int id) {
        // Each call reads the whole chunk just to check that it exists.
        if (id >= 0 && ByteReader.readChunk(id) != null) SoundManager.getInstance().play(id);
    }

    // A cue is the id of its sound.
    static void playCue(int cue) {
        playSound(cue);
    }

    // second (-1 for none) could only follow first, and nothing queues sounds: a new one stops the
    // one playing. So first plays.
    static void playSounds(int first, int second) {
        playSound(first);
    }

    // Plays the message's sound and shows its text.
    static void showMessage(int id) {
        playSound(id);
        showText(id);
    }

    // Shows message 200 + id on screen for two seconds.
    static void showText(int id) {
        message = TextRenderer.getString(200 + id, language);
        messageFrames = 40;
    }

    static void vibrate(int ms) {
        SoundManager.getInstance().vibrate(ms);
    }

    // ---- text and HUD ----

    static String itemName(int weapon) {
        return TextRenderer.getString(weapon, language);
    }

    static void drawText(Label text, int x, int y) {
        drawText(text, x, y, Graphics.HCENTER | Graphics.BOTTOM, teamFont0);
    }

    // font is an Integer index into UiConstants.colors.
    static void drawText(Label text, int x, int y, int anchor, Object font) {
        Graphics g = TextRenderer.target.graphics;
        // A font that is not an Integer throws ClassCastException here.
        g.setColor(UiConstants.colors[((Integer) font).intValue()] & 0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(text.toString(), x, y, anchor);
    }

    // Lines split at '|', centred on x from y down, in colour style; the texts drawn here fit the
    // width, so it is not wrapped further.
    static void drawTextBox(Label text, int x, int y, int width, int style) {
        Graphics g = TextRenderer.target.graphics;
        Font font = Font.getDefaultFont();
        g.setColor(UiConstants.colors[style] & 0xffffff);
        g.setFont(font);
        String s = text.toString();
        // The <= lets the text after the last '|' draw too, so a trailing '|' gives a last, empty
        // line. Each line sits one font height below the one before.
        for (int start = 0, end; start <= s.length(); start = end + 1, y += font.getHeight()) {
            end = s.indexOf('|', start);
            if (end < 0) end = s.length();
            g.drawString(s.substring(start, end), x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    static void drawEffect(int glyph, int x, int y, int anchor, Object font) {
    }

    static boolean isOverlayHidden() {
        return false;
    }

    static boolean hasOverlay() {
        return false;
    }

    // ---- menu list model ----

    static int slotSize(int slot) {
        return 30;
    }

    static boolean isWide(int slot) {
        return false;
    }

    static boolean isCompact() {
        return false;
    }

    // ---- arithmetic ----

    // 0 to n - 1; 0 when n is not positive.
    static int randomInt(int n) {
        // Random.nextInt needs a positive bound.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    // lo to hi, both included.
    static int randomRange(int lo, int hi) {
        // The count of values is hi - lo + 1: -16384 to 16384 gives 32769.
        return lo + randomInt(hi - lo + 1);
    }

    // Angles are degrees from straight down: cos is the horizontal part, sin the vertical part
    // (down is positive), both 16.16.
    static int cos(int degrees) {
        // Because angles count from straight down, the horizontal part is the sine: cos(90) is
        // 65536, one full unit sideways, and sin(0) is 65536 straight down.
        return (int) (Math.sin(Math.toRadians(degrees)) * 65536);
    }

    static int sin(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 65536);
    }

    // Direction of (dx, dy) from straight down in 1/65536 turns, 0 to 32768, on the side of dx.
    private static int halfTurns(int dx, int dy) {
        // The absolute value folds the direction onto the side of positive x; callers restore the
        // side. Taking it on a double avoids the overflow of Math.abs on the smallest int.
        double x = Math.abs((double) dx), y = dy;
        int lo = 0, hi = 32768;
        // the cross product of the direction at a and (x, y) is negative until a reaches (x, y);
        // the margin absorbs the rounding of sin and cos
        double margin = -1e-9 * (x + Math.abs(y));
        // The binary search finds the first angle whose cross product is not below the margin, in
        // about 15 steps over 0 to 32768.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            double a = mid * Math.PI / 32768;
            if (Math.sin(a) * y - Math.cos(a) * x < margin) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    // Degrees from straight down, -180 to 180, negative when dx is.
    static int angleOf(int dx, int dy) {
        // Scales half turns to degrees, rounding (16384 is half of 32768): 16384 gives 90.
        int degrees = (halfTurns(dx, dy) * 180 + 16384) >> 15;
        return dx < 0 ? -degrees : degrees;
    }

    // Bearing clockwise from up in 1/65536 turns: up 0, right 16384, down 32768, left 49152.
    static int atan2Index(int x, int yUp) {
        int fromDown = halfTurns(x, -yUp);
        // Example: up and to the right is 24576 from straight down, so the bearing is 32768 -
        // 24576 = 8192. Up and to the left gives (32768 + 24576) & 0xffff = 57344.
        return x < 0 ? (32768 + fromDown) & 0xffff : 32768 - fromDown;
    }

    static int distanceOf(int dx, int dy) {
        // The squares are taken as long so that large offsets do not overflow int.
        return (int) sqrt((long) dx * dx + (long) dy * dy);
    }

    // Length of a 16.16 vector; the vector is scaled to unit length in place.
    static int vectorLength(int[] v) {
        int length = distanceOf(v[0], v[1]);
        if (length != 0) {
            // The value is shifted as a long so the quotient stays 16.16: (3, 4) in 16.16 has
            // length 5 and becomes 39321 and 52428, about 0.6 and 0.8.
            v[0] = (int) (((long) v[0] << 16) / length);
            v[1] = (int) (((long) v[1] << 16) / length);
        }
        return length;
    }

    static long sqrt(long n) {
        if (n <= 0) return 0;
        // The double root can be off by one for large n; the two loops correct it to the exact
        // floor.
        long r = (long) Math.sqrt(n);
        while (r * r > n) r--;
        while ((r + 1) * (r + 1) <= n) r++;
        return r;
    }

    static int fixedMul(int a, int b) {
        // The product is taken in long before the shift: 2.0 x 1.5 is 131072 x 98304 >> 16 =
        // 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes that only touch at an edge do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Point (px, py) in the box grown by tolerance on every side.
    static boolean hitsRect(int x, int y, int w, int h, int px, int py, int tolerance) {
        return hitTest(px, py, x - tolerance, y - tolerance, w + 2 * tolerance, h + 2 * tolerance);
    }

    static boolean hitTest(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are outside the box.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
