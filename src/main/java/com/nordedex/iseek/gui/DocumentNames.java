/*
 * Builds display titles for lists of documents, and compares two document lists by their URNs in
 * order.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for manipulating document names and checking document identity.
 */
public class DocumentNames {

    private DocumentNames() {

    }

    /**
     * One document gives its name, cut to 80 characters plus "...", followed by a type suffix.
     * Several documents give the joined names, cut the same way, with the count appended: ["a",
     * "b"] becomes "a, b (2 Documents)". An empty list throws.
     */
    public static String getDisplayName(List<AnnotatedDocument> documents) {

        int numDocs = documents.size();

        if (numDocs == 1) {
            AnnotatedDocument doc = documents.get(0);
            String name = doc.getName();

            if (name == null) name = "Untitled";

            if (name.length() > 80)
                name = name.substring(0, 80) + "...";
            // The first matching check picks the suffix; a document matching none gets no suffix.
            Class docClass = doc.getDocumentClass();
            if (PublicationDocument.class.isAssignableFrom(docClass)) {
                name += " (Publication)";
            } else if (MolecularStructureDocument.class.isAssignableFrom(docClass)) {
                name += " (Structure)";
            } else if (SequenceDocument.class.isAssignableFrom(docClass)) {
                name += " (Sequence)";
            } else if((Object) doc instanceof TaxonomyDocument) {
                name += " (Taxonomy)";
            } else if (TreeDocument.class.isAssignableFrom(docClass)) {
                name += " (Tree)";
            } else if (SequenceAlignmentDocument.class.isAssignableFrom(docClass)) {
                SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument)doc.getDocumentOrNull();
                // Telling a contig from an alignment needs the loaded document; when
                // getDocumentOrNull gives null, the suffix is " (Alignment)".
                if (alignmentDoc != null && alignmentDoc.isContig()) {
                    name += " (Contig)";
                } else {
                    name += " (Alignment)";
                }
            }
            return name;

        } else if (numDocs > 1) {

            StringBuilder sb = new StringBuilder();
            for (AnnotatedDocument doc : documents) {
                sb.append(doc.getName()).append(", ");
            }
            String allNames = sb.toString();
            // Removes the trailing ", " left by the loop.
            allNames = allNames.substring(0, allNames.length() - 2);

            if (allNames.length() > 80) allNames = allNames.substring(0, 80) + "...";

            // The count is added after truncation, so the result can run past 80 characters.
            return allNames + " (" + numDocs + " Documents)";

        } else {
            throw new IllegalStateException("Cannot get name for 0 documents!");
        }
    }

    /**
     * Compares URN lists in order, so the same documents in a different order compare unequal. A
     * null list counts as empty, so null and an empty list compare equal.
     */
    public static boolean hasSameDocuments(List<? extends AnnotatedPluginDocument> viewedDocs, List<? extends AnnotatedPluginDocument> docs) {
        List<URN> viewedDocsURNs = new ArrayList<URN>();
        if(viewedDocs != null) {
            for (AnnotatedPluginDocument viewedDoc : viewedDocs) {
                viewedDocsURNs.add(viewedDoc.getURN());
            }
        }

        List<URN> docsURNs = new ArrayList<URN>();
        if(docs != null) {
            for (AnnotatedPluginDocument doc : docs) {
                docsURNs.add(doc.getURN());
            }
        }
        return viewedDocsURNs.equals(docsURNs);
    }

}
