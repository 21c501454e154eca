/*
 * Handles the Count, Id and ERROR elements of esearch XML, the element names it registers with its
 * BlastResultHandler base. Id texts are collected in arrival order. Count sets the progress length
 * when none is set yet. ERROR raises a DatabaseServiceException unless its text contains a
 * configured snippet. One parser serves every URL of a search page, so ids from all of them
 * accumulate in a single list.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.parsing.BlastResultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class SearchResultParser extends BlastResultHandler {
    private final RetrievalProgress progress;

    public SearchResultParser(RetrievalProgress progress) {
        super(Arrays.asList("Count", "Id", "ERROR"), progress);
        this.progress = progress;
    }

    private final List<String> ids = new ArrayList<String>();
    @Override
    public void handleElement(Element element) throws DatabaseServiceException {
        String tag = element.getName();
        if(tag.equalsIgnoreCase("count")) {
            try {
                // Count is only used when progress exists and its length is not yet positive, so
                // later URLs and pages do not override the first total.
                if(progress != null && progress.getLength() <= 0) {
                    setCount(Integer.parseInt(element.getTextTrim()));
                }
            }
            catch(NumberFormatException e) {
                // A Count that is not a number is ignored unless assertions are enabled.
                assert false : e;
            }
        } else if(tag.equalsIgnoreCase("Id")) {
            // The raw text is stored without trimming, unlike Count.
            String id = element.getText();
            ids.add(id);
        } else if(tag.equals("ERROR")) {
            String error = element.getText();
            DebugLog.info("NCBI: " + error);
            String toSkip = UrlStrings.get().get("NCBI_ERRORS_TO_IGNORE");
            if(toSkip == null) {
                DebugLog.warn("Failed to find UrlStrings.NCBI_ERRORS_TO_IGNORE");
            }else {
                // The setting is a list of snippets separated by semicolons. The error is
                // lowercased before matching, so a snippet containing capitals never matches.
                String[] errorSnippets = toSkip.split(";");
                for(String snippet : errorSnippets) {
                    if(error.toLowerCase().contains(snippet)) {
                        DebugLog.debug("NCBI reported an error that we are ignoring: " + error);
                        return;
                    }
                }
            }
            throw new DatabaseServiceException(error, true);
        }
    }

    protected void setCount(int count) {
        if(progress != null) {
            progress.setLength(count);
            progress.reportProgress();
        }
    }

    public List<String> getIds() {
        // Returns the live list, not a copy.
        return ids;
    }
}
