package de.evbenia.runtime.bundle;

import de.evbenia.runtime.BundleAdaptor;
import de.evbenia.runtime.BundleException;
import de.evbenia.runtime.IApplication;
import de.evbenia.runtime.bundle.manifest.ManifestElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>Bundle</code> class represents functionality to
 * load a jar file (bundle), provide access to entries of the jar file,
 * a to provide access to depending bundles.
 * 
 */
public class Bundle {

    /** Information Object of the Bundle */
    private final BundleData bundleData;

    /** Bundle Container */
    final BundleAdaptor adaptor;

    /** Bundle representation, class access */
    private BundleFile bundleFile;

    /** Install Directory */
    private File installDir;

    /** List of required Bundles */
    private List<Bundle> requiredBundles = new ArrayList<Bundle>();

    /** List of bundle entries for class access */
    private List<BundleFile> classPath = new ArrayList<BundleFile>();

    /** Activator Object */
    private BundleActivator activator;

    /** Application */
    private IApplication application;

    /**
     * Constructor of a bundle object
     * 
     * @param bundleData
     *            the information object
     * @param adp
     *            the container of the bundle
     */
    public Bundle(BundleData bundleData, BundleAdaptor adp) {
        this.bundleData = bundleData;
        adaptor = adp;
    }

    public String getSymbolicName() {
        return bundleData.getSymbolicName();
    }

    /**
     * Return install directory of the bundle
     * 
     * @return The file object of the install directory
     */
    public File getInstallDir() {
        return installDir;
    }

    /**
     * Create Bundle File object.
     * 
     * @throws BundleException
     */
    public BundleFile initializeBundleFile() throws BundleException {
        try {
            File file = bundleData.getFile();
            if (file.isDirectory()) {
            	// A directory is read straight from disk through BundleDir; any other file is
            	// treated as a zip/jar archive and loaded fully into memory.
            	bundleFile = new BundleDir(file);
            	installDir = file;
            } else {
            	bundleFile = new BundleFile(file);
                // For an archive the install directory is the folder holding it, not the archive
                // itself.
                installDir = file.getParentFile();
            }
        } catch (Exception e) {
            // Every failure, including IOException from reading the archive, becomes a
            // BundleException that keeps the original cause.
            throw new BundleException(e.getMessage(), e);
        }
        return bundleFile;
    }

    public List<ManifestElement> getRequiredBundles() {
        return bundleData.getRequiredBundles();
    }


    /** Adds a bundle to the list of dependant bundles */
    public void addRequiredBundle(Bundle bundle) {
        requiredBundles.add(bundle);
    }

    /** Initializes the list of bundle entries for class access */
    public void initializeClassPathEntries() throws Exception {
        for (String cp : bundleData.getClassPath()) {
            // "." names the bundle root, which getInputStream already searches through bundleFile,
            // so it adds no class path entry.
            if (".".equals(cp)) {
                // do nothing
            } else {
                // Nested entries are looked up only in this bundle, not in required bundles, and
                // bundleFile must already be set by initializeBundleFile. Each nested jar is read
                // fully into memory.
                final InputStream in = getInputStream(cp, false);
                if (in == null)
                    throw new ClassNotFoundException("No entry found for " + cp
                            + " in " + getSymbolicName());
                classPath.add(new BundleFile(in));
            }
        }
    }

    /** Start an activator is it is specified in the bundle data */
    public void startActivator() throws Exception {
    	final String name = bundleData.getActivator();
        if (name != null) {
            try {
                // Class.forName(String) resolves through the class loader that loaded this class,
                // so the activator must be visible to that loader.
                activator = (BundleActivator) Class.forName(name)
                        .newInstance();
                if (activator == null)
                    throw new NullPointerException();
                
            } catch (Throwable t) {
                // A class that cannot be loaded, cannot be instantiated or does not implement
                // BundleActivator is reported as ClassNotFoundException. Errors from start() are
                // outside the try and are thrown unwrapped.
                throw new ClassNotFoundException("Cannot find activator class "
                        + name + " in bundle " + getSymbolicName(), t);
            }
            // call the start method of the activator to indicate
            // the start of the Bundle
            // Any exception from the activators start is re-thrown
            activator.start(this);
        }
    }

    /** Stop the activator */
    public void stopActivator() throws Exception {
        if (activator != null) {
            activator.stop();
            // This is reached only when stop() returns normally; if it throws, the activator stays
            // set.
            activator = null;
        }
    }

    public String getApplicationName() {
        return bundleData.getApplication();
    }

    /** Start an application and run it */
    public void startApplication(String[] args) throws Throwable {
        final String name = getApplicationName();
        // A missing application name makes Class.forName throw NullPointerException, which is
        // reported as ClassNotFoundException.
        try {
            application = (IApplication) Class.forName(name).newInstance();
            if (application == null)
                throw new NullPointerException();
        } catch (Throwable t) {
            throw new ClassNotFoundException("Cannot find application class "
                    + name + " in bundle " + getSymbolicName(), t);
        }
        // Call the start method of the application
        // Any exception from the application is re-thrown
        application.start(args);
    }

    public IApplication getApplication() {
        return application;
    }

    public int getTimeStamp() {
        return bundleData.getTimeStamp();
    }

    /** Returns the bundle objects managed in @see BundleAdaptor */
    public Bundle[] getBundles() {
        return adaptor.getBundles();
    }


  /** returns the input stream for a class in the Bundle or a depending Bundle */
  public InputStream getInputStream(final String path, boolean checkRequiredBundles) {
      // Lookup order is this bundle, then the nested class path entries in manifest order, then
      // the required bundles in the order they were added. The first match wins, and null means
      // not found.
      try {
        return bundleFile.getInputStream(path);
      } catch (FileNotFoundException e) {
        // ignore
      }
      for (BundleFile file : classPath) {
        try {
          return file.getInputStream(path);
        } catch (FileNotFoundException e) {
          // ignore
        }
      }
      if (checkRequiredBundles) {
          for (Bundle bundle : requiredBundles) {
            // The flag is passed on as true, so the search also covers the dependencies of
            // dependencies.
            InputStream stream = bundle.getInputStream(path, true);
            if (stream != null) {
              return stream;
            }
          }
          return null;
      } else {
          return null;
      }
    }

    /**
     * Return a list of entries in this bundle which begins with pattern
     * prefix and ends with pattern suffix
     *
     * @param dir
     *            directory or location from where the specification is valid
     * @param filePatternPath
     *            File pattern in the form of *.xxx
     * @return list of entries which matches the given file patterns
     */
    public List<String> findEntries(String dir, String filePatternPath) {
        List<String> streams = new ArrayList<String>();
        List<String> entries = bundleFile.getEntryNames(dir);
        for (String entry : entries) {
            // Only the first '*' counts. For "plugin*.xml" an entry's name must start with "plugin" and
            // end with ".xml". Without a '*', pos is -1 and the whole pattern is used as the
            // suffix.
            int pos = filePatternPath.indexOf("*");
            if (pos > 0) {
                String before = filePatternPath.substring(0, pos);
                // Entries carry their directory prefix, for example "conf/plugin.xml", so a prefix
                // before '*' is compared against the name after the last folder.
                if (!entry.substring(entry.lastIndexOf('/', entry.length() - 2) + 1).startsWith(before))
                    continue;
            }
            String after = filePatternPath.substring(pos + 1);
            if (entry.endsWith(after))
                streams.add(entry);
        }

        return streams;
    }

    /** Returns the name of the bundle */
    @Override
    public String toString() {
        return "Bundle: " + getSymbolicName();
    }
}
