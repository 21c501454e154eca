package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document describing a taxon of a taxonomy.
 */
public interface TaxonomyDocument extends PluginDocument {

    /**
     * The ranks of a taxonomy, from the highest to the lowest (code compares ranks by this order), then NoRank.
     */
    enum TaxonomicLevel {
        Superkingdom("superkingdom"), Kingdom("kingdom"), Subkingdom("subkingdom"),
        Superphylum("superphylum"), Phylum("phylum"), Subphylum("subphylum"),
        Superclass("superclass"), Class("class"), Subclass("subclass"), Infraclass("infraclass"),
        Cohort("cohort"), Superorder("superorder"), Order("order"), Suborder("suborder"), Infraorder("infraorder"), Parvorder("parvorder"),
        Superfamily("superfamily"), Family("family"), Subfamily("subfamily"),
        Tribe("tribe"), Subtribe("subtribe"),
        Genus("genus"), Subgenus("subgenus"),
        SpeciesGroup("species group"), SpeciesSubgroup("species subgroup"),
        Species("species"), Subspecies("subspecies"), Varietas("varietas"), Forma("forma"),
        NoRank("no rank");

        private final String rankName;

        TaxonomicLevel(String rankName) {
            this.rankName = rankName;
        }

        /**
         * @return the rank as taxonomy databases write it, e.g. "species group"
         */
        public String getRankName() {
            return rankName;
        }

        /**
         * @param rank a rank as taxonomy databases write it (e.g. "species group") or a constant's name, in any case
         * @return its level, or NoRank when rank is null or no rank of that name is known
         */
        public static TaxonomicLevel valueOfString(String rank) {
            if (rank != null) {
                for (TaxonomicLevel level : values()) {
                    if (level.rankName.equalsIgnoreCase(rank.trim()) || level.name().equalsIgnoreCase(rank.trim())) {
                        return level;
                    }
                }
            }
            return NoRank;
        }
    }
}
