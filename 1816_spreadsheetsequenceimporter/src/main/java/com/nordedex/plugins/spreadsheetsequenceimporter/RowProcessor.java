/*
 * Base for turning rows into results of type E while one RowState per processor collects problems
 * across rows. process calls processRow with that state and then advances its row index.
 * runStateNow hands the state's finish to ThreadUtilities.invokeNowOrWait and rethrows any
 * cancellation from it.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicReference;

abstract class RowProcessor<E> {
    private RowState state;

    public RowProcessor() {
        // createState is overridable and runs here, before a subclass's own fields are assigned,
        // so overrides must not depend on them.
        this.state = createState();
    }

    RowState createState() {
        return new RowState() {
            @Override
            public void finish() {
            }
        };
    }

    public final E process(RowOfData row) throws DocumentOperationException {
        E ret = processRow(row, state);
        // Advanced after processRow, so during a row the index is zero-based, e.g. 0 for the first
        // row, and toRowError tags errors with it.
        state.rowIndex++;
        return ret;
    }

    protected abstract E processRow(RowOfData row, RowState state) throws DocumentOperationException;

    public final void runStateNow() throws DocumentOperationException.Canceled {
        // The Runnable cannot throw the checked Canceled, so it is carried out in this reference
        // and rethrown after the call.
        final AtomicReference<DocumentOperationException.Canceled> ex = new AtomicReference<DocumentOperationException.Canceled>(null);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                try {
                    state.finish();
                } catch (DocumentOperationException.Canceled e) {
                    ex.set(e);
                }
            }
        });

        DocumentOperationException.Canceled exCurrent = ex.get();
        if (exCurrent != null) {
            throw exCurrent;
        }
    }

    abstract static class RowState {
        private int rowIndex = 0;

        int getRowIndex() {
            return rowIndex;
        }

        public abstract void finish() throws DocumentOperationException.Canceled;

        public final ConstraintFailures.Invalidity toRowError(RowImportException e) {
            return new ConstraintFailures.Invalidity(rowIndex, e.getValue(), e.getMessage());
        }
    }
}
