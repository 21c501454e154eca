/*
 * Base for parsers that turn one spreadsheet row at a time into a result. Problems accumulate in a
 * single ParseContext, which is reported once after all the rows are done.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicReference;

abstract class RowParser<T>
{
	private ParseContext context;

	public RowParser() {
	    // Called from the constructor, so an override runs before subclass fields are assigned and
	    // must not depend on them.
	    this.context = createContext();
    }

    ParseContext createContext() {
        return new ParseContext() {
            @Override
            public void report() {
            }
        };
    }

	public final T parse(RowOfData row) throws DocumentOperationException {
	    T result = processRow(row, context);
		// Incremented after processRow, so during processing rowNumber is the zero-based index of
		// the current row.
		context.rowNumber++;
	    return result;
	}

    protected abstract T processRow(RowOfData row, ParseContext context) throws DocumentOperationException;

	/**
	 * The report runs through ThreadUtilities.invokeNowOrWait. A Runnable cannot throw the checked
	 * Canceled exception, so it is captured and rethrown on the calling thread.
	 */
	public final void reportPending() throws DocumentOperationException.Canceled
	{
		final AtomicReference<DocumentOperationException.Canceled> failure = new AtomicReference<DocumentOperationException.Canceled>(null);
		ThreadUtilities.invokeNowOrWait(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					context.report();
				}
				catch (DocumentOperationException.Canceled e)
				{
					failure.set(e);
				}
			}
		});
		if(failure.get() != null) {
			throw failure.get();
		}
	}

	abstract static class ParseContext {
		private int rowNumber = 0;

		int getRowNumber() {
			return rowNumber;
		}

        public abstract void report() throws DocumentOperationException.Canceled;

        public final ErrorReporter.ImportProblem createRowError(RowImportException e) {
            return new ErrorReporter.ImportProblem(rowNumber, e.getValue(), e.getMessage());
        }
    }
}
