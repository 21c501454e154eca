/*
 * Works out how far read coordinates must be shifted when a single selected reference looks like a
 * piece of a longer one. The shift is 0 unless three tests pass: the reads start past base 10000,
 * some reads start beyond the reference's end, and the reference is at least as long as the read
 * span. When they pass, the user either confirms the assumed region or chooses an offset.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

class SubsequenceOffsetResolver implements ReadsImporter.OffsetResolver {
    @Override
    public int resolveOffset(SequenceDocumentList document, SamRecordProcessor settings) throws DocumentImportException {
        // More than one reference, or a reference that fails any of the three tests, gives an
        // offset of 0.
        if(document.size() == 1) {
            SequenceDocument sequence = document.get(0);
            PositionTracker positionTracker = settings.getReferences().get(sequence.getName());
            int referenceLength = sequence.getSequenceLength();
            if(positionTracker.minStart > 10000 && referenceLength < positionTracker.maxStart &&
                      referenceLength >= positionTracker.getSpan()) {
                // An exact length match assumes the reference covers just the mapped region;
                // otherwise OffsetOptions asks the user.
                return referenceLength == positionTracker.getSpan() ?
                        promptOffset(positionTracker, referenceLength) :
                        OffsetOptions.askForOffset(positionTracker, sequence);
            }

        }
        return 0;
    }

    private int promptOffset(PositionTracker positionTracker, int referenceLength) throws DocumentImportException {
        JTextPane message = OffsetOptions.createMessagePane("<div align=center>" +
                "Reads in this file map to bases " + positionTracker.minStart + " - " + positionTracker.maxEnd + " in the reference sequence. This is a range of " + positionTracker.getSpan() + "bp.<br>" +
                "The reference sequence you have selected also has " + referenceLength + " bp.<br><br>" +
                "Geneious will assume the selected reference sequence is a sub-sequence of the whole reference sequence,<br>" +
                "corresponding to the region with reads mapped.</div>");
        Options options = new Options(SamImporter.class);
        options.addCustomComponent(message);
        showOptionsDialog(options);
        // For example, reads starting at base 50001 give an offset of 50000, so base 50001 becomes
        // base 1 of the selected reference.
        return positionTracker.minStart - 1;
    }

    /**
     * Shows the dialog on the Swing event thread and waits for it to close. Cancelling throws a
     * wrapped Canceled exception, which arrives here as an InvocationTargetException; its root
     * cause is rethrown so the import stops as cancelled.
     */
    private void showOptionsDialog(final Options options) throws DocumentImportException {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    if(!Dialogs.showOptionsDialog(options, "Assembly to Subsequence", false)) {
                        throw new RuntimeException(new DocumentImportException.Canceled());
                    }
                }
            });
        } catch (InterruptedException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Throwable throwable = ErrorUtilities.getRootCause(e);
            if(throwable instanceof DocumentImportException) {
                throw (DocumentImportException) throwable;
            }
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
