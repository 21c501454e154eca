package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Finds the identifiers of NCBI records: in the fields of documents, and in the "other seqids" of GenBank XML
 * (entries such as "gi|12345" or "gb|AB000001.1|").
 */
public final class DocumentFieldLookup {

    /** Field codes and seqid types that identify a record, most specific first. */
    public static final List<String> ID_FIELD_NAMES = Collections.unmodifiableList(Arrays.asList(
            "gi", "gb", "ref", "emb", "dbj", "sp", "tpg", "pdb", "pir", "prf"));

    private DocumentFieldLookup() {
    }

    /**
     * @return each identifier the document has, keyed by kind: the fields named in {@link #ID_FIELD_NAMES},
     *         "uid", "id" and "accession" when the document has them, and "urn"
     */
    public static Map<String, String> getIdFields(PluginDocument document) {
        Map<String, String> ids = new LinkedHashMap<String, String>();
        for (String code : ID_FIELD_NAMES) {
            putIfPresent(ids, code, document.getFieldValue(code));
        }
        for (String code : Arrays.asList("uid", "id", "accession")) {
            putIfPresent(ids, code, document.getFieldValue(code));
        }
        URN urn = document.getURN();
        if (urn != null) {
            ids.put("urn", urn.toString());
        }
        return ids;
    }

    private static void putIfPresent(Map<String, String> ids, String key, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            ids.put(key, value.toString());
        }
    }

    /**
     * @return the seqids in the element's {prefix}Seq_other-seqids child, keyed by type in lower case
     *         (e.g. "gi" to "12345"); empty if there are none
     */
    public static Map<String, Object> lookup(String prefix, Element element) {
        Map<String, Object> ids = new LinkedHashMap<String, Object>();
        Element otherSeqIds = element == null ? null : element.getChild(prefix + "Seq_other-seqids");
        if (otherSeqIds == null) {
            return ids;
        }
        for (Object child : otherSeqIds.getChildren(prefix + "Seqid")) {
            String[] parts = ((Element) child).getTextNormalize().split("\\|");
            if (parts.length >= 2 && !ids.containsKey(parts[0].toLowerCase())) {
                ids.put(parts[0].toLowerCase(), parts[1]);
            }
        }
        return ids;
    }

    /** @return the accession without its version, e.g. "AB000001" for "AB000001.1" */
    public static String normalizeAccession(String accession) {
        return AccessionUtilities.stripVersion(accession);
    }

    /** @return the identifier without a version suffix */
    public static String normalizeId(String id) {
        return AccessionUtilities.stripVersion(id);
    }

    /** @return the accession as written on an ACCESSION line (without version), or null for null */
    public static String getAccessionText(String accession) {
        return AccessionUtilities.stripVersion(accession);
    }
}
