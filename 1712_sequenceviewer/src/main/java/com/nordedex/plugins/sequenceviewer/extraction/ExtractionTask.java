/*
 * Performs the extraction and stores its results, then records how they link to their inputs.
 * Progress is split into three weighted subtasks in the ratio 8:1:1: extracting, adding documents
 * to the results database, and creating links. Links are made only when the run's options flag is
 * set and every input and output sits under one writable database root. A point-ligation result
 * gets a single operation record that carries the ligation options XML and the selection
 * intervals; otherwise one record lists all outputs. Errors while linking are shown in a message
 * dialog instead of being thrown.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pointligation.PointLigationMethod;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The URNs are the input documents. They are used to check databases, to serve as record parents
 * and to find sequences by index.
 */
class ExtractionTask implements RunnableWithProgress<List<AnnotatedPluginDocument>> {
    private List<URN> urns;
    private ExtractionRun extraction;
    private WritableDatabaseService resultsDatabase;

    ExtractionTask(List<URN> urns, ExtractionRun extraction, WritableDatabaseService resultsDatabase) {
        this.urns = urns;
        this.extraction = extraction;
        this.resultsDatabase = resultsDatabase;
    }

    public List<AnnotatedPluginDocument> extractAndAddDocuments(final ProgressListener progressListener) {
        // The weights 8, 1 and 1 give extraction 80% of the progress bar and each later subtask
        // 10%.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 8, 1, 1);
        progress.beginSubtask();
        progress.setMessage("Extracting");
        // A non-null ligation method means exactly one document is expected, as the assertion
        // below checks before linking.
        PointLigationMethod pointLigationMethod = extraction.extract(progress);
        List<AnnotatedPluginDocument> pluginDocuments = extraction.getDocuments();
        progress.beginSubtask();
        progress.setMessage("Adding documents to database");
        List<AnnotatedPluginDocument> addedDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(pluginDocuments, true, extraction.getAuxiliaryDocuments(), resultsDatabase);
        // When nothing was added the method returns null rather than an empty list, and no links
        // are made.
        if (addedDocuments.isEmpty()) {
            return null;
        }
        progress.beginSubtask();
        boolean linkOutput = allInSameWritableDatabase(addedDocuments);
        if (linkOutput) {
            progress.setMessage("Creating links");
            if(pointLigationMethod != null) {
                assert(addedDocuments.size() == 1);
                linkNewDocumentToParents(pointLigationMethod, addedDocuments, progress);
            } else {
                linkOutputDocuments(addedDocuments, progress);

            }
        }
        return addedDocuments;
    }

    /**
     * Roots are compared by identity. Each input must have the same root as the previous one, and
     * each output must match the root of the last input. With no input URNs, the outputs only need
     * to be writable.
     */
    private boolean allInSameWritableDatabase(List<AnnotatedPluginDocument> addedDocuments) {
        if (!extraction.isOptionsFlagSet()) {
            return false;
        }
        WritableDatabaseService writableDatabase = null;
        for (URN urn : urns) {
            WritableDatabaseService inputDb = getWritableDatabase(DocumentUtilities.getDocumentByURN(urn));
            if (inputDb == null) {
                return false;
            }
            if (writableDatabase != null && inputDb != writableDatabase) {
                return false;
            }
            writableDatabase = inputDb;
        }
        for (AnnotatedPluginDocument outputDocument : addedDocuments) {
            WritableDatabaseService outputDb = getWritableDatabase(outputDocument);
            if (outputDb == null) {
                return false;
            }
            if (writableDatabase != null && outputDb != writableDatabase) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the root of the document's writable database, or null when the document is not in a
     * writable database.
     */
    private static WritableDatabaseService getWritableDatabase(AnnotatedPluginDocument doc) {
        DatabaseService database = doc.getDatabase();
        if (database instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) database).getDatabaseRoot();
        } else {
            return null;
        }
    }

    /**
     * Builds one record with all inputs as parents, the single output, the ligation options and,
     * when they apply, the selection intervals, and then links it in the database.
     */
    private void linkNewDocumentToParents(PointLigationMethod pointLigationMethod, List<AnnotatedPluginDocument> documents, ProgressListener progressListener) {
        try {
            AnnotatedPluginDocument awp = documents.get(0);
            URN documentURN = awp.getURN();
            String description = getOperationDescription();
            OperationRecordDocument operationRecordDocument = new OperationRecordDocument(
                    urns, Collections.emptyList(),ExtractionOperations.getOperationName(extraction.getType()),
                    description, awp.getCreationDate().getTime(), getPointLigationOptionsXml(pointLigationMethod, awp, documentURN));

            operationRecordDocument.addOutputDocument(documentURN);
            addSelectionIntervals(documents.get(0), operationRecordDocument);

            operationRecordDocument.linkDocumentsInDatabase(progressListener);
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog("Could not link new document to parents: " + e.getMessage());
        }
    }

