/*
 * Boots MicroEmulator headless inside the test JVM and runs this MIDlet in it, handing over the
 * forum server process's URL and a reserved free proxy port as JAD properties. The static helpers
 * drive the forum the way a user would. Key presses go to AppMidlet.currentView, while after, page
 * and focused read the newest ResponseData in the screen's history once ParseOptions.submitting is
 * clear. Heard and Recorder turn listener callbacks and proxied requests into blocking queues,
 * which tests read with a ten-second timeout.
 */
package PribeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Main;

import com.sun.net.httpserver.HttpServer;

/**
 * The tests' game: MicroEmulator runs it headless in the test JVM, with the stand-in server
 * (stubs/ForumServer.java) as PribeNex-Server and a free port as PribeNex-Proxy.
 */
public class HostMidlet extends MIDlet {
    /**
     * The screen size passed to PribeNex_2, which the tests also use for touch and pixel
     * coordinates.
     */
    static final int WIDTH = 176;
    static final int HEIGHT = 220;
    /**
     * This field is volatile so that the poll in boot sees the value startApp writes, whichever
     * thread runs it; once it is non-null, boot returns at once.
     */
    static volatile PribeNex_2 forum;
    static Form game;
    static int serverPort;
    static int proxyPort;

    protected void startApp() {
        game = new Form("Game");
        Display.getDisplay(this).setCurrent(game);
        // 11 and 22 appear in requests as gid and cid; 33, 44 and k&y are the agent values that
        // ForumJobsTest restores.
        forum = new PribeNex_2(this, Display.getDisplay(this), game, 11, 22, WIDTH, HEIGHT, 33, 44, "k&y");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Starts the stand-in server and the emulator once per test JVM. */
    static synchronized void boot() throws Exception {
        // Runs once per JVM, so later test classes reuse the same server, emulator and forum
        // object.
        if (forum != null) {
            return;
        }
        // Runs the server's source file with this JDK's java launcher; the argument 0 lets it pick
        // a free port, which it prints on its first output line.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ForumServer.java", "0")
                .redirectErrorStream(true).start();
        // Kills the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The port is the last space-separated word of that line; for example, ForumServer
        // listening on 41235 gives 41235.
        serverPort = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
        try (ServerSocket free = new ServerSocket(0)) {
            // Closing the socket frees the port so that each Recorder can bind it later; between
            // Recorders nothing listens there.
            proxyPort = free.getLocalPort();
        }
        File jad = new File("target/host.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Host,,PribeNex.HostMidlet\nMIDlet-Name: Host\nMIDlet-Vendor: Tests\n"
                    + "MIDlet-Version: 1.0\nPribeNex-Server: http://localhost:" + serverPort + "/\n"
                    + "PribeNex-Proxy: localhost:" + proxyPort + "\n");
        }
        // The memory RMS keeps record stores inside this JVM, and the system class loader makes
        // the MIDlet's statics the same ones the tests read.
        Main.main(new String[] { "--headless", "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                jad.getPath(), "PribeNex.HostMidlet" });
        waitFor("the host MIDlet", () -> forum != null);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about ten seconds, then checks once more
        // before failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** The records of the page that the forum shows, once it shows one. */
    static Hashtable[] page() throws InterruptedException {
        // A page counts as shown when no submit is in flight and the history holds a response; the
        // last element of the history is the page on screen.
        waitFor("a page", () -> !ParseOptions.submitting && !AppMidlet.screen.history.isEmpty());
        return ((ResponseData) AppMidlet.screen.history.lastElement()).tables;
    }

    /** The texts, messages and title of the page, a line each. */
    static String pageText() throws InterruptedException {
        StringBuilder text = new StringBuilder();
        for (Hashtable record : page()) {
            // Each line is the record type tpp followed by its text, or by msg when the record has
            // no text, so a result record prints as result <msg>.
            Object value = record.get("text") != null ? record.get("text") : record.get("msg");
            text.append(record.get("tpp")).append(' ').append(value).append('\n');
        }
        return text.toString();
    }

    static ResponseData shown() {
        // Returns null before the screen or its first page exists, so after can take its before
        // value at any time.
        Vector history = AppMidlet.screen == null ? null : AppMidlet.screen.history;
        return history == null || history.isEmpty() ? null : (ResponseData) history.lastElement();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs an action and returns the text of the page that it brings. */
    static String after(Action action) throws Exception {
        ResponseData before = shown();
        action.run();
        // The comparison is by identity, so the action must push a new ResponseData, otherwise
        // this times out.
        waitFor("the next page", () -> shown() != before && !ParseOptions.submitting);
        return pageText();
    }

    static void press(int key) throws InterruptedException {
        AppMidlet.currentView.keyPressed(key);
        // A fixed pause gives the canvas time to handle the key, because no page change is awaited
        // here.
        Thread.sleep(200);
    }

    static void pressAction(int gameAction) throws InterruptedException {
        press(AppMidlet.currentView.getKeyCode(gameAction));
    }

    /** The record of the focused item, or null. */
    static Hashtable focused() {
        ParseOptions screen = AppMidlet.screen;
        // focus indexes focusItems, and each item's id indexes the records of the shown page; a
        // negative focus means nothing is focused.
        return screen.focus < 0 ? null : shown().tables[((ViewItem) screen.focusItems.elementAt(screen.focus)).id];
    }

    /** Moves the focus down to the item whose record has this name (an input) or text. */
    static void focus(String nameOrText) throws InterruptedException {
        // Presses DOWN at most 30 times, stopping once the focused label matches; the assertion
        // then reports the label that was reached if there was no match.
        for (int i = 0; i < 30 && !(focused() != null && nameOrText.equals(label(focused()))); i++) {
            pressAction(Canvas.DOWN);
        }
        assertEquals(nameOrText, label(focused()));
    }

    private static Object label(Hashtable record) {
        // Inputs are labelled by their name, and every other item by its text.
        return record.get(record.get("name") != null ? "name" : "text");
    }

    /** Opens the named input's TextBox. */
    static TextBox edit(String name) throws InterruptedException {
        focus(name);
        // FIRE on a focused input is expected to open its TextBox as the current Displayable.
        pressAction(Canvas.FIRE);
        waitFor("the TextBox", () -> current() instanceof TextBox);
        return (TextBox) current();
    }

    /** Fills the named input through its TextBox. */
    static void type(String name, String value) throws InterruptedException {
        TextBox box = edit(name);
        box.setString(value);
        // Accepts the value through the screen's own okCommand, as the OK soft key would.
        AppMidlet.screen.commandAction(AppMidlet.screen.okCommand, box);
    }

    static Displayable current() {
        return Display.getDisplay(AppMidlet.midlet).getCurrent();
    }

    /** An InfoListener that keeps what it hears. */
    static class Heard implements InfoListener {
        /**
         * The queue is unbounded, so callbacks never block and are read back in arrival order.
         */
        final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();

        public void notifyInfo(boolean data) {
            answers.add(data);
        }

        boolean next() throws InterruptedException {
            // Waits up to ten seconds, so a callback that never comes fails the test instead of
            // hanging it.
            Boolean answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull("the listener heard nothing", answer);
            return answer;
        }
    }

    /**
     * A server on the PribeNex-Proxy port that keeps each request (method, X-Online-Host, Cookie,
     * URI and body, a line each) and answers the given TML.
     */
    static class Recorder implements AutoCloseable {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        final HttpServer server;
        /**
         * The status sent with every reply; it is volatile because the HTTP server's thread reads
         * it.
         */
        volatile int status = 200;

        Recorder(String tml) throws Exception {
            // Binds the port reserved in boot, so only one Recorder can be open at a time.
            server = HttpServer.create(new InetSocketAddress(proxyPort), 0);
            server.createContext("/", exchange -> {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                // Reads the whole body before recording, so the body line is complete when a test
                // takes it.
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
                // getFirst gives null for an absent header, so that line reads null.
                requests.add(exchange.getRequestMethod() + "\n" + exchange.getRequestHeaders().getFirst("X-Online-Host")
                        + "\n" + exchange.getRequestHeaders().getFirst("Cookie") + "\n" + exchange.getRequestURI()
                        + "\n" + body);
                byte[] answer = tml.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            // The forum is switched to the proxy only after the server is listening, so no request
            // finds the port closed.
            forum.setHttpProxy(true);
        }

        String next() throws InterruptedException {
            String request = requests.poll(10, TimeUnit.SECONDS);
            assertNotNull("no request reached the proxy", request);
            return request;
        }

        public void close() {
            // Switches the proxy off before stopping, so that later requests go straight to the
            // server.
            forum.setHttpProxy(false);
            server.stop(0);
        }
    }
}
