package PribeNex;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images of the pages and the row layout of the current page.
 */
final class ImageStore {
    /** Downloaded images; an ImageItem's imageIndex is its 1-based place here. */
    static Vector images = new Vector();

    /** Top y (Integer) of each row of the page, and one more for its end. */
    static Vector positions = new Vector();

    /** Drawn while an image is not loaded; none means a placeholder box. */
    static Image defaultImage = null;
}
