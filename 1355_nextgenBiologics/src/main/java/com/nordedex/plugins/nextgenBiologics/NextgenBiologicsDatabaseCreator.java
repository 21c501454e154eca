/*
 * Copies each V, D and J gene segment annotation of an IGH, IGK or IGL gene out of the selected
 * nucleotide sequences into a new list named "VDJ gene segments". Only segments that lie wholly
 * inside their sequence are copied. For a few mouse genes, getLeadingExtension and
 * getTrailingExtension widen the first or last interval before extraction. Each extracted sequence
 * keeps only its own segment annotation and any CDS annotations. The help text places this as the
 * first step of a multi-step database build whose later operations consume this output. The
 * operation fails if no segment qualifies.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreator extends DocumentOperation {
    /**
     * HTML help text, returned both by getHelp and by the options panel help.
     */
    public static final String databaseStepsHelp =
        "<html>Steps to create database:<br>" +
        " 0) Run the \"MIXCR\" operation on a single sequence (which means you have to install MIXCR and set the options to point to your MIXCR installation)<br>" +
        " 1) Select the full annotated genome of the organism<br>" +
        " 2) Run \"Nextgen Biologics Database Creator\" (this operation) on it. Make sure to set the correct species in the options<br>" +
        " 3) Run \"Convert NCBI IG genes\" (in the biologics plugin) on the output of step 2. This will take about 15 to 30 minutes. Make sure" +
            " to set the correct species in the options. And turn on 'keep all germline sequences' and 'keep context' and 'annotate using MIXCR too'<br>" +
        " 4) Run \"Nextgen Biologics Database Creator (part 2)\" on the output of step 3. Make sure to set the correct species in the options." +
            " All other options should be left at default values.";

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Nextgen Biologics Database Creator", "", StandardIcons.database.getIcons());
        actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return databaseStepsHelp;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of nucleotide sequences, one or more.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    private static class CreatorOptions extends Options {
        private final ComboBoxOption<Species> speciesOption;

        public CreatorOptions() {
            this.speciesOption = Species.addSpeciesOption(this);
        }

        @Override
        public String getOptionsHelp() {
            return databaseStepsHelp;
        }
    }

    /**
     * Returns the number of bases to add before the segment's start in its reading direction. A
     * right-directed interval is extended by lowering its minimum index, and a left-directed one
     * by raising its maximum. Example: mouse IGKV20-101-2 gets 71 extra bases. Every other species
     * or gene gets 0, which leaves its intervals unchanged. The gene name arrives uppercased, so
     * it matches these uppercase constants.
     */
    private static int getLeadingExtension(Species species, String geneSegmentName) {
        if(species.equals(Species.MOUSE)) {
            if(geneSegmentName.equals("IGHV1-62-1")) {
                return 3;
            }
            if(geneSegmentName.equals("IGHV1-83") || geneSegmentName.equals("IGHV8-4")) {
                return 4;
            }
            if(geneSegmentName.equals("IGKV20-101-2")) {
                return 71;
            }
        }
        return 0;
    }

    /**
     * Returns the number of bases to add after the segment's end in its reading direction,
     * following the same rules as the leading extension. Example: mouse IGKV4-60 gets 75, and the
     * six listed IGHV1 genes get 36 each. Unlisted genes get 0.
     */
    private static int getTrailingExtension(Species species, String geneSegmentName) {
        if(species.equals(Species.MOUSE)) {
            if(geneSegmentName.equals("IGKV8-23-1")) {
                return 21;
            }
            if(geneSegmentName.equals("IGHV1-62-1")) {
                return 6;
            }
            if(geneSegmentName.equals("IGKV4-60")) {
                return 75;
            }
            if(geneSegmentName.equals("IGHV1-42") || geneSegmentName.equals("IGHV1-64") || geneSegmentName.equals("IGHV1-69")
                    || geneSegmentName.equals("IGHV1-74") || geneSegmentName.equals("IGHV1-53") || geneSegmentName.equals("IGHV1-55")) {
                return 36;
            }
        }
        return 0;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new CreatorOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Delegates so that the dialog and the general options show the same species choice.
        return getGeneralOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        CreatorOptions options = (CreatorOptions) _options;
        Species species = options.speciesOption.getValue();

        // Two subtasks: loading the sequences, then extracting from each sequence.
        CompositeProgressListener compoundProgress = new CompositeProgressListener(progressListener, 2);

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, compoundProgress);

        compoundProgress.beginNextSubtask();
        compoundProgress = new CompositeProgressListener(compoundProgress, sequences.size());

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(
                false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        for(SequenceDocument seq : sequences) {
            compoundProgress.beginSubtask();
            int sequenceLength = seq.getSequenceLength();
            // One options object serves every annotation of a sequence. This works because the
            // override name and the intervals are reset before each extraction.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(0, 0);
            extractionOptions.setIncludeIntersectingAnnotations(false);
            extractionOptions.setMustGenerateDefaultSequenceDocument(true);
            // Track annotations are searched as well as the sequence's own annotations.
            for(SequenceAnnotation anno : SequenceUtilities.getSequenceAndTrackAnnotations(seq)) {

                String annotationType = anno.getType();
                if(annotationType.equalsIgnoreCase("v_segment") || annotationType.equalsIgnoreCase("j_segment") ||
                        annotationType.equalsIgnoreCase("d_segment")) {

                    // The gene name is uppercased so that the prefix tests and the extension
                    // lookups ignore case.
                    String geneName = anno.getQualifierValue("gene").toUpperCase();
                    if((geneName.startsWith("IGK") || geneName.startsWith("IGL") || geneName.startsWith("IGH")) &&
                            isFullyContained(anno, sequenceLength)) {
                        extractionOptions.setOverrideName(seq.getName() + " - " + anno.getName());

                        // Copies the intervals so that extending them does not change the source
                        // annotation.
                        List<SequenceAnnotationInterval> intervals = new ArrayList<>(anno.getIntervals());

                        int leadingExtension = getLeadingExtension(species, geneName);
                        int trailingExtension = getTrailingExtension(species, geneName);

                        // Example: a right-directed first interval 1000..1300 with a leading
                        // extension of 71 becomes 929..1300. A left-directed one becomes
                        // 1000..1371 and keeps its right-to-left direction.
                        if(leadingExtension > 0 && intervals.size() > 0) {
                            SequenceAnnotationInterval firstInterval = intervals.get(0);

                            if (firstInterval.getDirection().isDirectedRight()) {
                                firstInterval = new SequenceAnnotationInterval(
                                        firstInterval.getMinimumIndex() - leadingExtension,
                                        firstInterval.getMaximumIndex());
                            } else {
                                firstInterval = new SequenceAnnotationInterval(
                                        firstInterval.getMinimumIndex(),
                                        firstInterval.getMaximumIndex() + leadingExtension,
                                        SequenceAnnotationInterval.Direction.rightToLeft);
                            }

                            intervals.set(0, firstInterval);
                        }

                        // Example: a left-directed last interval 500..800 with a trailing
                        // extension of 75 becomes 425..800. A right-directed one becomes 500..875.
                        if(trailingExtension > 0 && intervals.size() > 0) {
                            SequenceAnnotationInterval lastInterval = intervals.get(intervals.size() - 1);

                            if (lastInterval.getDirection().isDirectedRight()) {
                                lastInterval = new SequenceAnnotationInterval(
                                        lastInterval.getMinimumIndex(),
                                        lastInterval.getMaximumIndex() + trailingExtension);
                            } else {
                                lastInterval = new SequenceAnnotationInterval(
                                        lastInterval.getMinimumIndex() - trailingExtension,
                                        lastInterval.getMaximumIndex(),
                                        SequenceAnnotationInterval.Direction.rightToLeft);
                            }

                            intervals.set(intervals.size() - 1, lastInterval);
                        }

                        extractionOptions.setIntervals(intervals);

                        // The cast depends on the earlier request that extraction always produce a
                        // DefaultSequenceDocument.
                        DefaultSequenceDocument extracted = (DefaultSequenceDocument)SequenceExtractionUtilities.extract(seq, extractionOptions);

                        List<SequenceAnnotation> newAnno = new ArrayList<>();

                        // Drops every carried-over annotation except the one matching the source
                        // segment by both type and name, and any CDS annotations.
                        for(SequenceAnnotation extractedAnno : SequenceUtilities.getSequenceAndTrackAnnotations((extracted))) {
                            if((extractedAnno.getType().equals(anno.getType()) && extractedAnno.getName().equals(anno.getName())) || "CDS".equals(extractedAnno.getType())) {
                                newAnno.add(extractedAnno);
                            }
                        }

                        extracted.setAnnotations(newAnno);

                        // Uses an empty listener because progress is already reported once per
                        // source sequence.
                        builder.addSequence(extracted, ProgressListener.EMPTY);
                    }
                }
            }
        }

        // An empty builder means no sequence held a qualifying, fully contained segment, so the
        // operation fails rather than returning an empty list.
        if(builder.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("No valid sequences found. Try selecting an annotated human genome from genbank.");
        }

        DefaultSequenceListDocument result = builder.toSequenceListDocument(ProgressListener.EMPTY);

        result.setName("VDJ gene segments");

        return DocumentUtilities.createAnnotatedPluginDocuments(result);
    }

    // True when every interval of the annotation is untruncated and lies within the sequence
    private static boolean isFullyContained(SequenceAnnotation sequenceAnnotation, int sequenceLength) {
        for(SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
            if(interval.isTruncatedAtMaximumIndex() || interval.isTruncatedAtMinimumIndex()) {
                return false;
            }
            // Indices are 1-based, so valid positions run from 1 to sequenceLength. On a 100-base
            // sequence, an interval ending at 101 is rejected.
            if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequenceLength) {
                return false;
            }
        }

        return true;
    }
}
