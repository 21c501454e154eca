/*
 * Lists the annotation kinds the sequence viewer knows, each pairing a type string with a display
 * colour, a display name and flags for default visibility, dialog listing, alphabet, labels and
 * placement above the sequence. The shorter constructors fill in defaults and chain down to the
 * eight-argument one, so every constant ends with all fields set. forTypeString maps a type string
 * back to its constant. createNiceAnnotationName derives a display name from the type string
 * wherever none is given.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.awt.Color;

import static com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet.NUCLEOTIDE;
import static com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet.PROTEIN;

public enum SequenceViewerAnnotationType {
    /**
     * Uses the label-colour-alphabet constructor, so the display name comes from
     * createNiceAnnotationName; "CDS" stays as is because its second character is not lower case.
     */
    CDS("CDS", Color.YELLOW, NUCLEOTIDE),
    GENE("gene", "Gene", Color.GREEN.darker(), true, NUCLEOTIDE),
    TERMINATOR("terminator", new Color(0xFF5300), NUCLEOTIDE),
    PROMOTER("promoter", new Color(0xBAFF00), NUCLEOTIDE),
	/**
	 * In the four-argument form the trailing boolean is defaultVisible, so this region starts
	 * hidden while still being listed in the annotation dialog.
	 */
	EXTRACTED_REGION("extracted region", "Extracted Region", Color.ORANGE, false),
	/**
	 * Full eight-argument form: after the alphabet come shownInAnnotationDialog, showLabels and
	 * showAboveSequence, so this kind is visible by default but left out of the dialog, draws no
	 * labels and sits below the sequence.
	 */
	EXCLUDED_REGION("Excluded Region", "Excluded Region", new Color(0xa00000), true, null, false, false, false),
	PRIMER_BIND("primer_bind", "Primer Bind", Color.GREEN.darker().darker(), true, NUCLEOTIDE),
	PRIMER_BIND_REVERSE("primer_bind_reverse", "Primer Bind (reverse)", Color.GREEN, true, NUCLEOTIDE),
	DNA_PROBE("DNA probe bind", Color.RED, NUCLEOTIDE),
	TRIMMED("trimmed", "Trimmed", Color.PINK, true, NUCLEOTIDE, true, false, false),
	SOURCE("source", "Source", Color.BLUE, false),

	EXON("exon", new Color(100, 100, 100), NUCLEOTIDE),
	ORF("ORF", "ORF", new Color(255, 153, 0), true, NUCLEOTIDE, true, false, false),
    /**
     * Unlike most nucleotide kinds, this one is drawn above the sequence and kept out of the
     * annotation dialog, while still showing labels.
     */
    RESTRICTION_SITE("restriction site", "Restriction Site", new Color(11, 8, 132), true, NUCLEOTIDE, false, true, true),

	/**
	 * Protein secondary-structure kinds are listed in the dialog, draw no labels and are drawn
	 * above the sequence.
	 */
	HELIX("helix", "Alpha Helix", new Color(255, 70, 255), true, PROTEIN, true, false, true),
	STRAND("strand", "Beta Strand", new Color(0xe6c300), true, PROTEIN, true, false, true),
	TURN("turn", "Turn", new Color(35, 100, 255), true, PROTEIN, true, false, true),
	COIL("coil", "Coil", new Color(0xcccccc), true, PROTEIN, true, false, true),
    
    POLYLINKER("polylinker", new Color(113, 0, 168), NUCLEOTIDE),
    TRANSMEMBRANE("transmembrane region", new Color(180, 0, 0), PROTEIN),
    COILED_COIL("coiled-coil region", new Color(180, 140, 255), PROTEIN),
	EDITING_HISTORY_DELETION("Editing History Deletion", "Deletion", new Color(255, 0, 0), true, null, false, false, false),
	EDITING_HISTORY_INSERTION("Editing History Insertion", "Insertion", new Color(0, 255, 0), true, null, false, false, false),
	EDITING_HISTORY_REPLACEMENT("Editing History Replacement", "Replacement", Color.ORANGE, true, null, false, false, false),
	/**
	 * A boolean that follows a colour with no display name selects the label-colour-boolean
	 * constructor and means shownInAnnotationDialog, not defaultVisible, so gap stays visible by
	 * default but is left out of the dialog.
	 */
	GAP("gap", new Color(0xeeeeee), false),
	ORIGIN_OF_REPLICATION("rep_origin", "Origin of replication", new Color(80, 179, 255), true, NUCLEOTIDE),
	ORIGIN_OF_REPLICATION2("origin of replication", new Color(80, 179, 255), false),
	SIGNAL_PEPTIDE("sig_peptide", "Signal Peptide", new Color(255, 115, 255)),
	SIGNAL_PEPTIDE2("signal peptide", new Color(255, 115, 255), false),
	MISC_SIGNAL("misc_signal",  new Color(255, 115, 150), PROTEIN),
    MOTIF("motif", new Color(150, 0, 140), NUCLEOTIDE),
    MOTIF_BIO("motif of biological interest", new Color(150, 0, 140), false),
    POLYA_SIGNAL("polyA_signal", new Color(0, 204, 204), NUCLEOTIDE),
    POLYA_SITE("polyA_site", new Color(0, 255, 255), NUCLEOTIDE),
    INTRON("intron", new Color(245, 245, 245), NUCLEOTIDE),
    UTR_5("5'UTR", new Color(245, 245, 245), NUCLEOTIDE),
    UTR_3("3'UTR", new Color(245, 245, 245), NUCLEOTIDE),
    REGION("region", new Color(170, 170, 170), PROTEIN),
	REGION3("region of interest", new Color(170, 170, 170), false),
	MISC_FEATURE("misc_feature", "Misc Feature", new Color(170, 170, 170), true, NUCLEOTIDE),
    LTR("LTR", new Color(220, 255, 255), NUCLEOTIDE),
    REPEAT_REGION("repeat_region", "Repeat Region", new Color(220, 255, 255)),
	REPEAT("repeat", "Repeat", new Color(220, 255, 255), false),
    REPEAT_UNIT("repeat_unit", new Color(175, 211, 255)),
	PRIMARY_TRANSCRIPT("prim_transcript", "Primary transcript", new Color(190, 50, 50), true, NUCLEOTIDE),
	MRNA("mRNA", new Color(190, 50, 50), NUCLEOTIDE),
	TMRNA("tmRNA", new Color(190, 50, 50), NUCLEOTIDE),
	TRNA("tRNA", new Color(255, 0, 160), NUCLEOTIDE),
	RRNA("rRNA", Color.RED, NUCLEOTIDE),
	NCRNA("ncRNA",  new Color(190, 100, 100), NUCLEOTIDE),
	PRECURSOR_RNA("precursor_RNA", new Color(255, 70, 0), NUCLEOTIDE),
	MISC_RNA("misc_RNA", new Color(255, 0, 100), NUCLEOTIDE),
    CHAIN("chain", Color.GREEN, PROTEIN),
	PROTEIN_TYPE("Protein", Color.GREEN, false),
	PEPTIDE("peptide", Color.GREEN, false),
	MATURE_PEPTIDE("mat_peptide", "Mature Peptide", new Color(0x005a28)),
	PROPROTEIN("proprotein", new Color(0xb9e6c8), false),
	PROPEPTIDE("propeptide", new Color(0xb9e6c8)),
	DISULFIDE("disulfide bond", "Disulfide Bond", Color.YELLOW, true, PROTEIN, true, false, true),
	BOND("Bond", Color.YELLOW, PROTEIN),
	PROTEIN_BIND("protein_bind", new Color(180, 100, 0), NUCLEOTIDE),
    DNA_BIND("dna binding region", new Color(180, 100, 0), PROTEIN),
	CALCIUM_BIND("calcium-binding region", new Color(120, 50, 0), false),
	METAL_ION_BIND("metal ion binding site", new Color(120, 50, 0), false),
	LIPID_BIND("covalent binding of a lipid moiety", new Color(120, 50, 0), false),
	BINDING_SITE("binding site", new Color(180, 100, 0), PROTEIN),
	SEQUENCE_VARIANT("sequence variant", new Color(255, 200, 0)),
	VARIATION("variation", new Color(255, 180, 0), false),
	POLYMORPHISM("Polymorphism",new Color(255, 180, 0), NUCLEOTIDE),
	MISC_DIFFERENCE("misc_difference", new Color(255, 180, 0)),
	UNSURE("unsure", new Color(255, 180, 0), false),
	SOURCE_CONFLICT("source conflict", new Color(255, 100, 0), false),
	CONFLICT("conflict", new Color(255, 100, 0)),
	MODIFIED_BASE("modified_base", new Color(255, 100, 0), NUCLEOTIDE),
	POSTRANSLATIONAL_MODIFICATION("posttranslational modification of a residue", Color.RED, false),
	SITE("site", new Color(0, 0, 140), PROTEIN),
	GLYCOSILATION("glycosylation site", new Color(130, 0, 255), PROTEIN),
	SITE_OF_INTEREST("site of interest", new Color(0, 0, 140), false),
	ACTIVE_SITE("active site", Color.BLUE, PROTEIN),
    DOMAIN("domain", new Color(255, 100, 100), PROTEIN),
	TOPOLOGICAL_DOMAIN("topological domain", new Color(0xFFCCCC), PROTEIN),
    VECTOR_WEAK("vector_weak", Color.decode("#00FF31"), false),
	VECTOR_MODERATE("vector_moderate", Color.MAGENTA, false),
	VECTOR_STRONG("vector_strong", Color.RED, false),
	VECTOR_SEGMENT_OF_SUSPECT_ORIGIN("vector_suspect", Color.YELLOW, false),
	CONCATENATED_SEQUENCE("Concatenated sequence", new Color(200, 200, 255), false),
	/**
	 * true here keeps overhang listed in the annotation dialog, with no alphabet set.
	 */
	OVERHANG("overhang", new Color(149, 226, 255), true),
	/**
	 * Two-argument form: the display name equals the label, and no alphabet is set.
	 */
	ATTB1(Site.AttB + "1", new Color(0,0, 128)),
	ATTB2(Site.AttB + "2", new Color(0, 0, 192)),
	ATTP1(Site.AttP + "1", new Color(128, 128, 192)),
	ATTP2(Site.AttP + "2", new Color(128,128, 224)),
	ATTL1(Site.AttL + "1", new Color(0, 128, 0)),
	ATTL2(Site.AttL + "2", new Color(0, 192, 0)),
	ATTR1(Site.AttR + "1", new Color(128, 192, 128)),
	ATTR2(Site.AttR + "2", new Color(128,255, 128)),
	;
    
    /**
     * Key matched by forTypeString, compared ignoring case.
     */
    final String type;
    public final Color color;
    final boolean defaultVisible;
    final String niceName;
    final boolean shownInAnnotationDialog;
    final SequenceDocument.Alphabet alphabet;  // null if does not matter
    public final boolean showLabels;
    public final boolean showAboveSequence;
    
    /**
     * Uses the label as the display name too.
     */
    SequenceViewerAnnotationType(String label, Color color) {
        this(label, label, color);
    }
    
    SequenceViewerAnnotationType(String label, String niceName, Color color) {
        this(label, niceName, color, true);
    }
    
    SequenceViewerAnnotationType(String label, String niceName, Color color, boolean defaultVisible) {
        this(label, niceName, color, defaultVisible, null);
    }
    
    /**
     * Defaults to being listed in the dialog, with labels on and placement below the sequence.
     */
    SequenceViewerAnnotationType(String label, String niceName, Color color, boolean defaultVisible, SequenceDocument.Alphabet alphabet) {
        this(label, niceName, color, defaultVisible, alphabet, true, true, false);
    }

    SequenceViewerAnnotationType(String label, String niceName, Color color, boolean defaultVisible, SequenceDocument.Alphabet alphabet, boolean shownInAnnotationDialog, boolean showLabels, boolean showAboveSequence) {
        this.type = label;
        this.color = color;
        this.defaultVisible = defaultVisible;
        this.niceName = niceName;
        this.shownInAnnotationDialog = shownInAnnotationDialog;
        this.alphabet = alphabet;
        this.showLabels = showLabels;
        this.showAboveSequence = showAboveSequence;
    }
	
	/**
	 * Derives the display name from the label; visible by default.
	 */
	SequenceViewerAnnotationType(String label, Color color, SequenceDocument.Alphabet alphabet) {
		this(label, createNiceAnnotationName(label), color, true, alphabet);
	}
    
    /**
     * Visible by default, with no alphabet, labels on and placement below the sequence; the
     * boolean only decides dialog listing.
     */
    SequenceViewerAnnotationType(String label, Color color, boolean shownInAnnotationDialog) {
        this(label, createNiceAnnotationName(label), color, true, null, shownInAnnotationDialog, true, false);
    }

    /**
     * Upper-cases the first character only when the string is one character long or its second
     * character is lower case, so codes such as "mRNA" or "5'UTR" stay unchanged. For example,
     * "exon" becomes "Exon" and "ncRNA" becomes "NcRNA". An empty string is returned as is.
     */
    public static String createNiceAnnotationName(String s) {
        if(s.length() > 0 && (s.length() == 1 || Character.isLowerCase(s.charAt(1)))) {
            char first = s.charAt(0);
            s = String.valueOf(first).toUpperCase() + s.substring(1);
        }
        return s;
    }

    /**
     * Linear scan over values() in declaration order that returns the first case-insensitive
     * match, so "cds" gives CDS; an unknown string or null gives null.
     */
    static SequenceViewerAnnotationType forTypeString(String s) {
        for (SequenceViewerAnnotationType type : values()) {
            if(type.type.equalsIgnoreCase(s)) {
                return type;
            }
        }
        return null;
    }

}
