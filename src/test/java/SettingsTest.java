/*
 * Changes the sound and difficulty settings, restarts the game with Phone.stop and Phone.start,
 * and checks that the Settings menu shows the changed values after the restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void changedSettingsAreKeptAfterARestart() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        Object main = Phone.widget();
        Object settings = MenusTest.open("Settings");
        assertEquals("Off\nOn\nEasy\nEnglish\nReset progress\n", Phone.texts(settings));
        // After these presses the Settings labels read Effects, Off and Normal, as the assertion
        // below checks.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.UP, Phone.LEFT);
        // Polls for up to 100 times 50 ms until an effects sample becomes current.
        for (int i = 0; i < 100 && Phone.get("SoundManager", "current") == null; i++) {
            Thread.sleep(50); // the effects sample starts: the game thread is busy opening it
        }
        assertEquals("Effects\nOff\nNormal\nEnglish\nReset progress\n", Phone.texts(settings));
        MenusTest.back(Phone.SOFT_RIGHT, main);

        Phone.stop();
        Phone.start();
        Phone.waitFor("BaseGame", "state", 2, 30000);
        // After the restart, lastMode holds sound effects and modes[1] holds 1.
        assertEquals("sound effects, kept under the sound prompt", 2, Phone.num("BaseGame", "lastMode"));
        assertEquals(1, ((byte[]) Phone.get("BaseGame", "modes"))[1]);
        // SOFT_LEFT answers the sound prompt shown after the restart.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("Off\nOff\nNormal\nEnglish\nReset progress\n", Phone.texts(MenusTest.open("Settings")));
    }
}
