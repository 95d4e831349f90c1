/*
 * Follows the menu music through SoundManager.current and the fields of its SoundPlayer. playing
 * returns the current sound only while active finds its player present and started, and
 * waitPlaying polls that for up to 100 times 50 ms. The test turns the music on at the sound
 * prompt, switches it off and on in Settings, then exits and checks that nothing still plays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    /** SoundPlayer.isPlaying(), read from its fields (a player that was started and not yet released). */
    static boolean active(Object sound) throws Exception {
        // A sound counts as active only with a player present and a nonzero started field.
        return Phone.get(sound, "player") != null && ((Number) Phone.get(sound, "started")).intValue() != 0;
    }

    /** The sound playing now (the sound manager's current SoundPlayer), or null. */
    static Object playing() throws Exception {
        Object sound = Phone.get("SoundManager", "current");
        return sound != null && active(sound) ? sound : null;
    }

    static void waitPlaying(boolean on) throws Exception {
        for (int i = 0; i < 100 && (playing() != null) != on; i++) {
            Thread.sleep(50);
        }
        // The last check runs after the wait either way, so a timeout fails with the final state.
        assertEquals(on, playing() != null);
    }

    @Test
    public void soundOnPlaysTheMenuMusicAndSoundOffOrLeavingStopsIt() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE);
        Object prompt = Phone.widget();
        // SOFT_RIGHT on the sound prompt turns the sound on, which starts MIDI menu music.
        Phone.press(Phone.SOFT_RIGHT);
        Object main = Phone.waitWidgetChange(prompt, 5000);
        waitPlaying(true);
        Object music = playing();
        javax.microedition.media.Player player = (javax.microedition.media.Player) Phone.get(music, "player");
        assertEquals("audio/midi", player.getContentType());
        assertEquals(javax.microedition.media.Player.STARTED, player.getState());

        Object settings = MenusTest.open("Settings");
        assertEquals("Music", Phone.label(Phone.get(settings, "focusedItem")));
        Phone.press(Phone.LEFT);
        assertEquals("Off", Phone.label(Phone.get(settings, "focusedItem")));
        waitPlaying(false);
        // Switching the music off closes its player, not just stops it.
        assertEquals(javax.microedition.media.Player.CLOSED, player.getState());
        MenusTest.back(Phone.SOFT_RIGHT, main);
        // With the sound off, going back plays no menu click.
        assertNull("no click with the sound off", playing());

        MenusTest.open("Settings");
        Phone.press(Phone.RIGHT);
        waitPlaying(true);
        music = playing();
        MenusTest.back(Phone.SOFT_RIGHT, main);
        MenusTest.open("Exit");
        // The class is fetched before exiting so LicenceTest.waitDestroyed can watch the MIDlet
        // being destroyed.
        Class<?> display = Phone.type("DisplayHelper");
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("the MIDlet is gone", LicenceTest.waitDestroyed(display));
        // The music started before the exit must no longer be active.
        assertFalse("leaving stops all sound", active(music));
    }
}
