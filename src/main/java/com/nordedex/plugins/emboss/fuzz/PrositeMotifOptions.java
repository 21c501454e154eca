/*
 * Defines one repeatable motif entry: motif text, a maximum mismatch count, an annotation name and
 * an annotation type, laid out in two horizontal rows. Besides the normal constructor, an XML
 * constructor restores a saved entry by looking up each option by its key. The keys used when
 * adding options must therefore match the keys used when restoring. getMotifPattern filters the
 * typed motif down to syntax characters and residue codes.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

import org.jdom.Element;

class PrositeMotifOptions extends Options {
    private EditableComboBoxOption motifOption;
    private IntegerOption mismatchesOption;
    private StringOption annotationNameOption;
    private EditableComboBoxOption annotationTypeOption;
    private static final String annotationNameKey = "annotationName";
    private static final String annotationTypeKey = "annotationType";
    /**
     * The keys motif, mismatches, annotationName and annotationType are the ones the XML
     * constructor looks up, so renaming one stops saved entries from restoring.
     */
    PrositeMotifOptions() {
        super(PrositeMotifOptions.class);
        beginAlignHorizontally(null, true);
        motifOption = addMotifOption();
        mismatchesOption = addMismatchesOption();
        endAlignHorizontally();
        beginAlignHorizontally(null, true);
        annotationNameOption = addStringOption(annotationNameKey, "Annotation Name:", "", "Defaults to your motif");
        annotationTypeOption = addEditableComboBoxOption(annotationTypeKey, "Annotation Type:", "motif", new String[] {"motif"});
        endAlignHorizontally();
        addDivider("");
    }

    void setMismatches(int mismatches){
        mismatchesOption.setValue(mismatches);
    }

    void setMotif(String motifSequenceOrPattern) {
        motifOption.setValue(motifSequenceOrPattern);
    }

    private IntegerOption addMismatchesOption() {
        // The mismatch count ranges from 0 to Integer.MAX_VALUE and defaults to 0.
        return addIntegerOption("mismatches", "Max. mismatches:", 0, 0,Integer.MAX_VALUE);
    }

    private EditableComboBoxOption addMotifOption() {
        return addEditableComboBoxOption("motif", "Sequence or PROSITE motif:", "", new String[]{}, 20);
    }


    /**
     * Used when restoring from XML. No add calls run here, so each field is bound again by
     * fetching its option by key and casting it to the type it was added as.
     */
    public PrositeMotifOptions(Element e) throws XMLSerializationException {
        super(e);
        motifOption = (EditableComboBoxOption)getOption("motif");
        mismatchesOption = (IntegerOption)getOption("mismatches");
        annotationNameOption = (StringOption)getOption(annotationNameKey);
        annotationTypeOption = (EditableComboBoxOption)getOption(annotationTypeKey);
    }

    @Override
    public Element toXML() {
        return super.toXML();
    }

    String getAnnotationName(){
        String annotationName = (String)annotationNameOption.getValue();
        // A blank or whitespace-only name falls back to the filtered motif pattern, so an entry
        // with no name and motif "R-A-R" is named "RAR".
        if(annotationName == null || annotationName.trim().length() == 0) {
            return getMotifPattern();
        }
        return annotationName;
    }

    String getAnnotationType(){
        return (String)annotationTypeOption.getValue();
    }

    String getMotifPattern() {
        // Digits, brackets, braces, parentheses, anchors and commas plus every state code in both cases.
        String validCharacters = "\\d\\[\\]{}\\(\\)<>,";
        // States from both alphabets are combined so one filter serves nucleotide and protein
        // motifs; the set drops states that appear in both.
        Set<State> states = new HashSet<State>(Nucleotides.getStates());
        states.addAll(AminoAcids.getStates());
        for (State s : states) {
            if(!s.getCode().equals("-")) { //Disallow gaps.
                validCharacters += s.getCode().toLowerCase()+s.getCode().toUpperCase();
            }
        }
        // Every character outside the class is removed, including spaces and hyphens, so "S-T-P"
        // becomes "STP".
        return ((String)motifOption.getValue()).replaceAll("[^"+validCharacters+"]", "");
    }

    int getMismatches() {
        return (Integer)mismatchesOption.getValue();
    }

    @Override
    protected JPanel createPanel() {
        // Narrows the motif combo's preferred width to 60 pixels, keeping its height, before the
        // standard panel is built.
        GComboBox component = (GComboBox)motifOption.getComponent();
        component.setPreferredSize(new Dimension(60, component.getPreferredSize().height));
        return super.createPanel();

    }
}
