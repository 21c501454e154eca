/*
 * Declares the Pfam header tags as DocumentFields, each with a display name, a description and the
 * two-letter code that the parsers compare, through getCode, with the keys returned by readEntry.
 * The fields are also grouped into arrays, which PfamFiles.getQueryFields adds as searchable
 * fields depending on which files are selected. The Pfam-A parser also reads tags, such as GA and
 * BM, whose fields only serve as parse keys or appear in a group.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.documents.DocumentField;

public class PfamFields {

    /**
     * The third argument, "AC" here, is the code the parsers match against, and keyValuePairs is
     * keyed by it.
     */
    public static final DocumentField accession = DocumentField.createStringField("Accession number", "Accession number in form PFxxxxx.version or PBxxxxxx", "AC");
    public static final DocumentField identification = DocumentField.createStringField("Identification", "One word name for family", "ID");
    public static final DocumentField definition = DocumentField.createStringField("Definition", "Short description of family", "DE");
    public static final DocumentField author = DocumentField.createStringField("Author", "Authors of the entry", "AU");

    /**
     * Offered for searching whenever at least one file is selected.
     */
    public static final DocumentField[] headerFields = {
        accession,
        identification,
        definition,
        author
    };

    //Reference items
    public static final DocumentField databaseComment = DocumentField.createStringField("Database Comment", "Comment about database reference", "DC");
    public static final DocumentField databaseReference = DocumentField.createStringField("Database Reference", "Reference to external database", "DR");
    public static final DocumentField referenceComment = DocumentField.createStringField("Reference Comment", "Comment about literature reference", "RC");
    public static final DocumentField referenceNumber = DocumentField.createStringField("Reference Number", "Reference Number", "RN");
    public static final DocumentField referenceMedline = DocumentField.createStringField("Reference Medline", "Eight digit medline UI number", "RM");
    public static final DocumentField referenceTitle = DocumentField.createStringField("Reference Title", "Reference Title", "RT");
    public static final DocumentField referenceAuthor = DocumentField.createStringField("Reference Author", "Reference Author", "RA");
    public static final DocumentField referenceLocation = DocumentField.createStringField("Reference Location", "Journal location", "RL");

    /**
     * Also offered whenever any file is selected; both database and literature reference tags are
     * grouped here.
     */
    public static final DocumentField[] referenceFields = {
            databaseComment, databaseReference, referenceComment, referenceNumber, referenceMedline, referenceTitle, referenceAuthor, referenceLocation,
    };

    //Summary Fields
    public static final DocumentField comment = DocumentField.createStringField("Comment", "Comments", "CC");
    public static final DocumentField seedAlignmentMethod = DocumentField.createStringField("Alignment method of seed", "The method used to align the seed members", "AL");
    public static final DocumentField hmmBuildCommandLines = DocumentField.createStringField("HMM building command lines", "HMM building command lines", "BM");
    public static final DocumentField seedSource = DocumentField.createStringField("Source of seed", "The source suggesting the seed members belong to one family", "SE");
    /**
     * Parsed by the Pfam-A reader but not listed in summaryFields, so it is not offered as a query
     * field.
     */
    public static final DocumentField gatheringThreshold = DocumentField.createStringField("Gathering threshold", "Search threshold to build the full alignment", "GA");
    public static final DocumentField trustedCutoff = DocumentField.createStringField("Trusted Cutoff", "Lowest sequence score and domain score of match in the full alignment", "TC");
    public static final DocumentField noiseCutoff = DocumentField.createStringField("Noise Cutoff", "Highest sequence score and domain score of match not in full alignment", "NC");
    public static final DocumentField type = DocumentField.createStringField("Type", "Type of family", "TP");
    public static final DocumentField previousIdentifier = DocumentField.createStringField("Previous identifier", "Record of all previous ID lines", "PI");
    public static final DocumentField alignmentMethod = DocumentField.createStringField("Alignment Method", "The order ls and fs hits are aligned to the model to build the full align", "AM");
    public static final DocumentField nestedPfamAccession = DocumentField.createStringField("Nested Pfam accession", "Indicates a nested domain", "NE");
    public static final DocumentField nestedLocation = DocumentField.createStringField("Nested Location", "Location of nested domains - sequence ID, start and end of insert", "NL");
    /**
     * The parsers read its value as an integer sequence count that sizes the alignment read.
     */
    public static final DocumentField sequence = DocumentField.createStringField("Sequence", "Number of sequences in alignment", "SQ");

    /**
     * Added only when the selection holds a file other than "Pfam-C.gz".
     */
    public static final DocumentField[] summaryFields = {
        comment,
        seedAlignmentMethod,
        hmmBuildCommandLines,
        seedSource,
        trustedCutoff,
        noiseCutoff,
        type,
        previousIdentifier,
        alignmentMethod,
        nestedPfamAccession,
        nestedLocation,
        sequence,
    };

    /**
     * Grouped with comment in memberFields, which is only offered when "Pfam-C.gz" is selected.
     */
    public static final DocumentField member = DocumentField.createStringField("Member", "Member protein", "MB");

    public static final DocumentField[] memberFields = {
        comment,
        member
    };

}
