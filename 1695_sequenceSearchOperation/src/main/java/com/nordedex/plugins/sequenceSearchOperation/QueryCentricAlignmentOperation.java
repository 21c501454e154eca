/*
 * Collects the results of a search for one query and merges every alignment result into one
 * growing alignment object, held in queryAlignment, while any other result document is stored
 * directly. That alignment object is created lazily from the current query on the first result,
 * and is only turned into a document and added when the folder view document changes or the search
 * finishes. Both _add overloads and setFolderViewDocument synchronize on the instance. After each
 * flush in setFolderViewDocument the field is reset to null, so the next result starts a fresh
 * alignment.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.e;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Builds a "query-centric" alignment for results of searching a database.
 */
public class QueryCentricAlignmentOperation extends AbstractDocumentSearch {
    /**
     * Stays null until the first result for the current query arrives; a non-null value means
     * there is an alignment that addQueryAlignment has not yet flushed.
     */
    protected e queryAlignment = null;

    public QueryCentricAlignmentOperation(WritableDatabaseService databaseService, List<String> queryGuids, SequenceSelectionWithDocuments query, DatabaseService searcher, RunningSearches manager, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        super(databaseService, queryGuids, query, searcher, manager, callback);
    }

    /**
     * Wraps a plain document and delegates to the annotated overload, so both entry points share
     * the same cancel check and routing.
     */
    @Override
    protected synchronized void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
    	_add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
    }

    @Override
    protected synchronized void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        // Results that arrive after a cancel or stop are dropped without being stored.
        if(cancelled.get() || stopped.get()) {
        return;
        }
        if(queryAlignment == null) {
            // currentIndex() - 1 is used as a zero-based index into the selection, so
            // currentIndex() must be at least 1 when results start arriving.
            SequenceDocument query = selection.getSequences().get(currentIndex() - 1);
            List<SequenceAlignmentDocument.ReferencedSequence> matrices = selection.getReferenceSequences();
            if(matrices != null) {
                // Any query that is not a nucleotide document is treated as protein when the
                // reference sequence is read.
                SequenceDocument.Alphabet alphabet = (query instanceof NucleotideSequenceDocument) ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
                SequenceAlignmentDocument.ReferencedSequence sequence = matrices.get(currentIndex() - 1);
                try {
                    // The reference seeds the alignment only when its residues equal the query's
                    // exactly; any difference falls through to the query-only seed below.
                    if(query.getCharSequence().equals(sequence.getSequenceDocument(alphabet).getCharSequence())) {
                        queryAlignment = e.a(sequence, query);
                    }

                } catch (DocumentOperationException e) {
                    // The checked exception is wrapped because this overridden method cannot
                    // declare it.
                    throw new RuntimeDocumentOperationException(e);
                }
            }
            // The fallback seed is built from the query alone, used when there are no reference
            // sequences or the reference did not match.
            if(queryAlignment == null) {
                queryAlignment = e.a(query);
            }
        }
        if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
        	List<SequenceAnnotation> annotations = new LinkedList<SequenceAnnotation>();
        	// A placeholder annotation with a zero-length interval at 0; its qualifiers carry
        	// every non-null displayable field of the hit, each turned into a string by
        	// concatenation.
        	SequenceAnnotation searchHit = new SequenceAnnotation("Search Hit", "Search Hit", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(0, 0) });
        	for(DocumentField field : document.getDisplayableFields()) {
        		if(document.getFieldValue(field) != null) {
        			searchHit.addQualifier(new SequenceAnnotationQualifier(field.getName(), document.getFieldValue(field)+""));
        		}
        	}
        	annotations.add(searchHit);
            queryAlignment.a((SequenceAlignmentDocument) document.getDocumentOrNull(), null, annotations);
            // Runs after every merged hit, so the view is refreshed once per alignment result.
            refreshAfterAlignment();
        }
        else {
        	// Non-alignment results bypass the merged alignment: they go to documentSink when one
        	// is set, otherwise a copy goes into the database service.
        	if(documentSink != null) {
        		try {
					documentSink.addDocument(document, false, EMPTY);
				} catch (DocumentOperationException e) {
					throw new RuntimeDocumentOperationException(e);
				}
        	} else {
        		try {
					databaseService.addDocumentCopy(document, ProgressListener.EMPTY);
				} catch (DatabaseServiceException e) {
					// Database failures are passed to handleServiceException instead of being
					// rethrown as runtime exceptions.
					handleServiceException(e);
				}
        	}
        }
    }

    @Override
    public synchronized void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument) {
        // Flushes the alignment collected so far before the view switches, so results already
        // merged are not lost.
        if(queryAlignment != null) {
            addQueryAlignment();
        }
        super.setFolderViewDocument(null);
        // Clearing the field makes the next result build a new alignment for the query that is
        // current then.
        queryAlignment = null;
    }

    @Override
    public void setFinished(boolean finished) {
        // The alignment is flushed before super.setFinished runs, so its document is added while
        // the search is not yet marked finished.
        if(finished && queryAlignment != null) {
            addQueryAlignment();
        }
        super.setFinished(finished);
    }

    @Override
    protected boolean addsDocumentsDirectly() {
        // Tells the base class that this operation stores its result documents itself.
        return true;
    }

    private void addQueryAlignment() {
        // A cancelled or stopped search produces no alignment document, even if hits were merged.
        if(cancelled.get() || stopped.get()) {
            return;
        }
        if(queryAlignment != null) {
            DefaultAlignmentDocument queryAlginmentDocument = queryAlignment.a();
            if(queryAlginmentDocument != null) {
            	AnnotatedPluginDocument createAnnotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(queryAlginmentDocument);
            	// One sequence is left out of the hit count, e.g. an alignment of 5 sequences gets
            	// the description "Query-centric alignment of 4 hits"; the document takes the name
            	// of sequence 0.
            	createAnnotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Query-centric alignment of "+(queryAlginmentDocument.getNumberOfSequences()-1)+" hits");
				createAnnotatedPluginDocument.setName(queryAlginmentDocument.getSequence(0).getName());
                super.addDocumentWithProperties(createAnnotatedPluginDocument, new HashMap<String, Object>());
            }
        }
    }
}
