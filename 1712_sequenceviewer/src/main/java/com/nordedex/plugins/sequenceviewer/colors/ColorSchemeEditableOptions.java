/*
 * Builds one editable color option per nucleotide or amino-acid state of a color scheme, seeded
 * from that scheme's residue, text and display colors, and keeps a character-indexed table so
 * renderers can read the edited colors back. The constructor registers every option through
 * addCustomOption and then links each option to the full option list and to the ambiguity subset.
 * createPanel later lays the registered options out in three columns. Lookups by character go
 * through the 128-slot table filled during construction, so they see only characters of the chosen
 * alphabet, their lower-case forms and, for nucleotides, U.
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Options used to configure custom colors
 *
 */
public class ColorSchemeEditableOptions extends Options {

    /**
     * Scheme whose colors seed each option; its name also forms the options' identifier and
     * appears in the exception messages.
     */
    private final ColorScheme colorScheme;
    private final boolean nucleotide;
    /**
     * Indexed directly by character code, so it covers ASCII only; upper- and lower-case forms
     * share one option object, and empty slots fall back to ColorsValue.DEFAULT in getColorOption.
     */
    private ColorsOption[] colorOptions;

    ColorSchemeEditableOptions(ColorScheme colorScheme, boolean nucleotide) {
        // The identifier joins the scheme name and the alphabet, so one scheme gets separate
        // option sets for nucleotide and protein use.
        super(ColorSchemeEditableOptions.class, colorScheme.getName() + (nucleotide ? "Nucleotide" : "Protein"));
        this.colorScheme = colorScheme;
        this.nucleotide = nucleotide;
        colorOptions = new ColorsOption[128];
        List<State> characters = new ArrayList<State>();
        if(nucleotide) {
            characters.addAll(Nucleotides.getStates());
        }
        else {
            characters.addAll(AminoAcids.getStates());
        }
        // Receives every state of the alphabet, gaps included; only the ambiguity list is
        // filtered.
        List<ColorsOption> nonGapCharacters = new ArrayList<ColorsOption>();
        List<ColorsOption> ambiguities = new ArrayList<ColorsOption>();
        for (State c : characters) {
            ColorsOption option = createColorOption(c.getCode().charAt(0));
            nonGapCharacters.add(option);

            // Ambiguity options exclude gap states and the stop code '*'.
            if(c.isAmbiguous() && !c.isGap() && !c.getCode().equals("*")) {
                ambiguities.add(option);
            }
        }

        // Linking runs only after the loop, so every option receives the complete lists rather
        // than the partial ones built so far.
        for (ColorsOption option : nonGapCharacters) {
            option.setCharacterAndAmbiguityOptions(nonGapCharacters, ambiguities);
        }
    }

    @Override
    protected JPanel createPanel() {
        String description = "Each character has 3 colors:\n"+
                         "1. The solid color used when zoomed out far enough that characters aren't displayed\n"+
                         "2. The background color when zoomed in\n"+
                         "3. The text color when zoomed in";

        JTextPane label = new JTextPane();
        label.setText(description);
        label.setEditable(false);
        label.setOpaque(false);

        List<Option> options = getOptions();
        int optionCount = options.size();
        // Splits the options into three near-equal columns, with the earlier columns taking the
        // remainder: for 17 options, 17/3 = 5 remainder 2 gives split1 = 6 and split2 = 5 + 6 + 1
        // = 12, so the columns hold 6, 6 and 5; for 16, remainder 1 gives split1 = 6 and split2 =
        // 11, so 6, 5 and 5.
        int split1 = (optionCount/3) + (optionCount % 3 != 0 ? 1 : 0);
        int split2 = (optionCount/3) + split1 + (optionCount % 3 == 2 ? 1 : 0);
        JPanel leftPanel = createOptionsColumn(options.subList(0, split1));
        JPanel middlePanel = createOptionsColumn(options.subList(split1, split2));
        JPanel rightPanel = createOptionsColumn(options.subList(split2, optionCount));

        JPanel group = new JPanel(new BorderLayout());

        // One row of three equal-width cells, one per column built above.
        JPanel columnsPanel = new JPanel(new GridLayout(1 ,3));

        columnsPanel.add(leftPanel);
        columnsPanel.add(middlePanel);
        columnsPanel.add(rightPanel);

        group.setBorder(new OptionsPanel.RoundedLineBorder("Colors", false));
        group.add(columnsPanel, BorderLayout.CENTER);

        JLabel helpText = new JLabel("Left click to edit colors. Right click for more options.");
        helpText.setHorizontalAlignment(SwingConstants.CENTER);
        group.add(helpText, BorderLayout.SOUTH);

        JPanel wrappingPanel = new JPanel(new BorderLayout(0, 10));

        wrappingPanel.add(label, BorderLayout.NORTH);
        wrappingPanel.add(group, BorderLayout.CENTER);
        return wrappingPanel;
    }

