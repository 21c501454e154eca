/*
 * Annotates nucleotide sequences by translating each of their annotations of a chosen type,
 * BLASTing the translations against a protein database, and mapping the annotations found on the
 * hits back onto the nucleotide sequences. generate runs four stages in order: collect the
 * annotations, translate them into one amino acid list document, run the search, then transfer
 * annotations from each result alignment. The stages are linked only through list indices.
 * translationName writes each sequence's index and annotation index into the name of its
 * translation, and the transfer stage parses that name to find the source annotation and the
 * output list. transferAnnotation turns amino acid positions into nucleotide positions, and
 * shiftIntervalsAcrossGaps splits the result where the source annotation has several intervals.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SequenceListOptionValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

public class BlastAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * This name is used as the menu title and is also written into rewritten note qualifiers by
     * updateNoteQualifiers.
     */
    static final String annotateByBlastName = "Annotate by BLAST";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(annotateByBlastName, getHelp())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.029)
                .setInPopupMenu(false)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Annotate a sequence from a BLAST database";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The operation needs at least one nucleotide sequence; sequence lists are expanded later
        // by getSequenceDocuments.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange currentSelection) throws DocumentOperationException {
        return new BlastAnnotationOptions(documents, currentSelection, false);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] apds, SelectionRange currentSelection, ProgressListener progressListener, Options options) throws DocumentOperationException {
        BlastAnnotationOptions annotationOptions = (BlastAnnotationOptions) options;

        // Four subtasks, one for each numbered stage below.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 4);

        // 0) Collect all the document in a list
        List<SequenceDocument> sequenceDocuments = getSequenceDocuments(apds);

//        1) Find annotations to be BLASTed (and validate)
        List<List<SequenceAnnotation>> annotationsPerSequence = findAnnotationsToBlast(sequenceDocuments, annotationOptions, currentSelection, progress);
        // When the user declines or no annotations are found, each collected sequence gets an
        // empty result, so nothing is added.
        if(!confirmAnnotationsToBlast(annotationsPerSequence, annotationOptions, sequenceDocuments)) {
            //noinspection unchecked
            return Collections.nCopies(annotationsPerSequence.size(), new AnnotationGeneratorResult(Collections.<SequenceAnnotation>emptyList()));
        }
//        2) Build a document with their translations
        AnnotatedPluginDocument translatedAnnotations = extractTranslatedAnnotations(annotationsPerSequence, sequenceDocuments, annotationOptions, progress);

//        3) BLAST for involved proteins
        List<AnnotatedPluginDocument> blastResults = runBlastSearch(translatedAnnotations, annotationOptions, progress);
        // Cancellation is checked after the search so that annotations are not transferred from
        // partial search results.
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
//        4) Transfer Annotations
        List<List<SequenceAnnotation>> results = transferAnnotations(annotationsPerSequence, blastResults, annotationOptions, progress, currentSelection, sequenceDocuments);

        // There is one result per collected sequence, in collection order; index i holds the new
        // annotations for sequenceDocuments.get(i).
        return results.stream().map(AnnotationGeneratorResult::new).collect(Collectors.toList());
    }

    /**
     * Flattens the selection: plain sequences are kept as they are, lists contribute only their
     * nucleotide sequences, and other document types are dropped. The order of this list fixes the
     * sequence index written into translation names.
     */
    static List<SequenceDocument> getSequenceDocuments(AnnotatedPluginDocument[] apds) throws DocumentOperationException {
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument apd : apds) {
            PluginDocument document = apd.getDocument();
            if (document instanceof SequenceDocument) {
                sequenceDocuments.add((SequenceDocument) document);
            } else if (document instanceof SequenceListDocument) {
                sequenceDocuments.addAll(((SequenceListDocument) document).getNucleotideSequences());
            }
        }
        return sequenceDocuments;
    }

    /**
     * Decides whether to proceed. With zero annotations it shows a notice and returns false. With
     * more than 20 annotations and a parent service named NCBI, the user's yes/no answer is the
     * result and no further dialog appears. Otherwise an NCBI parent gets an informational notice
     * before returning true, and any other service returns true silently.
     */
    private boolean confirmAnnotationsToBlast(List<List<SequenceAnnotation>> annotationsPerSequence, BlastAnnotationOptions options, List<SequenceDocument> sequenceDocuments) {
        int numTotalAnnotationsToBlast = 0;
        for (List l : annotationsPerSequence) {
            numTotalAnnotationsToBlast = numTotalAnnotationsToBlast + l.size();
        }
        final int NUM_ANNOTATIONS_SLOW_TRESHOLD = 20;
        DatabaseService databaseService = options.getBlastOptions().getDatabaseService();
        if(numTotalAnnotationsToBlast == 0) {
            // With one sequence, the message names that sequence; with several, it refers to the
            // selection as a whole.
            if(sequenceDocuments.size() == 1) {
                Dialogs.showOkDialogWithDontShowAgain(null, "blastAnnotationGeneratorNoAnnotations",
                        "<html><strong>No " + options.getAnnotationTypeValue() + " Annotations Found on "+sequenceDocuments.get(0).getName()+
                                "</strong><br><br>This operation identifies regions to annotate based on the current "
                                + options.getAnnotationTypeValue() + " annotations of the sequence " + sequenceDocuments.get(0).getName() + ".</html>",
                        "No Annotations Found");
            } else {
                Dialogs.showOkDialogWithDontShowAgain(null, "blastAnnotationGeneratorNoAnnotations",
                        "<html><strong>No " + options.getAnnotationTypeValue() + " Annotations Found</strong>" +
                                "<br><br>This operation identifies regions to annotate based on the current "
                        + options.getAnnotationTypeValue() + " annotations on the selected sequences.</html>",
                        "No Annotations Found");
            }
            return false;
        } else if(numTotalAnnotationsToBlast > NUM_ANNOTATIONS_SLOW_TRESHOLD) {

            // A null parent service skips the prompt, so the large-count warning applies only to
            // NCBI-backed searches.
            if(databaseService.getParentService() != null && databaseService.getParentService().getName().equals("NCBI")) {
                return Dialogs.showYesNoDialog("<html><strong>Annotate by BLAST may take some time</strong>" +
                        "<br><br>There are " + numTotalAnnotationsToBlast + " annotations to BLAST to NCBI. This may take a " +
                        "long time and we recommend using Custom BLAST and your own AA database." +
                        "<br><br>You can continue to use Geneious Prime while this operation is running. Do you want to continue?</html>",
                        "Slow Operation", null, Dialogs.DialogIcon.INFORMATION);
            }
        }

        if(databaseService.getParentService() != null && databaseService.getParentService().getName().equals("NCBI")) {
            Dialogs.showOkDialogWithDontShowAgain(null, "blastAnnotationGeneratorNoAnnotations",
                    "<html><strong>Annotate by BLAST may take some time</strong><br><br>BLAST searches are sent to NCBI and may be slow. " +
                    "You can continue to use Geneious Prime while this operation is running.</html>", "Slow Operation");
            return true;
        }
        return true;
    }

    /**
     * Builds one output list per input sequence, then processes each BLAST result alignment. Row 0
     * of each alignment is the translated query, and its name says which sequence and annotation
     * it came from. The configured generator is run on the alignment. Each annotation it produces
     * is mapped from gapped alignment columns to ungapped protein positions, and then to
     * nucleotide positions on the source sequence.
     */
    private List<List<SequenceAnnotation>> transferAnnotations(List<List<SequenceAnnotation>> annotationsToTransfer, List<AnnotatedPluginDocument> blastResults, BlastAnnotationOptions options, CompositeProgressListener progress, SelectionRange selectionRange, List<SequenceDocument> sequenceDocuments) {
        progress.beginNextSubtask("Transferring Annotations");
        CompositeProgressListener subtaskProgress = new CompositeProgressListener(progress, blastResults.size());
        SequenceAnnotationGenerator annotationGenerator = options.getAnnotationGenerator();

        // The lists are pre-filled so that the indexed add below works even for sequences with no
        // hits; sequences without hits end with an empty list.
        List<List<SequenceAnnotation>> allNewAnnotations = new ArrayList<List<SequenceAnnotation>>(annotationsToTransfer.size());
        for (int i=0; i<annotationsToTransfer.size(); i++) {
            allNewAnnotations.add(new ArrayList<SequenceAnnotation>());
        }

        for (AnnotatedPluginDocument document : blastResults) {
            try {
                subtaskProgress.beginSubtask("Transfer Task");
                // Each search result is treated as an alignment whose first sequence is the
                // translated query.
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();

                SequenceDocument translatedSequence = alignment.getSequence(0);
                String name = translatedSequence.getName();
                // Gap information is used only when the sequence provides it; null leaves
                // positions unadjusted in adjustForGapRemoval.
                SequenceGapInformation gapInformation = (translatedSequence instanceof SequenceGapInformation.Provider)
                        ? ((SequenceGapInformation.Provider) translatedSequence).getSequenceGapInformation(true) : null;

                SequenceAnnotation sourceAnnotation = findAnnotationByName(name, annotationsToTransfer);
                int annotationSequenceIndex = parseAnnotationIndex(name);
                Options transferOptions = createTransferOptions(options, sequenceDocuments, sourceAnnotation, annotationSequenceIndex);
                // The generator receives this single alignment, so get(0) is its only result.
                List<SequenceAnnotation> allAnnotationsToAdd = annotationGenerator.generate(new AnnotatedPluginDocument[]{document}, selectionRange, subtaskProgress, transferOptions).get(0).getAnnotationsToAdd();
                for (SequenceAnnotation annotationToEdit : allAnnotationsToAdd) {
                        SequenceAnnotation gapAdjustedAnnotation = adjustForGapRemoval(gapInformation, annotationToEdit);
                        annotationToEdit = transferAnnotation(sourceAnnotation, gapAdjustedAnnotation);
                        allNewAnnotations.get(annotationSequenceIndex).add(annotationToEdit);
                }
            } catch (DocumentOperationException e) {
                e.printStackTrace();
            }
        }

        return allNewAnnotations;
    }

    /**
     * Turns on stop-codon handling only when the source annotation's last three bases, read in its
     * own direction, form a stop codon under the chosen genetic code. Any MaybeBoolean other than
     * True counts as no stop. The option is set on the object that getTransferOptions returns, and
     * that same object is returned.
     */
    private Options createTransferOptions(BlastAnnotationOptions options, List<SequenceDocument> sequenceDocuments, SequenceAnnotation sourceAnnotation, int annotationSequenceIndex) {
        Options transferOptions = options.getTransferOptions();
        String annotationSequence = getAnnotationSequence(sourceAnnotation, sequenceDocuments.get(annotationSequenceIndex), 3);
        boolean containsStopCodon = options.getGeneticCode().isStopCodonString(annotationSequence) == MaybeBoolean.True;

        Options.Option doStopCodonHandling = transferOptions.getOption("transferCdsAnnotationsWithStopCodonHandling");
        doStopCodonHandling.setValue(containsStopCodon);

        return transferOptions;
    }

    /**
     * Converts intervals from alignment columns to positions in the ungapped translated sequence,
     * keeping the name, type and qualifiers. Null gap information returns the annotation
     * unchanged.
     */
    private SequenceAnnotation adjustForGapRemoval(SequenceGapInformation gapInformation, SequenceAnnotation annotationToEdit) {
        SequenceAnnotationInterval[] newIntervals;
        if (gapInformation == null) {
            return annotationToEdit;
        } else {
            List<SequenceAnnotationInterval> rawIntervals = annotationToEdit.getIntervals();
            newIntervals = rawIntervals.stream().map(interval -> interval.adjustIntervalForGapRemoval(gapInformation)).toArray(SequenceAnnotationInterval[]::new);

            SequenceAnnotation newAnnotation = new SequenceAnnotation(annotationToEdit.getName(), annotationToEdit.getType(), newIntervals);
            newAnnotation.addQualifiers(annotationToEdit.getQualifiers());
            return newAnnotation;
        }
    }

    /**
     * Maps amino acid intervals on the translation to nucleotide intervals on the source, with
     * each residue spanning three bases. Only the source's first interval serves as the origin, so
     * the positions computed here assume a contiguous source. shiftIntervalsAcrossGaps then
     * corrects them for any later source intervals.
     */
    SequenceAnnotation transferAnnotation(SequenceAnnotation fullAnnotation, SequenceAnnotation translatedAnnotation) {
        SequenceAnnotationInterval firstInterval = fullAnnotation.getInterval(0);
        SequenceAnnotationInterval.Direction direction = firstInterval.getDirection();
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : translatedAnnotation.getIntervals()) {
            int from;
            if (direction.isDirectedLeft()) {
                // For a reverse annotation, counting runs back from the end of the interval.
                // Example: source 101..400 (length 300) with residues 5..10 gives from = 101 + 300
                // - 30 = 371, to = 371 - 1 + 18 = 388.
                from = firstInterval.getMinimumIndex() + firstInterval.getLength() - (interval.getMaximumIndex() *3);
            } else {
                // Example: source starting at 101 with residues 5..10 gives from = 101 + 4 * 3 =
                // 113, to = 113 - 1 + 6 * 3 = 130.
                from = firstInterval.getMinimumIndex() + (interval.getMinimumIndex() - 1) * 3;
            }
            int to = from - 1 + interval.getLength() * 3;
            SequenceAnnotationInterval.Direction intervalDirection = direction.isDirectedLeft() ? interval.getDirection().reverse() : interval.getDirection();
            // In the net effect, a forward source keeps the interval's direction and truncation
            // flags, while a reverse source flips the direction and swaps the flags at the minimum
            // and maximum ends.
            boolean truncatedAtMinimum = direction.isDirectedLeft() ? interval.isTruncatedAtMinimumIndex() : interval.isTruncatedAtMaximumIndex();
            boolean truncatedAtMaximum = direction.isDirectedLeft() ? interval.isTruncatedAtMaximumIndex() : interval.isTruncatedAtMinimumIndex();
            interval = new SequenceAnnotationInterval(from, to, intervalDirection, truncatedAtMaximum, truncatedAtMinimum);
            newIntervals.add(interval);
        }

        newIntervals = shiftIntervalsAcrossGaps(fullAnnotation, newIntervals);

        // The name and type come from the translated annotation, and its qualifiers are added
        // after the note rewrite.
        SequenceAnnotation newAnnotation = new SequenceAnnotation(translatedAnnotation.getName(), translatedAnnotation.getType(), newIntervals.toArray(new SequenceAnnotationInterval[0]));
        newAnnotation.addQualifiers(updateNoteQualifiers(translatedAnnotation));
        return newAnnotation;
    }

    /**
     * Each gap is a pair made of one source interval's getTo and the next interval's getFrom.
     * Every mapped interval is shifted past each gap it lies beyond, and it is split in two where
     * a gap falls inside it.
     */
    private List<SequenceAnnotationInterval> shiftIntervalsAcrossGaps(SequenceAnnotation fullAnnotation, List<SequenceAnnotationInterval> annotationIntervals) {
        List<Pair<Integer, Integer>> gapLocations = new ArrayList<Pair<Integer, Integer>>();
        int nextIntervalStart = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : fullAnnotation.getIntervals()) {
            if(nextIntervalStart != Integer.MIN_VALUE) {
                gapLocations.add(new Pair<Integer, Integer>(nextIntervalStart, interval.getFrom()));
            }
            nextIntervalStart = interval.getTo();
        }

        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();

        for (SequenceAnnotationInterval interval : annotationIntervals) {
            boolean forwards = !interval.getDirection().isDirectedLeft();
            for (Pair<Integer, Integer> gapLocation : gapLocations) {
                Integer fromGap = gapLocation.getItemA();
                Integer toGap = gapLocation.getItemB();
                // Example: source intervals 101..200 and 301..400 give the gap (200, 301) with
                // length 100; adjacent intervals give 0.
                int gapLength = Math.max(0, Math.abs(toGap - fromGap) - 1);
                // A forward interval that starts after the gap start moves up by the gap length;
                // for example, 201..240 becomes 301..340.
                if(forwards && interval.getFrom() > fromGap) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex() + gapLength, interval.getMaximumIndex() + gapLength, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                } else if(!forwards && interval.getFrom() < fromGap) {
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex() - gapLength, interval.getMaximumIndex() - gapLength, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                }

                // The shift check runs first, so an interval that straddles the gap start is not
                // shifted but split. Example: 181..220 becomes 181..200 plus 301..320, keeping the
                // total length of 40.
                if(forwards && interval.getFrom() < fromGap && fromGap < interval.getTo()) {
                    int originalIntervalLength = interval.getLength();
                    // The first part ends at the gap start and loses the truncation flag at that
                    // end; the second part starts at toGap and carries the remaining length and
                    // the original flag at the far end.
                    SequenceAnnotationInterval firstInterval = new SequenceAnnotationInterval(interval.getMinimumIndex(), fromGap, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), false);
                    SequenceAnnotationInterval secondInterval = new SequenceAnnotationInterval(toGap, toGap + (originalIntervalLength - firstInterval.getLength()) - 1, interval.getDirection(), false, interval.isTruncatedAtMaximumIndex());
                    newIntervals.add(firstInterval);
                    interval = secondInterval;
                } else if(!forwards && interval.getFrom() > fromGap && fromGap > interval.getTo()) {
                    int originalIntervalLength = interval.getLength();
                    SequenceAnnotationInterval firstInterval = new SequenceAnnotationInterval(fromGap, interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), false);
                    SequenceAnnotationInterval secondInterval = new SequenceAnnotationInterval(toGap - (originalIntervalLength - firstInterval.getLength()) + 1, toGap, interval.getDirection(), false, interval.isTruncatedAtMaximumIndex());
                    newIntervals.add(firstInterval);
                    interval = secondInterval;
                }

            }
            newIntervals.add(interval);
        }
        annotationIntervals = newIntervals;
        return annotationIntervals;
    }

    /**
     * Notes that say "Derived using" and "Transfer Annotations" get the first "Transfer
     * Annotations" replaced with this operation's name; all other qualifiers pass through
     * unchanged.
     */
    private List<SequenceAnnotationQualifier> updateNoteQualifiers(SequenceAnnotation sequenceAnnotation) {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>(sequenceAnnotation.getQualifiers());

        return qualifiers.stream().map(sequenceAnnotationQualifier -> {
            if(sequenceAnnotationQualifier.getName().equals("note") && sequenceAnnotationQualifier.getValue().contains("Derived using")
                    && sequenceAnnotationQualifier.getValue().contains("Transfer Annotations")) {
                return new SequenceAnnotationQualifier("note",
                        sequenceAnnotationQualifier.getValue().replaceFirst("Transfer Annotations", annotateByBlastName));
            }
            return sequenceAnnotationQualifier;
        }).collect(Collectors.toList());
    }

    /**
     * Runs the configured search operation on the translated list. Fresh search options are
     * created for that document, the user's BLAST settings are copied in through an XML round
     * trip, and the query input is then pointed at the whole list as amino acid sequences.
     */
    private List<AnnotatedPluginDocument> runBlastSearch(AnnotatedPluginDocument translatedAnnotations, BlastAnnotationOptions options, CompositeProgressListener progress) throws DocumentOperationException {
        progress.beginNextSubtask("BLASTing against " + options.getDatabaseName() + "...");

        SequenceSearchOperation searchOperation = options.getSearchOperation();
        Options blastOptions = options.getBlastOptions();

        Options searchOptions = searchOperation.createSearchOptions(translatedAnnotations, false);
        // Copying the settings must come before the query is set, or the stored settings could
        // replace the translated query.
        searchOptions.valuesFromXML(blastOptions.valuesToXML("X"));
        Options queryOptions = (Options) searchOptions.getChildOptions().get("queryInputMethod");

        SequenceListOptionValue sequenceOptionValue = SequenceListOptionValue.create(true, Collections.singletonList(translatedAnnotations), SequenceSelection.getTotalSelection(Collections.singletonList(translatedAnnotations), SequenceType.AMINO_ACID, SequenceSelection.SequenceDocumentType.Sequence));
        assert sequenceOptionValue != null;
        queryOptions.setValue("queryInputMethod", sequenceOptionValue);

        com.nordedex.geneious.common.privateapi.p.a(true);
        List<AnnotatedPluginDocument> results = searchOperation.performOperation(new AnnotatedPluginDocument[]{translatedAnnotations}, progress, searchOptions);
        com.nordedex.geneious.common.privateapi.p.a(false);
        return results;
    }

    /**
     * Produces one list per sequence, in sequenceDocuments order, each copied into a new
     * ArrayList. An empty list means that sequence has no annotations of the chosen type.
     */
    private List<List<SequenceAnnotation>> findAnnotationsToBlast(List<SequenceDocument> sequenceDocuments, BlastAnnotationOptions options, SelectionRange selectionRange, CompositeProgressListener progress) throws DocumentOperationException {
        progress.beginSubtask("Finding Annotations To Blast...");

        List<List<SequenceAnnotation>> annotationsPerSequence = new ArrayList<List<SequenceAnnotation>>();
        for (SequenceDocument doc : sequenceDocuments) {
            List<SequenceAnnotation> annotationsOfType = SequenceUtilities.getAnnotationsOfType(doc, options.getAnnotationTypeValue(), true);
            annotationsPerSequence.add(new ArrayList<SequenceAnnotation>(annotationsOfType));
        }
        return annotationsPerSequence;
    }

    /**
     * Creates one translated sequence per annotation, ordered by sequence and then by annotation,
     * and wraps them all in a single amino acid list document.
     */
    private AnnotatedPluginDocument extractTranslatedAnnotations(List<List<SequenceAnnotation>> annotationsToTransfer, List<SequenceDocument> sequenceDocuments, BlastAnnotationOptions options, CompositeProgressListener progress) {
        assert sequenceDocuments.size() == annotationsToTransfer.size();
        progress.beginSubtask("Extracting and translating Annotations");

        List<AminoAcidSequenceDocument> foundAnnotations = new ArrayList<AminoAcidSequenceDocument>(annotationsToTransfer.size());
        for (int sequenceIndex = 0; sequenceIndex < sequenceDocuments.size(); sequenceIndex++) {
            SequenceDocument sequence = sequenceDocuments.get(sequenceIndex);
            List<SequenceAnnotation> localAnnotationsToTransfer = annotationsToTransfer.get(sequenceIndex);
            for (int annotationIndex = 0; annotationIndex < localAnnotationsToTransfer.size(); annotationIndex++) {
                SequenceAnnotation annotation = localAnnotationsToTransfer.get(annotationIndex);
                SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
                // This name is the only link from a BLAST result back to its source annotation and
                // sequence.
                extractionOptions.setOverrideName(translationName(sequenceIndex,annotationIndex));
                extractionOptions.setTranslation(options.getGeneticCode(), 0, true, true);
                extractionOptions.setResiduesOnly(true);
                // Reverse complementing allows reverse-strand annotations to be extracted, and
                // removing gaps keeps protein positions contiguous for the later mapping.
                extractionOptions.setAllowReverseComplement(true);
                extractionOptions.setRemoveGaps(true);
                AminoAcidSequenceDocument translatedSequence = (AminoAcidSequenceDocument) SequenceExtractionUtilities.extract(sequence, extractionOptions);
                foundAnnotations.add(translatedSequence);
            }
        }

        return DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(foundAnnotations));
    }

    private String translationName(int sequenceIndex, int annotationIndex) {
        // Example: sequence 2, annotation 5 gives "BlastAnnotationGenerator 2/5 translation".
        return "BlastAnnotationGenerator " + sequenceIndex + "/" + annotationIndex + " translation";
    }

    /**
     * Parses both indices from a name built by translationName. With assertions disabled, a
     * non-matching name makes group() throw IllegalStateException.
     */
    private SequenceAnnotation findAnnotationByName(String name, List<List<SequenceAnnotation>> annotationsToTransfer) {
        Pattern pattern = Pattern.compile("BlastAnnotationGenerator (\\d+)/(\\d+) translation");
        Matcher matcher = pattern.matcher(name);
        boolean matches = matcher.matches();
        assert matches : "Annotation name did not match the name generated for it by toSequenceName";
        int sequenceIndex = Integer.parseInt(matcher.group(1));
        int annotationIndex = Integer.parseInt(matcher.group(2));
        return annotationsToTransfer.get(sequenceIndex).get(annotationIndex);
    }

    /**
     * Returns only the sequence index, which selects both the output list and the source sequence
     * for the stop-codon check.
     */
    private int parseAnnotationIndex(String name) {
        Pattern pattern = Pattern.compile("BlastAnnotationGenerator (\\d+)/(\\d+) translation");
        Matcher matcher = pattern.matcher(name);
        boolean matches = matcher.matches();
        assert matches : "Annotation name did not match the name generated for it by toSequenceName";
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * Collects the last `letters` bases of the annotation in its reading direction. It walks the
     * intervals from the last one, and within each from getTo back toward getFrom, using 1-based
     * positions; positions outside the sequence become '-'. Example: a forward interval 1..9 with
     * letters 3 collects positions 9, 8, 7, then reverses them to give bases 7 to 9.
     */
    private static String getAnnotationSequence(SequenceAnnotation annotation, SequenceDocument sequence, int letters) {
        CharSequence characters = sequence.getCharSequence();
        StringBuilder codon = new StringBuilder();
        find:
        for (int i = annotation.getNumberOfIntervals() - 1; i >= 0; i--) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(i);
            // The step d runs from getTo toward getFrom, which is downward for forward intervals
            // and upward for left-directed ones.
            int d = interval.getDirection().isDirectedLeft() ? 1 : -1;
            // The loop stops one step past getFrom, so getFrom itself is included.
            for(int j = interval.getTo(); j != interval.getFrom() + d; j += d) {
                if(j - 1 >= 0 && j - 1 < characters.length()) {
                    codon.append(characters.charAt(j - 1));
                } else {
                    codon.append('-');
                }
                if(codon.length() == letters) {
                    break find;
                }
            }
        }

        // The first interval's direction decides the orientation: left-directed bases were
        // collected in ascending order and are reverse-complemented, and forward bases are simply
        // reversed.
        if(annotation.getIntervals().get(0).getDirection().isDirectedLeft()) {
            return SequenceUtilities.reverseComplement(codon).toString();
        }
        return codon.reverse().toString();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // The general options are built without documents or a selection range.
        return new BlastAnnotationOptions(null, null, true);
    }
}
