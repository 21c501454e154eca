/*
 * Builds a Swing panel of collapsible option sections that drive a JmolViewer through one
 * JmolPreferences object. The constructor creates the preferences and the ExpandableOptions, then
 * refreshPanels runs seven build methods in a fixed order. Each build method creates its section's
 * widgets only when its panel field is null or a rebuild is asked for, and always ends by handing
 * the panel to options.a. Widget listeners pass user changes to preferences, and markProOnly ties
 * enabled state and label text to License.isProVersion(). A license change rebuilds every panel,
 * and the nested PickingCheckBox keeps a static list so that selecting one instance clears the
 * others.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.components.Dialogs;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GButton;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.GLabel;
import com.nordedex.components.GPanel;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.jmol.jmolfilterdialog.AtomExpression;
import com.nordedex.plugins.jmol.jmolfilterdialog.JmolFilterDialog;
import com.nordedex.plugins.jmol.listeners.AtomsSelectedListener;
import com.nordedex.plugins.jmol.listeners.FileLoadedListener;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jmol.api.JmolViewer;
import org.virion.jam.util.SimpleListener;

/**
 * Panel fields persist between refreshes so that a refresh with create false can hand the same
 * panels back to options without rebuilding their widgets.
 */
public class GeneiousJmolControls extends JPanel {

    /**
     * The {@link org.jmol.api.JmolViewer} that this object controls.
     */
    public JmolViewer viewer;
    /**
     * The JmolPreferences instance for the JmolViewer.
     */
    public JmolPreferences preferences;
    /**
     * Expandable options component that contains all the GUI components.
     */
    public ExpandableOptions options;
    /**
     * GUI panels.  Initialized by the build methods so that they can be recreated.
     */

    // Position panel.
    public JPanel positionPanel = null;

    // Atoms
    public JPanel atomsPanel = null;
    /**
     * Kept as a field, unlike most widgets, because buildAtomOptions passes it to options.a as the
     * section's header component, and a refresh without rebuilding must reuse the same instance.
     */
    public JCheckBox atomsCheck = null;

    // Bonds
    public JPanel bondsPanel = null;

    // Backbone
    public JPanel backbonePanel = null;
    /**
     * Field for the same reason as atomsCheck: it is the header component passed to options.a for
     * the backbone section.
     */
    public JCheckBox backboneCheck = null;

    // Measurements
    public JPanel measurementPanel = null;
    /**
     * Header component of the measurement section; also a PickingCheckBox, so it takes part in the
     * mutual deselection with centerCheck.
     */
    public JCheckBox measurementCheck = null;

    // Colors
    public JPanel colorPanel = null;

    // Visibility
    public JPanel visibilityPanel = null;

    // Constants
    private static double minBondSize = 0.02;
    /**
     * Range shared by the bond, H-bond and backbone spinners, in steps of 0.02 from 0.02 up to
     * 1.8, which is 89 steps.
     */
    private static double maxBondSize = 1.8 ;
    private static double bondSizeStep = 0.02;
    public static double defaultRadius = 0.2;
    public static double defaultScale = 1;

    /**
     * Atom size spinner range in percent, stepping by 5 from 5 to 100, so the spinner offers 20
     * values.
     */
    private static int minAtomSize = 5;
    private static int maxAtomSize = 100;
    private static int atomSizeStep = 5;
    public static int defaultAtomSize = 30;

    /**
     * Last filter confirmed in the filter dialog; it is seeded from preferences.a_8() when the
     * visibility panel is built and passed to each new JmolFilterDialog so the dialog opens with
     * the earlier rules.
     */
    private AtomExpression currentFilter;

    /**
     * Refreshes the layout of the controls.
     */
    public void refresh() {
        // The panel refresh runs between a call to preferences.a(false) and one to
        // preferences.a(true); keep it inside that pair.
        preferences.a(false);
        // With create false, panels that already exist are only registered again, not rebuilt.
        refreshPanels(false);
        preferences.a(true);
    }

