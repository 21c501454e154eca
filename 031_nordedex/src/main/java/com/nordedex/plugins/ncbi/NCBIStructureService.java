/*
 * Child service for the NCBI structure database. Its retriever turns each result element into a
 * PdbDocument built from the element's text, and it builds record URLs on the shared NCBI host
 * URL.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DocumentRetriever;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.sequence.structure.PdbDocument;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.jdom.Element;

public class NCBIStructureService extends NCBIDatabaseService {
    static private String databaseName = "structure";

    public NCBIStructureService() {
        super(databaseName);
    }

    public DocumentRetriever getDocumentRetriever(Query query) {
        return new JDomDocumentRetriever(query, databaseName, null, null, null, false, false, true) {
            public PluginDocument elementToDocument(Element elem, DelayedDocumentListener lsnr) {
                String pdbFileString = elem.getText();

                // The id comes from the element's "id" attribute, and the date is the time of
                // conversion, not a date taken from the record.
                return new PdbDocument(elem.getAttribute("id").getValue(), new Date(), pdbFileString);
            }

            public URL constructURLFromId(String id) {
                try {
                    return new URL(NCBIServices.getNCBIHostName() +
                                   "/Structure/mmdb/mmdbsrv.cgi?" +
                                   "cmdMmdb.x=138&cmdMmdb.y=18&cmdMmdb=View3D&Complexity=3&dopt=r&save=Save&uid=" + id +
                                   "&KinemageColor=Molecule+Number&KinemageRender=63&cmdMmdb=View3D");
                } catch(MalformedURLException mfe) {
                    // The URL constructor throws a checked exception, so it is rethrown as an
                    // unchecked one to fit the overridden method.
                    throw new RuntimeException(mfe);
                }
            }
        };
    }

    /**
     * Gives "NCBI_structure", which stays distinct from the parent service's "NCBI" ID.
     */
    public String getUniqueID() {
        return "NCBI_" + databaseName;
    }
}
