/*
 * Public entry point that wraps the static AppMidlet. Constructing it creates the AppMidlet once,
 * guarded by AppMidlet.initialized, then fills the color palette and gradient images. The instance
 * methods forward forum, ranking, score, payment and upload calls to AppMidlet statics. Because
 * instance is static and AppMidlet.initialized stays set, later constructions reuse the first
 * AppMidlet but still rerun initColors. Most navigation calls do nothing until instance exists,
 * while the payment and upload calls forward without that check.
 */
package PribeNex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PribeNex_2 {
	protected static AppMidlet instance = null;
	/**
	 * Slot ids for setCustomImage and releaseCustomImage; CI_TOTAL equals the count of the three
	 * slots before it.
	 */
	public static final int CI_BACKGROUND = 0;
	public static final int CI_UP_TICK = 1;
	public static final int CI_DOWN_TICK = 2;
	public static final int CI_TOTAL = 3;

    public PribeNex_2(MIDlet midlet,
                     Display display, 
                     Displayable parentScreen,
                     int gameId, 
                     int channelId,
                     int width, 
                     int height, 
                     int agentId, 
                     int agentType,
                     String agentKey) {
        // Only the first construction builds the AppMidlet; later constructions do not pass their
        // display and size arguments on.
        if (!AppMidlet.initialized) {
            instance = new AppMidlet(midlet, 
                                     display, 
                                     parentScreen, 
                                     gameId, 
                                     channelId, 
                                     width, 
                                     height);
        }
        this.initColors();
        AppMidlet.initialized = true;
        // Agent settings are overwritten on every construction, just as setAgent does.
        AppMidlet.agentId = agentId;
        AppMidlet.agentType = agentType;
        AppMidlet.agentKey = agentKey;
    }

    public PribeNex_2(MIDlet midlet, 
                     Display display, 
                     Displayable parentScreen, 
                     int gameId, 
                     int channelId, 
                     int width, 
                     int height) {
        if (!AppMidlet.initialized) {
            instance = new AppMidlet(midlet, 
                                     display, 
                                     parentScreen, 
                                     gameId, 
                                     channelId, 
                                     width, 
                                     height);
        }
        this.initColors();
        AppMidlet.initialized = true;
    }

	/**
	 * Fills the static AppMidlet palette and the gradient images.
	 */
	private void initColors() {
		// Each construction rewrites the shared palette held in AppMidlet's static fields, which
		// all screens read.
		AppMidlet.textColor = 8829414;
		AppMidlet.accentColor = 3702457;
		AppMidlet.backgroundColor = 16777215;
		AppMidlet.panelColor = 12706301;
		AppMidlet.dividerColor = 1397123;
		AppMidlet.tabBgColor = 1991325;
		AppMidlet.tabBorderColor = 731458;
		AppMidlet.tabTextColor = 8829158;
		AppMidlet.tabActiveColor = 16777215;
		AppMidlet.headerColor = 8829414;
		AppMidlet.buttonColor = 4760831;
		AppMidlet.buttonActiveColor = 9295103;
		AppMidlet.buttonTextColor = 16777215;
		AppMidlet.listColor = 1782338;
		AppMidlet.frameColor = 865624;
		AppMidlet.frameLightColor = 16213002;
		AppMidlet.frameDarkColor = 11719149;
		AppMidlet.frameHighColor = 7918079;
		AppMidlet.pressColor = 1397123;
		AppMidlet.pressBorderColor = 1397123;
		// Proxy use is reset to off on every construction, so setHttpProxy(true) must be called
		// after constructing to enable it.
		this.setHttpProxy(false);
		// lineHeight is one font line plus 2 px and sizes the button and menu gradients. The
		// method reads ForumUtil.font and AppMidlet's screen size, so these must already hold
		// usable values.
		int lineHeight = ForumUtil.font.getHeight() + 2;
		AppMidlet.stripImage = ForumUtil.gradientColors(12, 3164256, 1650754);
		AppMidlet.panelImage = ForumUtil.gradientColors(AppMidlet.screenWidth / 4, 2311520, 7709902);
		ForumUtil.gradientColors(30, 666954, 1462661);
		// The focus gradient is capped at 16 px. A 14 px font gives lineHeight 16 and a focus
		// height of 14; a 20 px font gives lineHeight 22, which is capped to 16.
		int scrollHeight = lineHeight > 18 ? 16 : lineHeight - 2;
		AppMidlet.focusImage = ForumUtil.gradientColors(scrollHeight, 2915263, 1264507);
		AppMidlet.buttonDownImage = ForumUtil.gradientColors(lineHeight, 3318527, 1133951);
		AppMidlet.buttonUpImage = ForumUtil.gradientColors(lineHeight, 42492, 92087);
		AppMidlet.menuImage = ForumUtil.gradientColors(lineHeight + 4, 1208241, 731974);
		try {
			// The background covers the area between the title bar and the bottom bar; e.g. a 320
			// px screen with 30 px bars gives y 30 and height 260. If loading fails, the exception
			// is swallowed and no background slot is set.
			Image background = Image.createImage("/PribeNex/background.png");
			this.setCustomImage(background, 0, this.getTitleHeight(), AppMidlet.screenWidth, AppMidlet.screenHeight - this.getMenuBarHeight() - this.getTitleHeight(), CI_BACKGROUND);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Identical to initForum; both open the forum only once an AppMidlet exists.
	 */
	public void enterForum() {
		if(instance != null) {
			AppMidlet.openForum();
		}
	}

	public void getRankData(InfoListener listener) {
		if(instance != null) {
			AppMidlet.fetchRankData(listener);
		}		
	}

	public void enterScorePage() {
		if(instance != null) {
			AppMidlet.showScorePage();
		}		
	}

	public boolean isInForumBBS() {
		return ParseOptions.inForumBBS;
	}

	/**
	 * Exceptions are printed and swallowed, so the method returns normally either way.
	 */
	public void payByGoldBeans(String gTaocan, String orderId, int price, int count, InfoListener listener) {
		try {
			AppMidlet.payWithGoldBeans(gTaocan, orderId, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null before any AppMidlet exists. Otherwise it returns a two-slot array holding
	 * respCode and msg from payResult when respCode is present; msg must be present as well in
	 * that case.
	 */
	public String[] getPayInfo() {
		if(instance == null) {
			return null;
		}
		String[] info = new String[2];
		if(AppMidlet.payResult != null && AppMidlet.payResult.get("respCode") != null) {
			info[0] = AppMidlet.payResult.get("respCode").toString();
			info[1] = AppMidlet.payResult.get("msg").toString();
		}
		else {
			// With no payResult code, a set resultReady yields two empty strings once and is then
			// cleared, so the next call gets two nulls. AppMidlet.screen must be non-null on this
			// path.
			if(!AppMidlet.screen.resultReady) {
				return info;
			}
			info[0] = new String("");
			info[1] = new String("");
			AppMidlet.screen.resultReady = false;
		}
		return info;
	}

	public void payByQb(String gTaocan, String orderInfo, InfoListener listener) {
		try {
			AppMidlet.payWithQb(gTaocan, orderInfo, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Returns AppMidlet's result directly, with no instance check.
	 */
	public boolean uploadUserData(String userId, String gameKey, String name, String content, InfoListener listener) {
		return AppMidlet.uploadUserData(userId, gameKey, name, content, listener);
	}

	public void releaseCustomImage(int imageId) {
		AppMidlet.releaseCustomImage(imageId);
	}

	public void setCustomImage(Image image, int x, int y, int width, int height, int imageId) {
		AppMidlet.setCustomImage(image, x, y, width, height, imageId);
	}

	/**
	 * Writes the static SendQueue.proxyEnabled; each construction resets it to false through
	 * initColors.
	 */
	public void setHttpProxy(boolean enabled) {
		SendQueue.proxyEnabled = enabled;
	}

	public int getTitleHeight() {
		return ParseOptions.titleBarHeight;
	}

	/**
	 * The same bottom bar height sizes ForumCanvas's soft-key touch boxes.
	 */
	public int getMenuBarHeight() {
		return ParseOptions.bottomBarHeight;
	}

	public void initForum() {
		if(instance != null) {
			AppMidlet.openForum();
		}		
	}

	public void initTop(int type, int page, InfoListener listener) {
		if(instance != null) {
			AppMidlet.loadTop(type, page, listener);
		}
	}

	public void viewScore(int type, int page) {
		if(instance != null) {
			AppMidlet.showScore(type, page);
		}
	}

	/**
	 * Static, so agent settings can be changed without creating a new instance.
	 */
	public static void setAgent(int agentId, int agentType, String agentKey) {
		AppMidlet.agentId = agentId;
		AppMidlet.agentType = agentType;
		AppMidlet.agentKey = agentKey;
	}

	public void QBPay(String gTaocan, String orderInfo, int price, int count, InfoListener listener) {
		try {
			AppMidlet.qbPay(gTaocan, orderInfo, price, count, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static and unchecked: it forwards even before any AppMidlet exists.
	 */
	public static boolean uploadScoreGate(String userId, String gameKey, String name, String content, int gate, int score, InfoListener listener) {
		return AppMidlet.uploadScore(userId, gameKey, name, content, gate, score, listener);
	}
}
