/**
 * Input: the static wrapped, scrollable text box of the menus and the game (hints,
 * level briefings, tutorial pages, the end-of-race message). draw(g) draws the
 * in-game pop-up set by show() (GameStage calls it last in every frame).
 */
public final class Input {
    private static final int PAD = 4;

    static String[] lines;
    static int scrollLine;
    static boolean atEnd = true;
    static boolean visible;

    private static int font;
    private static int anchor;
    private static int boxWidth;
    private static int rows;
    private static boolean popup;
    private static int popupX;
    private static int popupY;

    static void reset() {
        lines = null;
        scrollLine = 0;
        atEnd = true;
        visible = false;
        popup = false;
    }

    /** Wraps text to width with a font; height is the visible window (0 = all lines). */
    static void setHint(String text, int width, int fontId, int height, int textAnchor) {
        font = fontId;
        anchor = textAnchor;
        boxWidth = width;
        // Text is wrapped to the width less the padding on both sides: 100 leaves 92.
        lines = TextRenderer.wrap(fontId, text, width - 2 * PAD);
        // Rows fit in the height and are at least 1: height 60 with 14-pixel lines gives 4.
        rows = height > 0 ? Math.max(1, height / TextRenderer.height(fontId)) : lines.length;
        scrollLine = 0;
        visible = true;
        popup = false;
        // Scrolls no line, but sets atEnd for the new text.
        scroll(0);
    }

    static void setHintAt(String text, int width, int fontId, int textAnchor) {
        setHint(text, width, fontId, 0, textAnchor);
    }

    /** Shows a message centred on (x, y) over the game screen. */
    static void show(String text, int x, int y, int width, int fontId, int textAnchor) {
        setHint(text, width, fontId, 0, textAnchor);
        popupX = x;
        popupY = y;
        popup = true;
    }

    static boolean isEmpty() {
        return lines == null;
    }

    /** 16 scrolls down one line, 8 up one line. */
    static void scroll(int dir) {
        if (lines == null) {
            return;
        }
        // scrollLine stays at most lines.length - rows.
        if (dir == 16 && scrollLine + rows < lines.length) {
            scrollLine++;
        } else if (dir == 8 && scrollLine > 0) {
            scrollLine--;
        }
        // With 10 lines and 4 rows, atEnd is true from scrollLine 6.
        atEnd = scrollLine + rows >= lines.length;
    }

    private static int shownRows() {
        // The last page can hold fewer lines than rows.
        return Math.min(rows, lines.length - scrollLine);
    }

    /** Draws the visible lines at (x, y) with the box's anchor. */
    static void drawAt(int x, int y) {
        if (lines == null) {
            return;
        }
        int lineHeight = TextRenderer.height(font);
        int count = shownRows();
        // As with MIDP anchors, 32 is BOTTOM, 2 VCENTER and 13 the horizontal bits; the block is
        // moved up by all or half of its height.
        if ((anchor & 32) != 0) {
            y -= count * lineHeight;
        } else if ((anchor & 2) != 0) {
            // The shift applies to the whole product: 3 lines of 14 move up 21.
            y -= count * lineHeight >> 1;
        }
        // Each line is drawn top-anchored with the box's horizontal bits; 20 (top-left) when there
        // are none.
        int lineAnchor = (anchor & 13) == 0 ? 20 : (anchor & 13) | 16;
        // The clip is reset so an earlier clip cannot cut the text.
        PlatformUtil.getRoot().setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        for (int i = 0; i < count; i++) {
            TextRenderer.drawText(font, lines[scrollLine + i], x, y + i * lineHeight, lineAnchor);
        }
    }

    /** Draws the framed box with its top-left corner at (x, y), then the lines inside. */
    static void draw(Graphics2 g, int x, int y, Image2 frame) {
        if (lines == null) {
            return;
        }
        // 4 rows of 14 pixels give a box 4 * 14 + 2 * 4 = 64 high.
        drawFrame(g, x, y, boxWidth, shownRows() * TextRenderer.height(font) + 2 * PAD, frame);
        // A centred anchor centres the lines on the box; otherwise they start PAD in.
        drawAt((anchor & 1) != 0 ? x + (boxWidth >> 1) : x + PAD, y + PAD);
    }

    /** The pop-up set by show(), if any. */
    static void draw(Graphics2 g) {
        if (popup) {
            drawAt(popupX, popupY);
        }
    }

    /** A dark box with a border, its corners cut from the frame image's corners. */
    static void drawFrame(Graphics2 g, int x, int y, int w, int h, Image2 frame) {
        // The clip is reset so the whole box is drawn.
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        g.setColor(0x101830);
        g.fillRect(x, y, w, h);
        g.setColor(0x8090c0);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x, y, 1, h);
        g.fillRect(x + w - 1, y, 1, h);
        // A frame smaller than 2x2 has no corners to cut; the plain box stays.
        if (frame == null || frame.image.getWidth() < 2 || frame.image.getHeight() < 2) {
            return;
        }
        // Corners are half the smaller of frame and box, at most 6: a 10-wide frame gives 5, a
        // 20-wide one 6.
        int cw = Math.min(Math.min(frame.image.getWidth(), w) >> 1, 6);
        int ch = Math.min(Math.min(frame.image.getHeight(), h) >> 1, 6);
        int fw = frame.image.getWidth();
        int fh = frame.image.getHeight();
        // Each corner of the frame image is copied to the same corner of the box.
        g.drawRegion(frame, 0, 0, cw, ch, 0, x, y, 20);
        g.drawRegion(frame, fw - cw, 0, cw, ch, 0, x + w - cw, y, 20);
        g.drawRegion(frame, 0, fh - ch, cw, ch, 0, x, y + h - ch, 20);
        g.drawRegion(frame, fw - cw, fh - ch, cw, ch, 0, x + w - cw, y + h - ch, 20);
    }
}
