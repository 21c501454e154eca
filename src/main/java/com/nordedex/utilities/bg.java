package com.nordedex.utilities;

import java.awt.Component;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Font chooser: a dialog picking family, size, bold and italic, reporting each change as it is made.
 */
public class bg {

    /** The default label font. */
    public static final Font a = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    /** Told of each font picked while the dialog is open. */
    public interface b {
        void a(Font font);
    }

    private bg() {
    }

    /**
     * Shows the chooser.
     *
     * @param parent   the dialog's owner, may be null
     * @param initial  the font shown at first; null for {@link #a}
     * @param listener told of each change
     * @return the font chosen, or null if cancelled
     */
    public static Font a(Component parent, Font initial, final b listener) {
        Font start = initial != null ? initial : a;
        final JComboBox<String> family = new JComboBox<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        family.setSelectedItem(start.getFamily());
        final JSpinner size = new JSpinner(new SpinnerNumberModel(start.getSize(), 1, 200, 1));
        final JCheckBox bold = new JCheckBox("Bold", start.isBold());
        final JCheckBox italic = new JCheckBox("Italic", start.isItalic());
        final Font[] current = {start};
        Runnable changed = () -> {
            int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
            current[0] = new Font((String) family.getSelectedItem(), style, (Integer) size.getValue());
            if (listener != null) {
                listener.a(current[0]);
            }
        };
        family.addActionListener(e -> changed.run());
        size.addChangeListener(e -> changed.run());
        bold.addActionListener(e -> changed.run());
        italic.addActionListener(e -> changed.run());
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(family);
        panel.add(new JLabel("Size:"));
        panel.add(size);
        panel.add(bold);
        panel.add(italic);
        int answer = JOptionPane.showConfirmDialog(parent, panel, "Font", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? current[0] : null;
    }
}
