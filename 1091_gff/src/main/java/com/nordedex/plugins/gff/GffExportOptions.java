/*
 * Holds the two export choices shown to the user: where sequences go (inside the GFF, into
 * separate FASTA files, or nowhere) and whether qualifiers are limited to legal GFF3 attributes.
 * GffExportWriter reads them through the package-private getters.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.plugin.Options;

public class GffExportOptions extends Options {

    /**
     * The OptionValue constants are shared statics, and the getters compare by identity (==), so
     * callers must compare against these same instances.
     */
    private static OptionValue strictOption = new OptionValue("strict", "Export in strict GFF3 format", "Exclude any qualifiers that do not correspond to a legal GFF3 attribute");
    private static OptionValue laxOption = new OptionValue("lax", "Export all qualifiers as attributes, including those with illegal names and illegal characters in their values");
    /*package*/ static final OptionValue inGffFileOption = new OptionValue("inGffFile", "Export sequence(s) within GFF file");
    /*package*/ static final OptionValue inFastaFileOption = new OptionValue("inFastaFile", "Export sequence(s) to FASTA file");
    /*package*/ static final OptionValue dontExportOption = new OptionValue("dontExport", "Don't export sequence(s)");


    private final RadioOption<OptionValue> strictnessRadio;
    private final RadioOption<OptionValue> sequenceExportRadio;
    
    public GffExportOptions() {
        addLabel("How do you want to export the sequences in this file?");
        // The defaults are sequences written inside the GFF file and strict attribute filtering.
        sequenceExportRadio = addRadioOption("sequenecExport", "", new OptionValue[]{inGffFileOption, inFastaFileOption, dontExportOption}, inGffFileOption, Alignment.VERTICAL_ALIGN);      
        addLabel("GFF format has a restricted range of legal attribute types.  What do you want to do?");
        strictnessRadio =  addRadioOption("strictness", "", new OptionValue[]{strictOption, laxOption}, strictOption, Alignment.VERTICAL_ALIGN);
    }

    boolean isStrict() {
        return strictnessRadio.getValue() == strictOption;
    }
    
    OptionValue getSequenceExportOption() {
        return sequenceExportRadio.getValue();
    }
}
