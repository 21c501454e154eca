/*
 * Builds a SQL query that lists protein design sets whose names contain a filter, with each set's
 * sequence regions of a given type and their linked protein ids. The constructor stores the
 * filters, builds the query, and hands it to a ResultLoader that maps rows onto
 * SequenceSetsRegionResults. Cancelling the search is forwarded to that loader.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

public class SetsRegionQuery extends RegionQueryBase<SequenceSetsRegionResults> {
    /**
     * Placed between percent signs inside a LIKE pattern, so it matches anywhere in the
     * lower-cased set name.
     */
    private final String nameFilter;
    /**
     * Compared for equality with the type of either the parent region or the amino-acid region.
     */
    private final String typeFilter;

    public SetsRegionQuery(String setNameFilter, int maxResults, String searchQueryDescription, String typeFilter, RetrieveCallback callback) {
        this.nameFilter = setNameFilter;
        this.typeFilter = typeFilter;
        // Both filters must already be assigned here, because buildQuery reads them while the
        // loader is being constructed.
        this.resultLoader = new ResultLoader<>(buildQuery(), SequenceSetsRegionResults.class);
        this.maxResults = maxResults;
        // resultLoader must exist before this line, because the listener is bound to that
        // instance's cancel method.
        callback.addSearchCancelledListener(resultLoader::cancel);
        this.callbackHandler = new SearchCallbackHandler(callback, searchQueryDescription);
    }

    // Escapes backslashes and single quotes so a value cannot leave its SQL string literal.
    private static String escapeLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. For example, O'Neil becomes O\'Neil, and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    String buildQuery() {
        // The inner join keeps only members linked to an amino-acid region. Coalesce takes each
        // region field from the lineage parent when one exists and otherwise from that amino-acid
        // region. The proteins subquery collects protein ids per region through chain links.
        // Ordering by set_id keeps each set's rows together.
        return "select \n" +
                "sets.set_id as setId, \n" +
                "sets.name as setName,\n" +
                "named_struct(\n" +
                "'regionId',coalesce(biologicsRegions.registration_id, bioglyphRegions.registration_id),\n" +
                "'sequenceJson',coalesce(biologicsRegions.sequence_json, bioglyphRegions.sequence_json),\n" +
                "'sequenceType',coalesce(biologicsRegions.sequence_type, bioglyphRegions.sequence_type),\n " +
                "'proteinIds',proteins.protList) as regions\n" +
                "\n" +
                "from Sets sets\n" +
                "\n" +
                "inner join Set_Members members\n" +
                "on sets.set_id = members.set_id\n" +
                "left join Sub_Reg_Links sub_reg_links on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id\n" +
                "inner join Sequence_regions bioglyphRegions\n" +
                "on bioglyphRegions.registration_id = sub_reg_links.registration_id and bioglyphRegions.sequence_type = 'AminoAcid'\n" +
                "left join _reg_Lineage_Entry lineage on lineage.child_reg_id = sub_reg_links.registration_id\n" +
                "left join Sequence_regions biologicsRegions on biologicsRegions.registration_id = lineage.parent_reg_id\n" +
                "left join (\n" +
                "select csrl.sequence_region_registration_id as matchingReg, collect_list(pcrl.protein_registration_id) as protList\n" +
                "from Chain_Sequence_region_reg_Link csrl\n" +
                "inner join Protein_Chain_reg_Link pcrl on csrl.chain_registration_id = pcrl.chain_registration_id\n" +
                "group by matchingReg\n" +
                ") as proteins\n" +
                "on bioglyphRegions.registration_id = matchingReg\n" +
                "\n" +
                "where\n" +
                "\n" +
                "sets.set_type = 'Protein Design Set'\n" +
                "and\n" +
                "(members.material_type = 'Protein_sequence_region' or members.material_type = 'Nucleotide_sequence_region')\n" +
                "and\n" +
                "lower(sets.name) like '%" + escapeLiteral(nameFilter) + "%'\n" +
                "and \n" +
                "(biologicsRegions.type = '" + escapeLiteral(typeFilter) + "' or bioglyphRegions.type = '" + escapeLiteral(typeFilter) + "')\n" +
                "\n" +
                "order by\n" +
                "\n" +
                "sets.set_id";
    }
}
