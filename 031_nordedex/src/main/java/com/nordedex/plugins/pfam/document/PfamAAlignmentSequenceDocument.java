/*
 * Represents one sequence from a Pfam A domain's full alignment. It specializes the shared
 * alignment-sequence base with its own description texts, summary, HTML and XML root element name.
 */
package com.nordedex.plugins.pfam.document;

public class PfamAAlignmentSequenceDocument extends PfamAlignmentSequenceDocument {
    public PfamAAlignmentSequenceDocument() {
    }

    public PfamAAlignmentSequenceDocument(String domainName, String name, String accession, int start, int end){
        super(domainName, name, accession, start, end);
    }

    /**
     * Builds the copy through the five-argument constructor, so the copy gets a new creation date
     * and is unequal to this document under equals. Only '-' is stripped, so "AC--D-E" becomes
     * "ACDE". sequence must already be set, since calling replace on a null sequence throws.
     */
    @Override
    public PfamAlignmentSequenceDocument copyWithoutGaps() {
        PfamAAlignmentSequenceDocument document = new PfamAAlignmentSequenceDocument(domainName, name, accession, start, end);
        document.setSequenceString(sequence.replace("-", ""));
        return document;
    }

    @Override
    public String getDomainDescription() {
        return "Pfam domain for which this sequence appears in the full alignment";
    }

    @Override
    public String getAccessionDescription() {
        return "Accession of UniProt sequence";
    }

    @Override
    public String getDescription() {
        return getSummary();
    }

    @Override
    public String getSummary() {
        return accession + ": " + name + " (extracted from Pfam A domain " + domainName + ")";
    }

    @Override
    public String toHTML() {
        StringBuilder ret = new StringBuilder();
        ret.append("UniProt sequence ").append(accession).append(": ").append(name).append("</P>");
        ret.append("<P>").append("This sequence is found in the full alignment for the Pfam A domain ").append(domainName).append("</P>");
        ret.append("<P>").append(sequence).append("</P>");
        return ret.toString();
    }

    /**
     * The base class's toXML uses this as the root element name.
     */
    @Override
    public String getElementName() {
        return "PfamAAlignmentSequenceDocument";
    }
}
