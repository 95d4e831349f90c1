import java.util.Vector;

/**
 * Text renderer: measures, draws and wraps text
 * with the MIDP fonts in PlatformUtil.fonts (ids 0..5). No bitmap font ships.
 */
public final class TextRenderer {
    static String resourcePath = "/font";

    static boolean isEnabled() {
        return false;
    }

    static void load(DataReader reader) {
        // no bitmap font: the system fonts are used
    }

    static int height(int font) {
        return PlatformUtil.getFontHeight(font);
    }

    static int width(int font, String s) {
        return PlatformUtil.getStringWidth(font, s);
    }

    static void drawText(int font, String s, int x, int y, int anchor) {
        Graphics2 g = PlatformUtil.getRoot();
        // Text is always drawn white.
        g.setColor(0xffffff);
        g.drawText(font, s, x, y, anchor);
    }

    static void drawNumber(int font, int value, int x, int y, int anchor) {
        drawText(font, String.valueOf(value), x, y, anchor);
    }

    /** Splits text into lines no wider than width, at spaces and line feeds. */
    static String[] wrap(int font, String text, int width) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        // Empty text gives no lines.
        while (start < length) {
            int end = -1;
            for (int i = start; i <= length; i++) {
                // The end of the text counts as a line feed, so the last word is placed.
                char c = i == length ? '\n' : text.charAt(i);
                if (c != ' ' && c != '\n') {
                    continue;
                }
                // The line breaks at the first space whose text is too wide; a single word wider
                // than width still gets a line of its own.
                if (end >= 0 && width(font, text.substring(start, i)) > width) {
                    break;
                }
                // With "ab cd ef" where only "ab cd" fits, end moves 2, then 5, and the line is
                // "ab cd".
                end = i;
                if (c == '\n') {
                    break;
                }
            }
            lines.addElement(text.substring(start, end));
            // The space or line feed at end is dropped.
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
