/*
 * Single-line input item drawn on the canvas. It keeps a caption, the stored value and the text
 * actually shown, and maps its input-mode code to a MIDP TextField constraint. setText derives the
 * shown text from the value; in password mode it stores an MD5 hex of the value and shows stars
 * instead. paint draws the box in one of three looks, depending on whether the item has focus and
 * is selected.
 */
package PribeNex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

final class InputField extends ViewItem
{
    String caption;
    String value;
    String maskedText;
    int maxChars;
    int selectionIndex = -1;

    boolean selected;
    private int inputMode = 0;
    int style = 0;

    InputField(int inputId, int position, int y, byte type, int maxChars, int inputMode, int style, ParseOptions screen)
    {
        super(true, inputId, position, y, type);

        // The height is one line from the parser's lineHeight; getHeight reports two extra pixels.
        super.height = screen.lineHeight;
        this.selected = false;

        this.maxChars = maxChars;
        this.inputMode = inputMode;
        this.style = style;
    }

    /**
     * Codes 1-7 map to TextField constraints; 0 and any other code give 0, which is TextField.ANY.
     */
    final int getInputConstraint()
    {
        int constraint = 0;

        switch (this.inputMode)
        {
            case 1:
                constraint = TextField.NUMERIC;
                break;

            case 2:
                constraint = TextField.PASSWORD;
                break;
            case 7:
                constraint = TextField.UNEDITABLE;
                break;
            case 3:
                constraint = TextField.DECIMAL;
                break;

            case 4:
                constraint = TextField.PHONENUMBER;
                break;

            case 5:
                constraint = TextField.EMAILADDR;
                break;

            case 6:
                constraint = TextField.URL;
        }

        return constraint;
    }

    final void setText(String val)
    {
        this.value = val;
        // Computed by ForumUtil.lastLine from the plain value and the width minus 4, before any
        // hashing, so the star count below follows the typed text rather than the 32-character
        // digest.
        this.maskedText = ForumUtil.lastLine(this.value, this.width - 4);
        if (getInputConstraint() == TextField.PASSWORD)
        {
            // value is replaced by the MD5 hex of the text's bytes.
            this.value = DigestHasher.hexDigest(this.value.getBytes());
            int len = this.maskedText.length();
            this.maskedText = "";
            for (int i = 0; i < len; i++)
            {
                this.maskedText += "*";
            }
        }
    }

    final int getWidth()
    {
        return this.width;
    }

    final int getHeight()
    {
        return this.height + 2;
    }

    /**
     * y is the on-screen row passed in by the caller, not the stored position. The item counts as
     * focused when its id equals focusedId, and the string is drawn in the last color set by
     * whichever branch ran.
     */
    final void paint(int y, int focusedId, Graphics g)
    {
        if (super.id == focusedId)
        {
            if (this.selected)
            {
                g.setColor(16777215);
                g.fillRect(super.x, y, super.width, super.height);
                g.setColor(AppMidlet.lineColor);
                g.drawRect(super.x, y, super.width - 1, super.height - 1);
                g.setColor(167930);
                g.drawRect(super.x + 1, y + 1, super.width - 3,
                           super.height - 3);
                g.setColor(AppMidlet.activeBorderColor);
            }
            else
            {
                g.setColor(AppMidlet.selectedAlpha);
                g.fillRect(super.x, y, super.width, super.height);
                g.setColor(AppMidlet.lineColor);
                g.drawRect(super.x, y, super.width - 1, super.height - 1);
                g.setColor(167930);
                g.drawRect(super.x + 1, y + 1, super.width - 3,
                           super.height - 3);
                g.setColor(AppMidlet.activeBorderColor);
            }
        }
        else
        {
            g.setColor(AppMidlet.backgroundColor);
            g.fillRect(super.x, y, super.width, super.height);
            g.setColor(AppMidlet.dimColor);
            g.drawRect(super.x, y, super.width - 1, super.height - 1);
            g.setColor(AppMidlet.disabledColor);
        }

        if (maskedText != null)
        {
            g.drawString(maskedText, super.x + 3, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
