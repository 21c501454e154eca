package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One reference (publication) of a GenBank record.
 */
public class Reference {

    /**
     * The text fields a reference can have, with their names in INSDSeq XML and in flat files.
     */
    public enum StringField {
        CONSORTIUM("INSDReference_consortium", "CONSRTM"),
        TITLE("INSDReference_title", "TITLE"),
        JOURNAL("INSDReference_journal", "JOURNAL"),
        XREF("INSDReference_xref", null),
        PUBMED("INSDReference_pubmed", "PUBMED"),
        REMARK("INSDReference_remark", "REMARK");

        /**
         * The element name in INSDSeq XML.
         */
        public final String inXml;
        /**
         * The field name in a flat file, or null if flat files don't have the field.
         */
        public final String inFlat;

        StringField(String inXml, String inFlat) {
            this.inXml = inXml;
            this.inFlat = inFlat;
        }

        /**
         * @return the flat file name as it starts a line, indented and padded to the column where
         * values start, e.g. "  TITLE     " (PUBMED is indented one space further)
         */
        public String getPaddedFieldName() {
            String indent = this == PUBMED ? "   " : "  ";
            StringBuilder name = new StringBuilder(indent).append(inFlat);
            while (name.length() < 12) {
                name.append(' ');
            }
            return name.toString();
        }
    }

    /**
     * The reference's number within its record, as written (e.g. "1").
     */
    public String number;
    /**
     * The parts of the sequence the reference is about.
     */
    public List<SequenceAnnotationInterval> positions = new ArrayList<SequenceAnnotationInterval>();
    public List<String> authors = new ArrayList<String>();
    public Map<StringField, String> stringFields = new LinkedHashMap<StringField, String>();
}
