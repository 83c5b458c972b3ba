/*
 * A focusable push button drawn with gradient frames. Its width starts at 48 and widens to fit the
 * label, its height is one font line, and paint swaps between pressed and released images
 * depending on focus. filterChildren picks the ButtonData entries that share the button's groupId.
 * PostData.populate later sends each of those as a key/value parameter, so the filter must run
 * before a request built on this button is populated.
 */
package PribeNex;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ButtonItem extends ViewItem {
    int groupId;
    Vector children;
    private String label;

    /**
     * 构造函数
     * @param id 按钮ID
     * @param position 所在行
     * @param options 选项
     */
    ButtonItem(int id, int position, int y, ParseOptions options) {
        super(true, id, position, y, (byte)2);
        // Stays -1 until set; filterChildren collects only ButtonData whose groupId equals this
        // value.
        this.groupId = -1;
        this.height = ForumUtil.font.getHeight();
        this.width = 48;
    }

    /**
     * 设置标签文本
     * @param label 标签文本
     */
    final void setLabel(String label) {
        this.label = label;
        int textWidth = ForumUtil.font.stringWidth(label);
        // Width only grows, so a shorter label set later keeps the earlier, wider width.
        if (width < textWidth) {
            width = textWidth;
        }
    }

    /**
     * 过滤子项
     * @param items 所有按钮数据项
     */
    final void filterChildren(Vector items) {
        // Each call replaces any earlier result with a fresh Vector.
        this.children = new Vector();
        
        for (int i = 0; i < items.size(); ++i) {
            if (((ButtonData) items.elementAt(i)).groupId == this.groupId) {
                this.children.addElement(items.elementAt(i));
            }
        }

    }

    /**
     * 绘制按钮
     * @param yPos Y坐标
     * @param focusedId 当前获得焦点的ID
     * @param g 图形上下文
     */
    final void paint(int yPos, int focusedId, Graphics g) {
        if (this.id == focusedId) {
            AppMidlet.drawFrame(g, this.x, yPos, this.width, this.height, 
                               AppMidlet.buttonDownImage);
            g.setColor(80737);
            g.drawRoundRect(this.x, yPos, this.width, this.height, 3, 3);
            g.setColor(AppMidlet.buttonTextColor);
        } else {
            AppMidlet.drawFrame(g, this.x, yPos, this.width, this.height, 
                               AppMidlet.buttonUpImage);
            g.setColor(AppMidlet.buttonColor);
            g.setColor(80737);
            g.drawRoundRect(this.x, yPos, this.width, this.height, 3, 3);
            g.setColor(AppMidlet.buttonActiveColor);
        }

        if (this.label != null) {
            // The label is centered on the button's midpoint and drawn 1 px below the top; e.g. x
            // 10 and width 48 give a center of 34.
            int centerX = this.x + (this.width >> 1);
            g.drawString(this.label, centerX, yPos + 1, Graphics.TOP | Graphics.HCENTER);
        }

    }
}
