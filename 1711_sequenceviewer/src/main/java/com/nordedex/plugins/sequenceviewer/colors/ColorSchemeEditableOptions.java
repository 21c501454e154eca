/*
 * Exposes a ColorScheme's per-character colors as editable Options, with one ColorsOption per
 * nucleotide or amino-acid state holding a background, a foreground and a zoomed-out color. The
 * constructor seeds each option from the scheme, registers it with addCustomOption and indexes it
 * by character. It then gives every option the full list and the list of ambiguous states.
 * createPanel lays the registered options out in three columns under a description. The three
 * color getters read back whatever value each option currently holds.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.laf.UI;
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

public class ColorSchemeEditableOptions extends Options {
    /**
     * Source of the initial colors; it is read only while the options are being created.
     */
    private final ColorScheme colorScheme;
    /**
     * Selects the state alphabet and turns on the extra U/u mapping to the T option.
     */
    private final boolean nucleotide;

    /**
     * Lookup table indexed directly by char code and filled for both cases of each state's letter.
     * Null entries fall back to ColorSet.DEFAULT, and a char at or above 128 would throw
     * ArrayIndexOutOfBoundsException.
     */
    private ColorsOption[] optionsByCharacter;

    ColorSchemeEditableOptions(final ColorScheme colorScheme, boolean isNucleotide) {
        // Appending the alphabet to the scheme name gives the nucleotide and protein variants of
        // one scheme distinct option names.
        super(ColorSchemeEditableOptions.class, colorScheme.getName() +
                (isNucleotide ? "Nucleotide" : "Protein"));
        this.colorScheme = colorScheme;
        nucleotide = isNucleotide;
        optionsByCharacter = new ColorsOption[128];

        List<State> states = new ArrayList<State>();
        if(isNucleotide) {
            states.addAll(Nucleotides.getStates());
        }
        else {
            states.addAll(AminoAcids.getStates());
        }
        List<ColorsOption> options = new ArrayList<ColorsOption>();
        List<ColorsOption> ambiguousOptions = new ArrayList<ColorsOption>();
        for(State state : states) {
        	// Only the first character of each state code is used. If two states share it after
        	// upper-casing, both options are added, but the later one owns the lookup slot.
        	ColorsOption option = createColorsOption(state.getCode().charAt(0));
            options.add(option);
            // Ambiguity codes other than gaps and the '*' stop symbol form the secondary list
            // passed to every option.
            if(state.isAmbiguous() && !state.isGap() && !state.getCode().equals("*")) {
                ambiguousOptions.add(option);
            }
        }
        // Runs after the loop because each option needs the complete lists, which exist only once
        // all states are processed.
        for(ColorsOption option : options) {
            option.setRelatedOptions(options, ambiguousOptions);
        }
    }

    @Override
    protected JPanel createPanel() {
        String text = "Each character has 3 colors:\n" +
                "1. The solid color used when zoomed out far enough that characters aren't displayed\n" +
                "2. The background color when zoomed in\n" +
                "3. The text color when zoomed in";
        JTextPane description = new JTextPane();
        description.setText(text);
        description.setEditable(false);
        description.setOpaque(false);

        List<Option> options = getOptions();
        int numOptions = options.size();

        //we have 3 columns
        int column1Length = numOptions / 3 + (numOptions % 3 != 0 ? 1 : 0);
        // End index of the second column: the first column takes an extra row for any remainder,
        // the second only when the remainder is 2. Example: 17 options give 6, then 6+5+1=12, so
        // the columns hold 6, 6 and 5; 16 options give 6, 11 and 16, so the columns hold 6, 5 and
        // 5.
        int column2Length = column1Length + numOptions / 3 + (numOptions % 3 == 2 ? 1 : 0);
        int column3Length = numOptions;

        // The subList views use the cumulative end indexes above, so each option lands in exactly
        // one column.
        JPanel column1 = createColumnPanel(options.subList(0, column1Length));
        JPanel column2 = createColumnPanel(options.subList(column1Length, column2Length));
        JPanel column3 = createColumnPanel(options.subList(column2Length, column3Length));

        JPanel panel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new GridLayout(1,3));
        buttonPanel.add(column1);
        buttonPanel.add(column2);
        buttonPanel.add(column3);

        panel.setBorder(new OptionsPanel.RoundedLineBorder("Colors", false));
        panel.add(buttonPanel, BorderLayout.CENTER);
        JLabel hintLabel = new JLabel("Left click to edit colors. Right click for more options.");
        hintLabel.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(hintLabel, BorderLayout.SOUTH);

        final JPanel fullPanel = new JPanel(new BorderLayout(0, 10));
        fullPanel.add(description, BorderLayout.NORTH);
        fullPanel.add(panel, BorderLayout.CENTER);
        return fullPanel;
    }

    /**
     * Builds one column and estimates its preferred height by summing, for each row, the taller of
     * label and color panel plus spacing above and below, then adding 40 pixels of slack. The cast
     * assumes every registered option is a ColorsOption, which holds for the options added by
     * createColorsOption.
     */
    private JPanel createColumnPanel(List<Option> options) {
        OptionsPanel panel = new OptionsPanel(false, false);
        int y = 0;
        int spacing = 3;
        panel.setVerticalSpacing(spacing, spacing);
        for(Option option : options) {
            ColorsOption cOption = (ColorsOption)option;
            JComponent label = panel.addComponentWithLabel(cOption.getLabel() + ": ", cOption.getComponent(), false);
            int height = Math.max(
                    label.getPreferredSize().height,
                    ((ColorsOption.ColorsPanel) cOption.getComponent()).getPreferredSize().height);
            y += height + spacing*2;
        }
        JPanel panelHolder = new JPanel(new BorderLayout());
        panelHolder.add(panel, BorderLayout.NORTH);
        // Keeps the rows pinned to the top while the glue absorbs extra height when the columns
        // differ in length.
        panelHolder.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        panelHolder.setPreferredSize(new Dimension(panel.getPreferredSize().width, y + 40));
        return panelHolder;
    }

    /**
     * Upper-cases the character first, so the scheme is only ever queried with capital letters.
     */
    private ColorsOption createColorsOption(char c) {
        c = Character.toUpperCase(c);
        String name = String.valueOf(c);
        Color background = colorScheme.getBackgroundColor(c);
        Color foreground = colorScheme.getForegroundColor(c);
        Color zoomedOut = colorScheme.getZoomedOutColor(c);

        // A missing background is allowed and replaced with themed white. A missing foreground or
        // zoomed-out color, or a foreground equal to the background, aborts construction with
        // IllegalStateException.
        if(background == null) {
            background = UI.ThemeInvertedColor.THEMED_WHITE;
        }
        if(foreground == null) {
            throw new IllegalStateException("Can't have null foregroundColor for " + c + " in " + colorScheme.getName());
        }
        if(zoomedOut == null) {
            throw new IllegalStateException("Can't have null zoomedOutColor for " + c + " in " + colorScheme.getName());
        }
        if(foreground.equals(background)) {
            throw new IllegalStateException("Can't have equal foreground/background colors for char \"" + c + "\" in \"" +
                    colorScheme.getName() + "\" (foreground/background both: " + foreground + ")");
        }
        ColorsOption.ColorSet colorSet = new ColorsOption.ColorSet(background, foreground, zoomedOut);
        ColorsOption option = new ColorsOption(name, name, colorSet);
        optionsByCharacter[Character.toUpperCase(c)] = option;
        optionsByCharacter[Character.toLowerCase(c)] = option;
        // In nucleotide mode U and u share the T option, so editing one recolors both.
        if(c == 'T' && nucleotide) {
            optionsByCharacter['u'] = option;
            optionsByCharacter['U'] = option;
        }
        addCustomOption(option);
        return option;
    }

    /**
     * Reads the option's current value rather than a cached color, so color changes made in the
     * panel are seen by the getters on the next call.
     */
    private ColorsOption.ColorSet getColorSet(char c) {
        ColorsOption option = optionsByCharacter[c];
        if(option != null) {
            return (ColorsOption.ColorSet)option.getValue();
        }
        //return the default colors in the case that there is no option for this character
        return ColorsOption.ColorSet.DEFAULT;
    }

    public Color getForegroundColor(char c) {
        return getColorSet(c).getForeground();
    }
    public Color getBackgroundColor(char c) {
        return getColorSet(c).getBackground();
    }
    public Color getZoomedOutColor(char c) {
        return getColorSet(c).getZoomedOut();
    }
}
