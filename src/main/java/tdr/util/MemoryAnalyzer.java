/*
 * Samples memory every five seconds on a Timer thread and hands the Java heap size, the free part
 * of that heap and the process resident set size to TDRSender, which broadcasts them.
 */
package tdr.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 内存分析器
 */
public class MemoryAnalyzer {

    /**
     * Non-null once initialize has run; the null check makes later calls skip scheduling a second
     * timer.
     */
    private static Timer timer;

    public static void initialize() {
        if (timer == null) {
            timer = new Timer();
            // The first sample runs at once, then every 5000 ms; heap is Runtime.totalMemory and
            // free is the unused part of it, both in bytes.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long heap = Runtime.getRuntime().totalMemory();
                    long free = Runtime.getRuntime().freeMemory();
                    long rss = getProcessRealMemory();
                    TDRSender.sendMemoryInfo(heap, free, rss);
                }
            }, 0, 5_000);
        }
    }

    /**
     * 从文件中读取进程信息
     *
     * @return The amount of physical memory held in RAM for the process, in bytes, or -1
     */
    private static long getProcessRealMemory() {
        // Reads the first line containing VmRSS in this pid's status file, e.g. "VmRSS:   123456
        // kB": the trimmed part after ':' is "123456 kB", its first token parses to 123456, and
        // times 1024L gives 126418944 bytes, the long multiply avoiding int overflow. The result
        // stays -1 if the line is missing or reading fails.
        String statusPath = "/proc/" + android.os.Process.myPid() + "/status";
        long realMemory = -1;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(statusPath), StandardCharsets.UTF_8)
            );
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (!TextUtils.isEmpty(line)) {
                    if (line.contains("VmRSS")) {
                        String memoryStr = line.split(":")[1].trim();
                        String[] arr = memoryStr.split(" ");
                        realMemory = Integer.parseInt(arr[0]) * 1024L;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return realMemory;
    }

}
