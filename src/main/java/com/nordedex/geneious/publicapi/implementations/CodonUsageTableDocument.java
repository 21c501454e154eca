/*
 * Stores a count and the amino acid or stop for every canonical codon, in two arrays indexed by
 * each codon's getIndex(). Lookups, the HTML table and the XML form all walk the canonical codons
 * through those arrays. fromXML rebuilds both arrays from one element per codon and rejects input
 * that leaves any codon unset. The only other state kept here is the name; the creation date goes
 * to the base class.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Date;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;

import org.jdom.Element;

/**
 * A codon usage table: for each of the 64 codons, how often it was counted and the amino acid (or stop) it codes for.
 */
public class CodonUsageTableDocument extends AbstractPluginDocument {
    private static final String NAME_ELEMENT = "name";
    private static final String CODON_ELEMENT = "codon";

    private String name;
    /**
     * These are parallel arrays: counts[i] and aminoAcids[i] describe the canonical codon whose
     * getIndex() is i.
     */
    private int[] counts;
    private AminoAcidState[] aminoAcids;

    /** For XML deserialization. */
    public CodonUsageTableDocument() {
    }

    /**
     * @param counts     the count of each codon, indexed by {@link CodonState#getIndex()} of the canonical codons
     * @param aminoAcids the amino acid each codon codes for, indexed likewise
     */
    public CodonUsageTableDocument(String name, int[] counts, AminoAcidState[] aminoAcids) {
        super(new Date());
        this.name = name;
        // Copies are taken so later changes to the caller's arrays do not alter the table.
        this.counts = counts.clone();
        this.aminoAcids = aminoAcids.clone();
    }

    /** @return how often the codon was counted */
    public int getCount(CodonState codon) {
        return counts[codon.getIndex()];
    }

    /** @return the amino acid (or {@link AminoAcids#STOP_STATE}) the codon codes for */
    public AminoAcidState getAminoAcid(CodonState codon) {
        return aminoAcids[codon.getIndex()];
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "Codon usage table";
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder("<table><tr><th>Codon</th><th>Amino acid</th><th>Number</th></tr>");
        for (CodonState codon : Codons.CANONICAL_STATES) {
            html.append("<tr><td>").append(codon.getCode()).append("</td><td>").append(getAminoAcid(codon).getCode())
                    .append("</td><td>").append(getCount(codon)).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    @Override
    public Element toXML() {
        // The base class writes its own state into the root first; the name and codon elements are
        // appended after it, and fromXML finds them again by element name.
        Element root = super.toXML();
        root.addContent(new Element(NAME_ELEMENT).setText(name));
        for (CodonState codon : Codons.CANONICAL_STATES) {
            // Each codon gets one element whose code, aminoAcid and count attributes are all
            // strings; a count of 12 is written as "12".
            root.addContent(new Element(CODON_ELEMENT).setAttribute("code", codon.getCode())
                    .setAttribute("aminoAcid", getAminoAcid(codon).getCode()).setAttribute("count", Integer.toString(getCount(codon))));
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        name = element.getChildText(NAME_ELEMENT);
        // Fresh arrays replace any earlier contents, so an instance that is read into again keeps
        // nothing from a previous read.
        counts = new int[Codons.getCanonicalStateCount()];
        aminoAcids = new AminoAcidState[Codons.getCanonicalStateCount()];
        for (Object child : element.getChildren(CODON_ELEMENT)) {
            Element codonElement = (Element) child;
            CodonState codon = Codons.getState(codonElement.getAttributeValue("code"));
            AminoAcidState aminoAcid = AminoAcids.getState(codonElement.getAttributeValue("aminoAcid"));
            // An unknown codon or amino acid code stops reading; the message names only the codon
            // code.
            if (codon == null || aminoAcid == null) {
                throw new XMLSerializationException("Invalid codon in XML: " + codonElement.getAttributeValue("code"));
            }
            try {
                // A missing count attribute passes null to parseInt, which also throws
                // NumberFormatException and is reported the same way.
                counts[codon.getIndex()] = Integer.parseInt(codonElement.getAttributeValue("count"));
            } catch (NumberFormatException e) {
                throw new XMLSerializationException("Invalid count in XML: " + codonElement.getAttributeValue("count"));
            }
            // If a codon appears twice, the later element's count and amino acid overwrite the
            // earlier ones.
            aminoAcids[codon.getIndex()] = aminoAcid;
        }
        // Counts and amino acids are always set together, so a null amino acid marks a codon that
        // had no element. The counts alone could not show this, because missing counts stay 0.
        for (AminoAcidState aminoAcid : aminoAcids) {
            if (aminoAcid == null) {
                throw new XMLSerializationException("Codon usage table XML lacks codons");
            }
        }
    }
}
