/*
 * Searches Protein Design Sets whose lower-cased name contains a filter for their amino-acid and
 * nucleotide region members, giving one row per set and region with the region's ids, type,
 * sequence JSON and the protein ids linked to it through chain links. The public constructors
 * differ in where rows go: with a data source id they feed a SequenceSetsRegionRetriever,
 * otherwise a RegionDocumentCollector turns them into documents at the end. Both call the private
 * constructor, which fixes the SQL text once and hooks search cancellation to the executor,
 * leaving the run to BaseQuery.execute.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.services.LumaSequenceSetsService;

public class AnyRegionRetriever extends BaseQuery<SequenceSetsRegionResults> {
    private final String nameFilter;
    private final String regionType;
    /**
     * Field initializers run before the constructor body, so this list already exists when
     * buildSql is called from the constructor. It is pasted after `in` as is, so it has to be
     * ready-made SQL list text.
     */
    private final String regionTypes = LumaSequenceSetsService.formatRegionList();

    public AnyRegionRetriever(String nameFilter, int pageSize, String dataSourceId, String regionType, RetrieveCallback callback) {
        // Only the argument order changes for the private constructor; regionType may be null,
        // which switches the filter to the whole region list.
        this(nameFilter, regionType, pageSize, new SequenceSetsRegionRetriever(callback, dataSourceId), callback);
    }

    public AnyRegionRetriever(String nameFilter, int pageSize, RetrieveCallback callback) {
        // Without a region type the SQL accepts every listed type, and the collector holds rows
        // until finish turns them into documents.
        this(nameFilter, null, pageSize, new RegionDocumentCollector(callback), callback);
    }

    private AnyRegionRetriever(
            String nameFilter, String selectedRegionType, int pageSize,
            ResultConsumer<SequenceSetsRegionResults> consumer,
            RetrieveCallback callback
    ) {
        this.nameFilter = nameFilter;
        this.regionType = selectedRegionType;
        // Must stay after the two assignments above, because buildSql reads nameFilter and
        // regionType.
        this.executor = new SqlQueryContinuer<>(buildSql(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        this.consumer = consumer;
        // executor::cancel reads executor right here, so this line must follow its creation; after
        // a cancel, BaseQuery.execute drops the remaining pages.
        callback.addSearchCancelledListener(executor::cancel);
    }

    @Override
    String buildSql() {
        // Each member resolves to a registration id directly or through Sub_Reg_Links. The inner
        // join on bioglyphRegions keeps only members with an amino-acid region row, and the
        // optional biologicsRegionsIds row is a region of a lineage parent of that registration;
        // coalesce takes each field from the parent row when there is one. The inner join on
        // proteins drops regions with no linked protein. Each %% becomes a literal %, so a filter
        // ab gives like '%ab%'.
        String condition = """
                select distinct sets.set_id as setId,
                       sets.name   as setName,
                       named_struct(
                               'regionId', coalesce(biologicsRegionsIds.registration_id, bioglyphRegions.registration_id),
                               'primaryMaterialId', coalesce(biologicsRegionsIds.primary_material_id, bioglyphRegions.primary_material_id),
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
                                    on bioglyphRegions.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id) and bioglyphRegions.sequence_type = 'AminoAcid'
                         left join (select distinct biologicsRegions.registration_id     as registration_id,
                                                    lineage.child_reg_id                 as childId,
                                                    biologicsRegions.type                as type,
                                                    biologicsRegions.sequence_json       as sequence_json,
                                                    biologicsRegions.sequence_type       as sequence_type,
                                                    biologicsRegions.primary_material_id as primary_material_id
                                    from Sequence_regions biologicsRegions
                                             inner join _reg_Lineage_Entry lineage
                                                        on biologicsRegions.registration_id = lineage.parent_reg_id) as biologicsRegionsIds
                                   on biologicsRegionsIds.childId = coalesce(members.registration_id, sub_reg_links.registration_id)
                         left join Lineage_Index lineageIndex on lineageIndex.predecessor_id = coalesce(members.submission_id, sub_reg_links.submission_id)
                         left join Protein_sequence_regions proteinSequenceRegions on proteinSequenceRegions.first_submission_id = lineageIndex.child_id
                         inner join (select csrl.sequence_region_registration_id as matchingReg, collect_list(pcrl.protein_registration_id) as protList
                                    from Chain_Sequence_region_reg_Link csrl
                                             inner join Protein_Chain_reg_Link pcrl on csrl.chain_registration_id = pcrl.chain_registration_id
                                    group by matchingReg) as proteins
                                   on proteinSequenceRegions.registration_id = proteins.matchingReg or bioglyphRegions.registration_id = proteins.matchingReg

                where sets.set_type = 'Protein Design Set'
                  and (members.material_type = 'Protein_sequence_region' or members.material_type = 'Nucleotide_sequence_region')
                  and lower(sets.name) like '%%%1$s%%'
                """.formatted(escapeLiteral(nameFilter));
        // A single type matches when either the parent's region or the member's own region has it;
        // a value X'Y is written as 'X\'Y'.
        if (regionType != null) {
            condition += """
                    and
                    (biologicsRegionsIds.type = '%1$s' or bioglyphRegions.type = '%1$s')
                    """.formatted(escapeLiteral(regionType));
        } else {
            condition += """
                    and
                    (biologicsRegionsIds.type in %1$s or bioglyphRegions.type in %1$s)
                    """.formatted(regionTypes);
        }
        // Ordering by setId is appended last so that rows of one set come together across pages.
        return condition + """
                order by
                setId
                """;
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslash just added before a quote. Example: a'b\ becomes a\'b\\.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
