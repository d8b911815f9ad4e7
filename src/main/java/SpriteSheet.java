import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A strip of square frames as tall as the image, side by side.
 */
final class SpriteSheet {

    /** Transform for each corner: 0 as is, 1 flipped, 2 mirrored, 3 turned 180 degrees. */
    private static final int[] CORNER_TRANSFORMS = new int[]{
            Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180};

    private final Image image;

    SpriteSheet(Image image) {
        this.image = image;
    }

    int frameWidth(int frame) {
        // Frames are square, so the width is the image height whatever the frame.
        return this.image.getHeight();
    }

    int frameHeight(int frame) {
        return this.image.getHeight();
    }

    void drawFrame(Graphics g, int frame, int x, int y, int corner) {
        int side = this.image.getHeight();
        // Frame n starts at x = n * side; in a 16-pixel-high strip frame 3 spans x 48 to 64.
        // corner must be 0 to 3.
        g.drawRegion(this.image, frame * side, 0, side, side, CORNER_TRANSFORMS[corner], x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
