/*
 * Boots with the DemoMode property and checks what a demo adds. These are a notice after the
 * opening choices, a badge drawn in the top-left corner that stays over the menus, and a purchase
 * offer in place of a plain exit. Pixel checks read the canvas's off-screen buffer and poll,
 * because the game keeps redrawing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DemoTest {
    /** One pixel of the screen the game last drew (the canvas's off-screen buffer). */
    static int screenPixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) Phone.get(Phone.get("DisplayHelper", "canvas"), "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that only the RGB value is compared.
        return rgb[0] & 0xffffff;
    }

    /** Waits until the pixel shows this colour, as the game draws the screen in layers all the time. */
    static void waitPixel(String message, int colour, int x, int y, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int seen;
        // On timeout the loop ends with the last colour seen, so the assertion message shows what
        // was actually drawn.
        while ((seen = screenPixel(x, y)) != colour && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(message, colour, seen);
    }

    @Test
    public void demoModeShowsTheBadgeAndTheBuyOffer() throws Exception {
        Phone.boot("DemoMode: ON");
        assertEquals(Boolean.TRUE, Phone.get("BaseGame", "demoMode"));
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        Object notice = Phone.widget();
        assertTrue(Phone.texts(notice).startsWith("Demo version: the first two levels"));

        // Image 2 of the game's image list is taken as the badge.
        Image badge = (Image) Phone.get(((Object[]) Phone.get("BaseGame", "images"))[2], "image");
        int[] rgb = new int[1];
        badge.getRGB(rgb, 0, 1, 20, 7, 1, 1);
        // Badge pixel (20,7) is expected at screen (21,8), which places the image with its corner
        // at (1,1).
        waitPixel("the demo badge in the top left corner", rgb[0] & 0xffffff, 21, 8, 3000);

        Phone.press(Phone.SOFT_RIGHT);
        // Soft right leaves the notice for the main menu.
        assertSame(Phone.get("BaseGame", "mainMenu"), Phone.waitWidgetChange(notice, 3000));
        waitPixel("the badge stays over the menus", rgb[0] & 0xffffff, 21, 8, 3000);

        MenusTest.open("Exit");
        Object confirm = Phone.widget();
        Phone.press(Phone.SOFT_RIGHT); // Yes: a demo offers the full game before it ends
        Object offer = Phone.waitWidgetChange(confirm, 3000);
        assertSame(Phone.get("BaseGame", "lastUrlMenu"), offer);
        assertTrue(Phone.texts(offer).startsWith("Buy the full game before you go?\n"));
        assertEquals("http://www.example.com/buy?lang=en", Phone.get("BaseGame", "linkUrl"));
        // The link button sits in the offer's backItem, and the item labelled Exit sits in its
        // actionItem.
        assertSame(Phone.get("BaseGame", "openLinkButton"), Phone.get(offer, "backItem"));
        assertEquals("Exit", Phone.label(Phone.get(offer, "actionItem")));
    }
}
