/*
 * Parses a local XML file, passing elements named in the tag list to the given element handler,
 * with read progress measured against the file's size.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.plugins.RangeProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class FileXmlRetriever extends XmlRetriever {
    @Override
    public Element retrieve(String filename, List<String> tags, FilteredSaxHandler.ElementHandler handler, RangeProgressListener progressListener) throws IOException, JDOMException, DatabaseServiceException {
        // File.length is 0 for a missing file as well, so a missing path is reported here as empty
        // rather than by checkExists.
        if(new File(filename).length() == 0) {
            throw new DatabaseServiceException("File is empty; please check your input is correctly formatted and try again", false);
        }
        return fetch(new File(filename),
            new FilteredSaxHandler(tags, handler, -1),
            progressListener);
    }

    @Override
    public String getOutOfMemoryMessage() {
        return "Not enough memory to load all documents.";
    }

    private Element fetch(File file, SAXHandler handler, RangeProgressListener listener) throws IOException, JDOMException, DatabaseServiceException {
        checkExists(file);
        // The file length reaches the wrapped listener as the maximum of every progress update.
        RangeProgressListener offsettingListener = new OffsetProgressListener(listener, file.length());
        InputStream is = new RangeProgressInputStream(offsettingListener, file);
        // parse closes the stream whether or not the build succeeds.
        return parse(handler, is);

    }

    private void checkExists(File file) {
        if (!file.exists()) {
            // Thrown unchecked, unlike the empty-file case, which is a DatabaseServiceException.
            throw new IllegalArgumentException("File " + file.getName() + " doesn't exist");
        }
    }
}
