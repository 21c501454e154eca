/*
 * Makes a document name usable in SAM fields by replacing a leading '*' or '=' and any whitespace,
 * quote, comma, backslash, '?' or bracket with '_'.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

public abstract class SafeNameProvider {
    protected abstract String getSourceName();

    public String getSafeName() {
        return sanitize(getSourceName());
    }

    protected String sanitize(String name) {
        if(name.startsWith("*") || name.startsWith("=")) {
            name = name.replaceFirst("[*=]", "_");
        }
        // Example: "=my read (1)" becomes "_my_read__1_".
        name = name.replaceAll("[\\\\?,\\[\\]'\"\\s(){}]", "_");
        return name;
    }
}
