/*
 * Holds the display settings of one annotation type in the sequence viewer, builds that type's
 * context menu, and draws a small preview of how the type is rendered. Each setting is an option
 * whose change listener copies the new value into the shared AnnotationType and then calls
 * refresh, which updates the annotation manager before the inherited refresh. Menu actions never
 * change the AnnotationType directly. They set the options, and the listeners write the value
 * back. The static TypeHost gives the superclass the type's key, name, colour and actions.
 * createPreviewPanel is static and paints a sample shape from the current type and viewer
 * settings.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.editing.EditingHistoryUtils;
import com.nordedex.utilities.ColorUtils;
import com.nordedex.utilities.TextUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

import unnamed.AnnotationShape;
import unnamed.AnnotationShapes;
import unnamed.RenderingUtils;

/**
 * Options bound to a single AnnotationType; enabledOption, host and manager come from the
 * superclass.
 */
public class AnnotationTypeOptions extends AbstractAnnotationTypeOptions {

    /**
     * The type object that every change listener below writes into, so other viewer code reading
     * it sees the changes.
     */
    public final AnnotationType annotationType;

    public final Options.IntegerOption colorOption;
    public final Options.BooleanOption isAboveOption;
    public final Options.BooleanOption showLabelsOption;
    public final Options.BooleanOption showNameOption;
    public final Options.BooleanOption showTypeOption;
    public final Options.StringOption qualifiersOption;
    /**
     * Supplied by the caller rather than created here; it is toggled only by the restriction-site
     * menu item.
     */
    private final Options.BooleanOption cutSiteOption;

    /**
     * Only read and written through isHidden and setHidden in this class.
     */
    private boolean hidden = false;

