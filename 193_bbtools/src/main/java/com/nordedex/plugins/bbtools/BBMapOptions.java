/*
 * Works out the settings for running the BBMap read mapper and turns them into its command-line
 * arguments. The constructor builds the option controls and then hooks one listener to option
 * changes, to location changes and to changes in the shared input properties. That listener
 * rewrites an HTML label with a memory estimate and warnings, and resizes the enclosing dialog
 * when the label's height changes. getCommandLineArguments reads the chosen values and adds
 * defaults for long-read mode only where the user's custom arguments do not already set them. The
 * long-read flag also sets the maximum read length used both in the warning and in the arguments.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.virion.jam.util.SimpleListener;

/**
 * Options for the mapping operation
 */
public class BBMapOptions extends AbstractBBOptions{
    
    /**
     * Script name handed to getScriptPath to locate the executable that is run.
     */
    public static final String scriptName = "bbmap.sh";

    /**
     * Describes the references and reads being mapped; the memory estimate, the read-length
     * warnings and the maxlen argument all read from it, and its changes retrigger the memory
     * label.
     */
    private final AssemblerInput.Properties inputProperties;
    /**
     * Longest read handled before splitting when long-read mode is off; used for the warning and
     * the maxlen argument.
     */
    private static final int maxShortReadLength = 600;
    /**
     * Longest read handled before splitting when pacBioOption is on.
     */
    private static final int maxPacBioReadLength = 6000;
    //sensitivity options
    private final Options.OptionValue lowSensitivity = new Options.OptionValue("low", "Low Sensitivity / Fast", "Bad for RNA-seq");
    /**
     * The names of these four values are never passed to the tool; getCommandLineArguments matches
     * the selected value against them and adds vslow, slow or fast, or nothing for normal.
     */
    private final Options.OptionValue normalSensitivity = new Options.OptionValue("normal", "Normal Sensitivity");
    private final Options.OptionValue highSensitivity = new Options.OptionValue("high", "High Sensitivity / Slow");
    private final Options.OptionValue highestSensitivity = new Options.OptionValue("highest", "Highest Sensitivity / Slowest");

    private final Options.ComboBoxOption<Options.OptionValue> sensitivityOption;

    private final Options.IntegerOption maximumIndelSizeOption;
    private final Options.IntegerOption kmerLengthOption;

    /**
     * The name of whichever of these four values is selected is passed directly as
     * ambiguous=<name>.
     */
    public static final Options.OptionValue firstBestMatch = new Options.OptionValue("best", "First Best", "The read will be mapped to the first best location");
    public static final Options.OptionValue randomMatch = new Options.OptionValue("random", "Randomly", "The read will be mapped to a random one of the best locations");
    public static final Options.OptionValue allMatches = new Options.OptionValue("all", "To all", "The read will be mapped to all of the best locations (this will distort consensus and variant calling)");
    public static final Options.OptionValue noMatch = new Options.OptionValue("toss", "To none", "The read will not be mapped");

    private final Options.ComboBoxOption<Options.OptionValue> multipleBestMatchesOption;

    /**
     * Shows only derived text, so restoring defaults is turned off for it; the value is recomputed
     * by the change listener instead.
     */
    private final Options.LabelOption memoryLabelOption;
    private final Options.BooleanOption useModuloOption;
    private final Options.BooleanOption pacBioOption;

