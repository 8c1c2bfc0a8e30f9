package de.evbenia.server;

import de.evbenia.runtime.server.IServerDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dispatcher - the repository service: text documents by name, held in memory.
 * The path names the REST method: list, get?name=N or put?name=N with the text as body.
 */
public class Dispatcher implements IServerDispatcher
{
	/** The documents, sorted by name */
	private final Map<String, String> documents = new TreeMap<String, String>();
	
	public String dispatch(String path, String query)
		throws Exception
	{
		return dispatch(path, query, null);
	}
	
	public String dispatch(String path, String query, InputStream data)
		throws Exception
	{
		if("list".equals(path))
		{
			StringBuilder json = new StringBuilder("[");
			for(String name : documents.keySet())
			{
				if(json.length() > 1)
					json.append(',');
				json.append(quote(name));
			}
			return json.append(']').toString();
		}
		if(!"get".equals(path) && !"put".equals(path))
			throw new IllegalArgumentException("Unknown method: " + path);
		String name = parameter(query, "name");
		if("get".equals(path))
		{
			String document = documents.get(name);
			if(document == null)
				throw new IllegalArgumentException("Unknown document: " + name);
			return document;
		}
		if(data == null)
			throw new IllegalArgumentException("No document text to put for: " + name);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while((len = data.read(buffer)) != -1)
			text.write(buffer, 0, len);
		documents.put(name, text.toString("UTF-8"));
		return "{\"name\":" + quote(name) + ",\"size\":" + text.size() + "}";
	}
	
	/** Returns the URL-decoded value of a query parameter; it must be present. */
	private static String parameter(String query, String key)
		throws Exception
	{
		if(query != null)
		{
			for(String pair : query.split("&"))
			{
				int pos = pair.indexOf('=');
				if(pos > 0 && URLDecoder.decode(pair.substring(0, pos), "UTF-8").equals(key))
					return URLDecoder.decode(pair.substring(pos+1), "UTF-8");
			}
		}
		throw new IllegalArgumentException("Missing parameter: " + key);
	}
	
	/** A JSON string, with '"' and '\' escaped */
	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	public void initialize()
	{
		documents.clear();
	}
	
	public void stop()
	{
		documents.clear();
	}
}
