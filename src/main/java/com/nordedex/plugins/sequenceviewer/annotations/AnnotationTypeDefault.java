/*
 * Defines the built-in annotation types as enum constants. Each constant carries a type string, a
 * display name, a default colour, and flags for default visibility, label display, drawing above
 * the sequence and appearing in the annotation dialog. It can also restrict availability to one
 * sequence alphabet or document type. Constructor overloads fill in common defaults and chain to
 * the full constructor. forTypeString looks up a constant by its type string, showInEditingDialog
 * and isAvailableOnAlphabetAndDocumentType filter constants for a given document, and the name
 * helpers build display text.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.Color;

/**
 * The set of default annotation types, with their default colours and display settings
 * used for example by the annotation editing dialog.
 */
public enum AnnotationTypeDefault {
    /**
     * The (type, colour, alphabet) form derives the display name with createNiceAnnotationName.
     * "CDS" stays unchanged because its second letter is uppercase. Such types are visible, shown
     * in the dialog and labelled, and are drawn in line with the sequence.
     */
    CDS("CDS", Color.YELLOW, SequenceDocument.Alphabet.NUCLEOTIDE),
    GENE("gene", "Gene", Color.GREEN.darker(), SequenceDocument.Alphabet.NUCLEOTIDE),
    TERMINATOR("terminator", new Color(255,83,0), SequenceDocument.Alphabet.NUCLEOTIDE),
    PROMOTER("promoter", new Color(186,255,0), SequenceDocument.Alphabet.NUCLEOTIDE),
    REGULATORY("regulatory", new Color(14,160,137), SequenceDocument.Alphabet.NUCLEOTIDE),

    /**
     * Hidden by default but still offered in the dialog with labels. It is available on any
     * alphabet because the alphabet is null.
     */
    EXTRACTED_REGION("extracted region", "Extracted Region", Color.ORANGE, false, null, true, true, false),
    /**
     * Visible, but kept out of the annotation dialog and drawn without labels.
     */
    EXCLUDED_REGION("Excluded Region", "Excluded Region", new Color(160,0,0), true, null, false, false, false),

    PRIMER_BIND("primer_bind", "Primer Bind", Color.GREEN.darker().darker(), SequenceDocument.Alphabet.NUCLEOTIDE),
    PRIMER_BIND_REVERSE("primer_bind_reverse", "Primer Bind (reverse)", Color.GREEN, SequenceDocument.Alphabet.NUCLEOTIDE),
    DNA_PROBE("DNA probe bind", Color.RED, SequenceDocument.Alphabet.NUCLEOTIDE),

