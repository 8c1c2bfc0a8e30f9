/*
 * Runs JCMRServer from the runtime jar in a child JVM and checks it over HTTP. One test drives the
 * repository commands from put to an unknown command. The other places a bundle with an absent
 * requirement beside a copy of the runtime jar and expects exit code EXIT_ERROR and one error log.
 */
package de.evbenia.runtime;

import static de.evbenia.runtime.TestSupport.freePort;
import static de.evbenia.runtime.TestSupport.http;
import static de.evbenia.runtime.TestSupport.jar;
import static de.evbenia.runtime.TestSupport.java;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JCMRServer started as the README does, in a JVM of its own.
 */
public class JCMRServerTest {

    private static final String RUNTIME = "target/modules/de.evbenia.runtime_1.0.0.jar";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void servesTheRepositoryOfTheServerBundle() throws Exception {
        int port = freePort();
        String url = "http://localhost:" + port + "/Licenses/";
        // The arguments are the repository name, the port and a user option; http retries until
        // the child listens.
        Process server = java(folder.newFile(), "-cp", RUNTIME, "de.evbenia.runtime.JCMRServer", "Licenses", "" + port, "user=tomcat");
        try {
            // "b" is put before "a", yet the list is expected sorted as ["a","b"]; size is the
            // body's byte count.
            assertEquals("200 {\"name\":\"b\",\"size\":3}", http("POST", url + "put.json?name=b", "bbb"));
            assertEquals("200 {\"name\":\"a\",\"size\":4}", http("POST", url + "put.json?name=a", "text"));
            assertEquals("200 [\"a\",\"b\"]", http("GET", url + "list.json", null));
            assertEquals("200 text", http("GET", url + "get.json?name=a", null));
            // An unknown command is answered with 500 and the exception message.
            assertEquals("500 Unknown method: nope", http("GET", url + "nope.json", null));
        } finally {
            // destroy in finally keeps a failed assertion from leaving the child JVM running.
            server.destroy();
        }
    }

    @Test(timeout = 60000)
    public void failedStartExitsWith13AndLogsTheError() throws Exception {
        File modules = folder.newFolder("modules");
        File runtime = new File(modules, "de.evbenia.runtime_1.0.0.jar");
        // A fresh modules folder holds only the copied runtime and probe.needy.
        Files.copy(new File(RUNTIME).toPath(), runtime.toPath());
        jar(new File(modules, "probe.needy.jar"), "META-INF/MANIFEST.MF", "Bundle-SymbolicName: probe.needy\n"
                + "Require-Bundle: probe.absent\n");

        // Port 0 is passed; start is expected to fail before serving because probe.absent cannot
        // be resolved.
        Process server = java(folder.newFile(), "-cp", runtime.getPath(), "de.evbenia.runtime.JCMRServer", "Licenses", "0");
        assertEquals(IApplication.EXIT_ERROR, server.waitFor());
        // The log is expected as a single error_*.log in the temporary root, the parent of
        // modules.
        File[] logs = folder.getRoot().listFiles((dir, name) -> name.startsWith("error_") && name.endsWith(".log"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("BundleException: cannot find required bundle probe.absent for probe.needy"));
    }
}
