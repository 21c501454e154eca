/*
 * Builds the radio choice of which columns to strip and maps the chosen value back to a
 * WhatToStrip. Each constant's name string is used as the key of its OptionValue, which lets
 * getWhatToStrip find the constant again by matching the selected key. The sequence type passed to
 * the constructor sets the wording, bases or residues, and decides whether the transitions choice
 * is shown at all.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class StripAlignmentColumnsOptions extends Options {

    /**
     * name is the key stored in the radio value; description is the wording used in the
     * operation's "no columns containing ..." error.
     */
    enum WhatToStrip {
        NoDisagreements("noDisagreements", "no disagreements"),
        TransitionsOnly("transitionsOnly", "only transitions or agreements"),
        GapsOnly("gapsOnly", "only gaps");

        final String name;
        final String description;

        /**
         * Finds the constant by a linear search on the key and returns null when nothing matches.
         */
        static WhatToStrip getFor(String str) {
            for(WhatToStrip toStrip : values()) {
                if(toStrip.name.equals(str)) {
                    return toStrip;
                }
            }
            return null;
        }

        WhatToStrip(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * The label and description come from the caller, while the OptionValue's key is always
         * this constant's name.
         */
        OptionValue getOptionValue(String label, String description) {
            return new OptionValue(name, label, description, true);
        }
    }

    private final RadioOption<OptionValue> whatToStripOption;

    StripAlignmentColumnsOptions(SequenceType sequenceType) {
        super(StripAlignmentColumnsOptions.class);
        addLabel("Strip all columns containing:");
        List<OptionValue> values = new ArrayList<OptionValue>();
        // Only the displayed wording changes here; the keys are the same for both sequence types.
        String bases = sequenceType == SequenceType.AMINO_ACID ? "residues" : "bases";
        values.add(WhatToStrip.NoDisagreements.getOptionValue(
                "Identical " + bases, "<html>Strips all columns that are identical (those columns containing the same " + bases + " or columns consisting entirely of gaps.). " +
                        "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so a column containing disagreements that are only in trimmed regions will be stripped.</html>"));

        // The transitions choice is added only for nucleotides, because its test compares
        // nucleotide purine and pyrimidine states.
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            values.add(WhatToStrip.TransitionsOnly.getOptionValue(
                    "Identical " + bases + " or transitions only", "<html>Strips all columns that contain only transitions. Also strips identical columns. Columns containing transversions or indels will be preserved. " +
                    "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column, so a column containing disagreements or transversions that are only in trimmed regions will be stripped.</html>"));
        }

        values.add(WhatToStrip.GapsOnly.getOptionValue("Gaps only", "<html>Strips all columns containing only gaps. Columns containing gaps as well as " + bases + " will be preserved. " +
                "<br>Trimmed regions in sequences are ignored when deciding whether or not to strip a column so a column containing only gaps and trimmed annotations will be stripped.</html>"));

        // The first value added, NoDisagreements, is the default, and the radio option is stored
        // under the key "whatToStrip".
        whatToStripOption = addRadioOption("whatToStrip", "", values, values.get(0), Alignment.VERTICAL_ALIGN);
    }

    WhatToStrip getWhatToStrip() {
        // Translates the selected value's key back into its enum constant.
        return WhatToStrip.getFor(whatToStripOption.getValue().getName());
    }

    /**
     * Returns the displayed label, which the operation lowercases into the new alignment's
     * description.
     */
    String getSelectedLabel() {
        return whatToStripOption.getValue().getLabel();
    }
}
