/*
 * Row processor that pulls the list of document field/value pairs out of each row, collecting
 * failures instead of stopping. FieldErrorState turns each RowImportException into a row error.
 * finish then shows all of them together under a fixed message.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link #readFields(RowOfData, RowProcessor.RowState)  Extracts
 * document fields} from a {@link RowOfData}.
 */
class FieldReportImporter extends RowProcessor {
	@Override
	public RowProcessor.RowState createState()
	{
		return new FieldErrorState();
	}

	public List<? extends Map.Entry<DocumentField, Object>> readFields(RowOfData rowOfData, RowProcessor.RowState s) throws DocumentOperationException
	{
		final FieldErrorState state = (FieldErrorState) s;
		try {
			return rowOfData.getFields();
		}
		catch(RowImportException e) {
			state.errors.add( state.toRowError( e ) );
			return null;
		}
	}

	@Override
	public Object processRow(RowOfData rowOfData, RowProcessor.RowState state) throws DocumentOperationException {
		return readFields(rowOfData, state);
	}

	class FieldErrorState extends RowState {
		public final List<ConstraintFailures.Invalidity> errors = new ArrayList<ConstraintFailures.Invalidity>();

		@Override
		public void finish() throws DocumentOperationException.Canceled {
			ConstraintFailures.showInvalidities(
					"<html>The following document fields could not be reported.</html>", errors );
		}
	}
}
