/*
 * Parses the elements of an esearch XML response. It records the reported Count into the shared
 * Progress while no total is known yet and collects the text of each Id element in order. An ERROR
 * element is logged and becomes a DatabaseServiceException unless its text contains one of the
 * configured error fragments to ignore.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

import unnamed.Logger;
import unnamed.SequenceRetrievalStrategy;
import unnamed.UrlStrings;

public class IdCollector extends SequenceRetrievalStrategy {
    private final Progress progress;

    public IdCollector(Progress progress) {
        // Only Count, Id and ERROR elements are passed to parseElement by the base strategy.
        super(Arrays.asList("Count", "Id", "ERROR"), progress);
        this.progress = progress;
    }

    private final List<String> ids = new ArrayList<String>();

    @Override
    public void parseElement(Element el) throws DatabaseServiceException {
        String name = el.getName();

        if (name.equalsIgnoreCase("count")) {
            try {
                // The count is applied only while the progress total is still 0 or less, so a
                // later page's Count does not overwrite a known total. A malformed number is
                // ignored except under assertions.
                if (progress != null && progress.getTotal() <= 0) {
                    setCount(Integer.parseInt(el.getTextTrim()));
                }
            } catch (NumberFormatException e) {
                assert false : e;
            }
        } else if (name.equalsIgnoreCase("Id")) {
            // Id text is stored untrimmed and in document order, and duplicates are kept.
            String id = el.getText();
            ids.add(id);
        }else if (name.equals("ERROR")) {
            String error = el.getText();
            Logger.error("NCBI: " + error);
            // The setting holds ';'-separated fragments that are matched against the lowercased
            // error text, so only lowercase fragments can match.
            String errorsToIgnore = UrlStrings.getInstance().get("NCBI_ERRORS_TO_IGNORE");
            if(errorsToIgnore != null) {
                for(String error2Check : errorsToIgnore.split(";")) {
                    if(error.toLowerCase().contains(error2Check)) {
                        Logger.info("NCBI reported an error that we are ignoring: " + error);
                        return;
                    }
                }
            }
            else {
                Logger.warn("Failed to find UrlStrings.NCBI_ERRORS_TO_IGNORE");
            }
            // An error that is not ignored, or any error when the setting is missing, aborts the
            // search with this exception.
            throw new DatabaseServiceException(error, true);
        }
    }

    protected void setCount(int count) {
        if (progress != null) {
            progress.setCount(count);
            progress.refresh();
        }
    }

    public List<String> getIds() {
        return ids;
    }
}
