/*
 * Plays sounds through GameEngine's static calls and checks, through the shared SoundManager,
 * which id is playing and the state of its Player. Sound is switched on before each test, because
 * one test switches it off and all tests share the single manager. The cache test uses its own
 * MediaSoundManager, so its evictions leave the shared one alone. The vibrate test wraps the
 * current device in a proxy that records the vibrate length and forwards every call.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    static final SoundManager sound = SoundManager.getInstance();

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Before
    public void soundOn() {
        sound.setEnabled(true);
    }

    /**
     * Both must hold: the manager reports the id, and that id's Player is in STARTED state.
     */
    static void assertStarted(int id) {
        assertEquals(id, sound.playingId);
        assertEquals(Player.STARTED, ((Player) sound.getSound(id)).getState());
    }

    @Test
    public void eachSoundTheCodePlaysStartsAndStopsTheOneBefore() {
        int[] sounds = {2, 5, 12, 236, 242};
        for (int i = 0; i < sounds.length; i++) {
            GameEngine.playSound(sounds[i]);
            assertStarted(sounds[i]);
        }
        int[] cues = {1, 3, 4, 5, 6, 9, 13, 14, 15, 20};
        for (int i = 0; i < cues.length; i++) {
            GameEngine.playCue(cues[i]);
            assertStarted(cues[i]);
        }
        GameEngine.showMessage(2);
        assertStarted(2);
        GameEngine.showMessage(16);
        assertStarted(16);
        // Id 2 played before 16, so its Player must have left STARTED.
        assertNotEquals("a new sound stops the one before", Player.STARTED, ((Player) sound.getSound(2)).getState());
        // Only the first id of the pair is expected to be playing.
        GameEngine.playSounds(228, 229);
        assertStarted(228);
    }

    @Test
    public void minusOneAndIdsWithoutAChunkPlayNothing() {
        GameEngine.playSound(12);
        // Neither -1, -1 as a cue, nor 7 may replace the playing sound 12.
        GameEngine.playSound(-1);
        GameEngine.playCue(-1);
        GameEngine.playSound(7);
        assertStarted(12);
    }

    @Test
    public void soundSwitchedOffStopsTheSoundAndPlaysNothing() {
        GameEngine.playSound(236);
        sound.setEnabled(false);
        // Switching off is checked on the Player itself, not only on the manager.
        assertNotEquals(Player.STARTED, ((Player) sound.getSound(236)).getState());
        GameEngine.playSound(2);
        // A pair whose first id is valid still plays nothing while sound is off.
        GameEngine.playSounds(228, -1);
        assertFalse(sound.isPlaying());
        assertEquals(-1, sound.playingId);
    }

    // The cache keeps 25 sounds: 25 loads after the playing one close it and drop it. Chunks 901 to
    // 909 are test copies of a sound chunk.
    @Test
    public void aPlayingSoundDroppedFromTheCacheIsClosedAndTheNextSoundStillPlays() {
        SoundManager manager = new MediaSoundManager();
        manager.play(2);
        Player playing = (Player) manager.getSound(2);
        int[] others = {1, 3, 4, 5, 6, 9, 12, 13, 14, 15, 16, 20, 228, 229, 236, 242,
                901, 902, 903, 904, 905, 906, 907, 908, 909};
        for (int i = 0; i < others.length; i++) manager.load(others[i]);
        // Loading alone, with no play, evicts id 2, and its Player ends closed rather than merely
        // stopped.
        assertEquals(Player.CLOSED, playing.getState());
        assertFalse(manager.isPlaying());
        manager.play(5);
        assertEquals(5, manager.playingId);
        // Stops sound 5 before the test ends.
        manager.stop();
    }

    @Test
    public void vibrateReachesThePhone() {
        final Device phone = DeviceFactory.getDevice();
        final int[] vibrated = {0};
        // The proxy forwards every method to the real device and records only vibrate's first
        // argument.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) vibrated[0] = (Integer) args[0];
                    return method.invoke(phone, args);
                }));
        try {
            GameEngine.vibrate(80);
        } finally {
            DeviceFactory.setDevice(phone);
        }
        // Asserted after the restore, so a failure still leaves the real device in place.
        assertEquals(80, vibrated[0]);
    }
}
