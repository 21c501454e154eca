/*
 * Defines the single radio choice of which columns to strip, plus accessors that turn the selected
 * value back into an enum constant. The choices offered depend on the sequence type given at
 * construction.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class StripAlignmentColumnsOptions extends Options {
    private final RadioOption<Options.OptionValue> whatToStrip;

    /**
     * Each constant's name is the stored option value, and its description completes the "no
     * columns containing ..." error message.
     */
    enum WhatToStrip {
        NoDisagreements("noDisagreements", "no disagreements"),
        TransitionsOnly("transitionsOnly", "only transitions or agreements"),
        GapsOnly("gapsOnly", "only gaps");

        final String name;
        final String description;

        /**
         * Returns null for any name that matches no constant.
         */
        static WhatToStrip getFor(String name) {
            for(WhatToStrip whatToStrip : values()) {
                if(whatToStrip.name.equals(name)) {
                    return whatToStrip;
                }
            }
            return null;
        }

        WhatToStrip(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * The option value's name is the constant's name, which is what lets getFor map a
         * selection back to the constant.
         */
        Options.OptionValue getOptionValue(String label, String desc) {
            return new Options.OptionValue(name, label, desc, true);
        }
    }

    StripAlignmentColumnsOptions(SequenceType type) {
        super(StripAlignmentColumnsOptions.class);
        addLabel("Strip all columns containing:");
        List<Options.OptionValue> valuesList = new ArrayList<Options.OptionValue>();

        // For example, an amino-acid alignment yields labels such as "Identical residues".
        String bases = type == SequenceType.AMINO_ACID ? "residues" : "bases";
        valuesList.add(WhatToStrip.NoDisagreements.getOptionValue("Identical " + bases,
                "<html>Strips all columns that are identical (those columns containing the same " + bases + " or columns consisting entirely of gaps.)." +
                " <br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so a column containing disagreements" +
                " that are only in trimmed regions will be stripped.</html>"));
        // Transitions are defined only for nucleotides, so protein alignments are offered two
        // choices.
        if(type == SequenceType.NUCLEOTIDE) {
            valuesList.add(WhatToStrip.TransitionsOnly.getOptionValue("Identical " + bases + " or transitions only",
                    "<html>Strips all columns that contain only transitions." +
                    " Also strips identical columns. Columns containing transversions or indels will be preserved." +
                    " <br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so a column containing disagreements" +
                    " or transversions that are only in trimmed regions will be stripped.</html>"));
        }
        valuesList.add(WhatToStrip.GapsOnly.getOptionValue("Gaps only", "<html>Strips all columns containing only gaps." +
        " Columns containing gaps as well as " + bases + " will be preserved." +
        " <br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column so a column containing only gaps and trimmed annotations" +
        " will be stripped.</html>"));
        // The first entry, identical columns, is the default.
        whatToStrip = addRadioOption("whatToStrip", "", valuesList,
                valuesList.get(0), Options.Alignment.VERTICAL_ALIGN);
    }

    WhatToStrip getWhatToStrip() {
        return WhatToStrip.getFor(whatToStrip.getValue().getName());
    }
    String getWhatToStripLabel() {
        return whatToStrip.getValue().getLabel();
    }
}
