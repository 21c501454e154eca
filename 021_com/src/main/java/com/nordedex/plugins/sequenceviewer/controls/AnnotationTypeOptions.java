/*
 * Holds the per-group annotation options (visibility, color, placement, label parts and
 * qualifiers) and builds the context menu that changes them. Each option's change listener copies
 * the new value into the shared AnnotationGroup and then calls notifyChanged, which refreshes
 * every annotation through the viewer's annotation manager before the superclass notification
 * runs. Most menu toggles set an option value instead of the group itself, so the change flows
 * through the same listener path. Commands that move, delete or retype annotations go to the
 * viewer's annotation editor and then refresh the viewer. The nested adapter supplies the
 * superclass with an id, display name, default visibility, color and actions, all read from the
 * group.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationQualifiers;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.virion.jam.util.SimpleListener;

/**
 * The Options holder and menu factory for an annotation group.
 *
 */

public class AnnotationTypeOptions extends AbstractAnnotationTypeOptions {
    /**
     * The annotation group
     */
    public final AnnotationGroup group;

    /**
     * The annotation color option
     */
    public final IntegerOption colorOption;

    /**
     * The annotation above sequence flag option
     */
    public final BooleanOption aboveOption;

    /**
     * The show labels option
     */
    public final BooleanOption labelsOption;

    /**
     * The show name option
     */
    public final BooleanOption nameOption;

    /**
     * The show type option
     */
    public final BooleanOption typeOption;

    /**
     * The qualifiers to label
     */
    public final StringOption qualifiersOption;

    /**
     * Supplied by the caller and only toggled from the menu built for the restriction site group.
     */
    private final BooleanOption cutSiteOption;


