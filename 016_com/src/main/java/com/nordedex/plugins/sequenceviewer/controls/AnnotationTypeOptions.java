/*
 * Builds one annotation type's row in the sequence viewer controls: a visibility checkbox, a
 * clickable preview of how the type is drawn, and two small navigation buttons. Each setting is
 * held in an Options entry. That entry's change listener copies the new value into the shared
 * AnnotationTypeState and then calls settingsChanged, which refreshes annotations through the
 * controller. The color, placement, label and qualifier options have no visible component. They
 * change only through the popup menu that the preview button opens. Menu actions therefore set an
 * option value rather than the state, so the listener keeps option and state in step.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationEditor;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

import unnamed.AnnotationRenderer;
import unnamed.FeatureTypeRegistry;
import unnamed.RenderUtils;

public class AnnotationTypeOptions extends AbstractSequenceViewerOptions {
    /**
     * Height in pixels of the preview and the little buttons: 22 on Windows and 20 elsewhere. The
     * preview's minimum width is twice this value.
     */
    static final int ANNOTATION_PREVIEW_PANEL_HEIGHT = SystemUtilities.isWindows() ? 22 : 20;

    //options
    public final Options.BooleanOption show;
    /**
     * Holds the preview built in the constructor so createPanel can place it between the checkbox
     * and the navigation buttons.
     */
    private Options.Option previewButton;
    /**
     * Supplied by the caller rather than created here. Only the menu for the restriction site type
     * toggles it.
     */
    private final Options.BooleanOption showCutPosition;
    public final Options.IntegerOption color;
    public final Options.BooleanOption isAbove;
    public final Options.BooleanOption showLabels;
    public final Options.BooleanOption showName;
    public final Options.BooleanOption showType;
    public final Options.StringOption qualifiersToShow;

    //data
    public final AnnotationManager.AnnotationTypeState type;

    /**
     * Keys are built from postFix, which is "_" plus the type name; for type "gene" the labels key
     * is "showLabels_gene". Only the show and isAbove keys also append the source's file suffix.
     * The color, label, name, type and qualifier keys are keyed by type alone and use the default
     * preference location.
     */
    public AnnotationTypeOptions(SequenceDescriptor source, final SequenceViewerController manager, final AnnotationManager.AnnotationTypeState annotationType, Options.BooleanOption showCutPosition) {
        super("", manager);

        this.type = annotationType;
        String postFix = "_" + type.typeName;
        String fullPostfix = postFix + source.getFileSuffix();
        // The checkbox text is the name cut to 30 characters, and the full nice name goes into the
        // description.
        this.show = addBooleanOption("show" + fullPostfix, getLimitedLengthNiceName(this.type), this.type.defaultVisible);
        show.setDescription(this.type.niceName);
        show.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // The state is updated before settingsChanged so the refresh sees the new
                // visibility. Only when the type is hidden are the annotatePredict and restriction
                // controls told about it.
                type.visible = show.getValue();
                settingsChanged();
                if (!show.getValue()) {
                    manager.controls.annotatePredict.annotationTypeHidden(type.typeName);
                    manager.controls.restriction.annotationTypeHidden(type.typeName);
                }
            }
        });
        // Built in its non-demo form, so it is a button that opens this type's options menu.
        previewButton = addCustomComponent(createAnnotationTypePreviewPanel(false));

        this.showCutPosition = showCutPosition;

        // The color is stored as the packed RGB int from getRGB, and the listener rebuilds a Color
        // from that int. It is hidden because EditColorAction is what sets it.
        this.color = addIntegerOption("color" + postFix, "", this.type.defaultColor.getRGB());
        color.setAlwaysUsesDefaultPreferenceLocation(true);
        color.setVisible(false);
        color.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                type.setColor(new Color(color.getValue()));
                settingsChanged();
            }
        });

        this.isAbove = addBooleanOption("isAbove" + fullPostfix, "", this.type.showAboveSequenceSetting);
        isAbove.setVisible(false);
        isAbove.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                type.setShowAboveSequence(isAbove.getValue());
                settingsChanged();
            }
        });

        this.showLabels = addBooleanOption("showLabels" + postFix,"", this.type.showLabels);
        showLabels.setAlwaysUsesDefaultPreferenceLocation(true);
        showLabels.setVisible(false);
        showLabels.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                type.setLabelsVisible(showLabels.getValue());
                settingsChanged();
            }
        });

        // Despite its key, this option drives the state's enabled flag. The "Name" item in the
        // labels submenu toggles it.
        showName = addBooleanOption("showName" + postFix, "", type.getEnabled());
        showName.setAlwaysUsesDefaultPreferenceLocation(true);
        showName.setVisible(false);
        showName.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                type.setEnabled(showName.getValue());
                settingsChanged();
            }
        });
        // This option drives the state's locked flag, and the "Type" item in the labels submenu
        // toggles it.
        showType = addBooleanOption("showType" + postFix, "", type.getLocked());
        showType.setAlwaysUsesDefaultPreferenceLocation(true);
        showType.setVisible(false);
        showType.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                type.setLocked(showType.getValue());
                settingsChanged();
            }
        });

        // Holds the qualifier names as one string in AnnotationEditor's list encoding, with an
        // empty default. The listener decodes it into the state's qualifier names.
        qualifiersToShow = addStringOption("showQualifiers" + postFix, "", "");
        qualifiersToShow.setAlwaysUsesDefaultPreferenceLocation(true);
        qualifiersToShow.setVisible(false);
        qualifiersToShow.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                type.setQualifierNames(AnnotationEditor.decodeTypeList(qualifiersToShow.getValue()));
                settingsChanged();
            }
        });
    }

    @Override
    protected void settingsChanged() {
        // The superclass handling runs first, then annotations are refreshed so the viewer redraws
        // with the updated state.
        super.settingsChanged();
        manager.annotationManager.refreshAnnotations();
    }

    /**
     * A 35-character name becomes its first 30 characters plus an ellipsis, 31 characters in all.
     * Names of 30 characters or fewer come back unchanged.
     */
    static String getLimitedLengthNiceName(AnnotationManager.AnnotationTypeState state) {
        String name = state.niceName;
        if (name.length() > 30) {
            name = name.substring(0, 30) + "\u2026";
        }
        return name;
    }

    /**
     * Lays out one GridBag row. The checkbox gets no extra width, the preview takes all spare
     * width through weightx 1.0, and the navigation box ends the row with REMAINDER.
     */
    protected JPanel createPanel() {
        JPanel annotationTypeOptionsPanel = new JPanel(new GridBagLayout());
        annotationTypeOptionsPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = 1;
        c.weightx = 0;
        annotationTypeOptionsPanel.add(show.getComponent(), c);
        c.weightx = 1.0;
        c.gridwidth = 1;
        annotationTypeOptionsPanel.add(previewButton.getComponent(), c);
        c.weightx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        annotationTypeOptionsPanel.add(createAnnotationNavigationPanel(), c);
        return annotationTypeOptionsPanel;
    }

    private JComponent createAnnotationNavigationPanel() {
        // Each call asks the layout for new primary and secondary actions and stores them on the
        // shared state, replacing any set by an earlier panel.
        type.primaryAction = this.manager.annotationLayout.createPrimaryAction(type);
        type.secondaryAction = this.manager.annotationLayout.createSecondaryAction(type);

        Box highlightButtons = Box.createHorizontalBox();
        highlightButtons.add(Box.createHorizontalStrut(2));
        highlightButtons.add(createLittleButton(type.primaryAction));
        highlightButtons.add(createLittleButton(type.secondaryAction));
        highlightButtons.add(Box.createHorizontalStrut(2));
        return highlightButtons;
    }

    /**
     * Shows the action as a toolbar button 16 pixels wide and one preview height tall. Its fill
     * and border appear only while the mouse is over an enabled button.
     */
    private static JComponent createLittleButton(final GeneiousAction action) {
        final AbstractButton button = action.asToolbarButton();
        button.setPreferredSize(new Dimension(16, ANNOTATION_PREVIEW_PANEL_HEIGHT));
        button.setMaximumSize(new Dimension(16, ANNOTATION_PREVIEW_PANEL_HEIGHT));

        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    button.setContentAreaFilled(true);
                    button.setBorderPainted(true);
                }
            }

            public void mouseExited(MouseEvent e) {
                button.setContentAreaFilled(false);
                button.setBorderPainted(false);
            }
        });
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        return button;
    }

    public JComponent createAnnotationTypePreviewPanel(final boolean demo) {
        final JComponent comp;

        if (demo) {
            comp = new JPanel() {
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    paintAnnotationPreview(g, type, this, true);
                }
            };
        } else {
            comp = new JButton() {
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    paintAnnotationPreview(g, type, this, false);
                }
            };
            AbstractAction action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // with Ctrl held, use the current color directly instead of opening the menu
                    if ((e.getModifiers() & InputEvent.CTRL_DOWN_MASK) != 0) {
                        // The Ctrl branch passes the current color to manager.addColor and shows
                        // no menu.
                        manager.addColor(type.color);
                        return;
                    }

                    // The JMenu exists only to build a populated popup, which is shown just below
                    // the button's left edge.
                    JMenu menu = new JMenu();
                    JPopupMenu popupMenu = menu.getPopupMenu();
                    addAnnotationTypeOptionsToMenu(menu);

                    popupMenu.show(comp, 0, comp.getHeight());
                }
            };
            JButton button = (JButton) comp;
            button.setAction(action);
            final JButton b = (JButton) comp;
            // Uses the same hover behaviour as createLittleButton: flat at rest and outlined only
            // while hovered and enabled.
            b.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    if (b.isEnabled()) {
                        b.setContentAreaFilled(true);
                        b.setBorderPainted(true);
                    }
                }

                public void mouseExited(MouseEvent e) {
                    b.setContentAreaFilled(false);
                    b.setBorderPainted(false);
                }
            });
            b.setContentAreaFilled(false);
            b.setBorderPainted(false);
            b.setMargin(new Insets(9, 0, 7, 0));
        }
        // On platforms other than Windows the minimum size is 40×20 and the preferred size 90×20.
        comp.setMinimumSize(new Dimension(ANNOTATION_PREVIEW_PANEL_HEIGHT * 2, ANNOTATION_PREVIEW_PANEL_HEIGHT));
        comp.setPreferredSize(new Dimension(90, ANNOTATION_PREVIEW_PANEL_HEIGHT));
        // Enabling or disabling the wrapper Box also reaches the inner component. That matters
        // because the painter draws in light gray when the component is disabled.
        Box preview = new Box(BoxLayout.X_AXIS) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                comp.setEnabled(enabled);
            }
        };
        // Leading glue pushes the preview to the right edge when the Box gets extra width.
        preview.add(Box.createGlue());
        preview.add(Box.createHorizontalStrut(2));
        preview.add(comp);
        preview.add(Box.createHorizontalStrut(2));
        // The preferred size is pinned to the minimum, so the Box doesn't ask for the inner
        // component's 90-pixel preferred width.
        preview.setPreferredSize(preview.getMinimumSize());
        return preview;
    }

    /**
     * Draws one annotation shape across the component at half its height. The demo form uses the
     * default style with no direction. Otherwise it uses the type's own style pointing left to
     * right.
     */
    private void paintAnnotationPreview(Graphics g, final AnnotationManager.AnnotationTypeState annotation, JComponent panel, boolean demo) {
        Graphics2D g2 = (Graphics2D) g;
        RenderUtils.setAntialiased(g2, true);
        AnnotationRenderer renderer = FeatureTypeRegistry.styleFor(annotation.typeName);
        if (demo) {
            renderer = FeatureTypeRegistry.defaultStyle;
        }
        boolean showText = false;
        Color col = annotation.color;

        if (!panel.isEnabled()) {
            col = Color.LIGHT_GRAY;
        }

        int paddingRight = 5;
        // The dropdown arrow is drawn only on an enabled non-demo button. It reserves 20 pixels on
        // the right; without it, 5 are reserved.
        if (!demo && panel.isEnabled()) {
            Icon dropdownArrow = StandardIcons.popupOverlay.getIcons().getIcon24();
            paddingRight = 20;
            dropdownArrow.paintIcon(panel, g, panel.getWidth() - paddingRight - 10, panel.getHeight() / 2 - 21);
        }

        int paddingLeft = 8;
        int maxWidth = panel.getWidth() - paddingRight;
        // With width 12 and padding 5, maxWidth is 7, which is not above the left padding of 8, so
        // nothing is drawn.
        if (maxWidth <= paddingLeft) {
            return;
        }

        AnnotationRenderer.RenderContext r = new AnnotationRenderer.RenderContext(
                g,
                paddingLeft,
                maxWidth,
                panel.getHeight() / 2,
                demo ? SequenceAnnotationInterval.Direction.none : SequenceAnnotationInterval.Direction.leftToRight,
                col,
                false,
                false,
                showText, 10, 14, annotation.getShowAboveSequence(), false
        );
        renderer.drawAnnotation(r);
    }

    /**
     * Adds items in this order: show only, show labels, the label submenu, above/outside (not for
     * pair alignments), cut position (restriction site only), a separator, then the pro-only edit
     * color and delete items.
     */
    public void addAnnotationTypeOptionsToMenu(JMenu menu) {
        GeneiousAction editColorAction = new EditColorAction(this, "Edit color");

        GeneiousAction deleteAnnotationsAction = new GeneiousAction("Delete all " + type.typeName + " annotations") {
            public void actionPerformed(ActionEvent e) {
                manager.editingModel.removeAnnotationsOfType(type.typeName);
                manager.requestFocus();
            }
        };

        // isOnly is fixed when the menu is built. If this type is the only one showing, the
        // checked item restores the saved type set; otherwise it shows only this type.
        final Set<String> showing = manager.controls.annotations.getShowingAnnotationTypes();
        final boolean isOnly = showing.size() == 1 && showing.contains(type.typeName);
        GeneiousAction showOnlyAction = new GeneiousAction("Show only " + getLimitedLengthNiceName(type) + " annotations") {
            public void actionPerformed(ActionEvent e) {
                if (isOnly) {
                    manager.controls.annotations.restoreSavedAnnotationTypes(type);
                } else {
                    manager.controls.annotations.showOnly(type);
                }
            }
        };

        // In a circular layout the same toggle is worded as inside/outside instead of above.
        String aboveTitle = manager.controls.layout.isShowCircular() ? "Show outside sequence" : "Show above sequence";
        GeneiousAction showAboveSequenceOrNot = new GeneiousAction(aboveTitle) {
            public void actionPerformed(ActionEvent e) {
                // Toggles through the isAbove option so its listener updates the state and
                // refreshes.
                isAbove.setValue(!type.getShowAboveSequence());
            }
        };

        GeneiousAction showCutPosition = null;
        // This is an identity check against the state object the annotation manager holds for
        // "restriction site".
        if (type == manager.annotationManager.getAnnotationType("restriction site")) {
            showCutPosition = new GeneiousAction("Show cut site location on label") {
                public void actionPerformed(ActionEvent event) {
                    // The qualified name is needed because the local variable showCutPosition
                    // hides the field.
                    AnnotationTypeOptions.this.showCutPosition.setValue(!AnnotationTypeOptions.this.showCutPosition.getValue());
                }
            };
        }

        GeneiousAction showLabels = new GeneiousAction("Show " + getLimitedLengthNiceName(type) + " labels") {
            public void actionPerformed(ActionEvent event) {
                AnnotationTypeOptions.this.showLabels.setValue(!type.getLabelsVisible());
            }
        };

        editColorAction.setProOnly(true);
        deleteAnnotationsAction.setProOnly(true);

        JMenuItem showOnly = new ProOnlyComponents.CheckBoxMenuItem(showOnlyAction);
        showOnly.setSelected(isOnly);
        menu.add(showOnly);
        JMenuItem showLabelsMenu = new ProOnlyComponents.CheckBoxMenuItem(showLabels);
        showLabelsMenu.setSelected(this.type.getLabelsVisible());
        menu.add(showLabelsMenu);
        menu.add(createLabelOptions());
        if (!this.manager.isPairAlignment()) {
            JMenuItem showAboveSequenceMenu = new ProOnlyComponents.CheckBoxMenuItem(showAboveSequenceOrNot);
            showAboveSequenceMenu.setSelected(type.getShowAboveSequence());
            menu.add(showAboveSequenceMenu);
        }
        {
            if (showCutPosition != null) {
                ProOnlyComponents.CheckBoxMenuItem showCutPositionCB = new ProOnlyComponents.CheckBoxMenuItem(showCutPosition);
                showCutPositionCB.setSelected(this.showCutPosition.getValue());
                menu.add(showCutPositionCB);
            }
        }
        menu.addSeparator();
        menu.add(new ProOnlyComponents.MenuItem(editColorAction));
        menu.add(new ProOnlyComponents.MenuItem(deleteAnnotationsAction));
    }

    /**
     * Builds a submenu with checkbox items for Name, Type and each qualifier the type has. Each
     * item toggles a hidden option, so the option's listener updates the state.
     */
    private JMenu createLabelOptions() {
        JMenu menu = new JMenu(getLimitedLengthNiceName(type) + " labels");
        GeneiousAction nameLabel = new GeneiousAction("Name") {
            public void actionPerformed(ActionEvent e) {
                showName.setValue(!type.getEnabled());
            }
        };
        JMenuItem name = new ProOnlyComponents.CheckBoxMenuItem(nameLabel);
        name.setSelected(type.getEnabled());
        menu.add(name);

        GeneiousAction typeLabel = new GeneiousAction("Type") {
            public void actionPerformed(ActionEvent e) {
                showType.setValue(!type.getLocked());
            }
        };
        // This local named type hides the field, so the field is reached as this.type below.
        JMenuItem type = new ProOnlyComponents.CheckBoxMenuItem(typeLabel);
        type.setSelected(this.type.getLocked());
        menu.add(type);

        for (final String qualifier : this.type.getAllQualifiers()) {
            // Captured when the menu is built. The action adds or removes the qualifier based on
            // this value, not on the state at click time.
            final boolean showing = this.type.containsQualifierName(qualifier);
            GeneiousAction a = new GeneiousAction("Property: " + qualifier) {
                public void actionPerformed(ActionEvent e) {
                    // The current option value is decoded, changed, then re-encoded and set again.
                    // Setting it triggers the listener that stores the new names in the state.
                    List<String> currentQualifiers = AnnotationEditor.decodeTypeList(qualifiersToShow.getValue());
                    if (showing) {
                        currentQualifiers.remove(qualifier);
                    } else {
                        currentQualifiers.add(qualifier);
                    }
                    qualifiersToShow.setValue(AnnotationEditor.encodeTypeList(currentQualifiers));
                }
            };
            JMenuItem qualifierMenu = new ProOnlyComponents.CheckBoxMenuItem(a);
            qualifierMenu.setSelected(showing);
            menu.add(qualifierMenu);
        }
        return menu;
    }

    /**
     * Appends the suffix to the checkbox label. Clearing the preferred size lets Swing recompute
     * the width for the longer text.
     */
    public void setCheckboxSuffix(String suffix) {
        ((JCheckBox) show.getComponent()).setText(show.getLabel() + suffix);
        ((JCheckBox) show.getComponent()).setPreferredSize(null);
    }
}
