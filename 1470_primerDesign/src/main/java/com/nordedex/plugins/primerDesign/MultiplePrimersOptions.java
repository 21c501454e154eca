/*
 * Lays out a primer entry as two rows: labels on top, and a name field and a sequence field
 * beneath. A spacer label after "Name:" is resized so that "Sequence:" lines up over the sequence
 * field. The spacer is recomputed whenever the panel is resized or shown. The XML constructor
 * looks options up by the same names used when they were created, so renaming any of them breaks
 * restoring saved options.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;

/**
 * A compound option for entering the name and binding sequence of a primer.
 *
 */
class MultiplePrimersOptions extends Options implements XMLSerializable {

    StringOption primerName;
    StringOption primerSequence;
    private Option<String, ? extends JComponent> spaceAfterName;
    Option<String, ? extends JComponent> nameLabel;
    Option<String, ? extends JComponent> sequenceLabel;

    public MultiplePrimersOptions() {
        super(MultiplePrimersOptions.class);
        this.beginAlignHorizontally();
        nameLabel = addCustomOption(new LabelOption("nameLabel", "Name:"));
        // This blank label is the spacer whose width updateSpacerWidth sets.
        spaceAfterName = addCustomOption(new LabelOption("spaceAfterName", ""));
        sequenceLabel = addLabel("Sequence:");
        // Takes up the leftover width so the labels stay packed to the left.
        addLabel("").setFillHorizontalSpace(true);
        this.endAlignHorizontally();
        this.beginAlignHorizontally();
        primerName = addStringOption("primerNameOption", "", "", "Enter name (optional)");
        // Created directly and added with addCustomOption so the field comes from
        // PrimerStringOption.getField.
        primerSequence = new PrimerStringOption("primerSequenceOption", "", "Enter primer binding sequence");
        primerName.setNumberOfColumns(15);
        primerSequence.setNumberOfColumns(25);
        addCustomOption(primerSequence);
        this.endAlignHorizontally();
    }

    /**
     * sequenceLabel is not looked up here, so it stays null after restoring from XML.
     */
    public MultiplePrimersOptions(Element e) throws XMLSerializationException {
        super(e);
        nameLabel = getOption("nameLabel");
        spaceAfterName = getOption("spaceAfterName");
        primerName = (StringOption)getOption("primerNameOption");
        primerSequence = (StringOption)getOption("primerSequenceOption");
    }

    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                updateSpacerWidth();
            }

            public void componentShown(ComponentEvent e) {
                super.componentShown(e);
                updateSpacerWidth();
            }
        });
        // Run once immediately so the spacer is sized before any resize or show event arrives.
        updateSpacerWidth();
        return panel;
    }

    private void updateSpacerWidth() {
        if(spaceAfterName != null) {
            // The larger of the field's preferred width plus 11 and its current width; for
            // example, a preferred width of 150 and a current width of 140 give 161, and a label
            // width of 40 then gives a spacer of 121.
            int nameBoxSize = Math.max(((JTextField) primerName.getComponent()).getPreferredSize().width + 11, ((JTextField) primerName.getComponent()).getWidth());
            int nameLabelSize = Math.max(nameLabel.getComponent().getPreferredSize().width, nameLabel.getComponent().getWidth());
            spaceAfterName.setPreferredWidth(nameBoxSize - nameLabelSize);
        }
    }

    static class PrimerStringOption extends StringOption {
        protected PrimerStringOption(String name, String label, String watermarkText) {
            super(name, label, "", watermarkText);
        }

        protected PrimerStringOption(Element e) throws XMLSerializationException {
            super(e);
        }

        /**
         * Ignores the name argument and passes a fixed history name, so every primer sequence
         * field gets the same one.
         */
        protected GTextField getField(String name) {
            return new PrimerSequenceField("AddedPrimerSequencesHistory", getWatermarkText());
        }
    }
}
