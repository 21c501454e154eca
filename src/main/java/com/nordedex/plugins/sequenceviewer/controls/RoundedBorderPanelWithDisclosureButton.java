/*
 * A collapsible panel with a disclosure button and a blue title above contents in a rounded
 * border. Clicking the button or the title toggles the contents' visibility. Each toggle saves the
 * open state in user Preferences under preferenceKey. The constructor does not read the stored
 * state, so the caller must call initializeOpenState to restore it; until then the contents keep
 * whatever visibility they were given.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.disclosure.DisclosureButton;
import org.virion.jam.disclosure.DisclosureListener;

public class RoundedBorderPanelWithDisclosureButton extends JPanel {
    private final JPanel contents;
    private final String preferenceKey;
    private final boolean defaultOpen;
    private DisclosureButton disclosureButton;

    public RoundedBorderPanelWithDisclosureButton(JLabel titleLabel, final JPanel contents, String preferenceKey, boolean defaultOpen) {
        super(new BorderLayout(0, 0));
        this.contents = contents;
        this.preferenceKey = preferenceKey;
        this.defaultOpen = defaultOpen;


        // Create top panel with disclosure button and title label
        final JPanel top = new JPanel();
        {
            top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));

            disclosureButton = new DisclosureButton(50);
            disclosureButton.setBorder(new EmptyBorder(0,0,0,0));
            disclosureButton.addDisclosureListener(new DisclosureListener() {
                public void opening(Component component) { }
                // Only the opened and closed callbacks do work: they show or hide the contents and
                // then persist the new state.
                public void opened(Component component) {
                    contents.setVisible(true);
                    saveOpenState();
                }
                public void closing(Component component) { }
                public void closed(Component component) {
                    contents.setVisible(false);
                    saveOpenState();
                }
            });
            titleLabel.setForeground(Color.BLUE);

            top.add(disclosureButton);
            top.add(Box.createRigidArea(new Dimension(3,5)));
            top.add(titleLabel);

            titleLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Clicking the title triggers the disclosure button with no press delay, so
                    // both open the panel the same way.
                    disclosureButton.doClick(0);
                }
            });
        }

        // Create the header row, which paints the rounded border around the top panel
        JPanel outer = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Draws the rounded header border around the button and title row after normal
                // painting.
                OptionsPanel.RoundedLineBorder.drawBorderForTopComponent(this, top, g);
            }
        };




        // Create body
        JPanel body = new JPanel(new BorderLayout());
        body.add(contents, BorderLayout.CENTER);
        body.setBorder(new OptionsPanel.RoundedLineBorder(null, true));







        outer.setLayout(new BoxLayout(outer, BoxLayout.X_AXIS));
        outer.add(Box.createHorizontalStrut(10));
        outer.add(top);
        outer.add(Box.createHorizontalGlue());
        add(outer, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
    }

    private Preferences getPreferences() {
        // The preference node sits under the node for the runtime class's package, with a fixed
        // child name, so every instance shares it and each is told apart only by preferenceKey.
        return Preferences.userNodeForPackage(getClass()).node("RoundedBorderPanelWithDisclosureButton");
    }

    public void initializeOpenState() {
        // Falls back to defaultOpen when no value has been stored for this key.
        boolean open = getPreferences().getBoolean(preferenceKey, defaultOpen);
        disclosureButton.setSelected(open);
        // Visibility is set directly as well as selecting the button, so the contents match the
        // restored state without going through the disclosure callbacks.
        contents.setVisible(open);
    }

    private void saveOpenState() {
        getPreferences().putBoolean(preferenceKey, disclosureButton.isSelected());
    }
}
