/*
 * Holds the program's shared state in static fields and offers static entry points that each start
 * one page, upload or payment. The constructor copies the MIDlet, display, ids and screen size
 * into the statics, loads the record cache and makes sure the three caches exist. The entry points
 * read screenWidth, screenHeight and display, and only the constructor sets them. Each entry point
 * builds a new ParseOptions, sets that class's static page mode (and the listener where one is
 * passed), starts the request, clears busy and in most cases installs a new ForumCanvas. A
 * separate per-id tile registry lets setCustomImage pin an image to the background, title-bar or
 * bottom-bar region, and paintTiles draws that image within the region's clip.
 */
package PribeNex;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 全局状态管理.
 * 静态字段保存 MIDlet 引用, 显示引用和全局配置.
 * 提供页面打开和绘制工具方法.
 */
public final class AppMidlet
{
    /**
     * MIDlet 的显示引用.
     */
    protected static Display display;

    /**
     * 当前页面的解析器.
     */
    protected static ParseOptions screen;

    /**
     * Canvas 视图.
     */
    protected static ForumCanvas currentView;

    /** 屏幕宽度, 单位为像素. */
    protected static int screenWidth;

    /** 屏幕高度, 单位为像素. */
    protected static int screenHeight;

    /** MIDlet 实例的引用. */
    protected static MIDlet midlet;

    /**
     * Displayable handed to the constructor; no method shown here changes it afterwards.
     */
    protected static Displayable currentDisplayable = null;

    protected static boolean repaintPending = false;
    protected static int pageIndex = 0;
    protected static int scrollOffset = 0;
    protected static String statusText = "";
    protected static int gameId;
    protected static int channelId;
    protected static boolean busy = false;
    protected static int selectedIndex = 0;

    protected static int borderAlpha = 255;
    protected static int borderColor = 16777215;
    protected static int fillAlpha = 255;
    protected static int linkAlpha = 255;
    protected static int textAlpha = 255;
    protected static int highlightColor = 16777215;

    protected static int shadowAlpha = 255;
    protected static int dimColor = 0;
    protected static int lineColor;
    protected static int backgroundColor = 16777215;

    protected static int selectedAlpha = 255;
    protected static int disabledColor = 0;

    protected static int activeBorderColor = 16777215;
    protected static int panelColor = 16777215;

    // 表格尺寸缓存
    protected static int[] columnWidths;
    protected static int[] rowHeights;

    protected static int[] columnOffsets;
    protected static int[] rowOffsets;
    protected static int[] columnSpans;
    protected static int[] rowSpans;

    /**
     * One image slot per region id, indexed by the PribeNex_2 CI_ constants; a null slot makes
     * paintTiles draw nothing for that id.
     */
    private static Image[] tileImages = new Image[PribeNex_2.CI_TOTAL];

    /**
     * Per id, the tile grid as [columns, rows]: the region size divided by the image size, rounded
     * up.
     */
    private static int[][] tileCounts = new int[PribeNex_2.CI_TOTAL][2];

    /**
     * Per id, the clipped region as [x, y, width, height], as set by setCustomImage.
     */
    private static int[][] tileRects = new int[PribeNex_2.CI_TOTAL][4];

    protected static int textColor = 0xFFFFFF;
    protected static int hintColor = 0xCCCCCC;
    protected static int shadowColor = 0x000000;
    protected static int linkColor = 0x888888;
    protected static int titleColor = 0xFFFFFF;
    protected static int headerColor = 0xFFFFFF;
    protected static int okColor = 0x194C83;
    protected static int errorColor = 0x07172E;
    protected static int accentColor = 0x18386B;
    protected static int selectedTextColor = 0x000000;

