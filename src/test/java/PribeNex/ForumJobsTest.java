/*
 * Exercises the public PribeNex_2 calls against the server process that HostMidlet.boot starts,
 * and checks pages, listener answers, record store contents, pixels and proxied requests. The
 * server keeps topics and scores for the whole JVM, so tests that read shared lists match their
 * own lines with contains or startsWith rather than whole pages. Tests that swap in a Recorder,
 * agent values, the proxy flag or the record store manager put the previous setting back in
 * finally or close.
 */
package PribeNex;

import static PribeNex.HostMidlet.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Each PribeNex_2 call, run against the stand-in server as the game runs it. */
public class ForumJobsTest extends HostedCase {
    @Test
    public void constructionSetsBarsGradientsAndBackground() {
        // Both bars are expected to be the font height plus 6 pixels, and menuImage is expected to
        // hold one entry per pixel row of the bar.
        int bar = ForumUtil.font.getHeight() + 6;
        assertEquals(bar, forum.getTitleHeight());
        assertEquals(bar, forum.getMenuBarHeight());
        assertEquals(bar, AppMidlet.menuImage.length);
        Image content = Image.createImage(WIDTH, HEIGHT);
        Graphics g = content.getGraphics();
        g.setColor(0);
        // A new mutable image starts white, so the black fill is what lets the white check below
        // prove that tiles were painted.
        g.fillRect(0, 0, WIDTH, HEIGHT);
        AppMidlet.paintTiles(g, PribeNex_2.CI_BACKGROUND);
        int[] pixel = new int[1];
        content.getRGB(pixel, 0, 1, WIDTH / 2, HEIGHT / 2, 1, 1);
        assertEquals("the background image is custom image 0", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void enterForumPostsATopicAndItsReplies() throws Exception {
        assertTrue(after(forum::enterForum).startsWith("title Forum\ntext Welcome, u"));
        assertTrue(forum.isInForumBBS());
        // The logo arrives in the background, so the test polls ImageStore; the server's logo is
        // 32 pixels wide.
        waitFor("the logo", () -> !ImageStore.images.isEmpty());
        assertEquals(32, ((Image) ImageStore.images.elementAt(0)).getWidth());
        type("title", "Jobs topic");
        type("content", "first post");
        focus("New topic");
        // A topic page lists each post as author: content, and the author is the uid u<n> that the
        // server gave this session's cookie.
        assertTrue(after(ForumJobsTest::fire).contains("title Jobs topic\ntext u"));
        type("content", "a reply");
        focus("Reply");
        assertTrue(after(ForumJobsTest::fire).contains(": a reply\n"));
        focus("Reply");
        // The reply page comes back with an empty content input, so a second Reply sends no
        // content and the server answers with its empty content result.
        assertEquals("title Post\nresult empty content\n", after(ForumJobsTest::fire));
    }

    @Test
    public void aLinkOpensATopicAndBackLeavesPageByPage() throws Exception {
        after(forum::enterForum);
        type("content", "linked topic");
        focus("New topic");
        after(ForumJobsTest::fire);
        // The right soft key goes back one page, from the topic to the forum home; a second press
        // leaves the forum for the game's Form.
        assertTrue(after(() -> press(AppMidlet.softKeyRight)).startsWith("title Forum"));
        press(AppMidlet.softKeyRight);
        assertFalse(forum.isInForumBBS());
        assertSame(game, current());
        after(forum::enterForum);
        // The server counts replies as posts minus one, and names a topic with a blank title
        // Untitled, so this link reads Untitled (0 replies).
        focus("Untitled (0 replies)");
        assertTrue(after(ForumJobsTest::fire).contains(": linked topic\n"));
    }

    @Test
    public void touchingTheBottomCornersWorksAsSoftKeys() throws Exception {
        after(forum::enterForum);
        focus("Scores");
        // The bottom-left touch opens the focused Scores link; the bottom-right touch then goes
        // back to the forum home.
        after(() -> AppMidlet.currentView.pointerPressed(2, HEIGHT - 2));
        assertTrue(after(() -> AppMidlet.currentView.pointerPressed(WIDTH - 2, HEIGHT - 2)).startsWith("title Forum"));
    }

    @Test
    public void getRankDataAndInitTopHearTrue() throws Exception {
        Heard rank = new Heard();
        forum.getRankData(rank);
        assertTrue(rank.next());
        assertNull("mode 5 shows no page", AppMidlet.currentView);
        Heard top = new Heard();
        forum.initTop(1, 1, top);
        assertTrue(top.next());
    }

    @Test
    public void uploadedScoresShowInScorePageAndViewScore() throws Exception {
        Heard heard = new Heard();
        // The returned value and the listener's answer are checked separately; a score of 99999
        // keeps this entry on the first page of five in the list sorted highest first.
        assertTrue(PribeNex_2.uploadScoreGate("p1", "gk", "Ace", "", 7, 99999, heard));
        assertTrue(heard.next());
        assertTrue(after(forum::enterScorePage).contains(". Ace gate 7: 99999\n"));
        // viewScore(7, 1) asks for gate 7, page 1, and is expected to show the same line as the
        // score page.
        assertTrue(after(() -> forum.viewScore(7, 1)).contains("text 1. Ace gate 7: 99999\n"));
    }

    @Test
    public void uploadUserDataHearsTrueAndFalseForAnEmptyName() throws Exception {
        Heard heard = new Heard();
        assertTrue(forum.uploadUserData("p1", "gk", "save", "level=2", heard));
        assertTrue(heard.next());
        // The server refuses an empty name with respCode 1, which the listener is expected to hear
        // as false.
        forum.uploadUserData("p1", "gk", "", "level=2", heard);
        assertFalse(heard.next());
    }

    @Test
    public void payByGoldBeansIsNotPaidAfterConfirm() throws Exception {
        Heard heard = new Heard();
        assertTrue(after(() -> forum.payByGoldBeans("beans", "o1", 100, 1, heard)).contains("Package: beans\ntext Order: o1\n"));
        // Before any confirm, getPayInfo is expected to give two nulls.
        assertArrayEquals(new String[2], forum.getPayInfo());
        confirmIsNotPaid(heard);
    }

    @Test
    public void payByQbIsNotPaidAfterConfirm() throws Exception {
        Heard heard = new Heard();
        assertTrue(after(() -> forum.payByQb("qb", "o2", heard)).contains("Pay with QB\ntext Package: qb\n"));
        confirmIsNotPaid(heard);
    }

    @Test
    public void qbPayShowsPriceAndCount() throws Exception {
        Heard heard = new Heard();
        assertTrue(after(() -> forum.QBPay("qb", "o3", 20, 2, heard)).contains("Price: 20\ntext Count: 2\n"));
        confirmIsNotPaid(heard);
    }

    /**
     * This is the shared end of the pay tests. Confirm posts to pay/confirm, which answers
     * respCode 1 with not paid. The listener is expected to hear false, and getPayInfo to return
     * the code and message.
     */
    private static void confirmIsNotPaid(Heard heard) throws Exception {
        focus("Confirm");
        after(ForumJobsTest::fire);
        assertFalse(heard.next());
        assertArrayEquals(new String[] { "1", "not paid" }, forum.getPayInfo());
    }

    @Test
    public void aCustomImageShowsInItsBarUntilReleased() throws Exception {
        after(forum::enterForum);
        Image tile = Image.createImage(4, 4);
        Graphics g = tile.getGraphics();
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 4, 4);
        // The last argument, 1, places the green tile over the whole title bar; after release the
        // bar is expected to fall back to its row colour from menuImage.
        forum.setCustomImage(tile, 0, 0, WIDTH, forum.getTitleHeight(), 1);
        assertEquals(0x00FF00, titleBarPixel());
        forum.releaseCustomImage(1);
        assertEquals(AppMidlet.menuImage[1], titleBarPixel());
    }

    private static int titleBarPixel() {
        Image screen = Image.createImage(WIDTH, HEIGHT);
        AppMidlet.screen.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Samples x = WIDTH - 1, y = 1, which lies inside the title bar, where row 1 is painted
        // with menuImage[1].
        screen.getRGB(pixel, 0, 1, WIDTH - 1, 1, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void setHttpProxySendsThroughTheProxyWithXOnlineHost() throws Exception {
        try (Recorder proxy = new Recorder("<tml><body><text text=\"proxied\"/></body></tml>")) {
            assertEquals("text proxied\n", after(forum::enterForum));
            // A proxied request is expected to name the real server's host and port in
            // X-Online-Host.
            assertTrue(proxy.next().startsWith("GET\nlocalhost:" + serverPort + "\n"));
            forum.setHttpProxy(false);
            assertTrue(after(forum::enterForum).startsWith("title Forum"));
            // With the proxy off, requests go straight to the server, so the Recorder still open
            // on the proxy port records nothing.
            assertTrue(proxy.requests.isEmpty());
        }
    }

    @Test
    public void agentValuesAndTheCookieTravelWithEveryRequest() throws Exception {
        after(forum::enterForum);
        String cookie = (String) AppMidlet.cache.get("cookie");
        assertTrue(cookie.startsWith("uid=u"));
        assertEquals("kept in the record store", cookie, ForumUtil.loadRecords().get("cookie"));
        PribeNex_2.setAgent(5, 6, "k&y");
        try (Recorder proxy = new Recorder("<tml/>")) {
            forum.getRankData(null);
            String[] get = proxy.next().split("\n");
            assertEquals(cookie, get[2]);
            // The agent values travel in every query as aid, atype and akey, and the & in k&y is
            // expected as %26.
            assertTrue(get[3], get[3].startsWith("/rank?gid=11&cid=22&aid=5&atype=6&akey=k%26y"));
            forum.uploadUserData("p 1", "gk", "save", "x", null);
            String[] post = proxy.next().split("\n");
            assertEquals("POST", post[0]);
            assertEquals(cookie, post[2]);
            assertTrue(post[4], post[4].startsWith("gid=11&cid=22&aid=5&atype=6&akey=k%26y&"));
            // The space in p 1 is expected as %20, not +.
            assertTrue(post[4], post[4].contains("uid=p%201"));
        } finally {
            // Restores the values that startApp passed, because the same forum object serves the
            // later tests.
            PribeNex_2.setAgent(33, 44, "k&y");
        }
    }

    @Test
    public void aRecordStoreThatWillNotOpenLoadsNoSettings() throws Exception {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager manager = emulator.getRecordStoreManager();
        // Every call on this proxy manager throws RecordStoreFullException, so opening any record
        // store fails.
        emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { RecordStoreManager.class }, (proxy, method, args) -> {
                    throw new RecordStoreFullException();
                }));
        Field cached = ForumUtil.class.getDeclaredField("recordStore");
        cached.setAccessible(true);
        Object opened = cached.get(null);
        // Clears the cached static store so loadRecords must open it again and meet the failure;
        // the finally puts both back.
        cached.set(null, null);
        try {
            assertTrue(ForumUtil.loadRecords().isEmpty());
        } finally {
            emulator.setRecordStoreManager(manager);
            cached.set(null, opened);
        }
    }

    @Test
    public void aFailedRequestShowsAMessageAndTheListenerHearsFalse() throws Exception {
        // Nothing listens on the proxy port unless a Recorder is open, so every request made
        // through the proxy fails to connect.
        forum.setHttpProxy(true);
        try {
            Heard heard = new Heard();
            forum.getRankData(heard);
            assertFalse(heard.next());
            forum.initTop(1, 1, heard);
            assertFalse(heard.next());
            assertEquals("text Request failed\n", after(forum::enterForum));
        } finally {
            forum.setHttpProxy(false);
        }
    }

    /**
     * Lets tests pass FIRE to after as a method reference.
     */
    static void fire() throws InterruptedException {
        pressAction(Canvas.FIRE);
    }
}
