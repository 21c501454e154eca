/*
 * Builds a single SQL query that finds sequence sets whose name contains the search text and
 * returns, for each set, its sequence regions together with the protein registrations linked to
 * them, optionally limited to chosen region types. One public constructor takes explicit region
 * values and a region-specific result handler, and the other passes no values and an any-region
 * handler. Both delegate to a private constructor that stores the inputs, renders the query text
 * once through getQueryString and ties the query's cancellation to the retrieve callback. It also
 * fills the inherited query, pageSize and handler fields.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.services.LumaSequenceSetsService;

import java.util.List;

/**
 * Provides methods for running a Sequence Sets, Region query against the Luma Backend.
 */
public class SequenceSetsRegionQuery extends SequenceSetsQuery<SequenceSetsRegionResults> {
    /**
     * Raw search text as given by the caller; it is escaped only when spliced into the query
     * string.
     */
    private final String searchText;
    /**
     * Region types chosen by the caller, or null when nothing was selected; null changes two parts
     * of the generated query.
     */
    private final List<String> selectedRegionValues;
    /**
     * As an instance field initializer this is set before the constructor body runs, so it is
     * ready when the private constructor calls getQueryString; it serves as the region-type list
     * when no values were selected.
     */
    private final String ALL_REGIONS = LumaSequenceSetsService.getAllRegionsQueryList();

    /**
     * Constructs a new instance of {@link SequenceSetsRegionQuery}.
     * @param searchText the text the set name should contain
     * @param pageSize the number of results per page
     * @param regionName the region name to search over
     * @param regionValues the region value to search for
     * @param callback the callback to add documents to
     * @param errorAggregator collects errors encountered while handling results
     */
    public SequenceSetsRegionQuery(String searchText, int pageSize, String regionName, List<String> regionValues, RetrieveCallback callback, QueryResultErrorAggregator errorAggregator) {
        // Region-specific variant: the given values restrict region types in every branch of the
        // query, while regionName goes only to the handler and never into the SQL.
        this(
                searchText,
                regionValues,
                pageSize,
                new SequenceSetRegionHandler(callback, regionName, errorAggregator),
                callback
        );
    }

    /**
     * Constructs a new instance of {@link SequenceSetsRegionQuery}.
     * @param searchText the text the set name should contain
     * @param pageSize the number of results per page
     * @param callback the callback to add documents to
     * @param errorAggregator collects errors encountered while handling results
     */
    public SequenceSetsRegionQuery(String searchText, int pageSize, RetrieveCallback callback, QueryResultErrorAggregator errorAggregator) {
        // Any-region variant: null region values make the query use ALL_REGIONS for protein design
        // sets and apply no region-type condition to other sets.
        this(
                searchText,
                null,
                pageSize,
                new SequenceSetsAnyRegionHandler(callback, errorAggregator),
                callback
        );
    }

