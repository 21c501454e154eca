/*
 * Builds the per-annotation-type view settings for the sequence viewer, together with the menus
 * and the preview that edit and show them. Alongside the inherited enabled option, each instance
 * registers hidden options for colour, above/outside placement, label visibility, name and type
 * labels and shown qualifiers. Each option's change listener copies the new value into the shared
 * AnnotationType and calls settingsChanged, which refreshes the annotations manager before the
 * superclass handling runs. The menu actions built in populateMenu and createLabelsMenu change a
 * setting by setting one of these options, so the change passes through that same listener path.
 * createPreviewPanel is static and repaints a sample annotation from the type's current settings
 * on every paint.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationPainter;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationRendererFactory;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationSupport;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.AnnotationTypeChange;
import com.nordedex.plugins.sequenceviewer.editing.RevertSelectedChanges;
import com.nordedex.utilities.TextMetrics;
import com.nordedex.utilities.ColorContrast;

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
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Allows the user to set various preferences for each of the annotations/feature types displayed in the sequence
 * viewer
 */
public class AnnotationTypeOptions extends AbstractAnnotationTypeOptions {

    /**
     * The model object that every option listener writes into and every menu item reads its
     * checked state from.
     */
    public final AnnotationType annotationType;
    /**
     * Holds the colour as a packed RGB int, because the option type is an integer option.
     */
    public final Options.IntegerOption colorOption;
    public final Options.BooleanOption isAboveOption;
    public final Options.BooleanOption showLabelsOption;
    public final Options.BooleanOption showNameOption;
    public final Options.BooleanOption showTypeOption;
    /**
     * The shown qualifier names, stored as a single string and converted with
     * StringUtilities.stringToList and listToString; it starts as the empty string.
     */
    public final Options.StringOption qualifiersOption;
    /**
     * Supplied by the caller rather than created here, and only toggled from the menu of the two
     * restriction-site types.
     */
    private final Options.BooleanOption showCutPositionsOption;
    /**
     * One-shot flag armed by requestSuppressRevert and cleared by the enabled listener the next
     * time it forces the type back on.
     */
    private boolean suppressRevert = false;
    /**
     * Read and written only through isUpdating and setUpdating; nothing else in this class changes
     * it.
     */
    private boolean updating = false;

    /**
     * True only when AnnotationSupport is enabled, applies to this type name and the document's
     * annotations include genes. The enabled check comes first, so when it fails neither appliesTo
     * nor hasGenes is consulted.
     */
    private static boolean supportsGenes(AnnotationType annotationType, SequenceViewerManager manager) {
        if(!AnnotationSupport.isEnabled()) {
            return false;
        }
        return AnnotationSupport.appliesTo(annotationType.typeName) && manager.annotationsManager.hasGenes();
    }

    /**
     * Keeps settings for documents that have genes apart from those that do not, by giving them a
     * different preference key.
     */
    private static String geneSuffix(AnnotationType annotationType, SequenceViewerManager manager) {
        if(supportsGenes(annotationType, manager)) {
            return "_with_genes";
        }
        return "";
    }

    /**
     * Returns null when genes do not apply, which makes isShownByDefault fall back to the type's
     * own showByDefault. Otherwise the type is shown by default on every document except genomes.
     */
    private static Boolean defaultGenesOption(SequenceDocumentInfo documentInfo, AnnotationType annotationType, SequenceViewerManager manager) {
        if(supportsGenes(annotationType, manager)) {
            return !documentInfo.isGenome;
        } else {
            return null;
        }
    }

