/*
 * Walks every main menu entry and its sub-screens, checking each screen's item texts and that the
 * expected key leads back to the parent. Three helpers, also used by other tests, do the work.
 * open presses DOWN until the focused label matches, back presses a key and waits for a given
 * screen, and offer opens a link prompt and declines it. The last step accepts the web site link
 * and expects the MIDlet to end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenusTest {
    /** Moves the focus down to the item showing this text, fires it and returns the screen it opens. */
    static Object open(String label) throws Exception {
        Object menu = Phone.widget();
        // There are at most ten DOWN presses, with the focus re-read after each one, and the
        // assertion below fails if the label was never reached.
        for (int i = 0; i < 10 && !label.equals(Phone.label(Phone.get(menu, "focusedItem"))); i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(label, Phone.label(Phone.get(menu, "focusedItem")));
        Phone.press(Phone.FIRE);
        // A 3 s wait for activeWidget to change, so an entry that opens no new screen fails here.
        return Phone.waitWidgetChange(menu, 3000);
    }

    static void back(int key, Object to) throws Exception {
        Object from = Phone.widget();
        Phone.press(key);
        // assertSame compares identity, so the exact menu object must come back.
        assertSame("back from " + Phone.texts(from), to, Phone.waitWidgetChange(from, 3000));
    }

    /** Opens the entry's link offer, checks its question and link, and answers No. */
    static void offer(String label, String question, String url, Object to) throws Exception {
        Object offer = open(label);
        assertTrue(Phone.texts(offer).startsWith(question + "\n"));
        assertEquals(url, Phone.get("BaseGame", "linkUrl"));
        // Soft left answers No on these offers and must return to the screen given as to.
        back(Phone.SOFT_LEFT, to);
    }

    @Test
    public void everyMainMenuEntryOpensItsScreenAndComesBack() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        Object main = Phone.get("BaseGame", "mainMenu");
        assertSame(main, Phone.widget());

        assertTrue(Phone.texts(open("Settings")).endsWith("Reset progress\n"));
        back(Phone.SOFT_RIGHT, main);
        offer("Licence", "View the licence terms online?", "http://www.example.com/licence", main);
        offer("More games", "Visit our web site?", "http://www.example.com/games", main);

        Object help = open("Help");
        assertEquals("Controls\nScreen\nAbilities\nTutorial\n", Phone.texts(help));
        for (String page : new String[] {"Controls", "Screen", "Abilities"}) {
            Object text = open(page);
            assertTrue(page, Phone.texts(text).length() > 40);
            back(Phone.SOFT_RIGHT, help);
        }
        Object tutorial = open("Tutorial");
        // Only the 0x8000 bit of the tutorial screen's flags is checked.
        assertEquals(0x8000, ((Number) Phone.get(tutorial, "flags")).intValue() & 0x8000);
        back(Phone.SOFT_RIGHT, help);
        back(Phone.SOFT_RIGHT, main);

        assertEquals("Rookie\n", Phone.texts(open("Achievements")));
        back(Phone.SOFT_RIGHT, main);

        assertEquals("Exit the game?\n", Phone.texts(open("Exit")));
        back(Phone.SOFT_LEFT, main);

        Object about = open("About");
        assertEquals("Web site\nInformation\n", Phone.texts(about));
        // The Information screen is not kept, and soft left leaves it for About.
        assertTrue(Phone.texts(open("Information")).contains("Version: 1.0.0"));
        back(Phone.SOFT_LEFT, about);
        offer("Web site", "Open our web site?", "http://www.example.com/", about);
        back(Phone.SOFT_RIGHT, main);

        open("About");
        open("Web site");
        Phone.press(Phone.SOFT_RIGHT); // Yes
        // Accepting the link ends the game, which is checked with LicenceTest's wait on the
        // running flag.
        assertTrue("the game closes to open the link", LicenceTest.waitDestroyed(Phone.type("DisplayHelper")));
    }
}
