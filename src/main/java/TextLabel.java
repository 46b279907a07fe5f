/*
 * Renders a single line of text in one of two bitmap fonts. setText resolves each character to a
 * glyph in one of five character-set strips for the style. It stores the strip and position in
 * glyphIndices and sums the pixel width. draw then walks those indices and clips each glyph's cell
 * out of its strip image. Glyph strips load lazily, once per style, and stay cached in the static
 * glyphImages shared by every label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel {

    /**
     * Each string lists characters in the order their glyphs appear in the matching strip image. A
     * character found in several strings resolves to the first.
     */
    private static final String[][] charSets = {
        {"ABCDEFGHIJKLMNOPQRSTUVWXYZ",
         "abcdefghijklmnopqrstuvwxyz",
         "1234567890(),.-!?;",
         "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ",
         "абвгдежзийклмнопрстуфхцчшщъыьэюя"},
        {"АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ",
         "абвгдеёжзийклмнопрстуфхцчшщъыьэюя",
         "0123456789.,!?:;/\"()+-*#@",
         "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
         "abcdefghijklmnopqrstuvwxyz"}};

    /**
     * Filled on first use of a style and kept afterwards.
     */
    private static Image[][] glyphImages = {
        {null, null, null, null, null},
        {null, null, null, null, null}};

    /**
     * Two values per strip, passed as the first two arguments of MainCanvas.loadImage.
     */
    private static int[][] glyphSheetOffsets = {
        {0xa2aa, 0x09ac,
         0xac56, 0x069f,
         0xb2f5, 0x04f9,
         0xb7ee, 0x0c88,
         0xc476, 0x08bd},
        {0xcd33, 0x0171,
         0xcea4, 0x014b,
         0xcfef, 0x011e,
         0xd10d, 0x012e,
         0xd23b, 0x0120}};

    /**
     * Extra pixels between glyphs. The value is negative for style 0, so its glyphs overlap by two
     * pixels.
     */
    public static final int[] letterSpacing = {-2, 1};
    public static final int[] spaceWidths   = {7, 5};
    public static final int[] lineHeights   = {32, 14};

    /**
     * Cumulative left edges: glyph i spans glyphX[i] to glyphX[i + 1]. Each row therefore has one
     * entry more than its string has characters.
     */
    private static final short[][][] glyphX = {
        // Style 0 - large bitmap font
        {{0, 15, 29, 43, 56, 69, 82, 96, 113, 124, 135, 151,
          163, 181, 198, 211, 225, 238, 253, 265, 278, 292,
          306, 324, 337, 351, 364},
         {0, 11, 22, 32, 44, 55, 66, 78, 91, 101, 111, 123,
          132, 148, 160, 171, 183, 195, 207, 218, 228, 240,
          252, 268, 280, 293, 305},
         {0, 10, 23, 35, 49, 61, 73, 85, 97, 110, 122, 133,
          144, 152, 160, 170, 178, 189, 197},
         {0, 15, 28, 41, 54, 67, 80, 101, 114, 128, 142, 158,
          174, 192, 209, 222, 239, 253, 266, 286, 300, 315,
          329, 343, 356, 374, 391, 407, 424, 437, 451, 470,
          483},
         {0, 11, 22, 33, 44, 55, 66, 82, 93, 105, 118, 130,
          142, 156, 169, 180, 192, 204, 215, 231, 244, 259,
          271, 284, 296, 311, 327, 340, 355, 366, 377, 392,
          404}},
        // Style 1 - small bitmap font
        {{0, 8, 15, 22, 28, 37, 43, 49, 61, 68, 75, 82, 89,
          97, 107, 115, 123, 131, 138, 145, 151, 158, 168,
          175, 184, 192, 204, 217, 226, 235, 242, 249, 262,
          270},
         {0, 6, 13, 19, 24, 32, 38, 44, 54, 59, 65, 71, 77,
          84, 92, 99, 106, 113, 120, 125, 131, 137, 147,
          153, 161, 167, 177, 188, 196, 204, 210, 215, 225,
          231},
         {0, 7, 13, 20, 27, 34, 41, 48, 55, 62, 69, 71, 73,
          75, 81, 83, 85, 90, 94, 98, 102, 109, 113, 119,
          127, 136},
         {0, 8, 15, 22, 30, 36, 41, 48, 56, 60, 65, 72, 78,
          88, 95, 103, 110, 118, 126, 133, 139, 146, 153,
          164, 171, 177, 183},
         {0, 6, 13, 18, 25, 31, 36, 43, 50, 52, 55, 61, 63,
          73, 80, 87, 94, 101, 105, 110, 115, 122, 128, 138,
          144, 150, 155}}};

    private String  text;
    /**
     * One entry per character: -1 for a space or an unknown character. Otherwise the position in
     * its strip, with the strip number in bits 24 and up.
     */
    private int[]   glyphIndices;
    /**
     * Sum of the glyph widths plus the spacing between glyphs, without trailing spacing.
     */
    private int     textWidth;
    public  int     style;

    public TextLabel(String str, int style)
    {
        setText(str, style);
    }

    private static void loadGlyphImages(int set)
    {
        for (int i = 0; i < charSets[set].length; i++)
        {
            if (glyphImages[set][i] == null)
            {
                System.out.println("loadFONTImage");
                glyphImages[set][i] = MainCanvas.loadImage(
                    glyphSheetOffsets[set][i << 1],
                    glyphSheetOffsets[set][(i << 1) + 1],
                    0);
            }
        }
    }

    public static final int lineHeightOf(int style)
    {
        return lineHeights[style];
    }

    public final int getLineHeight()
    {
        return lineHeights[style];
    }

    public final int getWidth()
    {
        return textWidth;
    }

    public final String toString()
    {
        return text;
    }

    public final void clear()
    {
        text          = null;
        glyphIndices  = null;
    }

    private void setText(String str, int style)
    {
        // Clears first, so a null string leaves the label empty and draw does nothing.
        clear();
        if (str == null)
            return;
        int s = this.style = style;
        loadGlyphImages(s);
        text          = str;
        int spacing   = letterSpacing[s];
        glyphIndices  = new int[text.length()];
        // Starting at -spacing means n glyphs add only n - 1 gaps. In style 0, AB gives 2 - 2 + 15
        // - 2 + 14 = 27.
        textWidth     = -spacing;
        for (int idx = 0; idx < glyphIndices.length; idx++)
        {
            textWidth += spacing;
            char ch;
            if ((ch = text.charAt(idx)) == ' ')
            {
                glyphIndices[idx] = -1;
                textWidth        += spaceWidths[s];
            }
            else
            {
                int set;
                for (set = 0; set < charSets[s].length; set++)
                {
                    if ((glyphIndices[idx] = charSets[s][set].indexOf(ch)) >= 0)
                        break;
                }
                // A character found in no strip takes the width of a space.
                if (glyphIndices[idx] < 0)
                {
                    glyphIndices[idx] = -1;
                    textWidth        += spaceWidths[s];
                }
                else
                {
                    textWidth        += glyphX[s][set][glyphIndices[idx] + 1]
                                      - glyphX[s][set][glyphIndices[idx]];
                    // The strip number is packed above the position so that draw needs only one
                    // int per character.
                    glyphIndices[idx] |= set << 24;
                }
            }
        }
    }

    /**
     * Anchor bits follow MIDP Graphics. TOP moves the baseline down one line height, because glyphs
     * are drawn bottom-anchored at cursorY. HCENTER shifts left by half the width, and RIGHT by all
     * of it. A 27-pixel label centred at x = 120 starts at 107.
     */
    public final void draw(Graphics g, int x, int y, int anchor)
    {
        if (text == null)
            return;
        // The incoming clip is first limited to the 240x320 screen. That result is what gets
        // restored at the end, since each glyph replaces the clip.
        g.clipRect(0, 0, 240, 320);

        int savedClipX = g.getClipX();      // save clip for outside
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        int     cursorX = x;
        int     cursorY = y;
        int     s       = style;
        int     h       = lineHeights[s];
        int     spacing = letterSpacing[s];
        if ((anchor & Graphics.TOP) != 0)
            cursorY += h;
        if ((anchor & Graphics.HCENTER) != 0)
            cursorX -= textWidth >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            cursorX -= textWidth;

        int px = 0;

        for (int idx = 0; idx < glyphIndices.length; idx++)
        {
            if (glyphIndices[idx] < 0)
            {
                cursorX += spaceWidths[s] + spacing;
                continue;
            }
            int     set = (glyphIndices[idx] & 0x0fff0000) >> 24;
            Image   img = glyphImages[s][set];
            px          = glyphX[s][set][glyphIndices[idx] & 0xffff];
            int w       = glyphX[s][set][(glyphIndices[idx] & 0xffff) + 1] - px;
            // Each glyph's cell spans from h pixels above cursorY down to cursorY. The strip is
            // shifted left by px and drawn BOTTOM | LEFT so that only this glyph shows.
            g.setClip(cursorX, cursorY - h, w, h);      // Clip to the glyph cell.
            // A missing strip image still advances the cursor, which leaves a gap.
            if (img != null)
            {
                g.drawImage(img, cursorX - px, cursorY, Graphics.BOTTOM | Graphics.LEFT);
            }
            cursorX += w + spacing;
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);      // Restore the saved clip.
    }

    /**
     * Width of one character including the letter spacing, so summing it over a string gives one
     * spacing more than getWidth. In style 0, A gives 15 - 2 = 13 and a space gives 7 - 2 = 5.
     */
    public static final int charWidth(char ch, int style)
    {
        if (ch != ' ')
        {
            int set;
            for (set = 0; set < charSets[style].length; set++)
            {
                int i;
                if ((i = charSets[style][set].indexOf(ch)) >= 0)
                    return    glyphX[style][set][i + 1]
                            - glyphX[style][set][i] + letterSpacing[style];
            }
        }
        // Spaces and characters found in no strip share the space width.
        return spaceWidths[style] + letterSpacing[style];
    }
}
