/*
 * Worker that drains a SendQueue. It waits on the queue's lock until a request is pending, removes
 * that request, then sends it outside the lock through SendQueue.sendMessage. It repeats until the
 * queue stops running.
 */
package PribeNex;

final class SendThread extends Thread {
    /**
     * Cleared before each send; volatile so that a write from another thread is seen by this loop.
     */
    volatile boolean cancelled;
    private SendQueue owner;

    SendThread(SendQueue owner) {
        this.owner = owner;
        this.cancelled = false;
    }

    public final void run() {
        while (true) {
            if (!SendQueue.isRunning(this.owner)) {
                return;
            }

            HttpRequest request;
            synchronized (SendQueue.getLock(this.owner)) {
                while (true) {
                    if (SendQueue.getPending(this.owner).size() != 0) {
                        request = (HttpRequest) SendQueue.getPending(this.owner).firstElement();
                        break;
                    }

                    try {
                        // The thread wakes only when something notifies on this same lock or
                        // interrupts it, so adding a request or stopping the queue must notify
                        // here.
                        SendQueue.getLock(this.owner).wait();
                    } catch (InterruptedException e) {
                        ;
                    }

                    // The running flag is rechecked after each wake, so a stop ends the thread
                    // even when nothing is queued.
                    if (!SendQueue.isRunning(this.owner)) {
                        return;
                    }
                }

                // At normal priority, requests with a retry limit of 1 are left queued and polled every
                // 400 ms, so this thread never sends them.
                if (SendThread.this.getPriority() == Thread.NORM_PRIORITY && request.getMaxRetries() == 1) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        ;
                    }
                    // continue leaves the synchronized block, releasing the lock between polls,
                    // and the request is then peeked again.
                    continue;
                }

                // For a retry limit of 5, the queue's pending counter is decremented as the
                // request leaves.
                if (request.getMaxRetries() == 5) {
                    SendQueue.setPendingCount(this.owner, SendQueue.getPendingCount(this.owner) - 1);
                }

                SendQueue.getPending(this.owner).removeElement(request);
            }

            try {
                // This 100 ms pause happens after the lock is released, so other threads can queue
                // requests meanwhile.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                ;
            }

            this.cancelled = false;
            SendQueue.sendMessage(this.owner, request, this, false);
            (new StringBuffer("==== finish send the message, if bCancel = ")).append(this.cancelled).toString();
        }
    }
}
