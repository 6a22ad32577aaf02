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
    static final int screenWidth = 640, screenHeight = 360;

    // Sheets by id; a sprite's cooldown2 selects one.
    static Rasterizer[] spriteSheets = new Rasterizer[25];
    static Canvas2 hudCanvas;
    static Label textBuffer = new Label("");
    static int language;
    // Text fonts: an Integer index into UiConstants.colors.
    static Object teamImages0 = new Integer(0), teamImages1 = new Integer(1), teamImages2 = new Integer(2);
    static Object flashImages = new Integer(2);

    // Screen shown: 4 main menu, 5 in-game menu, 7 match, 11 options, 16 help, 18 about.
    static int uiState;
    // Menu list model read by ClickRouter.
    static int selectedSlot, slotCount, firstIndex, selectedIndex;
    static int[] flags = new int[8];

    // Match phase: 2 control, 3 target cursor, 4 weapon grid, 5 retreat, 9 damage display,
    // 13 steering a launched object.
    static int phase;
    static int frameCount, animTick, blinkCounter;
    static long gameTime;
    static int lastActionFrame;

    // The unit whose turn it is.
    static Sprite player;
    static int activeIndex = -1, focusIndex = -1;
    static Sprite target;
    static Sprite controlledSprite, carriedObject;
    static boolean currentUnitAlive, damageTaken, mismatch, selectionActive, scriptRunning;
    static boolean inputOpen, inputLocked, paused, orderPending, menuRequested, selectionChanged;
    static boolean resetPending, flipFlag, lockSelection, followCamera;
    static long selectionTime;
    static Object dialog;
    static boolean dialogDismissed;
    static int idleTicks, shotsFired, kills, deaths, outcome, pendingCount, waitCounter, sweepIndex;
    static int lastSpawnX, lastSpawnY;
    static int shotAngle, shotX, shotY, shotVelX, shotVelY;
    // Fuse of timed weapons in seconds, 1 to 5.
    static int turnSeconds = 3;
    // Wind, 16.16.
    static int wind;

    static int[] teamCounts = new int[4];
    // [team][weapon]: -1 unlimited, 0 none, n left.
    static int[][] weaponStock = new int[4][30];
    static int[][] itemCounts = new int[4][30];
    static int[] bonusItemCounts = new int[30];
    // [type][column] projectile and explosion parameters.
    static int[][] weaponStats = new int[30][7];
    static int[][] firstCellTable = new int[30][1];
    static int[][] iconTable = new int[1][3];
    static int levelIndex, damageMode, difficulty, ruleSet, viewType, showHealth;

    // HUD and touch controls.
    static boolean gridOpen, busy, overlayOpen;
    static int gridX, gridY, overlayY, panelY, leftAction, rightAction;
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
        hudCanvas = renderer;
        Rasterizer.setTarget(renderer);
        TextRenderer.setTarget(renderer);
        if (uiState == 7) {
            updateMatch();
            drawMatch(renderer);
        } else {
            drawMenu(renderer);
        }
    }

    // ---- menus ----

    // Entry text ids of the lists, by selectedSlot: 0 the main menu, 1 the in-game menu.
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
        selectedSlot = slot;
        slotCount = menuEntries[slot].length;
        firstIndex = 0;
        selectedIndex = 0;
    }

    // Up is UP or '2' (513), down DOWN or '8' (32770), left LEFT or '4' (2052), right RIGHT or
    // '6' (8200), confirm FIRE or '5' (4112); the left soft key (32) chooses, the right (64) goes
    // back.
    private static void menuKey(int keyMask) {
        if (keyMask == 64 && uiState != 4) {
            uiState = uiState == 5 ? 7 : backState;
            return;
        }
        switch (uiState) {
        case 4:
        case 5:
            if ((keyMask & 513) != 0) selectedIndex = (selectedIndex + slotCount - 1) % slotCount;
            else if ((keyMask & 32770) != 0) selectedIndex = (selectedIndex + 1) % slotCount;
            else if ((keyMask & (4112 | 32)) != 0) choose(menuEntries[selectedSlot][selectedIndex]);
            break;
        case 11:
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
        case 105: uiState = 7; break;
        case 106: showMainMenu(); break;
        }
    }

    private static void open(int state) {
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
            int size = slotSize(selectedSlot);
            int top = 240 - size * (slotCount - 1) / 2;
            for (int i = 0; i < slotCount; i++) {
                int y = top + i * size;
                int colour = 2;
                if (firstIndex + i == selectedIndex) {
                    colour = 0;
                    g.setColor(UiConstants.colors[0] & 0xffffff);
                    g.drawRect(160, y - size / 2, 320, size - 1);
                }
                drawString(g, menuEntries[selectedSlot][firstIndex + i], 320, y + half, Graphics.HCENTER, colour);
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
            g.drawString((aboutPage + 1) + "/" + ABOUT_PAGES, 320, 300 + half, Graphics.HCENTER | Graphics.BOTTOM);
            break;
        }
        if (uiState != 4) drawString(g, 110, 636, 358, Graphics.RIGHT, 0);
    }

    // Text id in colour UiConstants.colors[colour], anchored at its bottom.
    private static void drawString(Graphics g, int id, int x, int y, int anchor, int colour) {
        g.setColor(UiConstants.colors[colour] & 0xffffff);
        g.drawString(TextRenderer.getString(id, language), x, y, anchor | Graphics.BOTTOM);
    }

    // ---- match ----

    // Starts a match on level levelIndex.
    static void startMatch() {
        LevelScreen.load(levelIndex);
        uiState = 7;
    }

    private static void matchKey(int keyMask) {
    }

    private static void updateMatch() {
        LevelScreen.tick();
    }

    private static void drawMatch(Canvas2 renderer) {
        LevelScreen.draw(renderer);
    }

    // ---- phases ----

    static void changeState(int newPhase) {
        phase = newPhase;
    }

    // ---- weapons ----

    // Weapons with a fuse the player sets.
    static boolean isQuickWeapon(int weapon) {
        return weapon == 1 || weapon == 2 || weapon == 3 || weapon == 4 || weapon == 12;
    }

    static boolean usesAiming(int weapon) {
        return false;
    }

    static boolean isChargeable(int weapon) {
        return false;
    }

    static boolean isAbilityType(int weapon) {
        return false;
    }

    static boolean isStanceAllowed(int stance) {
        return false;
    }

    static boolean isFullDamage(int stat) {
        return false;
    }

    static int projectileSpeed(int weapon) {
        return 65536;
    }

    static void onWeaponUsed(Sprite unit, int weapon) {
    }

    static void resetSelection() {
    }

    static void startCountdown() {
    }

    static boolean hasCompanion() {
        return false;
    }

    // ---- feedback ----

    // Plays sound chunk id; -1 and ids without a chunk play nothing.
    static void playSound(int id) {
        if (ByteReader.readChunk(id) != null) SoundManager.getInstance().play(id);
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

    // Plays the message's sound.
    static void showMessage(int id) {
        playSound(id);
    }

    static void vibrate(int ms) {
        SoundManager.getInstance().vibrate2(ms);
    }

    // ---- text and HUD ----

    static String itemName(int weapon) {
        return TextRenderer.getString(weapon, language);
    }

    static void drawText(Label text, int x, int y) {
        drawText(text, x, y, Graphics.HCENTER | Graphics.BOTTOM, teamImages0);
    }

    // font is an Integer index into UiConstants.colors.
    static void drawText(Label text, int x, int y, int anchor, Object font) {
        Graphics g = TextRenderer.target.graphics;
        g.setColor(UiConstants.colors[((Integer) font).intValue()] & 0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(text.toString(), x, y, anchor);
    }

    static void drawTextBox(Label text, int x, int y, int width, int style) {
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
        return n <= 0 ? 0 : random.nextInt(n);
    }

    // lo to hi, both included.
    static int randomRange(int lo, int hi) {
        return lo + randomInt(hi - lo + 1);
    }

    // Angles are degrees from straight down: cos is the horizontal part, sin the vertical part
    // (down is positive), both 16.16.
    static int cos(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 65536);
    }

    static int sin(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 65536);
    }

    // Direction of (dx, dy) from straight down in 1/65536 turns, 0 to 32768, on the side of dx.
    private static int halfTurns(int dx, int dy) {
        double x = Math.abs((double) dx), y = dy;
        int lo = 0, hi = 32768;
        // the cross product of the direction at a and (x, y) is negative until a reaches (x, y);
        // the margin absorbs the rounding of sin and cos
        double margin = -1e-9 * (x + Math.abs(y));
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
        int degrees = (halfTurns(dx, dy) * 180 + 16384) >> 15;
        return dx < 0 ? -degrees : degrees;
    }

    // Bearing clockwise from up in 1/65536 turns: up 0, right 16384, down 32768, left 49152.
    static int atan2Index(int x, int yUp) {
        int fromDown = halfTurns(x, -yUp);
        return x < 0 ? (32768 + fromDown) & 0xffff : 32768 - fromDown;
    }

    static int distanceOf(int dx, int dy) {
        return (int) sqrt((long) dx * dx + (long) dy * dy);
    }

    // Length of a 16.16 vector; the vector is scaled to unit length in place.
    static int vectorLength(int[] v) {
        int length = distanceOf(v[0], v[1]);
        if (length != 0) {
            v[0] = (int) (((long) v[0] << 16) / length);
            v[1] = (int) (((long) v[1] << 16) / length);
        }
        return length;
    }

    static long sqrt(long n) {
        if (n <= 0) return 0;
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) r--;
        while ((r + 1) * (r + 1) <= n) r++;
        return r;
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Point (px, py) in the box grown by tolerance on every side.
    static boolean hitsRect(int x, int y, int w, int h, int px, int py, int tolerance) {
        return px >= x - tolerance && px < x + w + tolerance && py >= y - tolerance && py < y + h + tolerance;
    }

    static boolean hitTest(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
