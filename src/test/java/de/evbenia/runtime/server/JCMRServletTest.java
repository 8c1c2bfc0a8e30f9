/*
 * Starts the Jetty runner in a child JVM once for all tests, on a free port with src/main/webapp,
 * and checks the repository servlet under /repo/ and the test servlet under /test/. AfterClass
 * destroys the process.
 */
package de.evbenia.runtime.server;

import static de.evbenia.runtime.TestSupport.freePort;
import static de.evbenia.runtime.TestSupport.http;
import static de.evbenia.runtime.TestSupport.java;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two servlets in Jetty, started as the README does, with the de.evbenia.server bundle
 * behind JCMRServlet.
 */
public class JCMRServletTest {

    private static Process jetty;

    private static String url;

    @BeforeClass
    public static void startJetty() throws Exception {
        int port = freePort();
        url = "http://localhost:" + port + "/";
        // The class path uses ':' as separator.
        jetty = java(new File("target/jetty.log"), "-cp", "target/jetty-runner.jar:target/modules/de.evbenia.runtime_1.0.0.jar",
                "org.eclipse.jetty.runner.Runner", "--port", "" + port, "src/main/webapp");
    }

    @AfterClass
    public static void stopJetty() {
        jetty.destroy();
    }

    @Test(timeout = 60000)
    public void repositoryServletDispatches() throws Exception {
        // b%22%5C decodes to b"\ and comes back escaped as b\"\\. "häll" is 5 bytes because ä
        // takes two in UTF-8.
        assertEquals("200 {\"name\":\"b\\\"\\\\\",\"size\":5}", http("POST", url + "repo/put.json?name=b%22%5C", "h\u00e4ll"));
        assertEquals("200 {\"name\":\"a\",\"size\":4}", http("POST", url + "repo/put.json?name=a", "text"));
        assertEquals("200 [\"a\",\"b\\\"\\\\\"]", http("GET", url + "repo/list.json", null));
        assertEquals("200 text", http("GET", url + "repo/get.json?name=a", null));
        // PUT gets 405. The other requests get 500: unknown command, unknown document, missing
        // name and put without a body.
        assertEquals(405, status("PUT", "repo/list.json", "x"));
        assertEquals(500, status("GET", "repo/nope.json", null));
        assertEquals(500, status("GET", "repo/get.json?name=c", null));
        assertEquals(500, status("GET", "repo/get.json", null));
        assertEquals(500, status("POST", "repo/put.json?name=c", null));
    }

    private static int status(String method, String path, String body) throws Exception {
        // http answers with the status code first, so its first three characters are the status.
        return Integer.parseInt(http(method, url + path, body).substring(0, 3));
    }

    @Test(timeout = 60000)
    public void testServletEchoesEscaped() throws Exception {
        String answer = http("GET", url + "test/x.html?q=<b>&r=\"", null);
        assertTrue(answer, answer.startsWith("200 <html>"));
        // The query's <, >, & and " are expected back as &lt;, &gt;, &amp; and &quot;.
        assertTrue(answer, answer.contains("<br> path: x\n<br> query: q=&lt;b&gt;&amp;r=&quot;\n"));
    }
}
