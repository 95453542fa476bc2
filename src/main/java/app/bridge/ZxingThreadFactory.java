/*
 * Daemon status means these worker threads never keep the process alive, and each one carries the
 * same name.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

/** Creates daemon threads named "fhta-zxing". */
public final class ZxingThreadFactory implements ThreadFactory {
    @Override public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "fhta-zxing");
        thread.setDaemon(true);
        return thread;
    }
}
