/*
 * Queries NCBI's elink service for the full-text links of a batch of accessions, then passes each
 * returned ID and its link to a subclass hook and to registered listeners. Callers set the
 * accessions and the database before run builds a single request from them. run fetches the XML
 * reply and walks LinkSet, IdUrlList and each IdUrlSet in turn. Fetch and parse exceptions are
 * swallowed, and onFinished runs once the sets are processed or such an exception has been caught.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.XmlFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

abstract class ElinkUrlRetriever implements Runnable {


    /**
     * Defaults to an empty array so run never iterates over null; with no accessions the request
     * carries an empty id parameter.
     */
    String[] accessions = new String[0];

    final void setAccessions(String[] accessions) {
        this.accessions = accessions;
    }

    /**
     * Must be set before run, because it is appended as is into the db parameter of the request.
     */
    protected String database = null;

    final void setDatabase(String database) {
        this.database = database;
    }

    @Override
    public void run() {
        StringBuilder url = new StringBuilder();
        url.append(NCBIProperties.getEutilsLocation());
        url.append("entrez/eutils/elink.fcgi");
        url.append(NCBIProperties.getRequestParameters());
        url.append("&cmd=prlinks");
        url.append("&db=").append(database);
        url.append("&id=");
        // Joins the accessions with commas and no trailing separator, so A1 and B2 give id=A1,B2.
        boolean first = true;
        for (String accession : accessions) {
            if (!first) {
                url.append(",");
            }
            first = false;
            url.append(accession);
        }
        url.append("&idtype=acc");
        try {
            Element result = new XmlFetcher().fetch(url.toString());
            if (result == null) {
                return;
            }
            Element linkSet = result.getChild("LinkSet");
            if (linkSet == null) {
                return;
            }
            Element idUrlList = linkSet.getChild("IdUrlList");
            if (idUrlList == null) {
                return;
            }
            // Children that are not elements and sets without an Id are skipped. A set with no
            // ObjUrl is still reported, with a null link.
            List<?> urlSets = idUrlList.getChildren("IdUrlSet");
            for (Object setObject : urlSets) {
                if (!(setObject instanceof Element)) {
                    continue;
                }
                Element set = (Element) setObject;
                String id = set.getChildText("Id");
                Element objUrl = set.getChild("ObjUrl");
                if (id == null) {
                    continue;
                }
                String link = objUrl != null ? objUrl.getChildText("Url") : null;
                BlastLogger.log("found ID =" + id + "URL =" + (link != null ? link : "none"));
                fireLinkFound(id, link);
            }
        } catch (IOException e) {
        } catch (JDOMException e) {
        } catch (DatabaseServiceException e) {
        }
        onFinished();
    }

    private ArrayList<UrlListener> listeners = new ArrayList<UrlListener>();

    public void addListener(UrlListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UrlListener listener) {
        listeners.remove(listener);
    }

    protected abstract void onLinkFound(String id, String url);

    protected abstract void onFinished();

    /**
     * The subclass hook runs first, then the listeners in the order they were added, all on the
     * thread executing run.
     */
    protected void fireLinkFound(String id, String url) {
        onLinkFound(id, url);
        for (UrlListener listener : listeners) {
            listener.onLinkFound(id, url);
        }
    }

    public interface UrlListener {
        void onLinkFound(String id, String url);
    }
}
