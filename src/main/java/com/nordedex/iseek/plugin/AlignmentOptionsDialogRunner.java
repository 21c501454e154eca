/*
 * Shows the options dialog for the alignment category operation and reports through a shared flag
 * whether the user accepted it. It is meant to run on the UI thread through
 * ThreadUtilities.invokeNowOrWait; the caller then reads the options from the shared reference and
 * the outcome from the flag.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class AlignmentOptionsDialogRunner implements Runnable {
    final AtomicReference reference;
    final OperationCategories.CategoryOperation operation;
    final AnnotatedPluginDocument[] documents;
    final AtomicBoolean confirmed;

    AlignmentOptionsDialogRunner(AtomicReference reference, OperationCategories.CategoryOperation operation, AnnotatedPluginDocument[] documents, AtomicBoolean confirm) {
        this.reference = reference;
        this.operation = operation;
        this.documents = documents;
        this.confirmed = confirm;
    }

    public void run() {
        try {
            // The loader receives this runner and runs before the dialog, so the dialog shows
            // whatever Options the reference holds once the loader returns.
            new AlignmentOptionsLoader(this).execute();
            confirmed.set(Dialogs.showOptionsDialog((Options) reference.get(), operation.getActionOptions().getName(), true, null));
        } catch (DocumentOperationException e) {
            // If the options cannot be built, the error is shown and the run counts as a cancel,
            // so the caller sees false.
            ErrorReporter.showError(e, true);
            confirmed.set(false);
        }
    }
}
