/*
 * Reads an XML result document from a local file path and parses it through the shared
 * parseStream, wrapping the file in a progress-reporting stream sized by the file's length.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.BlastResultHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.OffsetProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.JDOMException;

public class FileRetriever extends DocumentRetriever {

    public FileRetriever(){
    }

    @Override
    public void retrieveWithoutProgress(String urlString, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        // Unlike retrieve, there is no empty-file check here, so a missing file reaches
        // checkFileExists and fails with IllegalArgumentException.
        retrieveFile(new File(urlString), null, handler);
    }

    @Override
    public String getOutOfMemoryMessage(){
        return "Not enough memory to load all documents.";
    }

    @Override
    public void retrieve(String urlString, ProgressListener progressListener, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        File f = new File(urlString);
        // File.length() returns 0 both for an empty file and for one that doesn't exist, so a
        // missing path gets the "empty" message here rather than the IllegalArgumentException from
        // checkFileExists.
        if(f.length() == 0) {
            throw new DatabaseServiceException("File is empty; please check your input is correctly formatted and try again", false);
        }
        retrieveFile(new File(urlString), progressListener, handler);
    }

    private void retrieveFile(File f, ProgressListener progressListener, BlastResultHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        checkFileExists(f);
        // The listener is wrapped with the file length, where the URL retriever passes 0;
        // parseStream closes the resulting ProgressInputStream when done.
        OffsetProgressListener progressListenerWrapper = new OffsetProgressListener(progressListener, f.length());
        InputStream inputStream = new ProgressInputStream(progressListenerWrapper,  f);
        parseStream(inputStream, handler);
    }

    private void checkFileExists(File f) {
        if (!f.exists()){
            throw new IllegalArgumentException("File "+f.getName()+" doesn't exist");
        }
    }
}
