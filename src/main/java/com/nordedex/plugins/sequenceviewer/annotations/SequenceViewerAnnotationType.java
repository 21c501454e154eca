/*
 * Lists the known annotation types, each tying a type string to a display name, color, visibility,
 * alphabet and three display flags: shown in the annotation dialog, labels drawn, drawn above the
 * sequence. Shorter constructors fill defaults and delegate to the eight-argument one, so a
 * constant's defaults depend on which constructor its arguments match. forTypeString maps a type
 * string back to its constant by a case-insensitive scan.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.awt.Color;

/**
 * Internal representation of each type of annotation
 */
enum SequenceViewerAnnotationType {
    /**
     * Type, color and alphabet only: the type doubles as display name, and the type is visible,
     * shown in the dialog, labelled and not drawn above the sequence.
     */
    CDS("CDS", Color.YELLOW, SequenceDocument.Alphabet.NUCLEOTIDE),
    GENE("gene", "Gene", Color.GREEN.darker(), true, SequenceDocument.Alphabet.NUCLEOTIDE),
    TERMINATOR("terminator", new Color(255, 83, 0), SequenceDocument.Alphabet.NUCLEOTIDE), // dark orange
    PROMOTER("promoter", new Color(186, 255, 0), SequenceDocument.Alphabet.NUCLEOTIDE),

