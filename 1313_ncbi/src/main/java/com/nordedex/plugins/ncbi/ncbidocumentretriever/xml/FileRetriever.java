/*
 * Parses an XML file on disk into a JDOM element. The filtered parse rejects a zero-length file
 * and uses a FilteredSaxHandler for the given ids. The plain parse uses a default SAXHandler and
 * passes no progress object. In both cases the file is opened through g, with an
 * OffsetProgressListener made from the progress object and the file length. The result then goes
 * to the inherited parseStream.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.g;
import com.nordedex.geneious.plugins.h;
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

public class FileRetriever extends ElementRetriever {
    @Override
    public Element parse(String id) throws IOException, JDOMException, DatabaseServiceException {
        SAXHandler handler = new SAXHandler() {};
        return parseFile(new File(id), handler, null);
    }

    @Override
    public String getMemoryErrorMessage() {
        return "Not enough memory to load all documents.";
    }

    @Override
    public Element parse(String id, List<String> verifiedIds, FilteredSaxHandler.ElementHandler elementHandler, final h progress) throws IOException, JDOMException, DatabaseServiceException {

        // File.length returns 0 for a missing file too, so a missing path gets this message rather
        // than the one from checkExists.
        if (new File(id).length() == 0) {
            throw new DatabaseServiceException("File is empty; please check your input is correctly formatted and try again", false);
        }
        FilteredSaxHandler saxHandler = new FilteredSaxHandler(verifiedIds, elementHandler, -1);
        return parseFile(new File(id), saxHandler, progress);
    }

    private Element parseFile(File file, SAXHandler handler, final h progress) throws IOException, JDOMException, DatabaseServiceException {
        checkExists(file);
        // The file length is taken before opening; a file that changes during the parse is not
        // rechecked.
        OffsetProgressListener offsetListener = new OffsetProgressListener(progress, file.length());
        InputStream inputStream = new g(offsetListener, file);
        return parseStream(handler, inputStream);
    }

    /**
     * On the plain parse path, this is the only check before the file is opened.
     */
    private void checkExists(File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException("File " + file.getName() + " doesn't exist");
        }
    }
}
