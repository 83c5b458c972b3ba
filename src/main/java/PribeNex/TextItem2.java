/*
 * A single-line text view item sized with the shared ForumUtil font and drawn at x with its top at
 * virtualY. A selectable item draws as a highlighted link when it is the selected item and as an
 * underlined link otherwise; a non-selectable item draws as plain text. The optional colour and
 * font overrides are applied after the base colour.
 */
package PribeNex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextItem2 extends ViewItem {

	private String text;

	/**
	 * color 0xFF000000 keeps the base colour, and fontStyle and fontSize both -1 keep the current
	 * font. Style codes 1 to 7 combine bold (1), italic (2) and underline (4); size 1 is large, 2
	 * medium, and anything else small.
	 */
	int fontStyle, fontSize, color;

	TextItem2(String aText, boolean selectable, int id, int position, int y,
			ParseOptions screen) {
		super(selectable, id, position, y, ( byte ) 0x000);
		text = aText;
		// Size comes from the shared font even when applyStyle later picks a larger one.
		width = ForumUtil.font.stringWidth(aText) ;
		height = ForumUtil.font.getHeight();
	}

	final void paint(int virtualY, int selectedItem, Graphics g) {
		try {
			if (selectable) {
				g.setColor(AppMidlet.highlightColor);
				if (this.id == selectedItem) {
					g.fillRect(x, virtualY, width, height);
					g.setColor(AppMidlet.selectedTextColor);
					applyStyle(g);
					g.drawString(text, x, virtualY, Graphics.LEFT | Graphics.TOP);
				} else {
					// The underline uses the highlight colour, set before the branch.
					g.drawLine(x, virtualY + height, x + width, virtualY
							+ height);
					g.setColor(AppMidlet.linkColor);
					applyStyle(g);
					g.drawString(text, x, virtualY, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				g.setColor(AppMidlet.textColor);
				applyStyle(g);
				g.drawString(text, x, virtualY, Graphics.LEFT | Graphics.TOP);
			}
		} catch (Exception e) {
		}
	}

	private void applyStyle(Graphics g) {
		if (color != 0xFF000000) {
			g.setColor(color);
		}
		if (fontStyle != -1 || fontSize != -1) {
			int style;
			int size;
			switch (fontStyle) {
			case 1:
				style = Font.STYLE_BOLD;
				break;
			case 2:
				style = Font.STYLE_ITALIC;
				break;
			case 3:
				style = Font.STYLE_BOLD | Font.STYLE_ITALIC;
				break;
			case 4:
				style = Font.STYLE_UNDERLINED;
				break;
			case 5:
				style = Font.STYLE_BOLD | Font.STYLE_UNDERLINED;
				break;
			case 6:
				style = Font.STYLE_ITALIC | Font.STYLE_UNDERLINED;
				break;
			case 7:
				style = Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED;
				break;
			default:
				style = Font.STYLE_PLAIN;
			}
			switch (fontSize) {
			case 1:
				size = Font.SIZE_LARGE;
				break;
			case 2:
				size = Font.SIZE_MEDIUM;
				break;
			default:
				size = Font.SIZE_SMALL;
			}
			g.setFont(Font.getFont(Font.FACE_SYSTEM, style, size));
		}
	}

}
