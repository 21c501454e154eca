/*
 * Collects the results of an NCBI search response. The base XmlElementHandler is given the element
 * names Count, Id and ERROR and passes each such element to handleElement. Count sets the total on
 * the shared RetrieveProgress, Id texts build up a list read back through getIds, and ERROR is
 * either logged and skipped or ends parsing with an exception.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.strings.UrlStrings;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.XmlElementHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class CountAndIdHandler extends XmlElementHandler {


    private final RetrieveProgress progress;

    public CountAndIdHandler(RetrieveProgress progress) {
        super(Arrays.asList("Count", "Id", "ERROR"), progress);
        this.progress = progress;
    }

    /**
     * Grows across every Id element this instance handles; getIds returns this same list, not a
     * copy.
     */
    private final List<String> ids = new ArrayList<String>();

    /**
     * Handles the Count, Id and ERROR elements of an NCBI search result.
     */
    @Override
    public void handleElement(Element element) throws DatabaseServiceException {
        String elementName = element.getName();

        // Count and Id are matched ignoring case, ERROR only exactly.
        if (elementName.equalsIgnoreCase("count")) {
            try {
                // Only the first Count takes effect: once saved progress is positive, later Count
                // elements are ignored, such as those from further query URLs sent through the
                // same handler. A non-numeric count is dropped, since the assert fires only when
                // assertions are enabled.
                if(progress != null && progress.getSavedProgress() <= 0) {
                    setCount(Integer.parseInt(element.getTextTrim()));
                }
            } catch (NumberFormatException ex) {
                assert false : ex;
            }
        } else if (elementName.equalsIgnoreCase("Id")) {
            String id = element.getText();
            if (id != null && !id.isEmpty()) {
                ids.add(id);
            }
        } else if(elementName.equals("ERROR")) {
            String error = element.getText();
            Logs.info("NCBI: " + error);
            String errorsToIgnore = UrlStrings.getInstance().getString("NCBI_ERRORS_TO_IGNORE");
            if(errorsToIgnore != null) {
                // An error is ignored when its lowercased text contains any entry of the
                // semicolon-separated NCBI_ERRORS_TO_IGNORE string; if that string cannot be
                // found, every error is thrown.
                String[] ignoredErrors = errorsToIgnore.split(";");
                for (String ignoredError : ignoredErrors) {
                    if (error.toLowerCase().contains(ignoredError)) {
                        Logs.info("NCBI reported an error that we are ignoring: " + error);
                        return;
                    }
                }
            }
            else {
                Logs.warning("Failed to find UrlStrings.NCBI_ERRORS_TO_IGNORE");
            }

            throw new DatabaseServiceException(error, true);
        }
    }

    protected void setCount(int count) {
        if(progress != null) {
            progress.setSavedProgress(count);
            progress.reportProgress();
        }
    }

    public List<String> getIds() {
        return ids;
    }
}
