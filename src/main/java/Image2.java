/*
 * Holds an MIDP Image so drawing code can pass Image2 values to Graphics2.
 */
import javax.microedition.lcdui.Image;

public final class Image2 {
    Image image;

    protected Image2(Image img) {
        image = img;
    }
}
