/*
 * Stand-in for se.code77.jq.config.Config (the promise library is not served here): the global configuration,
 * which says where promise callbacks and timers run.
 */
package se.code77.jq.config;

public abstract class Config {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static Config sConfig;

    public static synchronized void setConfig(Config config) {
        sConfig = config;
    }

    public static synchronized Config getConfig() {
        if (sConfig == null) {
            sConfig = new se.code77.jq.config.android.AndroidConfig(false, LogLevel.WARN);
        }
        return sConfig;
    }

    /** Runs the task on the dispatcher thread after the delay (0: as soon as possible, never inline). */
    public abstract void dispatch(Runnable task, long delayMs);
}
