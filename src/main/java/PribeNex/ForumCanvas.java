/*
 * A full-screen canvas that drives the UI from one background loop. Key and touch events only
 * store a key code. The loop thread hands that code to AppMidlet.screen, then updates and repaints
 * the screen about every 50 ms. Touches become soft-key codes when they land in the bottom
 * corners, and painting is delegated to the current screen.
 */
package PribeNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ForumCanvas extends Canvas implements Runnable {
	/**
	 * A single pending-key slot shared by the event thread and the loop. 0 means no key, and a
	 * second press before the next tick replaces the first.
	 */
	private volatile int pendingKey;

	public ForumCanvas() {
		this.setFullScreenMode(true);
		ParseOptions.touchSupported = this.hasPointerEvents();
		new StringBuffer("==== is Support Touch = ").append(ParseOptions.touchSupported)
				.toString();
		AppMidlet.display.setCurrent(this);
		// The running flag stops a second canvas from starting another loop thread.
		if (!AppMidlet.running) {
			AppMidlet.running = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		while (AppMidlet.running) {
			try {
				int key = this.pendingKey;
				// A key waits here while no screen is set and is delivered once one is.
				if (key != 0 && AppMidlet.screen != null) {
					this.pendingKey = 0;
					AppMidlet.screen.handleKey(key);
				}

				if (AppMidlet.screen != null) {
					AppMidlet.screen.update();
					AppMidlet.screen.repaint();
					ParseOptions.frameCount++;
				}

				Thread.sleep(50);
			} catch (Exception e) {
				// Any exception is printed and the loop carries on with the next tick.
				e.printStackTrace();
			}
		}

	}

	public final void keyPressed(int keyCode) {
		this.pendingKey = keyCode;
	}

    protected final void pointerPressed(int x, int y) {
        int key = this.hitButton(x, y);
        if (key == -100) {
            return; 
        }
        this.pendingKey = key;
    }

    protected final void pointerReleased(int x, int y) {
        int keyCode = this.hitButton(x, y);
        if (keyCode == -100) {
            return;  
        }
        this.keyReleased(keyCode);
    }
	private int hitButton(int x, int y) {
		int btnWidth = 24;
		int screenHeight = ParseOptions.screenHeight;
		int screenWidth = ParseOptions.screenWidth;
		int menuBarHeight = ParseOptions.bottomBarHeight;
		int btnHeight = menuBarHeight;
		int result = -100;
        // Hit boxes are squares in the bottom corners, as tall as the bottom bar. E.g. on a
        // 240x320 screen with a 30 px bar, the left box accepts x 1..23 and y 291..319. -100 means
        // nothing was hit.
        if (inRect(x, y, 0, screenHeight - btnHeight, btnWidth, btnHeight)) {
            result = AppMidlet.softKeyLeft;
        } else if (inRect(x, y, screenWidth - btnWidth, screenHeight - btnHeight, btnWidth, btnHeight)) {
            result = AppMidlet.softKeyRight;
        }

		return result;
	}

    private static boolean inRect(int touchX, int touchY, int btnX, int btnY, int btnWidth, int btnHeight) {
        if (touchX > btnX && touchX < btnX + 24 && touchY > btnY && touchY < btnY + btnHeight) {
            return true;
        }
		return false;
	}

	public final void paint(Graphics g) {
		AppMidlet.screen.paint(g);
	}
}