    // 由 PribeNex_2.initColors 设置的调色板和渐变
    protected static int dividerColor, tabBgColor, tabBorderColor, tabTextColor, tabActiveColor;
    protected static int buttonColor, buttonActiveColor, buttonTextColor, listColor;
    protected static int frameColor, frameLightColor, frameDarkColor, frameHighColor;
    protected static int pressColor, pressBorderColor;
    protected static int[] stripImage, panelImage, focusImage, buttonDownImage, buttonUpImage, menuImage;

    // ==================== 状态 ====================

    protected static boolean initialized = false;
    protected static int agentId;
    protected static int agentType;
    protected static String agentKey;
    // 最近一次 result 记录
    protected static Hashtable payResult = new Hashtable();
    // Canvas 循环是否在运行
    protected static boolean running = false;
    // MicroEmulator 的左右软键
    protected static final int softKeyLeft = -6;
    protected static final int softKeyRight = -7;

    // ==================== 缓存 ====================

    // 缓存器: 由 ForumUtil.loadRecords() 载入
    protected static Hashtable cache;

    /**
     * Created empty by the constructor only while still null, so a later construction keeps a
     * table that already exists.
     */
    private static Hashtable pendingCache;
    private static Hashtable sessionCache;

    // ==================== 构造函数 ====================

    /**
     * 构造函数：初始化全局状态.
     *
     * @param midlet          主 MIDlet 应用程序
     * @param display         展示实例
     * @param displayable     可展示对象
     * @param gameId          游戏ID
     * @param channelId       渠道ID
     * @param screenWidth     屏幕宽度
     * @param screenHeight    屏幕高度
     */
    public AppMidlet(MIDlet midlet, Display display,
                     Displayable displayable, int gameId, int channelId,
                     int screenWidth, int screenHeight)
    {
        // The statics are assigned through this, and the instance holds no state of its own. An
        // exception escaping this block is swallowed, which leaves whatever statics were already
        // set.
        try
        {
            this.midlet = midlet;
            this.display = display;
            this.currentDisplayable = displayable;
            this.gameId = gameId;
            this.channelId = channelId;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;

            try
            {
                // 初始化缓存器
                cache = ForumUtil.loadRecords();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // 确保缓存器不为 null
            if (pendingCache == null)
            {
                pendingCache = new Hashtable();
            }

            if (cache == null)
            {
                cache = new Hashtable();
            }

            if (sessionCache == null)
            {
                sessionCache = new Hashtable();
            }
        }
        catch (Exception e)
        {
        }
    }

    // ==================== 页面打开方法 ====================

    public static void openForum()
    {
        // Home page, mode 1. The page modes across the entry points are 1 home, 2 gold beans, 3
        // Qb, 4 uploads, 5 rank and top lists, and 6 score pages. The mode and flags are static
        // and are set before the load call, so they are already in place when it runs.
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.pageMode = 1;
        ParseOptions.newPage = true;
        screen.loadHome();
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
    }

    /**
     * Rank data for a listener in mode 5, like loadTop, but currentView is left null and no canvas
     * is created.
     */
    public static void fetchRankData(InfoListener listener)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.pageMode = 5;
        ParseOptions.setListener(listener);
        ParseOptions.newPage = true;
        screen.loadRank();
        busy = false;
        currentView = null;
    }

