package de.evbenia.runtime.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * JCMRTestServlet is a simple test servlet that echoes the received request
 * and does not use the Evbenia modules.
 */
public class JCMRTestServlet extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String method = request.getMethod();
		// The method is not checked, so every HTTP method receives the echo page.
		try
		{
			String path = request.getRequestURI();
			// The path is the server command (path info) - it is derived from the request URI
			int pos = path.lastIndexOf("/");
			path = (pos < 0)  ?  path : path.substring(pos+1);
			pos = path.lastIndexOf(".");
			
			path = (pos <= 0)  ?  path : path.substring(0, pos);
			
			String query = request.getQueryString();
			
			// Each echoed request value goes through escapeHtml, so "<b>" is shown as "&lt;b&gt;"
			// rather than rendered.
			String msg = "<html><body>\n" +
				"<h1>You connected successfully to the JCMRTestServlet.</h1>\n" +
				"The received request is:\n" +
				"<br> URI String: " + escapeHtml(request.getRequestURI()) + "\n" +
				"<br> method: " + escapeHtml(method) + "\n" +
				"<br> path: " + escapeHtml(path) + "\n" +
				"<br> query: " + escapeHtml(query) + "\n";
			
			response.setStatus(HttpServletResponse.SC_OK);
			PrintWriter writer = response.getWriter();
			writer.print(msg);
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
	}
	
	/** Escapes HTML special characters; null stays "null". */
	private static String escapeHtml(String text)
	{
		// A missing query shows as the word null, the same as plain concatenation would print.
		if(text == null)
			return "null";
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				// Quotes are escaped too, so the text also fits inside attribute values.
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
