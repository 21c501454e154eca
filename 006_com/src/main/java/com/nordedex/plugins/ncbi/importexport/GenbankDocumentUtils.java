/*
 * Decides whether a document backed by stored GenBank XML is safe to reimport, checking its type,
 * modified and downloaded flags, and whether any feature note starts with the "Geneious name: " or
 * "Geneious type: " prefixes. The XML walk goes from the feature table to each feature's
 * qualifiers to each note value. Element names are built by prefixing each one with the document's
 * XML type string. It also builds a "geneious|" key from a document URN.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;

import java.util.List;

import org.jdom.Element;

/**
 * Utility class for operations on AbstractGenbank documents
 * 
 */
public class GenbankDocumentUtils {

    private GenbankDocumentUtils() {
    }
    

    /**
     * Checks run in order: non-GenBank or modified gives false, and unmodified downloaded gives
     * true whatever the flag. Any other document passes only when the flag is false and no feature
     * carries a prefixed note, so a true flag rejects every document that is not downloaded.
     */
    public static boolean isSafeToReimport(PluginDocument document, boolean excludeHasGeneiousQualifiers) {
        AbstractGenbankDocument docCast = document instanceof AbstractGenbankDocument ? (AbstractGenbankDocument) document : null;
        if (docCast == null) return false;
        if (docCast.isModified()) return false;
        if (docCast.isDownloaded()) return true;
        return !excludeHasGeneiousQualifiers && !hasGeneiousQualifiers(docCast);
    }

    private static boolean hasGeneiousQualifiers(AbstractGenbankDocument doc) {
        String ns = doc.getXmlType();
        Element seq = doc.getGbseq();
        // A document with no feature table has no features to check, so it counts as having no
        // prefixed notes.
        Element seqFeatures = seq.getChild(ns + "Seq_feature-table");
        if (seqFeatures != null) {
            for (Element feature : (List<Element>) seqFeatures.getChildren(ns + "Feature")) {
                if (featureHasGeneiousQualifier(ns, feature)) return true;
            }
        }

        return false;
    }

    private static boolean featureHasGeneiousQualifier(String ns, Element feature) {
        Element qualifiers = feature.getChild(ns + "Feature_quals");
        if (qualifiers == null) return false;
        for (Element qualifier : (List<Element>) qualifiers.getChildren(ns + "Qualifier")) {
            if (isGeneiousQualifier(ns, qualifier)) return true;
        }
        return false;
    }

    private static boolean isGeneiousQualifier(String ns, Element qualifier) {
        String name = qualifier.getChildText(ns + "Qualifier_name");
        if(!"note".equals(name)) {
            return false;
        }

        String value = qualifier.getChildText(ns + "Qualifier_value");
        return value.startsWith("Geneious name: ") ||
                value.startsWith("Geneious type: ");
    }

    public static String buildUrnKey(AnnotatedPluginDocument annotatedDocument, int index, AnnotatedPluginDocument ancestor) {
        // The ternary covers the ":" and index too. With an ancestor the index is ignored and the
        // key is "geneious|" plus the ancestor URN; without one, index 2 gives "geneious|" + URN +
        // ":2".
        return "geneious|" + (ancestor != null ? ancestor.getURN() : annotatedDocument.getURN() + ":" + index);
    }

    
}
