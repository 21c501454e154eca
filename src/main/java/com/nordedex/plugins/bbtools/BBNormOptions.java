package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Options for running BBNorm: error correction and/or normalization, plus memory and thread
 * settings that are turned into command line arguments by buildCommand.
 */
public class BBNormOptions extends AbstractBBOptions {

    public static final String forumUrl = "http://seqanswers.com/forums/showthread.php?t=49763";

    public static final String scriptName = "bbnorm.sh";

    private final OptionValue aggressiveValue = new OptionValue("aggressively", "Aggressively");
    private final OptionValue defaultSettingsValue = new OptionValue("defaultSettings", "Default settings");

    private final OptionValue conservativeValue = new OptionValue("conservatively", "Conservatively");
    private final OptionValue uncorrectableValue = new OptionValue("uncorrectable", "Uncorrectable");
    private final OptionValue allValue = new OptionValue("all", "All");

    private final Options.BooleanOption errorCorrectionOption;
    private Options.ComboBoxOption<OptionValue> sensitivityOption;
    private Options.BooleanOption markErrorsOption;
    private Options.ComboBoxOption<OptionValue> maskTypeOption;
    private final Options.BooleanOption normalizeOption;
    private Options.IntegerOption targetLevelOption;
    private Options.IntegerOption minimumDepthOption;
    private Options.IntegerOption threadsOption;

    public BBNormOptions(DocumentOperationInput input) throws DocumentOperationException {
        super("BBNorm", input);

        addCitationLabel("Error correction and read normalization version " + BBToolsRunner.getBbmapFolderName(),  forumUrl);
        errorCorrectionOption = addBooleanOption("errorCorrection", "Error correction", true);
        addErrorCorrectionOptions();
        normalizeOption = addBooleanOption("normalize", "Normalization", true);
        addNormalizationOptions();
        addDataLossWarning();
        addMemoryOptionWithLabel(1000, "<html><font color='gray'><i>(Results may vary depending on how much memory is allocated)</i></font></html>");
        addThreadsOptions("<html><font color='gray'><i>(Results may vary depending on how many threads are used)</i></font></html>");

        addCustomOptions(getHelpText(), null);
    }

    private void addThreadsOptions(String label) {
        beginAlignHorizontally();
        // The default is at least 2 even on a single-processor machine, and the field accepts 2 to
        // 10000.
        threadsOption = addIntegerOption("threads", "Number of threads:", Math.max(2, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()), 2, 10000);
        threadsOption.setDescription("<html>The number of simultaneous threads to run. The default value is the number of processors on this machine.<br>" +
                "We recommend leaving this at its default value unless trying to reproduce identical results to those produced on another machine.</html>");
        threadsOption.setAdvanced(true);
        threadsOption.setSpanningComponent(true);
        threadsOption.setPreferredWidth(130);
        // The label sits on the same row as the threads field and is advanced too, so both show or
        // hide together.
        Options.Option<?, ?> dupLabel = addLabel(label);
        dupLabel.setAdvanced(true);
        dupLabel.setFillHorizontalSpace(true);
        endAlignHorizontally();
    }

    private void addErrorCorrectionOptions() {
        Options errorCorrectionChildOptions = new Options(this.getClass());
        errorCorrectionChildOptions.beginAlignHorizontally(null, false);
        // The combo starts on the middle value; only the other two add an argument in
        // buildCommand.
        sensitivityOption = errorCorrectionChildOptions.addComboBoxOption("errorMethod", "Sensitivity:", Arrays.asList(conservativeValue, defaultSettingsValue, aggressiveValue), defaultSettingsValue);
        errorCorrectionChildOptions.addLabel(" ").setFillHorizontalSpace(true);
        errorCorrectionChildOptions.endAlignHorizontally();

        errorCorrectionChildOptions.beginAlignHorizontally(null, false);
        markErrorsOption = errorCorrectionChildOptions.addBooleanOption("markErrors", "Mark", true);
        maskTypeOption = errorCorrectionChildOptions.addComboBoxOption("maskType", "", Arrays.asList(uncorrectableValue, allValue), uncorrectableValue);
        errorCorrectionChildOptions.addLabel("errors by leaving nucleotide unchanged and assigning low quality");
        errorCorrectionChildOptions.addLabel(" ").setFillHorizontalSpace(true);
        errorCorrectionChildOptions.endAlignHorizontally();
        // The mask type combo is enabled only while "Mark" is ticked.
        markErrorsOption.addDependent(maskTypeOption, true);

        // The child options are stored under "errorCorrection", the same name as the parent
        // checkbox.
        addChildOptions("errorCorrection", "", "", errorCorrectionChildOptions);

        // The child options are enabled only while the error correction checkbox is ticked.
        errorCorrectionOption.addChildOptionsDependent(errorCorrectionChildOptions, true, true);
    }

