/*
 * An image view item that takes its picture from ImageStore, aligns it horizontally on screen and
 * vertically within its row slot, and draws a focus highlight when selectable.
 */
package PribeNex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageItem extends ViewItem {
    int imageIndex;
    int alignX;
    int alignY;

    ImageItem(boolean selectable, int id, int position, int y) {
        super(selectable, id, position, y, (byte)5);
    }

    final void paint(int yPos, int activeId, Graphics g) {
        Image image = null;
        // imageIndex is 1-based
        if (this.imageIndex > 0 && this.imageIndex <= ImageStore.images.size()) {
            image = (Image) ImageStore.images.elementAt(this.imageIndex - 1);
        } else {
            // An index of 0 or one past the end falls back to ImageStore.defaultImage.
            image = ImageStore.defaultImage;
        }

        // Subtraction binds before >>, so alignX 2 centers the image; e.g. (240-40)>>1 gives 100.
        // Case 3 right-aligns with an 8 px margin, and any other value keeps the current x.
        switch (this.alignX) {
            case 2:
                this.x = AppMidlet.screenWidth - this.width >> 1;
                break;
            case 3:
                this.x = AppMidlet.screenWidth - this.width - 8;
        }

        int slotHeight = this.height;
        // The slot height is the gap to the next row position; the last row uses the item's own
        // height instead.
        if (this.position < ImageStore.positions.size() - 1) {
            Integer nextPos = (Integer) ImageStore.positions.elementAt(this.position + 1);
            Integer currentPos = (Integer) ImageStore.positions.elementAt(this.position);

            slotHeight = nextPos.intValue() - currentPos.intValue();
        }

        switch (this.alignY) {
            case 2:
                int PIC_PADDING = 2;
                // Centers the image within the slot minus 2 px; e.g. slot 50 and height 40 add 4.
                // Case 3 aligns the image to the bottom.
                yPos += slotHeight - this.height - PIC_PADDING >> 1;
                break;
            case 3:
                yPos += slotHeight - this.height;
                break;
            default:
                break;
        }

        if (this.selectable) {
            g.setColor(AppMidlet.highlightColor);
            if (this.id == activeId) {
                // A focused item gets a filled box 1 px larger on each side, drawn before the
                // image so it shows as a border. Other items get an underline 1 px below.
                g.fillRect(this.x - 1, yPos - 1, this.width + 2, this.height + 2);
            } else {
                g.drawLine(this.x, yPos + this.height + 1, this.x + this.width, yPos + this.height + 1);
            }
        }

        if (image != null) {
            g.drawImage(image, this.x, yPos, Graphics.TOP | Graphics.LEFT);
        } else {
            // With no image available, a 40x40 outline marks the spot instead.
            g.drawRect(this.x, yPos, 40, 40);
        }

    }
}
