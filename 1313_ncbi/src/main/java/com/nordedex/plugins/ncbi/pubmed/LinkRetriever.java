/*
 * Looks up, through the NCBI elink service, the link URL for each of a set of IDs and passes each
 * ID/URL pair to a subclass hook and to registered listeners. A caller sets the IDs and the
 * database first, then calls run, often on its own thread. run builds one request for all IDs,
 * walks the returned XML and fires one event per IdUrlSet that has an Id. After the walk, or after
 * a caught fetch or parse exception, it calls onComplete.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.XmlFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The LinkRetriever can be used to find the URLs of the databases which
 * a set of database IDs is referencing. The ID to URL mapping can be
 * retrieved using the LinkListener interface or by overriding onLinkFound
 * and onComplete.
 */
abstract class LinkRetriever implements Runnable {

    /**
     * Empty by default, so run sends an empty id list rather than failing; subclasses also pass it
     * to toArray as the type template.
     */
    String[] ids = new String[0];
    /**
     * Stays null until setDatabase is called; appending a null String puts the literal text null
     * into the query.
     */
    protected String database = null;
    private ArrayList<LinkListener> listeners = new ArrayList<LinkListener>();

    ////////////////
    //constructors
    /////////////
    LinkRetriever() {
    }
    ///////////////
    //public methods
    //////////////

    final void setIds(String[] ids) {
        // Keeps the caller's array reference; no copy is made.
        this.ids=ids;
    }

    final void setDatabase(String db) {
        database=db;
    }

    public void run() {
        StringBuilder query = new StringBuilder();
        query.append(NCBIProperties.getBaseUrl());
        query.append("entrez/eutils/elink.fcgi");
        query.append(NCBIProperties.getCommonParams());
        query.append("&cmd=prlinks");
        query.append("&db=");
        query.append(database);
        query.append("&id=");
        boolean first = true;
        // Joins the IDs with commas and no trailing separator, so {"123","456"} becomes
        // id=123,456.
        for(String id : ids) {
            if(!first) {
                query.append(",");
            }
            first = false;
            query.append(id);
        }
        query.append("&idtype=acc");
        String url = query.toString();

        try {
            XmlFetcher xth = new XmlFetcher();
            Element doc = xth.fetch(url);
            if(doc == null) {
                return;
            }
            // The expected shape is LinkSet/IdUrlList/IdUrlSet; if any level is missing, run
            // returns at once.
            Element linkSet = doc.getChild("LinkSet");
            if(linkSet == null) {
                return;
            }
            Element idUrlList = linkSet.getChild("IdUrlList");
            if(idUrlList == null) {
                return;
            }

            List possibleSets = idUrlList.getChildren("IdUrlSet");
            Iterator iter = possibleSets.iterator();
            while(iter.hasNext()) {
                Object idSetObject = iter.next();
                if(idSetObject instanceof Element) {
                    Element idSet = (Element)idSetObject;
                    String id = idSet.getChildText("Id");
                    Element objectUrl = idSet.getChild("ObjUrl");
                    // Sets without an Id are skipped; a set without ObjUrl or Url still fires,
                    // with a null URL, so the consumer learns that the ID was seen.
                    if(id != null) {
                        String urlText = null;
                        if(objectUrl != null) {
                            urlText = objectUrl.getChildText("Url");
                        }
                        DebugLog.log("found ID =" + id + "URL =" + (urlText != null ? urlText : "none" ));
                        fireLinkFound(id,urlText);
                    }
                }
            }
        } catch(IOException e) {
        } catch(JDOMException e) {
        } catch(DatabaseServiceException e) {
        }
        // Also reached after any of the three caught exceptions, because they are swallowed, so
        // subclasses can flush whatever was not matched.
        onComplete();
    }

    public void addListener(LinkListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LinkListener listener) {
        listeners.remove(listener);
    }

    /////////////////
    //protect methods
    ///////////////

    protected abstract void onLinkFound(String id, String url);

    protected abstract void onComplete();

    /**
     * The subclass hook runs before the listeners, and listeners are notified in the order they
     * were added.
     */
    protected void fireLinkFound(String id, String url) {
        onLinkFound(id, url);
        for(LinkListener listener : listeners) {
            listener.linkFound(id, url);
        }
    }
    /////////////////
    //inner classes
    /////////////////
    public interface LinkListener {
        void linkFound(String id, String url);
    }

}
