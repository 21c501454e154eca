/*
 * Parses an XML file from disk, sending elements to a handler built from the URNs and callback,
 * and reports progress against the file's length.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.common.DefaultSaxHandler;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class FileRetriever extends JdomRetriever {

    public String getOutOfMemoryMessage() {        
        return "Not enough memory to load all documents.";
    }

    public Element retrieve(String filePath, List<String> documentURNs,
                            DefaultSaxHandler.ElementHandler callback, RangeProgressListener progressListener)
            throws IOException, JDOMException, DatabaseServiceException {
        File file = new File(filePath);
        // File.length() is also 0 for a file that does not exist, so a missing path gets this
        // message before checkFileExists runs.
        if(file.length() == 0) {
            throw new DatabaseServiceException("File is empty; please check your input is correctly formatted and try again", false);
        }
        return retrieveFile(file, new DefaultSaxHandler(documentURNs, callback), progressListener);  
    }

    private Element retrieveFile(File file, SAXHandler handler, RangeProgressListener progressListener) throws IOException, JDOMException, DatabaseServiceException {
        checkFileExists(file);

        // Whatever total the stream reports, the listener passes on the file length instead, so
        // progress runs from 0 to file.length().
        ScaledProgressListener listener = new ScaledProgressListener(progressListener, file.length());
        return parseStream(handler, new ProgressInputStream(listener, new FileInputStream(file)));
    }

    /**
     * Throws an unchecked IllegalArgumentException, unlike the empty-file check, which raises
     * DatabaseServiceException.
     */
    private void checkFileExists(File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException("File " + file.getName() + " doesn't exist");
        }
    }
}
