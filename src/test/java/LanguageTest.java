/*
 * Runs the first-launch language chooser, picks the second entry, and checks that the sound prompt
 * and main menu come up in French. It then calls createLanguageMenu on a replaced language list to
 * see which languages are offered.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theFirstRunOffersTheChooserAndFrenchChangesTheMenus() throws Exception {
        Phone.boot();
        Object chooser = Phone.widget();
        // Only the 0x800 bit of the chooser's flags is tested.
        assertEquals(0x800, ((Number) Phone.get(chooser, "flags")).intValue() & 0x800);
        assertEquals(2, ((java.util.Vector<?>) Phone.get(chooser, "items")).size());
        // DOWN then FIRE selects the second of the two entries, which makes langSelected 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Object prompt = Phone.waitWidgetChange(chooser, 3000);
        assertEquals("Activer le son ?\n", Phone.texts(prompt));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("Jouer\nOptions\nLicence\nPlus de jeux\nAide\nTrophées\nÀ propos\nQuitter\n", Phone.texts(Phone.waitWidgetChange(prompt, 3000)));
        assertEquals(1, Phone.num("BaseGame", "langSelected"));

        String[] listed = (String[]) Phone.get("BaseGame", "languages");
        Phone.set("BaseGame", "languages", new String[] {"en", "fr", "fr"});  // /lang's "de, en, fr" with no /l18n__de, compacted
        Object offered = Phone.call("BaseGame", "createLanguageMenu");
        // The duplicate "fr" entry must not add a third item.
        assertEquals("only the languages with a bundle", 2, ((java.util.Vector<?>) Phone.get(offered, "items")).size());
        Phone.set("BaseGame", "languages", listed);
    }
}
