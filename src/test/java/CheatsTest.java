/*
 * Enters a cheat code on the About information screen and checks the cheat flag and its toast. It
 * then starts a race and uses a second code to open the in-game cheat menu, whose fire action ends
 * the race as won.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatsTest {
    static void waitState(String cls, String name, int value) throws Exception {
        // Every state wait in this test shares a 10 s limit.
        Phone.waitFor(cls, name, value, 10000);
    }

    @Test
    public void theCodeOnAboutTurnsCheatsOnAndTheInGameCheatMenuEndsTheRace() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        MenusTest.open("About");
        MenusTest.open("Information");
        // The flag is read right after the last key with no wait, so it must already be set by the
        // time press returns from its pause.
        Phone.press(Phone.STAR, '0', '0', '0', Phone.POUND);
        assertEquals(Boolean.TRUE, Phone.get(Phone.get("BaseGame", "instance"), "cheatsOn"));
        assertEquals("CHEATS: true", Phone.get("BaseGame", "toastText"));

        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        MenusTest.open("Play");
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE); // no tutorial, easy
        for (int i = 0; i < 10 && Phone.num("BaseGame", "state") == 2; i++) {
            Phone.press(Phone.SOFT_LEFT); // the level's briefing pages
        }
        waitState("GameStage", "state", 2);
        Phone.press(Phone.STAR, '6', '6', Phone.POUND);
        // Polls up to 100 times at 50 ms, about 5 s, and does not fail here; the cheatMenu
        // assertion below reports a missing notice.
        for (int i = 0; i < 100 && Phone.get("BaseGame", "helpShowing") != Boolean.TRUE; i++) {
            Thread.sleep(50);
        }
        assertEquals(Boolean.TRUE, Phone.get("GameStage", "cheatMenu"));
        Phone.press(Phone.SOFT_LEFT); // dismisses the "CHEAT MENU" notice
        assertEquals(Boolean.TRUE, Phone.get("GameStage", "cheatMenu"));
        // After the notice is dismissed, the cheat menu stays on and the game is back in state 4.
        assertEquals(4, Phone.num("BaseGame", "state"));

        Phone.press(Phone.FIRE); // GAME END: the race is won at once
        waitState("BaseGame", "state", 5);
        // Result 1 is the same win code a normally finished race gives in LevelTest, and cheatMenu
        // is cleared once the race ends.
        assertEquals(1, Phone.num("GameStage", "result"));
        assertEquals(Boolean.FALSE, Phone.get("GameStage", "cheatMenu"));
    }
}
