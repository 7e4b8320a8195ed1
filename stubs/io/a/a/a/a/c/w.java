/*
 * Stand-in for Fabric's executor (Fabric/Crashlytics crash reporting, not served here): one
 * daemon worker thread, so kits handed over in dependency order also run in that order. The
 * thread ends when idle.
 */
package io.a.a.a.a.c;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class w extends ThreadPoolExecutor {

    private w() {
        super(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "Fabric");
            thread.setDaemon(true);
            return thread;
        });
        allowCoreThreadTimeOut(true);
    }

    public static w a() {
        return new w();
    }
}