    /**
     * In the four-argument form the boolean is visible; here false, with a null alphabet and
     * default flags.
     */
    EXTRACTED_REGION("extracted region", "Extracted Region", Color.ORANGE, false),
    /**
     * The last three arguments of the full form are shownInAnnotationDialog, showLabels and
     * showAboveSequence, so this type stays out of the dialog and has no labels.
     */
    EXCLUDED_REGION("Excluded Region", "Excluded Region", new Color(160, 0, 0), true, null, false, false, false),
    PRIMER_BIND("primer_bind", "Primer Bind", Color.GREEN.darker().darker(), true, SequenceDocument.Alphabet.NUCLEOTIDE),
    PRIMER_BIND_REVERSE("primer_bind_reverse", "Primer Bind (reverse)", Color.GREEN, true, SequenceDocument.Alphabet.NUCLEOTIDE),
    DNA_PROBE("DNA probe bind", Color.RED, SequenceDocument.Alphabet.NUCLEOTIDE),
    /**
     * Shown in the dialog but drawn without labels.
     */
    TRIMMED("trimmed", "Trimmed", Color.PINK, true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    SOURCE("source", "source", Color.BLUE, false),
    EXON("exon", new Color(100, 100, 100), SequenceDocument.Alphabet.NUCLEOTIDE),
    ORF("ORF", "ORF", new Color(255, 153, 0), true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    /**
     * Labelled, kept out of the dialog and drawn above the sequence.
     */
    RESTRICTION_SITE("restriction site", "Restriction Site", new Color(11, 8, 132), true, SequenceDocument.Alphabet.NUCLEOTIDE,
            false, true, true),
    /**
     * These four protein types are drawn above the sequence without labels.
     */
    HELIX("helix", "Alpha Helix", new Color(255, 70, 255), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    STRAND("strand", "Beta Strand", new Color(230, 195, 0), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    TURN("turn", "Turn", new Color(35, 100, 255), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    COIL("coil", "Coil", new Color(204, 204, 204), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    POLYLINKER("polylinker", new Color(113, 0, 168), SequenceDocument.Alphabet.NUCLEOTIDE),
    TRANSMEMBRANE("transmembrane region", new Color(180, 0, 0), SequenceDocument.Alphabet.PROTEIN),
    COILED_COIL("coiled-coil region", new Color(180, 140, 255), SequenceDocument.Alphabet.PROTEIN),

    /**
     * No alphabet, out of the dialog and unlabelled; the display names are shorter than the type
     * strings.
     */
    EDITING_HISTORY_DELETION("Editing History Deletion", "Deletion", new Color(255, 0, 0), true, null, false, false, false),
    EDITING_HISTORY_INSERTION("Editing History Insertion", "Insertion", new Color(0, 255, 0), true, null, false, false, false),
    EDITING_HISTORY_REPLACEMENT("Editing History Replacement", "Replacement", Color.ORANGE, true, null, false, false, false),

    /**
     * In the three-argument form with a boolean, the boolean is shownInAnnotationDialog, not
     * visible: GAP stays visible but is left out of the dialog.
     */
    GAP("gap", new Color(238, 238, 238), false),

    ORIGIN_OF_REPLICATION("rep_origin", "Origin of replication", new Color(80, 179, 255), true, SequenceDocument.Alphabet.NUCLEOTIDE),
    /**
     * A second type string with the same color as ORIGIN_OF_REPLICATION, so either string finds a
     * constant; this one is out of the dialog.
     */
    ORIGIN_OF_REPLICATION2("origin of replication", new Color(80, 179, 255), false),

    /**
     * Type, display name and color only: visible, null alphabet, default flags.
     */
    SIGNAL_PEPTIDE("sig_peptide", "signal peptide", new Color(255, 115, 255)), // pink
    SIGNAL_PEPTIDE2("signal peptide", new Color(255, 115, 255), false), // pink
    MISC_SIGNAL("misc_signal", new Color(255, 115, 150), SequenceDocument.Alphabet.PROTEIN),
    MOTIF("motif", new Color(150, 0, 140), SequenceDocument.Alphabet.NUCLEOTIDE),
    MOTIF_BIO("motif of biological interest", new Color(150, 0, 140), false),
    POLYA_SIGNAL("polyA_signal", new Color(0, 204, 204), SequenceDocument.Alphabet.NUCLEOTIDE),
    POLYA_SITE("polyA_site", new Color(0, 255, 255), SequenceDocument.Alphabet.NUCLEOTIDE),
    INTRON("intron", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_5("5'UTR", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_3("3'UTR", new Color(245, 245, 245), SequenceDocument.Alphabet.NUCLEOTIDE),
    REGION("region", new Color(170, 170, 170), SequenceDocument.Alphabet.PROTEIN),
    REGION3("region of interest", new Color(170, 170, 170), false),
    MISC_FEATURE("misc_feature", "Misc Feature", new Color(170, 170, 170), true, SequenceDocument.Alphabet.NUCLEOTIDE),
    LTR("LTR", new Color(220, 255, 255), SequenceDocument.Alphabet.NUCLEOTIDE),
    REPEAT_REGION("repeat_region", "Repeat Region", new Color(220, 255, 255)),
    REPEAT("repeat", "Repeat", new Color(220, 255, 255), false),
    REPEAT_UNIT("repeat_unit", new Color(175, 211, 255)),
    PRIMARY_TRANSCRIPT("prim_transcript", "Primary transcript", new Color(190, 50, 50), true, SequenceDocument.Alphabet.NUCLEOTIDE),
    MRNA("mRNA", new Color(190, 50, 50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TMRNA("tmRNA", new Color(190, 50, 50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TRNA("tRNA", new Color(255, 0, 160), SequenceDocument.Alphabet.NUCLEOTIDE),
    RRNA("rRNA", Color.RED, SequenceDocument.Alphabet.NUCLEOTIDE),
    NCRNA("ncRNA", new Color(190, 100, 100), SequenceDocument.Alphabet.NUCLEOTIDE),
    PRECURSOR_RNA("precursor_RNA", new Color(255, 70, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    MISC_RNA("misc_RNA", new Color(255, 0, 100), SequenceDocument.Alphabet.NUCLEOTIDE),
    CHAIN("chain", Color.GREEN, SequenceDocument.Alphabet.PROTEIN),
    PROTEIN_TYPE("Protein",Color.GREEN, false),
    PEPTIDE("peptide",Color.GREEN, false),
    MATURE_PEPTIDE("mat_peptide", "mature peptide", new Color(0, 90, 40)),
    PROPROTEIN("proprotein", new Color(185, 230, 200), false),
    PROPEPTIDE("propeptide", new Color(185, 230, 200)),
    DISULFIDE("disulfide bond", "Disulfide Bond", Color.YELLOW, true, SequenceDocument.Alphabet.PROTEIN, true, false, true), // TODO group these
    BOND("Bond",Color.YELLOW, SequenceDocument.Alphabet.PROTEIN),
    PROTEIN_BIND("protein_bind", new Color(180, 100, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    DNA_BIND("dna binding region", new Color(180, 100, 0), SequenceDocument.Alphabet.PROTEIN),
    CALCIUM_BIND("calcium-binding region", new Color(120, 50, 0), false),
    METAL_ION_BIND("metal ion binding site", new Color(120, 50, 0), false),
    LIPID_BIND("covalent binding of a lipid moiety", new Color(120, 50, 0), false),
    BINDING_SITE("binding site", new Color(180, 100, 0), SequenceDocument.Alphabet.PROTEIN),
    SEQUENCE_VARIANT("sequence variant", new Color(255, 200, 0)),
    VARIATION("variation", new Color(255, 180, 0), false),
    POLYMORPHISM("Polymorphism", new Color(255, 180, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    MISC_DIFFERENCE("misc_difference", new Color(255, 180, 0)),
    UNSURE("unsure", new Color(255, 180, 0), false),
    SOURCE_CONFLICT("source conflict", new Color(255, 100, 0), false),
    CONFLICT("conflict", new Color(255, 100, 0)),
    MODIFIED_BASE("modified_base", new Color(255, 100, 0), SequenceDocument.Alphabet.NUCLEOTIDE),
    POSTRANSLATIONAL_MODIFICATION("posttranslational modification of a residue", Color.RED, false),
    SITE("site", new Color(0, 0, 140), SequenceDocument.Alphabet.PROTEIN),
    GLYCOSILATION("glycosylation site", new Color(130, 0, 255), SequenceDocument.Alphabet.PROTEIN),
    SITE_OF_INTEREST("site of interest", new Color(0, 0, 140), false),
    ACTIVE_SITE("active site", Color.BLUE, SequenceDocument.Alphabet.PROTEIN),
    DOMAIN("domain", new Color(255, 100, 100), SequenceDocument.Alphabet.PROTEIN),
    TOPOLOGICAL_DOMAIN("topological domain", new Color(255, 204, 204), SequenceDocument.Alphabet.PROTEIN),

    // Do not show the following annotation types in the annotation table as they are used only internally
    VECTOR_WEAK("vector_weak",Color.decode("#00FF31"), false),
    VECTOR_MODERATE("vector_moderate", Color.MAGENTA, false),
    VECTOR_STRONG("vector_strong", Color.RED, false),
    VECTOR_SEGMENT_OF_SUSPECT_ORIGIN("vector_suspect", Color.YELLOW, false),

    CONCATENATED_SEQUENCE("Concatenated sequence", new Color(200,200,255), false),
    /**
     * True keeps OVERHANG in the dialog.
     */
    OVERHANG("overhang", new Color(149, 226, 255), true),

    /**
     * Type strings join a Site constant's toString with 1 or 2, so lookups of these types depend
     * on the text Site produces.
     */
    ATTB1(Site.AttB.toString()+1, new Color(0, 0, 128)),
    ATTB2(Site.AttB.toString()+2, new Color(0, 0, 192)),
    ATTP1(Site.AttP.toString()+1, new Color(128, 128, 192)),
    ATTP2(Site.AttP.toString()+2, new Color(128, 128, 224)),
    ATTL1(Site.AttL.toString()+1, new Color(0, 128, 0)),
    ATTL2(Site.AttL.toString()+2, new Color(0, 192, 0)),
    ATTR1(Site.AttR.toString()+1, new Color(128, 192, 128)),
    ATTR2(Site.AttR.toString()+2, new Color(128, 255, 128))
    ;


    /**
     * Key compared by forTypeString, ignoring case.
     */
    final String type;
    final Color color;
    final boolean visible;
    /**
     * Equals type for every constant built without a separate name.
     */
    final String niceName;
    final boolean shownInAnnotationDialog;
    /**
     * Null whenever the constant's constructor takes no alphabet.
     */
    final SequenceDocument.Alphabet alphabet;
    public final boolean showLabels;
    public final boolean showAboveSequence;

    /**
     * Each short constructor adds one default and passes on, ending in the full form.
     */
    SequenceViewerAnnotationType(String type, Color color) {
        this(type, type, color);
    }
    SequenceViewerAnnotationType(String type, String niceName, Color color) {
        this(type, niceName, color, true);
    }
    SequenceViewerAnnotationType(String type, String niceName, Color color, boolean visible) {
        this(type, niceName, color, visible, null);
    }
    SequenceViewerAnnotationType(String type, String niceName, Color color, boolean visible, SequenceDocument.Alphabet alphabet) {
        this(type, niceName, color, visible, alphabet, true, true, false);
    }
    SequenceViewerAnnotationType(String type, String niceName, Color color, boolean visible, SequenceDocument.Alphabet alphabet, boolean shownInAnnotationDialog, boolean showLabels, boolean showAboveSequence) {
        this.type = type;
        this.color = color;
        this.visible = visible;
        this.niceName = niceName;
        this.shownInAnnotationDialog = shownInAnnotationDialog;
        this.alphabet = alphabet;
        this.showLabels = showLabels;
        this.showAboveSequence = showAboveSequence;
    }
    SequenceViewerAnnotationType(String type, Color color, SequenceDocument.Alphabet alphabet) {
        this(type, type, color, true, alphabet);
    }

    /**
     * Sets visible true and alphabet null; the boolean controls only the dialog listing.
     */
    SequenceViewerAnnotationType(String type, Color color, boolean shownInAnnotationDialog) {
        this(type, type, color, true, null, shownInAnnotationDialog, true, false);
    }

    /**
     * Scans constants in declaration order and returns the first whose type matches ignoring case;
     * no match gives null, as does a null argument, since equalsIgnoreCase returns false for null.
     */
    static SequenceViewerAnnotationType forTypeString(String type) {
        for(SequenceViewerAnnotationType annotationType : values()) {
            if(annotationType.type.equalsIgnoreCase(type)) {
                return annotationType;
            }
        }
        return null;
    }
}
