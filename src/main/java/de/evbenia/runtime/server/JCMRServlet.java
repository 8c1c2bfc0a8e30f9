package de.evbenia.runtime.server;

import de.evbenia.runtime.Main;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * JCMRServlet is the front-end servlet of the implementation of the repository.
 * It is using de.evbenia.server.Dispatcher as the back-end.
 */
public class JCMRServlet extends HttpServlet
{
	/** This is the actual repository service. */
	private IServerDispatcher dispatcher;
	
	/** Place-holder for a potential error. */
	Throwable error;
	
	/**
	 * Initialization method.
	 * 
	 * @throws ServletException if initialization fails
	 */
	public void init() throws ServletException
	{
		try
		{
			// initialize the evbenia modules
			Main main = new Main();
			main.initializeModules(new String[0], false);
			// the dispatcher implementation is loaded by name
			dispatcher = (IServerDispatcher)Class.forName("de.evbenia.server.Dispatcher").newInstance();
			
			if(dispatcher != null)
				dispatcher.initialize();
		}
		catch(Throwable e)
		{
			// Any failure, including errors from class loading, surfaces as a ServletException so
			// the container can refuse the servlet.
			if(e instanceof ServletException)
				throw (ServletException)e;
			else
				throw new ServletException("Cannot initialise Evbenia servlet", e);
		}
	}

	/**
	 * Destruction method.
	 */
	public void destroy()
	{
		if(dispatcher != null)
			dispatcher.stop();
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String method = request.getMethod();
		if(method.equals("GET") || method.equals("POST"))
		{
			try
			{
				String uri = request.getRequestURI();
				
				// The path is the server command (path info) - it is derived from the request URI
				int pos = uri.lastIndexOf("/");
				// Keeps only the last URI segment, then drops its last extension:
				// "/repo/list.json" gives "list", and "a.b.c" gives "a.b".
				String path = (pos < 0)  ?  uri : uri.substring(pos+1);
				pos = path.lastIndexOf(".");
				// A dot at position 0 is kept, so ".cfg" stays ".cfg" rather than becoming empty.
				path = (pos <= 0)  ?  path : path.substring(0, pos);
				
				String query = request.getQueryString();
				
				String msg = "uri: " + uri + " query: " + query;

				if(dispatcher != null)
				{
					// The body is passed only when a positive length is declared; a body of
					// unknown length (-1) goes to the query-only dispatch, whatever the method.
					if(request.getContentLength() > 0)
						msg = dispatcher.dispatch(path, query, request.getInputStream());
					else
						msg = dispatcher.dispatch(path, query);
				}
				else
				{
					throw new ServletException("Initialization problem: no repository dispatcher found. See log for more details.");
				}
				
				response.setStatus(HttpServletResponse.SC_OK);
				PrintWriter writer = response.getWriter();
				writer.print(msg);
			}
			catch(ServletException e)
			{
				// Rethrown unchanged so the generic handler below does not wrap them again.
				throw e;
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
		else
		{
			super.service(request, response);
		}
	}
	
	/**
	 * Listener for errors.
	 */
	public interface IErrorListener
	{
		/**
		 * 
		 * @param msg a human-readable description of the error
		 * @param thr the original exception
		 */
		void log(String msg, Throwable thr);
	}
}
