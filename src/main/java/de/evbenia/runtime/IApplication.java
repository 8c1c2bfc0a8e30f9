package de.evbenia.runtime;

/**
 * This interface is used by application extensions.
 *
 */
public interface IApplication {

    /**
     * Successful exit.
     */
    public static final int SHUTDOWN = 0;

    /**
     * Error exit.
     */
    public static final int EXIT_ERROR = 13;

    /**
     * An exit code returned to indicate that the framework should be restarted.
     */
    public static final int EXIT_RESTART = 99;

    /**
     * Run the application.
     * 
     * @param args startup parameters 
     * @throws Throwable In case of an error.
     */
    public void start(String[] args) throws Throwable;

    /**
     * Asks the application to stop.
     *
     * @return exit code, see {@link #SHUTDOWN} and the EXIT_* constants
     */
    public int stop() throws Exception;

}
