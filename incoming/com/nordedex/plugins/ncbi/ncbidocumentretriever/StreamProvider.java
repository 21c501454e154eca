package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Supplies the data of NCBI addresses in place of downloading them (for example from saved responses). When no
 * provider is installed, or it has nothing for an address, the address is downloaded.
 */
public abstract class StreamProvider {
    private static volatile StreamProvider instance;

    /** @return the installed provider, or null if none */
    public static StreamProvider getInstance() {
        return instance;
    }

    /** @param provider the provider to use from now on, or null to download everything */
    public static void setInstance(StreamProvider provider) {
        instance = provider;
    }

    /**
     * @return the data of the address, or null to download it
     */
    public abstract InputStream openStream(URL url) throws IOException;
}
