/*
 * Daemon status means these worker threads never keep the process alive, and each one carries the
 * same name.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

/** Tworzy wątki demona o nazwie "fhta-zxing". */
public final class ZxingThreadFactory implements ThreadFactory {
    @Override public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "fhta-zxing");
        t.setDaemon(true);
        return t;
    }
}
