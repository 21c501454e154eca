/*
 * Rebuilds a Step 4 database by adding IMGT annotations to the sequences that carry a pseudo or
 * orf qualifier. Each sequence is first copied with its IMGT annotations removed and its FR and
 * CDR types renamed to X-FR and X-CDR. The copies are annotated in IMGT mode with the original
 * database as the reference, and the results are matched back to the originals by position.
 * Sequences without the qualifiers are kept unchanged. The others get their original non-IMGT
 * annotations plus the new IMGT ones, unless an FR interval check fails, in which case they keep
 * only their original non-IMGT annotations. The output is written to a new on-disk list named with
 * " Step 5".
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreatorStep5 extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        final GeneiousActionOptions geneiousActionOptions = new GeneiousActionOptions("Biologics Database Creator (Step 5)", "", StandardIcons.database.getIcons())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.databaseCreatorSubmenu, geneiousActionOptions);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one sequence list must be selected.
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(SequenceListDocument.class, 1, 1),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Both getOptions and getGeneralOptions return null, and performOperation ignores its
        // options argument.
        return null;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return null;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options _options) throws DocumentOperationException {
        AnnotatedPluginDocument dbAnnotatedDoc = annotatedDocuments[0];
        // The order of this list matters, because results are later paired with these sequences by
        // index.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(dbAnnotatedDoc), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        List<SequenceDocument> copiesWithoutImgtAnnotation = new ArrayList<SequenceDocument>();
        for(SequenceDocument sequence : sequences) {
            DefaultSequenceDocument editableCopyOfSequence = SequenceUtilities.createSequenceCopyEditable(sequence);
            List<SequenceAnnotation> annotationsWithoutImgt = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : editableCopyOfSequence.getSequenceAnnotations()) {
                String type = annotation.getType();
                // Existing IMGT annotations are dropped so that the only IMGT annotations left
                // after the run are the ones the annotator produced. Renaming FR and CDR keeps the
                // input's regions apart by type from any plain FR or CDR annotations in the
                // output, which the later interval check compares.
                if(!"IMGT".equals(type)) {
                    SequenceAnnotation copy = new SequenceAnnotation(annotation);
                    if("FR".equals(type) || "CDR".equals(type)) {
                        // Rename FR and CDR annotation types to X-FR and X-CDR
                        copy.setType("X-" + type);
                    }
                    annotationsWithoutImgt.add(copy);
                }
            }
            editableCopyOfSequence.setAnnotations(annotationsWithoutImgt);
            copiesWithoutImgtAnnotation.add(editableCopyOfSequence);
        }

        AnnotatedPluginDocument inputReferenceSequence = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(copiesWithoutImgtAnnotation, ProgressListener.EMPTY));
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions generalOptions = new NextgenBiologicsAnnotatorOptions();
        generalOptions.setImgtAnnotationMode(true);
        generalOptions.setAnnotateGenes(false);
        generalOptions.setAnnotateChainTypes(false);
        generalOptions.setTrimming(true, -1);
        // The database being rebuilt is also the reference that guides the annotation.
        generalOptions.setReferenceDatabase(dbAnnotatedDoc);
        generalOptions.setOutputOptions(false, false);
        List<AnnotatedPluginDocument> annotatedResults = annotator.performOperation(progress, generalOptions, new AnnotatedPluginDocument[]{inputReferenceSequence});

        // Assumes the first result wraps a DefaultSequenceListDocument and that its nucleotide
        // sequences keep the input order.
        DefaultSequenceListDocument docWithImgtAnnotation = (DefaultSequenceListDocument) annotatedResults.get(0).getDocument();
        List<NucleotideSequenceDocument> sequencesWithImgtAnnotation = docWithImgtAnnotation.getNucleotideSequences();

        // If the annotator returned a different number of sequences, the index pairing below would
        // be invalid, so the run stops with an IllegalStateException that has no message.
        if(sequencesWithImgtAnnotation.size() != sequences.size()) {
            throw new IllegalStateException();
        }

        List<NucleotideSequenceDocument> outputSequences = new ArrayList<NucleotideSequenceDocument>();
        for(int i = 0; i < sequencesWithImgtAnnotation.size(); i++) {
            NucleotideSequenceDocument originalSequence = (NucleotideSequenceDocument) sequences.get(i);
            // A sequence without a "true" pseudo or orf qualifier is passed through as the
            // original document, with any IMGT annotations it already had.
            if(!hasPseudoOrOrfAnnotation(originalSequence)) {
                outputSequences.add(originalSequence);
            } else {
                NucleotideSequenceDocument sequenceWithImgt = (NucleotideSequenceDocument) sequencesWithImgtAnnotation.get(i);
                DefaultSequenceDocument editableCopyOfSequence = SequenceUtilities.createSequenceCopyEditable(originalSequence);
                List<SequenceAnnotation> originalAnnotationsWithoutIMGT = new ArrayList<SequenceAnnotation>();
                for(SequenceAnnotation annotation : editableCopyOfSequence.getSequenceAnnotations()) {
                    if(!"IMGT".equals(annotation.getType())) {
                        originalAnnotationsWithoutIMGT.add(new SequenceAnnotation(annotation));
                    }
                }

                // Starts from copies of the original non-IMGT annotations and appends only the
                // IMGT annotations from the annotator's output. The X-FR and X-CDR annotations
                // from the output are not carried over.
                List<SequenceAnnotation> combinedAnnotationList = new ArrayList<SequenceAnnotation>(originalAnnotationsWithoutIMGT);

                for(SequenceAnnotation annotation : sequenceWithImgt.getSequenceAnnotations()) {
                    if("IMGT".equals(annotation.getType())) {
                        combinedAnnotationList.add(annotation);
                    }
                }
                // The first two lists both read X-FR annotations from the output, and only the
                // second has its FR1 normalized. The third list reads plain FR annotations.
                List<SequenceAnnotation> fromEnabledWithoutAdjustedFr1 = SequenceUtilities.getAnnotationsOfType(sequenceWithImgt, "X-FR", false);
                List<SequenceAnnotation> fromDisabledWithAdjustedFr1 = normalizeFr1Annotations(SequenceUtilities.getAnnotationsOfType(sequenceWithImgt, "X-FR", false));
                List<SequenceAnnotation> fromOriginalEnabled = SequenceUtilities.getAnnotationsOfType(sequenceWithImgt, "FR", false);

                // Comparing sets of intervals ignores order and duplicates.
                Set<SequenceAnnotationInterval> intervalsFromEnabledWithoutAdjustedFr1 = fromEnabledWithoutAdjustedFr1.stream().map(SequenceAnnotation::getInterval).collect(Collectors.toSet());
                Set<SequenceAnnotationInterval> intervalsFromDisabledWithAdjustedFr1 = fromDisabledWithAdjustedFr1.stream().map(SequenceAnnotation::getInterval).collect(Collectors.toSet());
                Set<SequenceAnnotationInterval> fromOriginalEnabledIntervals = fromOriginalEnabled.stream().map(SequenceAnnotation::getInterval).collect(Collectors.toSet());
                // If the plain FR intervals equal the X-FR intervals, the combined list is used
                // unchanged. Otherwise a match after FR1 normalization keeps the combined list
                // with its FR1 normalized. With no match at all, the sequence falls back to its
                // original annotations without any IMGT annotations.
                if(!fromOriginalEnabledIntervals.equals(intervalsFromEnabledWithoutAdjustedFr1)) {
                    String message = "FRs changed for " + editableCopyOfSequence.getName() + " from " + intervalsFromEnabledWithoutAdjustedFr1 + " to " +fromOriginalEnabledIntervals;
                    if(!intervalsFromDisabledWithAdjustedFr1.equals(fromOriginalEnabledIntervals)) {
                        com.nordedex.geneious.common.b.b.e(message);
                        DefaultSequenceDocument copyWithOriginalAnnotation = SequenceUtilities.createSequenceCopyEditable(originalSequence);
                        copyWithOriginalAnnotation.setAnnotations(originalAnnotationsWithoutIMGT);
                        outputSequences.add((NucleotideSequenceDocument) copyWithOriginalAnnotation);
                        continue;
                    } else {
                        // The "X " prefix marks the case where FR1 normalization made the
                        // intervals match.
                        com.nordedex.geneious.common.b.b.e("X " + message);
                        // Normalization here also applies to FR1 annotations copied from the
                        // original sequence, not only to the new IMGT ones.
                        combinedAnnotationList = normalizeFr1Annotations(combinedAnnotationList);
                    }
                }

                editableCopyOfSequence.setAnnotations(combinedAnnotationList);
                outputSequences.add((NucleotideSequenceDocument) editableCopyOfSequence);
            }
        }

        SequenceListOnDisk.Builder newDBBuilder = new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for(NucleotideSequenceDocument s : outputSequences) {
            newDBBuilder.addSequence(s, ProgressListener.EMPTY);
        }

        AnnotatedPluginDocument newDB = DocumentUtilities.createAnnotatedPluginDocument(newDBBuilder.toSequenceListDocument(ProgressListener.EMPTY));
        String name = dbAnnotatedDoc.getName();
        // For example, "Mouse Step 4" becomes "Mouse Step 5", and "Mouse" becomes "Mouse Step 5".
        if (name.endsWith(" Step 4")) {
            name = name.substring(0, name.length() - " Step 4".length());
        }
        newDB.setName(name + " Step 5");
        return Collections.singletonList(newDB);
    }

    /**
     * Returns copies of every annotation in its input. An FR1 starting at index 1 and truncated at
     * its start is replaced by the same span, set leftToRight and no longer truncated at its
     * start, while its truncation at the end is kept. For example, a start-truncated FR1 spanning
     * 1..75 becomes an untruncated 1..75, while an FR1 spanning 2..75 is copied as it is.
     */
    private List<SequenceAnnotation> normalizeFr1Annotations(List<SequenceAnnotation> fr1Annotations) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : fr1Annotations) {
            SequenceAnnotation copy = new SequenceAnnotation(annotation);
            if(copy.getName().equals("FR1")) {
                if(copy.getInterval().getMinimumIndex() == 1 && copy.getInterval().isTruncatedAtMinimumIndex()) {
                    copy.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(copy.getInterval().getMinimumIndex(), copy.getInterval().getMaximumIndex(), SequenceAnnotationInterval.Direction.leftToRight, false, copy.getInterval().isTruncatedAtMaximumIndex())));

                }
            }
            annotations.add(copy);
        }
        return annotations;
    }

    /**
     * Stops at the first annotation whose pseudo or orf qualifier is exactly "true". A missing
     * qualifier never matches, because the comparison is made against the literal string.
     */
    private static boolean hasPseudoOrOrfAnnotation(SequenceDocument doc) {
        for(SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            if("true".equals(annotation.getQualifierValue("pseudo")) ||
            "true".equals(annotation.getQualifierValue("orf"))) {
                return true;
            }
        }
        return false;
    }

}
