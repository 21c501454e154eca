/*
 * Annotates the one selected sequence list, can drop sequences that lack a complete, in-frame,
 * stop-free set of framework annotations, and then builds a comparison document from what remains.
 * performOperation splits progress into three subtasks: annotation, the optional filter, and the
 * comparison. The filter runs filterSequences, which calls hasValidAnnotationSet for each
 * sequence. hasValidAnnotationSet uses groupFrameworkAnnotations to group FR1 to FR4 annotations
 * by type prefix, then tests each four-member group with isInFrameRegion. The translation table
 * must be initialised before any of this, because isInFrameRegion translates the region it checks.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsComparison extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Nextgen Biologics Comparison", "", StandardIcons.database.getIcons());
        actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one sequence list document must be selected, which is why performOperation reads
        // only the first input document.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)};
    }

    /**
     * getOptions and getGeneralOptions both build this class. Both boolean options default to
     * true, so by default the filter runs and ignores partial FR1 and FR4 ends.
     */
    private static class ComparisonOptions extends Options {
        private final ComboBoxOption<Species> speciesOption;
        private final BooleanOption inFrameOnlyOption;
        private final BooleanOption cdr1To3OnlyOption;

        public ComparisonOptions() {
            speciesOption = Species.addSpeciesOption(this);
            cdr1To3OnlyOption = addBooleanOption("cdr1To3Only", "Only compare CDR1 to CDR3 (because IGLAST UI doens't accurately provide FR1 start and FR4 end)", true);
            inFrameOnlyOption = addBooleanOption("inFrameOnly", "Exclude results that are not fully annotated, in frame and without stop codons for at least one algorithm", true);
        }
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) {
        return new ComparisonOptions();
    }

    @Override
    public Options getGeneralOptions() {
        return new ComparisonOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // Runs first because the annotation step and the translation in isInFrameRegion both
        // depend on the translation table.
        NextgenBiologicsAnnotator.initTranslationTable();
        ComparisonOptions options = (ComparisonOptions)_options;

        // Three subtasks: annotation, filtering and comparison. When filtering is off, only one
        // further subtask is started before the comparison.
        CompositeProgressListener compoundProgress = new CompositeProgressListener(progressListener, 3);

        AnnotatedPluginDocument apd = annotatedDocuments[0];

        AnnotatedPluginDocument annotated = NextgenBiologicsDatabaseCreator2.annotateSequences(apd, compoundProgress, options.speciesOption.getValue(), false, false, NextgenBiologicsDatabaseCreator2.FailType.None);

        if((Boolean)options.inFrameOnlyOption.getValue()) {
            compoundProgress.beginNextSubtask();
            // The CDR1-to-CDR3 flag is passed to the filter as well as to the comparison, so FR1
            // and FR4 are treated the same way in both.
            annotated = filterSequences(annotated, compoundProgress, (Boolean)options.cdr1To3OnlyOption.getValue());
        }

        compoundProgress.beginNextSubtask();
        // The output is named after the input document, with " Comparison" appended.
        return NextgenBiologicsDatabaseCreator2.compareAnnotations(apd.getName() + " Comparison", annotated, compoundProgress, (Boolean)options.cdr1To3OnlyOption.getValue(), true);
    }

    private AnnotatedPluginDocument filterSequences(AnnotatedPluginDocument apd, ProgressListener progressListener, boolean cdr1To3Only) throws DocumentOperationException {
        CompositeProgressListener compoundProgress = new CompositeProgressListener(progressListener, 2);

        // The first subtask covers pulling the nucleotide sequences out of the annotated list.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(apd), SequenceDocument.Alphabet.NUCLEOTIDE, compoundProgress);

        compoundProgress.beginNextSubtask();
        // The remaining progress is split again into one equal subtask per sequence.
        compoundProgress = new CompositeProgressListener(compoundProgress, sequences.size());

        List<SequenceDocument> results = new ArrayList<>();
        for(SequenceDocument seq : sequences) {
            compoundProgress.beginSubtask();
            if(hasValidAnnotationSet(seq, cdr1To3Only)) {
                results.add(seq);
            }
        }

        // The filtered list takes the input document's name, so the comparison step still names
        // its output after the original selection.
        DefaultSequenceListDocument r = NextgenBiologicsDatabaseCreator2.createSequenceListDocument(results);
        r.setName(apd.getName());

        return DocumentUtilities.createAnnotatedPluginDocument(r);
    }

    /**
     * A sequence passes as soon as any one group of exactly four framework annotations is in
     * frame. Groups of any other size are skipped, and a sequence with no qualifying group fails.
     */
    private boolean hasValidAnnotationSet(SequenceDocument sequence, boolean cdr1To3Only) {

        List<List<SequenceAnnotation>> annotations = groupFrameworkAnnotations(sequence.getSequenceAnnotations());

        String seqString = sequence.getSequenceString();

        for(List<SequenceAnnotation> list : annotations) {
            if(list.size() != 4) {
                continue;
            }

            if(isInFrameRegion(seqString, list, cdr1To3Only)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Finds the span between the outermost untruncated annotation ends, checks that every
     * untruncated start lies in the same reading frame, then translates the span and rejects any
     * stop codon. In CDR1-to-CDR3 mode, only FR1 may be truncated at its start and only FR4 at its
     * end, and only they may have a length that is not a multiple of 3. With the flag off, every
     * length must divide by 3 and no truncation at start or finish is allowed.
     */
    private static boolean isInFrameRegion(String seqString, List<SequenceAnnotation> list, boolean cdr1To3Only) {
        int minIndex = Integer.MAX_VALUE;
        int maxIndex = Integer.MIN_VALUE;

        for(SequenceAnnotation anno : list) {
            SequenceAnnotationInterval interval = anno.getInterval();

            boolean isFr1 = cdr1To3Only && anno.getName().equals("FR1");
            boolean isFr4 = cdr1To3Only && anno.getName().equals("FR4");

            if(!isFr1 && !isFr4 && interval.getLength() % 3 != 0) {
                return false;
            }
            if(interval.getLength() % 3 != 0) {
                if(!interval.isTruncatedAtMinimumIndex() && !interval.isTruncatedAtMaximumIndex()) {
                    return false;
                }
            }
            if(!isFr1 && interval.isTruncatedAtStartIndex()) {
                return false;
            }
            if(!isFr4 && interval.isTruncatedAtFinishIndex()) {
                return false;
            }
            // Each untruncated end extends the span. Example: FR1 truncated at its minimum, ending
            // at 80, contributes a start of 81. FR4 ending at 300 sets the end, so the span is
            // 81..300 (1-based, inclusive).
            if(!interval.isTruncatedAtMinimumIndex()) {
                minIndex = Math.min(minIndex, interval.getMinimumIndex());
                maxIndex = Math.max(maxIndex, interval.getMinimumIndex()-1);
            }
            if(!interval.isTruncatedAtMaximumIndex()) {
                minIndex = Math.min(minIndex, interval.getMaximumIndex()+1);
                maxIndex = Math.max(maxIndex, interval.getMaximumIndex());
            }
        }

        // With no untruncated end in the group there is no span to translate.
        if(minIndex == Integer.MAX_VALUE || maxIndex == Integer.MIN_VALUE) {
            return false;
        }

        for(SequenceAnnotation anno : list) {
            SequenceAnnotationInterval interval = anno.getInterval();
            // Frame check against the span start. Example: with the span starting at 81, an
            // annotation starting at 99 is 18 bases away and passes, while one starting at 100 is
            // 19 bases away and fails.
            if(!interval.isTruncatedAtMinimumIndex() && (interval.getMinimumIndex() - minIndex) % 3 != 0) {
                return false;
            }
        }

        // Converts the 1-based inclusive span to Java's 0-based, end-exclusive substring bounds.
        String fullRegion = seqString.substring(minIndex-1, maxIndex);

        // The group is sorted by name, so the direction comes from FR1. The region is
        // reverse-complemented on the left-directed strand so that it translates from frame 0.
        if(list.get(0).getInterval().getDirection().isDirectedLeft()) {
            fullRegion = SequenceUtilities.reverseComplement(fullRegion).toString();
        }

        String translation = NextgenBiologicsAnnotator.translate(fullRegion, 0, fullRegion.length(), null);

        // A null translation is raised as an error rather than treated as a failed sequence.
        if(translation == null) {
            throw new IllegalStateException();
        }

        if(translation.indexOf('*') >= 0) {
            return false;
        }

        return true; 
    }

    /**
     * Only annotations named FR1, FR2, FR3 or FR4 are kept. Each is grouped under the part of its
     * type before the first dash, so type "abc-x" goes into group "abc". Each group is sorted by
     * name into FR1..FR4 order. The order of the groups follows the HashMap and is unspecified,
     * which does not matter because callers accept any passing group.
     */
    private List<List<SequenceAnnotation>> groupFrameworkAnnotations(List<SequenceAnnotation> annotations) {
        Map<String, List<SequenceAnnotation>> annotationMap = new HashMap<>();

        for(SequenceAnnotation anno : annotations) {
            String name = anno.getName();
            String type = anno.getType();
            if(!name.equals("FR1") && !name.equals("FR2") && !name.equals("FR3") && !name.equals("FR4")) {
                continue;
            }
            int dashIndex = type.indexOf('-');
            // Skips types with no dash (-1) or with a dash as the first character (0), since
            // neither gives a non-empty prefix.
            if(dashIndex < 1) {
                continue;
            }
            String prefix = type.substring(0, dashIndex);

            annotationMap.computeIfAbsent(prefix, key -> new ArrayList<>()).add(anno);
        }

        List<List<SequenceAnnotation>> result = new ArrayList<>();

        for(Map.Entry<String, List<SequenceAnnotation>> entry : annotationMap.entrySet()) {
            List<SequenceAnnotation> resultList = entry.getValue();
            resultList.sort(Comparator.comparing(SequenceAnnotation::getName));
            result.add(resultList);
        }
        
        return result;
    }

}
