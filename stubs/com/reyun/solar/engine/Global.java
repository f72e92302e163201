// Stand-in for SolarEngine's Global: the SDK-wide singleton, here only with its logger.
package com.reyun.solar.engine;

import android.util.Log;

public final class Global {
    private static final Global INSTANCE = new Global();
    private final Logger logger = new Logger();

    public static Global getInstance() {
        return INSTANCE;
    }

    public Logger getLogger() {
        return logger;
    }

    public static final class Logger {
        public void logError(Throwable e) {
            Log.e("SolarEngine", String.valueOf(e.getMessage()), e);
        }
    }
}
