/*
 * Finds nucleotide record accessions for a genome query in two E-utilities steps. An esearch
 * against the genome database returns accessions, and these are sent in groups of 100 to elink to
 * collect the linked nuccore accessions, optionally limited to RefSeq. Both responses are parsed
 * by parsers from createSummary, and the inherited query and retstart offset feed both URLs. The
 * genome accessions themselves are removed from the linked list before it is returned.
 */
package com.nordedex.plugins.ncbi.genome;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchResultParser;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.QueryBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever.DocumentRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;

public class GenomeSearchRetriever extends EsearchIdGatherer {
    public GenomeSearchRetriever(Query query, String summaryString) {
        super(query, summaryString);
    }

    private String buildSearchUrl() {
        String ur = NCBIProperties.getBaseUrl() + "entrez/eutils/esearch.fcgi"
                + NCBIProperties.getUrlParameters()
                + "&db=genome&retmode=xml&term=" + QueryBuilder.buildQueryStrings(query)
                + "&retstart=" + (retstart / 100) + "&retmax=" + 100 + "&idtype=acc";

        com.nordedex.geneious.common.b.b.a(ur);
        return ur;
    }

    /**
     * RefSeq filtering is on when the query carries no value for the option, the same default as
     * the checkbox in NCBIGenomeService.
     */
    private boolean isRefseqOnly() {
        Object refseqOnly = query.getExtendedOptionValue(NCBIGenomeService.REFSEQ_ONLY_OPTION);
        return refseqOnly != null ? (Boolean)refseqOnly : true;
    }
    private String buildLinkUrl(List<String> searchResults) {
        // Each id becomes its own id parameter: ["A","B"] joins to "A&id=B", and after the leading
        // "&id=" literal the URL holds "&id=A&id=B".
        String ids = StringUtilities.join("&id=", searchResults);
        String ur = NCBIProperties.getBaseUrl() + "entrez/eutils/elink.fcgi"
                + NCBIProperties.getUrlParameters()
                + "&dbfrom=genome&db=nuccore&id=" + ids + "&retmode=xml"
                + (isRefseqOnly() ? "&term=srcdb+refseq[prop]" : "")
                + "&retstart=" + retstart + "&retmax=" + 10000 + "&idtype=acc";

        com.nordedex.geneious.common.b.b.a(ur);
        return ur;
    }

    // searches the genome database, then links the found ids to nucleotide records
    @Override
    protected List<String> searchIds() throws DatabaseServiceException {
        SearchResultParser resultParser = createSummary();
        SearchResultParser linkParser = createSummary();
        List<String> searchResults;
        try {
            DocumentRetriever.urlRetriever.retrieve(buildSearchUrl(), progressCallback, resultParser);
            searchResults = resultParser.getIds();
            // An empty search returns the empty list at once and sends no link requests.
            if(searchResults.size() == 0) {
                return searchResults;
            }
            // Every link request feeds the same parser, so ids accumulate across batches; 250
            // search results give batches of 100, 100 and 50.
            for(List<String> batch : partition(searchResults, 100)) {
                DocumentRetriever.urlRetriever.retrieve(buildLinkUrl(batch), progressCallback, linkParser);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        List<String> ids = linkParser.getIds();
        // Drops any linked id that is also a genome search result, so only the linked records
        // remain.
        ids.removeAll(searchResults);
        return ids;
    }

    /**
     * Returns consecutive subList views of the input with the remainder in the last one; an empty
     * input yields no partitions.
     */
    static List<List<String>> partition(List<String> ids, int partionSize) {
        List<List<String>> partitions = new ArrayList<List<String>>();
        for(int i = 0; i < ids.size(); ) {
            int end = i + partionSize;
            if(end > ids.size()) {
                end = ids.size();
            }
            partitions.add(ids.subList(i, end));
            i = end;
        }
        return partitions;
    }
}
