package com.nordedex.options;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import javax.swing.JButton;
import java.awt.Color;
import java.awt.Dimension;

/**
 * An option whose value is a color, shown as a swatch button that opens a color chooser. The value is
 * saved as "r,g,b,a".
 */
public class ColorOption extends Options.Option<Color, JButton> {

    public ColorOption(String name, String label, Color defaultValue) {
        super(name, label, defaultValue);
    }

    /**
     * Reads "r,g,b" or "r,g,b,a" (as written by this option), or a single RGB integer.
     *
     * @return the color, or null if the text is none of these
     */
    public static Color parseColor(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("\\s*,\\s*");
        try {
            if (parts.length == 1) {
                return new Color(Integer.parseInt(parts[0]));
            }
            if (parts.length == 3 || parts.length == 4) {
                int alpha = parts.length == 4 ? Integer.parseInt(parts[3]) : 255;
                return new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), alpha);
            }
        } catch (IllegalArgumentException e) {
            // not a color
        }
        return null;
    }

    @Override
    public String getValueAsString(Color value) {
        return value == null ? "" : value.getRed() + "," + value.getGreen() + "," + value.getBlue() + "," + value.getAlpha();
    }

    @Override
    public Color getValueFromString(String valueString) {
        return parseColor(valueString);
    }

    @Override
    protected void setValueOnComponent(JButton component, Color value) {
        component.setBackground(value);
    }

    @Override
    protected JButton createComponent() {
        final JButton button = new JButton();
        button.setPreferredSize(new Dimension(40, 20));
        button.setOpaque(true);
        button.setBorderPainted(true);
        button.setBackground(getValue());
        button.addActionListener(e -> {
            Color chosen = GuiUtilities.getUserSelectedColor(getValue(), null, "Choose " + getLabel() + " color");
            if (chosen != null) {
                setValue(chosen);
            }
        });
        return button;
    }
}
