import javax.microedition.lcdui.Font;

interface UiMetrics {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int fontHeight = font.getHeight();
    /**
     * Width of one wide glyph in the small system font, measured once so layout can size text
     * without per-frame calls.
     */
    int wideCharWidth = font.stringWidth("\u5bbd");
    int[] indexTable = new int[]{7, 0, 0, 5, 4, 3, 2, 4, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 6, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 6, 7, 7, 0, 1, 3, 3, 3, 3, 2, 1, 1, 2, 4, 7, 5, 2};
    int[] palette1 = buildPalette1();
    int[] palette2 = buildPalette2();
    int[] colorPalette = new int[]{16777215, 295467, 821990, 5977195, 15162481};
    /**
     * Panel height grows with the font: a 14-pixel font gives 224.
     */
    int panelHeight = 210 + fontHeight;
    short[] widthsLeft = new short[]{(short) 310, (short) 290, (short) 310};
    short[] angleStarts = new short[]{(short) 135, (short) 165, (short) 195};
    short[] arcHeights = new short[]{(short) 30, (short) 50, (short) 30};
    short[] angleSteps = new short[]{(short) 135, (short) 165, (short) 195};
    int[] rowYs = new int[]{116, 150, 180, 210, 244};
    int[] rowWidths = new int[]{170, 190, 190, 190, 170};
    /**
     * The spare arrays inside these builders are never returned; only the final array or value
     * reaches the constant.
     */
    int tripleFontHeight = buildTripleFontHeight();
    /**
     * Three text lines plus 14 pixels of padding: a 14-pixel font gives 56.
     */
    int paddedHeight = 3 * fontHeight + 14;
    /**
     * Space left above one text line on a 360-pixel-tall layout: a 14-pixel font gives 346.
     */
    int remainderY = 360 - fontHeight;
    /**
     * Border thickness of edge styles 0..3: styles 0 and 3 draw lines 0..6, styles 1 and 2 lines
     * 0..2.
     */
    short[] sizes = new short[]{7, 3, 3, 7};
    short[] frameDelays = new short[]{(short) 7, (short) 3, (short) 3, (short) 7, (short) 3};

    /**
     * Only the last returned array becomes palette1; the offsets table is built and discarded.
     */
    static int[] buildPalette1() {
        long[] offsets = new long[]{0L, 1169L, 1586L, 2139L, 2562L, 5377L, 10038L, 10875L, 11147L, 11538L, 11896L, 11952L, 12122L,
                12502L, 12826L, 13178L, 13427L, 13595L, 13764L, 13791L, 14016L, 14301L, 14380L, 14407L, 14736L, 15095L,
                15224L, 15251L, 15354L, 15423L, 15692L, 15980L, 16149L, 16284L, 16419L, 16594L, 16825L, 16960L, 17095L,
                17230L, 17429L, 17564L, 17612L, 17661L, 17918L, 18045L, 18072L, 18297L, 23033L, 24247L, 25312L, 25625L,
                26033L, 26289L, 26593L, 26977L, 27342L, 27534L, 27974L, 28166L, 28755L, 29240L, 29496L, 29901L, 32158L,
                32627L, 33040L, 33517L, 33773L, 34290L, 34687L, 35012L, 35316L, 35508L, 35715L, 36858L, 37991L, 39081L,
                41145L, 45806L, 45881L, 45956L, 46111L, 46138L, 46165L, 46262L, 46359L, 46456L};
        int[] spareColors = new int[]{5773338, 9299967, 295467};
        return new int[]{15162481, 3661298, 16768274};
    }

    static int[] buildPalette2() {
        int[] spareColors = new int[]{16728507, 7583439, 9887672};
        return new int[]{12237498, 9887672, 9299967, 14597887, 16768274};
    }

    static int buildTripleFontHeight() {
        int[] spareXs = new int[]{130, 105, 155, 130, 130};
        int[] spareYs = new int[]{170, 170, 170, 145, 195};
        return 3 * fontHeight;
    }
}
