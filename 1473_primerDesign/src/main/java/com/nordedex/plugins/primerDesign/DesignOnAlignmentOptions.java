/*
 * Options for designing primers on an alignment by first collapsing it to a consensus sequence
 * through the Generate_Consensus operation. The constructor fetches that operation's options for
 * the document, then adds an identity combo, a minimum-coverage integer and an end-gaps checkbox
 * whose enabled state follows the combo. generateConsensus writes the chosen threshold and gap
 * settings into the held consensus options and runs the operation. When coverage is above one, it
 * then masks low-coverage columns with N through filterByCoverage. createPanel puts a degeneracy
 * row from Primer3Options above the standard option controls.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class DesignOnAlignmentOptions extends Options {
    private ComboBoxOption<OptionValue> matchCombo;
    private IntegerOption coverageOption;
    private BooleanOption ignoreEndGapsOption;

    /**
     * The names "100", "75" and "50" are passed unchanged as thresholdPercent values in
     * generateConsensus, so each must be a value that the consensus option accepts.
     */
    private OptionValue identity100Value = new OptionValue("100", "regions with 100% identity");
    private OptionValue identity75Value = new OptionValue("75", "regions with at least 75% identity");
    private OptionValue identity50Value = new OptionValue("50", "regions with at least 50% identity");

    /**
     * Choosing this value maps to "weighted_60" in generateConsensus and disables the end-gaps
     * checkbox.
     */
    private OptionValue qualityValue = new OptionValue("quality", "the highest quality consensus");

    /**
     * Shared by the constructor and every generateConsensus call. Each call overwrites the four
     * settings it uses before running the operation.
     */
    private final ConsensusOptions consensusOptions;
    private Primer3Options primer3Options;

    DesignOnAlignmentOptions(AnnotatedPluginDocument document, int numberOfSequences, Primer3Options primer3Options) throws DocumentOperationException {
        super(PrimerAnnotationGenerator.class);
        this.primer3Options = primer3Options;

        consensusOptions = (ConsensusOptions) getConsensusOperation().getOptions(new AnnotatedPluginDocument[]{document});
        consensusOptions.b(false);

        List<OptionValue> identities = new ArrayList<OptionValue>();
        identities.add(identity100Value);
        identities.add(identity75Value);
        identities.add(identity50Value);
        // Quality is offered only when the consensus threshold option lists an enabled
        // "weighted_60" value, which is the string generateConsensus later sets for it.
        ComboBoxOption thresholdOption = (ComboBoxOption)consensusOptions.getOption("thresholdPercent");
        boolean has60 = false;
        //noinspection unchecked
        for(OptionValue option : (List<OptionValue>)thresholdOption.getPossibleOptionValues()) {
            if(option.isEnabled() && option.getName().equals("weighted_60")) {
                has60 = true;
            }
        }

        if(has60) {
            identities.add(qualityValue);
        }

        beginAlignHorizontally(null, false);
        // Defaults to the 75% identity value.
        matchCombo = addComboBoxOption("numSeqsToMatch", "Design primers to match ", identities, identity75Value);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Defaults to 1 within the range 1 to numberOfSequences. A value of 1 skips coverage
        // filtering entirely.
        coverageOption = addIntegerOption("numSeqs", "Only design on regions with a coverage of at least", 1, 1, numberOfSequences);
        addLabel(" sequences");
        endAlignHorizontally();
        
        ignoreEndGapsOption = addBooleanOption("ignoreEndGaps", "Allow design over end gaps", true);
        ignoreEndGapsOption.setDescription(getEndGapsDescription(true));
        // Works together with the listener below, which disables this option whenever quality is
        // selected.
        ignoreEndGapsOption.setDisabledValue(true);

        SimpleListener simpleListener = new SimpleListener() {
            // The running flag drops reentrant calls: if the setEnabled call triggers another
            // change event mid-update, the nested call returns at once.
            AtomicBoolean running = new AtomicBoolean(false);

            public void objectChanged() {
                if (running.getAndSet(true)) {
                    return;
                }
                boolean qualityIsSelected = matchCombo.getValue() == qualityValue;
                ignoreEndGapsOption.setEnabled(!qualityIsSelected);
                running.set(false);
            }
        };
        matchCombo.addChangeListener(simpleListener);
        // Run once so the checkbox's enabled state matches the default selection of 75%, which
        // leaves it enabled.
        simpleListener.objectChanged();
    }

    /**
     * Passing true leaves out the word "end". The constructor passes true, so the text reads
     * "Ignores gaps".
     */
    private String getEndGapsDescription(boolean ignoreEndOrAllGaps) {
        return "<html>Ignores " + (ignoreEndOrAllGaps ? "" : "end ") + "gaps when designing primers. It this is turned on, use the coverage option above to<br>" +
                "set the number of sequences that must cover a position before a primer will match.</html>";
    }

    AnnotatedPluginDocument generateConsensus(AnnotatedPluginDocument doc) throws DocumentOperationException {
        DocumentOperation consensusPlugin = getConsensusOperation();
        // For example, selecting the 75% value sends "75", while quality sends "weighted_60".
        String percentThreshold = (matchCombo.getValue() == qualityValue) ? "weighted_60" : matchCombo.getValue().getName();
        // Each setting is written and then read back. A false return or a value that differs
        // aborts with a RuntimeException instead of running the consensus with other settings.
        if(!consensusOptions.setStringValue("thresholdPercent", percentThreshold)) {
            throw new RuntimeException("thresholdPercent option not set!");
        }
        if(!consensusOptions.getValueAsString("thresholdPercent").equals(percentThreshold)) {
            throw new RuntimeException("thresholdPercent option not set!");
        }

        if(!consensusOptions.setValue("noConsensusEndGaps", ignoreEndGapsOption.getValue())) {
            throw new RuntimeException("noConsensusEndGaps option not set!");
        }
        if(consensusOptions.getValue("noConsensusEndGaps") != ignoreEndGapsOption.getValue()) {
            throw new RuntimeException("noConsensusEndGaps option not set!");
        }

        // Gaps are called "?" and removeGaps stays false, so consensus positions stay aligned with
        // alignment columns. filterByCoverage indexes both with the same i.
        if(!consensusOptions.setValue("callWhenGapInBestStates", "?")) {
            throw new RuntimeException("callWhenGapInBestStates option not set!");
        }
        if(!consensusOptions.getValue("callWhenGapInBestStates").equals("?")) {
            throw new RuntimeException("callWhenGapInBestStates option not set!");
        }

        if(!consensusOptions.setValue("removeGaps", false)) {
            throw new RuntimeException("removeGaps option not set!");
        }
        if((Boolean) consensusOptions.getValue("removeGaps")) {
            throw new RuntimeException("removeGaps option not set!");
        }


        // Runs with an empty progress listener. A null result is passed back to the caller as
        // null.
        List<AnnotatedPluginDocument> consensusResult = consensusPlugin.performOperation(ProgressListener.EMPTY, consensusOptions, new AnnotatedPluginDocument[]{doc});
        if(consensusResult == null) {
            return null;
        }

        // Only the first result document is used. With a coverage of 1 or less it is returned
        // unchanged.
        AnnotatedPluginDocument consensus = consensusResult.get(0);
        if(coverageOption.getValue() <= 1) {
            return consensus;
        }

        PluginDocument doc2 = consensus.getDocumentOrNull();
        if(doc2 == null) {
            throw new DocumentOperationException("Could not load consensus sequence");
        }
        if(!(doc2 instanceof NucleotideSequenceDocument)) {
            throw new IllegalStateException("Consensus operation produced a non nucleotide sequence from a nucleotide alignment");
        }
        // The alignment is loaded again here because filterByCoverage needs each member sequence
        // to count coverage.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocumentOrNull();
        if(alignment == null) {
            throw new DocumentOperationException("Could not load alignment document");
        }

        CharSequence chars = filterByCoverage(((NucleotideSequenceDocument) doc2).getCharSequence(), alignment, coverageOption.getValue());

        // Wraps the masked characters in a new nucleotide document that keeps the consensus name.
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(doc2.getName(), chars));
    }

    /**
     * Looked up by id on each call. If the operation is missing, the message points to the
     * preferences menu for the current platform.
     */
    private static DocumentOperation getConsensusOperation() throws DocumentOperationException {
        DocumentOperation consensusPlugin = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensusPlugin == null) {
            throw new DocumentOperationException(
                    "Primer design cannot be performed currently because the Generate consensus sequence plugin is not installed.\n\n" +
                    "Please check you plugin preferences by selecting " + (SystemUtilities.isMac() ? "Geneious -> Preferences." : "Tools -> Preferences."));
        }
        return consensusPlugin;
    }

    /**
     * For each consensus position i, counts the sequences whose character is not '-' and that are
     * not inside a trimmed annotation there. For example, with minCoverage 3 and a column where
     * two of four sequences have '-', the count is 2 and the position becomes 'N'. It throws only
     * if every position is masked. Each sequence must be at least as long as the consensus.
     */
    static CharSequence filterByCoverage(CharSequence consensusCharSequence, SequenceAlignmentDocument alignment, int minCoverage) throws DocumentOperationException {
        char[] chars = new char[consensusCharSequence.length()];

        @SuppressWarnings({"unchecked"})
        List<SequenceDocument> sequences = alignment.getSequences();
        boolean foundPrimerRegion = false;
        for(int i = 0; i < chars.length; i ++) {
            int count = 0;
            for(SequenceDocument sequence : sequences) {
                if(sequence.getCharSequence().charAt(i) != '-' && !isTrimmedAt(i, sequence)) {
                    count ++;
                }
            }
            // positions covered by too few sequences are masked out
            if(count < minCoverage) {
                chars[i] = 'N';
            } else {
                chars[i] = consensusCharSequence.charAt(i);
                foundPrimerRegion = true;
            }
        }
        if(!foundPrimerRegion) {
            throw new DocumentOperationException("There are no regions that consist of " + minCoverage + " sequences");
        }
        return new String(chars);
    }

    /**
     * Annotation intervals are 1-based, so the 0-based column i is tested as i + 1. Only
     * annotations of type "trimmed" count.
     */
    private static boolean isTrimmedAt(int i, SequenceDocument sequence) {
        //noinspection unchecked
        List<SequenceAnnotation> annotations = (List<SequenceAnnotation>)sequence.getSequenceAnnotations();
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getType().equals("trimmed")) {
                //noinspection unchecked
                for(SequenceAnnotationInterval interval : (List<SequenceAnnotationInterval>)annotation.getIntervals()) {
                    if(interval.contains(i + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(false, true);
        optionsPanel.addDividerWithLabel("Alignment Specific Options");
        OptionsPanel alignmentPanel = new OptionsPanel(false, true);
        primer3Options.addDegeneracyRow(alignmentPanel, true);
        optionsPanel.addComponent(alignmentPanel, true);
        optionsPanel.addComponent(super.createPanel(), true);
        return optionsPanel;
    }
}
