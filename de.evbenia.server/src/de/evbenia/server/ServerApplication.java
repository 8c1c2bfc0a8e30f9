/*
 * Starts a JDK HttpServer on the port given in args[1] and sends every request under "/args[0]/"
 * to one Dispatcher. The handler turns the last path segment, without its extension, into the
 * dispatcher command and writes the string answer back as UTF-8. start must run before stop, which
 * closes the server and then clears the dispatcher's documents.
 */
package de.evbenia.server;

import de.evbenia.runtime.IApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * ServerApplication serves the repository Dispatcher over HTTP under /&lt;repository&gt;/,
 * the way JCMRServlet does in a servlet container.
 * Arguments: the repository name, the port, then e.g. user=tomcat.
 */
public class ServerApplication implements IApplication
{
	private Dispatcher dispatcher;
	
	private HttpServer server;
	
	public void start(String[] args) throws Throwable
	{
		dispatcher = new Dispatcher();
		dispatcher.initialize();
		// A non-numeric port makes parseInt throw, so no server is created.
		server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
		server.createContext("/" + args[0] + "/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				int status = 200;
				String msg;
				String method = exchange.getRequestMethod();
				if(method.equals("GET") || method.equals("POST"))
				{
					// The path is the server command, as in JCMRServlet: "/repo/list.json" gives "list"
					String path = exchange.getRequestURI().getRawPath();
					path = path.substring(path.lastIndexOf("/")+1);
					int pos = path.lastIndexOf(".");
					// pos <= 0 keeps a segment with no dot, or one that starts with one such as
					// ".json", whole.
					path = (pos <= 0)  ?  path : path.substring(0, pos);
					String query = exchange.getRequestURI().getRawQuery();
					String length = exchange.getRequestHeaders().getFirst("Content-Length");
					try
					{
						// The body is handed over only for a positive Content-Length, so a put
						// with an empty body reaches the two-argument dispatch and fails with 500;
						// a malformed length also ends in the catch.
						if(length != null && Long.parseLong(length) > 0)
							msg = dispatcher.dispatch(path, query, exchange.getRequestBody());
						else
							msg = dispatcher.dispatch(path, query);
					}
					catch(Exception e)
					{
						status = 500;
						// The exception message, such as "Unknown method: nope", becomes the
						// response body.
						msg = e.getMessage();
					}
				}
				else
				{
					status = 405;
					msg = "Method not allowed: " + method;
				}
				// String.valueOf turns a null message into "null" before encoding.
				byte[] body = String.valueOf(msg).getBytes("UTF-8");
				// The exact byte count is sent as the fixed length before the body is written.
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}
	
	public int stop() throws Exception
	{
		server.stop(0);
		dispatcher.stop();
		return SHUTDOWN;
	}
}
