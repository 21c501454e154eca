/*
 * Runs a prepared extraction as a progress task and records the results' origin. execute first
 * asks the Extraction to build its documents, then adds them to the results database as generated
 * documents of the parent documents. Only if linking is allowed does it then write an operation
 * record from the source URNs to the outputs. That record carries point-ligation options XML when
 * the extraction returned a PointLigationInput, and is a plain record otherwise. Linking requires
 * every source and output document to share one writable database, and run simply delegates to
 * execute so the progress runner can drive it.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.pointligation.PointLigationInput;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

class ExtractionRunnable implements RunnableWithProgress<List<AnnotatedPluginDocument>> {

    /**
     * URNs of the documents open in the viewer; they become the inputs of the operation record.
     */
    private List<URN> sourceUrns;
    private Extraction extraction;
    private WritableDatabaseService resultsDatabase;

    ExtractionRunnable(List<URN> sourceUrns, Extraction extraction,
                       WritableDatabaseService resultsDatabase) {
        this.sourceUrns = sourceUrns;
        this.extraction = extraction;
        this.resultsDatabase = resultsDatabase;
    }

    public List<AnnotatedPluginDocument> execute(ProgressListener progressListener) {
        // The weights 8, 1, 1 give extraction 80% of the progress bar, with adding to the database
        // and linking taking 10% each.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 8, 1, 1);
        composite.beginSubtask();
        composite.setMessage("Extracting");
        PointLigationInput pointLigationOptions = extraction.extract(composite);
        List<AnnotatedPluginDocument> documents = extraction.getDocuments();

        composite.beginSubtask();
        composite.setMessage("Adding documents to database");
        List<AnnotatedPluginDocument> extractedDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(documents, true, extraction.getParentDocuments(), resultsDatabase);
        // When nothing was added, the result is null rather than an empty list, and no linking is
        // attempted.
        if(extractedDocuments.isEmpty()) {
            return null;
        }
        composite.beginSubtask();
        if(canLinkDocuments(extractedDocuments)) {
            composite.setMessage("Creating links");
            // A non-null point-ligation input is expected only with a single output document, and
            // the assert checks that only when assertions are enabled.
            if(pointLigationOptions != null) {
                //use point-ligation to link
                assert extractedDocuments.size() == 1;
                linkToParents(pointLigationOptions, extractedDocuments, composite);

            }
            else {
                linkSourceDocuments(extractedDocuments, composite);
            }
        }
        return extractedDocuments;
    }

    /**
     * Databases are compared by reference. For example, sources in databases A and A with outputs
     * in A give true, while a source in a read-only database or an output in B gives false. With
     * no source URNs, lastDatabase stays null and any writable output database passes.
     */
    private boolean canLinkDocuments(List<AnnotatedPluginDocument> documents) {
        if (!extraction.shouldLinkToParents()) {
            return false;
        }
        WritableDatabaseService lastDatabase = null;
        for (URN sourceUrn : sourceUrns) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(sourceUrn);
            final WritableDatabaseService writableDatabase = getWritableDatabase(doc);
            if (writableDatabase == null) {
                return false; //the source document db is not writable
            }
            if (lastDatabase != null && writableDatabase != lastDatabase) {
                return false; //the source documents are not all in the same db
            }
            lastDatabase = writableDatabase;
        }

        for (AnnotatedPluginDocument outputDoc : documents) {
            final WritableDatabaseService outputDocDb = getWritableDatabase(outputDoc);
            if (outputDocDb == null) {
                return false; //the output documents are not in a writable db
            } else if (lastDatabase != null && outputDocDb != lastDatabase) {
                return false; //the output documents were added to a different db to the source documents
            }
        }

        return true;
    }

    /**
     * The instanceof test also yields null when getDatabase returns null.
     */
    private static WritableDatabaseService getWritableDatabase(AnnotatedPluginDocument document) {
        final DatabaseService db = document.getDatabase();
        if(db instanceof WritableDatabaseService) {
            return (WritableDatabaseService)db;
        }
        else {
            return null;
        }
    }

    /**
     * Only the first result document is recorded as the output, and its creation time stamps the
     * record. A DocumentOperationException is shown in a dialog instead of propagating, so the
     * extracted documents stay in the database unlinked.
     */
    private void linkToParents(PointLigationInput pointLigationOptions, List<AnnotatedPluginDocument> resultDocuments, ProgressListener progressListener) {
        try {
            AnnotatedPluginDocument resultDoc = resultDocuments.get(0);
            URN resultDocUrn = resultDoc.getURN();
            String description = describeOperation();
            OperationRecordDocument operationRecordDocument = new OperationRecordDocument(
                    sourceUrns,
                    Collections.emptyList(),
                    ExtractionOperations.getOperationId(extraction.getType()),
                    description,
                    resultDoc.getCreationDate().getTime(),
                    buildOptionsXml(pointLigationOptions, resultDoc, resultDocUrn));
            operationRecordDocument.addOutputDocument(resultDocUrn);
            operationRecordDocument.linkDocumentsInDatabase(progressListener);
        }
        catch (DocumentOperationException e1) {
            Dialogs.showMessageDialog("Could not link new document to parents: " + e1.getMessage());
        }
    }

    /**
     * Examples: three annotations give "3 annotations", and one annotation gives its name. With no
     * annotations, one region with interval from 0 and toExclusive 100 gives "1 -> 100", a 1-based
     * inclusive range. Two regions over three sequences give "2 regions from 3 sequences". The
     * region branch reads regions.get(0), so it needs at least one region.
     */
    private String describeOperation() {
        List<AnnotationGroup> annotations = extraction.getAnnotations();
        if(annotations.size() > 1) {
            return annotations.size() + " annotations";
        }
        else if(annotations.size() == 1) {
            return annotations.get(0).getName();
        }
        else {
            SelectedRegions selReg = extraction.getSelectedRegions();
            boolean isMultipe = selReg.getSequenceCount() > 1;
            final int regionCount = selReg.getRegions().size();
            final int from = selReg.getRegions().get(0).getInterval().getFrom() + 1;
            final int to = selReg.getRegions().get(0).getInterval().getToExclusive();
            String regionPart = regionCount > 1 ? regionCount + " regions" : from + " -> " + to;
            String sequencePart = isMultipe ? " from " + selReg.getSequenceCount() + " sequences" : "";
            return regionPart + sequencePart;
        }
    }

    /**
     * Unlike linkToParents, every result document is added as an output. The timestamp still comes
     * from the first document, which is why an empty list returns early.
     */
    private void linkSourceDocuments(List<AnnotatedPluginDocument> resultDocuments, ProgressListener progressListener) {
        if(resultDocuments.size() == 0) {
            return;
        }
        String description = describeOperation();
        try {
            OperationRecordDocument operationRecord = new OperationRecordDocument(sourceUrns,
                    ExtractionOperations.getOperationId(extraction.getType()),
                    description,
                    resultDocuments.get(0).getCreationDate().getTime());
            for (AnnotatedPluginDocument resultDoc : resultDocuments) {
                operationRecord.addOutputDocument(resultDoc.getURN());
            }
            operationRecord.linkDocumentsInDatabase(progressListener);
        }
        catch (DocumentOperationException e) {
            Dialogs.showMessageDialog("Could not link new document to parents: " + e.getMessage());
        }
    }

    /**
     * Wraps the single point-ligation input in PointLigationOptions together with the result
     * document's name and its description field, with both flags false, and returns the XML stored
     * on the operation record.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected Element buildOptionsXml(PointLigationInput input, AnnotatedPluginDocument document, URN documentURN) throws DocumentOperationException {
        String description = document.getFieldValue(DocumentField.DESCRIPTION_FIELD).toString();
        return new PointLigationOptions(
                Collections.singletonList(input),
                document.getName(),
                description,
                false,
                false).toXML();
    }

    @Override
    public Object run(ProgressListener progressListener) {
        return execute(progressListener);
    }
}
