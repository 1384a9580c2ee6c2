/*
 * Gives the context and debugger package to TDRSender, then starts one background thread that runs
 * the logcat command and sends each output line through TDRSender.sendLogcatLine until the stream
 * ends.
 */
package tdr.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * logcat 读取器
 */
public final class TDRLogcatReader {

    private static Thread thread;

    public static void onContext(Context context, String debuggerPackage) {
        TDRSender.onContext(context, debuggerPackage);
        // Only the first call starts a reader; later calls just pass the new context to TDRSender.
        if (thread == null) {
            thread = new Thread() {
                @Override
                public void run() {
                    readLogcat();
                }
            };
            thread.start();
        }
    }

    /**
     * 逐行读取 logcat 的输出并发送
     */
    private static void readLogcat() {
        try {
            Process process = Runtime.getRuntime().exec("logcat");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)
            );
            String line;
            // readLine blocks while logcat waits for more output, so the loop keeps running until
            // the logcat stream closes.
            while ((line = reader.readLine()) != null) {
                TDRSender.sendLogcatLine(line);
            }
        } catch (Exception e) {
            // Any failure, such as exec being refused, ends the reader. The thread field stays
            // set, so no later call starts it again.
            e.printStackTrace();
        }
    }
}
