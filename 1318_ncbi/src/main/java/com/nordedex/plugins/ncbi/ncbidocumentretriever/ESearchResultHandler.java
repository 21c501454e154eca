/*
 * Collects the results of NCBI esearch XML replies from their Count, Id and ERROR elements as they
 * arrive through handleRootElement. Ids are gathered in arrival order, and the first count is
 * passed on to the progress callback. Each error is either logged and ignored or ends the search
 * with an exception. The caller reads the gathered ids through parseBufferedXml once every reply
 * has been fed to the same instance.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public class ESearchResultHandler extends ElementTextHandler {

    private final ProgressCallback progress;

    public ESearchResultHandler(ProgressCallback progressCallback) {
        super(Arrays.asList("Count", "Id", "ERROR"), progressCallback);
        this.progress = progressCallback;
    }

    private final List<String> ids = new ArrayList<String>();

    @Override
    public void handleRootElement(Element rootElement) throws DatabaseServiceException {
            String name = rootElement.getName();
            if (name.equalsIgnoreCase("count")) {
                try {
                    // The count is set only while the expected count is not yet positive, so the
                    // first Count wins when several replies feed one handler: a reply saying 42
                    // sets 42, and a later reply saying 7 changes nothing.
                    if (progress != null && progress.getExpectedCount() <= 0) {
                        int count = Integer.parseInt(rootElement.getTextTrim());
                        reportCount(count);
                    }
                } catch (NumberFormatException e) {
                    // With assertions disabled, an unparsable count is dropped and progress keeps
                    // its old expected count.
                    assert false : e;
                }
            } else if (name.equalsIgnoreCase("Id")) {
                String id = rootElement.getText();
                ids.add(id);
            } else if (name.equals("ERROR")) {
                String errorString = rootElement.getText();
                BlastLogger.warning("NCBI: " + errorString);

                // The setting is a semicolon-separated list. The error text is lower-cased before
                // each substring test, so an entry matches only when it is written in lower case.
                String messagesToIgnore = UrlStrings.get().get("NCBI_ERRORS_TO_IGNORE");
                if (messagesToIgnore != null) {
                    for (String messageToIgnore : messagesToIgnore.split(";")) {
                        if (errorString.toLowerCase().contains(messageToIgnore)) {
                            BlastLogger.info("NCBI reported an error that we are ignoring: " + errorString);
                            return;
                        }
                    }
                } else {
                    BlastLogger.error("Failed to find UrlStrings.NCBI_ERRORS_TO_IGNORE");
                }
                // Any error that matches no entry stops the search, and so does every error when
                // the setting is missing.
                throw new DatabaseServiceException(errorString, true);
            }
        }

        protected void reportCount(int count) {
            if (progress != null) {
                progress.setExpectedCount(count);
                progress.progressChanged();
            }
        }

        /**
         * Returns the list held by this handler rather than a copy, with ids in arrival order and
         * duplicates kept.
         */
        public List<String> parseBufferedXml() {
            return ids;
        }
}