    /**
     * Initializes a new GeneiousJmolControls to control the given {@link org.jmol.api.JmolViewer}.
     *
     * @param viewer the JmolViewer to control
     */
    public GeneiousJmolControls(JmolViewer viewer) {
        super(new BorderLayout());

        this.viewer = viewer;
        // Preferences must exist before the options component, because the ExpandableOptions
        // constructor takes the value of preferences.a().
        this.preferences = new JmolPreferences(viewer);
        options = new ExpandableOptions(false, preferences.a());

        // All panel fields are still null here, so this first pass builds every section even
        // though create is false.
        refreshPanels(false);
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Rebuilding with create true reruns markProOnly on fresh widgets, so enabled
                // states and the " (pro only)" suffixes follow the new license type; a refresh
                // without rebuilding would keep the widgets built under the old license.
                refreshPanels(true);

            }
        });

        // Panels exist by now, so this pass only registers them again, inside the preferences.a
        // bracket.
        refresh();

        this.setOpaque(true);

        this.add(options, BorderLayout.CENTER);
    }

    /**
     * Constructs the GUI components for each category.
     *
     * @param create Whether the components should be recreated, or only updated.
     */
    private void refreshPanels(boolean create) {
        // Each pass calls options.a() first, then re-adds all seven sections in this order.
        options.a();
        buildPositionOptions(options, create);
        buildAtomOptions(options, create);
        buildBondOptions(options, create);
        buildBackboneOptions(options, create);
        buildMeasurementOptions(options, create);
        buildColorOptions(options, create);
        buildVisibilityOptions(options, create);
    }

    /**
     * Constructs the GUI component for Position options.
     *
     * @param options the ExpandableOptions to add the position category to
     * @param create whether the panel should be re-created, or only updated
     */
    private void buildPositionOptions(ExpandableOptions options, boolean create) {
        // Widgets other than the header checkboxes are locals captured by their listeners, so a
        // panel that is not rebuilt keeps the listeners and state it was built with.
        if (positionPanel == null || create) {
            positionPanel = new GPanel(new GridBagLayout());


            // Add a check box for spin
            final JCheckBox spinCheck = new GCheckBox("Spin");
            // The stored value is set before the listener is attached, so building the panel does
            // not echo it back through preferences.b.
            spinCheck.setSelected(preferences.a_4());
            spinCheck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    preferences.b(spinCheck.isSelected());
                }
            });

            // Add a check box for centering on clicked atom
            final JCheckBox centerCheck = new PickingCheckBox("Center on clicked atom");

            centerCheck.setSelected(preferences.b_2());
            centerCheck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    preferences.c(centerCheck.isSelected());
                }
            });
            // The checkbox is neither a JButton nor a JLabel, so markProOnly only changes its
            // enabled state and adds no text suffix.
            markProOnly(centerCheck);

            JButton resetButton = new GButton("Reset position");
            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    preferences.a_9();
                }
            });
            // JButton, so on a non-pro license the text becomes "Reset position (pro only)".
            markProOnly(resetButton);


            // Add the components to the position panel.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 10, 0, 0);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1d;
            gbc.weighty = 1d;

            // REMAINDER ends the row, so Spin sits alone on the first row.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            positionPanel.add(spinCheck, gbc);

            // RELATIVE followed by REMAINDER places the centering checkbox and the reset button
            // side by side on the second row.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            positionPanel.add(centerCheck, gbc);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            positionPanel.add(resetButton, gbc);

        }

        // The header argument is null, unlike the atoms, backbone and measurement sections, which
        // pass their checkbox.
        options.a("position_options", "Position", positionPanel, null, false);
    }

    /**
     * Constructs the GUI component for Atom options.
     *
     * @param options the ExpandableOptions to add the atoms category to
     * @param create whether the panel should be re-created, or only updated
     */
    private void buildAtomOptions(ExpandableOptions options, boolean create) {
        if (atomsPanel == null || create) {
            atomsPanel = new JPanel(new GridBagLayout());

            // Initial selection comes from preferences.c().
            atomsCheck = new GCheckBox("Show Atoms", preferences.c(), false);

            final JLabel sizeLabel = new GLabel("Atom size:", false);
            final JSpinner atomSizeSpinner = new JSpinner();

            // Clamp the stored size into the spinner range, because SpinnerNumberModel throws
            // IllegalArgumentException when the value lies outside minimum and maximum; for
            // example a stored 3 becomes 5 and 150 becomes 100.
            int size = preferences.a_5();
            if(size < minAtomSize) {
                size = minAtomSize;
            }
            if(size > maxAtomSize) {
                size = maxAtomSize;
            }

            final SpinnerNumberModel atomSizeModel = new SpinnerNumberModel(size, minAtomSize, maxAtomSize, atomSizeStep);
            atomSizeSpinner.setModel(atomSizeModel);
            atomSizeSpinner.setFont(new GLabel().getFont());
            atomSizeSpinner.setName("Atom size");
            atomSizeSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The model was built from ints, so its value is an Integer and this cast
                    // holds.
                    preferences.a(((Integer)atomSizeModel.getValue()).intValue());
                }
            });
            sizeLabel.setLabelFor(atomSizeSpinner);
            atomSizeSpinner.setToolTipText("Percentage of the Van der Waals radius");

            // Created unselected; the listener below is attached before the stored value is
            // applied.
            final JCheckBox hydrogenCheck = new GCheckBox("Show hydrogens", false, false);


            hydrogenCheck.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e) {
                    preferences.e(hydrogenCheck.isSelected());
                }
            });
            // Because the listener is already attached, a stored true changes the state from false
            // and fires preferences.e(true); a stored false causes no change event.
            hydrogenCheck.setSelected(preferences.d());

            ChangeListener enableListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e) {

                    // The event argument is never read, which lets the listener be called directly
                    // with null below.
                    atomSizeSpinner.setEnabled(atomsCheck.isSelected());
                    sizeLabel.setEnabled(atomsCheck.isSelected());

                    hydrogenCheck.setEnabled(atomsCheck.isSelected());
                    // Each call also writes the atoms flag through preferences.d, including the
                    // direct call made while building.
                    preferences.d(atomsCheck.isSelected());
                }
            };
            atomsCheck.addChangeListener(enableListener);
            // Called once by hand so the size, label and hydrogen widgets start in step with the
            // checkbox before any user change.
            enableListener.stateChanged(null);
            sizeLabel.setEnabled(atomsCheck.isSelected());
            atomSizeSpinner.setEnabled(atomsCheck.isSelected());

            // Bit 1 of the viewer's element set is tested, the atomic number of hydrogen; the null
            // check keeps this false when the viewer returns no set.
            boolean enabled = viewer.getElementsPresentBitSet() != null && viewer.getElementsPresentBitSet().get(1);

            // Overrides the enable state set by enableListener, adding the hydrogen test.
            hydrogenCheck.setEnabled(atomsCheck.isSelected() && enabled);
            // On each file-loaded callback the same condition is applied again, using the enabled
            // value computed above.
            preferences.a(new FileLoadedListener() {
                public void a() {
                    hydrogenCheck.setEnabled(atomsCheck.isSelected() && enabled);
                }
            });
            final JCheckBox showSymbolsCheck = new GCheckBox("Show atom symbols", false, false);
            // Stored value applied before the listener, so building does not write it back.
            showSymbolsCheck.setSelected(preferences.e());
            showSymbolsCheck.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e) {
                    preferences.f(showSymbolsCheck.isSelected());
                }
            });

            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 10, 0, 0);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1d;
            gbc.weighty = 1d;

            // Add the components to the panel.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            atomsPanel.add(sizeLabel, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            atomsPanel.add(atomSizeSpinner, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            atomsPanel.add(hydrogenCheck, gbc);
            atomsPanel.add(showSymbolsCheck, gbc);


        }

        // The atoms checkbox is the section header, so the section's contents and its on/off
        // switch are registered together.
        options.a("atom_options", "Show Atoms", atomsPanel, atomsCheck, false);
    }

    /**
     * Constructs the GUI component for Bond options.
     *
     * @param options the ExpandableOptions to add the bonds category to
     * @param create whether the panel should be re-created, or only updated
     */
    private void buildBondOptions(ExpandableOptions options, boolean create) {
        if (bondsPanel == null || create) {
            bondsPanel = new GPanel(new GridBagLayout());

            // Same clamping as for atom size, but on doubles; for example 0.01 becomes 0.02 and
            // 2.5 becomes 1.8.
            double size = preferences.a_6();
            if(size < minBondSize) {
                size = minBondSize;
            }
            if(size > maxBondSize) {
                size = maxBondSize;
            }
            // Built from doubles, so the spinner's values are Double and the cast in its listener
            // holds.
            final SpinnerNumberModel bondModel = new SpinnerNumberModel(size, minBondSize, maxBondSize, bondSizeStep);

            // Add a check box for bonds.
            final JCheckBox bondsCheck = new GCheckBox("Show bonds.", preferences.f(), false);
            final JSpinner bondSizeSpinner = new JSpinner();
            bondsCheck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The size spinner is usable only on a pro license and while bonds are shown.
                    bondSizeSpinner.setEnabled(License.isProVersion() && bondsCheck.isSelected());
                    preferences.g(bondsCheck.isSelected());

                }
            });
            // Not opaque, so the checkbox shows the panel background.
            bondsCheck.setOpaque(false);

            bondSizeSpinner.setFont(new GLabel().getFont());
            bondSizeSpinner.setModel(bondModel);
            bondSizeSpinner.setEnabled(preferences.f());
            bondSizeSpinner.setName("Bond Size");

            bondSizeSpinner.addChangeListener(new ChangeListener() {
                 public void stateChanged(ChangeEvent e) {
                    preferences.a(((Double)bondModel.getValue()).doubleValue());
                 }
            });
            bondSizeSpinner.setToolTipText("Radius in Angstroms");

            JLabel sizeLbl = new GLabel("Size:", false);
            sizeLbl.setLabelFor(bondSizeSpinner);

            // markProOnly runs after the setEnabled call above and sets the enabled state from the
            // license; on a non-pro license the spinner stays disabled and the label is suffixed.
            markProOnly(bondSizeSpinner);
            markProOnly(sizeLbl);

            // Label and spinner are grouped in one inner panel so they fill a single grid cell
            // next to the checkbox.
            final JPanel innerPanel = new GPanel();
            innerPanel.setName("bonds spinner panel");
            innerPanel.add(sizeLbl);
            innerPanel.add(bondSizeSpinner);

            // The size variable is reused for the H-bond radius, clamped into the same range.
            size = preferences.b_3();
            if(size < minBondSize) {
                size = minBondSize;
            }
            if(size > maxBondSize) {
                size = maxBondSize;
            }

            final SpinnerNumberModel hBondModel = new SpinnerNumberModel(size, minBondSize, maxBondSize, bondSizeStep);

            // Add a check box for H bonds.
            final JCheckBox hBondsCheck = new GCheckBox("Show H bonds.", preferences.g(), false);
            final JSpinner hBondSpinner = new JSpinner();
            hBondsCheck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    hBondSpinner.setEnabled(License.isProVersion() && hBondsCheck.isSelected());

                    preferences.h(hBondsCheck.isSelected());
                }
            });

            hBondsCheck.setOpaque(false);

            hBondSpinner.setFont(new GLabel().getFont());
            hBondSpinner.setModel(hBondModel);
            hBondSpinner.setEnabled(preferences.f());

            hBondSpinner.setName("H Bond Size");

            hBondSpinner.addChangeListener(new ChangeListener() {
                 public void stateChanged(ChangeEvent e) {
                    // The double argument selects the double overload of preferences.b; other
                    // calls pass a boolean, a String or an int.
                    preferences.b(((Double)hBondModel.getValue()).doubleValue());
                 }
            });
            hBondSpinner.setToolTipText("Radius in Angstroms");

            JLabel hBondSizeLabel = new GLabel("Size:", false);
            hBondSizeLabel.setLabelFor(hBondSpinner);

            markProOnly(hBondSpinner);
            markProOnly(hBondSizeLabel);

            JPanel hBondInnerPanel = new GPanel();
            hBondInnerPanel.setName("h bonds spinner panel");
            hBondInnerPanel.add(hBondSizeLabel);
            hBondInnerPanel.add(hBondSpinner);


            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 10, 0, 0);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1d;
            gbc.weighty = 1d;

            // Add the components of the bond panel.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            bondsPanel.add(bondsCheck, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            bondsPanel.add(innerPanel, gbc);

            gbc.gridwidth = GridBagConstraints.RELATIVE;
            bondsPanel.add(hBondsCheck, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            bondsPanel.add(hBondInnerPanel, gbc);
        }

        options.a("bonds_options", "Bonds", bondsPanel, null, false);
    }

    /**
     * Constructs the GUI component for Backbone options.
     *
     * @param options the ExpandableOptions to add the backbone category to
     * @param create whether the panel should be re-created, or only updated
     */
    private void buildBackboneOptions(ExpandableOptions options, boolean create) {
        if (backbonePanel == null || create) {
            backbonePanel = new GPanel(new GridBagLayout());

            backboneCheck = new GCheckBox("Show Backbone");
            final JComboBox backboneCombo = new JComboBox();

            // Add the backbone types
            for (String item : (List<String>) JmolPreferences.a_2()) {
                backboneCombo.addItem(item);
            }
            backboneCombo.setName("Backbone Type");
            // Captured while the combo holds the full list, so when it is reduced to "None" it
            // keeps the wider size.
            final Dimension backboneComboPreferredSize = backboneCombo.getPreferredSize();
            final JLabel backboneLbl = new GLabel("Backbone type:", false);
            backboneLbl.setLabelFor(backboneCombo);

            final JSpinner backboneSizeSpinner = new JSpinner();
            backboneSizeSpinner.setName("Backbone Size");
            final JLabel backboneSizeLbl = new GLabel("Backbone size:", false);
            backboneSizeLbl.setLabelFor(backboneSizeSpinner);

            markProOnly(backboneLbl);
            markProOnly(backboneCombo);
            markProOnly(backboneSizeSpinner);
            markProOnly(backboneSizeLbl);

            // Set true while the combo is refilled; adding the first item to an empty JComboBox
            // selects it and fires an ActionEvent, which the action listener must not store as the
            // user's choice.
            final Mutable updating = new Mutable(false);

            // Enable components based on whether the Show Backbone check box is selected.
            ChangeListener enableListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e) {

                    backboneCombo.removeAllItems();
                    // Writes the backbone flag through preferences.j on every call, including the
                    // direct call made while building.
                    preferences.j(backboneCheck.isSelected());

                    // Each backbone control is enabled only when the license is pro and the
                    // backbone is shown.
                    backboneLbl.setEnabled(License.isProVersion() && backboneCheck.isSelected());
                    backboneCombo.setEnabled(License.isProVersion() && backboneCheck.isSelected());
                    backboneSizeSpinner.setEnabled(License.isProVersion() && backboneCheck.isSelected());
                    backboneSizeLbl.setEnabled(License.isProVersion() && backboneCheck.isSelected());
                    backboneCombo.removeAllItems();
                    if(backboneCheck.isSelected()) {
                        updating.a(true);
                        for (String item : (List<String>) JmolPreferences.a_2()) {
                            backboneCombo.addItem(item);
                        }
                        updating.a(false);
                        // Set after the guard is cleared, so if this changes the selection the
                        // action listener writes the stored type back through preferences.b.
                        backboneCombo.setSelectedItem(preferences.b_5());
                    } else {
                        // "None" is not in the list from JmolPreferences.a_2(), so the action
                        // listener's contains check keeps it from being stored.
                        String noneStr = "None";
                        backboneCombo.addItem(noneStr);
                        backboneCombo.setSelectedItem(noneStr);
                        backboneCombo.setPreferredSize(backboneComboPreferredSize);
                    }

                }
            };

            backboneCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The null check covers the events fired by removeAllItems, when the combo has
                    // no selection.
                    if(backboneCombo.getSelectedItem() != null && !(Boolean) updating.a()) {
                        String selected = (String)backboneCombo.getSelectedItem();
                        if(JmolPreferences.a_2().contains(selected)) {
                            preferences.b((String)backboneCombo.getSelectedItem());
                        }
                    }
                }
            });

            // Applied before enableListener is attached; the direct call below then brings the
            // widgets into step once.
            backboneCheck.setSelected(preferences.i());

            enableListener.stateChanged(null);
            backboneCheck.addChangeListener(enableListener);

            // The stored width is the radius multiplied by 250.
            double width = preferences.b_4()/250.0;

            // For example a stored 50 gives 0.2, inside the range; a stored 1000 gives 4.0, which
            // is clamped to 1.8.
            double size = width;
            if(size < minBondSize) {
                size = minBondSize;
            }
            if(size > maxBondSize) {
                size = maxBondSize;
            }
            final SpinnerNumberModel backboneSizeModel = new SpinnerNumberModel(size, minBondSize, maxBondSize, bondSizeStep);


            backboneSizeSpinner.setModel(backboneSizeModel);
            backboneSizeSpinner.setFont(new GLabel().getFont());
            // Unlike the bond spinners, this uses the same license-and-checkbox test as the
            // listener.
            backboneSizeSpinner.setEnabled(License.isProVersion() && backboneCheck.isSelected());

            backboneSizeSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Converts the radius back to the stored form; 0.2 gives 50. The int cast
                    // truncates toward zero.
                    double size = ((Double)backboneSizeModel.getValue())*250;
                    // The int cast selects the int overload of preferences.b rather than the
                    // double one used for the H-bond size.
                    preferences.b((int)size);
                 }
            });
            backboneSizeSpinner.setToolTipText("Radius in Angstroms");

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 10, 0, 0);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1d;
            gbc.weighty = 1d;

            // Add the components to the backbone panel.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            backbonePanel.add(backboneLbl, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            backbonePanel.add(backboneCombo, gbc);

            gbc.gridwidth = GridBagConstraints.RELATIVE;
            backbonePanel.add(backboneSizeLbl, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            backbonePanel.add(backboneSizeSpinner, gbc);

        }

        // The backbone checkbox is the section header; this is the only section that passes true
        // as the last argument.
        options.a("backbone_options", "Show Backbone", backbonePanel, backboneCheck, true);
    }

    /**
     * Constructs the GUI component for measurement options.
     *
     * @param options the ExpandableOptions to add the measurement category to
     * @param create whether the panel should be re-created, or only updated
     */
    private void buildMeasurementOptions(ExpandableOptions options, boolean create) {
        if (measurementPanel == null || create) {

            // As a PickingCheckBox, selecting this clears centerCheck, and centerCheck's listener
            // then writes false through preferences.c.
            measurementCheck = new PickingCheckBox("Measure Distances");

            // Add the units.
            JComboBox measureCombo = new GComboBox ();
            for (String item : (List<String>) JmolPreferences.b()) {
                measureCombo.addItem(item);
            }
            // Taken while the combo holds the full unit list, so the "None" state keeps that size.
            final Dimension comboPreferredSize = measureCombo.getPreferredSize();

            GLabel gLabel = new GLabel("Measurement units:", false);
            GLabel gInfo = new GLabel("<html><i>Left-click on two atoms <br>to add a distance measurement.</html></i>", false);
            gLabel.setLabelFor(measureCombo);

            // Same guard as in the backbone section, keeping refill events out of the stored unit.
            final Mutable updating = new Mutable(false);
            // Enable components based on whether the "Measure Distances"
            // check box is selected.
            ChangeListener enableListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    measureCombo.removeAllItems();
                    // Writes the measurement flag through preferences.i on every call, including
                    // the direct one while building.
                    preferences.i(measurementCheck.isSelected());

                    gInfo.setEnabled(measurementCheck.isSelected());
                    gLabel.setEnabled(measurementCheck.isSelected());
                    measureCombo.setEnabled(measurementCheck.isSelected());
                    measureCombo.removeAllItems();
                    if(measurementCheck.isSelected()) {
                        updating.a(true);
                        for (String item : (List<String>) JmolPreferences.b()) {
                            measureCombo.addItem(item);
                        }
                        updating.a(false);
                        // Restores the stored unit after the guard is cleared; if this changes the
                        // selection, the action listener writes it back.
                        measureCombo.setSelectedItem(preferences.a_7());
                    } else {
                        // "None" is not in JmolPreferences.b(), so it is never stored as a unit.
                        String noneStr = "None";
                        measureCombo.addItem(noneStr);
                        measureCombo.setSelectedItem(noneStr);
                        measureCombo.setPreferredSize(comboPreferredSize);
                    }
                }
            };


            measureCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(measureCombo.getSelectedItem() != null && !(Boolean) updating.a()) {
                        String selected = (String)measureCombo.getSelectedItem();
                        if(JmolPreferences.b().contains(selected)) {
                            preferences.a((String)measureCombo.getSelectedItem());
                        }
                    }
                }
            });

            // None of these is a JButton or JLabel subclass known here, so they may only be
            // disabled; the suffix applies only to JButton and JLabel.
            markProOnly(measurementCheck);
            markProOnly(measureCombo);
            markProOnly(gLabel);

            measureCombo.setName("Measure Units");

            // PickingCheckBox's own listener is already attached, so a stored true here also
            // deselects centerCheck if it was selected.
            measurementCheck.setSelected(preferences.h());

            enableListener.stateChanged(null);
            measurementCheck.addChangeListener(enableListener);

            // Add the components.
            measurementPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 10, 0, 0);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1d;
            gbc.weighty = 1d;

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            measurementPanel.add(gInfo, gbc);

            gbc.gridwidth = GridBagConstraints.RELATIVE;
            measurementPanel.add(gLabel, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            measurementPanel.add(measureCombo, gbc);
        }

        // The measurement checkbox is the section header.
        options.a("measure_options", "Measurement", measurementPanel, measurementCheck, false);
    }

    /**
     * Constructs the GUI component for Color options.
     *
     * @param options the ExpandableOptions to add the colors category to
     * @param create whether the panel should be re-created, or only updated
     */
    private void buildColorOptions(ExpandableOptions options, boolean create) {
        if (colorPanel == null || create) {
            colorPanel = new GPanel(new GridBagLayout());

            JLabel atomLbl = new GLabel("Atoms:", false);
            final JComboBox atomColorCombo = new GComboBox();
            atomLbl.setLabelFor(atomColorCombo);

            JLabel backboneLbl = new GLabel("Backbone:", false);
            JComboBox backboneColorCombo = new GComboBox();
            backboneLbl.setLabelFor(backboneColorCombo);

            for (String item: (Set<String>) JmolPreferences.a_3()) {
                atomColorCombo.addItem(item);
            }
            // The stored color is applied before the listener, so building does not write it back;
            // a non-editable JComboBox leaves its selection unchanged if the value is not in its
            // list.
            atomColorCombo.setSelectedItem(preferences.c_2());
            atomColorCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Every selection change passes the chosen color name through preferences.c.
                    preferences.c((String)atomColorCombo.getSelectedItem());
                }

            });
            atomColorCombo.setName("Color for Atoms");
            markProOnly(atomColorCombo);
            markProOnly(atomLbl);

           for (String item: (Set<String>) JmolPreferences.a_3()) {
                backboneColorCombo.addItem(item);
            }


            // Same order as for the atom color: selection first, listener second.
            backboneColorCombo.setSelectedItem(preferences.d_2());
            backboneColorCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    preferences.d((String)backboneColorCombo.getSelectedItem());
                }

            });
            backboneColorCombo.setName("Color for Backbone");
            markProOnly(backboneColorCombo);
            markProOnly(backboneLbl);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 10, 0, 0);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1d;
            gbc.weighty = 1d;

            // Two rows, each a label followed by its combo.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            colorPanel.add(atomLbl, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            colorPanel.add(atomColorCombo, gbc);

            gbc.gridwidth = GridBagConstraints.RELATIVE;
            colorPanel.add(backboneLbl, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            colorPanel.add(backboneColorCombo, gbc);
        }

        options.a("color_options", "Colors", colorPanel, null, false);
    }

    /**
     * Constructs the GUI component for visibility options.
     *
     * @param options the ExpandableOptions to add the visibility category to
     * @param create whether the panel should be re-created, or only updated
     */
    private void buildVisibilityOptions(ExpandableOptions options, boolean create) {
        if (visibilityPanel == null || create) {
            visibilityPanel = new GPanel();

            // A plain JButton, so markProOnly can add the " (pro only)" suffix to it.
            JButton filterButton = new JButton("Filter Atoms");
            filterButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A new dialog is made on each click, given the viewer and the last confirmed
                    // filter.
                    final JmolFilterDialog dialog = new JmolFilterDialog(viewer, currentFilter);

                    final AtomsSelectedListener selectionListener = new AtomsSelectedListener() {
                        public void a(int matching) {
                            // When the rules match zero atoms, a message box is shown from a
                            // Runnable passed to Utils.invokeLaterReal.
                            if(matching == 0) {
                                Utils.invokeLaterReal(new Runnable() {
                                    public void run() {
                                        Dialogs.a(null, "The rules you have created do not match any atoms in the molecule.\n" +
                                                "The rules will not be applied.", "No Atoms Match Rules", 1);
                                    }
                                });
                            }
                            // Each time it is called back, the listener passes itself to
                            // preferences.b.
                            preferences.b(this);
                        }
                    };
                    // The listener is handed to preferences before the dialog runs.
                    preferences.a(selectionListener);
                    // Only when dialog.a() returns true is the new filter passed to preferences
                    // and kept as currentFilter; otherwise the previous filter stays.
                    if(dialog.a()) {
                        preferences.a(dialog.a_2());
                        currentFilter = dialog.a_2();
                    }
                }
            });
            // Runs only when the panel is built, so a refresh that does not rebuild leaves
            // currentFilter as the dialog last set it.
            currentFilter = preferences.a_8();
            JButton showAllButton = new JButton("Show All");
            showAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The cast is needed because a bare null would match several one-argument
                    // preferences.a overloads; currentFilter is left as it was, so the next dialog
                    // still opens with the last rules.
                    preferences.a((AtomExpression)null);
                }
            });

            markProOnly(filterButton);
            markProOnly(showAllButton);

            visibilityPanel.add(filterButton);
            visibilityPanel.add(showAllButton);
        }
        options.a("visibility_options", "Visibility", visibilityPanel, null, false);
    }

    /**
     * Sets necessary component properties to indicate that it is an
     * option that is only available to pro users.
     * @param component a JComponent.
     */
    private static void markProOnly(JComponent component) {
        // Enabled state follows the license alone, whatever state the caller set earlier.
        component.setEnabled(License.isProVersion());
        if (!License.isProVersion()) {
            if (component instanceof JButton) {
                JButton button = (JButton) component;
                // The endsWith test stops the suffix from being added twice when the same
                // component is marked again.
                if (!button.getText().endsWith(" (pro only)")) {
                    button.setText(button.getText() + " (pro only)");
                }
            } else if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                if (!label.getText().endsWith(" (pro only)")) {
                    label.setText(label.getText() + " (pro only)");
                }
            }
        } else {
            // On a pro license the suffix is cut off by its length; "Reset position (pro only)"
            // has 25 characters, and removing the 11-character suffix leaves "Reset position".
            if (component instanceof JButton) {
                JButton button = (JButton) component;
                String text = button.getText();
                if (text.endsWith(" (pro only)")) {
                    button.setText(text.substring(0, text.length() - " (pro only)".length()));
                }
            } else if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                String text = label.getText();
                if (text.endsWith(" (pro only)")) {
                    label.setText(text.substring(0, text.length() - " (pro only)".length()));
                }
            }
        }
    }

    /**
     * PickingCheckBox is a GCheckBox of which only one can be
     * selected at once.  If one becomes selected then all other
     * instances are de-selected.
     */
    public static class PickingCheckBox extends GCheckBox {

        /**
         * Each construction appends to this static list, including each rebuild of the position
         * and measurement panels; this class never removes entries.
         */
        private static List instances = new ArrayList();

        /**
         * Constructs the PickingCheckBox.
         *
         * @param title The text associated with the GCheckBox
         */
        public PickingCheckBox(String title) {
            super(title);
            instances.add(this);
            addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Only a selection triggers the sweep; a deselected box changes nothing else.
                    if (isSelected()) {
                        for (GCheckBox checkBox : (List<GCheckBox>) getInstances()) {
                            // Deselecting another box fires that box's own listeners, such as the
                            // preferences writers added in the build methods, but its sweep does
                            // not run because it is no longer selected.
                            if (checkBox != PickingCheckBox.this && checkBox.isSelected()) {
                                checkBox.setSelected(false);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Returns a list of all PickingCheckBoxes that have been
         * created.  Each check box de-selects all the others in
         * the list when it becomes selected.
         *
         * @return the List of PickingCheckBox objects
         */
        public static List getInstances() {
            // The static list itself is returned, so changes made by a caller affect which boxes
            // are cleared.
            return instances;
        }
    }
}
