/*
 * Declares what a batch-rename method supplies: its options, item count, generated-name previews,
 * property choices, display name and the rename itself, together with the exceptions used to
 * report failures. Single-item failures keep "what failed" and "what happened" as separate
 * strings. Whole-rename failures wrap a cause. ProblemsDuringBatchRenameException gathers both
 * kinds during a run, is thrown only if something was gathered, and renders them as HTML for a
 * dialog.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public interface BatchRenameMethod
{
    public Options getOptions();
    /**
     * Besides cancellation and parse errors, a rename can end with the collected problems reported
     * through ProblemsDuringBatchRenameException.
     */
    public void performRename(NameGenerator nameGenerator, ProgressListener progressListener) throws DocumentOperationException.Canceled, ParsingFailedException, ProblemsDuringBatchRenameException;
    public int getItemCount();
    public List<String> getNames(NameGenerator nameGenerator, int nameNumber) throws ParsingFailedException, CantGetNameException;
    List<OptionWithAssociatedValue<String>> getPropertyOptions();
    public String getDisplayName();



public static class CantRenameThisNameException extends Exception
{
    public CantRenameThisNameException(String message)
    {
        super(message);
    }
    public CantRenameThisNameException(String message, Throwable cause)
    {
        super(message, cause);
    }
}


public static class SingleInstanceFailureException extends Exception
{
    private String whatFailedAsString;
    private String whatHappened;

    public SingleInstanceFailureException(String whatFailedAsString, String whatHappened)
    {
        // The message joins the two parts with one space, so "Seq1" and "has no Organism" give
        // "Seq1 has no Organism"; setFields also keeps the parts separately.
        super(whatFailedAsString + " " + whatHappened);
        setFields(whatFailedAsString, whatHappened);
    }
    public SingleInstanceFailureException(String whatFailedAsString, String whatHappened, Throwable cause)
    {
        super(whatFailedAsString + " " + whatHappened, cause);
        setFields(whatFailedAsString, whatHappened);
    }

    private void setFields(String whatFailedAsString, String whatHappened)
    {
        this.whatFailedAsString = whatFailedAsString;
        this.whatHappened = whatHappened;
    }

    public String getWhatFailedAsString()
    {
        return whatFailedAsString;
    }
    public String getWhatHappened()
    {
        return whatHappened;
    }
}

/**
 * Is the failure type that getNames declares when it cannot produce a name for one item.
 */
public static class CantGetNameException extends SingleInstanceFailureException
{
    public CantGetNameException(String whatFailedAsString, String whatHappened)
    {
        super(whatFailedAsString, whatHappened);
    }
    public CantGetNameException(String whatFailedAsString, String whatHappened, Throwable cause)
    {
        super(whatFailedAsString, whatHappened, cause);
    }
}


/**
 * getDialogText shows only this exception's cause message, so the cause is expected to be
 * non-null.
 */
public static class SystematicRenameFailureException extends Exception
{
    public SystematicRenameFailureException(Throwable cause) {
        super(cause);
    }
}



public static class ProblemsDuringBatchRenameException extends Exception {
    private List<SystematicRenameFailureException> systematicFailures = new ArrayList<SystematicRenameFailureException>();
    private List<SingleInstanceFailureException> individualFailures = new ArrayList<SingleInstanceFailureException>();

    public ProblemsDuringBatchRenameException()
    {
        // The message is fixed text chosen by f.a(); the collected failures never enter it and are
        // shown only through getDialogText.
        super(
                !f.a() ?
                    "This is a mutable exception; its getMessage() should never be displayed visually but should be handled by code and displayed nicely. If you are seeing this, please report it to sam.  Well, Kim probably." :
                "There were some problems with renaming this batch"
        );
    }

    /**
     * Lets a caller collect failures in one instance and throw it once at the end; when both lists
     * are empty it returns normally.
     */
    public void throwMeIfAnyReasonToDoSo() throws ProblemsDuringBatchRenameException
    {
        if(systematicFailures.size() > 0 || individualFailures.size() > 0)
        {
            throw this;
        }
    }

    public String getDialogText() {
        String dialogText = "<html><b>There were some problems renaming this batch:</b>";

        // A single cap of 50 is shared by both lists: systematic failures take slots first and
        // individual failures get what remains. With 12 systematic and 100 individual failures, 12
        // and 38 are shown.
        int numberOfExceptionsToDisplay = 50;

        List<SystematicRenameFailureException> systematicExceptionsToDisplay = systematicFailures.subList(
                0,
                Math.min(numberOfExceptionsToDisplay,
                systematicFailures.size())
        );
        if(!systematicExceptionsToDisplay.isEmpty())
        {
            dialogText += "<br><br>" + StringUtilities.join("<br/>", Lists.transform(systematicExceptionsToDisplay, new Function<SystematicRenameFailureException, String>() {
                @Override
                public String apply(SystematicRenameFailureException e) {
                    // Only the wrapped cause's message is shown, not the wrapper's.
                    return e.getCause().getMessage();
                }
            }));
        }
        numberOfExceptionsToDisplay -= systematicExceptionsToDisplay.size();

        // If systematic failures used all 50 slots, this becomes subList(0, 0), so the individual
        // section is left out.
        List<SingleInstanceFailureException> individualExceptionsToDisplay = individualFailures.subList(0, Math.min(numberOfExceptionsToDisplay, individualFailures.size()));
        if(!individualExceptionsToDisplay.isEmpty())
        {
            dialogText +=
                    "</br><br/>The following could not be renamed:<br/><br/>"
                    + StringUtilities.join("<br/>", Lists.transform(individualExceptionsToDisplay, new Function<SingleInstanceFailureException, String>() {
                @Override
                public String apply(SingleInstanceFailureException singleInstanceFailureException) {
                    // Each individual failure is shown by its full message, meaning what failed
                    // and what happened joined by a space.
                    return singleInstanceFailureException.getMessage();
                }
            }));
        }
        return dialogText + "</html>";
    }

    public void addSystematicFailure(SystematicRenameFailureException exception) {
        // Nothing is de-duplicated; the same exception added twice is listed twice.
        systematicFailures.add(exception);
    }
    public void addIndividualFailure(SingleInstanceFailureException exception) {
        individualFailures.add(exception);
    }
}


}
