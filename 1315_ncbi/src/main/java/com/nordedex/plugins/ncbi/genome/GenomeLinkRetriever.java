/*
 * Collects nuccore accession ids linked from a genome search. fetchIds first runs one esearch on
 * the genome database with the encoded query. It then sends the genome ids it found, 100 at a
 * time, to elink to get linked nuccore ids. The two passes are parsed into separate
 * CountAndIdHandler instances, and any id found in the genome pass is removed from the result.
 * advanceRetstart reads the refseq-only option, which adds a RefSeq filter term to each link
 * request.
 */
package com.nordedex.plugins.ncbi.genome;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.QueryEncoder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.CountAndIdHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchIdFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.eutils.xml.EutilsXmlReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;

/**
 * Searches the genome database first, then links the genome ids found to nuccore sequences,
 * optionally restricted to RefSeq entries.
 */
public class GenomeLinkRetriever extends SearchIdFetcher {
    public GenomeLinkRetriever(Query query, String searchUrl) {
        super(query, searchUrl);
    }

    /**
     * Builds the single esearch URL against db=genome, asking for at most 100 ids as accessions,
     * and logs it.
     */
    private String buildSearchUrls() {
        String url = NCBIProperties.getBaseUrl() + "entrez/eutils/esearch.fcgi" + NCBIProperties.getUrlParameters() + "&db=genome&retmode=xml&term=" + QueryEncoder.encode(query) + "&retstart=" + (retstart / 100) + "&retmax=100&idtype=acc";
        Logs.info(url);
        return url;
    }

    /**
     * Returns the query's searchRefseqOnly extended option. An unset (null) value counts as true,
     * so the RefSeq filter is on by default.
     */
    private boolean advanceRetstart() {
        Object searchRefseqOnlyResult = query.getExtendedOptionValue("searchRefseqOnly");
        return searchRefseqOnlyResult != null ? (Boolean) searchRefseqOnlyResult : true;
    }

    /**
     * Builds the genome-to-nuccore elink URL with one id parameter per genome id; for example [A,
     * B] gives id=A&id=B. The srcdb refseq term is added when advanceRetstart returns true.
     */
    private String removeDownloaded(List<String> genomeIds) {
        String genomeIdsString = StringUtilities.join("&id=",  genomeIds);
        String url = NCBIProperties.getBaseUrl() + "entrez/eutils/elink.fcgi" + NCBIProperties.getUrlParameters() + "&dbfrom=genome&db=nuccore&id=" + genomeIdsString + "&retmode=xml" +
                (advanceRetstart() ? "&term=srcdb+refseq[prop]" : "") +
                "&retstart=" + (retstart) + "&retmax=10000&idtype=acc";
        Logs.info(url);
        return url;
    }

    @Override
    protected List<String> fetchIds() throws DatabaseServiceException {
        List<String> firstPassIds;

        CountAndIdHandler firstPassHandler = createIdHandler();
        CountAndIdHandler idHandler = createIdHandler();
        try {
            // get genome ids
            EutilsXmlReader.read(buildSearchUrls(), progressListener, firstPassHandler);

            firstPassIds = firstPassHandler.getIds();
            // With no genome hits there is nothing to link, so the empty list is returned before
            // any elink request is made.
            if (firstPassIds.size() == 0) {
                return firstPassIds;
            }
            // map genome ids to nucleotide ids
            for (List<String> partition : partition(firstPassIds,100)) {
                EutilsXmlReader.read(removeDownloaded(partition), progressListener, idHandler);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        List<String> downloadedIds =  idHandler.getIds();
        // drop the ids found by the genome search
        downloadedIds.removeAll(firstPassIds);
        return downloadedIds;
    }

    /**
     * Splits ids into consecutive subList views of at most partitionSize elements. For example,
     * 250 ids with size 100 give the ranges [0,100), [100,200) and [200,250). An empty list gives
     * no partitions. The views are backed by ids, so ids must not be structurally modified while
     * they are in use.
     */
    static List<List<String>> partition(List<String> ids, int partitionSize) {
        List<List<String>> partition = new ArrayList<List<String>>();
        int i=0;
        int j=0;
        while(i < ids.size()) {
            j+=partitionSize;
            if(j > ids.size()) {
                j = ids.size();
            }
            partition.add(ids.subList(i,j));
            i = j;
        }
        return partition;
    }
}
