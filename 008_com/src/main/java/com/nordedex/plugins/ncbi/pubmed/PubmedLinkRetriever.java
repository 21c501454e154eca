/*
 * Queries the NCBI elink service for full-text provider links of a set of IDs and reports each ID
 * and URL pair to onLinkFound and then to any registered listeners. Subclasses set the database
 * and IDs before run. run builds one request for all IDs and walks the returned LinkSet, IdUrlList
 * and IdUrlSet elements. It reaches onLinksFinished after that walk, or after a fetch or parse
 * error has been swallowed.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.NcbiDatabaseInfo;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.RemoteXmlRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

abstract class PubmedLinkRetriever implements Runnable {
    /**
     * Starts as an empty array so run can loop over it before setIds is called.
     */
    String[] ids = new String[0];
    protected String database = null;

    private ArrayList<LinkListener> linkListeners = new ArrayList<LinkListener>();

    public interface LinkListener {
        void onLinkFound(String id, String url);
    }

    final void setIds(String[] ids) {
        this.ids = ids;
    }

    final void setDatabase(String database) {
        this.database = database;
    }

    public void run() {

        StringBuilder url = new StringBuilder();

        url.append(NcbiDatabaseInfo.getBaseUrl());
        url.append("entrez/eutils/elink.fcgi");
        url.append(NcbiDatabaseInfo.getToolParams());
        url.append("&cmd=prlinks");
        url.append("&db=");
        url.append(database);
        url.append("&id=");

        // Tracks whether an ID has been written yet, so commas go only between IDs; for example
        // {"11", "22"} becomes id=11,22.
        boolean none = true;

        for (String id : ids) {
            if (!none) {
                url.append(",");
            }
            none = false;
            url.append(id);
        }

        try {
            RemoteXmlRetriever retriever = new RemoteXmlRetriever();
            Element linkSetElement = retriever.fetchXml(url.toString());

            if (linkSetElement == null) {
                return;
            }

            Element linkSet = linkSetElement.getChild("LinkSet");

            if (linkSet == null) {
                return;
            }

            Element urlList = linkSet.getChild("IdUrlList");

            if (urlList == null) {
                return;
            }

            List list = urlList.getChildren("IdUrlSet");

            for (Object k : list) {
                if (k instanceof Element) {
                    Element idsetElement = (Element) k;

                    String id = idsetElement.getChildText("Id");
                    Element objectUrl = idsetElement.getChild("ObjUrl");

                    // Sets without an Id are skipped, while an Id with no ObjUrl, or an ObjUrl
                    // without a Url, is still reported with a null URL.
                    if (id != null) {
                        String urlString = null;
                        if (objectUrl != null) {
                            urlString = objectUrl.getChildText("Url");
                        }
                        Logs.fine("found ID =" + id + "URL =" + (urlString != null ? urlString : "none"));
                        notifyLinkFound(id, urlString);
                    }
                }
            }
        } catch (IOException ignore) {
        } catch (JDOMException ignore2) {
        } catch (DatabaseServiceException ignore3) {
        }
        onLinksFinished();
    }

    protected abstract void onLinkFound(final String id, final String url);

    protected abstract void onLinksFinished();

    /**
     * The subclass hook runs first, then each listener in the order it was added.
     */
    protected void notifyLinkFound(String id, String url) {
        onLinkFound(id, url);
        for (LinkListener listener : linkListeners) {
            listener.onLinkFound(id, url);
        }
    }
}
