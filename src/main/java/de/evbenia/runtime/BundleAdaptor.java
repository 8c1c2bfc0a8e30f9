/*
 * Manages a runtime's bundles: createBundle reads one bundle's manifest and registers it by
 * symbolic name, and initializeBundles must run after every bundle is created, because it links
 * each bundle to the bundles it requires. initializeBundles then builds class path entries, starts
 * all activators and, when asked, starts the single application bundle. It also installs a
 * "bundle" URL protocol on the system class loader, whose connections search every registered
 * bundle for a resource. stopBundles reverses startup: it stops the activators, then asks the
 * application for its exit code.
 */
package de.evbenia.runtime;

import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.runtime.bundle.BundleData;
import de.evbenia.runtime.bundle.manifest.ManifestElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the dependencies between the bundles, starts their activators and the
 * application bundle, and serves bundle resources through the "bundle" URL protocol.
 *
 */
public class BundleAdaptor {

    /**
     * Symbolic name of the runtime itself; a bundle with this name is never stored, and
     * requirements on it are skipped during resolution.
     */
    private static String RUNTIME_BUNDLE_ID = "de.evbenia.runtime";
    private static String RESOLUTION_DIRECTIVE = "resolution";
    private static String OPTIONAL_DIRECTIVE = "optional";
    public static final String PROTOCOL = "bundle";

    /**
     * Keyed by symbolic name, so a later bundle with the same name replaces the earlier one;
     * HashMap iteration order is unspecified.
     */
    private Map<String, Bundle> bundles = new HashMap<String, Bundle>();
    private Bundle applicationBundle;

    /**
     * Get all bundles.
     * 
     * @return The list of bundles.
     */
    public Bundle[] getBundles() {
        return bundles.values().toArray(new Bundle[bundles.size()]);
    }

    /**
     * Return the bundle which have the given symbolic name.
     * 
     * @param name The symbolic name.
     *
     * @return The bundle or null.
     */
    public Bundle getBundle(String name) {
        return bundles.get(name);
    }

    /**
     * Parses the bundle's manifest and registers the bundle; throws BundleException when the
     * manifest is absent or cannot be read.
     */
    public void createBundle(File file) throws BundleException {
        BundleData data = new BundleData(file);
        Bundle p = new Bundle(data, this);

        p.initializeBundleFile();
        Map<String, String> headers = null;
        InputStream stream = p.getInputStream(BundleData.OSGI_BUNDLE_MANIFEST, false);
        if (stream != null) {
            try {
                headers = ManifestElement.parseBundleManifest(stream);

            } catch (IOException e) {
                throw new BundleException("Error reading manifest for bundle at the location: " + p.getSymbolicName(), e);
            }
        }
        // Null here means no manifest stream was found, since a read failure has already thrown.
        if (headers == null) {
            throw new BundleException("The manifest file could not be found in the bundle " + p.getSymbolicName());
        }

        // The symbolic name used as the map key below is only read after the manifest has been
        // loaded.
        data.loadManifest(headers);

        if (!RUNTIME_BUNDLE_ID.equals(p.getSymbolicName())) {
            bundles.put(p.getSymbolicName(), p);
        }
    }

    /**
     * Initialize and start all the bundles.
     * 
     * @param args The startup parameters (see {@link JCMRServer#run(String[])}).
     * @throws BundleException In case of an error.
     */
    public void initializeBundles(String[] args, boolean start) throws Throwable {
        // The JVM accepts a stream handler factory only once and throws an Error on a second call,
        // so this method can run only once per JVM.
        URL.setURLStreamHandlerFactory(getFactory());
        registerBundleUrl();

        for (String key : bundles.keySet()) {
            Bundle p = bundles.get(key);

            // Dependencies are looked up in the map, which is why every bundle must be created
            // before this loop.
            for (ManifestElement required : p.getRequiredBundles()) {
                String requiredId = required.getValue();
                if (RUNTIME_BUNDLE_ID.equals(requiredId)) {
                    continue;
                }

                Bundle dependency = bundles.get(requiredId);
                if (dependency == null) {
                    String requirePolicy = required.getDirective(RESOLUTION_DIRECTIVE);
                    // A missing bundle is tolerated only when its resolution directive equals
                    // "optional"; with no directive or any other value, resolution fails.
                    if (requirePolicy == null || !OPTIONAL_DIRECTIVE.equals(requirePolicy)) {
                        throw new BundleException("cannot find required bundle " + required + " for " + key);
                    }

                } else {
                    p.addRequiredBundle(dependency);
                }
            }

            // Runs after this bundle's dependencies have been attached.
            p.initializeClassPathEntries();
        }

        // Activators start only after every bundle has been resolved, in the map's unspecified
        // order.
        for (Bundle bundle : bundles.values()) {
            bundle.startActivator();
        }
        
        if (start) {
            // Find the bundle with the application extension.
            applicationBundle = null;
            // Exactly one bundle may report an application name; zero or two or more is an error.
            for (Bundle p : bundles.values()) {
                String appName = p.getApplicationName();
                if (appName != null) {
                    if (applicationBundle != null) {
                        throw new BundleException("Multiple application bundles found " + applicationBundle.getSymbolicName() + " and " + p.getSymbolicName());
                    }

                    applicationBundle = p;
                }
            }
            if (applicationBundle == null) {
                throw new BundleException("No application bundle found.");
            }

            applicationBundle.startApplication(args);
        }
    }

    /**
     * Returns the application's exit code, or SHUTDOWN when no application was started or its stop
     * throws.
     */
    public int stopBundles() throws Exception {

        for (Bundle bundle : bundles.values()) {
            bundle.stopActivator();
        }

        // Try to exit the application extension.
        try {
            if (applicationBundle == null) {
                return IApplication.SHUTDOWN;
            }
            return applicationBundle.getApplication().stop();
        } catch (Exception e) {
        }
        
        return IApplication.SHUTDOWN;
    }

    private void registerBundleUrl() throws BundleException {
        try {
            URL u = new URL(PROTOCOL + ":///");
            URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            // addURL is protected, hence reflection; any failure, including a system class loader
            // that is not a URLClassLoader, is wrapped.
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
            method.setAccessible(true);
            method.invoke(urlClassLoader, new Object[] { u });
        } catch (Exception e) {
            throw new BundleException("Cannot register bundle class path entry", e);
        }
    }

    private URLStreamHandlerFactory getFactory() {
        return new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Returning null for other protocols lets the JVM use its built-in handlers.
                if (PROTOCOL.equals(protocol)) {
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) {
                            return new URLConnection(url) {
                                @Override
                                public void connect() {
                                    // Only logs; the resource lookup happens in getInputStream.
                                    System.out.println("connect to " + url.toExternalForm());
                                }

                                @Override
                                public synchronized InputStream getInputStream() throws IOException {
                                    // Drops the leading slash, so "/a/b.txt" is looked up as
                                    // "a/b.txt".
                                    String file = url.getFile().substring(1);
                                    InputStream is = findResource(file);

                                    if (is != null) {
                                        return is;
                                    }
                                    throw new FileNotFoundException(file);
                                }
                            };
                        }
                    };
                }
                return null;
            }
        };
    }

    /**
     * Returns the first match in map iteration order, so when several bundles hold the same path,
     * which one wins is not fixed.
     */
    private InputStream findResource(String file) {
        for (Bundle bundle : bundles.values()) {
            InputStream is = bundle.getInputStream(file, true);
            if (is != null) {
                return is;
            }
        }
        return null;
    }

}
