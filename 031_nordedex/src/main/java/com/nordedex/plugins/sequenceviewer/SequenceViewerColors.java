package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.Nucleotides;

/**
 * Defines the colors used for residues in sequence viewers
 */
public final class SequenceViewerColors {

    /**
     * @param protein false if the viewer is used to display nucleotides
     * @param extraSchemes A list of additional colour schemes
     */
    public SequenceViewerColors(boolean protein, List extraSchemes) {
        // The Default black scheme always comes first, and the same instance is also wrapped by
        // the first DNA light-foreground scheme.
        this.protein = protein;
        ColorSchemeFixed blackScheme = new ColorSchemeFixed(Color.BLACK, "Default");
        schemes.add(blackScheme);

        // Extra schemes go after Default and before the built-in ones. Each element must be a
        // ColorScheme or the cast throws; a null list throws too.
        for(Object scheme : extraSchemes) {
            schemes.add((ColorScheme)scheme);
        }

        if(protein) {
            schemes.add(new ColorSchemeProteinForegroundScheme1());
            schemes.add(new ColorSchemeProteinRasmolForeground());
            schemes.add(new ColorSchemeProteinBackgroundScheme1());
            schemes.add(new ColorSchemeProteinHydrophobicity(false));
            schemes.add(new ColorSchemeProteinPolarity());
            schemes.add(new ColorSchemeProteinRasmolBackground());
        }
        else {
            schemes.add(new ColorSchemeDNALightForeground(blackScheme));
            schemes.add(new ColorSchemeDNALightForeground(new ColorSchemeDNABackgroundScheme1()));
            schemes.add(new ColorSchemeDNABackgroundScheme1());
            schemes.add(new ColorSchemeDNADarkBackground());
        }

        // Starts with no scheme: every table entry is null, the name is "null" and the nucleotide
        // colors fall back to the defaults.
        setScheme(null);
    }

    private List schemes = new ArrayList();

    public ColorScheme[] getSchemes() {
        // Returns a new array on each call, in the order the schemes were added.
        return (ColorScheme[])schemes.toArray(new ColorScheme[0]);
    }

    public boolean isProtein() {
        return protein;
    }


    private boolean protein;

    //two tables, each with 127 entries indexed by char code.
    //there's two tables - one for foreground color, one for background color
    //to allow separate control of highlighting.
    //the first index is whether or not to show the color bright or dull (0==bright, 1==dull)
    private Color[][] foregroundTable = new Color[2][127];
    private Color[][] backgroundTable = new Color[2][127];

    /**
     * Set the color scheme to be used.
     */
    public void setScheme(ColorScheme scheme) {
        // With no scheme, the name is the literal string "null", not a null reference.
        schemeName = (scheme == null) ? "null" : scheme.getSchemeName();
        fillColorTables(foregroundTable, scheme, false);
        fillColorTables(backgroundTable, scheme, true);
    }

    public Map getForegroundMap() {
        return Collections.unmodifiableMap(foregroundMap);
    }

    public Map getBackgroundMap() {
        return Collections.unmodifiableMap(backgroundMap);
    }

    public Map foregroundMap = new HashMap();
    public Map backgroundMap = new HashMap();
    private ColorScheme currentScheme = null;

    private void fillColorTables(Color[][] colorTable, ColorScheme scheme, boolean background) {
        for(int i = 0; i < 2; i++) {
            Map map = background ? foregroundMap : backgroundMap;
            if(i == 0) {
                map.clear();
            }
            for(int j = 0; j < 127; j++) {
                // Upper-casing gives lower- and upper-case codes the same color.
                char c = Character.toUpperCase((char)j);
                Color color = null;
                if(scheme != null) {
                    if(!background) {
                        color = scheme.foregroundColor(c);
                    }
                    else {
                        color = scheme.backgroundColor(c);
                        // Row 1 (dull) of the background table is the scheme color darkened. The
                        // foreground table's dull row is identical to its bright row.
                        if(i == 1) {
                            if(color != null) {
                                color = color.darker();
                            }
                        }
                    }
                }

                colorTable[i][j] = color;
                if(i == 0) {
                    map.put(new Character(c), color);
                }
            }
        }
        // This runs after each table fill. The run after the background fill is the one that
        // sticks.
        initNucleotideColors();

        //schemes that support quality have state (the quality of the current residue), so we need to pass
        //the row and column in as well when getting a color.
        currentScheme = null;
        // Quality-based schemes skip the tables in getForegroundColor/getBackgroundColor. The
        // ...At methods still read the tables.
        if(scheme != null && scheme.isQualityBased()) {
            currentScheme = scheme;
        }
    }


