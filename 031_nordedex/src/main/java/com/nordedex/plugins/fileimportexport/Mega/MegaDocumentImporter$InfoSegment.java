/*
 * Collects alignment metadata from the "!Title", "!Format" and "!Description" headers. The
 * importer first passes the header line itself, which sets currentHeader, and then each following
 * untagged line, which is read according to that header. The importer later takes title,
 * sequenceType and gapCharacter from here, and SequenceSegment reads identicalChar while appending
 * residues.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Arrays;

import jebl.evolution.sequences.SequenceType;

public class MegaDocumentImporter$InfoSegment extends MegaDocumentImporter$Segment
{
    public String title;
    public final String attributeNames[] = {
        "DataType", "Indel", "Identical", "NTrees"
    };
    /**
     * Stays null without a DataType attribute, and the importer then rejects every sequence.
     */
    public SequenceType sequenceType;
    public String gapCharacter;
    public String identicalChar;
    public String description;
    private String currentHeader;
    public final MegaDocumentImporter owner;


    MegaDocumentImporter$InfoSegment(MegaDocumentImporter mega)
    {
        super();
        title = "";
        sequenceType = null;
        // Defaults are '-' for gaps and '.' for residues identical to the reference; Indel and
        // Identical attributes can replace either with any string.
        gapCharacter = "-";
        identicalChar = ".";
        description = "";
        currentHeader = "";
        owner = mega;
    }

    public void parseLine(String line)
        throws DocumentImportException
    {
        if(line.charAt(0) == '!')
        {
            currentHeader = line.substring(1);
            return;
        }
        if(line.equalsIgnoreCase(";"))
            return;
        // Title lines are joined with single spaces ("My" then "alignment" gives "My alignment"),
        // while each Description line is appended with a trailing space.
        if(currentHeader.equalsIgnoreCase("Title") || currentHeader.equalsIgnoreCase("Title:"))
        {
            if(title.length() != 0)
                title += " ";
            title += line;
            return;
        }
        if(currentHeader.equalsIgnoreCase("Format"))
        {
            int equalsIndex = line.indexOf('=');
            if(equalsIndex == -1 || equalsIndex == line.length() - 1)
                throw new DocumentImportException("Attribute had no value");
            String attributeName = line.substring(0, equalsIndex);
            // Names must match a listed attribute in exact case, so "datatype=DNA" is silently
            // skipped, even though the branches below compare ignoring case.
            if(!Arrays.asList(attributeNames).contains(attributeName))
                return;
            String value = line.substring(equalsIndex + 1);
            if(attributeName.equalsIgnoreCase("DataType"))
            {
                // dna and nucleotide map to NUCLEOTIDE and protein to AMINO_ACID; distance, any
                // other type, and any NTrees attribute abort the import.
                if(!value.equalsIgnoreCase("dna") && !value.equalsIgnoreCase("nucleotide"))
                {
                    if(value.equalsIgnoreCase("protein"))
                        sequenceType = SequenceType.AMINO_ACID;
                    else
                    if(value.equalsIgnoreCase("distance"))
                        throw new DocumentImportException("Cannot import distance matrix");
                    else
                        throw new DocumentImportException("Unknown data type: " + value);
                } else
                {
                    sequenceType = SequenceType.NUCLEOTIDE;
                }
            } else
            if(attributeName.equalsIgnoreCase("Indel"))
                gapCharacter = value;
            else
            if(attributeName.equalsIgnoreCase("Identical"))
                identicalChar = value;
            else
            if(attributeName.equalsIgnoreCase("NTrees"))
                throw new DocumentImportException("Cannot import tree yet");
        } else
        if(currentHeader.equalsIgnoreCase("Description"))
            description += line + " ";
        else
            throw new DocumentImportException("Unable to parse info segment " + currentHeader);
    }

}
