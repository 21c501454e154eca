/*
 * Holds the user's consensus settings as an Options panel. It offers a threshold combo with five
 * percentage choices and a quality-weighted "Highest Quality" choice, gap-handling switches and
 * trim to reference. It also has optional remove-gaps and name-suffix settings and a hidden
 * single-character base setting. The varargs constructor inspects the input documents to decide
 * whether the quality choice is enabled and which suffix to pass to the Options super constructor.
 * The getters turn choices into the values ConsensusParameters reads, such as a support fraction
 * and a gap policy. A change listener keeps "Ignore gaps" disabled while "Highest Quality" is
 * selected.
 */
package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

public final class ConsensusOptions extends Options {
    private final ComboBoxOption<ThresholdOptionValue> consensusThresholdPercentOption;
    private final BooleanOption ignoreGapsOption;
    private final BooleanOption ignoreEndGapsOption;
    private final BooleanOption removeGaps;
    private final BooleanOption trimToReference;
    private final StringOption callWhenGapInBestStates;
    private final BooleanOption appendTextToNameOfConsensus;
    private final StringOption textToAppendToNameOfConsensus;
    private static final String HIGHEST_QUALITY_LABEL = "Highest Quality";
    public static final String REMOVE_GAPS_KEY = "removeGaps";
    /**
     * setConsensusThresholdPercent indexes this array by percent/25, so entries 0 to 4 must stay
     * in the order 0, 25, 50, 75, 100.
     */
    private final ThresholdOptionValue[] thresholdValues;
    public static final String CHROMATOGRAM_CONTIG_SUFFIX = "_contig";

    public enum GapPolicy {
        ignore,
        asCanonicalState,
        asAmbiguity
    }

    /**
     * The option code is the percent, prefixed with "weighted_" for quality weighting. So 50 gives
     * code "50" with label "50% - Strict", and the quality choice gives "weighted_60".
     */
    private static class ThresholdOptionValue extends OptionValue {
        private final int thresholdPercent;
        private final boolean isWeightedByQuality;

        private ThresholdOptionValue(int thresholdPercent, String label, boolean isWeightedByQuality, boolean enabled, String description) {
            super((isWeightedByQuality ? "weighted_" : "") + thresholdPercent, label, description, enabled);
            this.thresholdPercent = thresholdPercent;
            this.isWeightedByQuality = isWeightedByQuality;
        }

        private ThresholdOptionValue(int thresholdPercent, String description) {
            this(thresholdPercent, thresholdPercent + "%", false, true, description);
        }

        private ThresholdOptionValue(int thresholdPercent, String label, String description) {
            this(thresholdPercent, thresholdPercent + "% - " + label, false, true, description);
        }

        boolean isWeightedByQuality() {
            return isWeightedByQuality;
        }

        int getThresholdPercent() {
            return thresholdPercent;
        }
    }