    public Color getForegroundColor(int row, int column, char c, boolean dull) {
        if(currentScheme != null) {
            return currentScheme.foregroundAt(row, column, c);
        }
        else {
            // c must be below 127, or the table lookup throws.
            return foregroundTable[dull ? 1 : 0][c];
        }
    }

    public Color getBackgroundColor(int row, int column, char c, boolean dull) {
        if(currentScheme != null) {
            if(dull) {
                Color bg = currentScheme.backgroundAt(row, column, c);
                // Darkens the dull background, as the table path does.
                return (bg == null) ? bg : bg.darker();
            }
            else {
                return currentScheme.backgroundAt(row, column, c);
            }
        }
        else {
            return backgroundTable[dull ? 1 : 0][c];
        }
    }

    public Color getForegroundColorAt(char c, boolean dull) {
        return foregroundTable[dull ? 1 : 0][c];
    }

    public Color getBackgroundColorAt(char c, boolean dull) {
        return backgroundTable[dull ? 1 : 0][c];
    }

    private String schemeName;

    public String getSchemeName() {
        return schemeName;
    }

    /** If TRUE, nucleotide colors are taken from the current scheme when it gives a distinct
     *  color for each nucleotide; otherwise the default colors (green A's, etc) are used.
     */
    private boolean fallbackEnabled = true;

    /** some standard colors. */
    public Color getLightBlueColor() { return new Color(0xd8, 0xdf, 0xef); }
    /**
     * Each call returns a new Color.
     */
    public Color getPaleBlueColor() { return new Color(0xe1, 0xe1, 0xff); }
    public Color getBlueColor() { return new Color (0x8c, 0x8c, 0xff); }

    /** Get the color code to use for a particular nucleotide, or null if it
     *  is not one of the canonical nucleotides.
     */
    public Color getNucleotideColor(char base) {
        // Linear search over the canonical states. base must equal the state's first code char
        // exactly, with no case folding.
        for(int i=0; i<Nucleotides.getCanonicalStateCount(); i++) {
            if(base == Nucleotides.getState(i).getCode().charAt(0))
                return nucleotideColors[i];
        }
        return null;
    }

    private Color[] nucleotideColors;

    private void initNucleotideColors() {
        int cnt = Nucleotides.getCanonicalStateCount();
        // The default colors below write indices 0 to 3, so the canonical count must be at least
        // four.
        nucleotideColors = new Color[cnt];
        if(fallbackEnabled) {
            //check for policy violation, ie if multiple identical colors.
            boolean policyViolation = false;
            //first try using foreground colors
            for(int i=0; i<cnt; i++) {
                // The scheme's bright foreground colors are kept only if no two nucleotides share
                // one; two nulls also count as shared.
                nucleotideColors[i] = getForegroundColorAt(Nucleotides.getState(i).getCode().charAt(0), false);
                for(int j=0; j<i; j++) {
                    if(nucleotideColors[i] == nucleotideColors[j]) {
                        policyViolation = true;
                        break;
                    }
                }
            }
            if(policyViolation) { //now try using background
                policyViolation = false;
                for(int i=0; i<cnt; i++) {
                    // Background colors are darkened before use, then checked for duplicates the
                    // same way.
                    nucleotideColors[i] = getBackgroundColorAt(Nucleotides.getState(i).getCode().charAt(0), false);
                    if(nucleotideColors[i] != null)
                        nucleotideColors[i] = nucleotideColors[i].darker();
                    for(int j=0; j<i; j++) {
                        if(nucleotideColors[i] == nucleotideColors[j]) {
                            policyViolation = true;
                            break;
                        }
                    }
                }
            }
            //if the scheme gives a distinct color for each nucleotide, keep those colors;
            //otherwise fall back to the default colors below.
            if(!policyViolation)
                return;
        }
        //The default colors
        nucleotideColors[0] = new Color(0, 255, 0);
        // Indices follow Nucleotides.getState(i) order, as in the loops above.
        nucleotideColors[1] = new Color(0, 0, 255);
        nucleotideColors[2] = new Color(10, 10, 10);
        nucleotideColors[3] = new Color(255, 0, 0);
    }
}
