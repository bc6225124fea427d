package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text drawn in one of the phone's fonts. */
public final class FontAdapter {
    private final Font font;

    public FontAdapter(Font font) {
        this.font = font;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public final int charWidth(char ch) {
        return font.charWidth(ch);
    }

    /** Extra room a line keeps at its end; the phone's fonts need none. */
    public final int getSpacing() {
        return 0;
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }
}