    /**
     * The host key includes c.getKeySuffix(), but the local key built below does not. So colour,
     * labels, name, type and qualifier keys omit the suffix, while isAboveOption is keyed with
     * host.getKey() and includes it; for a type "gene" and a suffix "_2", the keys would be
     * "isAbove_gene_2" but "color_gene".
     */
    public AnnotationTypeOptions(final OptionsContext c, SequenceViewer manager, AnnotationType annotationType, final Options.BooleanOption cutSiteOption) {
        super("", manager, new TypeHost(annotationType, manager, "_" + annotationType.name + c.getKeySuffix()));

        this.annotationType = annotationType;
        String key = "_" + this.annotationType.name;

        // Seed the inherited enabled option from the type's current visibility before the listener
        // is attached, so this initial set does not trigger it.
        enabledOption.setValue(annotationType.visible);
        enabledOption.setDescription(this.annotationType.getDescription());

        enabledOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                AnnotationTypeOptions.this.annotationType.visible = enabledOption.getValue();
                refresh();
                // When a type is switched off, its name is also removed from the viewer's type
                // selection and type grouping, so those collections do not keep an invisible type.
                if (!enabledOption.getValue()) {
                    AnnotationTypeOptions.this.manager.viewOptions.typeSelection.remove(AnnotationTypeOptions.this.annotationType.name);
                    AnnotationTypeOptions.this.manager.viewOptions.typeGrouping.remove(AnnotationTypeOptions.this.annotationType.name);
                }
            }
        });

        this.cutSiteOption = cutSiteOption;

        // The default is the type's default colour and the value is its current colour; the int
        // from getRGB includes alpha, but new Color(int) in the listener builds an opaque colour
        // from the low 24 bits only.
        colorOption = addIntegerOption("color" + key, "", annotationType.defaultColor.getRGB());
        colorOption.setRestorePreferenceApplies(false);
        colorOption.setValue(annotationType.color.getRGB());
        colorOption.setVisible(false);
        // After a colour change, refresh runs first and then every track from the annotation
        // manager is invalidated.
        colorOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                AnnotationTypeOptions.this.annotationType.setColor(new Color(colorOption.getValue()));
                refresh();
                for (AnnotationTrack track : AnnotationTypeOptions.this.manager.annotationManager.getAnnotationTracks()) {
                    track.invalidate();
                }
            }
        });

        // Uses the suffixed host key, unlike the sibling options, so placement can differ between
        // option contexts.
        isAboveOption = addBooleanOption("isAbove" + host.getKey(), "", annotationType.above);
        isAboveOption.setVisible(false);
        isAboveOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                AnnotationTypeOptions.this.annotationType.setAbove(isAboveOption.getValue());
                refresh();
            }
        });

        // The label, name, type and qualifier options all set the default preference location
        // flag; colour and placement do not.
        showLabelsOption = addBooleanOption("showLabels" + key, "", annotationType.showLabels);
        showLabelsOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showLabelsOption.setVisible(false);
        showLabelsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                AnnotationTypeOptions.this.annotationType.setShowLabels(showLabelsOption.getValue());
                refresh();
            }
        });

        showNameOption = addBooleanOption("showName" + key, "", annotationType.isShowingName());
        showNameOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showNameOption.setVisible(false);
        showNameOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                AnnotationTypeOptions.this.annotationType.setShowName(showNameOption.getValue());
                refresh();
            }
        });

        showTypeOption = addBooleanOption("showType" + key, "", annotationType.isShowingType());
        showTypeOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showTypeOption.setVisible(false);
        showTypeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                AnnotationTypeOptions.this.annotationType.setShowType(showTypeOption.getValue());
                refresh();
            }
        });

        // Stores the shown qualifiers as one string that is converted with
        // StringUtilities.stringToList; it starts empty and is not seeded from the type, so the
        // type's shown qualifiers are replaced only when this option changes.
        qualifiersOption = addStringOption("showQualifiers" + key, "", "");
        qualifiersOption.setAlwaysUsesDefaultPreferenceLocation(true);
        qualifiersOption.setVisible(false);
        qualifiersOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                AnnotationTypeOptions.this.annotationType.setShownQualifiers(StringUtilities.stringToList(qualifiersOption.getValue()));
                refresh();
            }
        });

    }

    public boolean isHidden() {
        return hidden;
    }

    protected void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Static host implementation so that it holds no reference to the enclosing options.
     */
    private final static class TypeHost implements AbstractAnnotationTypeOptions.AnnotationTypeOptionsHost {

        private final AnnotationType annotationType;
        private final SequenceViewer manager;

        /**
         * "_" + type name + context suffix, as composed in the outer constructor.
         */
        private final String key;

        private TypeHost(AnnotationType annotationType, SequenceViewer manager, String key) {
            this.annotationType = annotationType;
            this.manager = manager;
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getDisplayName() {
            return annotationType.displayName;
        }

        @Override
        public boolean isStandard() {
            return annotationType.standard;
        }

        /**
         * Has a side effect: the created action is also stored on the type, so each call replaces
         * the previously stored primary action.
         */
        @Override
        public GeneiousAction createPrimaryAction() {
            annotationType.primaryAction = manager.annotationActions.createAction(annotationType, true, null);
            return annotationType.primaryAction;
        }

        @Override
        public GeneiousAction createSecondaryAction() {
            annotationType.secondaryAction = manager.annotationActions.createAction(annotationType, false, null);
            return annotationType.secondaryAction;
        }

        @Override
        public Color getColor() {
            return annotationType.color;
        }

        /**
         * No subtitle is shown for annotation types.
         */
        @Override
        public String getSubtitle() {
            return null;
        }
    }

    /**
     * The annotation manager is updated first, so the manager reflects the changed type before the
     * inherited refresh runs.
     */
    @Override
    protected void refresh() {
        manager.annotationManager.update();
        super.refresh();
    }

    @Override
    protected String getTypeName() {
        return annotationType.name;
    }

    @Override
    public void addMenuItems(JMenu menu) {
        addMenuItems(menu, true);
    }

    /**
     * Menu order: Editing History items when relevant, then show-only, labels, the labels submenu,
     * position, cut site, a separator, colour/edit/delete, and the Editing History delete.
     * includePositionOption only suppresses the position item.
     */
    public void addMenuItems(JMenu menu, boolean includePositionOption) {
        // Colour choice goes through colorOption, so its listener applies the colour; a cancelled
        // chooser returns null and changes nothing.
        final GeneiousAction action3 = new GeneiousAction("Edit color...") {
            public void actionPerformed(ActionEvent e) {
                Color color = JColorChooser.showDialog(null, "Edit color", annotationType.color);
                if (color != null) {
                    colorOption.setValue(color.getRGB());
                }
            }
        };

        final GeneiousAction action2 = new GeneiousAction("Edit all " + annotationType.name + " annotations...", "Edit all annotations of this type in tracks currently visible") {
            public void actionPerformed(ActionEvent e) {
                manager.annotationEditor.editAllOfType(annotationType.name);
            }
        }.setProOnly(true);

        final GeneiousAction action4 = new GeneiousAction("Delete all " + annotationType.name + " annotations") {
            public void actionPerformed(ActionEvent e) {
                manager.annotationDeleter.deleteAllOfType(annotationType.name,false);
                manager.markModified();
            }
        }.setProOnly(true);

        final GeneiousAction deleteHistoryAction = new GeneiousAction("Delete all Editing History annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // deleteAllOfTypes returns false when the user cancels, and in that case the
                // viewer is not marked modified.
                if(!manager.annotationDeleter.deleteAllOfTypes(SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes(), false)) {
                    return;  //deletion cancelled
                }
                manager.markModified();
            }
        }.setProOnly(true);

        // Computed once when the menu is built, so the check state and the action behaviour both
        // reflect visibility at that moment.
        final Set<String> visibleAnnotations = manager.viewOptions.annotationVisibility.getVisibleTypes();
        // For example, visible types {"gene"} with this type "gene" gives true: the item is
        // checked and a click restores all types. {"gene", "CDS"} gives false, and a click shows
        // only "gene".
        final boolean showingOnly = visibleAnnotations.size() == 1 && visibleAnnotations.contains(annotationType.name);


        final GeneiousAction action = new GeneiousAction("Show only " + formatName(host.getDisplayName()) + " annotations") {
            public void actionPerformed(ActionEvent e) {
                if(showingOnly) {
                    manager.viewOptions.annotationVisibility.restoreAll(annotationType);
                } else {
                    manager.viewOptions.annotationVisibility.showOnly(annotationType);
                }
            }
        };

        // Only the label depends on the layout; the action toggles the same above flag in both
        // cases.
        final String pos = manager.viewOptions.layoutSettings.isOutsideLayout() ? "Show outside sequence" : "Show above sequence";
        final GeneiousAction action1 = new GeneiousAction(pos) {
            public void actionPerformed(ActionEvent e) {
                // While the complement is showing, the position toggle is refused with a message
                // and the option is left unchanged.
                if (manager.viewOptions.generalSettings.complementOption.getValue()) {
                    Dialogs.showMessageDialog("<html><b>Cannot set position while complement showing.</b><br><br>When showing the complement, annotations appear adjacent to their strand. You can't change annotation positions unless you turn 'Complement' off in the general settings.</html>");
                    return;
                }
                isAboveOption.setValue(!annotationType.isAbove());
            }
        };

        GeneiousAction cutSiteAction = null;
        // Compared by identity with the manager's "restriction site" type; for any other type
        // cutSiteAction stays null and its menu item is skipped further down.
        if(annotationType == manager.annotationManager.getAnnotationType("restriction site")) {
            cutSiteAction = new GeneiousAction("Show cut site location on label") {
                public void actionPerformed(ActionEvent e) {
                    cutSiteOption.setValue(!cutSiteOption.getValue());
                }
            };
        }

        final GeneiousAction action5 = new GeneiousAction("Show " + formatName(host.getDisplayName()) + " labels") {
            public void actionPerformed(ActionEvent e) {
                showLabelsOption.setValue(!annotationType.isShowingLabels());
            }
        };

        // action2 and action4 are already made pro-only where they are declared.
        action3.setProOnly(true);
        action4.setProOnly(true);

        // Membership is checked by type name against the Editing History group's type names; it
        // controls both the items at the top and the extra delete item at the end.
        boolean isEditingHistoryType = SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes().contains(annotationType.name);

        if(isEditingHistoryType) {
            GeneiousAction revertAction = new GeneiousAction("Revert all Editing History changes") {
                public void actionPerformed(ActionEvent e) {
                    EditingHistoryUtils.revertAll(manager, false);
                }
            };
            JMenuItem revert = new ProOnlyComponents.MenuItem(revertAction);
            revert.setToolTipText("Reverts all Editing History Deletion, Editing History Insertion and Editing History Replacement changes");
            menu.add(revert);
            // The checkbox starts from the option's value; the listener flips the option from its
            // own current value rather than reading the checkbox state.
            JCheckBoxMenuItem highlightEdits = new JCheckBoxMenuItem("Highlight Edited Regions", manager.viewOptions.editingSettings.highlightEditedRegionsOption.getValue());
            highlightEdits.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    manager.viewOptions.editingSettings.highlightEditedRegionsOption.setValue(!manager.viewOptions.editingSettings.highlightEditedRegionsOption.getValue());
                }
            });
            highlightEdits.setToolTipText("<html>Bolds insertions and replacements. Draws a red squiggle for deletions.<br>This setting applies whether or not the associated annotation is visible.</html>");
            menu.add(highlightEdits);
            menu.addSeparator();
        }

        JMenuItem showOnly = new ProOnlyComponents.CheckBoxMenuItem(action);
        showOnly.setSelected(showingOnly);
        menu.add(showOnly);
        JMenuItem showLabels = new ProOnlyComponents.CheckBoxMenuItem(action5);
        showLabels.setSelected(annotationType.isShowingLabels());
        menu.add(showLabels);

        menu.add(createLabelsMenu());
        
        // Placement is offered only when the viewer's positions are not fixed and the caller asked
        // for the item.
        if (!manager.isPositionFixed() && includePositionOption) {
            JMenuItem showLeft = new ProOnlyComponents.CheckBoxMenuItem(action1);
            showLeft.setSelected(annotationType.isAbove());
            menu.add(showLeft);
        }

        if(cutSiteAction != null) {
            ProOnlyComponents.CheckBoxMenuItem item = new ProOnlyComponents.CheckBoxMenuItem(cutSiteAction);
            item.setSelected(cutSiteOption.getValue());
            menu.add(item);
        }

        menu.addSeparator();

        menu.add(new ProOnlyComponents.MenuItem(action3));
        menu.add(new ProOnlyComponents.MenuItem(action2));
        menu.add(new ProOnlyComponents.MenuItem(action4));

        if(isEditingHistoryType) {
            menu.add(new ProOnlyComponents.MenuItem(deleteHistoryAction));
        }
    }

    /**
     * A submenu with Name and Type toggles plus one toggle per qualifier of the type; each check
     * state is taken when the submenu is built.
     */
    private JMenu createLabelsMenu() {
        JMenu items = new JMenu(formatName(host.getDisplayName()) + " labels");

        GeneiousAction showNameAction = new GeneiousAction("Name") {
            public void actionPerformed(ActionEvent e) {
                showNameOption.setValue(!annotationType.isShowingName());
            }
        };
        JMenuItem showName = new ProOnlyComponents.CheckBoxMenuItem(showNameAction);
        showName.setSelected(annotationType.isShowingName());
        items.add(showName);
        
        GeneiousAction showTypeAction = new GeneiousAction("Type") {
            public void actionPerformed(ActionEvent e) {
                showTypeOption.setValue(!annotationType.isShowingType());
            }
        };
        JMenuItem showType = new ProOnlyComponents.CheckBoxMenuItem(showTypeAction);
        showType.setSelected(annotationType.isShowingType());
        items.add(showType);

        for(final String qualifier : annotationType.getQualifiers()) {
            // Captured at build time, so a click removes the qualifier if it was showing then and
            // adds it otherwise. The list is parsed from qualifiersOption and written back, and
            // the option's listener then updates the type.
            final boolean showing = annotationType.isShowingQualifier(qualifier);

            GeneiousAction qualifierAction = new GeneiousAction("Property: " + qualifier) {
                public void actionPerformed(ActionEvent e) {
                    List<String> list = StringUtilities.stringToList(qualifiersOption.getValue());
                    if(showing) {
                        list.remove(qualifier);
                    } else {
                        list.add(qualifier);
                    }
                    qualifiersOption.setValue(StringUtilities.listToString(list));
                }
            };
            JMenuItem item = new ProOnlyComponents.CheckBoxMenuItem(qualifierAction);
            item.setSelected(showing);
            items.add(item);
        }
        return items;
    }

    /**
     * Creates the preview panel in the edit annotation dialog
     * @param manager the manager
     * @param type the annotation type to preview
     */
    public static JPanel createPreviewPanel(final SequenceViewer manager, final AnnotationType type) {
        // Layouts use the 200x75 preferred size returned here; setSize below only sets the initial
        // size.
        JPanel thisPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(200, 75);
            }

            @Override
            public void paintComponent(Graphics g) {

                Graphics2D g2 = (Graphics2D)g;
                RenderingUtils.setAntialiasing(g2, true);

                g2.setColor(Color.white);
                g2.fillRect(0,0,getWidth(), getHeight());

                // The shape is drawn across the width with 5 pixels of margin on each side,
                // centred vertically.
                int centreY = getHeight() / 2;
                int centreX = getWidth() / 2;
                AnnotationShape s = AnnotationShapes.forType(type.name);
                // Labels are drawn inside the shape only when the label-inside setting is on, the
                // shape supports inner labels, and labels are shown for this type.
                boolean showStrand = manager.viewOptions.annotationSettings.isLabelInside() && s.supportsInnerLabel()
                        && type.isShowingLabels();
                // A leader line is drawn when labels are shown and the text location setting uses
                // leader lines.
                boolean showCutSite = type.isShowingLabels()
                        && manager.viewOptions.annotationSettings.textLocationOption.getValue().hasLeaderLine();
                // The panel foreground is used as the shape colour; the type's own colour is not
                // applied here.
                Color c = getForeground();
                s.paint(new AnnotationShape.PaintContext(g2, 5, getWidth() - 5, centreY,
                    SequenceAnnotationInterval.Direction.leftToRight,
                    c,
                    false, false, showStrand, manager.renderingSettings.getRenderingMode(), 14,
                    type.isAbove(), false, manager.viewOptions.annotationSettings.getDrawingStyle()));

                // labels
                if(type.isShowingLabels()){
                    Font f = manager.renderingSettings.getLabelFont();
                    final int fontAscent = (int) manager.renderingSettings.getAscent(f);
                    g2.setFont(f);
                    if(showStrand){
                        // The baseline is placed one ascent below the centre so the text sits
                        // inside the shape from x=7.
                        int baseline = centreY + fontAscent;
                        g2.setColor(ColorUtils.labelColorFor(c));
                        g2.drawString("Preview", 7, baseline);
                    }
                    if(showCutSite){
                        // A 3-pixel white line is drawn first and then a 1-pixel darker line over
                        // it, so the leader line has a light outline.
                        g2.setStroke(new BasicStroke(3));
                        g2.setColor(Color.WHITE);
                        g2.drawLine(centreX, centreY,
                                centreX + 5, centreY - 15);
                        g2.setColor(c.darker());
                        g2.setStroke(new BasicStroke(1));
                        g2.drawLine(centreX, centreY,
                                centreX + 5, centreY - 15);
                        int textWidth = TextUtils.getStringWidth("Preview", f);
                        // For a height of 75 (centreY 37), a text width of 40 and an ascent of 10,
                        // y = 37 - 15 - 20 + 10 = 12.
                        g2.drawString("Preview", centreX - 10,
                                centreY - 15- textWidth/2 + fontAscent);
                    }
                }
            }
        };
        // Sets an initial square size of previewSize on each side.
        thisPanel.setSize(new Dimension(previewSize, previewSize));
        thisPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        return thisPanel;
    }


}
