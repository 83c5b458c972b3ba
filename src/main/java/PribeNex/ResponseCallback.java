package PribeNex;

/**
 * Receives the answer of an HttpRequest; data is null when the request failed.
 */
public interface ResponseCallback {
    /**
     * Called on the sending thread, after the connection is closed.
     */
    void handleResponse(HttpRequest request, byte[] data);
}
