/*
 * Draws text in a fixed-width bitmap font of 6x8-pixel glyphs, taken either from a String copied
 * into textBuffer or from a zero-terminated byte array. byteText decides which source every helper
 * reads: setText clears it and setByteText sets it, so drawBytes and drawString each set their
 * text immediately before drawText. Glyphs are stacked vertically in font, one 6-pixel column per
 * style. The sequence '~' plus two digits draws a frame of smallFont in place of characters.
 */
package game;

public class TextRenderer {

    public static Sprite font;

    public static Sprite smallFont;

    public static StringBuffer textBuffer;

    public static final byte[] charCodes;

    /**
     * Vertical offsets for each character while waveEnabled is set. They are indexed by frame
     * number plus character position, so the wave moves one step each frame.
     */
    public static final byte[] waveOffsets;

    public static boolean waveEnabled;

    public static byte[] byteText;

    public static StringBuffer setText(String text) {
        textBuffer.setLength(0);
        textBuffer.append(text);
        byteText = null;
        return textBuffer;
    }

    static {
        waveEnabled = false;
        waveOffsets = new byte[]{-2, -1, 0, 1, 2, 1, 0, -1};
        textBuffer = new StringBuffer(64);
        byteText = null;
        charCodes = new byte[]{-57, -48, -35, -42, -34, -36, 36, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 46, 44, 58, 59, 33, 63, 40, 41, 60, 62, 47, 42, 45, 43, 92, 95, 39, 34};
    }

    public static void setByteText(byte[] text) {
        byteText = text;
    }

    private static char charAt(int index) {
        return byteText != null ? (char) byteText[index] : textBuffer.charAt(index);
    }

    /**
     * Glyph 0 is blank and covers spaces, control characters and characters in neither table.
     * Letters A to Z map to 1 to 26, so 'C' gives 3; table entries start at 27.
     */
    private static int glyphIndex(char ch) {
        if (byteText != null) {
            if (ch <= ' ') {
                return 0;
            } else if (ch >= 'A' && ch <= 'Z') {
                return 1 + ch - 65;
            } else {
                // A negative byte widened to char is no longer in byte range, so it is cast back
                // to byte before being compared with charCodes.
                byte code = (byte) ch;

                for (int i = 0; i < charCodes.length; ++i) {
                    if (code == charCodes[i]) {
                        return 27 + i;
                    }
                }

                return 0;
            }
        } else if (ch <= ' ') {
            return 0;
        } else if (ch >= 'A' && ch <= 'Z') {
            return 1 + ch - 65;
        } else {
            // As in the byte path, a character missing from the table draws a blank.
            int index = "ÇĞİÖŞÜ$0123456789.,:;!?()<>/*-+\\_'\"".indexOf(ch);
            return index < 0 ? 0 : 27 + index;
        }
    }

    /**
     * Byte text must contain a 0 terminator, because the loop does not check the array length.
     */
    private static int textLength() {
        if (byteText != null) {
            int length;
            for (length = 0; byteText[length] != 0; ++length) {
            }

            return length;
        } else {
            return textBuffer.length();
        }
    }

    public static void drawBytes(byte[] text, int x, int y, int style, int anchor) {
        setByteText(text);
        drawText(x, y, style, anchor);
    }

    public static void drawString(String text, int x, int y, int style, int anchor) {
        setText(text);
        drawText(x, y, style, anchor);
    }

    /**
     * The width used for alignment is 6 pixels per character and counts every character of a '~NN'
     * sequence. Example: "HI" right-aligned at x 100 starts at 88. Anchor 2 raises the text by 8
     * pixels and anchor 8 raises it by 4.
     */
    public static void drawText(int x, int y, int style, int anchor) {
        int length = textLength();
        int count = length;
        int drawY = y;
        int srcX = style * 6;
        if ((anchor & 1) != 0) {
            x -= count * 6;
        } else if ((anchor & 4) != 0) {
            x -= count * 6 / 2;
        }

        if ((anchor & 2) != 0) {
            drawY -= 8;
        } else if ((anchor & 8) != 0) {
            drawY -= 4;
        }

        int baseY = drawY;

        for (int i = 0; i < length; ++i) {
            if (waveEnabled) {
                // Parsed as (frameCounter + i) & 7.
                drawY = baseY + waveOffsets[GameCanvas.frameCounter + i & 7];
            }

            char ch = charAt(i);
            // "~NN" embeds icon NN from the small font
            if (ch == '~') {
                ++i;
                // Two ASCII digits give the icon number, so "~07" selects frame 7. Anchor 2 at
                // drawY + 8 sets the icon's bottom edge on the text's bottom edge.
                int icon = (charAt(i) - 48) * 10 + (charAt(i + 1) - 48);
                ScriptVm.graphics.setClip(0, 0, 128, 128);
                smallFont.drawFlipped(icon, x, drawY + 8, false, 2);
                x += smallFont.frameData[icon][2];
                ++i;
            } else {
                int glyph = glyphIndex(ch);
                if (glyph > 0) {
                    // Row glyph-1 of the font strip, in the column for this style; for example,
                    // style 1 reads from x 6.
                    font.drawRegion(x, drawY, srcX, 8 * (glyph - 1), 6, 8);
                }

                x += 6;
            }
        }

        ScriptVm.graphics.setClip(0, 0, 128, 128);
    }
}
