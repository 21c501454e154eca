/*
 * Asks the NCBI elink service for provider links (cmd=prlinks) for the ids in the set database,
 * then parses the XML reply. Each IdUrlSet that has an Id is reported with the Url text of its
 * ObjUrl, or null, first to the subclass's onUrlFound and then to each listener. setIds and
 * setDbName must be called before run. onFinished is called after the loop or after a caught fetch
 * or parse error, but not on the early returns for a missing reply or missing elements.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.NcbiUrls;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.UrlJdomRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

import unnamed.DebugLog;

abstract class LinkUrlFetcher implements Runnable {

    /**
     * Empty by default, which makes run send an id parameter with no value.
     */
    String[] ids = new String[0];
    /**
     * Unset, it is appended to the request as the text "null".
     */
    protected String dbName = null;
    private ArrayList<LinkListener> listeners = new ArrayList<LinkListener>();

    public interface LinkListener {
        void onUrlFound(String linkId, String url);
    }

    final void setIds(String[] ids) {
        this.ids = ids;
    }

    final void setDbName(String dbName) {
        this.dbName = dbName;

    }

    public void run() {
        StringBuilder url = new StringBuilder();
        url.append(NcbiUrls.getBaseUrl());
        url.append("entrez/eutils/elink.fcgi");
        url.append(NcbiUrls.getToolQuery());
        url.append("&cmd=prlinks");
        url.append("&db=");
        url.append(dbName);
        url.append("&id=");
        // Joins the ids with commas; for example {"1", "2"} gives "&id=1,2".
        boolean first = true;
        for (String eachId : ids) {
            if (!first) {
                url.append(",");
            }
            first = false;
            url.append(eachId);
        }

        try {
            Element element = new UrlJdomRetriever().fetchElementFromUrl(url.toString());
            // This return and the two below leave without calling onFinished.
            if (element == null) {
                return;
            }

            Element linkSet = element.getChild("LinkSet");
            if (linkSet == null) {
                return;
            }
            Element idUrlList = linkSet.getChild("IdUrlList");
            if (idUrlList == null) {
                return;
            }
            // Only the first LinkSet and its first IdUrlList are read; any further ones in the
            // reply are ignored.
            List<?> elIdUrlSets = idUrlList.getChildren("IdUrlSet");
            for (Object elIdUrlSet : elIdUrlSets) {
                if (!(elIdUrlSet instanceof Element)) {
                    continue;
                }
                Element elementIdUrlSet = (Element) elIdUrlSet;
                String linkId  = elementIdUrlSet.getChildText("Id");
                Element elObjUrl = elementIdUrlSet.getChild("ObjUrl");
                // Sets without an Id are skipped; sets without an ObjUrl, or an ObjUrl without a
                // Url, are reported with a null url.
                if (linkId != null) {
                    String urlString = null;
                    if (elObjUrl != null) {
                        urlString = elObjUrl.getChildText("Url");
                    }
                    DebugLog.debug("found ID =" + linkId +
                            "URL =" + ((urlString == null) ? "none" : urlString));
                    notifyUrl(linkId, urlString);
                }
            }
        } catch (IOException e) {
        } catch (JDOMException e) {
        } catch (DatabaseServiceException e) {
        }

        onFinished();
    }

    protected abstract void onUrlFound(String id, String url);

    protected abstract void onFinished();

    /**
     * The subclass hook runs before the listeners, and the listeners run in the order they are in
     * the list.
     */
    protected void notifyUrl(String id, String url) {
        onUrlFound(id, url);
        for (LinkListener each : listeners) {
            each.onUrlFound(id, url);
        }
    }

}
