package unnamed;

/**
 * What the canvas shows: it gets the key presses (as masks) and taps of each frame, then draws.
 */
interface Screen {
    void init();

    void onKeyPress(int keyMask);

    void onPointerPressed(int x, int y);

    void onPointerReleased(int x, int y);

    void draw(Canvas2 renderer);
}
