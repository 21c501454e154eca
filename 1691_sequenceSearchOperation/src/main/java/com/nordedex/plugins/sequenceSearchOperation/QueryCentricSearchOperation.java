/*
 * Gathers the hits of one sequence search for a single query. Alignment hits are merged into one
 * query-centric alignment held in queryAlignment. Every other hit goes to the operation callback
 * or, when there is none, is copied into the destination database. queryAlignment is built on the
 * first hit that is not dropped, from the query or from its referenced sequence. It becomes a
 * result document when setFolderViewDocument is called or when the search finishes successfully.
 * The cancelled and aborted flags stop both hit handling and that output.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.d;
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
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class QueryCentricSearchOperation extends BaseSearchOperation {		
    /**
     * Null until the first accepted hit, and set back to null by setFolderViewDocument, so each
     * folder view starts a fresh alignment.
     */
    protected d queryAlignment = null;
    /**
     * Read only when a new queryAlignment is built, so setQueryCentric affects the next alignment,
     * not one already started.
     */
    private boolean queryCentric = true;
    public QueryCentricSearchOperation(WritableDatabaseService addToBek, List<String> urls, SequenceSelectionWithDocuments selection, DatabaseService serviceBeingSearched, SearchContext searchContext, DocumentOperation.OperationCallback callback, Options.BooleanOption searchResultsOption) throws DocumentOperationException {
        super(addToBek, urls, selection, serviceBeingSearched, searchContext, callback, searchResultsOption);
    }
    
    /**
     * Wraps the raw document and delegates, so both overloads share the same locking and routing.
     */
    @Override
    protected synchronized void _add(PluginDocument doc, Map<String, Object> properties) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(doc), properties);
    }

    @Override
    protected synchronized void _add(AnnotatedPluginDocument doc, Map<String, Object> properties) {            
        // Hits that arrive after cancel or abort are dropped silently, before any alignment is
        // built.
        if (cancelled.get() || aborted.get()) return;            
       if (queryAlignment == null) {
            // getQueryNumber is 1-based: query number 1 reads list index 0.
            SequenceDocument query = (SequenceDocument)querySequences.getSequences().get(getQueryNumber() - 1);              
            List<SequenceAlignmentDocument.ReferencedSequence> refs = querySequences.getReferenceSequences();                         
            if (refs != null) {
                // Any query that is not a nucleotide document is read with the protein alphabet.
                SequenceDocument.Alphabet alphabet = query instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;                    
                SequenceAlignmentDocument.ReferencedSequence ref = (SequenceAlignmentDocument.ReferencedSequence)refs.get(getQueryNumber()-1);
                try {
                    // The referenced sequence is used only when its residues equal the query's
                    // exactly; otherwise queryAlignment stays null and the plain-query path below
                    // builds it.
                    if (query.getCharSequence().equals(ref.getSequenceDocument(alphabet).getCharSequence())) {
                        queryAlignment = d.a(ref, query);
                        queryAlignment.a(queryCentric);
                    }
                } catch(DocumentOperationException ex) {
                    // _add declares no checked exceptions, so the failure is rethrown unchecked.
                    throw new RuntimeDocumentOperationException(ex);
                }
            }
            if (queryAlignment == null) {
                queryAlignment = d.a(query);
                queryAlignment.a(queryCentric);
            }
        } 

        // The test uses the document class, so no loaded document is needed to pick the branch.
        if (SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            List<SequenceAnnotation> annotations = new LinkedList<SequenceAnnotation>();
            // One "Search Hit" annotation on interval (0,0) carries every displayable field of the
            // hit whose value is non-null, each value turned into text by string concatenation.
            SequenceAnnotation annotation = new SequenceAnnotation("Search Hit", "Search Hit", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(0,0) });                
            for (DocumentField field : doc.getDisplayableFields()) {
                if (doc.getFieldValue(field) != null) {
                    annotation.addQualifier(new SequenceAnnotationQualifier(field.getName(),doc.getFieldValue(field)+""));
                }
            }
            annotations.add(annotation);
            queryAlignment.a((SequenceAlignmentDocument)doc.getDocumentOrNull(), null, annotations);
            // Only the alignment branch calls resultAdded here; the other branches hand the hit on
            // without it.
            resultAdded();
        } else if (callback != null) {
            try {
                callback.addDocument(doc, false, EMPTY);
            } catch(DocumentOperationException ex) {
                throw new RuntimeDocumentOperationException(ex);
            }                
        } else {
            try {
                destinationService.addDocumentCopy(doc,ProgressListener.EMPTY);                
            } catch (DatabaseServiceException se) {
                // Database failures are passed to handleDatabaseException instead of being thrown
                // from _add.
                handleDatabaseException(se);
            }
        }
    }

    /**
     * The given document is ignored: the pending alignment is emitted first, super always receives
     * null, and clearing queryAlignment makes the next hit start a new alignment.
     */
    @Override
    public synchronized void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument) { 
        if (queryAlignment != null) addQueryAlignment();
        super.setFolderViewDocument(null);                
        queryAlignment = null;
    }

    @Override
    public void finish(boolean successful) {
        // A failed run drops the pending alignment; only a successful one emits it before the base
        // class finishes.
        if (successful && queryAlignment != null) {
            addQueryAlignment();
        }

        super.finish(successful);            
    }

    @Override
    protected boolean usesSearchOption() {
        // True when there is no option at all or when the option is switched on.
        return searchResultsOption == null || (Boolean)searchResultsOption.getValue();
    }

    private void addQueryAlignment() {
        // No result is emitted once the search is cancelled or aborted.
        if (cancelled.get() || aborted.get()) return;   
        if (queryAlignment != null) {
            DefaultAlignmentDocument doc = queryAlignment.c();
            // c() may give null, in which case nothing is added.
            if (doc != null) {
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(doc);
                // The first sequence is not counted as a hit: an alignment of 4 sequences is
                // described as 3 hits and is named after sequence 0.
                apd.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Query-centric alignment of "+(doc.getNumberOfSequences()-1)+" hits");                       
                apd.setName(doc.getSequence(0).getName());
                super.addResultDocument(apd, new HashMap());
            }                        
        }
    }
    
    public void setQueryCentric(boolean queryCentric) {
        this.queryCentric = queryCentric;
    }
}
