/*
 * Sends each uncaught throwable from any thread to TDRSender.sendCrash, then passes it to whatever
 * default handler was installed before init ran. init installs the single shared instance and
 * saves that earlier handler.
 */
package tdr.util;

/**
 * 错误处理类
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 设为默认的错误处理类, 并记下原来的
     */
    public void init() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Calling init again while this is already the default keeps the saved handler, so
        // uncaughtException never ends up calling itself.
        if (handler != this) {
            defaultHandler = handler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        TDRSender.sendCrash(throwable);
        // With no earlier default handler, the crash is only sent.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
