package de.evbenia.runtime.bundle;

/**
 * An instance of <code>BundleActivator</code> is part of a bundle and manages
 * the start and stop methods of that bundle.
 */
public interface BundleActivator {

    /**
     * This method is called when a bundle is started.
     * 
     * The bundle activator object can use this method to perform application
     * specific initialization.
     * 
     * @param context
     *            The bundle of the bundle activator object.
     */

    void start(Bundle context) throws Exception;

    /**
     * This method is called when a bundle is stopped.
     * 
     * The bundle activator object can use this method to free any resources
     * that may be locked or referenced by the bundle activator.
     */

    void stop() throws Exception;
}
