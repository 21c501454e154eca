/*
 * Defines the search options: how many BLAST hits to use (an integer from 1 to 99, default 1),
 * whether to fetch sequences from NCBI (the default) or the local COGs database, and whether to
 * retrieve a single sequence, the whole COG, or only the COGs information, with single as the
 * default.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.plugin.Options;

class CogsOptions extends Options {
    public CogsOptions() {
        super(CogsOptions.class);
        addIntegerOption("hits", "Number of hits to fetch", 1, 1, 99).setDescription("<html>Retrieve information for the best <i>n</i> hits from the BLAST search.</html>");
        OptionValue ncbi = new OptionValue("NCBI", "NCBI", "(requires internet connection)");
        OptionValue local = new OptionValue("LOCAL", "Local COGs Database");
        addComboBoxOption("SeqSource", "Retrieve sequences from", new OptionValue[] {ncbi, local}, ncbi)
                .setDescription("<html>Retrieving sequences from NCBI is slower than retrieving them locally, <br>and requires " +
                        "an internet connection but gives you annotations.</html>");
        OptionValue single = new OptionValue("single", "Retrieve single sequence (per hit) with COGs info");
        OptionValue all = new OptionValue("all", "Retrieve entire cog (per hit) with COGs info");
        OptionValue info = new OptionValue("info", "Just give me the COGs info");
        // The radio group has an empty label and is laid out vertically, so the three long option
        // texts stand one above the other.
        addRadioOption("retrieve", "", new OptionValue[] {single, all, info}, single, Alignment.VERTICAL_ALIGN);
    }
}
