/*
 * Shared constants for the classes that implement this interface: a small system font with its
 * measured line height and wide-glyph width, color tables, and layout numbers, some of them
 * derived from the font height.
 */
import javax.microedition.lcdui.Font;

interface UiMetrics {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int fontHeight = font.getHeight();
    int wideCharWidth = font.stringWidth("\u5bbd");
    int[] indexTable = new int[]{7, 0, 0, 5, 4, 3, 2, 4, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 6, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 6, 7, 7, 0, 1, 3, 3, 3, 3, 2, 1, 1, 2, 4, 7, 5, 2};
    int[] palette1 = new int[]{15162481, 3661298, 16768274};
    int[] palette2 = new int[]{12237498, 9887672, 9299967, 14597887, 16768274};
    int[] colorPalette = new int[]{16777215, 295467, 821990, 5977195, 15162481};
    /**
     * Grows with the font: a 12-pixel font gives 222.
     */
    int panelHeight = 210 + fontHeight;
    short[] widthsLeft = new short[]{310, 290, 310};
    short[] angleStarts = new short[]{135, 165, 195};
    short[] arcHeights = new short[]{30, 50, 30};
    short[] angleSteps = new short[]{135, 165, 195};
    int[] rowYs = new int[]{116, 150, 180, 210, 244};
    int[] rowWidths = new int[]{170, 190, 190, 190, 170};
    int tripleFontHeight = 3 * fontHeight;
    int paddedHeight = 3 * fontHeight + 14;
    /**
     * 360 minus one text line; a 12-pixel font gives 348.
     */
    int remainderY = 360 - fontHeight;
    /**
     * Border thickness of edge styles 0..3: styles 0 and 3 draw lines 0..6, styles 1 and 2 lines
     * 0..2.
     */
    short[] sizes = new short[]{7, 3, 3, 7};
    short[] frameDelays = new short[]{7, 3, 3, 7, 3};
}
