package com.nordedex.fileimportexport.genbank;

import org.jdom.Element;

/**
 * The program that wrote a GenBank record, where that matters for reading its annotations.
 */
public enum GenBankApplicationSource {
    SNAPGENE,
    OTHER;

    /**
     * Guesses the writer from the record's comment and keywords, which programs such as SnapGene
     * sign with their name.
     *
     * @param prefix the prefix of the record's element names, e.g. "INSD" or "GB"
     * @param record the record's INSDSeq (or GBSeq) element
     */
    public static GenBankApplicationSource guessFromDocumentContents(String prefix, Element record) {
        StringBuilder text = new StringBuilder();
        String comment = record.getChildText(prefix + "Seq_comment");
        if (comment != null) {
            text.append(comment).append('\n');
        }
        Element keywords = record.getChild(prefix + "Seq_keywords");
        if (keywords != null) {
            text.append(keywords.getValue());
        }
        return text.toString().toLowerCase().contains("snapgene") ? SNAPGENE : OTHER;
    }
}
