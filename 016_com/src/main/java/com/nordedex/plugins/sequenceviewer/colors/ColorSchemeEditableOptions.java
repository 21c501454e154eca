/*
 * Builds one editable colour option per nucleotide or amino-acid state, seeded from a source
 * scheme, and answers lookups from the user's current values. The constructor fills a 128-slot
 * table indexed by character, so upper and lower case of a state share one option. It then links
 * every option into an edit-together group, with ambiguous states in a second group. The panel
 * lays the options out in three columns under a text explaining the three colours each character
 * carries.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Options class for {@link ColorSchemeEditable}.
 *
 */
public class ColorSchemeEditableOptions extends Options{
    private final ColorScheme colorScheme;
    private final boolean isNucleotide;
    /**
     * Indexed directly by char value. Characters with no state stay null and fall back to the
     * default triple in getValue.
     */
    private ColorsOption[] options;

    ColorSchemeEditableOptions(ColorScheme colorScheme, boolean isNucleotide) {
        // The key combines the source scheme name with the alphabet type, so nucleotide and
        // protein editing of the same scheme get distinct keys.
        super(ColorSchemeEditableOptions.class, colorScheme.getName()+(isNucleotide ? "Nucleotide" : "Protein"));
        this.colorScheme = colorScheme;
        this.isNucleotide = isNucleotide;
        options = new ColorsOption[128];
        List<State> states = new ArrayList<State>();
        if(isNucleotide){
            states.addAll(Nucleotides.getStates());
        }else{
            states.addAll(AminoAcids.getStates());
        }
        List<ColorsOption> nonGapCharactersOptions = new ArrayList<ColorsOption>();
        List<ColorsOption> nonGapCharactersAmbiguousOptions = new ArrayList<ColorsOption>();

        for(State state : states){
            // Only the first character of each state's code becomes its key.
            ColorsOption generatedColourOption = addOptionForChar(state.getCode().charAt(0));

            nonGapCharactersOptions.add(generatedColourOption);
            // Every state joins the full group. Only ambiguous states that are neither gaps nor
            // '*' also join the ambiguous group.
            if(state.isAmbiguous() && !state.isGap() && !state.getCode().equals("*")){ //ambiguous, excluding gaps and '*'
                nonGapCharactersAmbiguousOptions.add(generatedColourOption);
            }
        }
        // This runs after the loop so that each option receives both lists complete.
        for(ColorsOption generatedColourOption : nonGapCharactersOptions){
            generatedColourOption.setOtherOptionsForEditingTogether(nonGapCharactersOptions, nonGapCharactersAmbiguousOptions);
        }
    }

    @Override
    protected JPanel createPanel(){
        final String explanation = "Each character has 3 colors:\n" +
            "1. The solid color used when zoomed out far enough that characters aren't displayed\n" +
            "2. The background color when zoomed in\n" +
            "3. The text color when zoomed in";

        JTextPane text = new JTextPane();
        text.setText(explanation);
        text.setEditable(false);        
        text.setOpaque(false);

        List<Option> optionList = getOptions();
        int optionCount = optionList.size();
        // Splits the options into three near-equal columns, with earlier columns taking the
        // remainder. For 17 options: length = 5 + 1 = 6 and end = 6 + 5 + 1 = 12, giving columns
        // of 6, 6 and 5. For 16 options, length is 6 and end is 11, giving 6, 5 and 5.
        int length = optionCount / 3 + (optionCount % 3 != 0 ? 1 : 0);
        int end = length + optionCount / 3 + (optionCount % 3 == 2 ? 1 : 0);

        JPanel panel1 = createPanel(optionList.subList(0, length));
        JPanel panel2 = createPanel(optionList.subList(length, end));
        JPanel panel3 = createPanel(optionList.subList(end, optionCount));

        JPanel colorsPanel1 = new JPanel(new BorderLayout());
        JPanel allPanels = new JPanel(new GridLayout(1, 3));
        allPanels.add(panel1);
        allPanels.add(panel2);
        allPanels.add(panel3);
        colorsPanel1.setBorder(new OptionsPanel.RoundedLineBorder("Colors", false));
        colorsPanel1.add(allPanels, BorderLayout.CENTER);
        JLabel label = new JLabel("Left click to edit colors. Right click for more options.");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        colorsPanel1.add(label, BorderLayout.SOUTH);

        JPanel jPanel1 = new JPanel(new BorderLayout(0, 10));
        jPanel1.add(text, BorderLayout.NORTH);
        jPanel1.add(colorsPanel1, BorderLayout.CENTER);
        return jPanel1;
    }

