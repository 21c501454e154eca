/*
 * Finds Protein Design Sets whose lower-cased name contains the filter and returns, ordered by set
 * id, each member that resolves to a chain, as a region holding the chain's id, its sequence JSON,
 * a fixed AminoAcid type and the protein ids linked to that chain. Pages go to a
 * SequenceSetsRegionRetriever for the data source; the SQL is built once in the constructor, and
 * search cancellation reaches the executor.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

public class CompleteChainRetriever extends BaseQuery<SequenceSetsRegionResults> {

    private final String nameFilter;

    public CompleteChainRetriever(String nameFilter, int pageSize, String dataSourceId, RetrieveCallback callback) {
        this.nameFilter = nameFilter;
        // Built after nameFilter is assigned, since buildSql reads it; the cancel listener below
        // needs executor to exist.
        this.executor = new SqlQueryContinuer<>(buildSql(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(executor::cancel);
        this.consumer = new SequenceSetsRegionRetriever(callback, dataSourceId);
    }

    @Override
    String buildSql() {
        // The protein subquery is a left join, so a chain with no protein links still appears with
        // a null protList; the struct carries no regionName or primaryMaterialId.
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
                order by sets.set_id
                """.formatted(escapeLiteral(nameFilter));
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
