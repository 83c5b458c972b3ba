/*
 * Holds HttpRequests until the one SendThread, started by the constructor, sends them. The static
 * accessors give that thread the running flag, the lock, the pending list and the pending count.
 * add() appends a request under the lock and wakes the thread. sendMessage performs one exchange:
 * an optional proxy rewrite, headers, body, saving the cookie and reading the answer. It then
 * always calls the request's callback, with the bytes or with null, unless an Error escapes.
 */
package PribeNex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Queue of HttpRequests sent one after another by its SendThread; each answer, or the failure,
 * goes to the request's ResponseCallback.
 */
final class SendQueue {
    /** Set by PribeNex_2.setHttpProxy: requests go to the PribeNex-Proxy address. */
    static boolean proxyEnabled = false;

    private boolean running;
    /**
     * add() notifies on this object, so the sending thread has to wait on the same one.
     */
    private Object lock = new Object();
    private Vector pending = new Vector();
    /**
     * Raised by every add() and changed only through setPendingCount, so it is kept apart from
     * pending.size().
     */
    private int pendingCount = 0;

    SendQueue() {
        this.running = true;
        // The thread starts inside the constructor, so a queue sends as soon as a request is
        // added.
        new SendThread(this).start();
    }

    static boolean isRunning(SendQueue queue) {
        return queue.running;
    }

    static Object getLock(SendQueue queue) {
        return queue.lock;
    }

    static Vector getPending(SendQueue queue) {
        return queue.pending;
    }

    static int getPendingCount(SendQueue queue) {
        return queue.pendingCount;
    }

    static void setPendingCount(SendQueue queue, int count) {
        queue.pendingCount = count;
    }

    final void add(HttpRequest request) {
        synchronized (this.lock) {
            this.pending.addElement(request);
            this.pendingCount++;
            this.lock.notify();
        }
    }

    /**
     * Sends one request and hands the whole answer to its callback; a failure or an answer other
     * than 200 hands on null.
     */
    static void sendMessage(SendQueue owner, HttpRequest request, SendThread thread, boolean flag) {
        HttpConnection connection = null;
        byte[] data = null;
        try {
            String url = request.url;
            String proxy = AppMidlet.midlet.getAppProperty("PribeNex-Proxy");
            String host = null;
            // With the proxy on, the host between "//" and the next '/' moves into an
            // X-Online-Host header, and the request goes to the proxy with the same path and
            // query.
            if (proxyEnabled && proxy != null) {
                int start = url.indexOf("//") + 2;
                int path = url.indexOf('/', start);
                host = url.substring(start, path);
                url = "http://" + proxy + url.substring(path);
            }
            // The time is taken before the connection opens.
            request.sentTime = System.currentTimeMillis();
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(request.getMethod());
            if (host != null) {
                connection.setRequestProperty("X-Online-Host", host);
            }
            // An empty cookie is treated like no cookie and not sent.
            if (request.getCookie() != null && request.getCookie().length() > 0) {
                connection.setRequestProperty("Cookie", request.getCookie());
            }
            if (request.getContentType() != null) {
                connection.setRequestProperty("Content-Type", request.getContentType());
            }
            byte[] body = request.getBody();
            // Only requests with a body, the POST requests from ParseOptions, open an output
            // stream.
            if (body != null) {
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            // The status code is stored on the request, where ParseOptions passes it into its
            // ResponseData.
            request.statusCode = connection.getResponseCode();
            // Any Set-Cookie answer, even a failed one, replaces the cookie in AppMidlet.cache,
            // and the whole cache is written through ForumUtil.
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // only the name=value pair is sent back
                int semi = cookie.indexOf(';');
                AppMidlet.cache.put("cookie", semi < 0 ? cookie : cookie.substring(0, semi));
                ForumUtil.writeRecord(ForumUtil.packRecords(AppMidlet.cache));
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The answer is read fully even when the status is not 200, and reading stops when
            // read returns 0 or -1.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                answer.write(buffer, 0, n);
            }
            in.close();
            if (request.statusCode == HttpConnection.HTTP_OK) {
                data = answer.toByteArray();
            }
        } catch (Exception e) {
            // Any Exception here leaves data null, so the callback still runs and sees a failure.
            e.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        // The callback runs only after the connection is closed.
        request.getCallback().handleResponse(request, data);
    }
}
