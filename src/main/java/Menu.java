import java.util.Vector;

/**
 * Menu: one screen of TextNode items (a selectable list, a dialog or a text page)
 * with its soft-key items. BaseGame shows it, hands it the keys and paints it;
 * it calls back into its listener (BaseGame.instance when none is set).
 */
public final class Menu {
    Vector items = new Vector();
    int flags;
    int align = 20;
    int posX;
    int posY;
    int width;
    int maxHeight;
    int contentHeight;
    TextNode backItem;
    TextNode actionItem;
    TextNode focusedItem;
    BaseGame listener;
    int lineMode;
    int languageId = -1;
    private int first;

    /** A box side pixels in from both edges, from top down to bottom pixels above the screen's foot. */
    public Menu(int side, int top, int bottom) {
        this(BaseGame.screenWidth - 2 * side, BaseGame.screenHeight - top - bottom);
        this.posX = side;
        this.posY = top;
    }

    public Menu(int width, int height) {
        this.width = width;
        this.maxHeight = this.contentHeight = height;
    }

    final TextNode add(TextNode item) {
        this.items.addElement(item);
        return item;
    }

    /** Adds text lines: '|' starts a new line ("" or "||" gives a blank one), long parts are wrapped. */
    final void addText(String text) {
        int start = 0;
        while (true) {
            int end = text.indexOf('|', start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            if (part.length() == 0) {
                if (end >= 0 || start == 0) {
                    add(new TextNode(1, ""));
                }
            } else {
                String[] lines = TextRenderer.wrap(1, part, this.width);
                for (int i = 0; i < lines.length; i++) {
                    add(new TextNode(1, lines[i]));
                }
            }
            if (end < 0) {
                return;
            }
            start = end + 1;
        }
    }

    private TextNode item(int i) {
        return (TextNode) this.items.elementAt(i);
    }

    private int heightOf(int i) {
        TextNode item = item(i);
        return item.measureHeight() + item.spacing;
    }

    /** Keeps the focused item inside the contentHeight window and the window inside the items. */
    final void layout() {
        int n = this.items.size();
        int last = n;
        int sum = 0;
        while (last > 0 && sum + heightOf(last - 1) <= this.contentHeight) {
            sum += heightOf(--last);
        }
        if (this.first > last) {
            this.first = last;
        }
        int focus = this.items.indexOf(this.focusedItem);
        if (focus >= 0) {
            if (focus < this.first) {
                this.first = focus;
            }
            while (this.first < focus) {
                sum = 0;
                for (int i = this.first; i <= focus; i++) {
                    sum += heightOf(i);
                }
                if (sum <= this.contentHeight) {
                    break;
                }
                this.first++;
            }
        }
        if (this.first < 0) {
            this.first = 0;
        }
    }

    /** Focuses the first focusable item when the focus is not on one of the items. */
    final void refresh() {
        if (this.focusedItem == null || this.items.indexOf(this.focusedItem) < 0) {
            this.focusedItem = null;
            this.first = 0;
            for (int i = 0; i < this.items.size(); i++) {
                if (item(i).isRenderable()) {
                    this.focusedItem = item(i);
                    break;
                }
            }
        }
        layout();
    }

    private BaseGame owner() {
        return this.listener != null ? this.listener : BaseGame.instance;
    }

    final void keyPressed(int key) {
        switch (key) {
            case 3:
            case 17:
                move(-1);
                return;
            case 9:
            case 18:
                move(1);
                return;
            case 5:
            case 19:
                cycle(this.focusedItem, -1);
                return;
            case 7:
            case 20:
                cycle(this.focusedItem, 1);
                return;
            case 6:
            case 16:
                select(this.focusedItem != null ? this.focusedItem : this.actionItem);
                return;
            case 14:
                select(this.actionItem != null ? this.actionItem : this.focusedItem);
                return;
            case 15:
                select(this.backItem);
                return;
        }
    }

    /** Moves the focus to the previous/next focusable item, or scrolls a text page one line. */
    private void move(int dir) {
        int n = this.items.size();
        int focus = this.items.indexOf(this.focusedItem);
        if (focus < 0) {
            this.first = Math.max(0, this.first + dir);
        } else {
            for (int k = 1; k < n; k++) {
                TextNode item = item(((focus + dir * k) % n + n) % n);
                if (item.isRenderable()) {
                    this.focusedItem = item;
                    break;
                }
            }
        }
        layout();
    }

    /** Steps an option item's value; false when the item has no options. */
    private boolean cycle(TextNode item, int dir) {
        if (item == null || item.payloadType != 5 && item.payloadType != 6) {
            return false;
        }
        int n = item.payloadType == 6 ? ((int[]) item.payload).length : ((TextNode[]) item.payload).length;
        item.option = (item.option + dir + n) % n;
        owner().onValueChanged(this, item, item.option);
        owner().onItemSelected(item, this);
        return true;
    }

    /** Activates an item: the listener handles it, then its target menu is opened. */
    private void select(TextNode item) {
        if (item == null || cycle(item, 1)) {
            return;
        }
        BaseGame game = owner();
        game.onItemSelected(item, this);
        if (item.target != null) {
            game.setActiveWidget(item.target);
        }
    }

    /** Puts the origin back at the screen's top-left corner, with the whole screen as clip. */
    private static void home(Graphics2 g) {
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        g.setClip(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
    }

    /** Draws the visible items, the focus bar, scroll marks and the soft-key labels. */
    final void paint(Graphics2 g) {
        int w = BaseGame.screenWidth;
        int h = BaseGame.screenHeight;
        int anchor = (this.align & 1) != 0 ? 17 : 20;
        int left = (this.align & 1) != 0 ? this.posX - (this.width >> 1) : this.posX;
        int n = this.items.size();
        int y = this.posY;
        int i = this.first;
        for (; i < n; i++) {
            TextNode item = item(i);
            int itemHeight = heightOf(i);
            if (i > this.first && y + itemHeight > this.posY + this.contentHeight) {
                break;
            }
            home(g);
            if (item == this.focusedItem) {
                g.setColor(0x3050a0);
                g.fillRect(left, y, this.width, itemHeight);
            }
            g.translate(this.posX, y);
            owner().paintItem(this, item, anchor);
            y += itemHeight;
        }
        home(g);
        g.setColor(0xffffff);
        int cx = left + (this.width >> 1);
        if (this.first > 0) {
            g.fillTriangle(cx, this.posY - 7, cx - 4, this.posY - 3, cx + 4, this.posY - 3);
        }
        if (i < n) {
            g.fillTriangle(cx, y + 7, cx - 4, y + 3, cx + 4, y + 3);
        }
        if (this.actionItem != null) {
            g.translate(2, h - 2 - this.actionItem.measureHeight() - this.actionItem.spacing);
            this.actionItem.draw(g, 20);
            home(g);
        }
        if (this.backItem != null) {
            g.translate(w - 2, h - 2 - this.backItem.measureHeight() - this.backItem.spacing);
            this.backItem.draw(g, 24);
            home(g);
        }
    }
}
