/**
 * Describes one displayable menu item that draws itself as text, an image, a sprite, a horizontal
 * rule, or a row or choice of nested items, optionally under a header label. Constructors store
 * the payload and its type code, then applyKind sets the body font from the kind. draw branches on
 * kind and then on payloadType, translating the Graphics2 origin for the header and for row
 * children. measureHeight and measureWidth branch the same way so callers can lay items out before
 * drawing.
 */
public final class TextNode {
    /**
     * String table that textIndex, textId and option-selected values index into; it starts as the
     * shared BaseGame.strings.
     */
    String[] labels;
    /**
     * Vertical offset handed to every text, image and sprite draw of the body; sprites use it as
     * their bottom edge.
     */
    public short spacing;
    private boolean visible;
    private byte defaultFontSize;
    byte fontSize;
    byte altFontSize;
    byte gap;
    /**
     * Selects how payload is read: 1 one nested node, 2 an Image2, 3 the label at textIndex, 4 a
     * String, 5 a node array picked by option, 6 an int array of label indices picked by option.
     */
    byte payloadType;
    /**
     * Optional header label, with -1 meaning none; values at or past labels.length index
     * BaseGame.strings after subtracting labels.length.
     */
    short textId;
    private short offsetX;
    byte padding;
    Object payload;
    final byte kind;
    int textIndex;
    /**
     * Current selection within a payloadType 5 or 6 array; it must stay inside that array's bounds
     * for draw and measure.
     */
    int option;
    byte index;
    Menu target;

    /**
     * Text is looked up as labels[textIndex] at draw time, so replacing labels changes what is
     * shown.
     */
    public TextNode(int kind, int i) {
        this.labels = BaseGame.strings;
        this.spacing = 2;
        this.visible = true;
        this.defaultFontSize = 3;
        this.offsetX = 0;
        this.kind = (byte)kind;
        this.textIndex = i;
        this.payloadType = 3;
        this.textId = -1;
        this.applyKind(kind);
    }

    public TextNode(int kind, String s) {
        this.labels = BaseGame.strings;
        this.spacing = 2;
        this.visible = true;
        this.defaultFontSize = 3;
        this.offsetX = 0;
        this.kind = (byte)kind;
        this.payload = s;
        this.payloadType = 4;
        this.textId = -1;
        this.applyKind(kind);
    }

    /**
     * Image payload; for kind 4 this is the only payload type that draws anything.
     */
    public TextNode(int kind, Image2 img) {
        this.labels = BaseGame.strings;
        this.spacing = 2;
        this.visible = true;
        this.defaultFontSize = 3;
        this.offsetX = 0;
        this.kind = (byte)kind;
        this.payload = img;
        this.payloadType = 2;
        this.textId = -1;
        this.spacing = 2;
        this.applyKind(kind);
    }

    /**
     * Option list: the node behaves as kind 0 whatever kind is passed, and each entry of arr is a
     * label index chosen by option.
     */
    public TextNode(int kind, int[] arr) {
        this.labels = BaseGame.strings;
        this.spacing = 2;
        this.visible = true;
        this.defaultFontSize = 3;
        this.offsetX = 0;
        this.kind = 0;
        this.payload = arr;
        this.payloadType = 6;
        this.textId = -1;
        this.gap = 3;
        this.altFontSize = 4;
        this.applyKind(0);
    }

    /**
     * Kinds 0 and 3 use font 3; every other kind, including 6, uses font 1.
     */
    private void applyKind(int kind) {
        switch (kind) {
            case 0:
            case 3: {
                this.fontSize = 3;
                return;
            }
            case 6: {
                this.fontSize = 1;
                return;
            }
            default: {
                this.fontSize = 1;
            }
        }
    }