    /**
     * Adds intervals only when the output is a DefaultSequenceDocument and there is exactly one
     * input. Each selected region maps to the parent at sequence index 0. Each "extracted region"
     * annotation of the output maps back the other way.
     */
    private void addSelectionIntervals(AnnotatedPluginDocument doc, OperationRecordDocument opRecord) throws DocumentOperationException {
        if(!(doc.getDocument() instanceof DefaultSequenceDocument) || urns.size() != 1) {
            return;
        }
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType((DefaultSequenceDocument)doc.getDocument(),"extracted region",true);
        URN parentUrn = urns.get(0);

        URN extractedUrn = doc.getURN();

        List<SelectedRegions.IndexedRegion> selectedRegions = extraction.getSelection().getRegions();

        List<SequenceSelection.SelectionInterval> parentIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for(SelectedRegions.IndexedRegion r : selectedRegions) {
            int from = r.getInterval().getFrom();
            int to = r.getInterval().getToExclusive();
            parentIntervals.add(new SequenceSelection.SelectionInterval(createSequenceIndex(0), from, to));
        }
        opRecord.addIntervals(parentUrn, extractedUrn, parentIntervals);

        List<SequenceSelection.SelectionInterval> extractedSelection = new ArrayList<SequenceSelection.SelectionInterval>();
        for(SequenceAnnotation a : annotations) {
            extractedSelection.add(toSelectionInterval(a.getInterval()));
        }

        opRecord.addIntervals(extractedUrn, parentUrn, extractedSelection);
    }

    /**
     * Annotation intervals start at 1 and include their end; selection intervals start at 0 and
     * exclude their end. So an annotation at 5..10 becomes from 4, to 10.
     */
    private SequenceSelection.SelectionInterval toSelectionInterval(SequenceAnnotationInterval annotationInterval) {
        return new SequenceSelection.SelectionInterval(createSequenceIndex(0), annotationInterval.getFrom() - 1, annotationInterval.getTo());
    }

