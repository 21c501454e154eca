/*
 * Carries out an ExtractionRun as a background task, stores the new documents, and records where
 * they came from. extractDocuments runs the extraction, adds the results to the target database,
 * and then links them to the source documents when linking is enabled and every source and result
 * resolves to the same writable database root. A single extraction that produced a LigationStep,
 * with frame linking on, gets one operation record carrying options XML and interval mappings
 * between parent and child. Otherwise one plain operation record lists every output.
 * describeExtraction and findSequenceDocument build the record's human-readable name from the
 * annotations or regions and the source documents.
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pointligation.LigationStep;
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
 * Returns the added documents, or null when nothing was added to the database.
 */
class ExtractionTask implements RunnableWithProgress<List<AnnotatedPluginDocument>> {

    private List<URN> sourceUrns;
    private ExtractionRun extraction;
    private WritableDatabaseService database;

    ExtractionTask(List<URN> sourceUrns, ExtractionRun extraction, WritableDatabaseService database) {
        this.sourceUrns = sourceUrns;
        this.extraction = extraction;
        this.database = database;
    }

    public List<AnnotatedPluginDocument> extractDocuments(ProgressListener progress) {
        // Weights progress 8:1:1, so extraction takes 80%, adding to the database 10% and linking
        // 10%.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 8.0, 1.0, 1.0);

        compositeProgress.beginSubtask();
        compositeProgress.setMessage("Extracting");
        LigationStep ligationStep = extraction.extractWithFrames(compositeProgress);

        List<AnnotatedPluginDocument> extractedDocuments = extraction.getDocuments();

        compositeProgress.beginSubtask();
        compositeProgress.setMessage("Adding documents to database");

        // Linking below uses only the documents this call reports as added, not the extraction's
        // own list.
        List<AnnotatedPluginDocument> documentsAdded = DocumentUtilities.addAndReturnGeneratedDocuments(extractedDocuments, true, extraction.getSecondaryDocuments(), database);

        // Returning null here also skips linking, since there is nothing to link.
        if (documentsAdded.isEmpty()) {
            return null;
        }

        compositeProgress.beginSubtask();
        // A false result skips linking without any message; the task still returns the added
        // documents.
        if (isSameDatabase(documentsAdded)) {
            compositeProgress.setMessage("Creating links");
            // ExtractionRun returns a LigationStep only from a single pass, so this branch expects
            // exactly one added document.
            if (ligationStep != null && extraction.isFrameLinkingEnabled()) {
                assert documentsAdded.size() == 1;
                linkToParents(ligationStep, documentsAdded, compositeProgress);
            } else {
                linkDocumentsToParents(documentsAdded, compositeProgress);
            }
        }
        return documentsAdded;
    }

    /**
     * Compares database roots by identity: all sources must share one writable root, and every
     * added document must be in that same root. With no source URNs, db stays null and only the
     * writability of the added documents is checked.
     */
    private boolean isSameDatabase(List<AnnotatedPluginDocument> documentsAdded) {
        if (!extraction.isLinkingEnabled()) {
            return false;
        }
        WritableDatabaseService db = null;

        for (URN parentUrn: sourceUrns) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(parentUrn);
            WritableDatabaseService parentDb = getWritableDatabase(document);
            if (parentDb == null) {
                return false;  //the original document is not in a writable database
            }
            if (db != null && parentDb != db) {
                return false;  //we have more than one parent and they are not all from the same database
            }
            db = parentDb;
        }

        for (AnnotatedPluginDocument document : documentsAdded) {
            WritableDatabaseService documentDatabase = getWritableDatabase(document);
            if (documentDatabase == null) {
                return false;  //the extracted document is not in a writable database
            }
            if (db != null && documentDatabase != db) {
                return false;   //the extracted document is not in the same database as the parent
            }
        }

