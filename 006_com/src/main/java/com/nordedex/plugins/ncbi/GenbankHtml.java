/*
 * Renders a GenBank-style document as an HTML fragment from its sequence XML element, with each
 * tag name formed from a caller-supplied prefix. The output has a table of identifiers and
 * metadata, an optional comment paragraph, a table of references when present, and a table of
 * contigs and gaps when the document has contigs. Text taken from the document passes through
 * escapeHtml. parseOtherSeqIds turns the record's other sequence ids into labelled rows, using
 * databaseNames to map each id prefix to a display label.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Utility class for building HTML for GenBank style documents.
 */
public class GenbankHtml {
    protected static String buildDocumentHtml(String gbPrefix, AbstractGenbankDocument document) {
        Element gbseqElement = document.getGbseq();
        // Element names are the prefix plus a fixed suffix, for example "GB" + "Seq_references".
        Element referencesElm = gbseqElement.getChild(gbPrefix + "Seq_references");
        Map otherIds = parseOtherSeqIds(gbPrefix, gbseqElement);

        // check to see if we need wider fields for the field names
        String fieldWidth = "70";
        Set keys = otherIds.keySet();
        for (Object key1 : keys) {
            String key = (String) key1;
            if (key.length() > 10) {
                fieldWidth = "120";
                break;
            }
        }
        String styleAttribute = "style=\"vertical-align: top; width: " + fieldWidth + "px;\"";

        StringBuilder docViewStr = new StringBuilder();

        String number = document.getAccession();
        docViewStr.append("<br><table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"1\" " +
                "cellspacing=\"1\"><tbody>");
        // A null accession gives an empty cell rather than a missing row.
        docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Accession&nbsp;</td>").append("<td>").append(number == null ? "" : escapeHtml(number)).append("</td>");

        String gid = document.getGID();
        docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">gi&nbsp;</td>").append("<td>").append(escapeHtml(gid)).append("</td>");

