/*
 * Builds the settings form for the chloroplast assembler: a description label with help, an
 * optional k-mer override, and a repeat-tolerance field shared with ChloroplastOperationOptions.
 * When the override is off, the k-mer size is derived from the shortest input read length. The
 * constructor therefore needs the assembler input properties.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * User interface for operation that builds chloroplast
 */
public class ChloroplastAssemblerOptions extends Options {
    private final Options.IntegerOption repeatTolerance;
    private final BooleanOption overrideKmer;
    private final IntegerOption kmerSizeOption;
    /**
     * Must be assigned before getDefaultKmerSize first runs; the constructor does this ahead of
     * building the k-mer field.
     */
    private AssemblerInput.Properties inputProperties;

    public ChloroplastAssemblerOptions(AssemblerInput.Properties inputProperties) {
        this.inputProperties = inputProperties;
        beginAlignHorizontally();
        addLabel("<html><font color='gray'><i>"
                + "Builds contigs, identifies the LSC, SSC and IR, then creates a circular contig&nbsp;&nbsp;&nbsp;&nbsp;"
                + "</i></font></html>");
        addHelpButton("Chloroplast Assembly", getHelpText());
        endAlignHorizontally();
        beginAlignHorizontally();
        overrideKmer = addBooleanOption("kmerOveride", "Override kmer size:", false);
        // Accepts 31 to 9999 and starts at the derived default. addDependent ties it to the
        // override checkbox, and getKmerSize reads it only while that box is checked.
        kmerSizeOption = addIntegerOption("kmer", "", getDefaultKmerSize(), 31, 9999);
        kmerSizeOption.setPreferredWidthForNumberOfDigits(5);
        overrideKmer.addDependent(kmerSizeOption, true, false);
        String description = "Specifies the kmer size to use during Tadpole assembly of contigs. A value between half and three quarters of the read length is " +
                "recommended";
        kmerSizeOption.setDescription(description);
        overrideKmer.setDescription(description);
        endAlignHorizontally();
        beginAlignHorizontally();
        // Created by a static helper of ChloroplastOperationOptions so both option sets show the
        // same field; the returned option is kept so its value can be read later.
        this.repeatTolerance = ChloroplastOperationOptions.addRepeatToleranceOption(this);
        endAlignHorizontally();
    }

    private String getHelpText() {
        return "This assembler is intended for assembly of chloroplasts or any plasmid that " +
                "contains a single large inverted repeat. The algorithm only works for plasmids where the single large " +
                "inverted repeat is a perfect repeat and there are no other repeats that " +
                "can't be resolved via a Tadpole assembly of the reads." +
                "<br><br><b>Step 1</b>: The Tadpole de novo assembler is used to build initial contigs. " +
                "<br><br><b>Step 2</b>: Geneious identifies the 3 contigs that form the LSC (long single copy), SSC (short single copy) and " +
                "IR (inverted repeat) from the Tadpole results. The LSC (and likewise the SSC) can " +
                "recognized because its ends will have an identical region of length approximately " +
                "equal to the kmer size. Once potential LSC and SSC contigs are identified, " +
                "all other contigs are compared with these to find one (the IR) that such that:" +
                "<br><ul>" +
                "<li>It has one end with an identical region to the LSC and the other end with an " +
                "identical region to the SSC, where each identical region will be approximately " +
                "equal to the kmer size</li>" +
                "<li>It has coverage approximately equal to twice the LSC and SSC contigs</li>" +
                "</ul>" +
                "<br><b>Step 3</b>: The overlapping regions are removed and the LSC, SSC and IR are joined into a single " +
                "circular contig in the order: LSC, IR, SSC, IR (reverse complement). " +
                "Note that there are 4 equally valid representations of the chloroplast, " +
                "formed by reverse complementing one or both of the LSC and SSC. " +
                "Since two of these are the complete reverse complement of the other, there are two isoforms. The published isoform " +
                "is arbitrary as within a single individual both isoforms existing in " +
                "approximately equal abundance.";
    }

    /**
     * Takes half the minimum read length, raises it to at least 31, bumps it to odd, then caps it
     * at 255. Minimum 100 gives 50, then 51. Minimum 40 gives 20, raised to 31. Minimum 600 gives
     * 300, then 301, then 255. The cast applies before the integer division.
     */
    private int getDefaultKmerSize() {
        int kmerSize = (int)inputProperties.getMinimumSequenceLength()/2;
        if(kmerSize < 31) {
             kmerSize = 31;
        }
        if(kmerSize % 2 == 0) {
            kmerSize++;
        }
        if(kmerSize > 255) {
            kmerSize = 255;
        }
        return kmerSize;
    }

    public int getKmerSize() {
        // Without override the default is recomputed on every call, so it always follows the
        // current input properties rather than the field's stored value.
        return overrideKmer.getValue() ? kmerSizeOption.getValue() : getDefaultKmerSize();
    }

    public AssemblerInput.Properties getInputProperties() {
        return inputProperties;
    }

    public int getRepeatTolerance() {
        return repeatTolerance.getValue();
    }
}
