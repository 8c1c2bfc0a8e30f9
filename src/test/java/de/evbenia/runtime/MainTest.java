/*
 * Runs Main in this JVM: run starts the application of the highest bundle version and returns the
 * code of its stop, log falls back to stderr, and getRuntimeBundle picks the highest runtime jar.
 * The tests set the static fields MODULES_DIR, logFile and installLocation of Main directly.
 */
package de.evbenia.runtime;

import static de.evbenia.runtime.TestSupport.compile;
import static de.evbenia.runtime.TestSupport.jar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starting and stopping the runtime through Main, which exists once per JVM, its log and the
 * search for the runtime jar.
 */
public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    @Test(timeout = 60000)
    public void runStartsTheHighestVersionAndReturnsTheStopExitCode() throws Exception {
        byte[] app = compile(folder.newFolder("classes"), "probe.App", "package probe;\n"
                + "public class App implements de.evbenia.runtime.IApplication {\n"
                + "  public void start(String[] args) { System.setProperty(\"probe\", java.util.Arrays.toString(args)); }\n"
                + "  public int stop() { return EXIT_RESTART; }\n"
                + "}");
        // Main reads the bundles from MODULES_DIR beside its install location, target/classes.
        File modules = folder.newFolder("modules");
        // MODULES_DIR is read relative to the install location target/classes; "../" climbs to
        // target.
        Main.MODULES_DIR = "../" + folder.getRoot().getName() + "/modules/";
        // 1.10.0 must win over 1.9.0 as numbers, while as text "1.9" would sort after "1.10". Only
        // 1.10.0 holds App; 1.9.0 names a class that is not there.
        jar(new File(modules, "probe.app_1.9.0.jar"), "META-INF/MANIFEST.MF", "Bundle-SymbolicName: probe.app\n"
                + "Application-Class: probe.Missing\n");
        jar(new File(modules, "probe.app_1.10.0.jar"), "META-INF/MANIFEST.MF", "Bundle-SymbolicName: probe.app\n"
                + "Application-Class: probe.App\n", "probe/App.class", app);
        // A jar with no version after its '_' is not a bundle.
        new File(modules, "notes_old.jar").createNewFile();

        // The one-element array lets the anonymous thread hand its result back.
        final int[] result = new int[1];
        Thread thread = new Thread() {
            public void run() {
                result[0] = new Main().run(new String[] { "repo", "1" });
            }
        };
        thread.start();
        // Polls until run blocks in WAITING, after the application has started, or until the
        // thread ends.
        while (thread.getState() != Thread.State.WAITING && thread.isAlive())
            Thread.sleep(10);
        assertEquals("[repo, 1]", System.getProperty("probe"));

        // Stopping the default Main releases run, which is expected to return App's EXIT_RESTART.
        Main.getDefault().stop();
        thread.join();
        assertEquals(IApplication.EXIT_RESTART, result[0]);
    }

    @Test
    public void logFallsBackToTheConsole() throws Exception {
        // No "missing" folder is created, so writing the file fails and the message must reach
        // System.err.
        Main.logFile = new File(folder.getRoot(), "missing/error.log");
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // autoflush writes each message to console at once; finally restores the real stderr.
        System.setErr(new PrintStream(console, true));
        try {
            Main.log("probe message");
        } finally {
            System.setErr(err);
        }
        assertTrue(console.toString(), console.toString().contains("probe message"));
    }

    @Test
    public void runtimeBundleIsTheHighestVersionOfTheRuntimeJar() throws Exception {
        File dir = folder.newFolder("de.evbenia.runtime");
        // Two runtime versions, 1.2.0 and 1.10.0, sit among other jars;
        // de.evbenia.runtime.extra_2.0.0 is higher but must not count as the runtime, and
        // notes_old has no version.
        for (String name : new String[] { "a_1.0.0", "b_1.0.0", "c_1.0.0", "de.evbenia.runtime_1.2.0",
                "de.evbenia.runtime_1.10.0", "de.evbenia.runtime.extra_2.0.0", "notes_old", "z_1.0.0" })
            new File(dir, name + ".jar").createNewFile();
        Main.installLocation = dir.toURI().toURL();

        assertEquals(new File(dir, "de.evbenia.runtime_1.10.0.jar").getAbsolutePath(), Main.getRuntimeBundle());
    }
}
