package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.DoubleOption;
import com.nordedex.geneious.publicapi.plugin.Options.ExecutableFileSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options.FileSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options.StringOption;

import java.util.HashSet;
import java.util.Set;

/**
 * Options panel for one Clustal run; which defaults and option keys are used depends on the
 * alphabet and on whether more than two sequences are aligned.
 */
public class ClustalOptions extends Options {
    private ExecutableFileSelectionOption executableOption;
    private FileSelectionOption matrixOption;
    private DoubleOption gapOpenOption;
    private DoubleOption gapExtendOption;
    private BooleanOption endGapsOption;
    private BooleanOption preserveOrderOption;
    private StringOption extraOptionsOption;

    private final boolean isNucleotide;
    private final String optionPrefix;
    private final SequenceDocument.Alphabet alphabet;

    public ClustalOptions(SequenceDocument.Alphabet alphabet, int count) {
        super(ClustalOptions.class);

        this.alphabet = alphabet;
        // Exactly two sequences counts as pairwise; any count above two counts as multiple.
        boolean isMultiple = count > 2;
        isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        // Keys are per alphabet and per mode, so nucleotide and protein settings, and pairwise and
        // multiple settings, are stored separately.
        String prefix = alphabet.toString() + "_" + (isMultiple ? "multiple" : "pairwise") + "_";
        // Both branches give an empty string, so the parameter names sent to Clustal are the same
        // in pairwise and multiple mode.
        optionPrefix = isMultiple ? "" : ""; //currently pairwise alignment options are the same as multiple


        if(count == 2) {
            addLabel("Note: Clustal is not guaranteed to generate optimal pairwise alignments");
        }
        executableOption = addExecutableFileSelectionOption("executable", "Clustal location:", ClustalW.executableName, ClustalW.executableName);
        String[] matrixNames = getMatrixNames(isNucleotide);
        // The first matrix enum value is the default; a custom file path may also be chosen.
        matrixOption = addFileSelectionOption(prefix + "MATRIX", "Cost matrix:", matrixNames[0], matrixNames, "Custom File...");
        // Defaults differ by alphabet: 15 for nucleotide and 10 for protein, limited to the range
        // 0 to 99999.
        gapOpenOption = addDoubleOption(prefix + "GAPOPEN", "Gap open cost:", isNucleotide ? 15.00 : 10.00, 0.0, 99999.0);
        gapExtendOption = addDoubleOption(prefix + "GAPEXT", "Gap extend cost:", isNucleotide ? 6.66 : 0.1, 0.0, 99999.0);
        endGapsOption = addBooleanOption(prefix + "ENDGAPS", "Free end gaps", false);
        preserveOrderOption = addBooleanOption(prefix + "PRESERVE_OUTORDER", "Preserve original sequence order", false);
        preserveOrderOption.setAdvanced(true);
        extraOptionsOption = addStringOption(prefix + "EXTRA_OPTIONS", "Additional options:", "");
        String extraOptionsDescription = "<html>Enter any extra paramaters that are supported by " + ClustalW.programName + ".<br>" +
                "e.g. (for multiple sequence alignments): " + new ClustalOption("KIMURA") + " " + new ClustalOption("GAPDIST", 3) + " " + new ClustalOption("TRANSWEIGHT", "0.3") +
                "<br>Refer to the " + ClustalW.programName + " manual for details on the available parameters" +
                "</html>";
        extraOptionsOption.setDescription(extraOptionsDescription);
        extraOptionsOption.setAdvanced(true);
    }

    public String getExecutablePath() {
        return (String) executableOption.getValue();
    }

    public String getMatrix() {
        return (String) matrixOption.getValue();
    }

    /**
     * Builds the Clustal parameters from the current option values. The set is unordered, so
     * nothing may depend on the order of the parameters.
     */
    public Set getClustalOptions() {
        Set clustalOptions = new HashSet();
        // Nucleotide runs send "DNAMATRIX" and protein runs send "MATRIX".
        String DNA = isNucleotide ? "DNA" : "";
        String matrixName = optionPrefix + DNA + "MATRIX";
        clustalOptions.add(new ClustalOption(matrixName, matrixOption.getValue()));
        clustalOptions.add(new ClustalOption(optionPrefix + "GAPOPEN", gapOpenOption.getValue().toString()));
        clustalOptions.add(new ClustalOption(optionPrefix + "GAPEXT", gapExtendOption.getValue().toString()));
        // ENDGAPS is a flag with no value, so it is added only when the box is ticked.
        if((Boolean)endGapsOption.getValue()) {
            clustalOptions.add(new ClustalOption("ENDGAPS"));
        }
        // OUTORDER is always sent, set to INPUT when the original order is kept and to ALIGNED
        // otherwise.
        clustalOptions.add(new ClustalOption("OUTORDER", ((Boolean)preserveOrderOption.getValue()) ? ClustalOption$ParamValueOutputOrder.INPUT : ClustalOption$ParamValueOutputOrder.ALIGNED));

        String extraOptions = (String)extraOptionsOption.getValue();
        // A null or empty text adds nothing; any other text is passed through as it is, with no
        // checks.
        if(extraOptions != null && extraOptions.length() > 0) {
            clustalOptions.add(new FreeTextOption(extraOptions));
        }

        return clustalOptions;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public double getGapOpenCost() {
        return ((Double)gapOpenOption.getValue()).doubleValue();
    }

    public double getGapExtendCost() {
        return ((Double)gapExtendOption.getValue()).doubleValue();
    }

    public void setExecutablePath(String path) {
        executableOption.setValue(path);
    }

    /**
     * Returns the enum names in declaration order, so index 0 is the default matrix.
     */
    private String[] getMatrixNames(boolean isNucleotide) {
        Enum[] values = isNucleotide ? ClustalOption$ParamValuesNucleotideWeightMatrix.values() : ClustalOption$ParamValuesProteinWeightMatrix.values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].toString();
        }
        return names;
    }

}
