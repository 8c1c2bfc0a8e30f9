package de.evbenia.runtime.bundle;

import de.evbenia.runtime.BundleException;
import de.evbenia.runtime.bundle.manifest.ManifestElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class contains the meta information of bundle as it is specified in the
 * manifest file
 * 
 */
public class BundleData {

    /** Manifest file in a bundle */
    public static final String OSGI_BUNDLE_MANIFEST = "META-INF/MANIFEST.MF";

    private static final String BUNDLE_SYMBOLICNAME = "Bundle-SymbolicName";
    private static final String BUNDLE_CLASSPATH = "Bundle-ClassPath";
    private static final String BUNDLE_ACTIVATOR = "Bundle-Activator";
    private static final String APPLICATION = "Application-Class";
    private static final String REQUIRE_BUNDLE = "Require-Bundle";
    private static final String BUNDLE_VERSION = "Bundle-Version";

    /** The file location of the Bundle */
    private final File location;

    /** The symbolicName to uniquely identify the bundle */
    private String symbolicName;
    private ManifestElement[] classpath;
    private ManifestElement[] requiredBundles;
    private String activator;
    private String application;
    private String version;

    public BundleData(File file) {
        location = file;
    }

    public final String getSymbolicName() {
        return symbolicName;
    }

    /**
     * @return Bundle file object of this bundle
     */
    public File getFile() {
        return location;
    }

    /**
     * Returns the list of all required bundle in this bundle
     * 
     * @return A list of required bundles.
     */
    public List<ManifestElement> getRequiredBundles() {
        // Always returns a new list, which is empty when there is no Require-Bundle header.
        List<ManifestElement> required = new ArrayList<ManifestElement>();
        if (requiredBundles != null) {
            for (ManifestElement element : requiredBundles) {
                required.add(element);
            }
            return required;
        }
        return required;
    }

    /**
     * Returns the classpath of the bundle. If no classpath specifications are
     * present then "." is returned
     * 
     * @return A list of jar file names which builds the classpath of the bundle
     */
    public List<String> getClassPath() {
        List<String> result = new ArrayList<String>();
        // One manifest element can contribute several comma-free components. Without a
        // Bundle-ClassPath header the result is just ".", meaning the bundle root.
        if (classpath != null) {
            for (ManifestElement element : classpath) {
                for (String path : element.getValueComponents())
                    result.add(path);
            }
            return result;
        }
        result.add(".");
        return result;
    }

    public final String getActivator() {
        return activator;
    }

    public String getApplication() {
        return application;
    }

    /**
     * return a timestamp information derived the version information.
     * 
     * @return timestamp data
     */
    public int getTimeStamp() {
        // Takes at most 8 characters after the last dot, so "1.0.0.12345678" gives 12345678. Eight
        // digits always fit in an int. Without a Bundle-Version header the result is 0.
        final int pos = version != null ? version.lastIndexOf('.') : -1;
        try {
            // The substring throws when fewer than 8 characters follow the dot, and non-digits
            // make parsing fail; both cases yield 0.
            return pos >= 0 ? Integer.parseInt(version
                    .substring(pos + 1, pos + 9)) : 0;
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * Load information from a manifest file
     * 
     * @param manifest
     *            The manifest file represented by a map of key-value pairs.
     * @throws BundleException
     */
    public void loadManifest(Map<String, String> manifest) throws BundleException {
        ManifestElement[] bsnHeader = ManifestElement.parseHeader(
                BUNDLE_SYMBOLICNAME, manifest);
        if (bsnHeader != null) {
            // Only the first element of the header is used. "org.foo_1.0" becomes "org.foo".
            // Without the header the name keeps its previous value.
            String name = bsnHeader[0].getValue();
            int pos = name.indexOf("_");
            // keep only the part before the first underscore
            this.symbolicName = pos < 0 ? name : name.substring(0, pos);
        }
        // Raw header strings, not parsed, and null when the header is absent.
        this.activator = manifest.get(BUNDLE_ACTIVATOR);
        application = manifest.get(APPLICATION);
        classpath = ManifestElement.parseHeader(BUNDLE_CLASSPATH, manifest);
        requiredBundles = ManifestElement.parseHeader(REQUIRE_BUNDLE, manifest);
        version = manifest.get(BUNDLE_VERSION);
    }

    @Override
    public String toString() {
		return "BundleData for "+ (location!=null ? location.getName() : "system bundle");
    }
}
