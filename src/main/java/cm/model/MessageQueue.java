/*
 * Blocking hand-off queue in which offerMessage adds a message and wakes every waiting thread, and
 * pollMessage blocks until a message is present and then removes it.
 */
package cm.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue {
    private Queue<Message> messageQueue;

    public MessageQueue() {
        messageQueue = new ConcurrentLinkedQueue<>();
    }

    public synchronized void offerMessage(Message message) {
        messageQueue.offer(message);
        notifyAll();
    }

    /**
     * The while loop re-checks emptiness after each wake, because notifyAll wakes all waiters and
     * another thread may take the message first.
     */
    public synchronized Message pollMessage() throws InterruptedException {
        while (messageQueue.isEmpty()) {
            wait();
        }
        return messageQueue.poll();
    }

    /**
     * Not synchronized, and Queue.remove throws NoSuchElementException on an empty queue instead
     * of waiting as pollMessage does.
     */
    public Message removeTopMessage() {
        return messageQueue.remove();
    }

    public void clearMessage() {
        messageQueue.clear();
    }
}
