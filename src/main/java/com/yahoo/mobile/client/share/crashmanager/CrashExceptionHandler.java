package com.yahoo.mobile.client.share.crashmanager;

import app.util.Logger;

/** Helper class responsible for installing an uncaught exception handler. */
class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
// -----------------------------------------------------------------------------------------------
// Fields
// -----------------------------------------------------------------------------------------------

    /** The outgoing handler. */
    private final CrashReportSender handler;

    /**
     * The default handler at construction time, chained to after reporting. It may be null.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

// -----------------------------------------------------------------------------------------------
// CrashExceptionHandler API
// -----------------------------------------------------------------------------------------------

    /** Installs a crash report sender as the default uncaught exception handler. */
    static void install(CrashReportSender sender) {
        // The constructor captures the current default handler, which isInstalled() then inspects.
        CrashExceptionHandler handler = new CrashExceptionHandler(sender);

        // Evade recursive installation.
        if (!handler.isInstalled()) {
            // If a CrashExceptionHandler is already the default, the call does nothing and the
            // first sender stays active. Only the current default is checked, not handlers further
            // down the chain.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

// -----------------------------------------------------------------------------------------------
// CrashExceptionHandler Implementation
// -----------------------------------------------------------------------------------------------

    /** Constructor. */
    private CrashExceptionHandler(CrashReportSender handler) {
        this.handler = handler;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** Returns true if the exception handler is already installed. */
    private boolean isInstalled() {
        return (defaultHandler instanceof CrashExceptionHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.error(throwable, "caught by YCrashExceptionHandler");

        // Submit the crash event.
        try {
            // Throwable is caught so that a failed submission still reaches the previous handler.
            handler.uncaughtException(thread, throwable);
        } catch (Throwable submitError) {
            Logger.error(submitError, "in YCrashExceptionHandler while handling uncaught exception");
        }

        // Pass the exception on to the previous default handler.
        if (defaultHandler != null) {
            Logger.info("YCrashExceptionHandler re-raising exception");
            // The exception is handed to the earlier handler unchanged. With none, handling ends
            // here.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
