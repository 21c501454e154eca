/*
 * Holds a snapshot of a running search: a progress fraction, a message, an indeterminate flag, a
 * result index and the results database currently receiving documents. The display fields are
 * changed in place. Moving to the next result creates a new RunningSearchProgress with the index
 * one higher, carrying either a new results service or, through advance, none. writeXml and
 * fromXml form a round trip in which the service is stored by unique ID and resolved again through
 * a ServiceLookup.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.utilities.Utils;

import org.jdom.Element;

abstract class SearchProgress {
    private static final String INDETERMINATE_KEY = "indeterminate";
    private static final String PROGRESS_KEY = "progress";
    private static final String MESSAGE_KEY = "message";
    private static final String RESULT_INDEX_KEY = "resultIndex";
    private static final String SERVICE_ID_KEY = "currentResultsServiceId";

    /**
     * Fraction of the work done; it is multiplied by 100 for display.
     */
    protected double progress;
    protected String message;
    protected boolean indeterminate;

    protected SearchProgress(double progress, String message, boolean indeterminate) {
        this.progress = progress;
        this.message = message;
        this.indeterminate = indeterminate;
    }

    protected SearchProgress() {
        this(0, "Searching", true);
    }

    /**
     * The initial state is indeterminate at zero with the message "Searching", result index 0 and
     * no results service.
     */
    static SearchProgress createInitial() {
        return new RunningSearchProgress();
    }

    abstract int getResultIndex();

    abstract boolean belongsTo(GeneiousService serviceContainer);

    abstract WritableDatabaseService getResultsService();

    abstract SearchProgress withResultsService(WritableDatabaseService resultsService);

    abstract SearchProgress advance();

    abstract void writeXml(Element e);

    String getMessage() { return message; }

    String getDisplayMessage() {
        String displayMessage;
        if (indeterminate) {
            displayMessage = message;
        } else {
            // Example: a progress of 0.25 becomes 25, which is passed with 1 to Utils.a; that
            // result goes in front of "% complete, " and the message.
            displayMessage = Utils.a(progress*100, 1) + "% complete, " + message;
        }
        return displayMessage;
    }


    void setProgress(double progress) {
        // Setting a value always makes the progress determinate, and markIndeterminate is the only
        // way back.
        this.indeterminate = false;
        this.progress = progress;
    }

    void markIndeterminate() {
        this.indeterminate = true;
    }

    void setMessage(String message) {
        this.message = message;
    }

    /**
     * Missing indeterminate text parses as false. Missing progress or result index text makes the
     * number parsing throw a runtime exception rather than XMLSerializationException.
     */
    public static SearchProgress fromXml(Element element, ServiceLookup lookup) throws XMLSerializationException {
        boolean indeterminate = Boolean.parseBoolean(element.getChildText(INDETERMINATE_KEY));
        double progressValue = Double.parseDouble(element.getChildText(PROGRESS_KEY));
        String msg = element.getChildText(MESSAGE_KEY);
        String resultIndexString = element.getChildText(RESULT_INDEX_KEY);

        WritableDatabaseService service = null;
        // The service ID element is optional. When it is present, the ID must resolve, or the
        // whole restore fails with XMLSerializationException.
        if (element.getChild(SERVICE_ID_KEY) != null) {
            String serviceId = element.getChildText(SERVICE_ID_KEY);
            service = (WritableDatabaseService) lookup.getService(serviceId);
            if (service == null) {
                throw new XMLSerializationException("The results folder " + serviceId + " could not be found");
            }
        }

        return new RunningSearchProgress(progressValue, msg, indeterminate, Integer.parseInt(resultIndexString), service);
    }
    
    private static class RunningSearchProgress extends SearchProgress {
        private final WritableDatabaseService resultsService;

        private final int resultIndex;

        /**
         * Copies the display fields and raises the index by one, so each switch to a new results
         * service counts as a new result.
         */
        RunningSearchProgress(RunningSearchProgress current, WritableDatabaseService newResultsService) {
            super(current.progress, current.message, current.indeterminate);
            this.resultsService = newResultsService;
            this.resultIndex = current.resultIndex + 1;
        }

        public RunningSearchProgress(double progress, String message, boolean indeterminate, int resultIndex, WritableDatabaseService resultsService) {
            super(progress, message, indeterminate);
            this.resultsService = resultsService;
            this.resultIndex = resultIndex;
        }

        public RunningSearchProgress() {
            super();
            this.resultsService = null;
            this.resultIndex = 0;
        }

        @Override
        int getResultIndex() {
            return resultIndex;
        }

        @Override
        boolean belongsTo(GeneiousService serviceContainer) {
            // Compares references, so only the exact service instance matches; a null container
            // matches a progress that has no service.
            return resultsService == serviceContainer;
        }

        @Override
        WritableDatabaseService getResultsService() {
            return resultsService;
        }

        @Override
        SearchProgress withResultsService(WritableDatabaseService newResultsService) {
            return new RunningSearchProgress(this, newResultsService);
        }

        @Override
        void writeXml(Element element) {
            // The ID is written only when there is a service, which lets fromXml leave the service
            // null on reading.
            if (resultsService != null) {
                Utils.a(element, SERVICE_ID_KEY, resultsService.getUniqueID());
            }
            Utils.a(element, RESULT_INDEX_KEY, resultIndex + "");
            writeProgressFields(element);
        }

        @Override
        SearchProgress advance() {
            // Advancing is only meant for a progress with no results service, and the new snapshot
            // also has none.
            assert (resultsService == null);

            return new RunningSearchProgress(progress, message, indeterminate, resultIndex + 1, null);
        }
    }

    protected void writeProgressFields(Element element) {
        Utils.a(element, MESSAGE_KEY, message);
        Utils.a(element, PROGRESS_KEY, progress + "");
        Utils.a(element, INDETERMINATE_KEY, indeterminate + "");
    }
}
