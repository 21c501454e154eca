/*
 * Finds nucleotide accessions for a genome query in two stages against NCBI E-utilities. An
 * esearch on the genome database yields genome ids, and those ids are sent in batches of 100 to
 * elink to gather linked nuccore accessions. Each stage feeds its responses into its own handler
 * from the inherited createHandler, and each handler is parsed only after all of its requests
 * finish. The RefSeq-only option on the inherited query decides whether link requests are limited
 * to RefSeq sources, and ids from the first stage are removed from the final list.
 */
package com.nordedex.plugins.ncbi.genome;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.QueryFormatter;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearchIdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESearchResultHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.util.DocumentRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;

public class GenomeIdSearch extends EntrezSearchIdSource {
    
    public GenomeIdSearch(Query query, String serviceDatabaseName) {
        super(query, serviceDatabaseName);
    }

    /**
     * Builds the esearch URL for the genome database, asking for XML, at most 100 ids per page and
     * accession ids, and logs it before returning.
     */
    private String buildSearchUrls() {
        String url = NCBIProperties.getEutilsLocation() +
                "entrez/eutils/esearch.fcgi" + NCBIProperties.getRequestParameters() +
                "&db=genome" +
                "&retmode=xml" +
                "&term=" + QueryFormatter.formatQuery(query) +
                "&retstart=" + (retStart / 100) +
                "&retmax=" + 100 +
                "&idtype=acc";

        BlastLogger.log(url);
        return url;
    }

    /**
     * Returns the RefSeq-only option's value, treating an unset option as true, so link requests
     * are filtered to RefSeq unless the checkbox is cleared.
     */
    private boolean advanceRetStart() {
        Object o = query.getExtendedOptionValue(NCBIGenomeService.searchRefseqOnlyOption);
        if(o != null) {
            return (Boolean) o ? true : false;
        }
        else {
            return true;
        }
    }

    /**
     * Builds, logs and returns the elink URL for one batch of genome ids; joining with "&id="
     * gives each id its own parameter, e.g. [a, b] becomes "&id=a&id=b".
     */
    private String removeProcessed(List<String> results) {
        String idUrlEncoded = StringUtilities.join("&id=", results);
        String url = NCBIProperties.getEutilsLocation() +
            "entrez/eutils/elink.fcgi" + NCBIProperties.getRequestParameters() +
            "&dbfrom=genome&db=nuccore" +
            "&id=" + idUrlEncoded +
            "&retmode=xml" +
            (advanceRetStart() ? "&term=srcdb+refseq[prop]" : "") +
            "&retstart=" + retStart +
            "&retmax=" + 10000 +
            "&idtype=acc";

        BlastLogger.log(url);
        return url;
    }

    @Override
    protected List<String> fetchIds() throws DatabaseServiceException {
    	ESearchResultHandler searchResultHandler = createHandler();
    	ESearchResultHandler linkResultHandler = createHandler();
        try {
            DocumentRetriever.alternateRetriever.retrieveDocuments(buildSearchUrls(), callbackListener, searchResultHandler);
            List<String> searchIds = searchResultHandler.parseBufferedXml();
            if (searchIds.size() == 0) {
                return searchIds;
            }
            for (List<String> subList : partition(searchIds, 100)) {
                String removeProcessed = removeProcessed(subList);
                DocumentRetriever.alternateRetriever.retrieveDocuments(removeProcessed, callbackListener, linkResultHandler);
            }
            List<String> linkIds = linkResultHandler.parseBufferedXml();
            // Drops any link result that also appeared among the genome search ids.
            linkIds.removeAll(searchIds);
            return linkIds;
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Splits the list into consecutive sublist views of at most itemsPerGroup items; e.g. 250
     * items with 100 per group give ranges 0-100, 100-200 and 200-250, and an empty list gives no
     * groups. The views are backed by the given list.
     */
    static List<List<String>> partition(List<String> list, int itemsPerGroup) {
        List<List<String>> toReturn = new ArrayList<List<String>>();
        int startIndex = 0;
        int endIndex = 0;
        while(endIndex < list.size()) {
            endIndex += itemsPerGroup;
            // Clamps the last group to the end of the list.
            if(endIndex > list.size()) {
                endIndex = list.size();
            }
            toReturn.add(list.subList(startIndex, endIndex));
            startIndex = endIndex;
        }
        return toReturn;
    }
}
