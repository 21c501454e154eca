/*
 * Builds the settings and context menu for one annotation type in a sequence viewer's annotation
 * track. Each display property of the shared AnnotationType (enabled, color, above or below, label
 * name, label type, label qualifiers) is held in a persisted option. That option's change listener
 * writes the value back onto the AnnotationType and then refreshes the annotations. The menu
 * actions never set these properties on the type directly; they set the option, so every change
 * goes through the same listener path. The constructor must finish creating the option fields
 * before populateMenu or createLabelsMenu run, because their actions read those fields. A static
 * helper paints a small sample of the type using its current label settings.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationFeatures;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.editing.EditingHistory;
import com.nordedex.utilities.ColorUtilities;
import com.nordedex.utilities.FontUtilities;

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

import unnamed.AnnotationRenderer;
import unnamed.AnnotationRenderers;

/**
 * Wraps one AnnotationType; the superclass holds enabledOption, optionsSource and controller,
 * which the methods here read and update.
 */
public class AnnotationTypeOptions extends AbstractAnnotationTypeOptions {
    public final AnnotationType annotationType;

    public final Options.IntegerOption colorOption;
    public final Options.BooleanOption isAboveOption;

    public final Options.BooleanOption showLabelsOption;
    public final Options.BooleanOption showNameOption;
    public final Options.BooleanOption showTypeOption;
    public final Options.StringOption qualifiersOption;
    /**
     * Passed in by the caller rather than created here, and only read or toggled when this type is
     * the manager's "restriction site" type.
     */
    private final Options.BooleanOption cutSiteOption;

    /**
     * Starts false and is only read or written through isUpdating and setUpdating; nothing else in
     * this class changes it.
     */
    private boolean updating = false;

    /**
     * True only when annotation features are available at all, this type's name is supported by
     * them, and the annotation manager is currently showing genes; any other combination gives
     * false.
     */
    private static boolean isWithGenes(AnnotationType type, SequenceViewerController manager) {
        if (!AnnotationFeatures.isAvailable()) {
            return false;
        }

        if (AnnotationFeatures.isAvailableFor(type.name) && manager.annotationManager.isShowingGenes()) {
            return true;
        }
        return false;
    }

    /**
     * Gives the type a separate preference key while genes are shown: with key "CDS" and a track
     * suffix of "", the source key built in the constructor becomes "_CDS_with_genes" instead of
     * "_CDS".
     */
    private static String suffixForGenes(AnnotationType type, SequenceViewerController manager) {
        if (isWithGenes(type, manager)) {
            return "_with_genes";
        }
        return "";
    }

    /**
     * Null means no override, so TypeOptionsSource.isEnabledByDefault falls back to
     * annotationType.enabledByDefault; only in gene mode does the track's hidesGeneTypes flag
     * decide the default.
     */
    private static Boolean enabledDefault(AnnotationTrackOptions trackOptions, AnnotationType type, SequenceViewerController manager) {
        if (isWithGenes(type, manager)) {
            return !trackOptions.hidesGeneTypes;
        }
        return null;
    }

