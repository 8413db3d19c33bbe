// Stand-in for the WebRTC media engine (native, cannot run on the JVM): its thread helpers.
package org.webrtc;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    /** Waits for the latch to reach zero; an interrupt is remembered and set again afterwards. */
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
