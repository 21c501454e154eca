/*
 * Defines the settings for one Clustal run, either rebuilt from saved XML or built fresh for one
 * alphabet and one alignment kind, and turns them into Clustal command-line parameters. Every
 * option key starts with a prefix made from the alphabet and the pairwise or multiple choice, so
 * each combination keeps its own stored values under the same option names. getCommandParameters
 * reads the matrix, gap and end-gap choices back through those prefixed keys. It emits only values
 * that differ from their defaults, plus an output-order parameter that is always present and any
 * extra text. toXML writes the four extra fields that the XML constructor reads back.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;

import org.jdom.Element;

class ClustalOptions extends Options {
    private final boolean isNucleotide;
    /**
     * Prepended to the MATRIX, GAPOPEN and GAPEXT parameter names sent to Clustal; the fresh
     * constructor always sets it to an empty string, so only an XML-restored instance can carry
     * another value.
     */
    private final String pairwiseMatrixPrefix;
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Prefix of every option key, built from the alphabet's string form plus "_pairwise_" or
     * "_multiple_", so the gap open key is that prefix followed by GAPOPEN.
     */
    private final String preferencePrefix;

    private static final String GAPOPEN_OPTION = "GAPOPEN";
    private static final String GAPEXT_OPTION = "GAPEXT";
    private static final String MATRIX_OPTION = "MATRIX";

    static final String CLUSTAL_LOCATION_OPTION = "Clustal location";

    private static final double DEFAULT_NUCLEOTIDE_GAP_OPEN = 15.0;
    private static final double DEFAULT_PROTEIN_GAP_OPEN = 10.0;

    private static final double DEFAULT_NUCLEOTIDE_GAP_EXT = 6.66;
    private static final double DEFAULT_PROTEIN_GAP_EXT = 0.1;

    public ClustalOptions(Element e) throws XMLSerializationException {
        super(e);
        // A missing child or any text other than "true" leaves isNucleotide false. Any alphabet
        // text other than "nucleotide", including a missing element, yields PROTEIN, so partial
        // XML falls back to protein settings.
        isNucleotide = "true".equals(e.getChildText("isNucleotide"));
        pairwiseMatrixPrefix = e.getChildText("pwPrefix");
        String alphabetName = e.getChildText("alphabet");
        alphabet = "nucleotide".equals(alphabetName)?
                SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        preferencePrefix = e.getChildText("preferencePrefix");
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        e.addContent(new Element("isNucleotide").setText(isNucleotide ? "true" : "false"));
        e.addContent(new Element("pwPrefix").setText(pairwiseMatrixPrefix));
        e.addContent(new Element("alphabet").setText(
                alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "nucleotide" : "protein"));
        e.addContent(new Element("preferencePrefix").setText(preferencePrefix));
        return e;
    }

    ClustalOptions(SequenceDocument.Alphabet alphabet, boolean forPairwiseAlignment) {
        super(ClustalOptions.class);
        this.alphabet = alphabet;
        isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        pairwiseMatrixPrefix = "";

        // Combining alphabet and alignment kind gives four independent sets of stored option
        // values.
        preferencePrefix = alphabet.toString() + "_" + (forPairwiseAlignment? "pairwise" : "multiple") + "_";

        if(forPairwiseAlignment) {
            addLabel("Note: Clustal is not guaranteed to generate optimal pairwise alignments");
        }

        // The first matrix name (IUB for nucleotides, BLOSUM for proteins) becomes the default
        // selection; a custom file can be chosen instead.
        String[] matrixNames = getMatrixNames(isNucleotide);
        addFileSelectionOption(preferencePrefix + MATRIX_OPTION, "Cost matrix:", matrixNames[0], matrixNames, "Custom File...").setSelectionType(JFileChooser.FILES_ONLY);
        // Defaults differ by alphabet: 15.0 open and 6.66 extend for nucleotides, 10.0 and 0.1 for
        // proteins. Both gap options accept values from 0 to 99999.
        addDoubleOption(preferencePrefix+GAPOPEN_OPTION, "Gap open cost:", isNucleotide?DEFAULT_NUCLEOTIDE_GAP_OPEN:DEFAULT_PROTEIN_GAP_OPEN, 0.0, 99999.0);
        addDoubleOption(preferencePrefix+GAPEXT_OPTION, "Gap extend cost:", isNucleotide?DEFAULT_NUCLEOTIDE_GAP_EXT:DEFAULT_PROTEIN_GAP_EXT, 0.0, 99999.0);

        addBooleanOption(preferencePrefix+"ENDGAPS", "Free end gaps", false);

        addBooleanOption(preferencePrefix+"PRESERVE_OUTORDER", "Preserve original sequence order", false).setAdvanced(true);

        StringOption extraOptions = addStringOption(preferencePrefix+"EXTRA_OPTIONS", "Additional options:", "");
        // The example is built from real ClustalParam objects, so it shows the platform's prefix,
        // e.g. "-kimura -GAPDIST=3 -TRANSWEIGHT=0.3" off Windows and the same with "/" on Windows.
        extraOptions.setDescription("<html>Enter any extra parameters that are supported by " + ClustalRunner.PROGRAM_NAME+".<br>" +
                "e.g. (for multiple sequence alignments): " + new ClustalParam("KIMURA")+" "+new ClustalParam("GAPDIST", 3)+" "+new ClustalParam("TRANSWEIGHT", "0.3")+
                        "<br>Refer to the " + ClustalRunner.PROGRAM_NAME + " manual for details on the available parameters" +
                "</html>");
        extraOptions.setAdvanced(true);
    }

    public void setPreserveOutputOrder(boolean value) {
        getOption(preferencePrefix+"PRESERVE_OUTORDER").setValue(value);
    }

    public String getMatrix() {
        return getValueAsString(preferencePrefix+MATRIX_OPTION);
    }

    public boolean isEndGaps() {
        return (Boolean)getOption(preferencePrefix+"ENDGAPS").getValue();
    }

    public Set<ClustalParam> getCommandParameters() {
        Set<ClustalParam> arguments = new HashSet<ClustalParam>();

        // Nucleotide runs use the parameter name DNAMATRIX and protein runs use MATRIX, given the
        // empty pairwise prefix.
        final String matrixOption = pairwiseMatrixPrefix + (isNucleotide ? "DNA" : "") + MATRIX_OPTION;
        // The LinkedHashMap keeps matrix, gap open and gap extend in that order, pairing each
        // Clustal parameter name with its prefixed option.
        Map<String, Option> options = new LinkedHashMap<String, Option>() {{
            put(matrixOption, getOption(preferencePrefix+MATRIX_OPTION));
            put(pairwiseMatrixPrefix+GAPOPEN_OPTION, getOption(preferencePrefix+GAPOPEN_OPTION));
            put(pairwiseMatrixPrefix+GAPEXT_OPTION, getOption(preferencePrefix+GAPEXT_OPTION));
        }};

        for(Map.Entry<String, Option> entry : options.entrySet()) {
            Option option = entry.getValue();
            String name = entry.getKey();
            // Disabled options and values equal to their default are left out, so Clustal applies
            // its own value. For example, a nucleotide gap open of 15.0 emits nothing, while 20.0
            // emits GAPOPEN=20.0.
            if(!option.isEnabled() || option.getValue().equals(option.getDefaultValue())) {
                continue;
            }
            if(option instanceof BooleanOption) {
                arguments.add(new ClustalParam(name));
            }
            else {
                arguments.add(new ClustalParam(name, option.getValue().toString()));
            }
        }

        if((Boolean)getValue(preferencePrefix+"ENDGAPS")) {
            arguments.add(new ClustalParam("ENDGAPS"));
        }

        // OUTORDER is always sent: INPUT when the original order should be preserved, ALIGNED
        // otherwise.
        arguments.add(new ClustalParam("OUTORDER", (Boolean)getValue(preferencePrefix+"PRESERVE_OUTORDER") ? ClustalParam.ParamValueOutputOrder.INPUT : ClustalParam.ParamValueOutputOrder.ALIGNED));

        String extraOptions = getValueAsString(preferencePrefix+"EXTRA_OPTIONS");
        if(extraOptions != null && extraOptions.length() > 0) {
            // The extra text goes in as one RawParam, inserted verbatim rather than split into
            // separate parameters.
            arguments.add(new RawParam(extraOptions));
        }

        // The result is a HashSet, so its iteration order is not fixed, and parameters with
        // identical formatted text appear once.
        return arguments;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public double getGapOpen() {
        return (Double)getValue(preferencePrefix+GAPOPEN_OPTION);
    }

    public double getGapExt() {
        return (Double)getValue(preferencePrefix+GAPEXT_OPTION);
    }

    private String[] getMatrixNames(boolean isNucleotide) {
        // The array length and contents both come from the same enum's values(), so the names line
        // up index by index with the enum's declaration order.
        String[] matrixNames = new String[(isNucleotide ? ClustalParam.ParamValuesNucleotideWeightMatrix.values() : ClustalParam.ParamValuesProteinWeightMatrix.values()).length];
        Enum[] matrices = isNucleotide ? ClustalParam.ParamValuesNucleotideWeightMatrix.values() : ClustalParam.ParamValuesProteinWeightMatrix.values();
        for(int i=0; i<matrices.length; i++) {
             matrixNames[i] = matrices[i].toString();
        }
        return matrixNames;
    }
}
