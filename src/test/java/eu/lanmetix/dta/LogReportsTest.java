package eu.lanmetix.dta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.dta.activities.PermissionsActivity;
import eu.lanmetix.dta.logreports.FileLogger;
import eu.lanmetix.dta.logreports.LogReportsFileGenerator;

/**
 * Crash reports zipped into Logs, logcat files in Logcat, and the rotation of those files.
 * Under Robolectric no logcat program runs, so the logger's reading loop ends at once: the files it
 * opens when it starts show its rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReportsTest {

    // ACRA and the file logger take over the JVM's crash handler, whose ACRA part ends the process
    private Thread.UncaughtExceptionHandler mCrashHandler;

    @Before
    public void keepCrashHandler() {
        mCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // the logs' singleton outlives an earlier test's app: begin as a new process does, without it
        ReflectionHelpers.setStaticField(LogReportsFileGenerator.class, "sIntance", null);
    }

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
        // ButterKnife turns clicks back on through the main looper (see StartAppTest)
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashIsZippedIntoLogsAndLogcatIsWrittenToLogcat() throws Exception {
        TestApp.activate();
        // the start asks for the required permissions, and the user grants them
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        permissions.findViewById(R.id.next).performClick();
        String[] required = Shadows.shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(required);
        int[] granted = new int[required.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        permissions.onRequestPermissionsResult(1, required, granted);

        ACRA.getErrorReporter().handleException(new IllegalStateException("broken on purpose"));
        File logs = new File(DTAApplication.getInstance().getFilesDir(), "Logs");
        TestApp.await("the report zipped into Logs", () -> list(logs).length == 1 && list(logs)[0].endsWith(".zip"));
        try (ZipFile zip = new ZipFile(new File(logs, list(logs)[0]))) {
            String report = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(report.contains("broken on purpose"));
        }
        File logcat = new File(DTAApplication.getInstance().getFilesDir(), "Logcat");
        TestApp.await("logcat.0.txt started", () -> Arrays.asList(list(logcat)).contains("logcat.0.txt"));
    }

    @Test
    public void loggerGoesOnAfterTheNewestFileWrapsAfterTwentyAndDropsOldNames() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File dir = new File(files, "Logcat");
        write(dir, "logcat.3.txt", 1000);
        write(dir, "logcat.7.txt", 2000);
        write(dir, "logcat.txt", 3000);
        new FileLogger(Log.VERBOSE, dir.getPath()).run();
        assertArrayEquals(new String[] { "logcat.3.txt", "logcat.7.txt", "logcat.8.txt" }, list(dir));

        File wrapping = new File(files, "Logcat2");
        write(wrapping, "logcat.0.txt", 1000);
        write(wrapping, "logcat.19.txt", 2000);
        new FileLogger(Log.VERBOSE, wrapping.getPath()).run();
        assertArrayEquals(new String[] { "logcat.0.txt", "logcat.19.txt" }, list(wrapping));
        // started anew: its old lines are gone
        assertTrue(new String(Files.readAllBytes(new File(wrapping, "logcat.0.txt").toPath()),
                StandardCharsets.UTF_8).matches("Starting new file at [^\\n]*\\n"));
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    private static void write(File dir, String name, long age) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("old lines\n");
        }
        assertTrue(file.setLastModified(System.currentTimeMillis() - 100000 + age));
    }
}
