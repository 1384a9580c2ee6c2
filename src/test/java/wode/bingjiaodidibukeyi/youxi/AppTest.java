/*
 * Robolectric tests that drive the app as its manifest creates it. They check the detail page's
 * layout and URL, and what reaches the debugger package as broadcasts: crashes through
 * CrashHandler, logcat lines, memory reports from MemoryAnalyzer, and HotLoader patching. Each
 * broadcast check reads the shadow application's recorded intents through sent, filtered by action
 * and by DEBUGGER. The logcat and memory tests poll, since those broadcasts come from background
 * threads.
 */
package wode.bingjiaodidibukeyi.youxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import tdr.util.CrashHandler;
import tdr.util.HotLoader;
import tdr.util.MemoryAnalyzer;

/**
 * The app's jobs, each through the app as its manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Only broadcasts aimed at this package count in sent.
     */
    private static final String DEBUGGER = "com.tiecode.develop";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts of one action sent to the debugger package. */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Iterating a copy keeps the loop from failing if a background thread records a broadcast
        // meanwhile.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction()) && DEBUGGER.equals(intent.getPackage())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void windowFillsWithBrowserShowingThePage() {
        GameDetailPage page = Robolectric.buildActivity(GameDetailPage.class).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertSame(page.rootLayout, content.getChildAt(0));
        // -1 is MATCH_PARENT, so the root layout fills the window both ways.
        assertEquals(-1, page.rootLayout.getLayoutParams().width);
        assertEquals(-1, page.rootLayout.getLayoutParams().height);
        assertEquals(1, page.rootLayout.getChildCount());
        assertSame(page.webView, page.rootLayout.getChildAt(0));
        assertEquals("https://avg.163.com/game/detail/460239", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void uncaughtThrowableIsSentOnceThenHandedToThePreviousHandler() throws Exception {
        assertTrue(app instanceof TiecodeDebugApplication);
        List<Throwable> previous = new ArrayList<>();
        // A recording handler is installed first, so init saves it as the one to pass throwables
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        CrashHandler.getInstance().init();
        // The second init finds CrashHandler already the default and changes nothing. If it saved
        // itself as the previous handler, the crash would be sent more than once.
        CrashHandler.getInstance().init();
        IllegalStateException error = new IllegalStateException("boom");
        Thread thread = new Thread(() -> {
            throw error;
        });
        thread.start();
        // join returns only after the uncaught handler has run on the dying thread, so the
        // broadcasts can be checked straight away.
        thread.join();
        List<Intent> crashes = sent("com.tiecode.CRASH");
        assertEquals(1, crashes.size());
        assertSame(error, crashes.get(0).getSerializableExtra("crash"));
        assertEquals(List.of(error), previous);
    }

    @Test
    public void logLinesReachTheDebugger() throws Exception {
        // nanoTime makes the mark unique to this run, so no earlier log line can match.
        String mark = "line " + System.nanoTime();
        Log.i("AppTest", mark + " one");
        Log.w("AppTest", mark + " two");
        List<String> lines = new ArrayList<>();
        // Polls up to 100 times at 100 ms, about 10 seconds in all. Each pass rebuilds the list
        // until both marked lines have arrived.
        for (int i = 0; i < 100 && lines.size() < 2; i++) {
            Thread.sleep(100);
            lines.clear();
            for (Intent intent : sent("com.tiecode.LOGCAT")) {
                String line = intent.getStringExtra("log_line");
                if (line.contains(mark)) {
                    lines.add(line);
                }
            }
        }
        assertEquals(2, lines.size());
        // endsWith is used because each logcat line carries a prefix before the message.
        assertTrue(lines.get(0).endsWith(mark + " one"));
        assertTrue(lines.get(1).endsWith(mark + " two"));
    }

    @Test
    public void memoryIsReportedByOneTimer() throws Exception {
        // Makes Process.myPid() return the running JVM's pid, so a lookup by pid sees a live
        // process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        MemoryAnalyzer.initialize();
        MemoryAnalyzer.initialize();
        // Waits up to 5 seconds for a first report, then one more second, so that a second timer,
        // if started, would have time to report too.
        for (int i = 0; i < 50 && sent("com.tiecode.MEMORY").isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        List<Intent> reports = sent("com.tiecode.MEMORY");
        assertEquals(1, reports.size());
        Intent report = reports.get(0);
        // 0 is the value given for a missing extra, so each > 0 check also proves the extra was
        // set.
        assertTrue(report.getLongExtra("memory_heap", 0) > 0);
        assertTrue(report.getLongExtra("memory_free", 0) > 0);
        assertTrue(report.getLongExtra("memory_rss", 0) > 0);
    }

    @Test
    public void hotLoadCopiesNativeLibsAndAddsResources() throws Exception {
        File libDir = new File(temp.getRoot(), "lib");
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        // A patch path that does not exist must log the failure and leave the native library
        // directory uncreated.
        HotLoader.load(app, new File(temp.getRoot(), "missing").getPath());
        assertEquals("Hot load failed!", ShadowLog.getLogsForTag("Tiecode HotLoader").get(0).msg);
        assertFalse(libDir.exists());

        File patch = temp.newFolder("patch");
        // One library per supported ABI, each file holding its ABI name, so a copy is found
        // whichever ABI is chosen.
        for (String abi : Build.SUPPORTED_ABIS) {
            File abiDir = new File(patch, "native_lib/" + abi);
            abiDir.mkdirs();
            Files.writeString(new File(abiDir, "libpatch.so").toPath(), abi);
        }
        // res.ap_ is a zip holding one asset; reading it back through app.getAssets() proves the
        // resources were added to the running app.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(patch, "res.ap_")))) {
            zip.putNextEntry(new ZipEntry("assets/patch.txt"));
            zip.write("patched".getBytes());
        }
        HotLoader.load(app, patch.getPath());
        assertTrue(new File(libDir, "libpatch.so").isFile());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open("patch.txt")))) {
            assertEquals("patched", reader.readLine());
        }
    }
}