    /**
     * Returns true only if every document is an alignment whose non-reference rows are all graph
     * sequences. The reference row itself may be a plain sequence. With no documents the loop
     * never runs and the result is true.
     */
    private static boolean isAlignmentOfGraphs(AnnotatedPluginDocument ... docs) {
        for(AnnotatedPluginDocument doc : docs) {
            PluginDocument d = doc.getDocumentOrNull();
            if(!(d instanceof SequenceAlignmentDocument)) {
                return false;
            }
            SequenceAlignmentDocument sad = (SequenceAlignmentDocument)d;
            int reference = sad.getContigReferenceSequenceIndex();
            for (int i = 0; i < sad.getNumberOfSequences(); i++) {
                if(i != reference) {
                    if(!(sad.getSequence(i) instanceof NucleotideGraphSequenceDocument)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * This public constructor is the only path that shows the remove-gaps and name-suffix options.
     * With no documents, the quality choice is enabled, because the graph test passes vacuously.
     * The suffix is still "", because the contig test fails on empty input.
     */
    public ConsensusOptions(AnnotatedPluginDocument ... docs) {
        this(isAlignmentOfGraphs(docs), getSuffix(docs), isAllContigs(docs), true, true);
    }

    /**
     * The chromatogram suffix is used only when every document is a contig alignment made of graph
     * sequences.
     */
    private static String getSuffix(AnnotatedPluginDocument[] docs) {
        if(isAllContigs(docs) && isAlignmentOfGraphs(docs)) {
            return CHROMATOGRAM_CONTIG_SUFFIX;
        }
        return "";
    }

    private static boolean isAllContigs(AnnotatedPluginDocument[] docs) {
        // Unlike isAlignmentOfGraphs, an empty array yields false here.
        if(docs.length == 0) {
            return false;
        }
        for(AnnotatedPluginDocument doc : docs) {
            PluginDocument d = doc.getDocumentOrNull();
            if(!(d instanceof SequenceAlignmentDocument) || !((SequenceAlignmentDocument) d).isContig()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This constructor always hides remove-gaps and the name-suffix options, so their fields are
     * null.
     */
    public ConsensusOptions(boolean isTracesContigs, String suffix,boolean isAllContigs, boolean showTrimToReference) {
        this(isTracesContigs, suffix, isAllContigs, false, showTrimToReference);
    }

    private ConsensusOptions(boolean isTracesContigs, String suffix,boolean isAllContigs, boolean showRemoveGaps, boolean showTrimToReference) {
        super(ConsensusOptions.class, suffix);
        // "Highest Quality" carries 60%, so getMinimumSupport reports 0.6 for it. It is selectable
        // only when the documents are trace contigs.
        final ThresholdOptionValue highestQualityOption = new ThresholdOptionValue(60, HIGHEST_QUALITY_LABEL,  true, isTracesContigs, "Use chromatogram quality to call the best base");

        thresholdValues = new ThresholdOptionValue[] {
            new ThresholdOptionValue(0, "Majority", "Most common bases (Fewest ambiguities)"),
            new ThresholdOptionValue(25, "Bases matching at least 25% of the sequences"),
            new ThresholdOptionValue(50, "Strict", "Bases matching at least 50% of the sequences"),
            new ThresholdOptionValue(75, "Bases matching at least 75% of the sequences"),
            new ThresholdOptionValue(100, "Identical", "Bases matching all sequences (Most ambiguities)"),
            highestQualityOption
        };
        // The default is Majority (0%). For chromatogram contigs it is the last entry, which the
        // assert checks is "Highest Quality" when assertions are enabled.
        ThresholdOptionValue defaultValue = thresholdValues[0];
        if(suffix.equals(CHROMATOGRAM_CONTIG_SUFFIX)) {
            defaultValue = thresholdValues[thresholdValues.length - 1];
            assert defaultValue.getLabel().equals(HIGHEST_QUALITY_LABEL) : "Consensus options have been changed. Default value must be updated";
        }
        consensusThresholdPercentOption = addComboBoxOption("thresholdPercent", "Threshold:", thresholdValues, defaultValue);
        consensusThresholdPercentOption.setDisabledValue(thresholdValues[0]);

        ignoreGapsOption = addBooleanOption("noConsensusGaps", "Ignore gaps", false);
        ignoreGapsOption.setDescription("When selected, gaps in a column are treated as if that row didn't exist. Otherwise, gaps count the same way as N for DNA or X for amino acids.");
        ignoreGapsOption.setDisabledValue(false);

        // This re-evaluates "Ignore gaps" on every threshold change. Calling it once immediately
        // makes the initial enabled state match the default value.
        SimpleListener l = new SimpleListener() {
            public void objectChanged() {
                ignoreGapsOption.setEnabled(!consensusThresholdPercentOption.getValue().equals(highestQualityOption));
            }
        };
        consensusThresholdPercentOption.addChangeListener(l);
        l.objectChanged();

        ignoreEndGapsOption = addBooleanOption("noConsensusEndGaps", "Ignore end gaps", false);
        ignoreEndGapsOption.setDescription("When selected, gaps in a column at either end of each sequence are treated as if that row didn't exist. Otherwise, gaps are treated as specified by the ignore gaps option");
        ignoreEndGapsOption.setDisabledValue(false);
        ignoreGapsOption.addDependent(ignoreEndGapsOption, false);

        // For all-contig input, end gaps are always ignored and the switch is hidden, so the user
        // cannot turn it off.
        if(isAllContigs) {
            ignoreEndGapsOption.setVisible(false);
            ignoreEndGapsOption.setValue(true);
        }

        trimToReference = addBooleanOption("trimToReference", "Trim to reference sequence", false);
        trimToReference.setDescription("If selected, the consensus sequence will not extend past the reference sequence in the contig");
        trimToReference.setDisabledValue(false);
        // When hidden, trimming is forced off, so isTrimToReference returns false.
        if(!showTrimToReference) {
            trimToReference.setVisible(false);
            trimToReference.setValue(false);
        }

        // When these options are not shown, the three fields stay null. isRemoveGaps,
        // setRemoveGaps and getTextToAppendToGeneratedConsensusName check for that.
        if(showRemoveGaps) {
            removeGaps = addBooleanOption(REMOVE_GAPS_KEY, "Remove gaps from consensus", true);
            removeGaps.setDescription("Remove gaps from the generated consensus sequence");
            removeGaps.setAdvanced(true);

            beginAlignHorizontally(null, false);
            appendTextToNameOfConsensus = addBooleanOption("appendText", "Append text to name of alignment", true);
            appendTextToNameOfConsensus.setAdvanced(true);
            textToAppendToNameOfConsensus = addStringOption("textToAppend", "", "consensus sequence");
            textToAppendToNameOfConsensus.setAdvanced(true);
            appendTextToNameOfConsensus.addDependent(textToAppendToNameOfConsensus, true);
            endAlignHorizontally();
        } else {
            removeGaps = null;
            appendTextToNameOfConsensus = null;
            textToAppendToNameOfConsensus = null;
        }

        // The empty default means no base is set, and getBaseToCallWhenGapInBestStates then
        // returns null.
        callWhenGapInBestStates = addStringOption("callWhenGapInBestStates", "Base to call when gap in best states", "");
        callWhenGapInBestStates.setValue(""); // Setting default value
        callWhenGapInBestStates.setVisible(false);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Only length is checked: the empty string and any single character are accepted.
        if(((String)callWhenGapInBestStates.getValue()).length() > 1) {
            return "Base to call when gap in best states must be one character long.";
        }
        return null;
    }

    public String getTextToAppendToGeneratedConsensusName() {
        // The result begins with a space, so appending it to a name gives for example "Contig 1
        // consensus sequence".
        if (appendTextToNameOfConsensus != null && appendTextToNameOfConsensus.getValue()) {
            return " " + textToAppendToNameOfConsensus.getValue();
        }
        return "";
    }

    public int getConsensusThresholdPercent() {
        return consensusThresholdPercentOption.getValue().getThresholdPercent();
    }

    public boolean isConsensusWeightedByQuality() {
        return consensusThresholdPercentOption.getValue().isWeightedByQuality();
    }

    /**
     * Converts percent to a fraction, for example 75 becomes 0.75 and 0 (Majority) becomes 0.0.
     */
    public double getMinimumSupport() {
        return getConsensusThresholdPercent() * 0.01;
    }

    public boolean isIgnoreGaps() {
        return ignoreGapsOption.getValue();
    }

    public boolean isIgnoreEndGaps() {
        return ignoreEndGapsOption.getValue();
    }

    public boolean isTrimToReference() {
        return trimToReference.getValue();
    }

    public void setIgnoreEndGaps(boolean ignore) {
        ignoreEndGapsOption.setValue(ignore);
    }

    public void setIgnoreGaps(boolean ignore) {
        ignoreGapsOption.setValue(ignore);
    }

    /**
     * The value maps straight to an array index, 50 to index 2 ("Strict") and 100 to index 4.
     * Other multiples of 25 reach the following entry or throw ArrayIndexOutOfBoundsException.
     */
    public void setConsensusThresholdPercent(int percent) {
        if(percent % 25 != 0) {
            throw new IllegalArgumentException("Expected multiple of 25%, got " + percent + "%");
        }
        consensusThresholdPercentOption.setValue(thresholdValues[percent/25]);
    }

    public GapPolicy getConsensusGapPolicy() {
        // Only ignore or asCanonicalState is returned, never asAmbiguity.
        return isIgnoreGaps() ? GapPolicy.ignore : GapPolicy.asCanonicalState;
    }

    public boolean isRemoveGaps() {
        return removeGaps != null && removeGaps.getValue();
    }

    /**
     * Sets whether gaps are removed from the consensus; does nothing when the option is hidden.
     */
    public void setRemoveGaps(boolean remove) {
        if (removeGaps != null) {
            removeGaps.setValue(remove);
        }
    }

    /**
     * Returns the first character of the hidden setting, or null when it is empty.
     */
    public Character getBaseToCallWhenGapInBestStates() {
        String baseToCall = callWhenGapInBestStates.getValue();
        if(baseToCall.length() == 0) {
            return null;
        }
        return baseToCall.charAt(0);
    }
}
