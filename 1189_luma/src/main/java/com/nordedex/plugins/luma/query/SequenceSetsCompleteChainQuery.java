/*
 * Finds protein chains of protein design sets whose name contains the search text, with the
 * proteins each chain belongs to, and feeds each page to a region handler. The constructor builds
 * the SQL, stores the page size, links search cancellation to the query and names the region the
 * handler uses for its documents; run in the base class drives paging and the final flush.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

public class SequenceSetsCompleteChainQuery extends SequenceSetsQuery<SequenceSetsRegionResults> {
    private final String searchText;

    public SequenceSetsCompleteChainQuery(String searchText, final int pageSize, String searchRegionName, RetrieveCallback callback, QueryResultErrorAggregator queryErrorAggregator) {
        // Assigned before the query is built, because getQueryString reads it inside this
        // constructor.
        this.searchText = searchText;
        this.query = new RegistrationLumaSqlQuery<>(getQueryString(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(query::cancel);
        query.setCancelCheck(callback::isCanceled);
        // Each set's chains are grouped under searchRegionName, which becomes part of the document
        // names.
        this.handler = new SequenceSetRegionHandler(callback, searchRegionName, queryErrorAggregator);
    }

    @Override
    String getQueryString() {
        // Every row is declared 'AminoAcid', so any chain converting to another kind is rejected
        // by the type check. The subquery collects protein ids per chain; the left join leaves
        // protList null for chains linked to no protein. Only 'Chain' members of 'Protein Design
        // Set' sets match, and rows are ordered by set then chain so a set's rows stay contiguous.
        return """
                select sets.set_id as setId,
                       sets.name    as setName,
                       named_struct('regionId', chains.registration_id, 'sequenceJson', chains.sequence_json,
                                    'sequenceType', 'AminoAcid', 'proteinIds', proteins.protList) as regions
                from Sets sets
                         inner join Set_Members members on sets.set_id = members.set_id
                         left join Sub_Reg_Links sub_reg_links
                                   on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id
                         inner join Chains chains
                                    on chains.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id)
                         left join (select collect_list(pcrl.protein_registration_id) as protList, pcrl.chain_registration_id as chainLinkId
                                    from Protein_Chain_reg_Link pcrl
                                    group by chainLinkId) as proteins
                                   on chains.registration_id = chainLinkId
                where sets.set_type = 'Protein Design Set'
                  and members.material_type = 'Chain'
                  and lower(sets.name) like '%%%s%%'
                order by sets.set_id, chains.registration_id
                """.formatted(escapeSqlStringLiteral(searchText));
    }
}
