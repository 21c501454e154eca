/*
 * Represents one sequence from a Pfam B domain alignment. It mirrors the Pfam A sequence document
 * and differs only in its description texts, summary and HTML wording, and XML element name.
 */
package com.nordedex.plugins.pfam.document;

public class PfamBAlignmentSequenceDocument extends PfamAlignmentSequenceDocument {
    public PfamBAlignmentSequenceDocument() {
    }

    public PfamBAlignmentSequenceDocument(String domainName, String name, String accession, int start, int end) {
        super(domainName, name, accession, start, end);
    }

    /**
     * Follows the same copying rule as the A variant: the constructor gives the copy a new date,
     * and only '-' is removed, so "M-K--L" yields "MKL". The copy remains a B document.
     */
    @Override
    public PfamAlignmentSequenceDocument copyWithoutGaps() {
        PfamAlignmentSequenceDocument document = new PfamBAlignmentSequenceDocument(domainName, name, accession, start, end);
        document.setSequenceString(sequence.replace("-", ""));
        return document;
    }

    @Override
    public String getDomainDescription() {
        return "Pfam B domain for which this sequence appears in the seed alignment";
    }

    @Override
    public String getAccessionDescription() {
        return "Accession of UniProt sequence";
    }

    /**
     * The base class's toXML writes this as the root element name.
     */
    @Override
    public String getElementName() {
        return "PfamBAlignmentSequenceDocument";
    }

    @Override
    public String getDescription() {
        return getSummary();
    }

    @Override
    public String getSummary() {        
        return accession + ": " + name + " (extracted from Pfam B domain " + domainName + ")";
    }

    @Override
    public String toHTML() {
        StringBuilder ret = new StringBuilder();
        ret.append("UniProt sequence ").append(accession).append(": ").append(name).append("</P>");
        ret.append("<P>").append("This sequence is found in the alignment for the Pfam B domain ").append(domainName).append("</P>");
        ret.append("<P>").append(sequence).append("</P>");
        return ret.toString();
    }
}
