/*
 * Serves a bundle's entries straight from a directory on disk instead of caching zip contents in
 * memory. The superclass constructor calls populate, which is overridden to do nothing, so the
 * inherited entry map stays empty. Lookups resolve names under the base directory, falling back to
 * its "bin/" folder.
 */
package de.evbenia.runtime.bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

 /**
  * BundleFile implementation based on a directory file 
  */
public class BundleDir extends BundleFile {
	private final File baseDir;

	public BundleDir(File bundleFile) throws IOException {
		// No stream is needed because populate ignores it here.
		super((InputStream) null);
		this.baseDir = bundleFile;
	}

	@Override
	void populate(InputStream in) {
		// do nothing
	}

	@Override
	List<String> getEntryNames(String dir) {
        List<String> vEntries = new ArrayList<String>();
        if (dir != null) {
            if ((dir.length() > 0) && (dir.charAt(0) == '/'))
                dir = dir.substring(1);
            // A trailing slash makes each name read "dir/child", so "/conf" yields "conf/a.xml".
            if ((dir.length() > 0) && (dir.charAt(dir.length() - 1) != '/'))
                dir = dir + "/";
            File subdir = new File(baseDir, dir);
            // File.list gives null when subdir is not a readable directory, leaving the list
            // empty.
            String[] list = subdir.list();
            if (list != null) {
                for (String entryPath : list) {
                    vEntries.add(dir + entryPath);
                }
            } else {
                return vEntries;
            }
        } else {
            return vEntries;
        }

        return vEntries;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.evbenia.runtime.bundle.BundleFile#getInputStream(java.lang.String)
	 */
	@Override
	InputStream getInputStream(String name) throws FileNotFoundException {
	    File file = new File(baseDir, name);
	    if (!file.exists()) {
	    	  // If this is missing too, FileInputStream throws FileNotFoundException, which
	    	  // callers treat as an absent entry.
	    	  file = new File(baseDir, "bin/"+name);
	    }
        return new FileInputStream(file);
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.evbenia.runtime.bundle.BundleFile#getEntry(java.lang.String)
	 */
	@Override
	byte[] getEntry(String name) {
		byte[] data = null;
		try {
			InputStream in = getInputStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Any IOException leaves data null, the superclass convention for absent entries.
			copyData(out, in);
			data = out.toByteArray();
		} catch (IOException e) {
			// do nothing
		}
		return data;
	}
	
    private static void copyData(OutputStream out, InputStream in)
    throws IOException
    {
        if ((in == null) || (out == null)) {
            throw new IllegalArgumentException("Streams must not be null!");
        }
        byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = in.read(buffer)) != -1)
            out.write(buffer, 0, len);
        in.close();
    }
}
