package de.evbenia.runtime;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for the tests: bundle jars, compiled probe classes, child JVMs and HTTP requests.
 */
public class TestSupport {

    /** Writes a jar of name and content pairs; a content is a String or a byte[]. */
    public static File jar(File file, Object... entries) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            Object content = entries[i + 1];
            out.write(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
        }
        out.close();
        return file;
    }

    /** Compiles one class against the runtime's classes and returns its class file. */
    public static byte[] compile(File dir, String className, String source) throws Exception {
        String path = dir.getPath() + "/" + className.replace('.', '/');
        File java = new File(path + ".java");
        java.getParentFile().mkdirs();
        Files.write(java.toPath(), source.getBytes("UTF-8"));
        // javac runs apart: its module is not visible to the Java 8 system class loader.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/javac",
                "-cp", "target/classes", "-d", dir.getPath(), java.getPath()).inheritIO().start().waitFor());
        return Files.readAllBytes(new File(path + ".class").toPath());
    }

    /** Starts a JVM in the project folder with the Java 8 options, as the README does. */
    public static Process java(File output, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
        builder.environment().put("JDK_JAVA_OPTIONS", System.getProperty("java8.options"));
        return builder.start();
    }

    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Sends a request, waiting up to 30 seconds for the server to listen.
     *
     * @return The status code, a space and the answer.
     */
    public static String http(String method, String url, String body) throws Exception {
        for (int tries = 0;; tries++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(body.getBytes("UTF-8"));
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                int c;
                while (in != null && (c = in.read()) != -1)
                    answer.write(c);
                return status + " " + answer.toString("UTF-8");
            } catch (ConnectException e) {
                if (tries == 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }
}
