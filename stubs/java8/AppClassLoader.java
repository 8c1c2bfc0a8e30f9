/*
 * Stand-in for Java 8's application class loader, for running on a newer JDK. Java 8's system
 * class loader was a URLClassLoader, to which BundleAdaptor adds the "bundle:" URL. This one is
 * installed with -Djava.system.class.loader=java8.AppClassLoader from the boot class path
 * (-Xbootclasspath/a:target/stubs); it defines the classes of java.class.path itself.
 */
package java8;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class AppClassLoader extends URLClassLoader {

    public AppClassLoader(ClassLoader parent) throws MalformedURLException {
        super(classPath(), parent.getParent());
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] entries = System.getProperty("java.class.path", "").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++)
            urls[i] = new File(entries[i]).toURI().toURL();
        return urls;
    }
}