    /**
     * Casts each option to ColorsOption, which holds for every option added through
     * addOptionForChar.
     */
    private JPanel createPanel(List<Option> subList) {
        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        int height = 0;
        int spacing = 3;
        optionsPanel.setVerticalSpacing(spacing, spacing);
        for(Option option : subList){
            ColorsOption colorsOption = (ColorsOption)option;
            JComponent labelComponent = optionsPanel.addComponentWithLabel(colorsOption.getLabel() + ": ", colorsOption.getComponent(), false);
            // Each row adds the taller of its label and colour panel, plus spacing above and
            // below. The total, padded by 40, becomes the preferred height, and the glue below
            // keeps the rows packed at the top.
            height += Math.max(labelComponent.getPreferredSize().height, ((ColorsOption.ColorsPanel)colorsOption.getComponent()).getPreferredSize().height) + spacing * 2;
        }
        JPanel withGlue = new JPanel(new BorderLayout());
        withGlue.add(optionsPanel, BorderLayout.NORTH);
        withGlue.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        withGlue.setPreferredSize(new Dimension(optionsPanel.getPreferredSize().width, height+40));
        return withGlue;
    }

    private ColorsOption addOptionForChar(char base) {
        // The character is upper-cased so the source scheme is always queried with the capital
        // letter.
        base = Character.toUpperCase(base);
        String baseString = base+"";
        Color backgroundColor = colorScheme.lookupBackgroundColor(base);
        Color foregroundColor = colorScheme.lookupForegroundColor(base);
        Color zoomedOutColor = colorScheme.lookupZoomedOutColor(base);
        // A missing background becomes white, which ColorSchemeEditable maps back to null. A
        // missing foreground or zoomed-out colour, or a foreground equal to the background, throws
        // IllegalStateException, which aborts building the whole options object.
        if(backgroundColor == null){
            backgroundColor = Color.WHITE;
        }
        if(foregroundColor == null){
            throw new IllegalStateException("Can't have null foregroundColor for "+base+" in "+colorScheme.getName());
        }
        if(zoomedOutColor == null){
            throw new IllegalStateException("Can't have null zoomedOutColor for "+base+" in "+colorScheme.getName());
        }
        if(foregroundColor.equals(backgroundColor)){
            throw new IllegalStateException("Can't have equal foreground/background colors for "+base+" in "+colorScheme.getName());
        }
        ColorsOption.ColorTriple triple = new ColorsOption.ColorTriple(backgroundColor, foregroundColor, zoomedOutColor);
        ColorsOption option = new ColorsOption(baseString, baseString, triple);
        options[Character.toUpperCase(base)] = option;
        options[Character.toLowerCase(base)] = option;
        // In nucleotide mode, both cases of U point at T's option, so editing T also recolours U.
        if(base=='T' && isNucleotide){
            options[Character.toLowerCase('U')] = option;
            options[Character.toUpperCase('U')] = option;
        }
        addCustomOption(option);
        return option;
    }

    /**
     * Characters without an option return the shared DEFAULT triple instead of null, so the three
     * lookups below always have a triple to read from.
     */
    private ColorsOption.ColorTriple getValue(char base){
        ColorsOption option = options[base];
        if(option != null){
            return (ColorsOption.ColorTriple)option.getValue();
        }
        return ColorsOption.ColorTriple.DEFAULT;
    }

    public Color lookupForegroundColor(char base){
        return getValue(base).getForeground();
    }

    public Color lookupBackgroundColor(char base){
        return getValue(base).getBackground();
    }

    public Color lookupZoomedOutColor(char base){
        return getValue(base).getZoomedOut();
    }
}
