package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Looks up NCBI elink URLs for a set of ids
 */

abstract class LinkUrlRetriever implements Runnable {
    /**
     * The IDs to link. MUST call setIds with a list of ids before running
     */
    String [] ids = new String[0];

    /**
     * The database. MUST call setDatabase with a database name before running
     */
     protected String database = null;

    /**
     * Listener that will receive link events
     */
    private ArrayList<LinkListener> listeners = new ArrayList<LinkListener>();

    /**
     * Sets the ids for this retriever to link to
     * @param ids The ids to link
     */
    final void setIds(String[] ids) {
        this.ids = ids;
    }

    /**
     * Sets the database for this retriever to link in
     * @param db The database to link to
     */
    final void setDatabase(String db) {
        this.database = db;
    }

    /**
     * Gets the links. Calls {@link #onLink(String, String)} when links are found.
     */
    public void run()
    {
        // Ids are appended verbatim and comma separated, so ids {"1","2"} end the URL with
        // "&db=pubmed&id=1,2".
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(DatabaseRegistry.baseUrl());
        urlBuilder.append("entrez/eutils/elink.fcgi");
        urlBuilder.append(DatabaseRegistry.commonParameters());
        urlBuilder.append("&cmd=prlinks");
        urlBuilder.append("&db=").append(database);
        urlBuilder.append("&id=");
        // Puts a comma before every id except the first.
        boolean havePrint = false;
        for (String link : ids) {
            if (havePrint) {
                urlBuilder.append(",");
            }
            else {
                havePrint = true;
            }
            urlBuilder.append(link);
        }
        String apiLink = urlBuilder.toString();
        try {
            Element root = JdomRetriever.ncbiRetriever.fetchElement(apiLink);
            if(root == null) { return; }
            Element linkSet = root.getChild("LinkSet");
            if(linkSet == null) { return; }
            Element idUrlList = linkSet.getChild("IdUrlList");
            if(idUrlList == null) { return; }
            List idUrlSets = idUrlList.getChildren("IdUrlSet");
            for (Object idUrlSetAsObj : idUrlSets) {
                if (idUrlSetAsObj instanceof Element) {
                    Element idUrlSet = (Element)idUrlSetAsObj;
                    String id = idUrlSet.getChildText("Id");
                    Element objUrl = idUrlSet.getChild("ObjUrl");
                    // when objurl is found, return linkset id via the link event
                    if (id != null) {
                        String url = null;
                        if (objUrl != null) {
                            url = objUrl.getChildText("Url");
                        }
                        Logs.fine("found ID =" +id + "URL =" + (url != null ? url : "none"));
                        notifyLink(id, url);
                    }
                }
            }

        } catch (IOException e) {
            // link lookup failures are ignored
        } catch (JDOMException e) {
            // link lookup failures are ignored
        } catch (DatabaseServiceException e) {
            // link lookup failures are ignored
        }
        // Also reached after any of the three caught failures.
        onComplete();
    }

    /**
     * Called once per IdUrlSet that has an Id; url may be null.
     */
    protected abstract void onLink(String id, String url);

    protected abstract void onComplete();

    /**
     * Notifies link listeners of a link event
     * @param id The id of the linked set
     * @param urlString The URL of the found link
     */
    protected void notifyLink(String id, String urlString) {
        // The subclass hears of each link before the registered listeners do.
        onLink(id, urlString);

        for (LinkListener linkListener : listeners) {
            linkListener.linkFound(id, urlString);
        }
    }

    /**
     * Receives link events.
     */
    public interface LinkListener {
        /**
         * Called when a link is found
         * @param id The id of the object whose link was found
         * @param urlString The URL string that was found for this id. May be null
         */
        void linkFound(String id, String urlString);
    }
}
