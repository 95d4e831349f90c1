/*
 * Starts level 1 and pauses with soft right to check the pause menu. It checks that frameCounter
 * stops while paused and advances after Resume, and that Restart brings the car's trackAnchor back
 * near the start. It also checks that Quit to menu, after a confirmation, ends with result 4 on
 * the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    private static int frame() throws Exception {
        // frameCounter is the measure of whether the race is running.
        return Phone.num("GameStage", "frameCounter");
    }

    /**
     * Pausing moves BaseGame to state 2 and shows pauseMenu; the returned widget is used for focus
     * checks.
     */
    static Object pause() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("BaseGame", "state", 2, 3000);
        assertSame(Phone.get("BaseGame", "pauseMenu"), Phone.widget());
        return Phone.widget();
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuitsToTheMenu() throws Exception {
        LevelTest.startFirstLevel();
        // Waits for 60 frames so the car has moved before it is paused.
        for (long end = System.currentTimeMillis() + 10000; frame() < 60; ) {
            assertTrue("the race runs", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Object menu = pause();
        assertEquals("Resume\nRestart\nObjective\nSettings\nHelp\nQuit to menu\n", Phone.texts(menu));
        int paused = frame();
        // Over half a second any running frames would advance the counter, so an unchanged value
        // shows the pause holds.
        Thread.sleep(500);
        assertEquals("the race stands still", paused, frame());

        Phone.press(Phone.FIRE);                              // Resume
        Phone.waitFor("BaseGame", "state", 4, 3000);
        Thread.sleep(300);
        assertTrue("the race goes on", frame() > paused);
        int anchor = ((Number) Phone.get(Phone.get("GameStage", "player"), "trackAnchor")).intValue();
        // An anchor above 20 shows the car has moved along the track, which gives meaning to the
        // below-10 check after Restart.
        assertTrue(anchor > 20);

        pause();
        Phone.press(Phone.DOWN, Phone.FIRE);                  // Restart
        Phone.waitFor("BaseGame", "state", 4, 15000);
        assertTrue("back at the start line", ((Number) Phone.get(Phone.get("GameStage", "player"), "trackAnchor")).intValue() < 10);

        menu = pause();
        // Quit to menu is the sixth item, five presses below Resume, and the loop allows six
        // presses and stops once it is focused.
        for (int i = 0; i < 6 && !"Quit to menu".equals(Phone.label(Phone.get(menu, "focusedItem"))); i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);                              // Quit to menu
        Object confirm = Phone.waitWidgetChange(menu, 3000);
        assertTrue(Phone.texts(confirm), Phone.texts(confirm).startsWith("Quit to the main menu?"));
        Phone.press(Phone.SOFT_RIGHT);                        // Yes
        Phone.waitFor("BaseGame", "state", 2, 15000);
        // Result 4 records a quit, next to 1 for a win and 2 for a loss in the other tests.
        assertEquals("quit", 4, Phone.num("GameStage", "result"));
        assertSame(Phone.get("BaseGame", "mainMenu"), Phone.widget());
    }
}
