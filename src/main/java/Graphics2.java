/*
 * Wraps an MIDP Graphics so that drawing calls take Image2 instead of Image and text takes a font
 * index; each method forwards to the graphics field, which must be assigned before any call.
 */
import javax.microedition.lcdui.Graphics;

public final class Graphics2 {
    Graphics graphics;

    public final void drawImage(Image2 img, int x, int y, int anchor) {
        this.graphics.drawImage(img.image, x, y, anchor);
    }

    public final void drawRegion(Image2 img, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
        this.graphics.drawRegion(img.image, srcX, srcY, width, height, transform, dstX, dstY, anchor);
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void translate(int dx, int dy) {
        this.graphics.translate(dx, dy);
    }

    public final void drawText(int fontId, String text, int x, int y, int anchor) {
        // The font is set on every call because it stays on the Graphics between calls; fontId
        // indexes PlatformUtil.fonts, so an out-of-range id throws.
        this.graphics.setFont(PlatformUtil.fonts[fontId]);
        this.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Leaves graphics null; whoever creates it assigns the field.
     */
    protected Graphics2() {
    }
}
