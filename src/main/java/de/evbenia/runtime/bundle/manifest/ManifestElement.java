package de.evbenia.runtime.bundle.manifest;

import de.evbenia.runtime.BundleException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One clause of a manifest header such as <code>Require-Bundle</code>: its value components,
 * separated by ';', and its directives (<code>name:=value</code>). Attributes
 * (<code>name=value</code>) are recognised but not kept.
 */
public class ManifestElement {

    /** The clause as written in the header */
    private final String clause;

    private final List<String> components = new ArrayList<String>();

    private final Map<String, String> directives = new HashMap<String, String>();

    private ManifestElement(String clause) {
        this.clause = clause;
    }

    /**
     * Reads the headers of the main section of a jar manifest.
     *
     * @param in The manifest, read as UTF-8 and closed afterwards.
     * @return The headers by name, or null when the manifest holds none.
     * @throws IOException If the manifest cannot be read or a line is no header.
     */
    public static Map<String, String> parseBundleManifest(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String name = null;
            String line;
            // The main section ends at the first empty line.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.charAt(0) == ' ' && name != null) {
                    // A line starting with one space continues the value of the line before.
                    headers.put(name, headers.get(name) + line.substring(1));
                    continue;
                }
                int colon = line.indexOf(':');
                if (colon <= 0)
                    throw new IOException("Invalid manifest line: " + line);
                name = line.substring(0, colon).trim();
                headers.put(name, line.substring(colon + 1).trim());
            }
        } finally {
            reader.close();
        }
        return headers.isEmpty() ? null : headers;
    }

    /**
     * Parses a header into its comma-separated clauses. Commas and semicolons inside double
     * quotes do not split, and the quotes are stripped.
     *
     * @param header The header name.
     * @param manifest The headers of a manifest.
     * @return One element per clause, or null when the header is absent.
     * @throws BundleException On an empty clause or an unclosed quote.
     */
    public static ManifestElement[] parseHeader(String header, Map<String, String> manifest) throws BundleException {
        String value = manifest.get(header);
        if (value == null)
            return null;
        List<ManifestElement> elements = new ArrayList<ManifestElement>();
        for (String clause : split(value, ',', header)) {
            if (clause.trim().length() == 0)
                throw new BundleException("Empty clause in header " + header + ": " + value);
            ManifestElement element = new ManifestElement(clause.trim());
            for (String part : split(clause, ';', header)) {
                part = part.trim();
                int eq = part.indexOf('=');
                if (eq < 0) {
                    if (part.length() > 0)
                        element.components.add(unquote(part));
                } else if (eq > 0 && part.charAt(eq - 1) == ':') {
                    element.directives.put(part.substring(0, eq - 1).trim(), unquote(part.substring(eq + 1).trim()));
                }
            }
            elements.add(element);
        }
        return elements.toArray(new ManifestElement[elements.size()]);
    }

    private static List<String> split(String text, char separator, String header) throws BundleException {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (quoted)
            throw new BundleException("Unclosed quote in header " + header + ": " + text);
        parts.add(text.substring(start));
        return parts;
    }

    private static String unquote(String text) {
        return text.replace("\"", "");
    }

    /** The value components joined by ';' */
    public String getValue() {
        return String.join(";", components);
    }

    public String[] getValueComponents() {
        return components.toArray(new String[components.size()]);
    }

    /** Returns the value of the directive, or null if the clause does not have it */
    public String getDirective(String name) {
        return directives.get(name);
    }

    @Override
    public String toString() {
        return clause;
    }
}
