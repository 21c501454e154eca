/*
 * A one-row options panel that shows a warning icon with a message, a spacer label and a Details
 * button. The current background and border are held in fields. createPanel keeps a reference to
 * the built panel, so later calls to setErrorStyle, setMessage and setVisible update it directly;
 * before the panel exists they only change the stored values, which createPanel then applies. The
 * panel is opaque with a border only while the message is not blank.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Options panel for showing warning label once design has been made. Warnings are displayed on one line, with a
 * details button on the right of the label.
 */
public class CloningWarningLabel extends Options {

    public static final Color WARNING_BACKGROUND = new UI.ThemeInvertedColor(new Color(252, 248, 234), new Color(80, 70, 20));
    public static final Color ERROR_BACKGROUND = new UI.ThemeInvertedColor(new Color(252, 225, 225), new Color(80, 40, 40));

    /**
     * Coloured line outside with padding inside; the error border differs only in line colour.
     */
    public static final Border WARNING_BORDER = new CompoundBorder(new LineBorder(new Color(238, 163, 50)), new EmptyBorder(5, 8, 5, 5));
    public static final Border ERROR_BORDER = new CompoundBorder(new LineBorder(new Color(238, 120, 120)), new EmptyBorder(5, 8, 5, 5));

    private Color background = WARNING_BACKGROUND;
    private Border border = WARNING_BORDER;

    private ButtonOption detailsButton;
    private LabelOption messageLabel;
    private JPanel panel;

    /**
     * Messages longer than this are shortened by StringUtilities.trimToLength before display.
     */
    private final int maxCharacters;

    public CloningWarningLabel(int maxCharacters) {
        super();

        this.maxCharacters = maxCharacters;

        beginAlignHorizontally(" ", false);

        // Starts with a single space as its text.
        messageLabel = (LabelOption) addLabel(" ", false, false);
        messageLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());

        addLabel(" ");

        detailsButton = addButtonOption("warningsButton", "", "Details");
        endAlignHorizontally();
    }

    @Override
    protected JPanel createPanel() {
        final JPanel p = super.createPanel();
        p.setBackground(background);
        panel = p;
        // Re-applies the stored message so opacity and border match any message set before the
        // panel existed.
        setMessage(messageLabel.getValue());
        p.setVisible(isVisible());
        return p;
    }

    @Override
    public void setVisible(final boolean isVisible) {
        // The panel is updated directly as well as through the superclass once it exists.
        if(panel != null) {
            panel.setVisible(isVisible);
        }
        super.setVisible(isVisible);
    }

    protected void setErrorStyle(boolean isError) {
        if (isError) {
            background = ERROR_BACKGROUND;
            border = ERROR_BORDER;
        } else {
            background = WARNING_BACKGROUND;
            border = WARNING_BORDER;
        }
        // Without a panel, only the stored style changes, and createPanel applies it later.
        if (panel != null) {
            panel.setBackground(background);
            panel.setBorder(border);
        }
    }

    protected void setMessage(String message) {
        // The shortened text is stored even when no panel exists yet.
        messageLabel.setValue(StringUtilities.trimToLength(message, maxCharacters, true));
        if(panel == null) {
            return;
        }
        // A null or blank message makes the panel transparent and borderless, hiding the coloured
        // box while keeping the row.
        if(message != null && !message.isBlank() && !message.isEmpty()) {
            panel.setOpaque(true);
            panel.setBorder(border);
        }else {
            panel.setOpaque(false);
            panel.setBorder(null);
        }
    }

    public void addDetailsListener(ActionListener l) {
        detailsButton.addActionListener(l);
    }
}
