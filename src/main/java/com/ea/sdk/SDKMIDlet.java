/*
 * Starts the game and drives its frames. The constructor records this instance and the start time
 * and hands itself to Engine. startApp creates, shows and initializes the canvas once, then starts
 * a single frame thread. That thread updates and repaints the canvas about every 50 ms while not
 * paused, and stops once loop no longer holds it.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.GameCanvas;

/**
 * The MIDlet that starts the game: it shows the canvas and runs the frame loop, one update and one
 * repaint per frame.
 */
public class SDKMIDlet extends MIDlet implements Runnable {
    // Milliseconds per frame.
    private static final int FRAME_TIME = 50;

    public static SDKMIDlet instance;
    public long startTime;
    public boolean paused;
    private GameCanvas canvas;
    private Thread loop;

    public SDKMIDlet() {
        instance = this;
        startTime = System.currentTimeMillis();
        Engine.midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.initialize();
        }
        paused = false;
        // startApp runs again on resume after pauseApp, so the thread is started only the first
        // time.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void onHide() {
        paused = true;
    }

    public void onShow() {
        paused = false;
    }

    // Ends the MIDlet, as the main menu's exit entry asks.
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        // destroyApp sets loop to null, which ends this loop after the current frame.
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (!paused) {
                canvas.update();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // A 30 ms frame sleeps 20 ms; a 60 ms frame still sleeps 1 ms.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
