import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite bank: a region of an image drawn around its hot spot.
 * Built only by BaseCanvas.
 */
public class Sprite {
    // Transform codes 0..3 are the MIDP sprite transforms (bit 1 mirrors about x, bit 0 flips about y).
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };

    public short width, height, offsetX, offsetY;

    private final Image image;
    private final int srcX, srcY;

    Sprite(Image image, int srcX, int srcY, int width, int height, int offsetX, int offsetY) {
        this.image = image;
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = (short) width;
        this.height = (short) height;
        this.offsetX = (short) offsetX;
        this.offsetY = (short) offsetY;
    }

    /** Draws with the hot spot at (x, y); flips are about the hot spot. */
    public void draw(Graphics g, int x, int y, int transform) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        int left = (transform & 2) != 0 ? x - offsetX - width : x + offsetX;
        int top = (transform & 1) != 0 ? y - offsetY - height : y + offsetY;
        g.drawRegion(image, srcX, srcY, width, height, TRANSFORMS[transform & 3], left, top,
                Graphics.TOP | Graphics.LEFT);
    }
}
