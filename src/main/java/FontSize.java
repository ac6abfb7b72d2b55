import javax.microedition.lcdui.Font;

/**
 * The one font of the game and its measures, read by every class that draws text.
 */
public final class FontSize {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Width of one Chinese character; the layouts assume every character is this wide. */
    public static int charWidth = font.charWidth('\u4e2d');
    public static int charHeight = font.getHeight();
    public static int lineHeight = font.getHeight();
    /** Half the font height, to centre a TOP-anchored line on a y. */
    public static int yOffset = font.getHeight() / 2;
}