    /**
     * Nucleotide-only, hidden by default, offered in the dialog and drawn without labels.
     */
    TRIMMED("trimmed", "Trimmed", Color.PINK, true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    /**
     * This is the one constant here that uses the full constructor with a document type, so it is
     * available only when the document type passed in is Alignment.
     */
    MASKED("Masked", "Masked", new Color(238,238,238), true, null, SequenceSelection.SequenceDocumentType.Alignment, true, true, false),
    SOURCE("source", "Source", Color.BLUE, false, null, true, true, false),
    JUNCTION("Junction", "Junction", new Color(0,255,127), true, null, false, true, false),

    EXON("exon", new Color(100, 100, 100), SequenceDocument.Alphabet.NUCLEOTIDE),
    ORF("ORF", "ORF", new Color(255, 153, 0), true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    /**
     * Restriction sites are kept out of the dialog and drawn above the sequence with labels.
     */
    RESTRICTION_SITE("restriction site", "Restriction Site", new Color(11, 8, 132), true, SequenceDocument.Alphabet.NUCLEOTIDE, false, true, true),
    POTENTIAL_RESTRICTION_SITE("potential restriction site", "Potential Restriction Site",  new Color(0, 102, 51), true, SequenceDocument.Alphabet.NUCLEOTIDE, false, true, true),

    /**
     * The protein secondary-structure types are offered in the dialog, drawn above the sequence
     * and shown without labels.
     */
    HELIX("helix","Alpha Helix", new Color(255,70,255), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    STRAND("strand", "Beta Strand", new Color(230,195,0), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    TURN("turn", "Turn", new Color(35,100,255), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    COIL("coil","Coil", new Color(204, 204, 204), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),

    POLYLINKER("polylinker", new Color(113,0,168), SequenceDocument.Alphabet.NUCLEOTIDE),
    TRANSMEMBRANE("transmembrane region", new Color(180,0,0), SequenceDocument.Alphabet.PROTEIN),
    COILED_COIL("coiled-coil region", new Color(180, 140, 255), SequenceDocument.Alphabet.PROTEIN),

    /**
     * The editing-history types get short display names, are not offered in the dialog, and show
     * no labels.
     */
    EDITING_HISTORY_DELETION("Editing History Deletion","Deletion", new Color(255,0,0), true, null, false, false, false),
    EDITING_HISTORY_INSERTION("Editing History Insertion", "Insertion", new Color(0,255,0), true, null, false, false, false),
    EDITING_HISTORY_REPLACEMENT("Editing History Replacement", "Replacement", Color.ORANGE, true, null, false, false, false),

    /**
     * The (type, colour, boolean) form sets whether the type appears in the dialog. Here it
     * derives the display name "Gap" and leaves the type visible on any alphabet.
     */
    GAP("gap", new Color(238, 238, 238), false),

    ORIGIN_OF_REPLICATION("rep_origin", "Origin of replication", new Color(80, 179, 255), SequenceDocument.Alphabet.NUCLEOTIDE),
    // Without underscore
    ORIGIN_OF_REPLICATION2("origin of replication", new Color(80, 179, 255), false),

    /**
     * The (type, name, colour) form leaves the alphabet null, so this type is offered on both
     * nucleotide and protein documents.
     */
    SIGNAL_PEPTIDE("sig_peptide", "Signal Peptide", new Color(255, 115, 255)),
    // Without underscore
    SIGNAL_PEPTIDE2("signal peptide", new Color(255, 115, 255), false),

    MISC_SIGNAL("misc_signal", new Color(255, 115, 150), SequenceDocument.Alphabet.PROTEIN),

    MOTIF("motif", new Color(150, 0, 140), SequenceDocument.Alphabet.NUCLEOTIDE),
    MOTIF_BIO("motif of biological interest", new Color(150, 0, 140), false),

    POLYA_SIGNAL("polyA_signal", new Color(0, 204, 204), SequenceDocument.Alphabet.NUCLEOTIDE),
    POLYA_SITE("polyA_site", new Color(0, 255, 255), SequenceDocument.Alphabet.NUCLEOTIDE),

    INTRON("intron", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_5("5'UTR", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_3("3'UTR", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),

    REGION("region", new Color(170,170,170), SequenceDocument.Alphabet.PROTEIN),
    REGION3("region of interest", new Color(170,170,170), false),

    MISC_FEATURE("misc_feature", "Misc Feature", new Color(170,170,170), SequenceDocument.Alphabet.NUCLEOTIDE),

    LTR("LTR", new Color(231, 150, 10), SequenceDocument.Alphabet.NUCLEOTIDE),

    REPEAT_REGION("repeat_region", "Repeat Region", new Color(231, 150, 10)),

    REPEAT("repeat", "Repeat", new Color(231, 150, 10), false),

    REPEAT_UNIT("repeat_unit", new Color(175,211,255), false ),

    PRIMARY_TRANSCRIPT("prim_transcript", "Primary transcript", new Color(190, 50, 50), false),

    MRNA("mRNA", new Color(190, 50, 50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TMRNA("tmRNA", new Color(190, 50, 50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TRNA("tRNA", new Color(255, 0, 160), SequenceDocument.Alphabet.NUCLEOTIDE),
    RRNA("rRNA", Color.RED, SequenceDocument.Alphabet.NUCLEOTIDE),
    NCRNA("ncRNA", new Color(190, 100, 100), SequenceDocument.Alphabet.NUCLEOTIDE),

    PRECURSOR_RNA("precursor_RNA", new Color(255, 70, 0), false),

    MISC_RNA("misc_RNA", new Color(255, 0, 100), SequenceDocument.Alphabet.NUCLEOTIDE),

    CHAIN("chain", Color.GREEN, SequenceDocument.Alphabet.PROTEIN),

    PROTEIN_TYPE("Protein", Color.GREEN, false),

    PEPTIDE("peptide", Color.GREEN, false),

    MATURE_PEPTIDE("mat_peptide", "Mature Peptide", new Color(0, 90, 40)),

    PROPROTEIN("proprotein", new Color(185, 230, 200), false),
    PROPEPTIDE("propeptide", new Color(185, 230, 200), false),

    DISULFIDE("disulfide bond", "Disulfide Bond", Color.YELLOW, true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    BOND("Bond", Color.YELLOW, SequenceDocument.Alphabet.PROTEIN),
    PROTEIN_BIND("protein_bind", new Color(180, 100, 0), false),
    DNA_BIND("dna binding region", new Color(180, 100, 0), SequenceDocument.Alphabet.PROTEIN),
    CALCIUM_BIND("calcium-binding region", new Color(120, 50, 0), false),

    METAL_ION_BIND("metal ion binding site", new Color(120, 50, 0), false),
    LIPID_BIND("covalent binding of a lipid moiety", new Color(120, 50, 0), false),
    BINDING_SITE("binding site", new Color(180, 100, 0), SequenceDocument.Alphabet.PROTEIN),

    SEQUENCE_VARIANT("sequence variant", new Color(255,200,0), false),

    VARIATION("variation", new Color(255,180,0), false),

    POLYMORPHISM("Polymorphism", new Color(255,180,0), SequenceDocument.Alphabet.NUCLEOTIDE),

    TYPE_OPTIMIZED_CODON("Optimized Codon", "Optimized Codon", new Color(255,50,50), true, SequenceDocument.Alphabet.NUCLEOTIDE, false, true, false),

    /**
     * The (type, colour) form uses the type string verbatim as the display name without calling
     * createNiceAnnotationName, so it stays "misc_difference".
     */
    MISC_DIFFERENCE("misc_difference", new Color(255,180,0)),

    /**
     * Passing true keeps this type in the dialog while still deriving its display name from the
     * type string.
     */
    UNSURE("unsure", new Color(255,180,0), true),

    SOURCE_CONFLICT("source conflict", new Color(255,100,0), false),

    CONFLICT("conflict", new Color(255,100,0), false),

    MODIFIED_BASE("modified_base", new Color(255, 100, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    POSTRANSLATIONAL_MODIFICATION("posttranslational modification of a residue", Color.RED, false),
    SITE("site", new Color(0, 0, 140), SequenceDocument.Alphabet.PROTEIN),

    GLYCOSILATION("glycosylation site", new Color(130, 0, 255), SequenceDocument.Alphabet.PROTEIN),

    SITE_OF_INTEREST("site of interest", new Color(0, 0, 140), false),
    
    ACTIVE_SITE("active site", Color.BLUE, SequenceDocument.Alphabet.PROTEIN),


    DOMAIN("domain", new Color(255,100,100), SequenceDocument.Alphabet.PROTEIN),

    TOPOLOGICAL_DOMAIN("topological domain", new Color (255, 204, 204), SequenceDocument.Alphabet.PROTEIN),

    VECTOR_WEAK("vector_weak", Color.decode("#00FF31"), false),
    VECTOR_MODERATE("vector_moderate", Color.MAGENTA, false),
    VECTOR_STRONG("vector_strong", Color.RED, false),
    VECTOR_SEGMENT_OF_SUSPECT_ORIGIN("vector_suspect", Color.YELLOW, false),
    CONCATENATED_SEQUENCE("Concatenated sequence", new Color(200,200,255), false),
    OVERHANG("overhang", new Color(149,226,255), true),

    /**
     * The type string is built from the site's toString plus a suffix when the enum initialises.
     * forTypeString therefore matches whatever that string is at runtime.
     */
    ATTB1(Site.AttB.toString() + "1", new Color(0, 0, 128), false),
    ATTB2(Site.AttB.toString() + "2", new Color(0, 0, 192), false),
    ATTB3(Site.AttB.toString() + "3", new Color(0, 0, 144), false),
    ATTB3R(Site.AttB.toString() + "3r", new Color(0, 0, 144), false),
    ATTB4(Site.AttB.toString() + "4", new Color(0, 0, 160), false),
    ATTB4R(Site.AttB.toString() + "4r", new Color(0, 0, 160), false),
    ATTB5(Site.AttB.toString() + "5", new Color(0, 0, 176), false),
    ATTB5R(Site.AttB.toString() + "5r", new Color(0, 0, 176), false),

    ATTP1(Site.AttP.toString() + "1", new Color(128, 128, 128), false),
    ATTP2(Site.AttP.toString() + "2", new Color(128, 128, 224), false),
    ATTP3(Site.AttP.toString() + "3", new Color(128, 128, 144), false),
    ATTP3R(Site.AttP.toString() + "3r", new Color(128, 128, 144), false),
    ATTP4(Site.AttP.toString() + "4", new Color(128, 128, 160), false),
    ATTP4R(Site.AttP.toString() + "4r", new Color(128, 128, 160), false),
    ATTP5(Site.AttP.toString() + "5", new Color(128, 128, 176), false),
    ATTP5R(Site.AttP.toString() + "5r", new Color(128, 128, 176), false),

    ATTL1(Site.AttL.toString() + "1", new Color(0, 128, 0), false),
    ATTL2(Site.AttL.toString() + "2", new Color(0, 192, 0), false),

    ATTR1(Site.AttR.toString() + "1", new Color(128, 192, 128), false),
    ATTR2(Site.AttR.toString() + "2", new Color(128, 255, 128), false),

    // For statistics annotations
    STATISTICS("Statistics", new Color(60, 179, 113), false),
    EXPRESSION_LEVEL("Expression Level", new Color(0, 0, 255), false),
    EXPRESSION_DIFFERENCE("Expression Difference", new Color(180, 0, 0), false),

    /**
     * Nucleotide-only and visible, but kept out of the dialog and drawn without labels.
     */
    CRISPR("CRISPR", "CRISPR", new Color(0, 184, 250), true, SequenceDocument.Alphabet.NUCLEOTIDE, false, false, false);


    /**
     * Matched case-insensitively by forTypeString and shown in brackets by
     * getNiceNameWithBracketType when it differs from niceName.
     */
    final String type;
    public final Color color;
    final boolean defaultVisible;
    final String niceName;
    final boolean shownInAnnotationDialog;
    /**
     * Null means the type is available on every alphabet; otherwise it must equal the alphabet
     * passed to isAvailableOnAlphabetAndDocumentType.
     */
    final SequenceDocument.Alphabet alphabet;
    /**
     * Null means any document type; of the constants here, only MASKED sets one.
     */
    final SequenceSelection.SequenceDocumentType documentType;
    public final boolean showLabels;
    public final boolean showAboveSequence;

    /**
     * Uses the type string as the display name unchanged.
     */
    AnnotationTypeDefault(String typeString, Color defaultColor) {
        this(typeString, typeString, defaultColor);
    }

    AnnotationTypeDefault(String typeString, String niceName, Color defaultColor) {
        this(typeString, niceName, defaultColor, (SequenceDocument.Alphabet)null);
    }

    AnnotationTypeDefault(String typeString, String niceName, Color defaultColor, SequenceDocument.Alphabet alphabet) {
        // Defaults: visible, in the dialog, labelled, and not drawn above the sequence.
        this(typeString, niceName, defaultColor, true, alphabet, true, true, false);
    }

    AnnotationTypeDefault(String typeString, String niceName, Color defaultColor, boolean defaultVisible, SequenceDocument.Alphabet alphabet, boolean shownInAnnotationDialog, boolean showLabels, boolean showAboveSequence) {
        // Leaves the document type null, so only the alphabet restricts availability.
        this(typeString, niceName, defaultColor, defaultVisible, alphabet, (SequenceSelection.SequenceDocumentType)null, shownInAnnotationDialog, showLabels, showAboveSequence);
    }

    AnnotationTypeDefault(String typeString, String niceName, Color defaultColor, boolean defaultVisible, SequenceDocument.Alphabet alphabet, SequenceSelection.SequenceDocumentType documentType, boolean shownInAnnotationDialog, boolean showLabels, boolean showAboveSequence) {
        this.type = typeString;
        this.color = defaultColor;
        this.defaultVisible = defaultVisible;
        this.niceName = niceName;
        this.shownInAnnotationDialog = shownInAnnotationDialog;
        this.alphabet = alphabet;
        this.documentType = documentType;
        this.showLabels = showLabels;
        this.showAboveSequence = showAboveSequence;
    }

    AnnotationTypeDefault(String typeString, Color defaultColor, SequenceDocument.Alphabet alphabet) {
        this(typeString, createNiceAnnotationName(typeString), defaultColor, alphabet);
    }

    AnnotationTypeDefault(String typeString, Color defaultColor, boolean shownInAnnotationDialog) {
        this(typeString, createNiceAnnotationName(typeString), defaultColor, shownInAnnotationDialog);
    }

    AnnotationTypeDefault(String typeString, String niceName, Color defaultColor, boolean shownInAnnotationDialog) {
        // Defaults: visible, any alphabet, labelled, and not drawn above the sequence; only dialog
        // membership is chosen by the caller.
        this(typeString, niceName, defaultColor, true, null, shownInAnnotationDialog, true, false);
    }

    public static String createNiceAnnotationName(String rawName) {
        // Uppercases the first character only when the string is longer than two characters and
        // neither the second nor the third character is uppercase. For example, "terminator"
        // becomes "Terminator" and "polyA_signal" becomes "PolyA_signal". "mRNA", "5'UTR" and
        // "LTR" stay unchanged because the second or third character is uppercase.
        if (rawName.length() > 2 && !Character.isUpperCase(rawName.charAt(1)) && !Character.isUpperCase(rawName.charAt(2))) {
            return rawName.substring(0, 1).toUpperCase() + rawName.substring(1);
        }
        return rawName;
    }

    static AnnotationTypeDefault forTypeString(String typeString) {
        // A linear scan in declaration order that returns the first case-insensitive match. For
        // example, "GENE" finds GENE. It returns null when nothing matches, including for a null
        // argument, since equalsIgnoreCase(null) is false.
        for (AnnotationTypeDefault annotationType : values()) {
            if (annotationType.type.equalsIgnoreCase(typeString)) {
                return annotationType;
            }
        }
        return null;
    }
    
    public static String getNiceNameWithBracketType(String niceName, String type) {
        // Case-insensitive, so "Gene" with type "gene" yields "Gene", while "Primer Bind" with
        // "primer_bind" yields "Primer Bind (primer_bind)".
        if(niceName.equalsIgnoreCase(type)) {
            return niceName;
        }
        return niceName + " (" + type + ")";            
    }
    
    public String getNiceNameWithBracketType() {
        return getNiceNameWithBracketType(niceName, type);
    }

    public boolean showInEditingDialog(SequenceDocument.Alphabet alphabet, SequenceSelection.SequenceDocumentType sequenceDocumentType) {
        // All three conditions must hold: the library must not report the type as read-only, the
        // constant's dialog flag must be set, and the alphabet and document type must fit.
        return !SequenceAnnotation.isReadOnlyAnnotationType(type)
                && shownInAnnotationDialog
                && isAvailableOnAlphabetAndDocumentType(alphabet, sequenceDocumentType);
    }

    public boolean isAvailableOnAlphabetAndDocumentType(SequenceDocument.Alphabet alphabet, SequenceSelection.SequenceDocumentType sequenceDocumentType) {
        // Each restriction is skipped when it is null. For example, HELIX passes only for PROTEIN,
        // and MASKED passes for any alphabet but only for the Alignment document type.
        return (this.alphabet == null || this.alphabet == alphabet) && (this.documentType == null || this.documentType == sequenceDocumentType);
    }

}
