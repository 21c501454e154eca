/*
 * Defines what a rename strategy offers to the batch rename feature, together with the exceptions
 * used to report failures. A method exposes its own options, the value choices offered to users, a
 * count of names and the names at an index, and it performs the rename given a Renamer. Failures
 * are of two kinds: single-instance ones, which record what failed and what happened, and
 * systematic ones, which wrap a cause. ProblemsDuringBatchRenameException collects both kinds, so
 * a whole batch can run before its problems are raised and reported together.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public interface BatchRenameMethod {

    Options getOptions();

    void performRename(Renamer renamer, ProgressListener progress)
            throws DocumentOperationException.Canceled, ParsingFailedException, ProblemsDuringBatchRenameException;

    int getNameCount();

    List<String> getNames(Renamer renamer, int i) throws ParsingFailedException, CantGetNameException;

    /**
     * Get the choices of options associated with the method.
     *
     * @return the list of choices
     */
    List<OptionWithAssociatedValue<String>> getValueChoices();

    String getMethodName();

    /**
     * Should the implementation of BatchRenameMethod be responsible for saving the documents in a "batch" fashion.
     */
    default boolean isBatchSaveRequired() {
        return false;
    }

    public static class CantRenameThisNameException extends Exception {
        public CantRenameThisNameException(String message) {
            super(message);
        }
        public CantRenameThisNameException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class SingleInstanceFailureException extends Exception {
        private String whatFailedAsString;
        private String whatHappened;

        public SingleInstanceFailureException(String whatFailedAsString, String whatHappened) {
            // The message joins the two parts with a space, so it reads as one sentence, such as
            // Seq1 could not be renamed, while each part can still be read on its own.
            super(whatFailedAsString + " " + whatHappened);
            setFields(whatFailedAsString, whatHappened);
        }

        public SingleInstanceFailureException(String whatFailedAsString, String whatHappened, Throwable cause) {
            super(whatFailedAsString+" "+whatHappened, cause);
            setFields(whatFailedAsString, whatHappened);
        }

        private void setFields(String whatFailedAsString, String whatHappened) {
            this.whatFailedAsString = whatFailedAsString;
            this.whatHappened = whatHappened;
        }

        public String getWhatFailedAsString() {
            return whatFailedAsString;
        }

        public String getWhatHappened() {
            return whatHappened;
        }
    }

    public static class CantGetNameException extends SingleInstanceFailureException {
        public CantGetNameException(String whatFailedAsString, String whatHappened) {
            super(whatFailedAsString, whatHappened);
        }

        public CantGetNameException(String whatFailedAsString, String whatHappened, Throwable cause) {
            super(whatFailedAsString, whatHappened, cause);
        }
    }

    /**
     * Only the message of the wrapped cause is shown when batch problems are listed in the dialog
     * text.
     */
    public static class SystematicRenameFailureException extends Exception {
        public SystematicRenameFailureException(Throwable cause) {
            super(cause);
        }
    }

    public static class ProblemsDuringBatchRenameException extends Exception {
        /**
         * Both lists only grow. The exception is created first and filled while renaming runs,
         * then thrown by throwMeIfAnyReasonToDoSo.
         */
        private List<SystematicRenameFailureException> systematicFailures = new ArrayList<SystematicRenameFailureException>();
        private List<SingleInstanceFailureException> individualFailures = new ArrayList<SingleInstanceFailureException>();

        public ProblemsDuringBatchRenameException() {
            // The message is one of two fixed strings chosen by F.k(); the detailed list of
            // failures comes from getDialogText instead.
            super(F.k() ? "There were some problems with renaming this batch" :
                    "This is a mutable exception; its getMessage() should never be displayed visually but " +
                            "should be handled by code and displayed nicely. If you are seeing this, please report " +
                            "it to kim.  Well, Lee probably.");
        }

        public void throwMeIfAnyReasonToDoSo() throws ProblemsDuringBatchRenameException {
            // Throws itself only when at least one failure of either kind has been added, so
            // calling this on an empty instance does nothing.
            if(systematicFailures.size() > 0 || individualFailures.size() > 0) {
                throw this;
            }
        }

        public String getDialogText() {
            String dialogText = "<html><b>There were some problems renaming this batch:</b>";
            // At most 50 failures are described in total, systematic ones first, and the
            // individual list gets what is left. With 10 systematic and 70 individual failures, 10
            // and 40 are shown; with 60 systematic failures, 50 are shown and no individual ones.
            int failuresToAppendDescriptionsFor = 50;
            final List<SystematicRenameFailureException> systematicSubList = systematicFailures.subList(0, Math.min(failuresToAppendDescriptionsFor, systematicFailures.size()));
            if(!systematicSubList.isEmpty()) {
                // Lists.transform gives a view that maps each failure to its cause's message; the
                // messages are then joined with line breaks.
                dialogText += "<br><br>"+StringUtilities.join("<br/>", Lists.transform(systematicSubList, new Function<SystematicRenameFailureException, String>() { public String apply(SystematicRenameFailureException de) {
                    return de.getCause().getMessage();
                }}));
            }
            failuresToAppendDescriptionsFor -= systematicSubList.size();
            final List<SingleInstanceFailureException> individualSubList = individualFailures.subList(0, Math.min(failuresToAppendDescriptionsFor, individualFailures.size()));
            if(!individualSubList.isEmpty()) {
                dialogText += "</br><br/>The following could not be renamed:<br/><br/>" + StringUtilities.join("<br/>", Lists.transform(individualSubList, new Function<SingleInstanceFailureException, String>() { public String apply(SingleInstanceFailureException de) {
                    return de.getMessage();
                }}));
            }
            return dialogText + "</html>";
        }

        public void addSystematicFailure(SystematicRenameFailureException e) {
            systematicFailures.add(e);
        }

        public void addIndividualFailure(SingleInstanceFailureException e) {
            individualFailures.add(e);
        }
    }
}
