/*
 * Gathers the alignment hits for one query into a single query-centric alignment instead of
 * storing each hit as its own document. The first hit for a query creates a
 * QueryCentricAlignmentBuilder. That builder is anchored on the selection's reference sequence
 * when its residues still equal the query, and on the query itself otherwise. Later alignment hits
 * are added to the same builder, each carrying its displayable field values as a "Search Hit"
 * annotation, while non-alignment documents go straight to a database service. The alignment is
 * published as one document when setFolderViewDocument is called or when finish is called with
 * sorted true, and setFolderViewDocument clears the builder so the next query starts fresh.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.QueryCentricAlignmentBuilder;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence;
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

public class SequenceSearchRetrieveCallbackForQueryCentricOnly extends NonFolderCreatingSequenceSearchRetrieveCallback {
    protected QueryCentricAlignmentBuilder alignmentBuilder = null;

    public SequenceSearchRetrieveCallbackForQueryCentricOnly(WritableDatabaseService resultService, List<String> expectedRefIds, SequenceSelectionWithDocuments selection, DatabaseService firstService, SearchJobRegistry searchJobRegistry, DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException {
        super(resultService, expectedRefIds, selection, firstService, searchJobRegistry, operationCallback);
    }

    /**
     * Wraps the plain document so both kinds of input go through the annotated overload below.
     */
    protected synchronized void _add(PluginDocument document, Map<String, Object> criteria) {
        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(document);
        _add(annotatedDoc, criteria);
    }

    protected synchronized void _add(AnnotatedPluginDocument document, Map<String, Object> criteria) {
        // Hits that arrive after a cancel or stop are dropped without touching the builder.
        if (cancelled.get() || stopped.get()) {
            return;
        }
        if(alignmentBuilder == null) {
            SequenceDocument queryDoc = (SequenceDocument)selection.getSequences().get(getCurrentIndex()-1);
            List<ReferencedSequence> refs = selection.getReferenceSequences();
            if(refs != null) {
                // The alphabet comes from the query's document type, so the reference is read in
                // that same alphabet before the two character sequences are compared.
                SequenceDocument.Alphabet alpha = queryDoc instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
                ReferencedSequence refSeq = refs.get(getCurrentIndex() - 1);
                try {
                    if(queryDoc.getCharSequence().equals(refSeq.getSequenceDocument(alpha).getCharSequence())) {
                        //Only use the reference when it still matches the query sequence
                        alignmentBuilder = QueryCentricAlignmentBuilder.forReference(refSeq, queryDoc);
                    }
                } catch (DocumentOperationException e) {
                    // The checked exception from reading the reference is rethrown unchecked,
                    // because _add declares no checked exceptions.
                    throw new RuntimeDocumentOperationException(e);
                }
            }
            // Reached when the selection has no reference sequences or the reference no longer
            // matches the query.
            if(alignmentBuilder == null) {
                alignmentBuilder = QueryCentricAlignmentBuilder.forQuery(queryDoc);
            }
        }

        if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            List<SequenceAnnotation> displayedAnnotations = new LinkedList<SequenceAnnotation>();
            // Each displayable field with a non-null value becomes a qualifier on this one
            // annotation, with its value turned into text by string concatenation, so the hit's
            // metadata travels with it into the alignment.
            SequenceAnnotation annotation = new SequenceAnnotation("Search Hit", "Search Hit", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(0, 0)});
            for(DocumentField field : document.getDisplayableFields()) {
                if(document.getFieldValue(field) != null) {
                    annotation.addQualifier(new SequenceAnnotationQualifier(field.getName(), document.getFieldValue(field) + ""));
                }
            }
            displayedAnnotations.add(annotation);
            // The hit's alignment is fetched with getDocumentOrNull and handed to the builder.
            // notifyDocumentAdded is called even though nothing is stored until the alignment is
            // published.
            alignmentBuilder.addHit((SequenceAlignmentDocument)document.getDocumentOrNull(), null, displayedAnnotations);
            notifyDocumentAdded();
        } else {
            // Non-alignment results are stored one by one: in resultService when one was given,
            // otherwise as a copy in writableService, with database errors passed to
            // handleDatabaseException.
            if(resultService != null) {
                try {
                    resultService.addDocument(document, false, EMPTY);
                } catch (DocumentOperationException e) {
                    throw new RuntimeDocumentOperationException(e);
                }
            } else {
                try {
                    writableService.addDocumentCopy(document, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    handleDatabaseException(e);
                }
            }
        }
    }

    /**
     * Publishes the alignment built so far, if there is one, then passes null to the parent
     * instead of the given document. Resetting alignmentBuilder makes the next _add build a new
     * builder for the next query.
     */
    @Override
    public synchronized void setFolderViewDocument(AnnotatedPluginDocument document) {
        if(alignmentBuilder != null) {
            publishAlignment();
        }
        super.setFolderViewDocument(null);
        alignmentBuilder = null;
    }

    /**
     * Only a sorted finish publishes the pending alignment; an unsorted finish goes straight to
     * the parent's finish and leaves the builder's hits unpublished.
     */
    @Override
    public void finish(boolean sorted) {
        if(sorted && alignmentBuilder != null) {
            publishAlignment();
        }
        super.finish(sorted);
    }

    @Override
    protected boolean isOneHitPerQuery() {
        return true;
    }

    /**
     * Does nothing once the search is cancelled or stopped, or when the builder returns no
     * alignment. The hit count excludes one sequence, so an alignment of 4 sequences is described
     * as "Query-centric alignment of 3 hits". The document takes its name from the alignment's
     * first sequence.
     */
    private void publishAlignment() {
        if (cancelled.get() || stopped.get()) {
            return;
        }
        if(alignmentBuilder != null) {
            DefaultAlignmentDocument docToAdd = alignmentBuilder.getAlignment();
            if (docToAdd != null) {
                AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(docToAdd);
                annotatedDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Query-centric alignment of " + (docToAdd.getNumberOfSequences() - 1) + " hits");
                annotatedDoc.setName(docToAdd.getSequence(0).getName());
                super.addResultDocument(annotatedDoc, new HashMap<String, Object>());
            }
        }
    }

}