    /**
     * Each labelled control is placed in its own horizontal group. The memory label is filled in
     * once before the listener is registered, so it shows an estimate before any change happens.
     */
    public BBMapOptions (OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException {
        super("BBMap", locationOptions);

        this.inputProperties = inputProperties;

        beginAlignHorizontally(null, false);
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity:", Arrays.asList(highestSensitivity, highSensitivity, normalSensitivity, lowSensitivity), normalSensitivity);
        sensitivityOption.setDescription("<html>If this is set to something other than Normal, then this changes default settings for a<br>number of other advanced settings as documented by BBMap's fast, slow and vslow settings</html>");
        endAlignHorizontally();

        addToolDescription("aligner for DNA/RNAseq version "+BBToolsUtilities.getVersion(), "http://seqanswers.com/forums/showthread.php?t=41057");

        // Created with empty text; the real text is set further down, after kmerLengthOption and
        // useModuloOption exist, because getMemoryDescription reads both.
        memoryLabelOption = addLabel("", true, true);
        memoryLabelOption.setRestoreDefaultApplies(false);

        beginAlignHorizontally(null, false);
        multipleBestMatchesOption = addComboBoxOption("multipleBestMatches", "Map multiple best matches:",
                Arrays.asList(firstBestMatch, randomMatch, allMatches, noMatch), randomMatch
        );
        multipleBestMatchesOption.setDescription("<html>Set behavior on ambiguously-mapped reads (with multiple top-scoring mapping locations)</html>");
        multipleBestMatchesOption.setAdvanced(true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Default 13 and range 8 to 15; this value is the exponent of 4 in the index-size part of
        // the memory estimate, so each step multiplies that part by four.
        kmerLengthOption = addIntegerOption("kmer", "Kmer length:", 13, 8, 15);
        kmerLengthOption.setPreferredWidthForNumberOfDigits(6);
        kmerLengthOption.setDescription("Kmer length of index.  Lower is slower, more sensitive, and uses slightly less RAM.  Range is 8 to 15");
        kmerLengthOption.setAdvanced(true);
        maximumIndelSizeOption = addIntegerOption("maximumIndelSize", "Maximum Indel Size:", 16000, 0, 9999999);
        maximumIndelSizeOption.setDescription("Don't look for indels longer than this. Lower is faster. Set to >=100k for RNAseq with long introns like mammals.");
        maximumIndelSizeOption.setAdvanced(true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        useModuloOption = addBooleanOption("usemodulo", "Reduce memory usage and sensitivity", false);
        useModuloOption.setAdvanced(true);
        useModuloOption.setDescription("Throw away ~80% of kmers based on remainder modulo a number (reduces RAM by 50% and sensitivity slightly).");
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        pacBioOption = addBooleanOption("pacBio", "PacBio mode (long read support)", false);
        pacBioOption.setAdvanced(true);
        pacBioOption.setDescription("Runs BBMapPacBio instead of BBMap which supports reads up to 6000 bp. This also uses mutation penalties better suited to PacBio data.");
        endAlignHorizontally();

        addResourceOptions(0);

        addCommandLineOptions(getExecutablePath(), "in the assembly report");

        // One listener serves three sources: option changes, location changes and input-property
        // changes.
        final SimpleListener memoryListener = new SimpleListener(){
            @Override
            public void objectChanged() {
                // The label component may not exist yet; without it there is nothing to measure
                // and only the value is updated.
                JLabel label = memoryLabelOption.hasComponentBeenCreated() ? (JLabel)memoryLabelOption.getComponent() : null;
                int oldHeight = label != null ? (int)label.getPreferredSize().getHeight() : 0;
                memoryLabelOption.setValue(getMemoryDescription());
                if(label != null) {
                    int newHeight = (int)label.getPreferredSize().getHeight();
                    // Example: if the label grows from 32 to 48 pixels tall, the dialog is made 16
                    // pixels taller; a negative difference shrinks it.
                    int difference = newHeight - oldHeight;

                    // grow or shrink the enclosing dialog so the changed label still fits
                    if (difference != 0) {
                        Dialog dialog = findDialog(label);
                        if (dialog != null){
                            dialog.setSize(dialog.getWidth(), dialog.getHeight() + difference);
                        }
                    }
                }
            }
        };
        memoryLabelOption.setValue(getMemoryDescription());
        addChangeListener(memoryListener);

        // locationOptions may be null, and then there is no location listener.
        if(locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                @Override
                public void locationChanged(GeneiousService newLocation) {
                    memoryListener.objectChanged();
                }
            });
        }

        inputProperties.addChangeListener(memoryListener);
    }

    /**
     * Walks up the parent chain and returns the first Dialog found, or null when the component
     * sits in no dialog.
     */
    private static Dialog findDialog(Component component) {
        Component parent = component.getParent();
        while(parent != null && !(parent instanceof Dialog)) {
            parent = parent.getParent();
        }
        return (Dialog)parent;
    }

    /**
     * The estimate adds a map part and an index part. Example: 10 references of 1,000,000 bp total
     * give (10*300+1,000,000)*19/3 = 6,352,333; k=13 gives 12*4^13*ceil(1e6/2e9) = 805,306,368;
     * the sum divided by 1,000,000 is 811, plus 200 makes 1,011 MB. The modulo option halves only
     * the map part.
     */
    private String getMemoryDescription() {
        long memoryMap = inputProperties.getNumberOfReferenceSequences() * 300L + inputProperties.getReferenceSequencesLength();
        memoryMap *= 19;
        memoryMap /= 3;
        if((Boolean)useModuloOption.getValue()) {
            memoryMap /= 2;
        }
        // The ceiling counts started blocks of 2e9 bases, so the index part is 0 when the
        // reference length is 0 and doubles once the length exceeds 2e9.
        long intArray = (long)(12 * Math.pow(4, (Integer)kmerLengthOption.getValue())) * (long)Math.ceil(inputProperties.getReferenceSequencesLength() / 2e9);
        long requiredMemoryMb = (memoryMap + intArray) / 1000000 + 200;
        String memoryDescription = StringUtilities.commaFormat(requiredMemoryMb) + " MB";
        String color = "gray";

        // The comparison with available memory, and the red colour and advice, appear only when
        // the available memory is known.
        if(!isAvailableMemoryUnknown()) {
            long availableMb = getAvailableMemoryMb();
            memoryDescription += " of " + StringUtilities.commaFormat(availableMb) + " MB";
            if (availableMb < requiredMemoryMb) {
                color = "red";
                memoryDescription += "<br>(" + getReductionAdvice() + ")";
            }
        }
        memoryDescription = "<font color='" + color + "'>Approximate Memory Required:" + memoryDescription + "</font>";

        // Warns when the longest input read is over the active limit; the hint to turn on
        // long-read mode is left out when it is already on.
        if(inputProperties.getMaximumSequenceLength() > getMaxReadLength()) {
            memoryDescription += "<br><font color='red'>Warning: BBMap will split reads longer than " +
                    StringUtilities.commaFormat(getMaxReadLength()) + " bp into smaller reads" +
                    (((Boolean) pacBioOption.getValue()) ? "" : ".<br>Try turning on the PacBio setting under <i>More Options</i>.") +
                    "</font>";
        }

        // Added only when some read is 0 bp and the input has paired reads.
        if(inputProperties.getMinimumSequenceLength() == 0 && inputProperties.getNumberOfPairedSequences() > 0) {
            memoryDescription += "<br><font color='red'>Warning: Mates of reads which are 0 bp will not be mapped</font>";
        }

        return "<html><center>" + memoryDescription + "</center></html>";
    }

    /**
     * Builds advice from the current labels, trimming a trailing colon. With the labels above and
     * modulo off it reads: Try reducing 'Kmer length' or turning on 'Reduce memory usage and
     * sensitivity' under 'More Options'. With modulo already on, the second suggestion is left
     * out.
     */
    public String getReductionAdvice() {
        String kmerOptionName = kmerLengthOption.getLabel();
        if(kmerOptionName.endsWith(":")) {
            kmerOptionName = kmerOptionName.substring(0, kmerOptionName.length() - 1);
        }
        String advice = "Try reducing '" + kmerOptionName + "'";
        if(!(Boolean)useModuloOption.getValue()) {
            advice += " or turning on '" + useModuloOption.getLabel() + "'";
        }
        advice += " under 'More Options'";
        return advice;
    }

    protected String getExecutablePath() {
        return getScriptPath(scriptName);
    }

    /**
     * Any custom argument with this prefix counts as a match, so minratio=0.5 in the custom
     * arguments stops the default minratio from being added.
     */
    private boolean hasArgumentStartingWith(String prefix) {
        for (String argument : getCustomArguments()) {
            if(argument.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> getCommandLineArguments(File unused) throws DocumentOperationException {
        boolean isPacBio = (Boolean)pacBioOption.getValue();
        List<String> list = getBaseArguments("align2.BBMap" + (isPacBio ? "PacBio" : ""));
        list.add("maxindel=" + maximumIndelSizeOption.getValue());
        list.add("ambiguous=" + multipleBestMatchesOption.getValue().getName());
        list.add("k=" + kmerLengthOption.getValue());
        list.add("saa=f");

        // Example: with the longest read at 700 bp and long-read mode off, maxlen=600 is added;
        // with the longest at 500 bp and the mode off, no maxlen is passed.
        if(inputProperties.getMaximumSequenceLength() > maxShortReadLength || isPacBio) {
            list.add("maxlen=" + getMaxReadLength());
        }
        // These defaults are added only in long-read mode, and each is skipped when the user has
        // given that setting in the custom arguments.
        if(isPacBio) {
            if(!hasArgumentStartingWith("minratio")) {
                list.add("minratio=0.40");
            }
            if(!hasArgumentStartingWith("minscaf")) {
                list.add("minscaf=100");
            }
            if(!hasArgumentStartingWith("startpad")) {
                list.add("startpad=10000");
            }
            if(!hasArgumentStartingWith("stoppad")) {
                list.add("stoppad=10000");
            }
            if(!hasArgumentStartingWith("midpad")) {
                list.add("midpad=6000");
            }
        }
        Options.OptionValue sensitivity = sensitivityOption.getValue();
        if(sensitivity.equals(highestSensitivity)) {
            list.add("vslow=t");
        }else if(sensitivity.equals(highSensitivity)) {
            list.add("slow=t");
        }else if(sensitivity.equals(lowSensitivity)) {
            list.add("fast=t");
        }
        return list;
    }

    private int getMaxReadLength() {
        return ((Boolean)pacBioOption.getValue()) ? maxPacBioReadLength : maxShortReadLength;
    }
}
