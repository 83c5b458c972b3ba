/*
 * Callback that receives a boolean result from the AppMidlet requests started through PribeNex_2.
 */
package PribeNex;

public interface InfoListener {
    void notifyInfo(boolean data);
}
