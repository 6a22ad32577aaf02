/*
 * Starts one headless MicroEmulator device for the tests and keeps a 640 by 360 image that tests
 * draw into and read pixels from. start sets AWT to headless and builds an emulator context from
 * the J2SE input method, display and fonts, with resources taken from the test class path. It then
 * passes a resizable 640 by 360 device to Common and creates the MIDlet. The ready flag, checked
 * under the class lock, makes later calls return at once, so every test class can call start in
 * its @BeforeClass.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.ea.sdk.SDKMIDlet;

/** Test helper: a MicroEmulator device without a window, the running MIDlet and a frame image. */
final class Phone {
    /**
     * Set only as the last step of start, so a start that throws partway leaves it false and the
     * next call tries again.
     */
    private static boolean ready;
    static Image screen;

    static synchronized void start() {
        if (ready) return;
        // Set before any emulator class is made, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            // No user interface: nothing is shown on screen.
            public DisplayComponent getDisplayComponent() { return new NoUiDisplayComponent(); }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Relative names resolve against this class's package, and names starting with a slash
            // resolve from the class path root.
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Arguments in command-line form: a resizable device 640 wide and 360 high, matching the
        // image below.
        List params = new ArrayList();
        params.add("--resizableDevice");
        params.add("640");
        params.add("360");
        new Common(context).initParams(params, null, J2SEDevice.class);
        // Made after initParams, so the MIDlet is built on a ready device.
        new SDKMIDlet();
        screen = Image.createImage(640, 360);
        ready = true;
    }

    // A started game: a canvas and the screen it runs.
    static GameEngine engine(GameCanvas canvas) {
        start();
        canvas.initialize();
        return (GameEngine) canvas.screen;
    }

    static Graphics graphics() {
        // Every test draws into this one shared image, so pixels left by one test stay until they
        // are drawn over.
        return screen.getGraphics();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads a 1 by 1 region into the one-element array, with offset 0 and scan length 1.
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so callers compare plain RGB: for example, opaque 0xffe0c080 gives
        // 0xe0c080.
        return rgb[0] & 0xffffff;
    }
}