    private void addNormalizationOptions() {
        Options normalizeChildOptions = new Options(this.getClass());
        // The same text is used for the checkbox and the target field.
        final String longDescription = "Target normalization depth. NOTE: This is kmer depth, not read depth.";
        normalizeOption.setDescription(longDescription);
        normalizeChildOptions.beginAlignHorizontally(null, false);
        // The target depth must be at least 1; the default is 40.
        targetLevelOption = normalizeChildOptions.addIntegerOption("targetLevel", "Target Coverage Level:", 40, 1, 999999);
        targetLevelOption.setPreferredWidthForNumberOfDigits(6);
        targetLevelOption.setDescription(longDescription);
        normalizeChildOptions.addLabel(" ").setFillHorizontalSpace(true);
        normalizeChildOptions.endAlignHorizontally();

        normalizeChildOptions.beginAlignHorizontally(null, false);
        // Unlike the target, the minimum depth may be 0.
        minimumDepthOption = normalizeChildOptions.addIntegerOption("minimumDepth", "Minimum Depth:", 6, 0, 999999);
        minimumDepthOption.setPreferredWidthForNumberOfDigits(6);
        minimumDepthOption.setDescription("<html>Kmers with depth below this number will not be included when calculating the depth of a read.<br><br>" +
                "Min depth 0 and min depth 1 should be equivalent if no kmers are discarded,  but by default, kmers<br>" +
                "are discarded if they have low quality and are thus unlikely to be correct, so potentially a low-quality<br>" +
                "read (or a read with lots of Ns so there are not enough valid kmers) will get an apparent depth of 0.</html>");
        normalizeChildOptions.addLabel(" ").setFillHorizontalSpace(true);
        normalizeChildOptions.endAlignHorizontally();

        addChildOptions("normalization", "", "", normalizeChildOptions);
        // The child options are enabled only while the normalization checkbox is ticked.
        normalizeOption.addChildOptionsDependent(normalizeChildOptions, true, true);
    }

    @Override
    public List<String> buildCommand(File outputDir) throws DocumentOperationException {
        List<String> cmdAndArgs = buildCommandLine("jgi.KmerNormalize");

        // The error correction arguments are added only when that option is ticked. Sensitivity
        // and marking settings are ignored otherwise.
        if((Boolean)errorCorrectionOption.getValue()) {
            cmdAndArgs.add("ecc=t");
            cmdAndArgs.add("prefilter");
            // Marking only uncorrectable errors adds no argument. Only "All" (meo=t) and turning
            // marking off (mue=f) change the command.
            if((Boolean)markErrorsOption.getValue()) {
                if(maskTypeOption.getValue().equals(allValue)) {
                    cmdAndArgs.add("meo=t");
                }
            } else {
                cmdAndArgs.add("mue=f");
            }
            OptionValue sensitivity = (OptionValue)sensitivityOption.getValue();
            // "Default settings" adds neither aec nor cec.
            if(sensitivity.equals(aggressiveValue)) {
                cmdAndArgs.add("aec=t");
            } else if(sensitivity.equals(conservativeValue)) {
                cmdAndArgs.add("cec=t");
            }

        }

        // Without normalization, keepall=t is passed instead of target and mindepth.
        if((Boolean) normalizeOption.getValue()) {
            cmdAndArgs.add("target=" + targetLevelOption.getValue());
            cmdAndArgs.add("mindepth=" + minimumDepthOption.getValue());
        } else {
            cmdAndArgs.add("keepall=t");
        }
        // The thread count is always passed, whichever steps are enabled.
        cmdAndArgs.add("threads=" + threadsOption.getValue());
        return cmdAndArgs;
    }

    @Override
    public String verifyOptionsAreValid() {
        // This is reported only when there are no other validation errors, so those errors take
        // precedence over this one.
        if(!(Boolean)normalizeOption.getValue() && !(Boolean)errorCorrectionOption.getValue() && super.verifyOptionsAreValid() == null) {
            return "You must select either error correction or normalization or this operation won't do anything";
        }

        return null;
    }
    
    /**
     * Returns text to append to a description, or an empty string when neither step is ticked.
     */
    public String getDescriptionSuffix() {
        if((Boolean)normalizeOption.getValue() && (Boolean)errorCorrectionOption.getValue()) {
            return " (normalized & error corrected)";
        } else if((Boolean)normalizeOption.getValue()) {
            return " (normalized)";
        } else if((Boolean)errorCorrectionOption.getValue()) {
            return " (error corrected)";
        }
        return "";
    }

    private String getHelpText() {
        return "BBNorm\n\n" + loadHelpText(scriptName);
    }

    /**
     * The setters let callers change these options without going through the dialog.
     */
    public void setErrorCorrection(boolean errorCorrection) {
        errorCorrectionOption.setValue(errorCorrection);
    }

    public void setNormalize(boolean shouldNormalize) {
        normalizeOption.setValue(shouldNormalize);
    }

    public void setMaskTypeToAll() {
        maskTypeOption.setValue(allValue);
    }
}