    /**
     * Shared by both public constructors; the callback is used here to register the cancel
     * listener and the cancel check.
     */
    private SequenceSetsRegionQuery(String searchText,
                                    List<String> selectedRegionValues,
                                    int pageSize,
                                    SequenceResultHandler<SequenceSetsRegionResults> handler,
                                    RetrieveCallback callback) {
        this.searchText = searchText;
        this.selectedRegionValues = selectedRegionValues;
        // The fields read by getQueryString must be assigned before this line, otherwise the query
        // would be built with a null search text and would always take the no-selection branch.
        query = new RegistrationLumaSqlQuery<>(getQueryString(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        this.handler = handler;
        // Cancelling the search cancels the running query, and the query can also poll the
        // callback's canceled flag itself.
        callback.addSearchCancelledListener(query::cancel);
        query.setCancelCheck(callback::isCanceled);
    }

    /**
     * Fills three format arguments: %1$s is the escaped search text inside a like pattern whose
     * doubled percent signs become literal wildcards, so the set name only has to contain it; %2$s
     * is the region-type list; %3$s is the optional extra condition. Rows pass through setMembers,
     * where each member falls back to Sub_Reg_Links for a missing registration or submission id.
     * They then go through three region sources merged by union all and on to filteredRegions, and
     * finally come out as distinct set and region rows with the region fields packed into a named
     * struct, sorted by set id, set name and region id.
     */
    @Override
    String getQueryString() {
        // With selected values the filter is the SQL list built by asSqlList, and without them it
        // is ALL_REGIONS; it fills %2$s, which only the protein design set branch uses.
        String regionTypeFilter = (selectedRegionValues != null) ? LumaSqlQuery.asSqlList(selectedRegionValues) : ALL_REGIONS;
        // For sets other than protein design sets the region-type condition is appended only when
        // values were selected, so with no selection every directly linked region of those sets is
        // kept.
        String nonProteinRegionTypeClause = (selectedRegionValues == null) ? "" : "and directRegions.type in " + regionTypeFilter;
        // Protein design sets contribute their amino-acid regions plus any region recorded as a
        // Predicted_translation lineage parent of the member, with the lineage type compared
        // case-insensitively. The left join leaves null region names where no translation exists,
        // and filteredRegions drops those rows. Other sets, including ones with a null set type
        // thanks to coalesce, contribute their directly linked regions. Protein ids are gathered
        // per possibleProteinLinkId, both through Lineage_Index from the submission and directly
        // through the chain links, then flattened and deduplicated. For example, a translation row
        // carries its amino-acid region's id as possibleProteinLinkId, so it receives the same
        // protein list.
        return """
                with setMembers as (
                    select sets.set_id                                                      as setId,
                           sets.name                                                        as setName,
                           sets.set_type                                                    as setType,
                           members.material_type                                            as materialType,
                           coalesce(members.registration_id, sub_reg_links.registration_id) as resolvedRegistrationId,
                           coalesce(members.submission_id, sub_reg_links.submission_id)     as resolvedSubmissionId
                    from Sets sets
                             inner join Set_Members members
                                        on sets.set_id = members.set_id
                             left join Sub_Reg_Links sub_reg_links
                                       on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id
                ),

                proteinDesignRegions as (
                    select setMembers.setId                                                as setId,
                           setMembers.setName                                              as setName,
                           setMembers.materialType                                         as materialType,
                           setMembers.resolvedSubmissionId                                 as submissionId,
                           setMembers.resolvedRegistrationId                               as resolvedRegistrationId,
                           aminoAcidRegion.registration_id                                 as aminoAcidRegistrationId,
                           aminoAcidRegion.type                                            as aminoAcidType,
                           aminoAcidRegion.sequence_json                                   as aminoAcidSequenceJson,
                           aminoAcidRegion.sequence_type                                   as aminoAcidSequenceType,
                           aminoAcidRegion.primary_material_id                             as aminoAcidPrimaryMaterialId
                    from setMembers
                             inner join Sequence_regions aminoAcidRegion
                                        on aminoAcidRegion.registration_id = setMembers.resolvedRegistrationId and aminoAcidRegion.sequence_type = 'AminoAcid'
                    where setMembers.setType = 'Protein Design Set' and aminoAcidRegion.type in %2$s
                ),

                predictedTranslations as (
                    select proteinDesignRegions.setId                                      as setId,
                           proteinDesignRegions.setName                                    as setName,
                           proteinDesignRegions.materialType                               as materialType,
                           proteinDesignRegions.submissionId                               as submissionId,
                           proteinDesignRegions.aminoAcidRegistrationId                    as possibleProteinLinkId,
                           predictedTranslationRegionIds.type                              as predictedTranslationType,
                           predictedTranslationRegionIds.sequence_json                     as predictedTranslationSequenceJson,
                           predictedTranslationRegionIds.sequence_type                     as predictedTranslationSequenceType,
                           predictedTranslationRegionIds.primary_material_id               as predictedTranslationPrimaryMaterialId,
                           predictedTranslationRegionIds.registration_id                   as predictedTranslationRegistrationId
                    from proteinDesignRegions
                             left join (select distinct predictedTranslationRegions.registration_id     as registration_id,
                                                        lineage.child_reg_id                            as childId,
                                                        predictedTranslationRegions.type                as type,
                                                        predictedTranslationRegions.sequence_json       as sequence_json,
                                                        predictedTranslationRegions.sequence_type       as sequence_type,
                                                        predictedTranslationRegions.primary_material_id as primary_material_id
                                        from Sequence_regions predictedTranslationRegions
                                                 inner join _reg_Lineage_Entry lineage
                                                            on predictedTranslationRegions.registration_id = lineage.parent_reg_id
                                                            where lineage.lineage_type collate UTF8_LCASE = 'Predicted_translation') as predictedTranslationRegionIds
                                       on predictedTranslationRegionIds.childId = proteinDesignRegions.resolvedRegistrationId
                ),

                allRegions as (
                    select setId,
                           setName,
                           materialType,
                           submissionId                as submissionId,
                           aminoAcidRegistrationId     as possibleProteinLinkId,
                           aminoAcidRegistrationId     as regionId,
                           aminoAcidType               as region_name,
                           aminoAcidSequenceJson       as sequence_json,
                           aminoAcidSequenceType       as sequence_type,
                           aminoAcidPrimaryMaterialId  as primary_material_id
                    from proteinDesignRegions

                    union all

                    select setId,
                           setName,
                           materialType,
                           submissionId                           as submissionId,
                           possibleProteinLinkId                  as possibleProteinLinkId,
                           predictedTranslationRegistrationId     as regionId,
                           predictedTranslationType               as region_name,
                           predictedTranslationSequenceJson       as sequence_json,
                           predictedTranslationSequenceType       as sequence_type,
                           predictedTranslationPrimaryMaterialId  as primary_material_id
                    from predictedTranslations

                    union all

                    select setMembers.setId                                as setId,
                           setMembers.setName                              as setName,
                           setMembers.materialType                         as materialType,
                           setMembers.resolvedSubmissionId                 as submissionId,
                           directRegions.registration_id                   as possibleProteinLinkId,
                           directRegions.registration_id                   as regionId,
                           directRegions.type                              as region_name,
                           directRegions.sequence_json                     as sequence_json,
                           directRegions.sequence_type                     as sequence_type,
                           directRegions.primary_material_id               as primary_material_id
                    from setMembers
                             inner join Sequence_regions directRegions
                                        on directRegions.registration_id = setMembers.resolvedRegistrationId
                    where coalesce(setMembers.setType, '') <> 'Protein Design Set' %3$s
                ),

                filteredRegions as (
                    select *
                    from allRegions
                    where (materialType = 'Protein_sequence_region' or materialType = 'Nucleotide_sequence_region')
                      and lower(setName) like \'%%%1$s%%\'
                      and region_name is not null
                ),

                regionProteinsRaw as (
                    select base.possibleProteinLinkId    as regionId,
                           proteins.protList as protList
                    from filteredRegions base
                             left join Lineage_Index lineageIndex on lineageIndex.predecessor_id = base.submissionId
                             left join Protein_sequence_regions proteinSequenceRegions on proteinSequenceRegions.first_submission_id = lineageIndex.child_id
                             inner join (select csrl.sequence_region_registration_id as matchingReg, collect_list(pcrl.protein_registration_id) as protList
                                         from Chain_Sequence_region_reg_Link csrl
                                                  inner join Protein_Chain_reg_Link pcrl on csrl.chain_registration_id = pcrl.chain_registration_id
                                         group by matchingReg) as proteins
                                        on proteinSequenceRegions.registration_id = proteins.matchingReg
                    where base.possibleProteinLinkId in (select regionId from filteredRegions)

                    union all

                    select base.possibleProteinLinkId    as regionId,
                           proteins.protList as protList
                    from filteredRegions base
                             inner join (select csrl.sequence_region_registration_id as matchingReg, collect_list(pcrl.protein_registration_id) as protList
                                         from Chain_Sequence_region_reg_Link csrl
                                                  inner join Protein_Chain_reg_Link pcrl on csrl.chain_registration_id = pcrl.chain_registration_id
                                         group by matchingReg) as proteins
                                        on base.possibleProteinLinkId = proteins.matchingReg
                    where base.possibleProteinLinkId in (select regionId from filteredRegions)
                ),

                regionProteins as (
                    select regionId, array_distinct(flatten(collect_list(protList))) as protList
                    from regionProteinsRaw
                    group by regionId
                ),

                regionProteinsByRegion as (
                    select base.regionId                                        as regionId,
                           array_distinct(flatten(collect_list(regionProteins.protList))) as protList
                    from filteredRegions base
                             left join regionProteins
                                       on regionProteins.regionId = base.possibleProteinLinkId
                    group by base.regionId
                )

                select distinct base.setId   as setId,
                       base.setName as setName,
                       named_struct(
                               'regionId', base.regionId,
                               'primaryMaterialId', base.primary_material_id,
                               'regionName', base.region_name,
                               'sequenceJson', base.sequence_json,
                               'sequenceType', base.sequence_type,
                               'proteinIds', regionProteinsByRegion.protList) as regions
                from filteredRegions base
                         left join regionProteinsByRegion
                                   on regionProteinsByRegion.regionId = base.regionId
                order by setId, setName, regions.regionId
                """.formatted(escapeStringLiteralContent(searchText), regionTypeFilter, nonProteinRegionTypeClause);
    }

    /**
     * Makes text fit inside a single-quoted SQL string literal by backslash-escaping backslashes
     * and single quotes.
     */
    private static String escapeStringLiteralContent(String value) {
        // Null is returned unchanged, and String.formatted then renders it as the word null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, because the reverse order would also
        // double the backslash just added for each quote; for example it's becomes it\'s and a\b
        // becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
