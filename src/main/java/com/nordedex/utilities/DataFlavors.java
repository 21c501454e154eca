package com.nordedex.utilities;

import java.awt.datatransfer.DataFlavor;

/**
 * Data flavors for dragged or copied data that {@link DataFlavor} has no constant for. A flavor is
 * null if this Java cannot create it.
 */
public class DataFlavors {

    /** A list of URIs as text, one a line, as file managers on Linux offer dragged files. */
    public static final DataFlavor uriListFlavor = create("text/uri-list;class=java.lang.String");

    /** A single URL, as browsers offer a dragged link. */
    public static final DataFlavor urlFlavor = create("application/x-java-url;class=java.net.URL");

    private DataFlavors() {
    }

    private static DataFlavor create(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
