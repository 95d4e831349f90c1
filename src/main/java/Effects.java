/**
 * Effects: small drawing effects of the menus. drawTrail draws one segment of the
 * tutorial's shot trail, one pixel wide per animation step in [from, to].
 */
public final class Effects {
    static void drawTrail(Graphics2 g, int x1, int y1, int x2, int y2, int from, int to) {
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
        g.setColor(0xffff00);
        for (int i = from; i <= to; i++) {
            g.drawLine(x1 + i - from, y1, x2 + i - from, y2);
        }
    }
}
