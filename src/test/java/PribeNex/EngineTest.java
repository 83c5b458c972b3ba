/*
 * Checks how fixed TML pages are parsed, how their inputs are submitted, how focus moves and
 * scrolls, and what a non-200 status does. Most tests serve a page from a Recorder on the proxy
 * port and drive it with the HostMidlet helpers; one also feeds TML to an XmlParser directly. The
 * checks read the page lines, the screen's focus and scroll state, or the requests that reached
 * the Recorder.
 */
package PribeNex;

import static PribeNex.HostMidlet.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The rules of the page engine, on pages that a recording proxy serves. */
public class EngineTest extends HostedCase {
    @Test
    public void theParserSkipsDeclarationsAndCommentsAndDecodesEntities() throws Exception {
        try (Recorder proxy = new Recorder("<?xml version=\"1.0\"?><tml><!-- a <comment> --><body>"
                + "<text text='a &amp; b &lt;&#65;&gt; &quot;q&quot; &apos;s&apos; &nbsp;'/></body></tml>")) {
            // The declaration and the comment give no line; the five XML entities and &#65; are
            // decoded, but &nbsp; is expected to stay as written.
            assertEquals("text a & b <A> \"q\" 's' &nbsp;\n", after(forum::enterForum));
        }
    }

    @Test
    public void textBetweenTagsIsKeptAndTheRecordsBesideItStay() throws Exception {
        XmlParser parser = new XmlParser();
        parser.objectTypeName = "tml";
        parser.parse("<tml><body><text> a &amp; b </text></body></tml>");
        // This walks from the root through body to the text element, whose surrounding whitespace
        // is expected to be trimmed.
        assertEquals("a & b", ((ContainerItem) parser.getRoot().view.get(0).get(0).get(0)).text);
        try (Recorder proxy = new Recorder("<tml>Forum<body>Hello<text text='x'/></body></tml>")) {
            // Only the text element gives a line, so the loose words Forum and Hello add no
            // record.
            assertEquals("text x\n", after(forum::enterForum));
        }
    }

    @Test
    public void aButtonSendsTheInputsOfItsGroupAndAPasswordAsItsDigest() throws Exception {
        try (Recorder proxy = new Recorder("<tml><body><input name='pw' mode='2' max='20' group='1'/>"
                + "<input name='other' value='x' group='2'/><input name='nick' value='me' group='1'/>"
                + "<button text='Send' href='send?to=1' group='1' post='1'/></body></tml>")) {
            after(forum::enterForum);
            // Drops the GET for the page itself, so the next call to next() returns the POST.
            proxy.next();
            type("pw", "secret");
            TextBox box = edit("nick");
            box.setString("changed");
            // Cancelling must keep the old value me, which the body check below relies on.
            AppMidlet.screen.commandAction(new Command("Cancel", Command.CANCEL, 1), box);
            focus("Send");
            after(() -> pressAction(Canvas.FIRE));
            // A recorded request has the lines method, X-Online-Host, Cookie, URI and body, so
            // index 3 is the URI and index 4 is the body.
            String[] post = proxy.next().split("\n");
            assertTrue(post[3], post[3].startsWith("/send?to=1"));
            // The mode 2 input is expected to be sent as the hex digest of the typed text, and the
            // group 2 input is expected to be left out.
            assertTrue(post[4], post[4].contains("&pw=" + DigestHasher.hexDigest("secret".getBytes())));
            assertTrue(post[4], post[4].contains("&nick=me"));
            assertFalse(post[4], post[4].contains("other="));
        }
    }

    @Test
    public void linesOfOneLinkFocusTogetherAndDownScrollsPastTheLast() throws Exception {
        StringBuilder page = new StringBuilder("<tml><body><text text='first link' href='a'/>"
                + "<text text='a second link that is far too long for one line of the screen' href='b'/>");
        for (int i = 0; i < 30; i++) {
            page.append("<text text='line ").append(i).append("'/>");
        }
        try (Recorder proxy = new Recorder(page.append("</body></tml>").toString())) {
            after(forum::enterForum);
            // The long link wraps onto several lines but counts as one focus item.
            assertEquals(2, AppMidlet.screen.focusItems.size());
            pressAction(Canvas.DOWN);
            assertEquals("b", focused().get("href"));
            assertEquals(0, AppMidlet.screen.scroll);
            pressAction(Canvas.DOWN);
            assertEquals("b", focused().get("href"));
            // With no further link, the second DOWN keeps the focus on b and scrolls by one line
            // height.
            assertEquals(AppMidlet.screen.lineHeight, AppMidlet.screen.scroll);
            pressAction(Canvas.UP);
            assertEquals("a", focused().get("href"));
            assertEquals(0, AppMidlet.screen.scroll);
        }
    }

    @Test
    public void aStatusOtherThan200IsAFailure() throws Exception {
        try (Recorder proxy = new Recorder("<tml><body><result respCode='0' msg='ok'/></body></tml>")) {
            proxy.status = 404;
            Heard heard = new Heard();
            forum.getRankData(heard);
            assertFalse(heard.next());
        }
    }
}