    public final void draw(Graphics2 g2, int anchor) {
        int headerHeight = 0;
        // The header is drawn first and the origin then moves down by its height so the body sits
        // below it; with labels of length 10, textId 12 reads BaseGame.strings[2].
        if (this.textId != -1) {
            int headerFont;
            // The header font is 4 only when fontSize equals altFontSize, otherwise 3.
            headerHeight = TextRenderer.height(headerFont = this.fontSize == this.altFontSize ? 4 : 3);
            TextRenderer.drawText(headerFont, this.textId >= this.labels.length ? BaseGame.strings[this.textId - this.labels.length] : this.labels[this.textId], 0, this.spacing, anchor);
            g2.translate(0, headerHeight);
        }
        switch (this.kind) {
            case 0: 
            case 3: {
                if (this.payloadType == 4) {
                    TextRenderer.drawText(this.fontSize, (String)this.payload, 0, this.spacing, anchor);
                } else if (this.payloadType == 3) {
                    TextRenderer.drawText(this.fontSize, this.labels[this.textIndex], 0, this.spacing, anchor);
                } else if (this.payloadType == 1) {
                    ((TextNode)this.payload).draw(g2, anchor);
                } else if (this.payloadType == 2) {
                    g2.drawImage((Image2)this.payload, 0, this.spacing, anchor);
                } else if (this.payloadType == 5) {
                    // Only the child at option draws, so changing option switches the visible
                    // choice without rebuilding nodes.
                    TextNode[] children;
                    (children = (TextNode[])this.payload)[this.option].draw(g2, anchor);
                } else if (this.payloadType == 6) {
                    int[] values = (int[])this.payload;
                    TextRenderer.drawText(this.fontSize, this.labels[values[this.option]], 0, this.spacing, anchor);
                }
                break;
            }
            case 1: {
                String s;
                if (this.payloadType == 4) {
                    s = (String)this.payload;
                } else {
                    s = this.labels[this.textIndex];
                }
                TextRenderer.drawText(this.fontSize, s, 0, this.spacing, anchor);
                break;
            }
            case 4: {
                if (this.payloadType == 2) {
                    g2.drawImage((Image2)this.payload, 0, this.spacing, anchor);
                }
                break;
            }
            case 6: {
                Sprite sprite = (Sprite)this.payload;
                Graphics2 graphics2 = g2;
                // Sprite.drawAt is given absolute coordinates: the current translation is read,
                // cleared, folded into the position and then reapplied, so the sprite's bottom
                // lands spacing below the origin.
                int translateX = g2.graphics.getTranslateX();
                int translateY = g2.graphics.getTranslateY();
                g2.translate(-translateX, -translateY);
                sprite.drawAt(translateX, translateY + (int)this.spacing - sprite.getHeight());
                g2.translate(translateX, translateY);
                break;
            }
            case 10: {
                int[] values;
                // For a rule the payload holds the line length at index 0 and the colour at index
                // 1.
                int width = (values = (int[])this.payload)[0];
                g2.setColor(values[1]);
                int startX = 0;
                int length = width;
                // With a length of 40, anchor bit 8 gives startX -40 so the line ends at the
                // origin, bit 1 gives -20 so it is centred, and otherwise it starts at the origin.
                if ((anchor & 8) != 0) {
                    startX = 0 - length;
                } else if ((anchor & 1) != 0) {
                    startX = 0 - (length >> 1);
                }
                g2.drawLine(startX, 0, startX + length, 0);
                break;
            }
            case 9: {
                TextNode[] children = (TextNode[])this.payload;
                Graphics2 graphics2 = g2;
                // Children are laid out left to right by translating by each measured width; the
                // starting x is saved so the final translate returns exactly to it.
                int originX = g2.graphics.getTranslateX();
                int index = 0;
                while (true) {
                    if (index >= children.length) {
                        Graphics2 current = g2;
                        g2.translate(originX - g2.graphics.getTranslateX(), 0);
                        break;
                    }
                    TextNode textNode = children[index];
                    textNode.draw(g2, anchor);
                    g2.translate(textNode.measureWidth(), 0);
                    ++index;
                }
            }
        }
        // For kind 0 with a nested node or choice array the header translation stays applied on
        // return; every other case moves back up by headerHeight.
        if (this.kind == 0 && (this.payloadType == 1 || this.payloadType == 5)) {
            return;
        }
        g2.translate(0, -headerHeight);
    }

