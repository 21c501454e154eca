/*
 * Enumerates built-in annotation types and stores, for each, the type key string, display colour,
 * display name, default visibility, alphabet, whether it appears in the annotation dialog, whether
 * labels are drawn, and whether it is drawn above the sequence. A chain of constructors fills in
 * defaults, so most entries give only a key and colour, plus an alphabet or a dialog flag.
 * forTypeString maps a key back to its constant case-insensitively, and createNiceAnnotationName
 * builds display names from keys.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.awt.Color;

public enum SequenceViewerAnnotationType {
    /**
     * The three-argument alphabet form derives the display name. "CDS" stays unchanged because its
     * second character is not lowercase. Defaults are visible, in the dialog, with labels and not
     * above the sequence.
     */
    CDS("CDS", Color.YELLOW, SequenceDocument.Alphabet.NUCLEOTIDE),
    GENE("gene", "Gene", Color.GREEN.darker(), SequenceDocument.Alphabet.NUCLEOTIDE),
    TERMINATOR("terminator", new Color(255,83,0), SequenceDocument.Alphabet.NUCLEOTIDE),
    PROMOTER("promoter", new Color(186,255,0), SequenceDocument.Alphabet.NUCLEOTIDE),
    /**
     * Hidden by default with no alphabet, but still offered in the annotation dialog and labelled.
     */
    EXTRACTED_REGION("extracted region", "Extracted Region", Color.ORANGE, false, null, true, true, false),
    /**
     * Visible by default but left out of the annotation dialog and drawn without labels.
     */
    EXCLUDED_REGION("Excluded Region", "Excluded Region", new Color(160,0,0), true, null, false, false, false),
    PRIMER_BIND("primer_bind", "Primer Bind", Color.GREEN.darker().darker(),  SequenceDocument.Alphabet.NUCLEOTIDE),

    PRIMER_BIND_REVERSE("primer_bind_reverse", "Primer Bind (reverse)",Color.GREEN,  SequenceDocument.Alphabet.NUCLEOTIDE),
    DNA_PROBE("DNA probe bind", Color.RED,SequenceDocument.Alphabet.NUCLEOTIDE),
    TRIMMED("trimmed", "Trimmed", Color.PINK, true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    SOURCE("source", "Source", Color.BLUE, false, null, true, true, false),
    EXON("exon", new Color(100,100,100),SequenceDocument.Alphabet.NUCLEOTIDE),
    ORF("ORF", "ORF", new Color(0xFF, 0x99, 0x00), true, SequenceDocument.Alphabet.NUCLEOTIDE, true, false, false),
    /**
     * Kept out of the dialog, labelled, and drawn above the sequence.
     */
    RESTRICTION_SITE("restriction site", "Restriction Site", new Color(0x0B, 0x08, 0x84), true, SequenceDocument.Alphabet.NUCLEOTIDE, false, true, true),
    /**
     * Protein secondary-structure entries are drawn above the sequence without labels and remain
     * in the dialog.
     */
    HELIX("helix", "Alpha Helix", new Color(0xFF, 0x46, 0xFF), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    STRAND("strand", "Beta Strand", new Color(230, 195, 0), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    TURN("turn", "Turn", new Color(35, 100, 255), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    COIL("coil", "Coil",new Color(204, 204, 204), true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    POLYLINKER("polylinker", new Color(113,0,168),SequenceDocument.Alphabet.NUCLEOTIDE),
    TRANSMEMBRANE("transmembrane region", new Color(180,0,0), SequenceDocument.Alphabet.PROTEIN),
    COILED_COIL("coiled-coil region", new Color(180, 140, 255), SequenceDocument.Alphabet.PROTEIN),
    /**
     * Editing-history entries use a short display name, no alphabet, no labels, and are kept out
     * of the dialog.
     */
    EDITING_HISTORY_DELETION("Editing History Deletion", "Deletion", new Color(255,0,0), true, null, false, false, false),
    EDITING_HISTORY_INSERTION("Editing History Insertion", "Insertion", new Color(0,255,0), true, null, false, false, false),
    EDITING_HISTORY_REPLACEMENT("Editing History Replacement", "Replacement",  Color.ORANGE, true, null, false, false, false),

    /**
     * The key/colour/boolean form sets only the dialog flag. Here "gap" becomes display name "Gap"
     * and is hidden from the dialog, with null alphabet and other defaults.
     */
    GAP("gap", new Color(238,238,238), false),

    ORIGIN_OF_REPLICATION("rep_origin", "Origin of replication", new Color(80, 179, 255), SequenceDocument.Alphabet.NUCLEOTIDE),
    /**
     * Second key sharing the colour of the entry above. It is excluded from the dialog, so only
     * the first key is offered there.
     */
    ORIGIN_OF_REPLICATION2("origin of replication", new Color(80, 179, 255), false),
    /**
     * The key/name/colour form leaves the alphabet null and otherwise takes the defaults.
     */
    SIGNAL_PEPTIDE("sig_peptide", "Signal Peptide", new Color(0xff,0x73,0xff)),
    SIGNAL_PEPTIDE2("signal peptide", new Color(0xff,0x73,0xff), false),
    MISC_SIGNAL("misc_signal", new Color(0xff,0x73,0x96), SequenceDocument.Alphabet.PROTEIN),

    MOTIF("motif", new Color(150,0,140), SequenceDocument.Alphabet.NUCLEOTIDE),
    MOTIF_BIO("motif of biological interest", new Color(150,0,140), false),

    POLYA_SIGNAL("polyA_signal", new Color(0,204,204), SequenceDocument.Alphabet.NUCLEOTIDE),
    POLYA_SITE("polyA_site", new Color(0,255,255), SequenceDocument.Alphabet.NUCLEOTIDE),
    INTRON("intron", new Color(245,245,245),SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_5("5'UTR", new Color(245,245,245),SequenceDocument.Alphabet.NUCLEOTIDE),
    UTR_3("3'UTR", new Color(245,245,245),SequenceDocument.Alphabet.NUCLEOTIDE),
    REGION("region", new Color(170,170,170), SequenceDocument.Alphabet.PROTEIN),
    REGION3("region of interest", new Color(170,170,170), false),
    MISC_FEATURE("misc_feature", "Misc Feature", new Color(170,170,170), SequenceDocument.Alphabet.NUCLEOTIDE),
    LTR("LTR", new Color(220,255,255), SequenceDocument.Alphabet.NUCLEOTIDE),
    REPEAT_REGION("repeat_region", "Repeat Region", new Color(220,255,255)),
    REPEAT("repeat", "Repeat", new Color(220,255,255), false),
    /**
     * The two-argument form uses the key itself as display name without capitalising, so this one
     * shows as "repeat_unit".
     */
    REPEAT_UNIT("repeat_unit", new Color(175,211,255)),

    PRIMARY_TRANSCRIPT("prim_transcript", "Primary transcript", new Color(190,50,50), SequenceDocument.Alphabet.NUCLEOTIDE),
    MRNA("mRNA", new Color(190,50,50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TMRNA("tmRNA", new Color(190,50,50), SequenceDocument.Alphabet.NUCLEOTIDE),
    TRNA("tRNA", new Color(255,0,160), SequenceDocument.Alphabet.NUCLEOTIDE),
    RRNA("rRNA", Color.RED, SequenceDocument.Alphabet.NUCLEOTIDE),
    NCRNA("ncRNA", new Color(190,100,100), SequenceDocument.Alphabet.NUCLEOTIDE),
    PRECURSOR_RNA("precursor_RNA", new Color(255,70,0), SequenceDocument.Alphabet.NUCLEOTIDE),
    MISC_RNA("misc_RNA", new Color(255,0,100), SequenceDocument.Alphabet.NUCLEOTIDE),

    CHAIN("chain", Color.GREEN , SequenceDocument.Alphabet.PROTEIN),
    PROTEIN_TYPE("Protein", Color.GREEN , false),
    PEPTIDE("peptide", Color.GREEN , false),
    MATURE_PEPTIDE("mat_peptide", "Mature Peptide", new Color(0,90,40)),
    PROPROTEIN("proprotein", new Color(185,230,200), false),
    PROPEPTIDE("propeptide", new Color(185,230,200)),
    DISULFIDE("disulfide bond", "Disulfide Bond", Color.YELLOW, true, SequenceDocument.Alphabet.PROTEIN, true, false, true),
    BOND("Bond", Color.YELLOW, SequenceDocument.Alphabet.PROTEIN),

    PROTEIN_BIND("protein_bind", new Color(180,100,0), SequenceDocument.Alphabet.NUCLEOTIDE),
    DNA_BIND("dna binding region", new Color(180,100,0), SequenceDocument.Alphabet.PROTEIN),
    CALCIUM_BIND("calcium-binding region", new Color(120,50,0), false),
    METAL_ION_BIND("metal ion binding site", new Color(120,50,0), false),
    LIPID_BIND("covalent binding of a lipid moiety", new Color(120,50,0), false),
    BINDING_SITE("binding site", new Color(180,100,0), SequenceDocument.Alphabet.PROTEIN),

    SEQUENCE_VARIANT("sequence variant", new Color(255,200,0)),
    VARIATION("variation", new Color(255,180,0),false),
    POLYMORPHISM("Polymorphism", new Color(255,180,0),SequenceDocument.Alphabet.NUCLEOTIDE),
    MISC_DIFFERENCE("misc_difference", new Color(255,180,0)),
    UNSURE("unsure", new Color(255,180,0), false),
    SOURCE_CONFLICT("source conflict", new Color(255,100,0), false),
    CONFLICT("conflict", new Color(255,100,0)),
    MODIFIED_BASE("modified_base", new Color(255,100,0), SequenceDocument.Alphabet.NUCLEOTIDE),
    POSTRANSLATIONAL_MODIFICATION("posttranslational modification of a residue", Color.RED, false),
    SITE("site", new Color(0,0,140), SequenceDocument.Alphabet.PROTEIN),
    GLYCOSILATION("glycosylation site", new Color(130,0,255), SequenceDocument.Alphabet.PROTEIN),
    SITE_OF_INTEREST("site of interest", new Color(0,0,140), false),
    ACTIVE_SITE("active site", Color.BLUE, SequenceDocument.Alphabet.PROTEIN),
    DOMAIN("domain", new Color(255,100,100), SequenceDocument.Alphabet.PROTEIN),
    TOPOLOGICAL_DOMAIN("topological domain", new Color(255,204,204), SequenceDocument.Alphabet.PROTEIN),


    /**
     * Color.decode parses the hex string into an RGB colour.
     */
    VECTOR_WEAK("vector_weak", Color.decode("#00FF31"),false),
    VECTOR_MODERATE("vector_moderate", Color.MAGENTA,false),
    VECTOR_STRONG("vector_strong", Color.RED,false),
    VECTOR_SEGMENT_OF_SUSPECT_ORIGIN("vector_suspect", Color.YELLOW,false),
    CONCATENATED_SEQUENCE("Concatenated sequence", new Color(200, 200, 255),false),

    OVERHANG("overhang", new Color(0x95, 0xe2, 0xff), true),
    /**
     * Keys are built from the Site constant's string form plus a number and an optional "r". The
     * two-argument form makes the display name identical to the key.
     */
    ATTB1(Site.AttB.toString() + 1, new Color(0,0,128)),
    ATTB2(Site.AttB.toString() + 2, new Color(0,0,192)),
    ATTB3(Site.AttB.toString() + 3, new Color(0,0,144)),
    ATTB3R(Site.AttB.toString() + 3 + "r", new Color(0,0,144)),
    ATTB4(Site.AttB.toString() + 4, new Color(0,0,160)),
    ATTB4R(Site.AttB.toString() + 4 + "r", new Color(0,0,160)),
    ATTB5(Site.AttB.toString() + 5, new Color(0,0,176)),
    ATTB5R(Site.AttB.toString() + 5 + "r", new Color(0,0,176)),

    ATTP1(Site.AttP.toString() + 1, new Color(128,128,128)),
    ATTP2(Site.AttP.toString() + 2, new Color(128,128,224)),
    ATTP3(Site.AttP.toString() + 3, new Color(128,128,144)),
    ATTP3R(Site.AttP.toString() + 3 + "r", new Color(128,128,144)),
    ATTP4(Site.AttP.toString() + 4, new Color(128,128,160)),
    ATTP4R(Site.AttP.toString() + 4 + "r", new Color(128,128,160)),
    ATTP5(Site.AttP.toString() + 5, new Color(128,128,176)),
    ATTP5R(Site.AttP.toString() + 5 + "r", new Color(128,128,176)),

    ATTL1(Site.AttL.toString() + 1, new Color(0,128,0)),
    ATTL2(Site.AttL.toString() + 2, new Color(0,192,0)),

    ATTR1(Site.AttR.toString() + 1, new Color(128,192,128)),
    ATTR2(Site.AttR.toString() + 2, new Color(128,255,128));



    /**
     * Key matched case-insensitively by forTypeString.
     */
    final String type;
    public final Color color;
    /**
     * Only the full constructor sets this to false. Every shorter form passes true.
     */
    final boolean defaultVisible;
    final String niceName;
    final boolean shownInAnnotationDialog;
    /**
     * Null for entries created without an alphabet.
     */
    final SequenceDocument.Alphabet alphabet;
    public final boolean showLabels;
    public final boolean showAboveSequence;

    /**
     * Display name equals the raw key. Alphabet is null and the remaining defaults apply through
     * the next constructor.
     */
    SequenceViewerAnnotationType(String type, Color color) {
        this(type, type, color);
    }

    SequenceViewerAnnotationType(String type, String niceName, Color color) {
        this(type, niceName, color, null);
    }

    /**
     * Fills the defaults shared by most entries: visible, shown in the dialog, labels on, not
     * above the sequence.
     */
    SequenceViewerAnnotationType(String type, String niceName, Color color, SequenceDocument.Alphabet alphabet) {
        this(type, niceName, color, true, alphabet, true, true, false);
    }

    /**
     * The only constructor that assigns fields. Every other constructor ends up here.
     */
    SequenceViewerAnnotationType(String type, String niceName, Color color, boolean defaultVisible, SequenceDocument.Alphabet alphabet, boolean shownInAnnotationDialog, boolean showLabels, boolean showAboveSequence) {
        this.type = type;
        this.color = color;
        this.defaultVisible = defaultVisible;
        this.niceName = niceName;
        this.shownInAnnotationDialog = shownInAnnotationDialog;
        this.alphabet = alphabet;
        this.showLabels = showLabels;
        this.showAboveSequence = showAboveSequence;
    }

    /**
     * Capitalises the key for display, for example "exon" becomes "Exon".
     */
    SequenceViewerAnnotationType(String type, Color color, SequenceDocument.Alphabet alphabet) {
        this(type, createNiceAnnotationName(type), color, alphabet);
    }

    SequenceViewerAnnotationType(String type, Color color, boolean shownInAnnotationDialog) {
        this(type, createNiceAnnotationName(type), color, shownInAnnotationDialog);
    }

    /**
     * Visible, labelled and not above the sequence with a null alphabet. Only the dialog flag is
     * chosen by the caller.
     */
    SequenceViewerAnnotationType(String type, String niceName, Color color, boolean shownInAnnotationDialog) {
        this(type, niceName, color, true, null, shownInAnnotationDialog, true, false);
    }

    /**
     * Uppercases the first character only when the name has one character or its second character
     * is lowercase. "exon" becomes "Exon" and "x" becomes "X". "mRNA", "tRNA" and "5'UTR" stay
     * unchanged, and an empty string is returned as is.
     */
    public static String createNiceAnnotationName(String name) {
        if(name.length() > 0 && (name.length() == 1 || Character.isLowerCase(name.charAt(1)))){
            name = name.substring(0,1).toUpperCase() + name.substring(1);
        }
        return name;
    }

    /**
     * Linear scan in declaration order that returns the first constant whose key matches ignoring
     * case. It returns null when nothing matches, including for a null argument, since
     * equalsIgnoreCase(null) is false.
     */
    static SequenceViewerAnnotationType forTypeString(String type) {
        for (SequenceViewerAnnotationType sequenceViewerAnnotationType : values()) {
            if(sequenceViewerAnnotationType.type.equalsIgnoreCase(type))
                return sequenceViewerAnnotationType;
        }
        return null;

    }
}
