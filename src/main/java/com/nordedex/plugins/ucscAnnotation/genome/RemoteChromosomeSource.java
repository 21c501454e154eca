/*
 * Reads a genome's chromosome files and property.txt straight from the remote genome folder on
 * each call, storing nothing locally.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ucscAnnotation.options.Chromosome;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import jebl.util.ProgressListener;

public class RemoteChromosomeSource extends ChromosomeSource {

    private final String baseUrl;

    public RemoteChromosomeSource(String genomeName) {
        super(genomeName);
        // The folder URL is the index base plus the genome name; file names are appended after a
        // slash.
        baseUrl = "http://www.broadinstitute.org/igvdata/genomes/" + genomeName;
    }

    @Override
    public List<Chromosome> loadChromosomes(ProgressListener progressListener, String fileName) throws IOException {
        URL chromosomeUrl = new URL(baseUrl + "/" + fileName);
        URLConnection connection = chromosomeUrl.openConnection();
        // The content length lets the progress stream report a fraction done; parsing is shared
        // with the cached source.
        return parseChromosomes(new ProgressInputStream(progressListener, connection.getInputStream(), connection.getContentLength()));
    }

    @Override
    InputStream openPropertyStream(ProgressListener progressListener) throws IOException {
        URL propertyUrl = new URL(baseUrl + "/property.txt");
        URLConnection connection = propertyUrl.openConnection();
        // Returned unwrapped, without progress reporting; the caller receives the open stream and
        // is responsible for closing it.
        return connection.getInputStream();
    }
}