    public AnnotationTypeOptions(SequenceDocumentInfo documentInformation, SequenceViewerManager manager, final AnnotationType annotationType, Options.BooleanOption showCutPositionsOption) {
        // The settings key is "_" + type key + document type name + gene suffix. For example, type
        // key "k", type name "T" and genes present give "_kT_with_genes".
        super("", manager, new AnnotationTypeSettings(annotationType, manager, "_" + annotationType.key + documentInformation.getTypeName() + geneSuffix(annotationType, manager),
                defaultGenesOption(documentInformation, annotationType, manager)));

        this.annotationType = annotationType;
        final String suffix = "_" + annotationType.key;
        // Set before the listener below is attached, so this initial value does not record an
        // AnnotationTypeChange.
        enabledOption.setValue(annotationType.enabled);
        enabledOption.setDescription(annotationType.getDescription());
        enabledOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // When hiding is locked and the user tries to turn the type off, the option is
                // forced back on if this type is locked or a revert suppression was requested. The
                // one-shot flag is cleared in that case.
                if(manager.controls.isHidingLocked() && !(Boolean)enabledOption.getValue() && (manager.annotationsHelper.isTypeLocked(annotationType.typeName) || suppressRevert)) {
                    enabledOption.setValue(true);
                    suppressRevert = false;
                } else {
                    // Every other toggle is recorded through the editing manager as an
                    // AnnotationTypeChange carrying the type name, the new value and the current
                    // annotation-type state.
                    manager.editing.applyChange(new AnnotationTypeChange(annotationType.typeName, (Boolean) enabledOption.getValue(), manager.controls.annotationTypes.getCurrentState()));
                }
            }
        });
        this.showCutPositionsOption = showCutPositionsOption;

        // Registered with the type's default colour, then set to its current colour. The listener
        // is attached only afterwards, so this setValue does not refresh the tracks.
        colorOption = addIntegerOption("color" + suffix, "", annotationType.defaultColor.getRGB());
        colorOption.setRestorePreferenceApplies(false);
        colorOption.setValue(annotationType.color.getRGB());
        // All options registered here are hidden. They are changed only from the menu actions
        // built in populateMenu and createLabelsMenu.
        colorOption.setVisible(false);
        colorOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // new Color(int) ignores the alpha byte, so a stored 0xFF00FF00 becomes opaque
                // green.
                annotationType.setColor(new Color((Integer)colorOption.getValue()));
                settingsChanged();

                // Besides the full refresh, each track is told its model changed so it repaints in
                // the new colour.
                for (SequenceViewerAnnotationTrack track : manager.annotationsManager.getTracks() ) {
                    track.modelChanged();
                }
            }
        });

        // Keyed by the full settings key (document type and gene suffix). The label options below
        // use only the bare type key and the default preference location.
        this.isAboveOption = addBooleanOption("isAbove" + typeSettings.getKey(), "", annotationType.above);
        this.isAboveOption.setVisible(false);
        this.isAboveOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setAbove(isAboveOption.getValue());
                settingsChanged();
            }
        });

        this.showLabelsOption = addBooleanOption("showLabels" + suffix, "", annotationType.showLabels);
        this.showLabelsOption.setAlwaysUsesDefaultPreferenceLocation(true);
        this.showLabelsOption.setVisible(false);
        this.showLabelsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setShowLabels(showLabelsOption.getValue());
                settingsChanged();
            }
        });

        this.showNameOption = addBooleanOption("showName" + suffix, "", annotationType.isShowName());
        this.showNameOption.setAlwaysUsesDefaultPreferenceLocation(true);
        this.showNameOption.setVisible(false);
        this.showNameOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setShowName(showNameOption.getValue());
                settingsChanged();
            }
        });

        this.showTypeOption = addBooleanOption("showType" + suffix, "", annotationType.isShowType());
        this.showTypeOption.setAlwaysUsesDefaultPreferenceLocation(true);
        this.showTypeOption.setVisible(false);
        this.showTypeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                annotationType.setShowType(showTypeOption.getValue());
                settingsChanged();
            }
        });
        
        this.qualifiersOption = addStringOption("showQualifiers" + suffix, "", "");
        this.qualifiersOption.setAlwaysUsesDefaultPreferenceLocation(true);
        this.qualifiersOption.setVisible(false);
        this.qualifiersOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Rebuilds the type's shown-qualifier list from the stored string on every change,
                // replacing the previous list.
                annotationType.setShownQualifiers(StringUtilities.stringToList(qualifiersOption.getValue()));
                settingsChanged();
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
     * Adapter that gives the superclass the key, display name, colour, default visibility and
     * navigation actions of one annotation type.
     */
    private static final class AnnotationTypeSettings implements AbstractAnnotationTypeOptions.AnnotationTypeActions {
        private final AnnotationType annotationType;
        private final SequenceViewerManager manager;
        private final String key;
        private final Boolean showByDefault;

        private AnnotationTypeSettings(AnnotationType annotationType, SequenceViewerManager manager, String key, Boolean shouldShowByDefault) {
            this.annotationType = annotationType;
            this.manager = manager;
            this.key = key;
            this.showByDefault = shouldShowByDefault;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return annotationType.displayName;
        }

        @Override
        public boolean isShownByDefault() {
            // A non-null value from defaultGenesOption wins. For example, a genome document with
            // genes gives false even if the type itself is shown by default.
            return showByDefault != null ? showByDefault : annotationType.showByDefault;
        }

        @Override
        public GeneiousAction getForwardAction() {
            // Each call creates a new action and stores it on the annotation type, replacing any
            // earlier one; getBackwardAction does the same for the other direction.
            annotationType.forwardAction = manager.tooltipHelper.createAction(annotationType, true, null);
            return annotationType.forwardAction;
        }

        @Override
        public GeneiousAction getBackwardAction() {
            annotationType.backwardAction = manager.tooltipHelper.createAction(annotationType, false, null);
            return annotationType.backwardAction;
        }

        @Override
        public Color getColor() {
            return annotationType.color;
        }

        @Override
        public String getNote() {
            return null;
        }

    }


    /**
     * Arms suppressRevert so that, while hiding is locked, the next attempt to disable this type
     * is undone.
     */
    public void requestSuppressRevert() {
        suppressRevert = true;
    }

    /**
    * Whenever a setting changes a complete update is needed.  This function makes sure that gets done
    */
    @Override
    protected void settingsChanged() {
        // The annotations manager is refreshed first, then the superclass processing runs.
        manager.annotationsManager.refresh();
        super.settingsChanged();
    }


    @Override
    protected String getTypeName() {
        return annotationType.typeName;
    }

    /**
     * Fills the 'menu' JMenu with menu items to edit the particular type of annotation.
     *
     * @param menu <code>JMenu</code> to fill
     */
    @Override
    public void fillMenu(final JMenu menu) {
        // The full menu, including the above/outside placement item.
        populateMenu(menu, true);
    }

    /**
     * Items are added in a fixed order: the Editing History revert and highlight items (history
     * types only), show only, show labels, the labels submenu, placement, cut-site label, a
     * separator, then colour, edit all and delete all. Delete Editing History comes last, again
     * for history types only.
     */
    public void populateMenu(final JMenu menu, boolean includeTierOption) {
        GeneiousAction colorAction = new GeneiousAction("Edit color...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser returns null on cancel, which leaves the colour unchanged.
                Color newColor = JColorChooser.showDialog(menu, "Edit color", annotationType.color);
                if (newColor != null) {
                    colorOption.setValue(newColor.getRGB());
                }
            }
        };


        GeneiousAction editAllAction = new GeneiousAction("Edit all " + annotationType.typeName + " annotations...",
                                                  "Edit all annotations of this type in tracks currently visible") {
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.selectionTracker.editAllOfType(annotationType.typeName);
            }
        }.setProOnly(true);
        // Read-only annotation types keep the item but have it disabled.
        editAllAction.setEnabled(!SequenceAnnotation.isReadOnlyAnnotationType(annotationType.typeName));

        GeneiousAction deleteAllAction = new GeneiousAction("Delete all " + annotationType.typeName + " annotations"){
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.editing.deleteAllOfType(annotationType.typeName, false);
                manager.requestFocusIfNeeded();
            }
        }.setProOnly(true);

        GeneiousAction deleteAllHistoryCommandsAction = new GeneiousAction("Delete all Editing History annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If deleteAllOfTypes reports false, the focus request is skipped.
                if (!manager.editing.deleteAllOfTypes(SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes(), false)) {
                    return;
                }
                manager.requestFocusIfNeeded();
            }
        }.setProOnly(true);

        // Computed once, when the menu is built, and captured by the action. For example, if the
        // visible types are exactly {this type}, choosing the item calls undoShowOnly; otherwise
        // it calls showOnly.
        Set<String> all_alone = manager.controls.annotationTypes.getVisibleTypes();
        final boolean isShowingOnlyThis = all_alone.size() == 1 && all_alone.contains(annotationType.typeName);
        final GeneiousAction showOnly = new GeneiousAction("Show only " + formatTypeName(typeSettings.getName()) + " annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isShowingOnlyThis) {
                    manager.controls.annotationTypes.undoShowOnly(annotationType);
                } else {
                    manager.controls.annotationTypes.showOnly(annotationType);
                }
            }
        };
        
        // A circular view places annotations outside the circle, so the label wording follows the
        // view mode.
        String position = manager.controls.viewOptions.isCircular() ? "Show outside sequence" : "Show above sequence";
        final GeneiousAction positionAction = new GeneiousAction(position) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // While the complement is shown, placement cannot be changed; a message explains
                // why and the option is left as it is.
                if ((Boolean) manager.controls.sequenceOptions.complementOption.getValue()) {
                    Dialogs.showMessageDialog("<html><b>Cannot set position while complement showing.</b><br><br>" +
                            "When showing the complement, annotations appear adjacent to their strand. You can't change annotation positions unless you turn 'Complement' off in the general settings.</html>");
                    return;
                }
                isAboveOption.setValue(!annotationType.isAbove());
            }
        }; 
        
        GeneiousAction showCutSiteLocation = null;
        // Compared by identity with the types looked up by name, so only those two types get the
        // cut-site label item.
        if(annotationType == manager.annotationsManager.getType("restriction site") ||
           annotationType == manager.annotationsManager.getType("potential restriction site")) {
            showCutSiteLocation = new GeneiousAction("Show cut site location on label") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showCutPositionsOption.setValue(!showCutPositionsOption.getValue());
                }
            };
        }

        final GeneiousAction showLabelsAction = new GeneiousAction("Show " + formatTypeName(typeSettings.getName()) + " labels") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showLabelsOption.setValue(!annotationType.isShowLabels());
            }
        };

        colorAction.setProOnly(true);
        deleteAllAction.setProOnly(true);

        // Membership in the Editing History group decides both the extra items at the top and the
        // bulk delete item at the end.
        boolean isHistoryAnnotationType = SequenceAnnotationGroup.EDITING_HISTORY.getAnnotationTypes().contains(annotationType.typeName);
        if(isHistoryAnnotationType) {
            GeneiousAction revertAction = new GeneiousAction("Revert all Editing History changes") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    RevertSelectedChanges.revertAll(manager, false);
                }
            };

            JMenuItem menuItem = new ProOnlyComponents.MenuItem(revertAction);
            menuItem.setToolTipText("Reverts all Editing History Deletion, Editing History Insertion and Editing History Replacement changes");
            menu.add(menuItem);

            // The check state is read from highlightEditsOption when the menu is built. The
            // listener flips that option, not the checkbox value.
            final JCheckBoxMenuItem boldHistoryRegionsMenuItem = new JCheckBoxMenuItem("Highlight Edited Regions", (Boolean)manager.controls.historyOptions.highlightEditsOption.getValue());
            boldHistoryRegionsMenuItem.setToolTipText("<html>Bolds insertions and replacements. Draws a red squiggle for deletions.<br>This setting applies whether or not the associated annotation is visible.</html>");
            boldHistoryRegionsMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    manager.controls.historyOptions.highlightEditsOption.setValue(!(Boolean)manager.controls.historyOptions.highlightEditsOption.getValue());
                }
            });
            menu.add(boldHistoryRegionsMenuItem);
            menu.addSeparator();
        }

        JMenuItem item = new ProOnlyComponents.CheckBoxMenuItem(showOnly);
        item.setSelected(isShowingOnlyThis);
        menu.add(item);

        item = new ProOnlyComponents.CheckBoxMenuItem(showLabelsAction);
        item.setSelected(annotationType.isShowLabels());
        menu.add(item);

        menu.add(createLabelsMenu());

        // Placement is not offered in pairwise views or when the caller excludes it.
        if (!manager.isPairwise() && includeTierOption) {
            item = new ProOnlyComponents.CheckBoxMenuItem(positionAction);
            item.setSelected(annotationType.isAbove());
            menu.add(item);
        }

        if(showCutSiteLocation != null) {
            item = new ProOnlyComponents.CheckBoxMenuItem(showCutSiteLocation);
            item.setSelected(showCutPositionsOption.getValue());
            menu.add(item);
        }

        menu.addSeparator();
        menu.add(new ProOnlyComponents.MenuItem(colorAction));

        menu.add(new ProOnlyComponents.MenuItem(editAllAction));

        menu.add(new ProOnlyComponents.MenuItem(deleteAllAction));

        if(isHistoryAnnotationType) {
            menu.add(new ProOnlyComponents.MenuItem(deleteAllHistoryCommandsAction));
        }
    }

    private JMenu createLabelsMenu() {
        JMenu labelsMenu = new JMenu(formatTypeName(typeSettings.getName()) + " labels");

        GeneiousAction showNameAction = new GeneiousAction("Name") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showNameOption.setValue(!annotationType.isShowName());
            }
        };
        JMenuItem showNameItem = new ProOnlyComponents.CheckBoxMenuItem(showNameAction);
        showNameItem.setSelected(annotationType.isShowName());
        labelsMenu.add(showNameItem);

        GeneiousAction showTypeAction = new GeneiousAction("Type") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTypeOption.setValue(!annotationType.isShowType());
            }
        };
        JMenuItem showTypeItem = new ProOnlyComponents.CheckBoxMenuItem(showTypeAction);
        showTypeItem.setSelected(annotationType.isShowType());
        labelsMenu.add(showTypeItem);
        
        // Qualifier names of the first selected annotation are added to the type's known
        // qualifiers, so they appear in the submenu below. With no selection an empty list adds
        // nothing.
        List<? extends SequenceAnnotationQualifier> qualifiers = manager.selectionManager.getFirstSelectedAnnotation() == null ? Collections.<SequenceAnnotationQualifier>emptyList() : manager.selectionManager.getFirstSelectedAnnotation().getQualifiers();
        qualifiers.stream().forEach(qualifier -> {
            annotationType.addQualifier(qualifier.getName());
        });

        for(final String qualifier : annotationType.getQualifiers()) {
            // Captured when the menu is built. The action removes the qualifier if it was showing
            // and adds it otherwise, then writes the string back so the qualifiers listener
            // updates the type.
            final boolean showing = annotationType.isShowingQualifier(qualifier);
            GeneiousAction showQualifierAction = new GeneiousAction("Property: " + qualifier) {
                @Override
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
            JMenuItem showQualifierItem = new ProOnlyComponents.CheckBoxMenuItem(showQualifierAction);
            showQualifierItem.setSelected(showing);
            labelsMenu.add(showQualifierItem);
        }
        return labelsMenu;
    }

    /**
     * Each paint reads the type's placement and label flags and the manager's label and font
     * settings afresh, so the preview follows later setting changes.
     */
    public static JPanel createPreviewPanel(final SequenceViewerManager manager, final AnnotationType annotationType) {

        JPanel panel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(200, 75);
            }

            @Override
            public void paintComponent(Graphics gg) {
                Graphics2D graphics2D = (Graphics2D) gg;
                GuiUtilities.setAntialiasing(graphics2D, true);
                graphics2D.setColor(UI.ThemeInvertedColor.THEMED_WHITE);
                graphics2D.fillRect(0, 0, getWidth(), getHeight());

                // With the preferred 200x75 size this gives middleX 100 and middleY 37. The
                // annotation spans x = 5 to width - 5 at that height.
                int middleY = getHeight() / 2;
                int middleX = getWidth() / 2;
                AnnotationPainter renderer = AnnotationRendererFactory.getPainter(annotationType.typeName);
                // Text is drawn only when global label text is on, the painter supports text and
                // this type's labels are on.
                boolean showText = manager.controls.labelOptions.isShowingText() && renderer.supportsText() && annotationType.isShowLabels();
                boolean showCutSiteArrow = annotationType.isShowLabels() && manager.controls.labelOptions.getCutSiteOptions().isEnabled();

                // The preview is drawn in the panel's foreground colour, not in
                // annotationType.color.
                Color previewColor = getForeground();
                renderer.draw(new AnnotationPainter.DrawParameters(graphics2D, 5, getWidth() - 5, middleY, SequenceAnnotationInterval.Direction.leftToRight,
                        previewColor, false, false, showText, manager.fontSettings.getLabelStyle(), 14,
                        annotationType.isAbove(), false, manager.controls.labelOptions.getDrawMode()));

                if(annotationType.isShowLabels()) {
                    Font font = manager.fontSettings.getLabelFont();
                    int ascent = manager.fontSettings.getAscent(font);
                    graphics2D.setFont(font);

                    Color contrastForeground = ColorContrast.getContrastingColor(previewColor);
                    if(showText) {
                        // The baseline sits one ascent below the centre line, for example at 37 +
                        // ascent.
                        int textBaseline = middleY + ascent;
                        graphics2D.setColor(contrastForeground);
                        graphics2D.drawString("Preview", 7, textBaseline);
                    }
                    if(showCutSiteArrow) {
                        // A thick contrasting stroke is drawn first, then a thin coloured stroke
                        // over the same segment, giving an outlined marker. At 200x75 it runs from
                        // (100,37) up to (105,22).
                        graphics2D.setStroke(new BasicStroke(3));
                        graphics2D.setColor(contrastForeground);
                        graphics2D.drawLine(middleX, middleY, middleX + 5, middleY - 15);
                        Color arrowColor = GuiUtilities.isDarkThemedUI() ? previewColor.brighter() : previewColor.darker();
                        int minLuminance = GuiUtilities.isDarkThemedUI() ? 200 : 150;
                        // The marker colour is brightened on dark themes and darkened otherwise.
                        // It is then kept within luminosity 100 to 200 on dark themes, or 0 to 150
                        // on light ones.
                        graphics2D.setColor(ColorUtilities.adjustColorToBeWithinLuminosityRange(arrowColor, GuiUtilities.isDarkThemedUI() ? 100 : 0, minLuminance));
                        graphics2D.setStroke(new BasicStroke(1));
                        graphics2D.drawLine(middleX, middleY, middleX + 5, middleY - 15);
                        // Vertically centres the second label on the marker's top end at middleY -
                        // 15.
                        graphics2D.drawString("Preview", middleX - 10,  middleY - 15 - TextMetrics.getStringHeight("Preview", font) / 2 + ascent);
                    }
                }
            }
        };
        panel.setSize(new Dimension(previewSize, previewSize));
        panel.setBorder(BorderFactory.createLineBorder(UI.ThemeInvertedColor.THEMED_GRAY));
        return panel;
    }
}
