/*
 * Menu-driven sample game for the forum SDK: startApp measures the full-screen size with a
 * throwaway Canvas, builds the call List and the Answers Form, and creates one PribeNex_2 bound to
 * the menu. Choosing a List entry runs that SDK call with fixed sample arguments through
 * commandAction, switching on the selected index. Calls that report back get a fresh Answer
 * listener. Each answer, and the pay info, is appended to the shared Answers Form through show().
 * Back returns to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import PribeNex.InfoListener;
import PribeNex.PribeNex_2;

/**
 * Example game: a List of the SDK's calls with sample arguments; listener answers and
 * getPayInfo() show on the Answers screen.
 */
public class ForumExample extends MIDlet implements CommandListener {
    private static final String[] CALLS = { "Enter forum", "Rank data", "Score page", "Top list", "View score",
            "Pay by gold beans", "Pay by QB", "QBPay", "Pay info", "Upload data", "Upload score",
            "Custom image on", "Custom image off", "Proxy on", "Proxy off", "Exit" };

    private Display display;
    private List menu;
    private Form answers;
    private Command back = new Command("Back", Command.BACK, 1);
    private PribeNex_2 forum;
    private int width;
    private int height;
    private int uploads = 0;

    /** Writes one call's answer on the Answers screen, shown unless the forum has the display. */
    private class Answer implements InfoListener {
        private String call;

        Answer(String call) {
            this.call = call;
        }

        public void notifyInfo(boolean data) {
            show(call + ": " + data);
        }
    }

    protected void startApp() {
        // A second startApp, after the MIDlet is resumed, keeps the existing screens and forum
        // object instead of building them again.
        if (forum != null) {
            return;
        }
        display = Display.getDisplay(this);
        // The Canvas is never shown; it only reports the screen size in full-screen mode, which is
        // then passed to the forum and used for the custom images.
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        probe.setFullScreenMode(true);
        width = probe.getWidth();
        height = probe.getHeight();
        menu = new List("PribeNex example", List.IMPLICIT, CALLS, null);
        menu.setCommandListener(this);
        answers = new Form("Answers");
        answers.addCommand(back);
        answers.setCommandListener(this);
        // The menu List is handed over as the screen to return to, and the numbers and "agent-key"
        // are sample arguments.
        forum = new PribeNex_2(this, display, menu, 1, 2, width, height, 3, 4, "agent-key");
        display.setCurrent(menu);
    }

    private void show(String text) {
        answers.append(new StringItem(null, text + "\n"));
        // The text is always appended, but the display is switched only while the forum is not
        // showing, so a listener answer arriving inside the forum does not pull the player out of
        // it.
        if (!forum.isInForumBBS()) {
            display.setCurrent(answers);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == back) {
            display.setCurrent(menu);
            return;
        }
        // The List is IMPLICIT, so any command other than Back is its select command, and the
        // selected index picks both the label and the case below; index 15 ("Exit") falls to
        // default.
        String call = CALLS[menu.getSelectedIndex()];
        switch (menu.getSelectedIndex()) {
            case 0: forum.enterForum(); break;
            case 1: forum.getRankData(new Answer(call)); break;
            case 2: forum.enterScorePage(); break;
            case 3: forum.initTop(1, 1, new Answer(call)); break;
            case 4: forum.viewScore(1, 1); break;
            case 5: forum.payByGoldBeans("beans-100", "order-1", 100, 1, new Answer(call)); break;
            case 6: forum.payByQb("qb-10", "order-2", new Answer(call)); break;
            case 7: forum.QBPay("qb-20", "order-3", 20, 2, new Answer(call)); break;
            case 8:
                String[] info = forum.getPayInfo();
                show(call + ": " + info[0] + ", " + info[1]);
                break;
            case 9: forum.uploadUserData("player1", "game-key", "save1", "level=3;gold=120", new Answer(call)); break;
            case 10:
                uploads++;
                // Every upload changes the name and score: the score is (100 * uploads) % 700, so
                // uploads 1, 6, 7 and 8 give 100, 600, 0 and 100.
                PribeNex_2.uploadScoreGate("player1", "game-key", "Player " + uploads, "", 1, 100 * uploads % 700, new Answer(call));
                break;
            case 11:
                // The MIDP mutable image starts white, so the tile is left half red-orange and
                // right half white.
                Image tile = Image.createImage(8, 8);
                Graphics g = tile.getGraphics();
                g.setColor(0xCC3300);
                g.fillRect(0, 0, 4, 8);
                // Id 1 covers the title bar strip at the top and id 2 the menu bar strip at the
                // bottom, each sized from the forum's bar heights; case 12 releases the same two
                // ids.
                forum.setCustomImage(tile, 0, 0, width, forum.getTitleHeight(), 1);
                forum.setCustomImage(tile, 0, height - forum.getMenuBarHeight(), width, forum.getMenuBarHeight(), 2);
                break;
            case 12:
                forum.releaseCustomImage(1);
                forum.releaseCustomImage(2);
                break;
            case 13: forum.setHttpProxy(true); break;
            case 14: forum.setHttpProxy(false); break;
            default: notifyDestroyed();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
