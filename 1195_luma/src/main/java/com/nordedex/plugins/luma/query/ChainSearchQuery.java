/*
 * Builds the SQL for chains in protein design sets whose lowercased name contains the search text,
 * one row per set and chain with the chain id, sequence JSON, a fixed AminoAcid sequence type and
 * linked protein ids in a struct. The constructor freezes the SQL and registers cancellation, and
 * execute passes pages to a RegionResultHandler.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

public class ChainSearchQuery extends SearchQuery<SequenceSetsRegionResults> {
    private final String searchText;

    public ChainSearchQuery(String searchText, int pageSize, String productsUrl, RetrieveCallback callback) {
        this.searchText = searchText;

        // searchText is assigned above because getQuery reads it here.
        query = new SqlQuery<>(getQuery(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(query::cancel);
        this.resultHandler = new RegionResultHandler(callback, productsUrl);
    }

    @Override
    String getQuery() {
        // The protein subquery collects protein ids per chain, and because it is left joined,
        // chains with no protein links still appear with a null list; ordering by set id keeps
        // each set's rows adjacent.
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
                  and lower(sets.name) like '%{searchText}%'
                order by sets.set_id
                """
                .replace("{searchText}", escapeLiteral(searchText));
    }

    /**
     * Doubles backslashes first, then prefixes quotes, e.g. it's becomes it\'s.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
