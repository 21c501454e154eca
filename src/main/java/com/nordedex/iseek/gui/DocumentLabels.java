/*
 * Static helpers that turn document lists into display titles and compare two lists by URN.
 * describeDocuments gives one document a truncated name with a type suffix. For several documents
 * it lists their names with a count, and in both cases it appends the database label when one
 * applies. sameDocuments compares the URN sequences of two lists.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentLabels {
    /**
     * Cap on the name part only; the type suffix, count and database label are appended after
     * truncation and are not counted.
     */
    private static final int MAX_TITLE_LENGTH = 80;

    private DocumentLabels() {
    }

    /**
     * Example: one sequence document named "abc" gives "abc (Sequence) - " plus its database's
     * tree label. The type comes from the alias target, but the database comes from the listed
     * document.
     */
    public static String describeDocuments(List<AnnotatedPluginDocument> docs) {
        int numDocs = docs.size();
        if (numDocs == 1) {
            AnnotatedPluginDocument firstDoc = AliasDocument.followAlias(docs.get(0));

            String title = firstDoc.getName();
            if (title == null) {
                title = "Untitled";
            }
            if (title.length() > MAX_TITLE_LENGTH) {
                title = title.substring(0, MAX_TITLE_LENGTH) + "...";
            }
            Class<? extends PluginDocument> docClass = firstDoc.getDocumentClass();
            String suffix = null;
            // The first matching class wins, so the order of these checks decides the suffix for a
            // class that implements several of these types.
            if (PublicationDocument.class.isAssignableFrom(docClass)) {
                suffix = "Publication";
            }
            else if (MolecularStructureDocument.class.isAssignableFrom(docClass)) {
                suffix = "Structure";
            }
            else if (SequenceDocument.class.isAssignableFrom(docClass)) {
                suffix = "Sequence";
            }
            else if (TaxonomyDocument.class.isAssignableFrom(docClass)) {
                suffix = "Taxonomy";
            }
            else if (TreeDocument.class.isAssignableFrom(docClass)) {
                suffix = "Tree";
            }
            else if (SequenceAlignmentDocument.class.isAssignableFrom(docClass)) {
                // Loads the document to tell a contig from an alignment; if it cannot be loaded,
                // the suffix is "Alignment".
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)firstDoc.getDocumentOrNull();

                if (alignment != null && alignment.isContig()) {
                    suffix = "Contig";
                }
                else {
                    suffix = "Alignment";
                }
            }
            else if (SequenceListDocument.class.isAssignableFrom(docClass)) {
                suffix = "Sequence List";
            }
            // The suffix is skipped when the title already equals it, ignoring case and
            // surrounding spaces, for example a sequence named "sequence".
            if (suffix != null && !title.trim().equalsIgnoreCase(suffix)) {
                title += " (" + suffix + ")";
            }
            DatabaseService database = docs.get(0).getDatabase();
            if(database != null) {
                title += " - " + database.getServiceTreeLabel(false, false);
            }
            return title;
        }
        else if (numDocs > 1) {
            StringBuilder builder = new StringBuilder();
            // The database label is kept only if every document has the same service instance
            // (identity), and it is dropped otherwise.
            DatabaseService commonDatabase = docs.get(0).getDatabase();
            for (AnnotatedPluginDocument doc : docs) {
                if (doc.getDatabase() != commonDatabase) {
                    commonDatabase = null;
                }
                builder.append(AliasDocument.followAlias(doc).getName()).append(", ");
            }
            String label = builder.toString();
            // Removes the trailing ", " left by the loop; for names "a" and "b" the result is "a,
            // b (2 Documents)".
            label = label.substring(0, label.length() - 2);

            if (label.length() > MAX_TITLE_LENGTH) {
                label = label.substring(0, MAX_TITLE_LENGTH) + "...";
            }
            label += " (" + numDocs + " Documents)";
            if(commonDatabase != null) {
                label += " - " + commonDatabase.getServiceTreeLabel(false, false);
            }
            return label;
        }
        else {
            // An empty list yields "Untitled".
            return "Untitled";
        }
    }

    /**
     * Order-sensitive and duplicate-sensitive comparison of URNs; a null list counts as empty, so
     * null and an empty list compare equal.
     */
    public static boolean sameDocuments(List<? extends AnnotatedPluginDocument> docs1, List<? extends AnnotatedPluginDocument> docs2) {
        List<URN> urns1 = new ArrayList<URN>();
        if (docs1 != null) {
            for (AnnotatedPluginDocument doc : docs1) {
                urns1.add(doc.getURN());
            }
        }
        List<URN> urns2 = new ArrayList<URN>();
        if (docs2 != null) {
            for (AnnotatedPluginDocument doc : docs2) {
                urns2.add(doc.getURN());
            }
        }
        return urns1.equals(urns2);
    }
}
