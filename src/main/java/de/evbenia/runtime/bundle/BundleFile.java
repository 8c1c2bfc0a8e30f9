package de.evbenia.runtime.bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Representation of a bundle into an object. Bundle is either a jar file or
 * directory.
 * 
 */
public class BundleFile {

    private final int BUFFER = 2048;

    private final int INITIAL_CACHE_SIZE = 8096;

    /**
     * Maps an entry name to its full content. Directory entries map to empty arrays.
     */
    private Map<String, byte[]> map = new HashMap<String, byte[]>();

    /**
     * Load a Bundle file into memory
     * 
     * @param basefile
     *            Bundle file
     * @throws IOException
     *             Thrown if file could not be found or if an error occurs when
     *             reading the file
     * 
     */
    public BundleFile(final File basefile) throws IOException {
        // The file stream is closed when populate closes the ZipInputStream that wraps it.
        this(new FileInputStream(basefile));
    }

    /**
     * @param is
     *            Input Stream of a bundle file
     * @throws IOException
     *             Thrown if file could not be found or if an error occurs when
     *             reading the file
     */
    public BundleFile(InputStream is) throws IOException {
        populate(is);
    }

    /**
     * Read the content of the bundle file and cache it into memory
     * 
     * @throws IOException
     *             Thrown if an error occurs when reading the file
     */
    void populate(InputStream in) throws IOException {
        // The whole archive is held in memory, so the memory used grows with the uncompressed
        // bundle size.
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry = null;
        byte data[] = new byte[BUFFER];
        try {
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                ByteArrayOutputStream content = new ByteArrayOutputStream(
                        INITIAL_CACHE_SIZE);
                int count;
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    content.write(data, 0, count);
                }
                // When an archive repeats an entry name, the later entry replaces the earlier one.
                map.put(name, content.toByteArray());
            }
        } finally {
            // Closing the zip stream also closes the stream passed in, so the caller's stream is
            // used up, also when reading fails.
            zis.close();
        }
    }
    
    /**
     * Return directory entries
     * 
     * @param dir
     *            directory location to get the entries from in the bundle
     */
    List<String> getEntryNames(String dir)  {
        // Returns only direct children of dir. Files keep their full path, and deeper paths
        // collapse to one subdirectory name ending in '/'. With dir "conf", the entries
        // "conf/a.xml" and "conf/sub/b.xml" give "conf/a.xml" and "conf/sub/". A null dir gives an
        // empty list.
        List<String> vEntries = new ArrayList<String>();
        if (dir != null) {
            if ((dir.length() > 0) && (dir.charAt(0) == '/')) {
                dir = dir.substring(1);
            }
            if ((dir.length() > 0) && (dir.charAt(dir.length() - 1) != '/')) {
                dir = dir + "/";
            }
            Iterator<String> i = map.keySet().iterator();
            outer: for (; i.hasNext();) {
                String entryPath = i.next();
                // The length check drops the entry for the directory itself, such as "conf/".
                if (entryPath.startsWith(dir) && dir.length() < entryPath.length()) {
                    // No '/' after the prefix means the entry is a file directly in dir.
                    if (entryPath.lastIndexOf('/') < dir.length()) {
                        vEntries.add(entryPath);
                    } else {
                        entryPath = entryPath.substring(dir.length());
                        int slash = entryPath.indexOf('/');
                        entryPath = dir + entryPath.substring(0, slash + 1);
                        // Linear duplicate check, so each subdirectory is listed once however many
                        // entries it holds.
                        for (Iterator<String> v = vEntries.iterator(); v.hasNext();) {
                            String e = v.next();
                            if (e.equals(entryPath)) {
                                continue outer;
                            }
                        }
                        vEntries.add(entryPath);
                    }
                }
            }
        }
        
        return vEntries;
    }


    /**
     * Return entry if exist as Input Stream in the bundle otherwise an
     * Exception occurs
     * 
     * @param name
     *            Name of the entry to retreive
     * @return If entry exist in the bundle file, input stream is returned
     * @throws FileNotFoundException
     *             Thrown if entry was not found
     */
    InputStream getInputStream(String name) throws FileNotFoundException {
        byte[] buf = getEntry(name);
        if (buf == null) {
            // Bundle.getInputStream relies on this exception to move on to the next location.
            throw new FileNotFoundException(
                    "no entry found with name: \"" + name + "\"");
        }
        return new ByteArrayInputStream(buf);
    }

    /**
     * Return entry if exist, in a byte array, otherwise null
     * 
     * @param name
     * @return Entry of bundle file as byte array or null if it does not exist.
     */
    byte[] getEntry(String name) {
        return map.get(name);
    }
}
