package com.nordedex.plugins.ncbi.blast;

import java.util.Objects;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * A database that BLAST searches can run against: its display name, the name BLAST knows it by, and which
 * kinds of sequence it holds.
 */
public class BlastDatabase {
    static final String ELEMENT_NAME = "BlastDatabase";

    /** name shown to the user */
    public final String niceName;
    /** name passed to BLAST */
    public final String databaseName;
    public final boolean isProtein;
    public final boolean isNucleotide;
    public final String description;

    public BlastDatabase(String niceName, String databaseName, boolean isProtein, boolean isNucleotide, String description) {
        this.niceName = niceName;
        this.databaseName = databaseName;
        this.isProtein = isProtein;
        this.isNucleotide = isNucleotide;
        this.description = description;
    }

    /**
     * Reads an element written by {@link #toXML()}.
     */
    public BlastDatabase(Element element) {
        this(element.getChildText("niceName"), element.getChildText("databaseName"),
                Boolean.parseBoolean(element.getChildText("isProtein")), Boolean.parseBoolean(element.getChildText("isNucleotide")),
                element.getChildText("description"));
    }

    public Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.addContent(new Element("niceName").setText(niceName));
        element.addContent(new Element("databaseName").setText(databaseName));
        element.addContent(new Element("isProtein").setText(Boolean.toString(isProtein)));
        element.addContent(new Element("isNucleotide").setText(Boolean.toString(isNucleotide)));
        element.addContent(new Element("description").setText(description));
        return element;
    }

    /**
     * Checks the fields of a database to be created; a null databaseName is not checked.
     *
     * @return why the database is invalid, or null if it is valid
     */
    public static String validate(String niceName, String databaseName, String description, Boolean isProtein, Boolean isNucleotide) {
        if (niceName == null || niceName.trim().isEmpty()) {
            return "The display name must not be empty";
        }
        if (databaseName != null && databaseName.trim().isEmpty()) {
            return "The database name must not be empty";
        }
        if (!Boolean.TRUE.equals(isProtein) && !Boolean.TRUE.equals(isNucleotide)) {
            return "The database must hold nucleotide or protein sequences (or both)";
        }
        return null;
    }

    /**
     * @return whether the database holds sequences of the given type
     */
    public boolean supportsSequenceType(SequenceType sequenceType) {
        return sequenceType == SequenceType.AMINO_ACID ? isProtein : isNucleotide;
    }

    /**
     * @return an id for this database searched with the given engine, unique among services
     */
    public String uniqueId(BlastSearchEngine searchEngine) {
        return searchEngine.getName() + "." + databaseName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlastDatabase)) {
            return false;
        }
        BlastDatabase other = (BlastDatabase) o;
        return isProtein == other.isProtein && isNucleotide == other.isNucleotide
                && Objects.equals(niceName, other.niceName) && Objects.equals(databaseName, other.databaseName)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(niceName, databaseName, isProtein, isNucleotide, description);
    }

    @Override
    public String toString() {
        return niceName;
    }
}
