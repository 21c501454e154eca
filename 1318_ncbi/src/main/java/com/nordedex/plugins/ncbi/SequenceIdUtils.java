/*
 * Pulls sequence identifiers out of pipe-separated strings such as "gb|AB123.1|", out of XML
 * elements and out of plugin documents, and maps each to its lowercase prefix. The find methods
 * build such a map, then return the value whose prefix comes first in idPrefixes. In every map the
 * first value stored for a key wins, so the order of the put calls sets which identifier a key
 * keeps.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jdom.Element;

public class SequenceIdUtils {
    /**
     * The prefixes we use to identify IDs, in order of priority.
     */
    public static List<String> idPrefixes = Arrays.asList("ref", "gb", "gi", "sp", "emb", "pir", "pdb", "dbj", "lcl", "bbs", "bbm", "gim", "nat", "gpp", "tr", "tpd", "tpe", "tpg", "prf");

    /**
     * @param pipeSeparated A pipe ("|") separated tokens
     * @param useAccession Whether to strip the version suffix from the id found
     * @return id matching prefix, or null if no match can be found
     */
    @Nullable
    public static String findIdentifier(String pipeSeparated, boolean useAccession) {
        return findIdentifierIn(pipeSeparated, idPrefixes, useAccession);
    }

    /**
     * @param seqIds Value of &lt;Seqid&gt; elements
     * @param useAccession Whether to strip the version suffix from the id found
     * @return id matching prefix
     */
    @Nullable
    public static String findIdentifier(List<String> seqIds, boolean useAccession) {
        return findIdentifierByPrefix(seqIds, idPrefixes, useAccession);
    }

    /**
     * Get the ID that is tagged with the highest priority prefix.
     */
    @Nullable
    public static String findIdentifierIn(String pipeSeparated, List<String> prefixes, boolean useAccession) {
        // Null or empty input gives null without building a map.
        if (pipeSeparated == null || pipeSeparated.isEmpty()) return null;
        return findIdentifierByPrefix(Collections.singletonList(pipeSeparated), prefixes, useAccession);
    }

    @Nullable
    public static String findIdentifierByPrefix(List<String> strings, List<String> prefixes, boolean useAccession) {
        if (strings == null || strings.isEmpty()) return null;
        // Example: "gi|12345|ref|NM_000.2|" maps gi to 12345 and ref to NM_000.2. Since "ref"
        // comes before "gi" in the priority list, the result is NM_000.2, or NM_000 with
        // useAccession.
        Map<String, String> prefixToId = toIdMap(strings, useAccession);
        for (String prefix : prefixes) {
            String id = prefixToId.get(prefix);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    private static Map<String, String> buildIdMap(Element element) {
        // The part of the element name before the first underscore is the prefix for the child
        // names that extractIds looks up.
        return extractIds(element.getName().split("_")[0], element);
    }

    private static List<String> getSeqIds(String namespace, Element element) {
        Element seqIdsElement = element.getChild(namespace + "Seq_other-seqids");
        if (seqIdsElement == null) {
            return Collections.emptyList();
        }
        // Each Seqid's trimmed text is one pipe-separated string that toIdMap parses later.
        return ((List<Element>) seqIdsElement.getChildren(namespace + "Seqid")).stream().map(Element::getTextTrim).collect(Collectors.toList());
    }


    public static Map<String, String> extractIds(String namespace, Element element) {
        // Seqid strings go in first, unnormalized, so their entries beat later values for the same
        // key.
        Map<String, String> prefixToID = toIdMap(getSeqIds(namespace, element), false);
        for (String possibleAccession : Arrays.asList(namespace + "Seq_accession-version", namespace + "Seq_primary-accession", "Id")) {
            // Stored under the lowercased child name, namespace included. It is skipped when the
            // element is absent, empty, or its text already appears under any key.
            putId(element.getChild(possibleAccession), possibleAccession, prefixToID);
        }
        List<String> possibleItemNames = Arrays.asList("AccessionVersion", "Gi", "TaxId");
        // Item children named AccessionVersion, Gi or TaxId are stored under that name lowercased.
        // An "Extra" item is parsed as a pipe-separated id string.
        for (Object child : element.getChildren("Item")) {
            Element item = (Element) child;
            String name = item.getAttribute("Name").getValue();
            if (possibleItemNames.contains(name)) {
                putId(item, name, prefixToID);
            }
            if ("Extra".equals(name)) {
                addPipeSeparatedIds(Collections.singletonList(item.getTextTrim()), prefixToID, false);
            }
        }
        return prefixToID;
    }

    private static Map<String, String> toIdMap(List<String> seqIds, boolean useAccession) {
        Map<String, String> prefixToID = new HashMap<>();
        addPipeSeparatedIds(seqIds, prefixToID, useAccession);
        return prefixToID;
    }

    public static Map<String, String> extractDocumentIds(PluginDocument pluginDocument) {
        Map<String, String> prefixToID = new HashMap<>();
        if (pluginDocument instanceof GenBankSequenceDocument) {
            GenBankSequenceDocument gbDoc = (GenBankSequenceDocument) pluginDocument;
            // GenBank documents pass their common name as the namespace and their molecule type as
            // the element to extractIds.
            prefixToID = extractIds(gbDoc.getCommonName(), gbDoc.getMoleculeType());
        } else if (pluginDocument instanceof GeneSummaryDocument) {
            prefixToID.put("uid", ((GeneSummaryDocument) pluginDocument).getUid());
            putId(pluginDocument.getFieldValue(GeneSummaryDocument.VERSIONED_GENOME_ACCESSION), "accession", prefixToID);
        } else if (pluginDocument instanceof NCBISummaryDocument) {
            prefixToID = buildIdMap(pluginDocument.toXML());
        } else if (pluginDocument instanceof AbstractBlastHitDocument) {
            AbstractBlastHitDocument document = (AbstractBlastHitDocument) pluginDocument;
            String hitId = document.getHitId();
            prefixToID = toIdMap(Collections.singletonList(hitId), false);
        } else if (pluginDocument instanceof NucleotideGeneDocument) {
            String id = ((NucleotideGeneDocument) pluginDocument).resolveName();
            if (id != null) {
                prefixToID.put("accession", id);
            }
            id = ((NucleotideGeneDocument) pluginDocument).markModified();
            if (id != null) {
                prefixToID.put("id", id);
            }
        }

        // These shared fields are added for every document type after the type-specific entries.
        // Each is stored only if its key is free and its value is not already in the map.
        putId(pluginDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode()), "accession", prefixToID);
        putId(pluginDocument.getFieldValue(GenBankSequenceDocument.GB_PREFIX.getCode()), "gi", prefixToID);
        putId(pluginDocument.getURN().element, "urn", prefixToID);

        return prefixToID;
    }

    private static void putId(Object value, String key, Map<String, String> prefixToID) {
        if (value == null) {
            return;
        }
        String string;
        if (value instanceof Element) {
            string = ((Element) value).getTextTrim();
        } else {
            string = (String) value;
        }
        String uK = string;
        if (uK.isEmpty()) {
            return;
        }
        // A value already stored under another key, such as an accession also seen under "gb", is
        // not stored twice.
        if (prefixToID.values().contains(uK)) {
            return;
        }
        prefixToID.putIfAbsent(key.toLowerCase(), uK);
    }

    private static void addPipeSeparatedIds(List<String> pipeDelimitedIds, Map<String, String> prefixToID, boolean useAccession) {

        for (String pipeIdentifiers : pipeDelimitedIds) {
            if (pipeIdentifiers == null || pipeIdentifiers.isEmpty()) continue;
            // The split drops trailing empty strings, so "gb|AB123.1|" gives ["gb", "AB123.1"].
            final String[] ids = pipeIdentifiers.split("\\|");
            // The loop stops before the last token because a prefix needs a following id.
            for (int i = 0; i < ids.length - 1; i++) {
                String token = ids[i];
                // Matching is exact and case-sensitive against idPrefixes; other tokens are passed
                // over.
                if (idPrefixes.contains(token)) {
                    String id = ids[i + 1];
                    if (useAccession) {
                        id = normalizeAccession(id);
                    }
                    prefixToID.putIfAbsent(token.toLowerCase(), id);
                    // Skips the id just read, so an id that equals a prefix name is never taken as
                    // a prefix.
                    i++;
                }
            }
        }
    }

    /**
     * Normalize the accession number by removing the version number at the end.
     * @param sequenceID The accession number to process
     * @return The accession without the version number
     */
    public static String normalizeAccession(String sequenceID) {
        if (sequenceID == null || sequenceID.isEmpty()) return null;
        char first = Character.toUpperCase(sequenceID.charAt(0));
        char last = Character.toUpperCase(sequenceID.charAt(sequenceID.length() - 1));
        // Only strings that start with a letter, end with a digit and don't start with "urn" are
        // trimmed. "12345" and "urn:x.1" come back unchanged, while "AB123.1" becomes "AB123".
        if (first >= 'A' && first <= 'Z' && Character.isDigit(last) && !sequenceID.toLowerCase().startsWith("urn")) {
            String[] split = sequenceID.split("\\.");
            return split[0];
        }
        return sequenceID;
    }
}
