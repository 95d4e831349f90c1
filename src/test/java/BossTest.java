/*
 * Drives a saved game to its last stage and checks the boss fight from start to finish. The test
 * writes progress through the game's own save routine and restarts the MIDlet so the save is read
 * back, then continues into stage 11. It polls the scene's object cache for the mothership and its
 * escorts and keeps firing until the lap timer turns non-negative. Finally it checks the
 * mothership's bars, the result code and that the ending menu shows the ending text. Every check
 * reads game fields by name through Phone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {
    /** The first actor in the scene's active list that is of this class and object type, or null. */
    static Object find(String cls, int type) throws Exception {
        // Only the first count entries of slots are scanned, and count is re-read on every pass of
        // the loop.
        Object cache = Phone.get("GameStage", "objectCache");
        Object[] slots = (Object[]) Phone.get(cache, "slots");
        for (int i = 0; i < ((Number) Phone.get(cache, "count")).intValue(); i++) {
            // Both the runtime class name and the level field must match, and the first match in
            // slot order is returned, so with several escorts of one type only one comes back.
            if (slots[i].getClass().getName().equals(cls) && ((Number) Phone.get(slots[i], "level")).intValue() == type) {
                return slots[i];
            }
        }
        return null;
    }

    static int num(Object obj, String name) throws Exception {
        return ((Number) Phone.get(obj, name)).intValue();
    }

    @Test
    public void theMothershipOfTheLastStageIsBeatenAndTheEndingFollows() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);                 // language, sound off
        // a saved game that has reached the last stage (11) with the Disc at level 3, written by the game's own save
        Phone.set("MenuScreen", "unlockLevel", 10);
        ((byte[]) Phone.get("GameStage", "abilityLevels"))[0] = 3;
        // saveRecord runs before stop so that the values set just above reach the record store,
        // which Phone keeps in files that the restart reads back.
        Phone.call("BaseGame", "saveRecord", 0);
        Phone.stop();
        Phone.start();
        Phone.waitFor("BaseGame", "state", 2, 30000);
        Phone.press(Phone.SOFT_LEFT);                             // sound off again
        Phone.press(Phone.FIRE, Phone.FIRE);                      // Play, Continue
        // There are at most five presses, and they stop as soon as state leaves 2, so a briefing
        // with fewer pages sends no extra presses into the race.
        for (int i = 0; i < 5 && Phone.num("BaseGame", "state") == 2; i++) {
            Phone.press(Phone.SOFT_LEFT);                         // briefing pages
        }
        Phone.waitFor("GameStage", "lapTimerA", -1, 15000);
        assertEquals("the last stage", 11, Phone.num("GameStage", "stage"));

        Object mothership = null;
        long end = System.currentTimeMillis() + 15000;
        // The loop polls every 5 ms, and the deadline is asserted inside it, so a boss that never
        // appears fails the test after 15 s.
        while ((mothership = find("EscortShip", 18)) == null) {
            assertTrue("the mothership never came", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertEquals("it comes in descending", 0, num(mothership, "stage"));
        // The height read while stage is still 0 is the reference for the descent check below.
        int top = ((Number) Phone.get(Phone.get(mothership, "pos"), "z")).intValue();
        assertNotNull("with its escorts", find("EscortShip", 19));
        // Waits for stage to leave 0, which the test takes as the end of the descent.
        while (num(mothership, "stage") == 0) {
            Thread.sleep(5);
        }
        assertTrue("it came down", ((Number) Phone.get(Phone.get(mothership, "pos"), "z")).intValue() < top);

        boolean escortsFired = false;
        end = System.currentTimeMillis() + 20000;
        while (Phone.num("GameStage", "lapTimerA") < 0) {
            assertTrue("the fight never ended", System.currentTimeMillis() < end);
            // The check runs on every pass of the firing loop, and the result is or-ed, so one
            // sighting of any type from 31 to 33 is enough.
            for (int type = 31; type <= 33; type++) {
                escortsFired |= find("Projectile", type) != null;
            }
            Phone.press('5');                                     // fire at the escorts, then at the mothership
        }
        assertTrue("the escorts fired", escortsFired);
        // A bars value at or below zero counts as destroyed.
        assertTrue("the mothership was destroyed", num(mothership, "bars") <= 0);

        Phone.waitFor("BaseGame", "state", 2, 15000);
        // Result 3 is the boss-win code, unlike the 1 that LevelTest expects from a normally won
        // race.
        assertEquals("won against the boss", 3, Phone.num("GameStage", "result"));
        assertSame("the ending", Phone.get(Phone.get("BaseGame", "instance"), "endingMenu"), Phone.widget());
        // Only the first 10 characters of entry 19 are compared, and the menu's joined item labels
        // must begin with them.
        String ending = ((String[]) Phone.get("MenuScreen", "levelTexts"))[19];
        assertTrue("tells the ending text", Phone.texts(Phone.widget()).startsWith(ending.substring(0, 10)));
    }
}
