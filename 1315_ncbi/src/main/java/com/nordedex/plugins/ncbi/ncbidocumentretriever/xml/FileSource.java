/*
 * Parses XML held in a local file. fetch builds the full tree. fetchFiltered hands elements with
 * the given names to a callback. Both check that the file exists and report read progress against
 * the file's length.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class FileSource extends DocumentSource {
    @Override
    public Element fetch(String location) throws IOException, JDOMException, DatabaseServiceException {
        // An empty anonymous SAXHandler subclass, so the whole document is built as a tree.
        SAXHandler handler = new SAXHandler() {
        };
        return parseFile(new File(location), handler, null);
    }

    @Override
    public String getMemoryErrorMessage() {
        return "Not enough memory to load all documents.";
    }

    @Override
    public Element fetchFiltered(String location, List<String> elementNames, FilteredSaxHandler.ElementHandler callback, h urlProgress) throws IOException, JDOMException, DatabaseServiceException {
        // File.length returns 0 for a missing file too, so here a missing file gets this
        // empty-file message instead of the IllegalArgumentException from checkExists.
        if (new File(location).length() == 0) {
            throw new DatabaseServiceException("File is empty; please check your input is correctly formatted and try again", false);
        }
        return parseFile(new File(location), new FilteredSaxHandler(elementNames, callback, -1), urlProgress);
    }

    /**
     * Progress is measured against the file size, so progress ends at file.length() once the whole
     * file has been read.
     */
    private Element parseFile(File file, SAXHandler handler, h progress) throws IOException, JDOMException, DatabaseServiceException {
        checkExists(file);
        ProgressTracker tracker = new ProgressTracker(progress, file.length());
        return parse(handler, new com.nordedex.geneious.plugins.RangeProgressInputStream(tracker, file));
    }


    /**
     * Throws an unchecked exception, which is not one of the checked exceptions that fetch
     * declares.
     */
    private void checkExists(File file) {
        if (!FileUtilities.exists(file)) {
            throw new IllegalArgumentException("File " + file.getName() + " doesn't exist");
        }
    }

}
