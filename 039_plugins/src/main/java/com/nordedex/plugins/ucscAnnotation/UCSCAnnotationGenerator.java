/*
 * Adds downloaded annotation tracks to selected nucleotide sequences, or to the reference sequence
 * of selected alignments. getOptions validates the selection and passes chromosome lengths keyed
 * by sequence name to the options. generate and generateOnAlignments both call
 * generateAnnotations. For each chosen track, that method downloads the file through
 * AnnotationDownloader, lets FormatChecker choose an importer, and merges that importer's results
 * into one result per sequence. Results are matched to sequences by list position, so
 * collectSequences fixes the order everything else relies on. For alignments, positions are then
 * shifted to allow for gaps in the reference.
 */
package com.nordedex.plugins.ucscAnnotation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.bedimporter.BedImporterPlugin;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.importers.FormatChecker;
import com.nordedex.plugins.ucscAnnotation.importers.UcscAnnotationGenerator;
import com.nordedex.plugins.ucscAnnotation.options.UCSCAnnotationOptions;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class UCSCAnnotationGenerator extends SequenceAnnotationGenerator {
    public static final String genomesBaseUrl = "http://www.broadinstitute.org/igvdata/genomes/";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Download Annotation Tracks...").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return super.getGeneratedAnnotationGroup();
    }

    /**
     * Offers the action for one or more nucleotide sequences or one or more nucleotide alignments.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature signature = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false);
        DocumentSelectionSignature alignSignature = DocumentSelectionSignature.forNucleotideAlignments(1, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] {
                signature,
                alignSignature
        };
    }

    public boolean usesAnnotationsOnInputSequences() {
        return false;
    }

    /**
     * Rejects the selection in three cases. The first is a failure in loading genome options,
     * whose IOException is wrapped. The second is an alignment with no reference, caught here with
     * a readable message rather than the IllegalStateException collectSequences would throw. The
     * third is two sequences sharing a name.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean isBatchOperation) throws DocumentOperationException {
        try {
            GenomeOptions.checkForFailure();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        if (!allAlignmentsHaveReference(documents)) {
            throw new DocumentOperationException("<html><b>Alignment has no reference sequence</b><br><br>Tracks are added to the reference sequence but this is missing for the selected alignment(s).</html>");
        }
        return new UCSCAnnotationOptions(getClass(), buildChromosomeLengths(documents));
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents, the chromosome-length map given to the options is empty.
        return getOptions(new AnnotatedPluginDocument[0], null, false);
    }

    /**
     * A reference index of -1 means there is no reference. Non-alignment documents are not
     * checked, and an empty array passes.
     */
    private boolean allAlignmentsHaveReference(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument annotatedDoc : documents) {
            if(DocumentType.isAlignment(annotatedDoc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDoc.getDocumentOrCrash();
                if(alignment.getContigReferenceSequenceIndex() == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps each sequence name to its ungapped length. Names are how downloaded records are matched
     * to chromosomes, so a second sequence named "chr1" makes put return the first length and the
     * whole selection is rejected.
     */
    private static AnnotationSettings buildChromosomeLengths(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        Map<String, Integer> lengths = new HashMap<String, Integer>();
        for (SequenceDocument document : collectSequences(documents)) {
            String name = document.getName();
            if(lengths.put(name, SequenceGapInformation.forSequenceDocument(document).getUngappedSequenceLength()) != null) {
                throw new DocumentOperationException("Cannot match chromosome to sequence; there is at least one duplicate name: " + name);
            }
        }
        return new AnnotationSettings(lengths);
    }

    /**
     * Returns each alignment's reference sequence in selection order, followed by the nucleotide
     * sequences from all other documents. Results are matched to sequences by their position in
     * this list, so the order must stay as built here. The million-sequence limit counts only the
     * non-alignment sequences.
     */
    private static List<? extends SequenceDocument> collectSequences(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> sequencesOnly = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> referenceSequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument annotatedDoc : documents) {
            if(DocumentType.isAlignment(annotatedDoc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDoc.getDocumentOrCrash();
                if(alignment.getContigReferenceSequenceIndex() == -1) {
                    throw new IllegalStateException("No reference sequence for " + annotatedDoc.getName());
                }
                referenceSequences.add(alignment.getSequence(alignment.getContigReferenceSequenceIndex()));
            } else {
                sequencesOnly.add(annotatedDoc);
            }
        }
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(sequencesOnly.toArray(new AnnotatedPluginDocument[sequencesOnly.size()]), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        if(sequences.size() > 1000000) {
            throw new DocumentOperationException("Can't annotate this many sequences (" + StringUtilities.commaFormat(sequences.size()) + ")");
        }
        referenceSequences.addAll(sequences);
        return referenceSequences;
    }

    /**
     * When non-null, every track is read from this local file instead of being downloaded.
     */
    private static File fileOverride = null;

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // A single alignment contributes one sequence name, its reference, so exactly one result
        // is expected. After gap adjustment, the result is wrapped with the alignment's sequence
        // count and reference index so the annotations land on the reference row.
        if(documents.length == 1 && DocumentType.isAlignment(documents[0])) {
            SequenceAlignmentDocument referenceAlignment = (SequenceAlignmentDocument) documents[0].getDocumentOrCrash();
            List<AnnotationGeneratorResult> results = generateAnnotations(documents, progressListener, (UCSCAnnotationOptions) options);
            if(results.size() != 1) {
                throw new IllegalStateException("Returned more than one result for an alignment (should have used reference only)");
            }
            return new AnnotationGeneratorResultsOnSingleSequence(referenceAlignment.getNumberOfSequences(), referenceAlignment.getContigReferenceSequenceIndex(), adjustForAlignmentGaps(results.get(0), referenceAlignment));
        }
        // For plain sequences the list holds one result per sequence, in collectSequences order.
        return generateAnnotations(documents, progressListener, (UCSCAnnotationOptions) options);
    }

    /**
     * Importers produce ungapped reference coordinates. This rewrites each sequence track's
     * annotations in place into gapped alignment coordinates and returns the same result object.
     */
    private AnnotationGeneratorResult adjustForAlignmentGaps(AnnotationGeneratorResult result, SequenceAlignmentDocument alignment) {
        SequenceGapInformation gapInfo = SequenceGapInformation.forSequenceDocument(alignment.getSequence(alignment.getContigReferenceSequenceIndex()));
        for (SequenceTrack track : result.getSequenceTracksToAdd()) {
            track.setAnnotations(gapInfo.adjustAnnotationsForGapInsertion(track.getSequenceAnnotations(ProgressListener.EMPTY)));
        }
        return result;
    }

    /**
     * Expects every document to be an alignment. Each alignment contributes exactly its reference
     * to collectSequences, so result i belongs to document i.
     */
    public List<AnnotationGeneratorResultOnAlignment> generateOnAlignments(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotationGeneratorResult> resultsForReferenceSequence = generateAnnotations(documents, progressListener, (UCSCAnnotationOptions) options);

        List<AnnotationGeneratorResultOnAlignment> results = new ArrayList<AnnotationGeneratorResultOnAlignment>();
        for (int i = 0; i < documents.length; i++) {
            SequenceAlignmentDocument annotatedDoc = (SequenceAlignmentDocument) documents[i].getDocumentOrCrash();
            AnnotationGeneratorResultsOnSingleSequence result = new AnnotationGeneratorResultsOnSingleSequence(annotatedDoc.getNumberOfSequences(), annotatedDoc.getContigReferenceSequenceIndex(), adjustForAlignmentGaps(resultsForReferenceSequence.get(i), annotatedDoc));
            results.add(new AnnotationGeneratorResultOnAlignment(result));
        }
        return results;
    }

    private List<AnnotationGeneratorResult> generateAnnotations(AnnotatedPluginDocument[] documents, ProgressListener progressListener, UCSCAnnotationOptions options) throws DocumentOperationException {
        // A chosen chromosome replaces the selected sequences' names and leaves a single result
        // slot.
        List<String> sequenceNames =
                options.getChromosome() == null ?
                        getSequenceNames(documents) : Collections.singletonList(options.getChromosome().getName());

        List<TrackItem> tracks = options.getTracks();
        if(tracks.size() == 0) {
            throw new DocumentOperationException("No tracks selected");
        }
        progressListener.setIndeterminateProgress();
        // Two subtasks per track: one for downloading and one for importing.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2 * tracks.size());
        try {
            List<AnnotationGeneratorResult> combinedResults = new ArrayList<AnnotationGeneratorResult>();
            // One empty result per sequence name; each track's results are merged into these by
            // index.
            for(int i = 0; i < sequenceNames.size(); i++) {
                combinedResults.add(new AnnotationGeneratorResult());
            }

            for (TrackItem track : tracks) {
                String url = track.url;
                progress.beginSubtask("Downloading");
                DebugLog.log("Downloading " + url);
                // Downloads are kept per genome, in a subdirectory of the BED importer's storage
                // directory.
                File downloadDirectory = new File(BedImporterPlugin.storageDirectory, options.getGenomeName());
                File file = fileOverride != null ? fileOverride : AnnotationDownloader.downloadAnnotationFile(url, progress, downloadDirectory);
                // A null generator means no importer recognised this track and file.
                UcscAnnotationGenerator generator = FormatChecker.findImporter(track, file, sequenceNames);
                progress.beginSubtask("Importing");
                if(generator == null) {
                    throw new DocumentOperationException("No annotation generator found for " + file.getName());
                }
                List<AnnotationGeneratorResult> results = generator.generateAnnotations(track.name, file, sequenceNames, progress);
                // A null result is an error only when a single track was chosen. With several
                // tracks, this one is skipped and the others still contribute.
                if(results == null) {
                    if(tracks.size() == 1) {
                        throw new DocumentOperationException("There were no annotations for " + StringUtilities.humanJoin(sequenceNames) + " in " + track.name);
                    }
                    continue;
                }
                // Result i is merged into combined result i, so importers must return results in
                // sequenceNames order and no more results than there are names.
                for(int i = 0; i < results.size(); i++) {
                    AnnotationGeneratorResult combinedResult = combinedResults.get(i);
                    AnnotationGeneratorResult result = results.get(i);
                    for (SequenceAnnotation annotation : result.getAnnotationsToAdd()) {
                        combinedResult.addAnnotationToAdd(annotation);
                    }
                    for (SequenceTrack sequenceTrack : result.getSequenceTracksToAdd()) {
                        combinedResult.addSequenceTrackToAdd(sequenceTrack);
                    }
                }
            }
            return combinedResults;
        } catch (IOException e) {
            e.printStackTrace();
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Names come from collectSequences, so they share its order and their positions match the
     * results.
     */
    private static List<String> getSequenceNames(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<String> sequenceNames = new ArrayList<String>();
        for (SequenceDocument document : collectSequences(documents)) {
            sequenceNames.add(document.getName());
        }
        return sequenceNames;
    }
}
