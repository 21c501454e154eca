/*
 * Finds chains that are members of protein design sets whose lowercased name contains the term,
 * one row per set and chain. Each chain is packed as an amino acid region struct carrying its
 * linked protein ids and handed to a RegionResultHandler. Callback cancellation is wired into the
 * fetcher in both directions.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

public class SetsChainRegionQuery extends BaseSearchQuery<SequenceSetsRegionResults> {

    public SetsChainRegionQuery(String term, int limit, String suffix, RetrieveCallback callback, QueryOptions options) {
        this.term = term;

        this.fetcher = new PagedQuery<>(buildSql(), SequenceSetsRegionResults.class);
        this.limit = limit;

        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);

        this.resultHandler = new RegionResultHandler(callback, suffix, options);
    }

    @Override
    String buildSql() {
        // The subquery collects protein registration ids per chain, and the left join keeps chains
        // with no linked protein, whose proteinIds is then null. Only members of material type
        // Chain in sets of type Protein Design Set match, and rows are ordered by set, then chain.
        String sql = """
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
        """;
        // Formatting turns '%%%s%%' into a substring pattern such as '%ab%' for term ab.
        return sql.formatted(escapeStringLiteral(term));
    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private final String term;

}
