/*
 * Defines the option panel and command-line arguments for the sketch tool: a per-sequence
 * classification toggle, an editable server choice and a maximum result count. buildCommand starts
 * from the base class's buildCommandLine and appends address, records and, in per-sequence mode,
 * mode=sequence; BBSketch adds the in and out arguments afterwards. The constructor takes a null
 * input when building general options.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

public class BBSketchOptions extends AbstractBBOptions {
    /**
     * Link target for the program name in the header label.
     */
    public static final String forumUrl = "http://seqanswers.com/forums/showthread.php?t=74019";

    /**
     * Shared with BBSketch's too-many-sequences warning so the dialog quotes the same wording as
     * the checkbox.
     */
    public static final String classifyIndependentlyLabel = "Classify each sequence independently";

    /**
     * Script whose help text is loaded into the custom options section.
     */
    public static final String scriptName = "sendsketch.sh";

    private final EditableComboBoxOption serverOption;
    private final Options.IntegerOption maxResultsOption;
    private final Options.BooleanOption classifyIndependentlyOption;


    public BBSketchOptions(DocumentOperationInput input) throws DocumentOperationException {
        super("BBTools Sketch", input);
        addLabel("<html><center>Sequence classification using <i><a href=\"" + forumUrl + "\">" + getProgramName() +
                "</a></i> version " + BBToolsRunner.getBbmapFolderName() + " by Alex Example&nbsp;</center></html>", true, true);
        beginAlignHorizontally();
        classifyIndependentlyOption = addBooleanOption("classifyIndependently", classifyIndependentlyLabel, false);
        classifyIndependentlyOption.setDescription("For each sequence in a list, these are classified independently instead of all being considered as part of the same genome");
        endAlignHorizontally();
        beginAlignHorizontally();
        addLabel(" ").setFillHorizontalSpace(true);
        // Defaults to nt and offers nt, refseq and silva. Any typed text is passed unchanged as
        // the address argument.
        serverOption = addEditableComboBoxOption("server", "Server:", "nt", "nt", "refseq", "silva");
        serverOption.setDescription("The address of the server to query. This be a fully qualified address (e.g. https://nt-sketch.jgi-psf.org/sketch) or one of the abbreviations");
        addHelpButtonOption(getProgramName() + " Server", "<html>The address of the server to query.<br><br>" +
                "This be a fully qualified address (e.g. https://nt-sketch.jgi-psf.org/sketch) or one of the abbreviations<br><br>" +
                "A hash of your data will be sent to this server.</html>");
        addLabel(" ").setFillHorizontalSpace(true);
        endAlignHorizontally();
        beginAlignHorizontally();
        // Defaults to 20 and is limited to 1 through 100000.
        maxResultsOption = addIntegerOption("records", "Maximum Results:", 20, 1, 100000);
        maxResultsOption.setDescription("Report at most this many best-matching records");
        maxResultsOption.setPreferredWidthForNumberOfDigits(5);
        maxResultsOption.setDisabledValue(1);
        endAlignHorizontally();
        // The max-results field is enabled only while the per-sequence toggle is false. When
        // disabled it takes its disabled value of 1, so per-sequence runs send records=1.
        classifyIndependentlyOption.addDependent(maxResultsOption, false);

        addCustomOptions(getHelpText(), null);
    }

    @Override
    protected boolean requiresNucleotideSequences() {
        return false;
    }

    @Override
    public List<String> buildCommand(File outputDir) throws DocumentOperationException {
        List<String> cmd = buildCommandLine("sketch.SendSketch");
        cmd.add("address=" + serverOption.getValue());
        cmd.add("records=" + maxResultsOption.getValue());
        if(isClassifyIndependently()) {
            cmd.add("mode=sequence");
        }
        return cmd;
    }

    public boolean isClassifyIndependently() {
        // Unboxes the option's Boolean value into the primitive result.
        return (Boolean) classifyIndependentlyOption.getValue();
    }

    private String getHelpText() {
        // Prefixes a title to the help text that the base class loads for the script.
        return "BBTools Sketch\n\n" + loadHelpText(scriptName);
    }
}
