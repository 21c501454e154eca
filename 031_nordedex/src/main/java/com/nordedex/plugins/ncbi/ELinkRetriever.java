/*
 * Fetches the link-out URLs for a set of ids from the NCBI elink service and hands each id with
 * its URL to a subclass. The caller sets database and ids, then runs it; run builds the prlinks
 * query URL, retrieves and parses the XML, calls handleLink once for each IdUrlSet that has an Id,
 * and then calls onComplete. A retrieval or XML parse failure calls onComplete without reporting
 * any link.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.plugins.ncbi.utilities.JDomURLRetriever;

import java.io.IOException;
import java.util.ArrayList;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Implementers of this should know which IDs to provide Links for and implement the
 * report methods to fetch the used links
 */
public abstract class ELinkRetriever implements Runnable {
    /**
     * Joined with commas into the id parameter; must be set before run.
     */
    public String[] ids = new String[0];
    /**
     * Sent as the db parameter and must be set before run.
     */
    public String database = null;
    private ArrayList links = new ArrayList();

    /**
     * Called once per IdUrlSet that has an Id; lnk is null when that set has no ObjUrl or Url.
     */
    public abstract void handleLink(String cid, String lnk);
    public abstract void onComplete();
    public final void run() {
        // url building
        StringBuilder builder = new StringBuilder();
        builder.append(NCBIProperties.getBaseUrl());
        builder.append("entrez/eutils/elink.fcgi");
        builder.append(NCBIProperties.getBaseQueryParameters());
        builder.append("&cmd=prlinks");
        builder.append("&db=");
        builder.append(database);

        builder.append("&id=");
        boolean firstIteration = true;
        //loop through all the ids and append them comma separated
        for(String id : ids){
            if(!firstIteration){
                builder.append(",");
            }
            firstIteration = false;
            builder.append(id);
        }
        String link = builder.toString();

        Element rootElement;
        try {
            // Both failure types end the run the same way, with onComplete and no links reported.
            rootElement = JDomURLRetriever.retrieveElement(link);
        } catch (IOException e) {
            onComplete();
            return;
        } catch (JDOMException e) {
            onComplete();
            return;
        }
        if(rootElement == null){
            return;
        }
        Element linksetElement = rootElement.getChild("LinkSet");
        if(linksetElement == null){
            return;
        }
        Element idurlListElement = linksetElement.getChild("IdUrlList");
        if(idurlListElement == null){
            return;
        }
        //report each id together with its url, if any
        for(Object idurlSetObject : idurlListElement.getChildren("IdUrlSet")){
            if(!(idurlSetObject instanceof Element)){
                continue;  
            }
            // Sets without an Id element are skipped; lnk stays null unless both ObjUrl and its
            // Url child are present.
            String cid = null;
            String lnk = null;
            Element idurlSetElement = (Element)idurlSetObject;
            Element idElement = idurlSetElement.getChild("Id");
            Element objurlElement = idurlSetElement.getChild("ObjUrl");
            if(idElement != null){
                cid = idElement.getText();
                if(objurlElement != null){
                    Element urlElement = objurlElement.getChild("Url");
                    if(urlElement != null){
                        lnk = urlElement.getText();
                    }
                }
                Logs.b("found ID =" + cid + "URL =" + (lnk == null ? "none" : lnk));

                reportLink(cid, lnk);
            }
        }
        onComplete();

    }

    /**
     * Forwards each id and URL to the subclass through handleLink.
     */
    private void reportLink(String cid, String lnk){

        handleLink(cid, lnk);
        for(Object linkObj : links){
        }
    }


}
