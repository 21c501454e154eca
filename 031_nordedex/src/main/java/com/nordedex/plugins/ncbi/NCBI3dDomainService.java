/*
 * Looks up NCBI structure domains for a query, turns each result element into a structure
 * document, and finds a viewer URL for each document. retrieve creates a one-off
 * JDomDocumentRetriever on the "domains" database, whose createDocument and getDocumentUrl hooks
 * shape the results. getDocumentUrl runs a DomainLinkRetriever and builds the URL from a linked id
 * it has not handed out before.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveStatus;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;

public class NCBI3dDomainService extends NCBIDatabaseService {
    static private String databaseName = "domains";
    public NCBI3dDomainService() {
        super(databaseName);
    }

    @Override
    public RetrieveStatus retrieve(Query query, final RetrieveCallback resultsCallback, URN[] urnsToNotRetrieve) throws DocumentRetrieverException {
        return new JDomDocumentRetriever(query, databaseName, null, null, null, false, false, true) {
            // Shared by every getDocumentUrl call on this retriever, so an id already used for one
            // document is not reused for another.
            public Set seenIds = new HashSet();

            public PluginDocument createDocument(Element rootElement, DelayedDocumentListener firstDocCallback) {
                // The element text becomes the name, and its "id" attribute becomes both the
                // document id and the local part of the URN.
                String name = rootElement.getText();
                String urn = rootElement.getAttribute("id").getValue();
                return new PdbDocument(urn, new Date(), name, new URN("Domains", "ncbi", urn));
            }
            public URL getDocumentUrl(String bareName) {
                DomainLinkRetriever domainRetriever = new DomainLinkRetriever(bareName);
                final Mutable uid = new Mutable();
                domainRetriever.setListener(new ELinkRetriever.Listener() {
                    public void idFound(String id, String linkName) {
                        Logs.info("ID: "+id);
                        // Only ids not seen before are kept, and each new id overwrites the
                        // previous one, so the last unseen id wins.
                        if(seenIds.add(id)) {
                            uid.set(id);
                        }
                    }
                });
                // run() is called directly, so the lookup happens on the calling thread before uid
                // is read.
                domainRetriever.run();
                // A document with no new linked id gets no URL.
                if(uid.get() == null) {
                    return null;
                }
                try {
                    return new URL( NCBIServices.getNCBIHostName()+"/Structure/mmdb/mmdbsrv.cgi?cmdMmdb.x=138&cmdMmdb.y=18&cmdMmdb=View3D&Complexity=3&dopt=r&save=Save&uid="+uid.get()+
                            "&KinemageColor=Molecule+Number&KinemageRender=63&cmdMmdb=View3D");
                } catch (MalformedURLException e) {
                    // Wrapped as unchecked because the method declares no checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        }.retrieve(resultsCallback, urnsToNotRetrieve);
    }

    @Override
    public String getUniqueID() {
        // Gives "NCBI_domains".
        return "NCBI_"+databaseName;
    }

    @Override
    public Icons getIcons() {
        return GuiUtils.getIcons("database16_structure.png");
    }
}
