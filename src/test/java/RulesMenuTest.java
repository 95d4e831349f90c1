/*
 * Checks the rules the menus rest on, all on one game booted with two JAD properties and taken
 * past the language and sound prompts to the main menu. The save test fills the saved statics,
 * writes the record, clears most of them, then loads the bytes back through a ByteBuffer. The menu
 * test moves the focus on the main menu and on a Menu built from TextNodes, then scrolls a text
 * page and returns to the main menu. The URL test feeds BaseGame.resolveUrl plain, jad: and
 * jad:NAME|suffix strings.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: the save record, the Menu's focus and scrolling, and the jad: URL values. */
public class RulesMenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Each string is a JAD property line; resolveUrl reads both, and the Shop-URL value holds
        // a space and a tilde to show how the value is encoded.
        Phone.boot("MRC-URL: http://127.0.0.1:9/mrc?id=7", "Shop-URL: http://shop.example.com/a b/~x");
        // As in StartTest, FIRE leaves the language chooser and SOFT_LEFT answers the sound
        // prompt, which lands on the main menu.
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
    }

    /** Calls a method of a game object by name. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Walks up the superclass chain, so methods a game class inherits can be called too; the
        // first match by name and argument count wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int first(Object menu) throws Exception {
        // first is the index of the top line on screen, read through Number whatever its numeric
        // type.
        return ((Number) Phone.get(menu, "first")).intValue();
    }

    static Object create(String cls, Class<?>[] types, Object... args) throws Exception {
        Constructor<?> c = Phone.type(cls).getDeclaredConstructor(types);
        c.setAccessible(true);
        return c.newInstance(args);
    }

    @Test
    public void theSaveRecordComesBackAsItWasWritten() throws Exception {
        // modes is the game's own array, so writing into it changes the saved state directly.
        byte[] modes = (byte[]) Phone.get("BaseGame", "modes");
        modes[0] = 2; modes[1] = 1; modes[2] = 0; modes[3] = 2;
        Phone.set("BaseGame", "langSelected", 1);
        Phone.set("MenuScreen", "unlockLevel", 7);
        Phone.set("GameStage", "abilityLevels", new byte[] {3, 2, 1, 0, -1, -1, 3});
        // A negative value with four different bytes shows any error in byte order or sign.
        Phone.set("GameStage", "experience", 0x81020304);
        Phone.set("GameStage", "upgradePoints", 5);
        Phone.set("MenuScreen", "allLevelsUnlocked", true);
        // 300 does not fit a byte and 70000 does not fit 16 bits, so both counters must be stored
        // as full ints.
        Phone.set("GameStage", "totalCollected", 300);
        Phone.set("GameStage", "totalDestroyed", 70000);
        boolean[] secrets = new boolean[11];
        secrets[0] = secrets[10] = true;
        Phone.set("GameStage", "levelSecrets", secrets);
        Phone.set("MenuScreen", "firstRun", false);
        Phone.call("BaseGame", "saveRecord", 0);

        byte[] record = (byte[]) Phone.call("PlatformUtil", "readRecord", 0);
        // 4 + 1 + 1 + 7 + 4 * 4 + 2 + 11 = 42 bytes.
        assertEquals("4 modes, language, unlock, 7 abilities, 4 ints, 2 flags, 11 secrets", 42, record.length);
        // Several values are cleared before loading so that only the record can bring them back;
        // modes[2], upgradePoints, totalCollected and allLevelsUnlocked keep their saved values.
        modes[0] = modes[1] = modes[3] = 9;
        Phone.set("BaseGame", "langSelected", 0);
        Phone.set("MenuScreen", "unlockLevel", 0);
        Phone.set("GameStage", "abilityLevels", new byte[7]);
        Phone.set("GameStage", "experience", 0);
        Phone.set("GameStage", "totalDestroyed", 0);
        Phone.set("GameStage", "levelSecrets", new boolean[11]);
        Phone.set("MenuScreen", "firstRun", true);
        Object buffer = create("ByteBuffer", new Class<?>[0]);
        invoke(buffer, "setSource", record, 0, record.length);
        Phone.call("MenuScreen", "loadRecord", 0, buffer);

        // A position of 42 shows loadRecord read the whole record and nothing past it.
        assertEquals(42, ((Number) invoke(buffer, "getPosition")).intValue());
        assertEquals("[2, 1, 0, 2]", Arrays.toString(modes));
        assertEquals(1, Phone.num("BaseGame", "langSelected"));
        assertEquals(7, Phone.num("MenuScreen", "unlockLevel"));
        assertEquals("[3, 2, 1, 0, -1, -1, 3]", Arrays.toString((byte[]) Phone.get("GameStage", "abilityLevels")));
        // Loading also copies the abilities into the upgrade screen's array.
        assertEquals("the upgrade screen's copy", "[3, 2, 1, 0, -1, -1, 3]", Arrays.toString((byte[]) Phone.get("MenuScreen", "upgradeLevels")));
        assertEquals(0x81020304, Phone.num("GameStage", "experience"));
        assertEquals(5, Phone.num("GameStage", "upgradePoints"));
        assertEquals(Boolean.TRUE, Phone.get("MenuScreen", "allLevelsUnlocked"));
        assertEquals(300, Phone.num("GameStage", "totalCollected"));
        assertEquals(70000, Phone.num("GameStage", "totalDestroyed"));
        assertArrayEquals(secrets, (boolean[]) Phone.get("GameStage", "levelSecrets"));
        assertEquals(Boolean.FALSE, Phone.get("MenuScreen", "firstRun"));
    }

    @Test
    public void theMenuMovesTheFocusOverFocusableItemsWrapsAndScrollsTextPages() throws Exception {
        Object main = Phone.get("BaseGame", "mainMenu");
        assertSame(main, Phone.widget());
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to the last", "Exit", Phone.label(Phone.get(main, "focusedItem")));
        Phone.press(Phone.DOWN);
        assertEquals("and down from the last to the first", "Play", Phone.label(Phone.get(main, "focusedItem")));
        Phone.press('8', '8');
        assertEquals("8 moves down as well", "Licence", Phone.label(Phone.get(main, "focusedItem")));
        // Moves the focus back up to Play, so the main menu is left as it was found.
        Phone.press('2', '2');

        Object menu = create("Menu", new Class<?>[] {int.class, int.class}, 200, 200);
        Object[] items = new Object[5];
        String[] names = {"title", "A", "note", "B", "end"};
        for (int i = 0; i < 5; i++) {
            // Items A and B (odd indices) get type 0 and take the focus; the title, note and end
            // get type 1 and are skipped.
            items[i] = create("TextNode", new Class<?>[] {int.class, String.class}, i % 2 == 1 ? 0 : 1, names[i]);
            invoke(menu, "add", items[i]);
        }
        invoke(menu, "refresh");
        assertSame("the first focusable item", items[1], Phone.get(menu, "focusedItem"));
        // Key code 18 moves the focus down and 17 moves it up.
        invoke(menu, "keyPressed", 18);
        assertSame("down skips the note", items[3], Phone.get(menu, "focusedItem"));
        invoke(menu, "keyPressed", 18);
        assertSame("and wraps past the end and the title", items[1], Phone.get(menu, "focusedItem"));
        invoke(menu, "keyPressed", 17);
        assertSame(items[3], Phone.get(menu, "focusedItem"));

        Object help = MenusTest.open("Help");
        Object page = MenusTest.open("Abilities");
        assertNull("a text page has nothing to focus", Phone.get(page, "focusedItem"));
        // The number of lines of the Abilities page, used to push its top line past the end.
        int lines = ((Vector<?>) Phone.get(page, "items")).size();
        Phone.press(Phone.UP);
        assertEquals("it does not scroll above its top", 0, first(page));
        // With first at 0, UP does nothing and each DOWN adds one, so two presses give 2.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("down scrolls one line", 2, first(page));
        java.lang.reflect.Field top = page.getClass().getDeclaredField("first");
        top.setAccessible(true);
        // Sets the top line past the furthest position scrolling allows; the next DOWN must pull
        // it back to a value between 2 and lines - 1.
        top.setInt(page, lines - 1);
        Phone.press(Phone.DOWN);
        int last = first(page);
        assertTrue("it stops with the last line on screen", last > 2 && last < lines - 1);
        Phone.press(Phone.DOWN);
        // At the bottom a further DOWN keeps the top line where it is, while UP still moves it by
        // one.
        assertEquals(last, first(page));
        Phone.press(Phone.UP);
        assertEquals(last - 1, first(page));
        Phone.press(Phone.FIRE);
        assertSame("fire on a text page does nothing", page, Phone.widget());
        // SOFT_RIGHT steps back twice, from Abilities to Help and from Help to the main menu.
        MenusTest.back(Phone.SOFT_RIGHT, help);
        MenusTest.back(Phone.SOFT_RIGHT, main);
    }

    @Test
    public void jadValuesInTheLangFileAreResolved() throws Exception {
        // A string without the jad: prefix comes back unchanged.
        assertEquals("http://plain/", Phone.call("BaseGame", "resolveUrl", "http://plain/"));
        assertEquals("http://127.0.0.1:9/mrc?id=7", Phone.call("BaseGame", "resolveUrl", "jad:MRC-URL"));
        // A blank suffix after the bar gives the plain value, as if there were none.
        assertEquals("an empty suffix", "http://127.0.0.1:9/mrc?id=7", Phone.call("BaseGame", "resolveUrl", "jad:MRC-URL| "));
        assertNull("no such JAD property", Phone.call("BaseGame", "resolveUrl", "jad:No-Such"));
        // A missing property gives null even when a suffix follows.
        assertNull(Phone.call("BaseGame", "resolveUrl", "jad:No-Such|http://r/?x=1"));
        // With a suffix, the value is appended as url= with lowercase hex escapes and a space
        // turned into a plus.
        assertEquals("the suffix gets the value URL-encoded",
                "http://r/?x=1&url=http%3a%2f%2fshop.example.com%2fa+b%2f%7ex",
                Phone.call("BaseGame", "resolveUrl", "jad:Shop-URL|http://r/?x=1"));
        StringBuilder longSuffix = new StringBuilder("http://r/?");
        while (longSuffix.length() < 100) {
            longSuffix.append("abcdefghij");
        }
        assertEquals("too long for a link: the plain value", "http://shop.example.com/a b/~x",
                Phone.call("BaseGame", "resolveUrl", "jad:Shop-URL|" + longSuffix));
        // mrcUrl comes from the /lang file as jad:MRC-URL and is resolved against the boot's JAD
        // property.
        assertEquals("the /lang file's mrcURL is jad:MRC-URL", "http://127.0.0.1:9/mrc?id=7", Phone.get("BaseGame", "mrcUrl"));
    }
}