    public AnnotationTypeOptions(AnnotationTrackOptions trackOptions, final SequenceViewerController manager, AnnotationType type, Options.BooleanOption cutSiteOption) {
        // The key, default and source come from static helpers because instance members cannot be
        // used before the super call completes.
        super("", manager, new TypeOptionsSource(type, manager, "_" + type.key + trackOptions.getKeySuffix() + suffixForGenes(type, manager), enabledDefault(trackOptions, type, manager)));
        this.annotationType = type;
        // Color and label option keys use only the type key, so they are the same in every track
        // and gene mode, unlike isAboveOption, which uses the full source key.
        final String s = '_' + annotationType.key;

        // The value is copied from the type before the listener below is added, so this initial
        // sync does not run that listener.
        enabledOption.setValue(type.enabled);
        enabledOption.setDescription(annotationType.getTooltip());
        enabledOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.enabled = enabledOption.getValue();
                // Annotations are only rebuilt when the view filter is not showing everything.
                if (!controller.view.filter.isShowingAll()) {
                    refresh();
                }
                // When the type is switched off, its name is dropped from the view's hidden-type
                // set and its stored position.
                if (!enabledOption.getValue()) {
                    controller.view.hiddenTypes.remove(annotationType.name);
                    controller.view.positions.remove(annotationType.name);
                }
            }
        });

        this.cutSiteOption = cutSiteOption;

        // The option stores a packed RGB int. Its default comes from the type's default color, and
        // its value is then set to the current color.
        colorOption = addIntegerOption("color" + s, "", annotationType.defaultColor.getRGB());
        colorOption.setRestorePreferenceApplies(false);
        colorOption.setValue(annotationType.color.getRGB());
        colorOption.setVisible(false);

        colorOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // new Color(int) ignores the alpha bits, so the type always gets an opaque color
                // from this option.
                annotationType.setColor(new Color(colorOption.getValue()));
                refresh();
                // Every annotation the manager returns is invalidated after a color change, not
                // only those of this type.
                for (SequenceAnnotation annotation : controller.annotationManager.getAnnotations()) {
                    annotation.invalidate();
                }
            }
        });

        // Built from the full source key, so position is kept per track and gene mode, for example
        // "isAbove_CDS_with_genes".
        isAboveOption = addBooleanOption("isAbove" + optionsSource.getKey(), "", annotationType.above);
        isAboveOption.setVisible(false);

        isAboveOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setAbove(isAboveOption.getValue());
                refresh();
            }
        });

        showLabelsOption = addBooleanOption("showLabels" + s, "", annotationType.showLabels);
        showLabelsOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showLabelsOption.setVisible(false);

        showLabelsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setShowLabels(showLabelsOption.getValue());
                refresh();
            }
        });

        showNameOption = addBooleanOption("showName" + s, "", annotationType.isShowingName());
        showNameOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showNameOption.setVisible(false);

        showNameOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setShowName(showNameOption.getValue());
                refresh();
            }
        });

        showTypeOption = addBooleanOption("showType" + s, "", annotationType.isShowingType());
        showTypeOption.setAlwaysUsesDefaultPreferenceLocation(true);
        showTypeOption.setVisible(false);

        showTypeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setShowType(showTypeOption.getValue());
                refresh();
            }
        });

        // Qualifiers are persisted as one string, empty by default, and turned into a list with
        // StringUtilities.stringToList on each change.
        qualifiersOption = addStringOption("showQualifiers" + s, "", "");
        qualifiersOption.setAlwaysUsesDefaultPreferenceLocation(true);
        qualifiersOption.setVisible(false);
        qualifiersOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setQualifiers(StringUtilities.stringToList(qualifiersOption.getValue()));
                refresh();
            }
        });
    }

    public boolean isUpdating() {
        return updating;
    }

    protected void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Supplies the superclass with this type's preference key, description, enabled default, color
     * and toggle actions.
     */
    private static final class TypeOptionsSource implements AbstractAnnotationTypeOptions.OptionsSource {
        private final AnnotationType annotationType;
        private final SequenceViewerController manager;
        private final String preferenceKey;
        private final Boolean defaultValue;

        private TypeOptionsSource(AnnotationType annotationType, SequenceViewerController manager, String preferenceKey, Boolean defaultValue) {
            this.annotationType = annotationType;
            this.manager = manager;
            this.preferenceKey = preferenceKey;
            this.defaultValue = defaultValue;
        }

        @Override
        public String getKey() {
            return preferenceKey;
        }

        @Override
        public String getDescription() {
            return annotationType.description;
        }

        @Override
        public boolean isEnabledByDefault() {
            // Example: in gene mode with hidesGeneTypes true, defaultValue is FALSE, so the type
            // starts disabled whatever enabledByDefault says.
            return defaultValue != null ? defaultValue : annotationType.enabledByDefault;
        }

        @Override
        public GeneiousAction getOnAction() {
            // Each call creates a new toggle action and overwrites the one stored on the type, so
            // the type always keeps the action most recently handed out.
            annotationType.onAction = manager.actions.createToggleAction(annotationType, true, null);
            return annotationType.onAction;
        }

        @Override
        public GeneiousAction getOffAction() {
            annotationType.offAction = manager.actions.createToggleAction(annotationType, false, null);
            return annotationType.offAction;
        }

        @Override
        public Color getColor() {
            return annotationType.color;
        }

        @Override
        public String getTooltip() {
            // No tooltip here; the constructor sets enabledOption's description from
            // annotationType.getTooltip instead.
            return null;
        }
    }

    @Override
    protected void refresh() {
        controller.annotationManager.refreshAnnotations();
        super.refresh();
    }

    @Override
    protected String getName() {
        return annotationType.name;
    }

    @Override
    public void addToMenu(JMenu menu) {
        populateMenu(menu, true);
    }

    /**
     * Creates all actions first, then adds items in a fixed order: editing-history items if this
     * type belongs to that group, show-only, show labels, the labels submenu, position, cut site,
     * a separator, then color, edit and delete entries.
     */
    public void populateMenu(JMenu menu, boolean addPositionOptions) {
        GeneiousAction editColorAction = new GeneiousAction("Edit color...") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // A cancelled chooser returns null, which leaves the color unchanged; otherwise
                // the option listener applies the color.
                Color newColor = JColorChooser.showDialog(null, "Edit color", annotationType.color);
                if (newColor != null) {
                    colorOption.setValue(newColor.getRGB());
                }
            }
        };

        GeneiousAction editAction = new GeneiousAction("Edit all " + annotationType.name + " annotations...",
                "Edit all annotations of this type in tracks currently visible") {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.editAnnotations.editAllOfType(annotationType.name);
            }
        }.setProOnly(true);

        GeneiousAction deleteAction = new GeneiousAction("Delete all " + annotationType.name + " annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.deleter.deleteAll(annotationType.name, false);
                controller.refreshView();
            }
        }.setProOnly(true);

        GeneiousAction deleteHistoryAction = new GeneiousAction("Delete all Editing History annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When the deleter returns false, the view is not refreshed.
                if (!controller.deleter.deleteAnnotationsOfTypes(SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes(), false)) {
                    return;
                }
                controller.refreshView();
            }
        }.setProOnly(true);

        Set visibleTypes = controller.view.filter.getVisibleTypes();
        // Read once when the menu is built and captured by the action below, so it reflects the
        // filter state at that moment, not at click time.
        final boolean isShowingOnlyThis = visibleTypes.size() == 1 && visibleTypes.contains(annotationType.name);

        GeneiousAction showOnlyAction = new GeneiousAction("Show only " + getDescription(optionsSource.getDescription()) + " annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The action picks showOnly or show depending on the captured flag.
                if (isShowingOnlyThis) {
                    controller.view.filter.showOnly(annotationType);
                } else {
                    controller.view.filter.show(annotationType);
                }
            }
        };

        // The same toggle is labelled for the outside or above layout, depending on the sequence
        // options at menu build time.
        String positionTitle = controller.view.sequenceOptions.isShowingOutside() ? "Show outside sequence" : "Show above sequence";
        GeneiousAction positionAction = new GeneiousAction(positionTitle) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // While the complement is shown, the position cannot be changed; a dialog explains
                // this and isAboveOption stays as it is.
                if((Boolean)controller.view.settings.complementOption.getValue()) {
                    Dialogs.showMessageDialog("<html><b>Cannot set position while complement showing.</b><br><br>" +
                                    "When showing the complement, annotations appear adjacent to their strand. You can't change " +
                                    "annotation positions unless you turn 'Complement' off in the general settings.</html>"
                    );
                } else {
                    isAboveOption.setValue(!annotationType.isAbove());
                }
            }
        };

        GeneiousAction cutSiteAction = null;
        // Identity comparison with the type the manager returns for "restriction site"; for any
        // other type cutSiteAction stays null and its item is skipped later.
        if (annotationType == controller.annotationManager.getAnnotationType("restriction site")) {
            cutSiteAction = new GeneiousAction("Show cut site location on label") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cutSiteOption.setValue(!cutSiteOption.getValue());
                }
            };
        }

        GeneiousAction showLabelsAction = new GeneiousAction("Show " + getDescription(optionsSource.getDescription()) + " labels") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showLabelsOption.setValue(!annotationType.isShowingLabels());
            }
        };


        // The edit, delete and delete-history actions are already marked pro-only where they are
        // created; these two calls cover color and delete.
        editColorAction.setProOnly(true);
        deleteAction.setProOnly(true);

        // Membership in the editing-history group adds a revert item, a highlight check box and a
        // separator at the top, plus a delete-history item at the bottom.
        boolean isEditingType = SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes().contains(annotationType.name);
        if(isEditingType) {
            GeneiousAction revertEditingHistoryChangesAction = new GeneiousAction("Revert all Editing History changes") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    EditingHistory.revertAll(controller, false);
                }
            };
            JMenuItem item = new ProOnlyComponents.MenuItem(revertEditingHistoryChangesAction);
            item.setToolTipText("Reverts all Editing History Deletion, Editing History Insertion and Editing History Replacement changes");
            menu.add(item);

            // The check box takes its initial state from the option once. Its listener negates the
            // option's current value rather than reading the box.
            JCheckBoxMenuItem highlightEdits = new JCheckBoxMenuItem("Highlight Edited Regions", controller.view.highlightOption.highlightEdits.getValue());
            highlightEdits.setToolTipText(
                    "<html>Bolds insertions and replacements. Draws a red squiggle for deletions.<br>" +
                            "This setting applies whether or not the associated annotation is visible.</html>"
            );
            highlightEdits.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    controller.view.highlightOption.highlightEdits.setValue(!controller.view.highlightOption.highlightEdits.getValue());
                }
            });
            menu.add(highlightEdits);
            menu.addSeparator();
        }

        JMenuItem showOnlyItem = new ProOnlyComponents.CheckBoxMenuItem(showOnlyAction);
        showOnlyItem.setSelected(isShowingOnlyThis);
        menu.add(showOnlyItem);

        JMenuItem showLabels = new ProOnlyComponents.CheckBoxMenuItem(showLabelsAction);
        showLabels.setSelected(annotationType.isShowingLabels());
        menu.add(showLabels);
        menu.add(createLabelsMenu());

        // The position toggle is only added when the viewer is writable and the caller asks for
        // it; addToMenu always asks.
        if (!controller.isReadOnly()) {
            if(addPositionOptions) {
                JMenuItem positionItem = new ProOnlyComponents.CheckBoxMenuItem(positionAction);
                positionItem.setSelected(annotationType.isAbove());
                menu.add(positionItem);
            }
        }

        if (cutSiteAction != null) {
            JMenuItem showCutSiteItem = new ProOnlyComponents.CheckBoxMenuItem(cutSiteAction);
            showCutSiteItem.setSelected(cutSiteOption.getValue());
            menu.add(showCutSiteItem);
        }

        menu.addSeparator();
        menu.add(new ProOnlyComponents.MenuItem(editColorAction));
        menu.add(new ProOnlyComponents.MenuItem(editAction));
        menu.add(new ProOnlyComponents.MenuItem(deleteAction));
        if(isEditingType) {
            menu.add(new ProOnlyComponents.MenuItem(deleteHistoryAction));
        }
    }

    /**
     * Submenu with check boxes for name, type and each qualifier the type lists. Every item
     * toggles an option, so changes go through the option listeners.
     */
    private JMenu createLabelsMenu() {
        JMenu labelsMenu = new JMenu(getDescription(optionsSource.getDescription()) + " labels");

        GeneiousAction showNameAction = new GeneiousAction("Name") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showNameOption.setValue(!annotationType.isShowingName());
            }
        };
        JMenuItem showNameItem = new ProOnlyComponents.CheckBoxMenuItem(showNameAction);
        showNameItem.setSelected(annotationType.isShowingName());
        labelsMenu.add(showNameItem);

        GeneiousAction showTypeAction = new GeneiousAction("Type") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTypeOption.setValue(!annotationType.isShowingType());
            }
        };
        JMenuItem showTypeItem = new ProOnlyComponents.CheckBoxMenuItem(showTypeAction);
        showTypeItem.setSelected(annotationType.isShowingType());
        labelsMenu.add(showTypeItem);

        for (final String qualifier : annotationType.getQualifiers()) {
            // Captured at build time. The action removes the qualifier when it was shown and
            // appends it otherwise, then writes the whole list back. That triggers setQualifiers
            // and a refresh through the option listener.
            final boolean showing = annotationType.hasQualifier(qualifier);
            GeneiousAction showQualifierAction = new GeneiousAction("Property: " + qualifier) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    List<String> list = StringUtilities.stringToList(qualifiersOption.getValue());
                    if (showing) {
                        list.remove(qualifier);
                    } else {
                        list.add(qualifier);
                    }
                    qualifiersOption.setValue(StringUtilities.listToString(list));
                }
            };
            JMenuItem showQualifier = new ProOnlyComponents.CheckBoxMenuItem(showQualifierAction);
            showQualifier.setSelected(showing);
            labelsMenu.add(showQualifier);
        }
        return labelsMenu;
    }

    /**
     * Paints a sample of the type on a white background and does not change any option. Its look
     * depends on the type's label and position settings and on the view's text options.
     */
    public static JPanel createPreviewPanel(final SequenceViewerController manager, final AnnotationType type) {

        JPanel previewPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                // The preferred size is fixed at 200 by 75, whatever PREVIEW_SIZE is.
                return new Dimension(200, 75);
            }

            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D)g;
                GuiUtilities.setAntialiasing(g2, true);
                g2.setColor(Color.white);
                g2.fillRect(0, 0, getWidth(), getHeight());

                // The sample is centred on these coordinates; at 200 by 75, y is 37 and labelX is
                // 100.
                int y = getHeight() / 2;
                int labelX = getWidth() / 2;

                AnnotationRenderer renderer = AnnotationRenderers.getRenderer(type.name);
                // An inline label needs text to be allowed, a renderer that can label, and labels
                // shown. The leader-line label needs only labels shown and a text location that
                // has a leader line.
                boolean drawLabel = manager.view.textOptions.isAllowed() && renderer.canLabel() && type.isShowingLabels();
                boolean drawTooltip = type.isShowingLabels() && ((AnnotationTextLocation) manager.view.textOptions.locationOption.getValue()).hasLeaderLine();

                Color color = getForeground();
                // The sample spans from x 5 to width minus 5, runs left to right and uses the
                // panel's foreground color as the annotation color.
                AnnotationRenderer.RenderParams params = new AnnotationRenderer.RenderParams(g2, 5, getWidth() - 5, y, SequenceAnnotationInterval.Direction.leftToRight, color, false, false, drawLabel, manager.display.getSecondaryColor(), 14, type.isAbove(), false, manager.view.textOptions.getLabelStyle());

                renderer.draw(params);

                if (type.isShowingLabels()) {
                    Font f = manager.display.getFont();
                    // The font height, stored under the name descent, shifts the text baselines
                    // below.
                    int descent = manager.display.getFontHeight(f);
                    g2.setFont(f);
                    if (drawLabel) {
                        // The inline label sits one font height below the centre line, in a color
                        // chosen to contrast with the annotation color.
                        int labelY = y + descent;
                        g2.setColor(ColorUtilities.getContrastingColor(color));
                        g2.drawString("Preview", 7, labelY);
                    }
                    if (drawTooltip) {
                        // The leader line is drawn twice, first 3 pixels wide in white and then 1
                        // pixel wide in a darker annotation color, so it keeps a white edge. It
                        // runs from (labelX, y) to (labelX + 5, y - 15).
                        g2.setStroke(new BasicStroke(3));
                        g2.setColor(Color.WHITE);
                        g2.drawLine(labelX, y, labelX + 5, y - 15);
                        g2.setColor(color.darker());
                        g2.setStroke(new BasicStroke(1));
                        g2.drawLine(labelX, y, labelX + 5, y - 15);
                        // The text starts 10 pixels left of the line's base. It is raised to the
                        // line's top end, minus half the text height, plus the font height.
                        g2.drawString("Preview", labelX - 10, y - 15 - FontUtilities.getTextHeight("Preview", f) / 2 + descent);
                    }
                }
            }
        };
        // Sets an initial square size of PREVIEW_SIZE on each side; getPreferredSize above is
        // separate and always reports 200 by 75.
        previewPanel.setSize(new Dimension(PREVIEW_SIZE, PREVIEW_SIZE));
        previewPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        return previewPanel;
    }
}
