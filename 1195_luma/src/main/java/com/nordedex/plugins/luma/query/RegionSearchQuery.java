/*
 * Builds the SQL for sequence regions in protein design sets whose lowercased name contains the
 * search text, limited either to one chosen region type or to every type in a shared list. Each
 * row carries the set id, set name and a struct of region id, type name, sequence JSON, sequence
 * type and linked protein ids. The five-argument constructor hands pages to a RegionResultHandler.
 * The three-argument one searches all types and sends pages to a SequenceDocumentCollector, which
 * reads exactly these aliases and struct keys.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.services.LumaSequenceSetsService;

public class RegionSearchQuery extends SearchQuery<SequenceSetsRegionResults> {
    private final String searchText;
    private final String selectedRegion;

    /**
     * Field initializers run before the constructor body, so this list is ready when the
     * constructors call getQuery.
     */
    private final String allRegionTypes = LumaSequenceSetsService.quotedTypeList();

    public RegionSearchQuery(String searchText, int pageSize, String productsUrl, String selectedRegion, RetrieveCallback callback) {
        this.searchText = searchText;
        this.selectedRegion = selectedRegion;

        // selectedRegion must be assigned before this call, because getQuery chooses the type
        // filter from it.
        query = new SqlQuery<>(getQuery(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(query::cancel);
        this.resultHandler = new RegionResultHandler(callback, productsUrl);
    }

    public RegionSearchQuery(String searchText, int pageSize, RetrieveCallback callback) {
        this.searchText = searchText;
        // A null region makes getQuery filter by every type in allRegionTypes.
        this.selectedRegion = null;

        query = new SqlQuery<>(getQuery(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(query::cancel);
        this.resultHandler = new SequenceDocumentCollector(callback);
    }



    @Override
    String getQuery() {
        // bioglyphRegions, an inner join, is the amino acid region for the member's linked
        // registration; biologicsRegionsIds, a left join, holds regions that are lineage parents
        // of that registration, and coalesce prefers the parent's values. The inner join on
        // proteins keeps only rows whose protein-sequence region or bioglyph region has chains
        // with linked proteins, and those protein ids are collected per region.
        String sql =
                """
                select sets.set_id as setId,
                       sets.name   as setName,
                       named_struct(
                               'regionId', coalesce(biologicsRegionsIds.registration_id, bioglyphRegions.registration_id),
                               'regionName', coalesce(biologicsRegionsIds.type, bioglyphRegions.type),
                               'sequenceJson', coalesce(biologicsRegionsIds.sequence_json, bioglyphRegions.sequence_json),
                               'sequenceType', coalesce(biologicsRegionsIds.sequence_type, bioglyphRegions.sequence_type),
                               'proteinIds', proteins.protList) as regions
                
                from Sets sets
                
                         inner join Set_Members members
                                    on sets.set_id = members.set_id
                         left join Sub_Reg_Links sub_reg_links
                                   on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id
                         inner join Sequence_regions bioglyphRegions
                                    on bioglyphRegions.registration_id = sub_reg_links.registration_id and bioglyphRegions.sequence_type = 'AminoAcid'
                         left join (select distinct biologicsRegions.registration_id as registration_id,
                                                    lineage.child_reg_id             as childId,
                                                    biologicsRegions.type            as type,
                                                    biologicsRegions.sequence_json   as sequence_json,
                                                    biologicsRegions.sequence_type   as sequence_type
                                    from Sequence_regions biologicsRegions
                                             inner join _reg_Lineage_Entry lineage
                                                        on biologicsRegions.registration_id = lineage.parent_reg_id) as biologicsRegionsIds
                                   on biologicsRegionsIds.childId = sub_reg_links.registration_id
                         left join Lineage_Index lineageIndex on lineageIndex.predecessor_id = sub_reg_links.submission_id
                         left join Protein_sequence_regions proteinSequenceRegions on proteinSequenceRegions.first_submission_id = lineageIndex.child_id
                         inner join (select csrl.sequence_region_registration_id as matchingReg, collect_list(pcrl.protein_registration_id) as protList
                                    from Chain_Sequence_region_reg_Link csrl
                                             inner join Protein_Chain_reg_Link pcrl on csrl.chain_registration_id = pcrl.chain_registration_id
                                    group by matchingReg) as proteins
                                   on proteinSequenceRegions.registration_id = proteins.matchingReg or bioglyphRegions.registration_id = proteins.matchingReg
                
                where sets.set_type = 'Protein Design Set'
                  and (members.material_type = 'Protein_sequence_region' or members.material_type = 'Nucleotide_sequence_region')
                  and lower(sets.name) like '%{searchText}%'
                """
                .replace("{searchText}", escapeLiteral(searchText));

        // The appended text continues the where clause, and each text block ends with a newline,
        // so the pieces stay on separate lines.
        String sqlWithRegion;
        if(selectedRegion != null) {
            // The chosen type is escaped and compared against both region sources, e.g. VH yields
            // type = 'VH' on each side.
            sqlWithRegion = sql + """
                    and
                    (biologicsRegionsIds.type = '{selectedRegionValue}' or bioglyphRegions.type = '{selectedRegionValue}')
                    """.replace("{selectedRegionValue}", escapeLiteral(selectedRegion));
        } else {
            // The shared list is inserted unescaped and must already be a parenthesised list of
            // quoted values, since in requires one.
            sqlWithRegion = sql + """
                    and
                    (biologicsRegionsIds.type in {ALL_REGIONS} or bioglyphRegions.type in {ALL_REGIONS})
                    """.replace("{ALL_REGIONS}",allRegionTypes);
        }
        // Ordering is appended last so it follows every where condition, keeping the rows of one
        // set together.
        return sqlWithRegion + """
                order by
                sets.set_id
                """;
    }

    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
