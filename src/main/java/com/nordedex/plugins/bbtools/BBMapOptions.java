/*
 * Builds the option panel for the read mapper and turns its settings into a command line. The
 * constructor lays out sensitivity, ambiguity, kmer, indel, memory-reduction and long-read
 * controls. It then wires one listener to option changes, location changes and input-property
 * changes, so a live memory-estimate label is rewritten and the surrounding dialog is resized to
 * fit it. getMemoryDescription derives the estimate from the reference size, kmer length and
 * modulo setting, and adds warnings about read length and zero-length mates. buildCommand maps
 * each chosen value to an argument, adding extra defaults in pacBio mode unless custom arguments
 * already set them.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.virion.jam.util.SimpleListener;

public class BBMapOptions extends AbstractBBOptions {

    public static final String SCRIPT_NAME = "bbmap.sh";
    /**
     * Reference and read statistics feed both the memory estimate and the read-length check in
     * buildCommand, and their change events also trigger a label refresh.
     */
    private final AssemblerInput.Properties inputProperties;
    /**
     * Longest read each mode accepts; getMaxReadLength picks one, which is sent as maxlen and
     * quoted in the read-splitting warning.
     */
    private static final int MAX_SHORT_READ_LENGTH = 600;
    private static final int MAX_PACBIO_READ_LENGTH = 6000;
    /**
     * Sensitivity names are never sent as arguments: buildCommand compares the chosen value by
     * equality and adds one flag for each non-normal choice.
     */
    private final OptionValue FAST_SENSITIVITY = new OptionValue("low", "Low Sensitivity / Fast", "Bad for RNA-seq");
    private final OptionValue NORMAL_SENSITIVITY = new OptionValue("normal", "Normal Sensitivity");
    private final OptionValue HIGH_SENSITIVITY = new OptionValue("high", "High Sensitivity / Slow");
    private final OptionValue HIGHEST_SENSITIVITY = new OptionValue("highest", "Highest Sensitivity / Slowest");
    private final ComboBoxOption<OptionValue> sensitivityOption;
    private final IntegerOption maxIndelSizeOption;
    private final IntegerOption kmerLengthOption;
    /**
     * The name of the chosen ambiguity value is sent verbatim as the ambiguous= argument.
     */
    public static final OptionValue FIRST_BEST = new OptionValue("best", "First Best", "The read will be mapped to the first best location");
    public static final OptionValue RANDOM_BEST = new OptionValue("random", "Randomly", "The read will be mapped to a random one of the best locations");
    public static final OptionValue ALL_BEST = new OptionValue("all", "To all", "The read will be mapped to all of the best locations (this will distort consensus and variant calling)");
    public static final OptionValue NONE_BEST = new OptionValue("toss", "To none", "The read will not be mapped");
    private final ComboBoxOption<OptionValue> multipleBestMatchesOption;
    /**
     * Holds the computed estimate and warnings, so its text is regenerated rather than chosen by
     * the user.
     */
    private final LabelOption memoryLabel;
    private final BooleanOption moduloOption;
    private final BooleanOption pacBioOption;

    public BBMapOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException {
        super("BBMap", locationOptions);
        this.inputProperties = inputProperties;
        beginAlignHorizontally(null, false);
        // Listed from most to least sensitive, with normal as the default.
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity:",
                Arrays.asList(HIGHEST_SENSITIVITY, HIGH_SENSITIVITY, NORMAL_SENSITIVITY, FAST_SENSITIVITY), NORMAL_SENSITIVITY);
                sensitivityOption.setDescription("<html>If this is set to something other than Normal, then this changes default settings for a" +
                        "<br>number of other advanced settings as documented by BBMap's fast, slow and vslow settings</html>");
        endAlignHorizontally();

        addCitationLabel("aligner for DNA/RNAseq version " + BBToolsRunner.getBbmapFolderName(), "http://seqanswers.com/forums/showthread.php?t=41057");

        memoryLabel = addLabel("", true, true);
        // Excluded from restore-defaults because its value is computed, not a setting.
        memoryLabel.setRestoreDefaultApplies(false);

        beginAlignHorizontally(null, false);
        multipleBestMatchesOption = addComboBoxOption("multipleBestMatches", "Map multiple best matches:",
                Arrays.asList(FIRST_BEST, RANDOM_BEST, ALL_BEST, NONE_BEST), RANDOM_BEST);
        multipleBestMatchesOption.setDescription("<html>Set behavior on ambiguously-mapped reads (with multiple top-scoring mapping locations)</html>");
        multipleBestMatchesOption.setAdvanced(true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Default 13, bounded 8 to 15; the index term of the estimate grows by a factor of 4^k, so
        // each extra step roughly quadruples it.
        kmerLengthOption = addIntegerOption("kmer", "Kmer length:", 13, 8, 15);
        kmerLengthOption.setPreferredWidthForNumberOfDigits(6);
        kmerLengthOption.setDescription("Kmer length of index.  Lower is slower, more sensitive, and uses slightly less RAM.  Range is 8 to 15");
        kmerLengthOption.setAdvanced(true);
        maxIndelSizeOption = addIntegerOption("maximumIndelSize", "Maximum Indel Size:", 16000, 0, 9999999);
        maxIndelSizeOption.setDescription("Don't look for indels longer than this. Lower is faster. Set to >=100k for RNAseq with long introns like mammals.");
        maxIndelSizeOption.setAdvanced(true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // When on, getMemoryDescription halves the linear part of the estimate.
        moduloOption = addBooleanOption("usemodulo", "Reduce memory usage and sensitivity", false);
        moduloOption.setAdvanced(true);
        moduloOption.setDescription("Throw away ~80% of kmers based on remainder modulo a number (reduces RAM by 50% and sensitivity slightly).");
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Switches the main class, raises the read-length limit from 600 to 6000, and makes
        // buildCommand add extra default arguments.
        pacBioOption = addBooleanOption("pacBio", "PacBio mode (long read support)", false);
        pacBioOption.setAdvanced(true);
        pacBioOption.setDescription("Runs BBMapPacBio instead of BBMap which supports reads up to " + MAX_PACBIO_READ_LENGTH +
                " bp. This also uses mutation penalties better suited to PacBio data.");
        endAlignHorizontally();

        addMemoryOption(0);

        addCustomOptions(getScriptName(), "in the assembly report");

        // Keeps the dialog fitted to the label: it records the label's preferred height, replaces
        // the text, then grows or shrinks the enclosing dialog by the change in height.
        final SimpleListener sizeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // The label component may not exist yet; in that case only the value is set and
                // nothing is resized.
                JLabel component = memoryLabel.hasComponentBeenCreated() ? (JLabel)memoryLabel.getComponent() : null;
                int initialHeight = component != null ? (int)component.getPreferredSize().getHeight() : 0;
                memoryLabel.setValue(getMemoryDescription());
                if(component != null) {
                    int difference = (int)component.getPreferredSize().getHeight() - initialHeight;
                    if(difference != 0) {
                        // Example: the preferred height goes from 40 to 56 px, so the difference
                        // is 16 and the dialog grows by 16 px; when the label sits in no Dialog,
                        // nothing is resized.
                        Dialog dialog = findDialog(component);
                        if(dialog != null) {
                            dialog.setSize(dialog.getWidth(), dialog.getHeight()+difference);
                        }
                    }
                }
            }
        };
        // Sets the initial text directly, before any listener is registered.
        memoryLabel.setValue(getMemoryDescription());
        addChangeListener(sizeListener);
        // Location options may be null. The server-or-local choice decides whether the JVM maximum
        // is shown, so the label must refresh when the location changes.
        if(locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                @Override
                public void locationChanged(GeneiousService newLocation) {
                    ((SimpleListener)sizeListener).objectChanged();
                }
            });
        }
        // Refreshes the label whenever the input statistics announce a change.
        inputProperties.addChangeListener(sizeListener);
    }

    /**
     * Walks up the parent chain to the first Dialog and returns null when the component is not
     * inside one.
     */
    private static Dialog findDialog(Component descendant) {
        Component ancestor = descendant.getParent();
        while(ancestor != null && !(ancestor instanceof Dialog)) {
            ancestor = ancestor.getParent();
        }
        return (Dialog)ancestor;
    }

    private String getMemoryDescription() {
        // Allows 300 per reference sequence plus one per base, times 19/3 bytes. Example: one
        // sequence of 1,000,000 bases gives (300 + 1,000,000) * 19 / 3 = 6,335,233 bytes.
        // Multiplying before dividing keeps the integer truncation under one byte.
        final long memoryLinear = (inputProperties.getNumberOfReferenceSequences() * 300L + inputProperties.getReferenceSequencesLength()) * 19 / 3;

        // Kmer index memory, multiplied by the number of 2 billion base blocks in the reference
        final long memoryQuadratic = (long) ((long) (Math.pow(4.0, (Integer)kmerLengthOption.getValue()) * 12) * Math.ceil(inputProperties.getReferenceSequencesLength() / 2E9));

        // Modulo halves only the linear part; the kmer index term is left untouched.
        long requiredMemory = (Boolean) moduloOption.getValue() ? memoryLinear / 2 : memoryLinear;
        // Converts bytes to decimal MB with truncation, then adds a fixed 200. Continuing the
        // example with k = 13 and a reference under 2 billion bases: 4^13 * 12 = 805,306,368, the
        // total is 811,641,601 bytes, and the result is 811 + 200 = 1,011 MB. A reference length
        // of 0 makes the ceil factor 0 and drops the index term.
        requiredMemory = (requiredMemory + memoryQuadratic) / 1000000 + 200;

        String memoryText = StringUtilities.commaFormat(requiredMemory) + " MB";

        String colour = "gray";
        // The comparison with the JVM maximum, and the red colour with a suggestion when memory is
        // short, apply only to non-server locations; server estimates stay gray.
        if(!isServerLocation()) {
            long maxMemory = getMemoryFromJvmArgs();
            memoryText = memoryText + " of " + StringUtilities.commaFormat(maxMemory) + " MB";
            if(maxMemory < requiredMemory) {
                colour = "red";
                memoryText += "<br>(" + getMemorySuggestion() + ")";
            }
        }

        memoryText = "<font color='" + colour +"'>Approximate Memory Required:" + memoryText + "</font>";

        // Warns when the longest input read exceeds the current mode's limit. The hint to enable
        // pacBio mode is left out when that mode is already on.
        if(inputProperties.getMaximumSequenceLength() > getMaxReadLength()) {
            memoryText += "<br><font color='red'>Warning: BBMap will split reads longer than " +
                    StringUtilities.commaFormat(getMaxReadLength()) + " bp into smaller reads" +
                    ((Boolean)pacBioOption.getValue() ? "" : ".<br>Try turning on the PacBio setting under <i>More Options</i>.") + "</font>";
        }

        // Warns only when some read is 0 bp and the input also contains paired sequences.
        if(inputProperties.getMinimumSequenceLength() == 0 && inputProperties.getNumberOfPairedSequences() > 0) {
            memoryText += "<br><font color='red'>Warning: Mates of reads which are 0 bp will not be mapped</font>";
        }

        return "<html><center>" + memoryText + "</center></html>";
    }

    /**
     * Builds the hint from the option labels themselves, stripping a trailing colon so "Kmer
     * length:" becomes "Kmer length". The modulo suggestion is omitted when that option is already
     * on.
     */
    public String getMemorySuggestion() {
        String kmerLabel = kmerLengthOption.getLabel();
        if(kmerLabel.endsWith(":")) {
            kmerLabel = kmerLabel.substring(0, kmerLabel.length() - 1);
        }
        String memorySuggestion = "Try reducing '" + kmerLabel + "'";
        if(!(Boolean)moduloOption.getValue()) {
            memorySuggestion += " or turning on '" + moduloOption.getLabel() + "'";
        }
        memorySuggestion += " under 'More Options'";
        return memorySuggestion;
    }

    /**
     * Despite its name, returns the help text loaded for bbmap.sh, which the constructor passes to
     * addCustomOptions.
     */
    protected String getScriptName() {
        return loadHelpText(SCRIPT_NAME);
    }

    /**
     * Tests the custom arguments by prefix, so a custom "minratio=0.5" suppresses the default
     * minratio. Any argument that merely begins with the prefix also matches.
     */
    private boolean hasArgumentWithPrefix(String prefix) {
        for (String option : getCustomArguments()) {
            if(option.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the shared command for the chosen main class, then appends fixed and derived
     * arguments, with the sensitivity flag last.
     */
    @Override
    public List<String> buildCommand(File outputDir) throws DocumentOperationException {
        boolean pacBio = (Boolean)pacBioOption.getValue();
        // pacBio mode runs align2.BBMapPacBio instead of align2.BBMap.
        List<String> command = buildCommandLine("align2.BBMap" + (pacBio ? "PacBio" : ""));
        command.add("maxindel=" + maxIndelSizeOption.getValue());
        command.add("ambiguous=" + ((OptionValue) multipleBestMatchesOption.getValue()).getName());
        command.add("k=" + kmerLengthOption.getValue());
        command.add("saa=f");
        // maxlen is sent as 6000 whenever pacBio mode is on. Otherwise it is sent as 600, and only
        // when some input read is longer than 600.
        if(inputProperties.getMaximumSequenceLength() > MAX_SHORT_READ_LENGTH || pacBio) {
            command.add("maxlen=" + getMaxReadLength());
        }
        // Each pacBio default is added only if no custom argument already sets it.
        if(pacBio) {
            if(!hasArgumentWithPrefix("minratio")) {
                command.add("minratio=0.40");
            }
            if(!hasArgumentWithPrefix("minscaf")) {
                command.add("minscaf=100");
            }
            if(!hasArgumentWithPrefix("startpad")) {
                command.add("startpad=10000");
            }
            if(!hasArgumentWithPrefix("stoppad")) {
                command.add("stoppad=10000");
            }
            if(!hasArgumentWithPrefix("midpad")) {
                command.add("midpad=6000");
            }
        }
        // Normal sensitivity adds no flag, leaving the tool's own defaults.
        OptionValue sensitivity = (OptionValue) sensitivityOption.getValue();
        if(sensitivity.equals(HIGHEST_SENSITIVITY)) {
            command.add("vslow=t");
        }
        else if(sensitivity.equals(HIGH_SENSITIVITY)) {
            command.add("slow=t");
        }
        else if(sensitivity.equals(FAST_SENSITIVITY)) {
            command.add("fast=t");
        }
        return command;
    }

    private int getMaxReadLength() {
        return (Boolean)pacBioOption.getValue() ? MAX_PACBIO_READ_LENGTH : MAX_SHORT_READ_LENGTH;
    }
}
