/*
 * Configures the sliding-window dotplot that is run as the dotmatcher program. The constructor
 * registers a score-matrix choice, a window size and a score threshold on the inherited options
 * object, then calls loadPreferences once all three exist. The matrix list depends on whether the
 * documents are nucleotide or protein, and the window-size range comes from the sequence lengths.
 * getExtraArguments later reads the three chosen values back and turns them into command-line flag
 * and value pairs for the external program.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

public class DotmatcherOptions extends AbstractEmbossDotplot {
    private static final String windowSizeKey = "windowSize";
    private static final String thresholdKey = "threshold";

    private static final String matrixFileKey = "matrixFile";

    public DotmatcherOptions(DotplotDocuments sequenceDocuments) {
        super(sequenceDocuments);

        // isNucleotide looks only at the first document in the original input order. The
        // nucleotide list offers two matrices and defaults to the first, EDNAFULL.
        if(sequenceDocuments.isNucleotide()) {
            Options.OptionValue[] matrixOptions = new Options.OptionValue[]{
                    new Options.OptionValue("EDNAFULL", "Probabilistic", "Weighted ambiguous matches"),
                    new Options.OptionValue("EDNAMAT", "Exact", "No ambiguous matches")
            };
            options.addComboBoxOption(matrixFileKey, "Score Matrix:", matrixOptions, matrixOptions[0])
                    .setDescription(
                    "<html>The probablistic matrix gives partial points for matches against ambiguous bases " +
                    "(eg A & R),<br>based on the probability of that match actually occuring (50% in the above example).<br>" +
                    "The exact matrix only gives points for an exact match (A & A, R & R etc).</html>"
            );
        } else {
            Options.OptionValue[] matrixOptions = new Options.OptionValue[]{
                    new Options.OptionValue("EBLOSUM30", "BLOSUM30"),
                    new Options.OptionValue("EBLOSUM40", "BLOSUM40"),
                    new Options.OptionValue("EBLOSUM50", "BLOSUM50"),
                    new Options.OptionValue("EBLOSUM62", "BLOSUM62"),
                    new Options.OptionValue("EBLOSUM70", "BLOSUM70"),
                    new Options.OptionValue("EBLOSUM80", "BLOSUM80"),
                    new Options.OptionValue("EBLOSUM90", "BLOSUM90"),

                    new Options.OptionValue("EPAM10", "PAM10"),
                    new Options.OptionValue("EPAM50", "PAM50"),
                    new Options.OptionValue("EPAM100", "PAM100"),
                    new Options.OptionValue("EPAM150", "PAM150"),
                    new Options.OptionValue("EPAM200", "PAM200"),
                    new Options.OptionValue("EPAM250", "PAM250"),
                    new Options.OptionValue("EPAM300", "PAM300"),
                    new Options.OptionValue("EPAM350", "PAM350"),
                    new Options.OptionValue("EPAM400", "PAM400"),
                    new Options.OptionValue("EPAM450", "PAM450"),
                    new Options.OptionValue("EPAM500", "PAM500")
            };
            // matrixOptions[3] is EBLOSUM62, the default for protein input.
            options.addComboBoxOption(matrixFileKey, "Score Matrix:", matrixOptions, matrixOptions[3])
                    .setDescription("The standard protein scoring matrices");
        }

        // The largest allowed window is the shorter sequence length, capped at 100 and never below
        // the minimum of 3; the default is 10 when that fits. Example: lengths 50 and 400 give
        // minSequenceLength 50, max 50 and default 10. Lengths 2 and 400 give minSequenceLength 2,
        // max 3 and default 3, so the range stays valid even for very short or empty sequences.
        int minSequenceLength = Math.min(
                Math.min(sequenceDocuments.getFirstCharSequence().length(), sequenceDocuments.getSecondCharSequence().length()),
                100
        );
        int min = 3;
        int max = Math.max(min, minSequenceLength);
        options.addIntegerOption(windowSizeKey, "Window Size:", Math.min(10, max), min, max)
                .setDescription("The size of the window moved along all diagonals calculating a score for the " + (sequenceDocuments.isNucleotide() ? "bases" : "residues") + " within");

        // The threshold has a fixed range of 0 to 999 with default 23, independent of the
        // sequences.
        options.addIntegerOption(thresholdKey, "Threshold:", 23, 0, 999)
                .setDescription("A score above this threshold for the " + (sequenceDocuments.isNucleotide() ? "bases" : "residues") + " within the window causes a line to be plotted for that window");

        // Called last, after every option key above has been added to options.
        loadPreferences();
    }

    @Override
    String getProgramName() {
        return "dotmatcher";
    }

    @Override
    public String getSensitivityLabel() {
        return "High Sensitivity / Slow";
    }

    @Override
    public String getAlgorithmName() {
        return "sliding window";
    }

    @Override
    List<String> getExtraArguments() {
        // Each setting is emitted as a flag followed by its value as a string, in the order
        // matrix, window size, threshold.
        List<String> args = new ArrayList<String>();
        args.add("-matrixfile");
        args.add("" + options.getValue(matrixFileKey));

        args.add("-windowSize");
        args.add("" + options.getValue(windowSizeKey));

        args.add("-threshold");
        args.add("" + options.getValue(thresholdKey));
        return args;
    }

    @Override
    public int getDefaultTileSize() {
        return 5000;
    }
}
