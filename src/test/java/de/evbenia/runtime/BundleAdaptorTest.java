/*
 * Builds bundles as temporary jars or folders, registers them with a BundleAdaptor and checks what
 * Bundle and ManifestElement report. The tests cover manifest parsing, refusal of bad manifests,
 * the entry search, and in the last test resolution, system class loading and the activator's
 * start and stop.
 */
package de.evbenia.runtime;

import static de.evbenia.runtime.TestSupport.compile;
import static de.evbenia.runtime.TestSupport.jar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.runtime.bundle.manifest.ManifestElement;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading, resolving and starting bundles through BundleAdaptor. initializeBundles runs once per
 * JVM, so only one test calls it.
 */
public class BundleAdaptorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so each test gets its own adaptor field.
     */
    private final BundleAdaptor adaptor = new BundleAdaptor();

    @Test
    public void readsTheManifestHeaders() throws Exception {
        // The manifest uses CRLF line ends and ends with an empty line. " be.other" continues
        // "pro", so the second clause reads "probe.other", and the quotes keep the comma of
        // "[1.0,2.0)" from splitting the clause.
        adaptor.createBundle(jar(folder.newFile("parsed.jar"),
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n"
                        + "Bundle-SymbolicName: probe.parsed_2.0;singleton:=true\r\n"
                        + "Bundle-Version: 1.0.0.20240131\r\n"
                        + "Require-Bundle: probe.lib;bundle-version=\"[1.0,2.0)\";resolution:=optional, pro\r\n"
                        + " be.other\r\n"
                        + "Bundle-ClassPath: .,lib/a.jar;lib/b.jar\r\n\r\n",
                "lib/a.jar", Files.readAllBytes(jar(folder.newFile("a.jar"), "a.txt", "a").toPath()),
                "lib/b.jar", Files.readAllBytes(jar(folder.newFile("b.jar"), "b.txt", "b").toPath())));

        // The lookup uses "probe.parsed", so the test expects the "_2.0" suffix and the singleton
        // directive to be left out of the symbolic name.
        Bundle bundle = adaptor.getBundle("probe.parsed");
        // The expected time stamp is the last part of Bundle-Version 1.0.0.20240131, read as a
        // number.
        assertEquals(20240131, bundle.getTimeStamp());
        adaptor.createBundle(jar(folder.newFile("unversioned.jar"), "META-INF/MANIFEST.MF", "Bundle-SymbolicName: probe.unversioned\n"));
        // Without Bundle-Version the time stamp is expected to be 0.
        assertEquals(0, adaptor.getBundle("probe.unversioned").getTimeStamp());
        List<ManifestElement> required = bundle.getRequiredBundles();
        assertEquals(2, required.size());
        // getValue joins only the components, and the bundle-version attribute is not kept, so
        // just "probe.lib" remains.
        assertEquals("probe.lib", required.get(0).getValue());
        assertEquals("optional", required.get(0).getDirective("resolution"));
        assertEquals("probe.other", required.get(1).getValue());
        assertNull(required.get(1).getDirective("resolution"));

        // The clause "lib/a.jar;lib/b.jar" has two components, and the test expects both nested
        // jars to be readable afterwards.
        bundle.initializeClassPathEntries();
        assertNotNull(bundle.getInputStream("a.txt", false));
        assertNotNull(bundle.getInputStream("b.txt", false));
    }

    @Test
    public void refusesUnreadableManifests() throws Exception {
        // The cases are: no manifest at all, an unclosed quote, the empty clause in "a,,b", and a
        // line without a colon. Each must raise BundleException.
        String[] manifests = { null, "Bundle-SymbolicName: probe.quote\nRequire-Bundle: a;x=\"1,2\n",
                "Bundle-SymbolicName: probe.empty\nRequire-Bundle: a,,b\n", "no header\n" };
        for (String manifest : manifests) {
            File file = folder.newFile();
            try {
                adaptor.createBundle(manifest == null ? jar(file, "a.txt", "a") : jar(file, "META-INF/MANIFEST.MF", manifest));
                fail("accepted " + manifest);
            } catch (BundleException e) {
                // expected
            }
        }
        // A refused bundle must leave nothing registered.
        assertEquals(0, adaptor.getBundles().length);
    }

    @Test
    public void findEntriesMatchesTheNameInsideTheFolder() throws Exception {
        String manifest = "Bundle-SymbolicName: probe.jar\n";
        // Of conf/plugin.xml, conf/other.xml and conf/sub/plugin.xml, only the first may match
        // "plugin*.xml" in "conf", so the pattern applies to the name directly inside the folder
        // and not to subfolders.
        adaptor.createBundle(jar(folder.newFile("entries.jar"), "META-INF/MANIFEST.MF", manifest,
                "conf/plugin.xml", "", "conf/other.xml", "", "conf/sub/plugin.xml", ""));
        File dir = folder.newFolder("probe.dir");
        new File(dir, "conf").mkdir();
        new File(dir, "conf/plugin.xml").createNewFile();
        new File(dir, "META-INF").mkdir();
        Files.write(new File(dir, "META-INF/MANIFEST.MF").toPath(), "Bundle-SymbolicName: probe.dir\n".getBytes());
        adaptor.createBundle(dir);

        assertEquals(Collections.singletonList("conf/plugin.xml"), adaptor.getBundle("probe.jar").findEntries("conf", "plugin*.xml"));
        assertEquals(Collections.singletonList("conf/plugin.xml"), adaptor.getBundle("probe.dir").findEntries("conf", "plugin*.xml"));
    }

    @Test
    public void resolvesAndStartsBundles() throws Throwable {
        File classes = folder.newFolder("classes");
        // Nested goes into nested.jar and Activator under bin/probe of the folder. The activator
        // reports its start and stop through the system property "probe".
        byte[] nested = compile(classes, "probe.Nested", "package probe; public class Nested {}");
        byte[] activator = compile(classes, "probe.Activator", "package probe;\n"
                + "public class Activator implements de.evbenia.runtime.bundle.BundleActivator {\n"
                + "  public void start(de.evbenia.runtime.bundle.Bundle b) { System.setProperty(\"probe\", \"started \" + b); }\n"
                + "  public void stop() { System.setProperty(\"probe\", \"stopped\"); }\n"
                + "}");
        // An unpacked bundle with its classes under bin/ and a nested jar
        File dir = folder.newFolder("probe.dir");
        jar(new File(dir, "nested.jar"), "probe/Nested.class", nested);
        new File(dir, "bin/probe").mkdirs();
        Files.write(new File(dir, "bin/probe/Activator.class").toPath(), activator);
        new File(dir, "META-INF").mkdir();
        // probe.lib is required, probe.missing is optional and not installed, and
        // de.evbenia.runtime names the runtime itself, so resolution is expected to succeed
        // without probe.missing.
        Files.write(new File(dir, "META-INF/MANIFEST.MF").toPath(), ("Bundle-SymbolicName: probe.dir\n"
                + "Bundle-Activator: probe.Activator\n"
                + "Bundle-ClassPath: ., nested.jar\n"
                + "Require-Bundle: probe.lib, probe.missing;resolution:=optional, de.evbenia.runtime\n").getBytes());
        adaptor.createBundle(dir);
        adaptor.createBundle(jar(folder.newFile("lib.jar"), "META-INF/MANIFEST.MF", "Bundle-SymbolicName: probe.lib\n",
                "probe/lib.txt", "lib"));

        adaptor.initializeBundles(new String[0], false);

        // start stores "started " plus the bundle's toString.
        assertEquals("started Bundle: probe.dir", System.getProperty("probe"));
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        // The class from the nested jar is expected to be defined by the system class loader
        // itself, not by a child loader.
        assertSame(loader, loader.loadClass("probe.Nested").getClassLoader());
        assertEquals('l', loader.getResourceAsStream("probe/lib.txt").read());
        Bundle bundle = adaptor.getBundle("probe.dir");
        // With true the entry of the required bundle probe.lib is found; with false only the
        // bundle's own entries count.
        assertNotNull(bundle.getInputStream("probe/lib.txt", true));
        assertNull(bundle.getInputStream("probe/lib.txt", false));
        assertEquals(dir, bundle.getInstallDir());

        // stopBundles is expected to return SHUTDOWN after calling the activator's stop.
        assertEquals(IApplication.SHUTDOWN, adaptor.stopBundles());
        assertEquals("stopped", System.getProperty("probe"));
    }
}
