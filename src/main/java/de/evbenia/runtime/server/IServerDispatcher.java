package de.evbenia.runtime.server;

import java.io.InputStream;

/**
 * IServerDispatcher - Common interface for all services.
 */
public interface IServerDispatcher
{
	/**
	 * This is the main management method to process a GET request.
	 * 
	 * @param path a request path identifying the REST method
	 * @param query a well formed query string
	 * @return the output string, typically a JSON
	 * @exception Exception in case of problems
	 */
	String dispatch(String path, String query)
		throws Exception;
	
	/**
	 * This is the main management method to process a POST request.
	 * 
	 * @param path a request path identifying the REST method
	 * @param query a well formed query string
	 * @param data the data as an input stream
	 * @return the output string, typically a JSON
	 * @exception Exception in case of problems
	 */
	String dispatch(String path, String query, InputStream data)
		throws Exception;
	
	/** Initialization  */
	void initialize();
	
	/** Clean-up method */
	void stop();
}