    /**
     * Same sequence as openForum, but in mode 6 with loadScorePage.
     */
    public static void showScorePage()
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.pageMode = 6;
        ParseOptions.newPage = true;
        screen.loadScorePage();
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
    }

    /**
     * The only entry point that sets ParseOptions.submitting. If payByGoldBeans throws, the trace
     * is printed, and busy is still cleared and the canvas still built.
     */
    public static void payWithGoldBeans(String taocan, String orderId, InfoListener listener)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.setListener(listener);
        ParseOptions.pageMode = 2;
        ParseOptions.submitting = true;

        try
        {
            screen.payByGoldBeans(taocan, orderId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
    }

    /**
     * Qb payment in mode 3; unlike payWithGoldBeans, it leaves submitting untouched.
     */
    public static void payWithQb(String taocan, String orderInfo, InfoListener listener)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.setListener(listener);
        ParseOptions.pageMode = 3;

        try
        {
            screen.payByQb(taocan, orderInfo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
    }

    /**
     * Returns true on every path, whatever uploadUserData does. An exception from that call
     * propagates, since nothing here catches it.
     */
    public static boolean uploadUserData(String userId, String gameKey, String name, String content, InfoListener listener)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.setListener(listener);
        ParseOptions.pageMode = 4;
        screen.uploadUserData(userId, gameKey, name, content);
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
        return true;
    }

    /**
     * Draws the image registered for tileId as a grid of tileCounts columns by rows, starting at
     * the region's top-left corner. The clip is the region, so the last partial tile is cut; for
     * example, a region width of 100 with a 30-pixel image gives 4 columns, and the fourth shows
     * 10 pixels. Out-of-range ids and empty slots draw nothing.
     */
    public static void paintTiles(Graphics g, int tileId)
    {
        if (tileId < 0 || tileId >= PribeNex_2.CI_TOTAL)
        {
            return;
        }
        else
        {
            if (tileImages[tileId] != null)
            {
                g.setClip(tileRects[tileId][0], tileRects[tileId][1],
                          tileRects[tileId][2], tileRects[tileId][3]);

                for (int col = 0; col < tileCounts[tileId][0]; col++)
                {
                    for (int row = 0; row < tileCounts[tileId][1]; row++)
                    {
                        g.drawImage(
                            tileImages[tileId],
                            tileRects[tileId][0] +
                            col * tileImages[tileId].getWidth(),
                            tileRects[tileId][1] +
                            row * tileImages[tileId].getHeight(), Graphics.TOP |
                            Graphics.LEFT);
                    }
                }

                // Restores a full-screen clip, not the clip the caller had before.
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Fills height rows with one horizontal line each, with row i in colors[i]; rows past the end
     * of colors reuse the last color. For example, height 5 with 3 colors paints rows 0-2 in
     * colors 0-2 and rows 3-4 in colors[2]. colors must be non-empty when height is above zero,
     * because the second loop reads colors[colorCount - 1].
     */
    public static void drawFrame(Graphics g, int x, int y, int width,
                                     int height, int[] colors)
    {
        int colorCount = colors.length;

        if (colorCount > height)
        {
            colorCount = height;
        }

        int i;

        for (i = 0; i < colorCount; i++)
        {
            g.setColor(colors[i]);
            g.drawLine(x, y + i, x + width, y + i);
        }

        if (height > colorCount)
        {
            for (i = colorCount; i < height; i++)
            {
                g.setColor(colors[colorCount - 1]);
                g.drawLine(x, y + i, x + width, y + i);
            }
        }
    }

    public static void setCustomImage(Image img, int x, int y, int width,
                                     int height, int tileId)
    {
        if (tileId >= PribeNex_2.CI_TOTAL)
        {
            return;
        }

        if (img == null)
        {
            return;
        }

        if (width == 0 || height == 0)
        {
            return;
        }

        int cX = 0;
        int cY = 0;
        int cWidth = 0;
        int cHeight = 0;

        // Picks the target region by id: the background is the band between the title bar and the
        // bottom bar, the up tick is the title bar and the down tick is the bottom bar.
        switch (tileId)
        {
            case PribeNex_2.CI_BACKGROUND:
                cX = 0;
                cY = ParseOptions.titleBarHeight;
                cWidth = screenWidth;
                cHeight = screenHeight - ParseOptions.titleBarHeight -
                ParseOptions.bottomBarHeight;
                break;

            case PribeNex_2.CI_UP_TICK:
                cX = 0;
                cY = 0;
                cWidth = screenWidth;
                cHeight = ParseOptions.titleBarHeight;
                break;

            case PribeNex_2.CI_DOWN_TICK:
                cX = 0;
                cY = screenHeight - ParseOptions.bottomBarHeight;
                cWidth = screenWidth;
                cHeight = ParseOptions.bottomBarHeight;
                break;
        }

        // Rejects a rectangle that lies wholly outside the region. The tests are strict, so a
        // rectangle that only meets an edge passes and is then clipped to zero size.
        if ((x + width < cX) || (x > cX + cWidth) || (y + height < cY) ||
            (y > cY + cHeight))
        {
            return;
        }

        // Clips to the region. With a 240x320 screen and 30-pixel bars, the background region
        // starts at y 30 with height 260; a request of x -10, y 0, width 260, height 400 becomes x
        // 0, width 240, y 30, height 260.
        if (x < cX)
        {
            width -= cX - x;
            x = cX;
        }

        if (x + width > cX + cWidth)
        {
            width = cX + cWidth - x;
        }

        if (y < cY)
        {
            height -= cY - y;
            y = cY;
        }

        if (y + height > cY + cHeight)
        {
            height = cY + cHeight - y;
        }

        if (tileImages[tileId] != null)
        {
            tileImages[tileId] = null;
        }

        tileImages[tileId] = img;
        tileRects[tileId][0] = x;
        tileRects[tileId][1] = y;
        tileRects[tileId][2] = width;
        tileRects[tileId][3] = height;
        // Ceiling division: a width of 240 with a 64-pixel image gives 240/64 = 3 remainder 48, so
        // 4 columns.
        tileCounts[tileId][0] = (width / img.getWidth()) +
                                ((width % img.getWidth() == 0) ? 0 : 1);
        tileCounts[tileId][1] = (height / img.getHeight()) +
                                ((height % img.getHeight() == 0) ? 0 : 1);
    }

    /**
     * Clears one slot, or every slot when tileId equals CI_TOTAL. Rects and counts are kept, but
     * paintTiles skips null images.
     */
    public static void releaseCustomImage(int tileId)
    {
        if ((tileId < 0) || (tileId > PribeNex_2.CI_TOTAL))
        {
            return;
        }

        if (tileId == PribeNex_2.CI_TOTAL)
        {
            for (int i = 0; i < tileId; i++)
            {
                tileImages[i] = null;
            }
        }
        else
        {
            tileImages[tileId] = null;
        }
    }

    /**
     * Like fetchRankData, but loads the given type and page; currentView is left null.
     */
    public static void loadTop(int type, int page, InfoListener listener)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.pageMode = 5;
        ParseOptions.setListener(listener);
        ParseOptions.newPage = true;
        screen.loadPage(type, page);
        busy = false;
        currentView = null;
    }

    /**
     * Score view in mode 6 for the given type and page through loadPageDirect, with a new canvas.
     */
    public static void showScore(int type, int page)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.pageMode = 6;
        ParseOptions.newPage = true;
        screen.loadPageDirect(type, page);
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
    }

    /**
     * Mode 4 like uploadUserData, but also passes gate and score; it returns true on every path
     * that does not throw.
     */
    public static boolean uploadScore(String userId, String gameKey, String name,
                                      String content, int gate, int score,
                                      InfoListener listener)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.setListener(listener);
        ParseOptions.pageMode = 4;
        screen.uploadScore(userId, gameKey, name, content, gate, score);
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
        return true;
    }

    /**
     * Mode 3 like payWithQb, with price and count passed through. Exceptions are printed, and the
     * canvas is still built.
     */
    public static void qbPay(String taocan, String orderInfo, int price,
                                   int count, InfoListener listener)
    {
        screen = null;
        screen = new ParseOptions(screenWidth, screenHeight, display);
        ParseOptions.setListener(listener);
        ParseOptions.pageMode = 3;

        try
        {
            screen.qbPay(taocan, orderInfo, price, count);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        busy = false;
        currentView = null;
        currentView = new ForumCanvas();
    }
}
