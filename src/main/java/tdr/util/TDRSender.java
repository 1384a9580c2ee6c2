/*
 * Broadcasts logcat lines, crashes and memory samples to one debugger package, each as an Intent
 * with its own action and extras.
 */
package tdr.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

/**
 * 消息发送器
 */
public final class TDRSender {
    private static final String ACTION_LOG = "com.tiecode.LOGCAT";
    private static final String ACTION_CRASH = "com.tiecode.CRASH";
    private static final String ACTION_MEMORY = "com.tiecode.MEMORY";

    private static final String LOG_LINE = "log_line";
    private static final String CRASH = "crash";

    private static final String MEMORY_HEAP = "memory_heap";
    private static final String MEMORY_FREE = "memory_free";
    private static final String MEMORY_RSS = "memory_rss";

    /**
     * Set by onContext; every send method dereferences it, so onContext must run before any send.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static String debuggerPkg;

    /**
     * A later call replaces both the stored context and the target package.
     */
    public static void onContext(Context context, String debuggerPackage) {
        TDRSender.context = context;
        debuggerPkg = debuggerPackage;
    }

    public static void sendLogcatLine(String line) {
        Intent intent = new Intent();
        // setPackage limits delivery to receivers in the debugger package.
        intent.setPackage(debuggerPkg);
        intent.setAction(ACTION_LOG);
        intent.putExtra(LOG_LINE, line);
        context.sendBroadcast(intent);
    }

    public static void sendCrash(Throwable throwable) {
        Intent intent = new Intent();
        intent.setPackage(debuggerPkg);
        intent.setAction(ACTION_CRASH);
        // The Throwable is stored as a Serializable extra under the crash key.
        intent.putExtra(CRASH, throwable);
        context.sendBroadcast(intent);
    }

    public static void sendMemoryInfo(long heap, long free, long rss) {
        Intent intent = new Intent();
        intent.setPackage(debuggerPkg);
        intent.setAction(ACTION_MEMORY);
        // Values are in bytes as produced by MemoryAnalyzer; rss is -1 when the status file could
        // not be read.
        intent.putExtra(MEMORY_HEAP, heap);
        intent.putExtra(MEMORY_FREE, free);
        intent.putExtra(MEMORY_RSS, rss);
        context.sendBroadcast(intent);
    }

}