        Set set = otherIds.entrySet();
        // Rows follow HashMap iteration order, not the order the ids appear in the record.
        for (Object entryObj : set) {
            Map.Entry entry = (Map.Entry) entryObj;
            docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">").append(escapeHtml((String) entry.getKey())).append("&nbsp;</td>");
            docViewStr.append("<td>").append(escapeHtml((String) entry.getValue())).append("</td>");
        }

        String project = document.getProject();
        if (project != null) {
            docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Project&nbsp;</td>").append("<td>").append(escapeHtml(project)).append("</td>");
        }

        String division = document.getDivision();
        docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Division&nbsp;</td>").append("<td>").append(escapeHtml(division)).append("</td>");

        docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Length&nbsp;</td><td>").append(document.getSequenceLength()).append("</td>");

        Date created = document.getCreationDate();
        docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Created&nbsp;</td><td>").append(created == null ? "Unknown" : created.toString()).append("</td>");

        Date updated = document.getModifiedDate();
        docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Updated&nbsp;</td><td>").append(updated == null ? "Unknown" : updated.toString()).append("</td>");

        docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Organism&nbsp;</td>");
        if (document.getTaxonomyURL() != null) {
            // When a taxonomy URL exists, the organism link markup is inserted as returned,
            // without escaping.
            docViewStr.append("<td>").append(document.getOrganismLink()).append("</td>");
        } else {
            docViewStr.append("<td>").append(document.getOrganism() == null ? "" : escapeHtml(document.getOrganism())).append("</td>");
        }

        // The taxonomy line goes in an unlabelled row directly under the organism.
        docViewStr.append("<tr><td></td><td>").append(document.getTaxonomy() == null ? "" : escapeHtml(document.getTaxonomy())).append("</td></tr>");
        docViewStr.append("</table>");
        String comment = document.getComment();

        if (comment != null) {
            docViewStr.append("<p>").append(escapeHtml(comment)).append("</p>");
        }

        if (referencesElm != null) {
            docViewStr.append("<br><table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"1\" " +
                    "cellspacing=\"1\"><tbody>");
            List references = referencesElm.getChildren(gbPrefix + "Reference");
            for (Object reference1 : references) {
                Element reference = (Element) reference1;
                docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">Reference&nbsp;</td><td>");
                String title = reference.getChildText(gbPrefix + "Reference_reference");
                if (title != null) {
                    docViewStr.append(escapeHtml(title));
                }
                docViewStr.append("</td></tr>");

                docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">&nbsp;&nbsp;Authors&nbsp;</td><td>");
                Element authors = reference.getChild(gbPrefix + "Reference_authors");
                String authList = "";
                if (authors != null) {
                    List authorList = authors.getChildren(gbPrefix + "Author");
                    for (Object anAuthorList : authorList) {
                        Element element = (Element) anAuthorList;
                        // Authors are joined with ", ", and the separator is only added before the
                        // second and later names.
                        docViewStr.append(authList + escapeHtml(element.getText()));
                        authList = ", ";
                    }
                }
                docViewStr.append("</td></tr>");

                docViewStr.append("<tr valign=top><td ").append(styleAttribute).append(">&nbsp;&nbsp;Title&nbsp;</td><td>");
                String jTitle = reference.getChildText(gbPrefix + "Reference_title");
                String journal = reference.getChildText(gbPrefix + "Reference_journal");
                if (jTitle != null) {
                    docViewStr.append(escapeHtml(jTitle));
                    // A scholar link is added only when the title is not "Direct Submission" and
                    // the journal is absent or not "Unpublished".
                    if (!jTitle.trim().equals("Direct Submission") && (journal == null || !journal.trim().equals("Unpublished"))) {
                        docViewStr.append("&nbsp;&nbsp;|&nbsp;&nbsp;").append(PublicationDocument.Utils.getGoogleScholarLinkHTML(jTitle, "Google Scholar"));
                    }
                }
                docViewStr.append("</td></tr>\n");

                // This row uses a fixed style instead of the computed label width.
                docViewStr.append("<tr valign=top><td style=\"vertical-align: top;\">&nbsp;&nbsp;Journal&nbsp;</td><td>");
                if (journal != null) {
                    docViewStr.append(escapeHtml(journal));
                }
                docViewStr.append("</td></tr>");

                docViewStr.append("<tr><td><br></td></tr>");
            }
            docViewStr.append("</tbody></table>");
        }

        List<ContigLengthParser> contigList = document.getContigs();
        if (contigList != null) {
            docViewStr.append("<p>This sequence is made up of the following contigs:<p>");
            docViewStr.append("<br><table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"1\" " +
                    "cellspacing=\"1\"><tbody>");
            for (int i = 0; i < contigList.size(); i++) {
                ContigLengthParser contig = contigList.get(i);
                if (contig.isGap()) {
                    // A gap's range runs from the previous contig's end to one before the next
                    // contig's start. A gap in first place starts at 0, and one in last place ends
                    // at the total length minus one; for example, a previous end of 100 and a next
                    // start of 150 print "100 - 149".
                    int start = i == 0 ? 0 : contigList.get(i - 1).getEnd();
                    int end = i == contigList.size() - 1 ? ContigLengthParser.totalLength(contigList) : contigList.get(i + 1).getStart();
                    docViewStr.append("<tr><td>Gap</td><td>").append(start).append(" - ").append(end - 1).append("<td></tr>");
                } else {
                    docViewStr.append("<tr><td>").append(escapeHtml(contig.getAccession())).append("</td><td>");
                    // One is subtracted from the end, treating it as exclusive, so each printed
                    // range includes both of its endpoints.
                    docViewStr.append(contig.getStart()).append(" - ").append(contig.getEnd() - 1).append("</td></tr>");
                }
            }
            docViewStr.append("</tbody></table>");
        }

        return docViewStr.toString();
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entity references and copies every other
     * character unchanged; null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Maps an id prefix to the label shown in the other-ids rows. The prefixes gi, ref and gb are
     * filtered out before this lookup, and any prefix not in the map produces no row.
     */
    private static Map<String, String> databaseNames = new HashMap<String, String>() {{
        put("emb", "EMBL");
        put("djb", "DDJB");
        put("pir", "NBRF PIR");
        put("prf", "PRF");
        put("sp", "SWISS_PROT");
        put("pdb", "PDB");
        put("pat", "Patents");
        put("bbs", "GenInfo Backbone");
        put("gnl", "General database");
        put("lcl", "Local Sequence");
    }};

    private static Map<String, String> parseOtherSeqIds(String prefix, Element seqIdsParent) {
        Map<String, String> parsedValues = new HashMap<String, String>();
        Element otherSeqIds = seqIdsParent.getChild(prefix + "Seq_other-seqids");
        if (otherSeqIds == null) {
            return parsedValues;
        }
        List<Element> ids = otherSeqIds.getChildren(prefix + "Seqid");
        for (Element id : ids) {
            // Ids are split on '|', so "pdb|1ABC" becomes row "PDB ID" with value "1ABC", and a
            // third part is appended after a space. Two ids with the same prefix share a key, so
            // the later one replaces the earlier.
            String[] split = id.getTextNormalize().split("\\|");
            if (!(split[0].equals("gi") || split[0].equals("ref") || split[0].equals("gb"))) {
                String databaseName = databaseNames.get(split[0]);
                if (databaseName != null) {
                    String value = split[1] + (split.length == 3 ? " " + split[2] : "");
                    parsedValues.put(databaseName + " ID", value);
                }
            }
        }
        return parsedValues;
    }
}
