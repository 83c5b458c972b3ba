/*
 * Callback pair that receives an HttpRequest when a post is selected or removed.
 */
package PribeNex;

public interface PostListener
{
    void onPostSelected(HttpRequest request);
    void onPostRemoved(HttpRequest request);
}
