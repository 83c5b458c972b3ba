package PribeNex;

import javax.microedition.lcdui.Graphics;

public abstract class ViewItem {
    boolean selectable;
    int position;
    int x;
    int y;
    int width;
    int height;
    int id;
    byte type;

    /**
     * The y argument is not stored.
     */
    protected ViewItem(boolean selectable, int id, int position, int y, byte itemType) {
        this.id = -1;

        try {
            this.selectable = selectable;
            this.id = id;
            this.position = position;
            this.type = itemType;
        } catch (Exception e) {
            ;
        }

    }

    /**
     * 获取控件宽度
     * @return 宽度值
     */
    int getWidth() {
        return this.width;
    }

    /**
     * 获取控件高度
     * @return 高度值
     */
    int getHeight() {
        return this.height;
    }

    /**
     * 绘制控件内容
     * @param yOffset Y坐标偏移
     * @param selectedId 选中的控件ID
     * @param g 图形上下文
     */
    abstract void paint(int yOffset, int selectedId, Graphics g);
}