    public final boolean isRenderable() {
        // Only visible nodes of kinds 0, 3 and 9 qualify, and every constructor sets visible to
        // true.
        if (this.visible && (this.kind == 3 || this.kind == 0 || this.kind == 9)) {
            return true;
        }
        return false;
    }

    public final int measureHeight() {
        int headerHeight = 0;
        if (this.textId != -1) {
            // Header height here is taken from defaultFontSize plus 3, not from the font draw
            // picks.
            headerHeight = TextRenderer.height(this.defaultFontSize) + 3;
        }
        switch (this.kind) {
            case 6: {
                break;
            }
            case 4: {
                if (this.payloadType == 2) {
                    // Kind 4 images report their height plus 2, with no header added.
                    return ((Image2)this.payload).image.getHeight() + 2;
                }
                break;
            }
            case 0: 
            case 1: 
            case 3: {
                if (this.payloadType == 1) {
                    return headerHeight + ((TextNode)this.payload).measureHeight();
                }
                if (this.payloadType == 5) {
                    return headerHeight + ((TextNode[])this.payload)[this.option].measureHeight();
                }
                if (this.payloadType == 2) {
                    Image2 image2;
                    return (image2 = (Image2)this.payload).image.getHeight();
                }
                return headerHeight + TextRenderer.height(this.fontSize);
            }
            case 9: {
                int tallest = 0;
                TextNode[] children = (TextNode[])this.payload;
                int index = 0;
                while (true) {
                    if (index >= children.length) {
                        // A row's height is the header plus its tallest child, since the children
                        // sit side by side.
                        return headerHeight + tallest;
                    }
                    int childHeight = children[index].measureHeight();
                    if (childHeight > tallest) {
                        tallest = childHeight;
                    }
                    ++index;
                }
            }
            case 10: {
                return 1;
            }
            default: {
                return headerHeight;
            }
        }
        // Only kind 6 reaches this point: the header plus the sprite's bottom minus its height.
        Sprite sprite;
        return headerHeight + ((sprite = (Sprite)this.payload).getBottom() - sprite.getHeight());
    }

    /**
     * Follows draw's branching: kinds with nothing measurable, such as 6, give 0 apart from the
     * header, and a row sums its children's widths.
     */
    private int measureWidth() {
        int width = 0;
        switch (this.kind) {
            case 0:
            case 1:
            case 3: {
                if (this.payloadType == 4) {
                    width = TextRenderer.width(this.fontSize, (String)this.payload);
                    break;
                }
                if (this.payloadType == 1) {
                    width = ((TextNode)this.payload).measureWidth();
                    break;
                }
                if (this.payloadType == 5) {
                    TextNode[] children;
                    width = (children = (TextNode[])this.payload)[this.option].measureWidth();
                    break;
                }
                if (this.payloadType == 3) {
                    width = TextRenderer.width(this.fontSize, this.labels[this.textIndex]);
                    break;
                }
                if (this.payloadType != 2) break;
                Image2 image2;
                width = (image2 = (Image2)this.payload).image.getWidth();
                break;
            }
            case 4: {
                if (this.payloadType != 2) break;
                Image2 image2;
                width = 0 + (image2 = (Image2)this.payload).image.getWidth();
                break;
            }
            case 10: {
                int[] values;
                width = (values = (int[])this.payload)[0];
                break;
            }
            case 9: {
                TextNode[] children = (TextNode[])this.payload;
                int index = 0;
                while (index < children.length) {
                    width += children[index].measureWidth();
                    ++index;
                }
                break;
            }
        }
        // The header widens the node only when its label, measured in font 4, is wider than the
        // body.
        if (this.textId != -1) {
            width = Math.max(width, TextRenderer.width(4, this.textId >= this.labels.length ? BaseGame.strings[this.textId - this.labels.length] : this.labels[this.textId]));
        }
        return width;
    }
}
