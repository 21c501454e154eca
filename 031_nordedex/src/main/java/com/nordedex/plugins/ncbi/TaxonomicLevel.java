/*
 * Defines the five taxonomic ranks offered as option values, each keeping its singular word as
 * both name and label, plus a separate plural form.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.plugin.Options;

class TaxonomicLevel extends Options.OptionValue {
    public static final TaxonomicLevel SPECIES = new TaxonomicLevel("species", "species");
    public static final TaxonomicLevel GENUS = new TaxonomicLevel("genus", "genera");
    public static final TaxonomicLevel FAMILY = new TaxonomicLevel("family", "families");
    public static final TaxonomicLevel ORDER = new TaxonomicLevel("order", "orders");
    public static final TaxonomicLevel CLASS = new TaxonomicLevel("class", "classes");

    /**
     * Returns a fresh array on each call, ordered from species to class.
     */
    static TaxonomicLevel[] getTaxonomicLevels() {
        return new TaxonomicLevel[] {
                SPECIES, GENUS, FAMILY, ORDER, CLASS
        };
    }

    private String plural;

    /**
     * Private, so the five constants are the only instances.
     */
    private TaxonomicLevel(String singular, String plural) {
        super(singular, singular);
        this.plural = plural;
    }

    public String getPlural() {
        return plural;
    }
}
