/*
 * Holds the state of a long-running sequence search for display and for saving and restoring. The
 * state is a fraction complete, a status message, whether that fraction is known, the index of the
 * result being worked on and the results database service that result is written to. Both create()
 * and fromXml() build the nested ResultsSearchProgress, whose result index and service are final.
 * Moving on therefore goes through withResultsService or advanceToNextResult, which return new
 * objects, while progress and message change in place. writeTo stores the state as child elements
 * and fromXml reads it back, finding the service again by its unique ID.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.utilities.GeneralUtilities;

import org.jdom.Element;

abstract class SearchProgress {

    static SearchProgress create() {
        return new SearchProgress.ResultsSearchProgress();
    }

    abstract int getResultIndex();

    abstract boolean isCurrentService(GeneiousService service);

    abstract WritableDatabaseService getResultsService();
    abstract SearchProgress withResultsService(WritableDatabaseService currentResultsService);
    abstract SearchProgress advanceToNextResult();

    protected double progress;
    protected String message;
    protected boolean indeterminate;

    protected SearchProgress(double progress, String message, boolean indeterminate) {
        this.progress = progress;
        this.message = message;
        this.indeterminate = indeterminate;
    }

    /**
     * Starts a fresh search at zero progress in indeterminate mode, so getDisplayText shows just
     * "Searching" until setProgress is called.
     */
    protected SearchProgress() {
        this(0.0, "Searching", true);
    }

    String getMessage() {
        return message;
    }

    /**
     * When the fraction is known it is scaled to a percentage with one decimal place and placed
     * before the message; e.g. progress 0.25 is formatted from 25.0, then "% complete, " and the
     * message follow.
     */
    String getDisplayText() {
        String displayText;
        if (indeterminate) {
            displayText = message;
        } else {
            displayText = GeneralUtilities.formatDecimal(progress * 100, 1) + "% complete, " + message;
        }
        return displayText;
    }

    /**
     * Setting a fraction also leaves indeterminate mode; setIndeterminate switches back without
     * touching the stored fraction.
     */
    void setProgress(double progress) {
        indeterminate = false;
        this.progress = progress;
    }

    void setIndeterminate() {
        indeterminate = true;
    }

    void setMessage(String message) {
        this.message = message;
    }



    /**
     * Child element names shared by writeTo, writeBaseFields and fromXml; both sides must use the
     * same keys for saved state to load.
     */
    private static final String INDETERMINATE_KEY = "indeterminate";
    private static final String PROGRESS_KEY = "progress";
    private static final String MESSAGE_KEY = "message";
    private static final String RESULT_INDEX_KEY = "resultIndex";
    private static final String CURRENT_RESULTS_SERVICE_ID_KEY = "currentResultsServiceId";

    abstract void writeTo(Element element);

    /**
     * Rebuilds a ResultsSearchProgress from the children written by writeTo. The service element
     * is optional: when it is absent the service stays null, and when it is present the resolver
     * must find a service with that ID or an XMLSerializationException is thrown. The found
     * service is cast to WritableDatabaseService. The progress and result index texts go through
     * Double.parseDouble and Integer.parseInt, so they must be present and numeric.
     */
    public static SearchProgress fromXml(Element element, ResultsServiceResolver resolver) throws XMLSerializationException {
        boolean indeterminate = Boolean.parseBoolean(element.getChildText(INDETERMINATE_KEY));
        double progress = Double.parseDouble(element.getChildText(PROGRESS_KEY));
        String message = element.getChildText(MESSAGE_KEY);
        String resultIndexStr = element.getChildText(RESULT_INDEX_KEY);
        WritableDatabaseService service = null;
        if(element.getChild(CURRENT_RESULTS_SERVICE_ID_KEY) != null) {
            String resultsFolderId = element.getChildText(CURRENT_RESULTS_SERVICE_ID_KEY);
            service = (WritableDatabaseService) resolver.findService(resultsFolderId);
            if(service == null) {
                throw new XMLSerializationException("The results folder " + resultsFolderId + " could not be found");
            }
        }
        return new ResultsSearchProgress(progress, message, indeterminate, Integer.parseInt(resultIndexStr), service);
    }

    /**
     * Writes the three fields common to every SearchProgress; ResultsSearchProgress.writeTo calls
     * this after writing its own fields.
     */
    protected void writeBaseFields(Element element) {
        GeneralUtilities.setChildText(element, MESSAGE_KEY, message);
        GeneralUtilities.setChildText(element, PROGRESS_KEY, "" + progress);
        GeneralUtilities.setChildText(element, INDETERMINATE_KEY, "" + indeterminate);
    }


    private static class ResultsSearchProgress extends SearchProgress {

        private final int resultIndex;

        private final WritableDatabaseService resultsService;

        /**
         * Copy used by withResultsService: it keeps the display state, takes the new service and
         * moves the index on by one, e.g. index 2 becomes 3.
         */
        ResultsSearchProgress(ResultsSearchProgress existing, WritableDatabaseService resultsService) {
            super(existing.progress, existing.message, existing.indeterminate);

            this.resultsService = resultsService;
            this.resultIndex = existing.resultIndex + 1;
        }

        public ResultsSearchProgress(double progress, String message, boolean indeterminate, int resultIndex, WritableDatabaseService resultsService) {
            super(progress, message, indeterminate);

            this.resultsService = resultsService;
            this.resultIndex = resultIndex;
        }

        public ResultsSearchProgress() {
            this.resultsService = null;
            this.resultIndex = 0;
        }

        int getResultIndex() {
            return resultIndex;
        }

        /**
         * Compares by reference rather than by ID, so only the very same service instance matches.
         */
        boolean isCurrentService(GeneiousService service) {
            return resultsService == service;
        }

        WritableDatabaseService getResultsService() {
            return resultsService;
        }

        SearchProgress withResultsService(WritableDatabaseService currentResultsService) {
            return new ResultsSearchProgress(this, currentResultsService);
        }

        void writeTo(Element element) {
            if(resultsService != null) {
                GeneralUtilities.setChildText(element, CURRENT_RESULTS_SERVICE_ID_KEY, resultsService.getUniqueID());
            }
            GeneralUtilities.setChildText(element, RESULT_INDEX_KEY, "" + resultIndex);
            writeBaseFields(element);

        }

        /**
         * Moves to the next result with no service set; the assertion requires the current result
         * to have no service. E.g. index 3 with a null service becomes index 4, still with a null
         * service.
         */
        SearchProgress advanceToNextResult() {
            assert resultsService == null;
            return new ResultsSearchProgress(progress, message, indeterminate, resultIndex + 1, null);
        }
    }

}
