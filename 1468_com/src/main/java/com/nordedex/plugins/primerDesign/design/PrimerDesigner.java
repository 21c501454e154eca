/*
 * Picks how to design primers from the user's options and also serves as the helper that designs
 * call back into. runDesign builds either a consensus design on the first input document or a
 * design over several sequences, then returns that design's results. ConsensusDesignRun calls
 * applyOptions to wrap each run for existing-primer or sequencing settings. It calls flagDimerTm
 * to list primers whose dimer melting temperatures exceed the limit, and checkPrimers to show the
 * summary. The options and the maximum primer count are fixed at construction.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.AlignmentOptions;
import com.nordedex.plugins.primerDesign.DesignForSequencingOptions;
import com.nordedex.plugins.primerDesign.DesignOnAlignmentOptions;
import com.nordedex.plugins.primerDesign.DesignOptions;
import com.nordedex.plugins.primerDesign.DesignWithExistingOptions;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.PrimerDialogs;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.ExistingPrimersInvalidException;
import com.nordedex.plugins.primerDesign.design.designrun.PrimerDesignRun;
import com.nordedex.plugins.primerDesign.design.designrun.Primer3InputProvider;
import com.nordedex.plugins.primerDesign.design.designrun.SequencingDesignRun;
import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.primer3io.ExplainSummary;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.TagType;
import com.nordedex.utilities.QualifierKeys;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class PrimerDesigner {
    private final DesignOptions options;
    private final int maxPrimers;


    public PrimerDesigner(DesignOptions options){
        this.options = options;
        // Read once from the output options, so later option changes do not alter it.
        maxPrimers = options.getOutputOptions().getMaxPrimers();
    }

    public DesignOptions getOptions() {
        return options;
    }

    public int getMaxPrimers() {
        return maxPrimers;
    }

    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> runDesign(AnnotatedPluginDocument[] inputDocuments,
                                                                                 SequenceAnnotationGenerator.SelectionRange range,
                                                                                 ProgressListener progress,
                                                                                 List<String> warnings) throws DocumentOperationException {
        AbstractDesign design;
        // Options that are not for alignments always lead to a several-sequence design with the
        // last flag false.
        if (!(options instanceof DesignOnAlignmentOptions)) {
            design = new SeveralSequencesDesign(this, inputDocuments, range, false);
        } else {
            AlignmentOptions.DesignOnWhat designOnWhat = ((DesignOnAlignmentOptions) options).isUnsetLength().getDesignOnWhat();
            // Only the consensus choice takes its own path; the other choices share
            // SeveralSequencesDesign, with the flag true only for EverySequence.
            boolean consensus = designOnWhat == AlignmentOptions.DesignOnWhat.Consensus;
            if (consensus) {
                // A consensus design uses only the first input document.
                AnnotatedPluginDocument document = inputDocuments[0];
                design = new ConsensusDesignRun(this, document, range);
            } else {
                design = new SeveralSequencesDesign(this, inputDocuments, range, designOnWhat == AlignmentOptions.DesignOnWhat.EverySequence);
            }

        }
        return design.generateResults(progress, warnings);
    }



    /**
     * Returns the run unchanged unless the design-specific options are for existing primers or for
     * sequencing, in which case it is wrapped for that mode, existing primers being checked first.
     */
    Primer3InputProvider applyOptions(PrimerDesignRun run) throws DocumentOperationException, ExistingPrimersInvalidException {
        Primer3InputProvider prepared = run;
        Options designSpecificOptions = options.getDesignWithExistingOptions();
        if (designSpecificOptions instanceof DesignWithExistingOptions) {
            prepared = ExistingPrimersDesignRun.create(run, (DesignWithExistingOptions) designSpecificOptions);
        } else if (designSpecificOptions  instanceof DesignForSequencingOptions) {
            prepared = SequencingDesignRun.create(run,(DesignForSequencingOptions) designSpecificOptions);
        }
        return prepared;
    }

    /**
     * Reads the primer tags for this primer number and oligo type and maps their interval back
     * through the transform; gives null when the output has no such tags.
     */
    static Interval findOligoInterval(Primer3Output output, Transform transform, int primerNumber, OligoType type) {
        List tags = output.getTags(OutputTag.PRIMER, primerNumber, type.getTypeMarker());
        Interval interval = null;
        if (tags != null) {
                interval = transform.unmapInterval(TagType.toInterval(tags, type));
            }
        return interval;
    }


    protected void checkPrimers(boolean showResult, boolean hasMultipleSequences,
                              ExplainSummary problems) throws DocumentOperationException {

        PrimerDialogs.showDesignResult(showResult, hasMultipleSequences, problems);
    }

    /**
     * Uses the options passed in, not the field, and returns early on null options or no
     * annotations; otherwise each annotation is checked for self, self-end, pair and pair-end
     * dimer Tm.
     */
    protected void flagDimerTm(DesignOptions options, List<SequenceAnnotation> newAnnotations) {
        if(options == null || newAnnotations == null || newAnnotations.isEmpty()) {
            return;
        }

        List<String> messages = new ArrayList<String>();
        // Insertion-ordered set, so an annotation breaching several limits is listed once, in
        // first-seen order, while each breach still gets its own message.
        Set<SequenceAnnotation> friends = new LinkedHashSet<SequenceAnnotation>();
        double maxDimerTm = options.getCharacteristicsOptions().getMaxDimerTm();

        for (SequenceAnnotation annotation : newAnnotations) {
            addDimerWarning(messages, friends, annotation,
                    maxDimerTm, QualifierKeys.SELF_DIMER_TM);
            addDimerWarning(messages, friends, annotation,
                    maxDimerTm, QualifierKeys.SELF_END_DIMER_TM);
            addDimerWarning(messages, friends, annotation,
                    maxDimerTm, QualifierKeys.PAIR_DIMER_TM);
            addDimerWarning(messages, friends, annotation,
                    maxDimerTm, QualifierKeys.PAIR_END_DIMER_TM);
        }
        // Called even when nothing breached the limit, in which case both collections are empty.
        PrimerDialogs.showBreachedLimitsDialog(friends, messages);
    }

    private void addDimerWarning(List<String> messages, Set<SequenceAnnotation> friends,
                                 SequenceAnnotation annotation, double maxDimerTm, String key) {
        Double dimerTm = parseTm(annotation.getQualifierValue(key));
        // Only values strictly above the limit count; with a limit of 40, a qualifier of 42.5 adds
        // a message and 40 does not, and missing or unreadable values are skipped.
        if(dimerTm != null && dimerTm > maxDimerTm) {
            String message = "<strong>" + annotation.getName() +
                    "</strong>: " + key + " of: " + dimerTm + ", but Max Dimer Tm limit was: " + maxDimerTm;
            messages.add(message);
            friends.add(annotation);
        }
    }

    /**
     * Gives null for null, empty or non-numeric text instead of throwing, so such qualifiers never
     * raise a warning.
     */
    private Double parseTm(String numberPossiblyInAString) {
        Double result = null;
        if(numberPossiblyInAString != null && !numberPossiblyInAString.isEmpty()) {
            try {
                result = Double.parseDouble(numberPossiblyInAString);
            } catch (NumberFormatException nfe) {
                result = null;
            }
        }
        return result;
    }
}