    private SequenceSelection.SequenceIndex createSequenceIndex(int sequenceIndex) {
        return new SequenceSelection.SequenceIndex(sequenceIndex, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
    }

    /**
     * With more than one annotation the description is "N annotations", and with one it is that
     * annotation's name. Otherwise the first region is used, so at least one region must exist.
     * Adding 1 to from makes both ends 1-based: an interval from 0 to an exclusive 10 reads "1 ->
     * 10".
     */
    private String getOperationDescription() {
        List<SequenceAnnotationWrapper> annotations = extraction.getAnnotations();
        if (annotations.size() > 1) {
            return annotations.size() + " annotations";
        } else if (annotations.size() == 1) {
            return annotations.get(0).getName();
        }
        SelectedRegions region = extraction.getSelection();


        final boolean severalSequences = region.getPositionCount() > 1;
        final int regionCount = region.getRegions().size();
        int from = region.getRegions().get(0).getInterval().getFrom() + 1;
        int to = region.getRegions().get(0).getInterval().getToExclusive();
        boolean severalRegions = regionCount > 1;

        if(!severalRegions) {
            SequenceDocument sequence = findSequenceByIndex(region.getPositions().get(0));
            if(sequence != null && sequence.isCircular()) {
                int sequenceLength = sequence.getSequenceLength();
                // On a circular sequence of length 100, from 101 wraps to 1. To 200 gives a
                // remainder of 0, so the full length, 100, is used instead.
                from = from % sequenceLength == 0 ? sequenceLength : from % sequenceLength;
                to = to % sequenceLength == 0 ? sequenceLength : to %sequenceLength;
            }
        }

        String description = severalRegions ? (regionCount + " regions") : from + " -> " + to;
        description += severalSequences ? " from " + region.getPositionCount() + " sequences" : "";
        return description;
    }

    /**
     * Walks the inputs and keeps a running count of sequences. A sequence document counts as one;
     * other documents count by their SEQUENCE_COUNT field. For example, a single sequence followed
     * by an alignment of 3 makes index 2 the alignment's sequence 1. Index -1, a missing count or
     * an error each give null.
     */
    private SequenceDocument findSequenceByIndex(int sequenceIndex) {
        if (sequenceIndex == -1) {
            return null;
        }
        int sequenceCount = 0;
        SequenceDocument.Alphabet nucleotideOrProtein = null;
        for (URN urn : urns) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            try {
                if (doc.getDocument() instanceof SequenceDocument) {
                    if (sequenceCount == sequenceIndex) {
                        return (SequenceDocument) doc.getDocument();
                    }
                    if (nucleotideOrProtein == null) {
                        SequenceDocument document = (SequenceDocument) doc.getDocument();
                        nucleotideOrProtein = SequenceUtilities.getAlphabet(document);
                    }
                    sequenceCount += 1;
                } else {
                    if (doc.getFieldValue(DocumentField.SEQUENCE_COUNT) == null) {
                        return null;
                    }
                    int numSequences = (Integer) doc.getFieldValue(DocumentField.SEQUENCE_COUNT);
                    if (doc.getDocument() instanceof SequenceListDocument) {
                        SequenceListDocument sequenceListDocument = (SequenceListDocument) doc.getDocument();
                        if (nucleotideOrProtein == null) {
                            // A list holding both nucleotide and protein sequences gives null.
                            // Otherwise the first list's contents set the alphabet.
                            if (!sequenceListDocument.getNucleotideSequences().isEmpty() && !sequenceListDocument.getAminoAcidSequences().isEmpty()) {
                                return null;
                            } else {
                                nucleotideOrProtein = sequenceListDocument.getNucleotideSequences().isEmpty() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
                            }
                        } else {
                            // Once the alphabet is known, a list counts only its sequences of that
                            // alphabet, not its SEQUENCE_COUNT.
                            numSequences = nucleotideOrProtein.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ? sequenceListDocument.getNucleotideSequences().size() : sequenceListDocument.getAminoAcidSequences().size();
                        }
                    }

                    if (sequenceCount + numSequences <= sequenceIndex) {
                        sequenceCount += numSequences;
                        continue;
                    }

                    return getSequenceFromDocument(doc, (int) (sequenceIndex - sequenceCount), nucleotideOrProtein);
                }
            } catch (DocumentOperationException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A list returns the sequence at the index within the chosen alphabet's list, and needs that
     * alphabet. An alignment returns its sequence at that index. Any other document gives null.
     */
    private SequenceDocument getSequenceFromDocument(AnnotatedPluginDocument doc, int indexInDocument, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        if(doc.getDocument() instanceof SequenceListDocument) {
            if(alphabet == null) {
                return null;
            }

            List<? extends SequenceDocument> sequences = (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) ? ((SequenceListDocument) doc.getDocument()).getNucleotideSequences() : ((SequenceListDocument) doc.getDocument()).getAminoAcidSequences());
            return sequences.get(indexInDocument);
        } else if(doc.getDocument() instanceof SequenceAlignmentDocument) {
            return ((SequenceAlignmentDocument) doc.getDocument()).getSequence(indexInDocument);
        }
        return null;
    }

    /**
     * The record is dated from the first output's creation time and lists every output.
     */
    private void linkOutputDocuments(List<AnnotatedPluginDocument> addedDocuments, ProgressListener progressListener) {
        if(addedDocuments.size() == 0) {
            return;
        }
        String description = getOperationDescription();
        try {
            OperationRecordDocument operationRecordDocument = new OperationRecordDocument(
                    urns, ExtractionOperations.getOperationName(extraction.getType()),description, addedDocuments.get(0).getCreationDate().getTime());

            for(AnnotatedPluginDocument document : addedDocuments) {
                operationRecordDocument.addOutputDocument(document.getURN());
            }

            operationRecordDocument.linkDocumentsInDatabase(progressListener);
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog("Could not link new document to parents: " + e.getMessage());
        }
    }

    /**
     * The options are built from the single ligation method and the output's name and description
     * field.
     */
    protected org.jdom.Element getPointLigationOptionsXml(PointLigationMethod pointLigationMethod, AnnotatedPluginDocument awp, URN doc) throws DocumentOperationException {
        PointLigationOptions options = new PointLigationOptions(Collections.singletonList(pointLigationMethod), awp.getName(), awp.getFieldValue(DocumentField.DESCRIPTION_FIELD).toString(), false, false);
        return options.toXML();
    }

    /**
     * Lets the task run as a plain progress task by delegating to extractAndAddDocuments.
     */
    @Override
    public Object run(ProgressListener progressListener) {
        return extractAndAddDocuments(progressListener);
    }
}
