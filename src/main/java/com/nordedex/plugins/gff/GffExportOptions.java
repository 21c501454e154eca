/*
 * Builds the GFF export dialog as two radio groups. The first sets where sequences go: inside the
 * GFF file, into a separate FASTA file, or nowhere; the default is inside the GFF file. The second
 * picks strict GFF3 attributes or lax output of every qualifier, with strict as the default. The
 * chosen values are read back through isStrict and getSequenceExportOption.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Options for exporting documents to a GFF file.
 */
public class GffExportOptions extends Options {
    /**
     * Private because only isStrict compares against it; that identity comparison works because
     * the radio option holds these same static instances.
     */
    private static Options.OptionValue strictOption = new Options.OptionValue(
            "strict",
            "Export in strict GFF3 format",
            "Exclude any qualifiers that do not correspond to a legal GFF3 attribute"
    );
    private static Options.OptionValue laxOption = new Options.OptionValue(
            "lax",
            "Export all qualifiers as attributes, including those with illegal names and illegal characters in their values"
    );

    /**
     * Package-visible so that code reading getSequenceExportOption can compare the result by
     * identity against these three constants.
     */
    static final Options.OptionValue inGffFileOption = new Options.OptionValue(
            "inGffFile",
            "Export sequence(s) within GFF file"
    );
    static final Options.OptionValue inFastaFileOption = new Options.OptionValue(
            "inFastaFile",
            "Export sequence(s) to FASTA file"
    );
    static final Options.OptionValue dontExportOption = new Options.OptionValue(
            "dontExport",
            "Don't export sequence(s)"
    );

    private final Options.RadioOption<Options.OptionValue> strictnessRadio;
    private final Options.RadioOption<Options.OptionValue> sequenceExportRadio;

    public GffExportOptions() {
        addLabel("How do you want to export the sequences in this file?");
        this.sequenceExportRadio = addRadioOption(
                "sequenecExport",
                "",
                new Options.OptionValue[] { inGffFileOption, inFastaFileOption, dontExportOption },
                inGffFileOption,
                Alignment.VERTICAL_ALIGN
        );
        addLabel("GFF format has a restricted range of legal attribute types.  What do you want to do?");
        this.strictnessRadio = addRadioOption(
                "strictness",
                "",
                new Options.OptionValue[]{strictOption, laxOption},
                strictOption,
                Alignment.VERTICAL_ALIGN
        );
    }

    boolean isStrict() {
        // Compares by reference, so this is true only when the selected value is the strictOption
        // instance itself.
        return strictnessRadio.getValue() == strictOption;
    }

    Options.OptionValue getSequenceExportOption() {
        return sequenceExportRadio.getValue();
    }
}
