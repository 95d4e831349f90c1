/*
 * Boots the game and checks the first-run order: the language chooser (flag 0x800), then the sound
 * prompt (flag 0x1000), then the main menu starting with Play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsThroughTheFirstRunPromptsToTheMainMenu() throws Exception {
        Phone.boot();
        Object chooser = Phone.widget();
        // With two languages the chooser comes first, marked by bit 0x800 of its flags.
        assertEquals("two languages: the chooser comes first", 0x800, ((Number) Phone.get(chooser, "flags")).intValue() & 0x800);
        Phone.press(Phone.FIRE);
        Object prompt = Phone.waitWidgetChange(chooser, 3000);
        assertEquals("then the sound prompt", 0x1000, ((Number) Phone.get(prompt, "flags")).intValue() & 0x1000);
        // SOFT_LEFT answers the sound prompt and leads to the main menu.
        Phone.press(Phone.SOFT_LEFT);
        assertSame(Phone.get("BaseGame", "mainMenu"), Phone.waitWidgetChange(prompt, 3000));
        assertTrue(Phone.texts(Phone.widget()).startsWith("Play\n"));
    }
}
