/*
 * Runs subclass logic over rows one at a time through a shared RowContext. processRow hands each
 * row to processRowInContext and then advances the context's row counter, so the first row sees
 * number 0. The context builds RowErrors tagged with the current row number.
 * checkCanceledOnUiThread runs the context's cancellation check on the UI thread.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Processes spreadsheet rows one at a time, keeping track of the current row number.
 */
abstract class RowProcessor<E> {
    /**
     * createContext runs during construction, before any subclass field initializers, so an
     * override must not rely on them.
     */
    private RowContext context = createContext();

    public RowProcessor() {
    }

    RowContext createContext() {
        // The default context never reports cancellation.
        return new RowContext() {
            @Override
            public void checkCanceled() throws DocumentOperationException.Canceled {
            }
        };
    }

    public final E processRow(RowOfData row) throws DocumentOperationException {
        E outputRow = processRowInContext(row, context);
        ((RowContext) context).rowNumber++;
        return outputRow;
    }

    protected abstract E processRowInContext(RowOfData row, RowContext context) throws DocumentOperationException;

    public final void checkCanceledOnUiThread() throws DocumentOperationException.Canceled {
        // run cannot throw the checked Canceled, so the holder carries it back to this thread,
        // where it is rethrown.
        final AtomicReference<DocumentOperationException.Canceled> holder = new AtomicReference<DocumentOperationException.Canceled>(null);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {

                try {
                    context.checkCanceled();
                } catch (DocumentOperationException.Canceled canceled) {
                    holder.set(canceled);
                }
            }
        });

        DocumentOperationException.Canceled exception = holder.get();
        if (exception != null) {
            throw exception;
        }

    }

    abstract static class RowContext {
        private int rowNumber = 0;

        int getRowNumber() {
            return rowNumber;
        }

        public abstract void checkCanceled() throws DocumentOperationException.Canceled;

        public final RowImportReport.RowError createError(RowImportException e)  {
            return new RowImportReport.RowError(
                    rowNumber, e.getValue(), e.getMessage()
            );
        }

    }
}
