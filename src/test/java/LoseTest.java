/*
 * Loses level 1 on purpose by holding left without firing until the game leaves the race. It
 * checks the loss result and the destroyed car, then accepts the retry offer. It confirms that
 * level 1 starts again with the car restored and visible.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoseTest {
    @Test
    public void aDroneThatReachesThePlayerLosesTheRaceAndOffersARetry() throws Exception {
        LevelTest.startFirstLevel();
        long end = System.currentTimeMillis() + 30000;
        // The loop ends when BaseGame is back in state 2, the menu state, and each pass holds left
        // with ten repeats of 40 ms.
        while (Phone.num("BaseGame", "state") != 2) {
            assertTrue("the race was not lost", System.currentTimeMillis() < end);
            Phone.hold(Phone.LEFT, 10);                       // no shot fired, the car held on the left: a drone flies into it
        }
        // Result 2 marks a loss, unlike the 1 for a win in LevelTest.
        assertEquals("lost", 2, Phone.num("GameStage", "result"));
        assertEquals("destroyed", 0, ((Number) Phone.get(Phone.get("GameStage", "player"), "bars")).intValue());
        Object offer = Phone.widget();
        assertTrue(Phone.texts(offer), Phone.texts(offer).startsWith("Race lost. Try again?"));
        Phone.press(Phone.SOFT_RIGHT);                        // Yes
        assertSame("the level's briefing again", Phone.get(Phone.get("BaseGame", "instance"), "levelScreen"), Phone.waitWidgetChange(offer, 3000));
        assertEquals(1, Phone.num("GameStage", "stage"));
        for (int i = 0; i < 5 && Phone.num("BaseGame", "state") == 2; i++) {
            Phone.press(Phone.SOFT_LEFT);                     // the briefing pages, then the race again
        }
        Phone.waitFor("GameStage", "lapTimerA", -1, 15000);
        Object player = Phone.get("GameStage", "player");
        // The retry must reset the car's bars and make its model visible again.
        assertTrue("the car is whole again", ((Number) Phone.get(player, "bars")).intValue() > 0);
        assertEquals("and shown", Boolean.TRUE, Phone.get(Phone.get(player, "model"), "visible"));
    }
}
