/*
 * Holds the per-annotation-type display settings of the sequence viewer as preference-backed
 * options and builds the context menu that edits them. Each option's change listener copies its
 * value onto the shared AnnotationType and then calls onOptionsChanged, which refreshes the
 * manager's annotations. The label, position, colour and property menu entries set these options
 * rather than the type itself, so those changes go through the same listener path. Visibility
 * works differently: its listener submits a SetAnnotationTypeVisible change through the manager's
 * editing layer, and it can veto a hide while filtering is enabled. Check marks and the show-only
 * toggle are read once, when the menu is built.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.GeneAnnotationLinker;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;
import com.nordedex.plugins.sequenceviewer.editing.EditingHistoryReverter;
import com.nordedex.plugins.sequenceviewer.SetAnnotationTypeVisible;
import com.nordedex.utilities.ColorUtilities;
import com.nordedex.utilities.TextMetrics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class AnnotationTypeOptions extends AbstractAnnotationTypeOptions {

    public final IntegerOption colorOption;
    public final BooleanOption isAboveOption;
    public final BooleanOption showLabelsOption;
    public final BooleanOption showNameOption, showTypeOption;
    public final StringOption qualifiersOption;
    private final BooleanOption showCutPositionsOption;

    /**
     * Set by forceNextChange() and cleared only when the visibility listener vetoes a hide while
     * filtering is enabled; in any other case it stays set.
     */
    private boolean forceNextChange = false;
    public final AnnotationType annotationType;

    /**
     * Gene linking applies only when all three hold: the linker is enabled, it supports this
     * type's name, and the manager's annotations have gene linking turned on.
     */
    private static boolean isGeneSupported(AnnotationType annotationType, SequenceViewerManager manager) {
        if(!GeneAnnotationLinker.isEnabled()) return false;
        if(GeneAnnotationLinker.isSupportedType(annotationType.name) && manager.annotations.isGeneLinkingEnabled()) return true;
        return false;
    }

    /**
     * Gives gene-linked and plain uses of the same type different preference keys.
     */
    private static String getGeneSuffix(AnnotationType annotationType, SequenceViewerManager manager) {
        if(isGeneSupported(annotationType, manager)) return "_with_genes";
        return "";
    }

    /**
     * Returns a Boolean so that null can mean no override, which makes the descriptor fall back to
     * the type's defaultVisible; gene-linked types default to visible unless descriptor.genome is
     * set.
     */
    private static Boolean getGeneDefault(SequenceViewerDescriptor descriptor, AnnotationType annotationType, SequenceViewerManager manager) {
        if(isGeneSupported(annotationType, manager)) {
            return !descriptor.genome;

        }
        return null;
    }

    /**
     *
     * @param descriptor the descriptor for this sequence viewer type.  Used to determine setting names for preferences.
     * @param manager the manager that controls the instance of the sequence viewer
     * @param annotationType the type to display the options for
     * @param showCutPositionsOption the option that controls whether the cut site locations should be shown in the label
     */
    public AnnotationTypeOptions(SequenceViewerDescriptor descriptor, final SequenceViewerManager manager,
                                 final AnnotationType annotationType, BooleanOption showCutPositionsOption) {
        // The descriptor key joins "_", the type's keyName, the viewer type name and the gene
        // suffix; for keyName "x", type name "Y" and gene linking on, it is "_xY_with_genes".
        super("", manager, new DefaultAnnotationTypeDescriptor(annotationType, manager, "_" + annotationType.keyName + descriptor.getTypeName() + getGeneSuffix(annotationType, manager), getGeneDefault(descriptor, annotationType, manager)));
        this.annotationType = annotationType;

        // Starts from the type's current visibility rather than the stored default, and labels the
        // checkbox with the type's display name.
        this.visibleOption.setValue(annotationType.visible);
        this.visibleOption.setDescription(annotationType.getNiceName());
        this.visibleOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(manager.controls.isFilterEnabled() && !visibleOption.getValue() && (manager.treeSelection.contains(annotationType.name) || forceNextChange)) {
                    //While filtering is enabled, a type selected in the tree (or one marked by forceNextChange()) is switched back on
                    visibleOption.setValue(true);
                    // Clearing the flag here means forceNextChange() covers a single vetoed hide.
                    forceNextChange = false;
                    return;
                }
                // Every change that is not vetoed, whether show or hide, is applied as a
                // SetAnnotationTypeVisible change through manager.editing, carrying the filter's
                // skip-refresh flag.
                manager.editing.applyChange(new SetAnnotationTypeVisible(annotationType.name, visibleOption.getValue(), manager.controls.annotationFilter.shouldSkipRefresh()));
            }
        });

        this.showCutPositionsOption = showCutPositionsOption;


        String preferenceSuffix = "_" + annotationType.keyName;

        //color
        colorOption = addIntegerOption("color" + preferenceSuffix, "", annotationType.defaultColor.getRGB());
        // The option's default is the type's default colour, but it is then set to the colour the
        // type already carries, so it starts from the current colour.
        colorOption.setRestorePreferenceApplies(false);
        colorOption.setValue(annotationType.color.getRGB());
        colorOption.setVisible(false);
        colorOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The colour is held as an RGB int; besides the general refresh in
                // onOptionsChanged, every annotation track is refreshed so it repaints in the new
                // colour.
                annotationType.setColor(new Color(colorOption.getValue()));
                onOptionsChanged();
                for (SequenceViewerAnnotationTrack track : manager.annotations.getTracks()) {
                    track.refresh();
                }
            }
        });
                
        // Unlike the other options, this key uses the descriptor key, so the above/outside
        // position is stored per viewer type and gene-linking state, not just per annotation type.
        isAboveOption = addBooleanOption("isAbove" + typeInfo.getKey(), "", annotationType.pinned);
        isAboveOption.setVisible(false);
        isAboveOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The position menu item reads and inverts the type's locked flag.
                annotationType.setLocked(isAboveOption.getValue());
                onOptionsChanged();
            }
        });

        showLabelsOption = addBooleanOption("showLabels" + preferenceSuffix, "", annotationType.initiallyEnabled);
        showLabelsOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showLabelsOption.setVisible(false);
        showLabelsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setEnabled(showLabelsOption.getValue());
                onOptionsChanged();
            }
        });

        //show name
        showNameOption = addBooleanOption("showName" + preferenceSuffix, "", annotationType.getActive());
        showNameOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showNameOption.setVisible(false);
        showNameOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Name labels map onto the type's active flag, which the Name entry of the labels
                // submenu reads and inverts.
                annotationType.setActive(showNameOption.getValue());
                onOptionsChanged();
            }
        });

        //show type
        showTypeOption = addBooleanOption("showType" + preferenceSuffix, "", annotationType.getSelectable());
        showTypeOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showTypeOption.setVisible(false);
        showTypeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Type labels map onto the selectable flag, which the Type entry of the labels
                // submenu reads and inverts.
                annotationType.setSelectable(showTypeOption.getValue());
                onOptionsChanged();
            }
        });

        // Keeps the chosen property names as one string that StringUtilities converts to and from
        // a list; the listener replaces the type's aliases with that list, and hasAlias checks it
        // when the labels submenu is built.
        qualifiersOption = addStringOption("showQualifiers" + preferenceSuffix, "", "");
        qualifiersOption.setAlwaysUsesDefaultPreferenceLocation(true);
        qualifiersOption.setVisible(false);
        qualifiersOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setAliases(StringUtilities.stringToList(qualifiersOption.getValue()));
                onOptionsChanged();
            }
        });
    }

    private boolean autoEnabled = false;

    public boolean isAutoEnabled() {
        return autoEnabled;
    }

    protected void setAutoEnabled(boolean autoEnabled) {
        this.autoEnabled = autoEnabled;
    }

    /**
     * Adapts an AnnotationType to the TypeInfo the superclass uses: the key is the precomputed
     * preference key, and getName2 returns the type's bracketType.
     */
    private static final class DefaultAnnotationTypeDescriptor implements TypeInfo {

        private final AnnotationType annotationType;
        private final SequenceViewerManager manager;
        private final String label;
        private final Boolean defaultValue;

        private DefaultAnnotationTypeDescriptor(AnnotationType annotationType, SequenceViewerManager manager, String label, Boolean defaultValue) {
            this.annotationType = annotationType;
            this.manager = manager;
            this.label = label;
            this.defaultValue = defaultValue;
        }

        @Override
        public String getKey() {
            return label;
        }

        @Override
        public String getName2() {
            return annotationType.bracketType;
        }

        @Override
        public boolean isVisibleByDefault() {
            // A non-null gene default overrides the type's own defaultVisible.
            return defaultValue != null ? defaultValue.booleanValue() : annotationType.defaultVisible;
        }

        @Override
        public GeneiousAction getPrimaryAction() {
            // Each call builds a new action from the annotation layout with flag true and stores
            // it in the type's secondaryAction field before returning it; getSecondaryAction does
            // the same with false and primaryAction.
            annotationType.secondaryAction = manager.annotationLayout.createAction(annotationType, true, null);
            return annotationType.secondaryAction;
        }

        @Override
        public GeneiousAction getSecondaryAction() {
            annotationType.primaryAction = manager.annotationLayout.createAction(annotationType, false, null);
            return annotationType.primaryAction;
        }

        @Override
        public Color getColor() {
            return annotationType.color;
        }

        @Override
        public String getDescription() {
            return null;
        }
    }

    /**
     * Makes the next attempt to hide this type while filtering is enabled be switched back on
     */
    public void forceNextChange() {
        this.forceNextChange = true;
    }

    /**
     * Called when any of these options are changed
     */
    @Override
    protected void onOptionsChanged() {
        // The annotations are refreshed before the superclass does its own change handling.
        manager.annotations.refresh();
        super.onOptionsChanged();
    }

    @Override
    protected String getTypeKey() {
        return annotationType.name;
    }

    @Override
    public void populateMenu(JMenu menu) {
        // The single-argument form always includes the position toggle.
        populateMenu(menu, true);
    }
    
    public void populateMenu(JMenu menu, boolean allowPosition) {
        GeneiousAction changeColor = new GeneiousAction("Edit color...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The colour dialog is opened through the background runner's runLater, not
                // directly inside the action call.
                manager.backgroundRunner.runLater(new Runnable() {
                    @Override
                    public void run() {
                        showEditColorDialog();
                    }
                });
            }

            private void showEditColorDialog() {
                JPanel preview = AnnotationTypeOptions.createPreviewPanel(manager, annotationType);
                // A cancelled dialog (null) leaves the colour unchanged; otherwise the option's
                // listener applies the colour and refreshes the tracks.
                Color color = GuiUtilities.getUserSelectedColor(annotationType.color, preview, "Annotation Color for " + annotationType.name);
                if (color != null) {
                    colorOption.setValue(color.getRGB());
                }
            }
        };


        GeneiousAction editAll = new GeneiousAction("Edit all " + annotationType.name + " annotations...", "Edit all annotations of this type in tracks currently visible") {
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.annotationEditor.editAll(annotationType.name);
            }
        }.setProOnly(true);
        // For read-only annotation types the item is still added, but disabled.
        editAll.setEnabled(!SequenceAnnotation.isReadOnlyAnnotationType(annotationType.name));

        GeneiousAction deleteAll = new GeneiousAction("Delete all " + annotationType.name + " annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.editing.deleteAnnotationType(annotationType.name, false);
                manager.focusCanvas();
            }
        }.setProOnly(true);

        GeneiousAction deleteAllAnnotationsOfTypeAction = new GeneiousAction("Delete all Editing History annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Canvas focus is restored only when the deletion reports success.
                if (!manager.editing.deleteAnnotationTypes(SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes(), false)) {
                    return;
                }
                manager.focusCanvas();
            }
        }.setProOnly(true);
        
        Set<String> types = manager.controls.annotationFilter.getVisibleTypes();

        
        // Worked out when the menu is built: true only if the filter shows exactly this one type,
        // for example {"CDS"} for CDS, in which case the show-only item calls unshow instead.
        final boolean isShowingOnlyThis = types.size() == 1 && types.contains(annotationType.name);
        GeneiousAction showOnly = new GeneiousAction("Show only " + truncateLabel(typeInfo.getName2()) + " annotations" ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isShowingOnlyThis) {
                    manager.controls.annotationFilter.unshow(AnnotationTypeOptions.this.annotationType);
                } else {
                   manager.controls.annotationFilter.showOnly(AnnotationTypeOptions.this.annotationType);
                }
            }
        };

        // The item's wording follows the display option: outside-sequence mode gives "Show outside
        // sequence".
        String text = manager.controls.displayOptions.isOutsideSequence() ? "Show outside sequence" : "Show above sequence";
        GeneiousAction toggleInside = new GeneiousAction(text) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // While the complement is shown, the position cannot change; the user is told why
                // and nothing is set.
                if(manager.controls.complementOptions.complementOption.getValue()) {
                    Dialogs.showMessageDialog("<html><b>Cannot set position while complement showing.</b><br><br>When showing the complement, annotations appear adjacent to their strand. You can't change annotation positions unless you turn 'Complement' off in the general settings.</html>");
                    return;
                }
                // Inverts the current locked state through the option, so that the listener
                // updates the type and refreshes.
                isAboveOption.setValue(!annotationType.getLocked());
            }
        };

        GeneiousAction toggleCutSitePosition = null;
        // Compares by identity with the manager's registered restriction-site types, so only those
        // two types get the cut-site toggle.
        if(annotationType == manager.annotations.getAnnotationType("restriction site") ||
           annotationType == manager.annotations.getAnnotationType("potential restriction site")) {
            toggleCutSitePosition = new GeneiousAction("Show cut site location on label") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showCutPositionsOption.setValue(!showCutPositionsOption.getValue());
                }
            };
        }

        GeneiousAction toggleLabels = new GeneiousAction("Show " + truncateLabel(typeInfo.getName2()) + " labels") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Inverts the type's current enabled flag through the option.
                showLabelsOption.setValue(!annotationType.getEnabled());
            }
        };

        changeColor.setProOnly(true);
        deleteAll.setProOnly(true);
        // Editing History types get revert and highlight items at the top of the menu and an extra
        // delete-all-history item at the end.
        final boolean isEditingHistory = SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes().contains(annotationType.name);
        if (isEditingHistory) {
            GeneiousAction revertChanges = new GeneiousAction("Revert all Editing History changes") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    EditingHistoryReverter.revert(manager, false);
                }
            };
            JMenuItem item = new ProOnlyComponents.MenuItem(revertChanges);
            item.setToolTipText("Reverts all Editing History Deletion, Editing History Insertion and Editing History Replacement changes");
            menu.add(item);
            
            // The check item mirrors and inverts the global edit-highlighting option, which
            // applies whether or not this type is visible.
            JCheckBoxMenuItem highlightEdits = new JCheckBoxMenuItem("Highlight Edited Regions", manager.controls.editHighlighting.highlightOption.getValue());
            highlightEdits.setToolTipText("<html>Bolds insertions and replacements. " +
                    "Draws a red squiggle for deletions.<br>" +
                    "This setting applies whether or not the associated annotation is visible.</html>");
            highlightEdits.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    manager.controls.editHighlighting.highlightOption.setValue(
                            !manager.controls.editHighlighting.highlightOption.getValue());
                }
            });
            menu.add(highlightEdits);
            menu.addSeparator();
        }

        final JCheckBoxMenuItem showSelectedMenuItem = new ProOnlyComponents.CheckBoxMenuItem(showOnly);
        showSelectedMenuItem.setSelected(isShowingOnlyThis);
        menu.add(showSelectedMenuItem);

        final JCheckBoxMenuItem item = new ProOnlyComponents.CheckBoxMenuItem(toggleLabels);
        item.setSelected(annotationType.getEnabled());
        menu.add(item);

        menu.add(createLabelsMenu());

        // The position toggle is left out for pairwise alignments and when the caller passes
        // allowPosition false.
        if(!manager.isPairwiseAlignment() && allowPosition) {
            final JCheckBoxMenuItem item3 = new ProOnlyComponents.CheckBoxMenuItem(toggleInside);
            item3.setSelected(annotationType.getLocked());
            menu.add(item3);
        }

        if (toggleCutSitePosition != null) {
            ProOnlyComponents.CheckBoxMenuItem cutSiteOptionMenuItem = new ProOnlyComponents.CheckBoxMenuItem(toggleCutSitePosition);
            cutSiteOptionMenuItem.setSelected(showCutPositionsOption.getValue());
            menu.add(cutSiteOptionMenuItem);
        }

        menu.addSeparator();

        menu.add(new ProOnlyComponents.MenuItem(changeColor));
        menu.add(new ProOnlyComponents.MenuItem(editAll));
        menu.add(new ProOnlyComponents.MenuItem(deleteAll));
        if(isEditingHistory) {
            menu.add(new ProOnlyComponents.MenuItem(deleteAllAnnotationsOfTypeAction));
        }
    }

    private JMenu createLabelsMenu() {
        JMenu labelsMenu = new JMenu(truncateLabel(typeInfo.getName2()) + " labels");

        GeneiousAction toggleName = new GeneiousAction("Name") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showNameOption.setValue(!annotationType.getActive());
            }
        };
        final JCheckBoxMenuItem nameItem = new ProOnlyComponents.CheckBoxMenuItem(toggleName);
        nameItem.setSelected(annotationType.getActive());
        labelsMenu.add(nameItem);

        GeneiousAction toggleType = new GeneiousAction("Type") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTypeOption.setValue(!annotationType.getSelectable());
            }
        };
        final JCheckBoxMenuItem item2 = new ProOnlyComponents.CheckBoxMenuItem(toggleType);
        item2.setSelected(annotationType.getSelectable());
        labelsMenu.add(item2);


        // The qualifier names of the selected annotation are added to the type's search keys each
        // time this submenu is built, so they appear as Property entries below; with no selection,
        // nothing is added.
        SequenceAnnotation selectedAnnotation = manager.selectionManager.getSelectedAnnotation();
        List<SequenceAnnotationQualifier> selectedQualifiers = selectedAnnotation == null ? Collections.<SequenceAnnotationQualifier>emptyList() : selectedAnnotation.getQualifiers();
        selectedQualifiers.forEach(q -> annotationType.addSearchKey(q.getName()));

        for (final String qualifier : annotationType.getSearchKeys()) {
            // Read when the menu is built: a click removes the property if it was shown at that
            // point and adds it otherwise; List.remove drops only the first matching entry.
            final boolean showing = annotationType.hasAlias(qualifier);
            GeneiousAction toggleQualifier = new GeneiousAction("Property: " + qualifier) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    List<String> qualifiers = StringUtilities.stringToList(qualifiersOption.getValue());
                    if (showing) {
                        qualifiers.remove(qualifier);
                    } else {
                        qualifiers.add(qualifier);
                    }
                    // Writing the joined list back fires the option listener, which resets the
                    // type's aliases and refreshes.
                    qualifiersOption.setValue(StringUtilities.listToString(qualifiers));
                }
            };
            JCheckBoxMenuItem menuItem = new ProOnlyComponents.CheckBoxMenuItem(toggleQualifier);
            menuItem.setSelected(showing);
            labelsMenu.add(menuItem);
        }

        return labelsMenu;
    }

    /**
     * Builds the preview panel passed to the colour chooser; it draws the type's glyph, label and
     * position marker in the panel's foreground colour, using the current display settings.
     */
    public static JPanel createPreviewPanel(final SequenceViewerManager manager, final AnnotationType type) {
        JPanel colorPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(200, 75);
            }

            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D)g;
                GuiUtilities.setAntialiasing(g2, true);
                g2.setColor(Color.white);
                g2.fillRect(0, 0, getWidth(), getHeight());
                // At the preferred size of 200 by 75, integer division gives centreX 100 and
                // centreY 37.
                int centreY = getHeight() / 2, centreX = getWidth()/2;
                GlyphRenderer shape = ShapeRegistry.forType(type.name);
                // A label is drawn inside the glyph only when labels are shown globally, the shape
                // is line-style and this type's labels are on.
                boolean showLabel = manager.controls.annotationDisplay.isShowingLabels() && shape.isLineStyle() && type.getEnabled();
                boolean showPositionMarks = type.getEnabled() && manager.controls.annotationDisplay.labelLocation.getValue().allowsOutside();
                final Color c = getForeground();
                // The glyph runs from x 5 to width minus 5 along the vertical centre, drawn left
                // to right at size 14, with the type's locked flag.
                GlyphRenderer.DrawParameters parameters = new GlyphRenderer.DrawParameters(g2, 5, getWidth() - 5, centreY, SequenceAnnotationInterval.Direction.leftToRight, c,
                        false, false, showLabel, manager.layout.isAntialiased(), 14, type.getLocked(), false, manager.controls.annotationDisplay.isOutlined());
                shape.draw(parameters);

                if(type.getEnabled()) {

                    Font font = manager.layout.getFont();
                    int ascent = manager.layout.getAscent(font);
                    g2.setFont(font);

                    if(showLabel) {
                        // Despite its name, x holds the text baseline's y position: with height 75
                        // and ascent 12 it is 37 + 12 = 49; the text colour contrasts with the
                        // glyph colour.
                        int x = centreY + ascent;
                        g2.setColor(ColorUtilities.getContrastingColor(c));
                        g2.drawString("Preview", 7, x);
                    }

                    if(showPositionMarks) {
                        // A 3-pixel white line sits under a 1-pixel darker line, giving the marker
                        // a halo; the marker runs from the centre 5 pixels right and 15 pixels up.
                        g2.setStroke(new BasicStroke(3));
                        g2.setColor(Color.WHITE);
                        g2.drawLine(centreX, centreY, centreX + 5, centreY - 15);

                        g2.setColor(c.darker());
                        g2.setStroke(new BasicStroke(1));
                        g2.drawLine(centreX, centreY, centreX + 5, centreY - 15);

                        // The text baseline is centreY - 15 - half the string width + ascent; for
                        // height 75, a width of 42 and an ascent of 12 that is 37 - 15 - 21 + 12 =
                        // 13.
                        g2.drawString("Preview", centreX - 10, centreY - 15 - TextMetrics.getStringWidth("Preview", font)/2 + ascent);
                    }

                }
            }
        };
        // The initial size comes from the inherited buttonHeight, while getPreferredSize still
        // reports 200 by 75.
        colorPanel.setSize(new Dimension(buttonHeight, buttonHeight));
        colorPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        return colorPanel;
    }
}