    /**
     * Adds one labelled row per option and sets the column's preferred height explicitly to the
     * sum of the row heights plus 40 pixels; the vertical glue keeps the rows packed at the top.
     * Each option must be a ColorsOption whose component is a ColorsPanel, or the casts throw
     * ClassCastException.
     */
    private JPanel createOptionsColumn(List<Option> options) {
        OptionsPanel p = new OptionsPanel(false, false);
        int height = 0;
        int padding = 3;
        p.setVerticalSpacing(padding, padding);
        for(Option option : options) {
            ColorsOption colorsOption = (ColorsOption)option;
            JPanel itemPanel = p.addComponentWithLabel(colorsOption.getLabel()+": ", colorsOption.getComponent(), false);
            int labelHeight = itemPanel.getPreferredSize().height;
            int colorsHeight = ((ColorsOption.ColorsPanel)colorsOption.getComponent()).getPreferredSize().height;
            // A row counts the taller of its label panel and its color panel plus the spacing
            // above and below it: a 20-pixel label beside a 24-pixel color panel gives 24 + 6 =
            // 30.
            int componentHeight = Math.max(labelHeight, colorsHeight) + padding*2;
            height += componentHeight;
        }
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(p, BorderLayout.NORTH);
        wrapper.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        wrapper.setPreferredSize(new Dimension(p.getPreferredSize().width, height+40));
        return wrapper;
    }

    /**
     * Seeds a ColorsValue with the residue color first, the text color second and the display
     * color third. A missing residue color becomes white. A missing text or display color throws
     * IllegalStateException, as does a text color equal to the residue color, so the scheme must
     * meet these rules for every state.
     */
    private ColorsOption createColorOption(char c) {
        c = Character.toUpperCase(c);
        String character = "" + c;
        Color foreground = colorScheme.getResidueColor(c);
        Color background = colorScheme.getTextColor(c);
        Color zoomedOut = colorScheme.getDisplayColor(c);
        if(foreground == null) {
            foreground = Color.WHITE;
        }
        if(background == null) {
            throw new IllegalStateException("Can't have null foregroundColor for " + c + " in " + colorScheme.getName());
        }
        if(zoomedOut == null) {
            throw new IllegalStateException("Can't have null zoomedOutColor for " + c + " in " + colorScheme.getName());
        }
        // The white substitution has already happened, so a scheme with no residue color and white
        // text also fails here.
        if(background.equals(foreground)) {
            throw new IllegalStateException("Can't have equal foreground/background colors for " + c + " in " + colorScheme.getName());
        }
        final ColorsOption.ColorsValue colorsValue = new ColorsOption.ColorsValue(foreground, background, zoomedOut);
        ColorsOption option = new ColorsOption(character, character, colorsValue);
        // Both cases share one option, so lookups ignore case; a character code of 128 or more
        // would overflow the table.
        colorOptions[Character.toUpperCase(c)] = option;
        colorOptions[Character.toLowerCase(c)] = option;

        // For nucleotides, U and u read T's colors.
        if(c == 'T' && nucleotide) {
            colorOptions['u'] = option;
            colorOptions['U'] = option;
        }

        addCustomOption(option);
        return option;
    }


    /**
     * Callers must pass a character below 128; characters with no registered option get
     * ColorsValue.DEFAULT.
     */
    private ColorsOption.ColorsValue getColorOption(char c) {
        ColorsOption option = colorOptions[c];
        if(option != null) {
            return (ColorsOption.ColorsValue)option.getValue();
        }
        return ColorsOption.ColorsValue.DEFAULT;
    }

    /**
     * Returns the value's first color, which createColorOption seeded from the scheme's residue
     * color.
     */
    public Color getSolidColor(char c) {
        return getColorOption(c).getForeground();
    }

    /**
     * Returns the value's second color, seeded from the scheme's text color.
     */
    public Color getForegroundColor(char c) {
        return getColorOption(c).getBackground();
    }

    /**
     * Returns the value's third color, seeded from the scheme's display color.
     */
    public Color getBackgroundColor(char c) {
        return getColorOption(c).getZoomedOut();
    }
}
