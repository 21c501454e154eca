/*
 * Builds the SQL text that fetches each sequence region of the members of every matching set,
 * together with the protein IDs linked to that region. Protein design sets contribute their amino
 * acid regions of the chosen types. They also contribute the regions whose registration is a
 * 'Predicted_translation' lineage parent of the member. Other sets contribute their members'
 * regions directly. Rows come back with setId first in the ordering, which the batching and
 * grouping handlers rely on to know when a set is complete.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.services.LumaSequenceSetsService;

import java.util.List;

/**
 * Static helper only; it is package-private and has no public way to create an instance.
 */
final class RegionQuery {
    
    /**
     * Read once when the class is initialized; it serves as the region type list for protein
     * design sets whenever no types are selected.
     */
    private static final String defaultRegionTypes = LumaSequenceSetsService.getDefaultRegionTypes();

    private RegionQuery() {
    }

    /**
     * Build the Luma region SQL query.
     * 
     * <p>{@code setMembers} resolves each set member's registration and submission
     * IDs. The query returns one row per distinct set and region, carrying the
     * region's sequence data and linked protein IDs, ordered by set and region.
     *
     * <p>Placeholders: the region types for protein design sets, an optional region
     * type filter for other sets, and the search where clause.
     */
    static String buildRegionQuery(List<String> selectedRegionTypes, String searchWhereClause) {
        // A null selection falls back to the default types and leaves other sets unfiltered. A
        // non-null selection is quoted and joined, and then limits both protein design regions and
        // other sets' regions. The result is placed right after in, so it has to render as an SQL
        // value list.
        String seqRegionTypesList = selectedRegionTypes != null ? PagedSqlQuery.quoteAndJoin(selectedRegionTypes) : defaultRegionTypes;
        // Starts with and because it is appended to the where condition of the third allRegions
        // branch; the empty string lets that branch keep every region type. The coalesce there
        // also lets sets with no type take that branch.
        String directRegionsFilter = selectedRegionTypes == null ? "" : "and directRegions.type in " + seqRegionTypesList;

        // Placeholders are positional, so any literal percent sign added to the template must be
        // written as %%. A design region with no predicted translation still yields a row from the
        // left join, but its region_name is null, so filteredRegions drops it. The search clause
        // is wrapped in parentheses so an or inside it cannot skip the material type test.
        // Predicted translation rows keep the amino acid region's ID as possibleProteinLinkId, so
        // they inherit that region's proteins. Protein lists from both link paths are merged and
        // deduplicated, then left-joined, so regions without proteins still return.
        return
        """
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
                   aminoAcidRegion.primary_material_id                             as aminoAcidPrimaryMaterialId,
                   aminoAcidRegion.name                                            as aminoAcidName
            from setMembers
                     inner join Sequence_regions aminoAcidRegion
                                on aminoAcidRegion.registration_id = setMembers.resolvedRegistrationId and aminoAcidRegion.sequence_type = 'AminoAcid'
            where setMembers.setType = 'Protein Design Set' and aminoAcidRegion.type in %1$s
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
                   predictedTranslationRegionIds.registration_id                   as predictedTranslationRegistrationId,
                   predictedTranslationRegionIds.name                             as predictedTranslationName
            from proteinDesignRegions
                     left join (select distinct predictedTranslationRegions.registration_id     as registration_id,
                                                lineage.child_reg_id                            as childId,
                                                predictedTranslationRegions.type                as type,
                                                predictedTranslationRegions.sequence_json       as sequence_json,
                                                predictedTranslationRegions.sequence_type       as sequence_type,
                                                predictedTranslationRegions.primary_material_id as primary_material_id,
                                                predictedTranslationRegions.name                as name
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
                   aminoAcidPrimaryMaterialId  as primary_material_id,
                   aminoAcidName               as name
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
                   predictedTranslationPrimaryMaterialId  as primary_material_id,
                   predictedTranslationName               as name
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
                   directRegions.primary_material_id               as primary_material_id,
                   directRegions.name                              as name
            from setMembers
                     inner join Sequence_regions directRegions
                                on directRegions.registration_id = setMembers.resolvedRegistrationId
            where coalesce(setMembers.setType, '') <> 'Protein Design Set' %2$s
        ),
        
        filteredRegions as (
            select *
            from allRegions
            where (materialType = 'Protein_sequence_region' or materialType = 'Nucleotide_sequence_region')
              and (%3$s)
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
                       'name', base.name,
                       'sequenceJson', base.sequence_json,
                       'sequenceType', base.sequence_type,
                       'proteinIds', regionProteinsByRegion.protList) as regions
        from filteredRegions base
                 left join regionProteinsByRegion
                           on regionProteinsByRegion.regionId = base.regionId
        order by setId, setName, regions.regionId
        """.formatted(seqRegionTypesList, directRegionsFilter, searchWhereClause);
    }
}
