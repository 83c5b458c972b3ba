/*
 * A row item that draws a single line of text, vertically centered in its row, or a two-line
 * divider when no text was given.
 */
package PribeNex;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends ViewItem {
    private String text;
    private int rowHeight;
    int textHeight;
    private int color;

    public TextItem(boolean selectable, int id, int position, int y, byte type) {
        super(selectable, id, position, y, type);
    }

    /**
     * 设置文本布局
     * @param text 文本内容
     * @param x 开始X坐标
     * @param rowHeight 行高
     * @param color 颜色
     */
    protected final void setTextLayout(String text, int x, int rowHeight, int color) {
        if (text != null) {
            // The text is repeated as many whole times as fit between the x margins; e.g. screen
            // 240, x 8 and text width 50 give 224/50 = 4 copies. Text wider than that space leaves
            // an empty string.
            this.text = "";
            this.textHeight = ForumUtil.font.getHeight();
			
            int textWidth = ForumUtil.font.stringWidth(text);
			int availableWidth = AppMidlet.screenWidth - (x << 1);
			int repeatCount = availableWidth / textWidth;
           
            for (int i = 0; i < repeatCount; i++) {
                this.text = new StringBuffer(String.valueOf(this.text)).append(text).toString();
            }
        } else {
            // A null text leaves this.text as it was, so a fresh item paints the divider, which is
            // 2 px tall.
            this.textHeight = 2;
        }
        this.x = x;
        this.rowHeight = rowHeight;
        this.color = color;
    }

	final void paint(int yOffset, int selectedIndex, Graphics g) {
	       // Centering offset within the row; e.g. rowHeight 20 and textHeight 14 add 3.
	       int yPos = yOffset + (this.rowHeight - this.textHeight >> 1);
       if (this.text != null) {
		   // -16777216 selects AppMidlet.textColor in place of the stored color.
		   if (this.color != -16777216) {
                g.setColor(color);
            } else {
                g.setColor(AppMidlet.textColor);
            }
            g.drawString(this.text, this.x, yPos, Graphics.TOP | Graphics.LEFT);
		
        }
        else {
            g.setColor(271688);
            g.drawLine(this.x, yPos, AppMidlet.screenWidth - this.x, yPos);
            g.setColor(2119314);
            g.drawLine(this.x, yPos + 1, AppMidlet.screenWidth - this.x, yPos + 1);
		}
	}
}
