/*
 * Holds the settings of one HTTP request (URL, method, body, content type, cookie, retry limit,
 * timeout and the callback for the response), plus the send time and status code as public fields.
 * The body setter and getter copy the array, so after those calls the request and its callers
 * never share it.
 */
package PribeNex;

public final class HttpRequest {

    private String method;
    String url;
    private byte[] body;
    private String contentType = null;
    private ResponseCallback callback;
    private String cookie = "";
    private int maxRetries = 5;
    private int timeout = 0;
    public long sentTime = 0;
    /**
     * -1 marks that no status has been set yet.
     */
    public int statusCode = -1;
    private boolean cancelled = false;

    /**
     * The body array passed here is kept as given, not copied as in setBody; the method starts as
     * GET.
     */
    public HttpRequest(String url, byte[] body, ResponseCallback callback) {

        this.url = url;
        this.body = body;
        this.callback = callback;
        method = "GET";
    }

    public final String getMethod() {
        return this.method;
    }

    public final void setMethod(String value) {
        this.method = value;
    }

    public final ResponseCallback getCallback() {
        return this.callback;
    }

    /**
     * Returns a fresh copy on each call, or null when no body is set, so changes to the result do
     * not reach the request.
     */
    public final byte[] getBody() {
        if (body == null) {
            return null;
        } else {
            byte[] temp = new byte[body.length];
            System.arraycopy(this.body, 0, temp, 0, temp.length);
            return temp;
        }
    }

    public final void setBody(byte[] value) {
        this.body = null;
        if (value != null) {
            this.body = new byte[value.length];
            System.arraycopy(value, 0, this.body, 0, this.body.length);
        }
    }

    public final void setContentType(String value) {
        this.contentType = value;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final String getCookie() {
        return cookie;
    }

    public final void setCookie(String val) {
        this.cookie = val;
    }

    public final int getMaxRetries() {
        return this.maxRetries;
    }

    public final void setTimeout(int value) {
        timeout = value;
    }
}
