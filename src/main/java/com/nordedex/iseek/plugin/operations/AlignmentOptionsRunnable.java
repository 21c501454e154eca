/*
 * Gathers alignment options for alignSequences. It runs an OptionsFetchTask built from this
 * runnable, shows the options held in optionsReference in a dialog titled with the alignment
 * operation's name, and stores the dialog's result in ready. The caller runs it through
 * ThreadUtilities.invokeNowOrWait and reads ready afterwards.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.plugin.OperationCategories;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class AlignmentOptionsRunnable implements Runnable {
    final AtomicReference optionsReference;
    final OperationCategories.CategoryOperation operation;
    final AnnotatedPluginDocument[] documents;
    final AtomicBoolean ready;

    AlignmentOptionsRunnable(AtomicReference optionsReference, OperationCategories.CategoryOperation operation, AnnotatedPluginDocument[] documents, AtomicBoolean ready){
        this.optionsReference = optionsReference;
        this.operation = operation;
        this.documents = documents;
        this.ready = ready;
    }
    public void run() {
        try {
            new OptionsFetchTask(this).execute();
            // The dialog reads optionsReference only after the fetch task's execute() has
            // returned.
            ready.set(Dialogs.showOptionsDialog((Options)optionsReference.get(), operation.getActionOptions().getName(), true, null));
        } catch (DocumentOperationException e) {
            ErrorUtilities.showError(e);
            // A false flag makes alignSequences return null instead of running the alignment.
            ready.set(false);
        }
    }
}
