import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
    /** Boots, then from the main menu: Play, no tutorial, Easy, the briefing pages, until level 1 is racing. */
    static void startFirstLevel() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);            // language, sound off
        assertSame(Phone.get("BaseGame", "mainMenu"), Phone.widget());
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT, Phone.FIRE); // Play, "tutorial first?" No, difficulty Easy
        assertEquals("level 1 is stage 1", 1, Phone.num("GameStage", "stage"));
        for (int i = 0; i < 5 && Phone.num("BaseGame", "state") == 2; i++) {
            Phone.press(Phone.SOFT_LEFT);                     // briefing pages, then the race loads
        }
        // lapTimerA is -1 while racing.
        Phone.waitFor("GameStage", "lapTimerA", -1, 15000);   // racing
    }

    /** The car's lateral position. */
    private static int lane() throws Exception {
        return ((Number) Phone.get(Phone.get("GameStage", "player"), "angle")).intValue();
    }

    /** Holds a key as the phone does: pressed, repeated, released. Returns the car's lateral position then. */
    private static int steer(int key) throws Exception {
        Phone.hold(key, 4);
        return lane();
    }

    @Test
    public void levelOneIsRacedToTheResultsAndTheProgressIsSaved() throws Exception {
        startFirstLevel();
        int left = steer(Phone.LEFT);
        // Held left must move the car at least 20 to the left.
        assertTrue("held left steers left: " + left, left <= -20);
        int lane = steer(Phone.RIGHT);
        // Held right must come back at least 20.
        assertTrue("held right steers back", lane >= left + 20);
        long end = System.currentTimeMillis() + 60000;
        while (Phone.num("GameStage", "lapTimerA") < 0) {
            assertTrue("the lap never ended", System.currentTimeMillis() < end);
            Phone.press(Phone.FIRE);                          // shoot the drones on the road
            int angle = lane();
            if (Phone.num("GameStage", "lapTimerA") < 0) {   // read while racing: past the line the car returns to the middle
                // With no steering key the lane must not drift.
                assertEquals("without a steering key the car keeps its lane through level 1's wide bends", lane, angle);
            }
        }
        assertTrue("a drone was shot", Phone.num("GameStage", "enemiesKilled") > 0);
        Phone.waitFor("BaseGame", "state", 2, 15000);
        assertEquals("won", 1, Phone.num("GameStage", "result"));
        assertSame("the results screen", Phone.get(Phone.get("BaseGame", "instance"), "resultsMenu"), Phone.widget());
        int experience = Phone.num("GameStage", "experience");
        assertTrue("EXP earned", experience > 0);
        // unlockLevel counts from 0, so 1 opens level 2.
        assertEquals("level 2 unlocked", 1, Phone.num("MenuScreen", "unlockLevel"));

        // A restart reloads the saved record.
        Phone.stop();
        Phone.start();
        Phone.waitFor("BaseGame", "state", 2, 30000);
        assertEquals("the unlocked level is kept", 1, Phone.num("MenuScreen", "unlockLevel"));
        assertEquals("the EXP is kept", experience, Phone.num("GameStage", "experience"));
    }
}