        return true;
    }

    /**
     * Returns the root of the database rather than the document's own folder, so documents in
     * different folders of one database compare equal.
     */
    private static WritableDatabaseService getWritableDatabase(AnnotatedPluginDocument document) {
        DatabaseService db = document.getDatabase();
        if (!(db instanceof WritableDatabaseService)) {
            return null;
        }

        return ((WritableDatabaseService) db).getDatabaseRoot();
    }

    /**
     * Use a point ligation link to connect sequences
     *
     * @param ligationStep defines how to connect the referenced documents
     * @param extractedDocuments extracted documents to be added with the link.
     * @param compositeProgress progress / cancellation handler
     */
    private void linkToParents(LigationStep ligationStep, List<AnnotatedPluginDocument> extractedDocuments, ProgressListener compositeProgress) {
        try {
            // Only the first document is used, which matches the single-document expectation of
            // the calling branch.
            AnnotatedPluginDocument firstExtract = extractedDocuments.get(0);
            URN firstExtractUrn = firstExtract.getURN();

            String extractionName = describeExtraction();
            Element optionsXml = createOptionsXml(ligationStep, firstExtract, firstExtractUrn);

            // The record takes its inputs from sourceUrns, its operation id from the run's
            // resulting extract type, and its timestamp from the extracted document's creation
            // date.
            OperationRecordDocument opRecord = new OperationRecordDocument(sourceUrns, Collections.<URN>emptyList(),
                    ExtractionOperations.getOperationId(extraction.getExtractType()),
                    extractionName, firstExtract.getCreationDate().getTime(), optionsXml);
            opRecord.addOutputDocument(firstExtractUrn);
            addSelectionIntervals(extractedDocuments.get(0), opRecord, ligationStep.getIntervals());
            // A failure here shows a dialog and is not rethrown, so the extracted document stays
            // in the database unlinked.
            opRecord.linkDocumentsInDatabase(compositeProgress);
        } catch (DocumentOperationException e1) {
            Dialogs.showMessageDialog("Could not link new document to parents: " + e1.getMessage());
        }
    }

    private void addSelectionIntervals(AnnotatedPluginDocument extractedDocument, OperationRecordDocument opRecord, List<SequenceAnnotationInterval> intervals) throws DocumentOperationException {
        // Interval mapping also needs the document to be a DefaultSequenceDocument, because its
        // "extracted region" annotations are read below.
        if (!(extractedDocument.getDocument() instanceof DefaultSequenceDocument) || sourceUrns.size() != 1) {
            //links are only added when the new document comes from exactly one source
            return;
        }
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType((DefaultSequenceDocument) extractedDocument.getDocument(), "extracted region", true);
        URN parentUrn = sourceUrns.get(0);
        URN childUrn = extractedDocument.getURN();
        List<SequenceSelection.SelectionInterval> parentSelectedIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        // Parent intervals are copied from the selected regions as they are, with an exclusive
        // end; all of them are tied to sequence index 0.
        for (SelectedRegions.Region selectedRegionModel : extraction.getSelectedRegions().getRegions()) {
            int from = selectedRegionModel.getInterval().getFrom();
            int to = selectedRegionModel.getInterval().getToExclusive();
            parentSelectedIntervals.add(new SequenceSelection.SelectionInterval(createSequenceIndex(0), from, to));
        }
        opRecord.addIntervals(parentUrn, childUrn, parentSelectedIntervals);
        List<SequenceSelection.SelectionInterval> childSelectedIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        // Without ligation intervals, the child's intervals come from its "extracted region"
        // annotations; with them, the ligation intervals are used and the annotations are ignored.
        if (intervals == null) {
            for (SequenceAnnotation annotation : annotations) {
                SequenceAnnotationInterval interval = annotation.getInterval();
                childSelectedIntervals.add(toSelectionInterval(interval));
            }
        } else {
            for (SequenceAnnotationInterval interval : intervals) {
                childSelectedIntervals.add(toSelectionInterval(interval));
            }
        }
        opRecord.addIntervals(childUrn, parentUrn, childSelectedIntervals);
    }

    /**
     * Turns an inclusive 1-based annotation interval into a zero-based interval with an exclusive
     * end; for example, 1..10 becomes from 0 to 10.
     */
    private SequenceSelection.SelectionInterval toSelectionInterval(SequenceAnnotationInterval interval) {
        // Note that interval coordinates in the annotation are 1-based and we need zero-based at this point
        return new SequenceSelection.SelectionInterval(createSequenceIndex(0), interval.getFrom() - 1, interval.getTo());
    }

    /**
     * Every interval built here is tagged as a nucleotide single sequence, whatever the extracted
     * alphabet.
     */
    private SequenceSelection.SequenceIndex createSequenceIndex(int seqNum) {
        return new SequenceSelection.SequenceIndex(seqNum, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
    }

    /**
     * Names the extraction by annotation count or name when annotations were used; otherwise by
     * region range and source. Without annotations it needs at least one selected region, since
     * region 0 is read.
     */
    private String describeExtraction() {
        List<SequenceAnnotationWrapper> annotationWrappers = extraction.getAnnotationWrappers();
        if (annotationWrappers.size() > 1) {
            return annotationWrappers.size() + " annotations";
        } else if (annotationWrappers.size() == 1) {
            return annotationWrappers.get(0).getName();
        }

        SelectedRegions selectedRegions = extraction.getSelectedRegions();
        boolean multipleSequences = selectedRegions.getSequenceCount() > 1;
        // The label start is the zero-based region start plus one, and the label end is the
        // exclusive end used as an inclusive 1-based position.
        int beg = selectedRegions.getRegions().get(0).getInterval().getFrom() + 1;
        int end = selectedRegions.getRegions().get(0).getInterval().getToExclusive();
        boolean multipleBlocks = selectedRegions.getRegions().size() > 1;

        if (!multipleBlocks) {
            SequenceDocument document = findSequenceDocument(selectedRegions.getSequenceIndices().get(0));
            // For a single region on a circular sequence, positions wrap modulo the length, with a
            // multiple of the length shown as the length itself. For example, with length 100,
            // from 95 and toExclusive 105, beg = 96 and end = 5, giving "96 -> 5"; an end of 200
            // gives 100.
            if (document != null && document.isCircular()) {
                int length = document.getSequenceLength();
                if (beg % length == 0) {
                    beg = length;
                } else {
                    beg = beg % length;
                }
                if (end % length == 0) {
                    end = length;
                } else {
                    end = end % length;
                }
            }
        }
        
        // The label becomes, for example, "3 regions from 2 sequences" or "10 -> 40 from" followed
        // by the sequence name, and falls back to "sequence n" (1-based) when the document cannot
        // be found.
        String extractLabel = multipleBlocks ? selectedRegions.getRegions().size() + " regions" : beg + " -> " + end;
        String sourceSequenceLabel = " from ";
        if (multipleSequences) {
            sourceSequenceLabel += selectedRegions.getSequenceCount() + " sequences";
        } else {
            int sequenceIndex = selectedRegions.getSequenceIndices().get(0);
            SequenceDocument sourceSequence = findSequenceDocument(sequenceIndex);
            if (sourceSequence != null) {
                sourceSequenceLabel += sourceSequence.getName();
            } else {
                sourceSequenceLabel += "sequence " + (sequenceIndex + 1);
            }
        }
        return extractLabel+sourceSequenceLabel;
    }

    /**
     * @param index number of sequence, counting from the first sequence of the first input document
     * @return the SequenceDocument of the input sequence, or null if it can't be found.
     */
    private SequenceDocument findSequenceDocument(int index) {
        // An index of -1 means no sequence to look up.
        if(index == -1) {
            return null;
        }

        // offset counts the sequences passed in earlier sources. alphabet is taken from the first
        // single sequence or list seen and decides which part of later lists is counted.
        int offset = 0;
        Alphabet alphabet = null;

        for (URN urn : sourceUrns) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            try {
                // A single sequence document counts as exactly one position.
                if (doc.getDocument() instanceof SequenceDocument) {
                    if(offset == index) {
                        return (SequenceDocument) doc.getDocument();
                    } else {
                        if(alphabet == null) {
                            alphabet = SequenceUtilities.getAlphabet((SequenceDocument) doc.getDocument());
                        }
                        offset++;
                    }                    
                } else {
                    // Without a stored sequence count, the positions covered by this source, and
                    // so by everything after it, are unknown.
                    if(doc.getFieldValue(DocumentField.SEQUENCE_COUNT) == null) {
                        return null;  //we are unable to determine the sequence count
                    }
                    int sequenceCount = (Integer)doc.getFieldValue(DocumentField.SEQUENCE_COUNT);
                    if(doc.getDocument() instanceof SequenceListDocument) {
                        SequenceListDocument seqlist = (SequenceListDocument)doc.getDocument();

                        // When the alphabet is first fixed from this list, sequenceCount keeps the
                        // stored field value. Only when an alphabet is already known is the count
                        // taken from the matching list.
                        if(alphabet == null) {
                            if(!seqlist.getNucleotideSequences().isEmpty() && !seqlist.getAminoAcidSequences().isEmpty()) {
                                //with both kinds of sequence present we can't tell which kind the index counts
                                return null;
                            }
                            alphabet = seqlist.getNucleotideSequences().isEmpty() ? Alphabet.PROTEIN : Alphabet.NUCLEOTIDE;
                        } else if(alphabet.equals(Alphabet.NUCLEOTIDE)) {
                            sequenceCount = seqlist.getNucleotideSequences().size();
                        } else {
                            sequenceCount = seqlist.getAminoAcidSequences().size();
                        }
                    }
                    // For example, with sources [a sequence, an alignment of 5] and index 3, the
                    // sequence moves offset to 1; then 1 + 5 > 3, so entry 2 of the alignment is
                    // returned.
                    if(offset + sequenceCount <= index) {
                        offset += sequenceCount;
                    } else {
                        return getSequenceFromDocument(doc, index - offset, alphabet);
                    }
                }
            } catch (DocumentOperationException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * index is relative to this document. Lists are read from the nucleotide or amino-acid part
     * chosen by the alphabet; other document types give null.
     */
    private SequenceDocument getSequenceFromDocument(AnnotatedPluginDocument doc, int index, Alphabet lastSeenAlphabet) throws DocumentOperationException {
        if(doc.getDocument() instanceof SequenceListDocument) {
            if(lastSeenAlphabet == null) {
                //without a known alphabet we can't tell which list of the document the index refers to
                return null;   
            }
            return (lastSeenAlphabet.equals(Alphabet.NUCLEOTIDE) ? 
                    (((SequenceListDocument)doc.getDocument()).getNucleotideSequences()) :
                    ((SequenceListDocument)doc.getDocument()).getAminoAcidSequences()).get(index);
        }
        if(doc.getDocument() instanceof SequenceAlignmentDocument) {
            return ((SequenceAlignmentDocument) doc.getDocument()).getSequence(index);
        }
        return null;
    }

    /**
     * Puts all extracted documents into one operation record as outputs of the same sources, with
     * no options XML or intervals.
     */
    private void linkDocumentsToParents(List<AnnotatedPluginDocument> extractedDocuments, ProgressListener progress) {
        if (extractedDocuments.size() == 0) {
            return;
        }
        String name = describeExtraction();
        try {
            // The record's timestamp comes from the first document's creation date.
            OperationRecordDocument opRecord = new OperationRecordDocument(sourceUrns,
                    ExtractionOperations.getOperationId(extraction.getExtractType()), name, extractedDocuments.get(0).getCreationDate().getTime());
            for (AnnotatedPluginDocument doc : extractedDocuments) {
                opRecord.addOutputDocument(doc.getURN());
            }
            opRecord.linkDocumentsInDatabase(progress);
        } catch (DocumentOperationException e1) {
            Dialogs.showMessageDialog("Could not link new document to parents: " + e1.getMessage());
        }
    }

    /**
     * Options recorded by the extraction take priority; point-ligation options are built only when
     * the run recorded none.
     */
    protected Element createOptionsXml(LigationStep ligationStep, AnnotatedPluginDocument extractedDoc, URN firstExtractUrn) throws DocumentOperationException {
        Options options = extraction.getOptions(); //See if the extract has provided a set of options
        if(options == null) {
            // This path reads the document's description field and calls toString on it, so that
            // field is expected to be set.
            options = new PointLigationOptions(Collections.singletonList(ligationStep), extractedDoc.getName(), extractedDoc.getFieldValue(DocumentField.DESCRIPTION_FIELD).toString(), false, false, true);
        }
        return options.toXML();
    }

    /**
     * Entry point for the task runner; simply delegates to extractDocuments.
     */
    @Override
    public List<AnnotatedPluginDocument> run(ProgressListener progress) {
        return extractDocuments(progress);
    }
}
