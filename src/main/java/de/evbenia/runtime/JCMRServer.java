/*
 * Entry point that runs Main and exits the JVM with its result code. In test mode it replaces
 * Main's bundle list with a fixed set and passes a repository name, a free local port and a user
 * argument instead of the command line.
 */
package de.evbenia.runtime;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the runtime through {@link Main}. In test mode a fixed set of bundles and a free
 * port are used.
 *
 */
public class JCMRServer {

    private static final String REPOSITORY = "Licenses";
    private static final String USER = "tomcat";
    
    
    public static void main(String[] args) {
        if (Main.isTest()) {
            // The shared list is cleared and refilled in place rather than replaced.
            final List<String> names = Main.bundleNames;
            names.clear();
            names.add("de.evbenia.admin");
            names.add("de.evbenia.core.utilities");
            names.add("de.evbenia.forms");
            names.add("de.evbenia.i18n");
            names.add("de.evbenia.import");
            names.add("de.evbenia.model");
            names.add("de.evbenia.persistence");
            names.add("de.evbenia.startup");
            names.add("de.evbenia.tableview");

            names.add("de.evbenia.license5");
            names.add("de.evbenia.server");
        }

        // Stays 0 if anything before run throws, so such failures still exit with code 0.
        int result = 0;
        try {

            if (Main.isTest()) {
                // Use a free port for testing.
                final int port = findFreePort();
                // Replaces any command-line arguments; the port is passed as its decimal string.
                args = new String[] { REPOSITORY, "" + port, "user=" + USER };
            }

            result = new JCMRServer().run(args);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Exits in every case, even after an exception has been printed.
            System.exit(result);
        }
    }

    private int run(String[] args) {
        System.out.println("run new JVM with args: " + Arrays.toString(args));
        try {
            return new Main().run(args);
        } catch (Throwable e) {
            // Any Throwable from Main is turned into the error exit code 13 instead of
            // propagating.
            return IApplication.EXIT_ERROR;
        }
    }
    
    
    /**
     * Find a free TCP/IP port on localhost.
     * 
     * @return The free port.
     */
    private static int findFreePort() {
        ServerSocket socket = null;
        
        try {
            // Port 0 asks the operating system for any unused port, which getLocalPort then
            // reports.
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            final int port = socket.getLocalPort();
            // Closed before returning so the port can be bound again; the finally block closes it
            // a second time, and that call's errors are ignored.
            try { socket.close(); } catch (IOException e) { /* ignored */ }

            System.out.println("Port: " + port);
            
            return port;
            
        } catch (IOException e) {
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException e) { /* not interested */ }
            }
        }

        // Reached only when binding the socket fails.
        throw new IllegalStateException("Could not find a free TCP/IP port to start embedded HTTP Server on");
    }

}