    /**
     * The adapter id is "_" + group name + the context's id suffix; the above-sequence key uses
     * that id, so placement is kept per context, while the color, labels, name, type and qualifier
     * keys use only "_" + name, e.g. "color_CDS" for a group named CDS.
     */
    public AnnotationTypeOptions(final OptionsContext context, final SequenceViewer viewer, final AnnotationGroup group, final BooleanOption cutSiteOption) {
        super("", viewer, new AnnotationTypeAdapter(group, viewer, "_" + group.name + context.getIdSuffix()));
        this.group = group;
        String group_name = "_" + this.group.name;

        visibleOption.setDescription(this.group.displayName);
        // Copies visibility into the group and refreshes; on hiding, the group name is also
        // removed from the display's hiddenTypes and collapsedTypes, so those entries do not carry
        // over if the type is shown again.
        visibleOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                group.visible = visibleOption.getValue().booleanValue();
                notifyChanged();
                if(!visibleOption.getValue().booleanValue()) {
                    // When made invisible, clear the hidden and collapsed settings for this annotation type.
                    viewer.display.hiddenTypes.remove(AnnotationTypeOptions.this.group.name);
                    viewer.display.collapsedTypes.remove(AnnotationTypeOptions.this.group.name);
                }
            }
        });
        visibleOption.setDescription(this.group.displayName);
        this.cutSiteOption = cutSiteOption;

        // Color is stored as the packed int from getRGB, and the listener rebuilds it with new
        // Color(int), which yields an opaque color.
        colorOption = addIntegerOption("color" + group_name, "", this.group.defaultColor.getRGB());
        // The option is hidden from option controls; the menu items below change it instead.
        colorOption.setAlwaysUsesDefaultPreferenceLocation(true);
        colorOption.setVisible(false);
        colorOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                group.setColor(new Color(colorOption.getValue()));
                notifyChanged();
            }
        });
        // Keyed with the per-context adapter id rather than the bare group name.
        aboveOption = addBooleanOption("isAbove" + optionSource.getId(), "", this.group.aboveSequenceFlag);
        aboveOption.setVisible(false);
        aboveOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                group.setAboveSequence(aboveOption.getValue());
                notifyChanged();
            }
        });
        // Drives group.setEnabled; the "Show ... labels" menu item reads group.isEnabled for its
        // check mark.
        labelsOption = addBooleanOption("showLabels" + group_name, "", this.group.shown);
        labelsOption.setAlwaysUsesDefaultPreferenceLocation(true);
        labelsOption.setVisible(false);
        labelsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                group.setEnabled(labelsOption.getValue());
                notifyChanged();
            }
        });
        // Drives group.setShowLabels, which the "Name" item in the label submenu toggles and
        // reads.
        nameOption = addBooleanOption("showName" + group_name, "", this.group.isShowLabels());
        nameOption.setAlwaysUsesDefaultPreferenceLocation(true);
        nameOption.setVisible(false);
        nameOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                group.setShowLabels(nameOption.getValue());
                notifyChanged();
            }
        });
        // Drives group.setHidden, which the "Type" item in the label submenu toggles and reads.
        typeOption = addBooleanOption("showType" + group_name, "", this.group.isHidden());
        typeOption.setAlwaysUsesDefaultPreferenceLocation(true);
        typeOption.setVisible(false);
        typeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                group.setHidden(typeOption.getValue());
                notifyChanged();
            }
        });
        // Defaults to an empty string; the listener parses it into a name list for the group, and
        // the label submenu writes it back with formatQualifiers.
        qualifiersOption = addStringOption("showQualifiers"+group_name, "", "");
        qualifiersOption.setAlwaysUsesDefaultPreferenceLocation(true);
        qualifiersOption.setVisible(false);
        qualifiersOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                group.setQualifierNames(AnnotationQualifiers.parseQualifiers(qualifiersOption.getValue()));
                notifyChanged();
            }
        });
    }

    /**
     * Only read and written through the two accessors below; nothing in this class sets it.
     */
    private boolean changing = false;

    public boolean isChanging() {
        return changing;
    }

    protected void setChanging(boolean value) {
        changing = value;
    }

    /**
     * Read-only view of the group for the superclass; the action factory methods also store the
     * created action on the group.
     */
    private static final class AnnotationTypeAdapter implements AnnotationOptionSource {
        private final AnnotationGroup group;
        private final SequenceViewer viewer;
        private final String id;

        private AnnotationTypeAdapter(AnnotationGroup group, SequenceViewer viewer, String id) {
            this.group = group;
            this.viewer = viewer;
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return group.displayName;
        }

        @Override
        public boolean isDefaultVisible() {
            return group.defaultVisible;
        }

        @Override
        public GeneiousAction createSecondaryAction() {
            // Each call builds a new action with the flag true and replaces the group's previous
            // secondary action.
            group.secondaryAction = viewer.actionFactory.create(group, true, null);
            return group.secondaryAction;
        }

        @Override
        public GeneiousAction createPrimaryAction() {
            // Same as the secondary action but with the flag false, stored as the group's primary
            // action.
            group.primaryAction = viewer.actionFactory.create(group, false, null);
            return group.primaryAction;
        }

        @Override
        public Color getColor() {
            return group.color;
        }
    }

    @Override
    protected void notifyChanged() {
        // Refreshes all annotations before the superclass notification runs, so later listeners
        // see the updated display.
        viewer.annotationManager.refreshAll();
        super.notifyChanged();
    }

    @Override
    protected String getTypeName() {
        return this.group.name;
    }

    @Override
    public void addMenuItems(final JMenu menu) {
        // The single-argument form always includes the above-sequence item when the viewer is
        // editable.
        addMenuItems(menu, true);
    }

    /**
     * Builds fresh actions on each call, so values such as selection state and the type filter are
     * captured when the menu is built, not when an item is clicked.
     */
    public void addMenuItems(final JMenu menu, boolean allowAboveSequence) {

        GeneiousAction editColor = new GeneiousAction("Edit color...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color old = group.color;
                // The chooser returns null on cancel; both cancel and picking the same color leave
                // the option untouched, so no refresh is triggered.
                Color newColor = JColorChooser.showDialog(null, "Edit Color", old);
                if(newColor != null && !newColor.equals(old)) {
                    colorOption.setValue(newColor.getRGB());
                }
            }
        };

        GeneiousAction moveAll = new GeneiousAction("Move all " + group.name + " annotations...", "Changes the annotation track the annotations of this type are in") {
            public void actionPerformed(ActionEvent e) {
                viewer.annotationEditor.moveAnnotations(group.name);
                viewer.refresh();
            }
        }.setProOnly(true);

        GeneiousAction deleteAll = new GeneiousAction("Delete all " + group.name + " annotations") {
            public void actionPerformed(ActionEvent e) {
                viewer.annotationEditor.deleteAnnotations(group.name, false);
                viewer.refresh();
            }
        }.setProOnly(true);

        GeneiousAction deleteSelected = new GeneiousAction("Delete all selected " + group.name + " annotations") {
            public void actionPerformed(ActionEvent e) {
                viewer.annotationEditor.deleteAnnotations(group.name, true);
                viewer.refresh();
            }
        }.setProOnly(true);
        deleteSelected.setDescription("Deletes all " + group.name + " annotations the are at least partially selected");
        // Enabled only if something was selected at the time the menu was built.
        deleteSelected.setEnabled(viewer.selectionState.hasSelection());

        GeneiousAction changeType = new GeneiousAction("Change type of all " + group.name + " annotations...") {
            public void actionPerformed(ActionEvent e) {
                viewer.annotationEditor.changeAnnotationType(group.name);
                viewer.refresh();
            }
        }.setProOnly(true);
        changeType.setDescription("Changes the type of all " + group.name + " annotations to a new type");

        // isShowingOnlyThis is true only when the filter holds exactly this group's name, e.g.
        // {"CDS"} for the CDS group; then the action restores all types, otherwise it narrows the
        // filter to this group.
        final Set activeTypes = viewer.display.typeFilter.getTypes();

        final boolean isShowingOnlyThis = activeTypes.size() == 1 && activeTypes.contains(group.name);
        GeneiousAction showOnlyAction = new GeneiousAction("Show only " + formatName(optionSource.getDisplayName()) + " annotations") {
            public void actionPerformed(ActionEvent e) {
                if (isShowingOnlyThis) {
                    viewer.display.typeFilter.showAll(group);
                } else {
                    viewer.display.typeFilter.showOnly(group);
                }
            }
        };

        // Only the label text depends on the outside-labels setting; the action flips placement
        // the same way in both cases.
        String t2 = viewer.display.labelOptions.isShowingOutside() ? "Show outside sequence" : "Show above sequence";
        GeneiousAction showAboveAction = new GeneiousAction(t2) {
            public void actionPerformed(ActionEvent e) {
                aboveOption.setValue(!group.isAboveSequence());
            }
        };
        GeneiousAction cutSiteAction = null;
        // Compares by reference against the group the manager returns for "restriction site", so
        // only that group gets the cut site item.
        if(group == viewer.annotationManager.getOrCreateGroup("restriction site")) {
            cutSiteAction = new GeneiousAction("Show cut site location on label") {
                public void actionPerformed(ActionEvent e) {
                    cutSiteOption.setValue(!cutSiteOption.getValue());
                }
            };
        }
        GeneiousAction showLabelsAction = new GeneiousAction("Show " + formatName(optionSource.getDisplayName()) + " labels") {
            public void actionPerformed(ActionEvent e) {
                // Sets the opposite of the group's current state, which the labelsOption listener
                // then applies.
                labelsOption.setValue(!group.isEnabled());
            }
        };

        editColor.setProOnly(true);
        deleteAll.setProOnly(true);


        JMenuItem item;
        item = new ProOnlyComponents.CheckBoxMenuItem(showOnlyAction);
        item.setSelected(isShowingOnlyThis);
        menu.add(item);

        item = new ProOnlyComponents.CheckBoxMenuItem(showLabelsAction);
        item.setSelected(group.isEnabled());
        menu.add(item);

        menu.add(createLabelMenu());

        // The above-sequence item appears only when the viewer is editable and the caller allows
        // it.
        if (!viewer.isReadOnly()) {
            if (allowAboveSequence) {
                item = new ProOnlyComponents.CheckBoxMenuItem(showAboveAction);
                item.setSelected(group.isAboveSequence());
                menu.add(item);
            }
        }

        // show cut site action
        if(cutSiteAction != null) {
            ProOnlyComponents.CheckBoxMenuItem cutSiteMenuItem = new ProOnlyComponents.CheckBoxMenuItem(cutSiteAction);
            // The option value is cast to Boolean to set the check mark from the shared cut site
            // setting.
            cutSiteMenuItem.setSelected((Boolean) cutSiteOption.getValue());
            menu.add(cutSiteMenuItem);
        }

        // Separates the display toggles above from the editing commands below.
        menu.addSeparator();

        item = new ProOnlyComponents.MenuItem(editColor);
        menu.add(item);
        item = new ProOnlyComponents.MenuItem(moveAll);
        menu.add(item);
        menu.add(new ProOnlyComponents.MenuItem(changeType));
        menu.add(new ProOnlyComponents.MenuItem(deleteSelected));
        menu.add(new ProOnlyComponents.MenuItem(deleteAll));
    }

    private JMenu createLabelMenu() {
        // Submenu with one check item for name, type and each qualifier name the group knows.
        JMenu labelMenu = new JMenu(formatName(optionSource.getDisplayName()) + " labels");

        GeneiousAction nameAction = new GeneiousAction("Name") {
            @Override
            public void actionPerformed(ActionEvent e) {
                nameOption.setValue(!group.isShowLabels());
            }
        };
        JMenuItem nameItem = new ProOnlyComponents.CheckBoxMenuItem(nameAction);
        nameItem.setSelected(group.isShowLabels());
        labelMenu.add(nameItem);

        GeneiousAction typeAction = new GeneiousAction("Type") {
            @Override
            public void actionPerformed(ActionEvent e) {
                typeOption.setValue(!group.isHidden());
            }
        };
        JMenuItem typeItem = new ProOnlyComponents.CheckBoxMenuItem(typeAction);
        typeItem.setSelected(group.isHidden());
        labelMenu.add(typeItem);

        // showing is captured when the submenu is built and decides whether a click removes or
        // adds the qualifier.
        for(final String qualifier : group.getQualifierNames()) {
            final boolean showing = group.hasQualifier(qualifier);
            GeneiousAction qualifierAction = new GeneiousAction("Property: " + qualifier) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Works on the list parsed from the option string rather than the group; e.g.
                    // with [note, gene], clicking the checked "note" item leaves [gene], which is
                    // formatted back into the option and applied to the group by its listener.
                    List<String> qualifiers = AnnotationQualifiers.parseQualifiers(qualifiersOption.getValue());
                    if (showing) {
                        qualifiers.remove(qualifier);
                    } else {
                        qualifiers.add(qualifier);
                    }
                    qualifiersOption.setValue(AnnotationQualifiers.formatQualifiers(qualifiers));
                }
            };
            JMenuItem qualifierItem = new ProOnlyComponents.CheckBoxMenuItem(qualifierAction);
            qualifierItem.setSelected(showing);
            labelMenu.add(qualifierItem);
        }
        return labelMenu;
    }
}
