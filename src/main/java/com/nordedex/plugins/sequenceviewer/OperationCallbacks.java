/*
 * Adapts a SequenceAnnotationGenerator so it can run through the operation manager.
 * createOperationCallback wraps the generator in a DocumentOperation that forwards its action
 * options, help and selection signatures. It then returns a callback that hands back the fixed
 * options, progress frame, input documents and selected documents.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

public class OperationCallbacks {
	/**
	 * Creates a callback to handle the running of an annotation generator as a document operation, with the given
	 * options, progress frame and documents.
	 */
	public static OperationManagerCallback createOperationCallback(final SequenceAnnotationGenerator docOperation,
			final AnnotatedPluginDocument[] inputAnnotatedDocs, final Options options,
			final ProgressFrame progressFrame, final AnnotatedPluginDocument[] selectedDocs) {
		// Each method forwards to the generator. The unique ID is prefixed with "Operation_" so it
		// differs from the generator's own ID.
		final DocumentOperation operation = new DocumentOperation() {

			@Override
			public GeneiousActionOptions getActionOptions() {
				return docOperation.getActionOptions();
			}

			public String getHelp() {
				return docOperation.getHelp();
			}

			@Override
			public DocumentSelectionSignature[] getSelectionSignatures() {
				return docOperation.getSelectionSignatures();
			}

			public String getUniqueId() {
				return "Operation_" + docOperation.getUniqueId();
			}

		};
		// Arrays.asList gives a fixed-size view backed by the caller's array, so later writes to
		// that array show through getInputDocuments.
		final List<AnnotatedPluginDocument> documentList = Arrays.asList(inputAnnotatedDocs);

		return new OperationManagerCallback() {
			public DocumentOperation getOperation() {
				return operation;
			}

			public Options getOptions() {
				return options;
			}

			public ProgressFrame getProgressFrame() {
				return progressFrame;
			}

			// No description or remote service is supplied; both methods return null.
			public String getDescription() {
				return null;
			}

			public GeneiousRemoteService getRemoteService() {
				return null;
			}

			public List<AnnotatedPluginDocument> getSelectedDocuments() {
				// Once the progress frame is cancelled the selection reads as empty; otherwise it
				// is a list view over selectedDocs.
				if (progressFrame.isCanceled())
					return Collections.emptyList();
				return Arrays.asList(selectedDocs);
			}

			public List<AnnotatedPluginDocument> getInputDocuments() {
				return documentList;
			}

			// The callback cannot be serialized; both XML methods throw
			// UnsupportedOperationException.
			public Element toXML() {
				throw new UnsupportedOperationException();
			}

			public void fromXML(Element element) throws XMLSerializationException {
				throw new UnsupportedOperationException();
			}
		};
	}
}
