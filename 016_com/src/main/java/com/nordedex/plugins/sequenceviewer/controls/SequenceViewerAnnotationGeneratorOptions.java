/*
 * Builds one row of controls for each annotation generator in the sequence viewer. Each row has a
 * checkbox named by the generator id plus "On", a hidden progress icon, a count label, a hidden
 * warning icon and an optional help button. The generator's options button and child options
 * follow the row, tied to the checkbox. Checking a box makes the manager refresh its generators
 * and generated annotations. settingsChanged then rewrites every count label. Other methods find
 * checkboxes by generator id to focus, check or query them. One unchecked generator id can be
 * stored so restoreSettingsToPreferenceValues can check it again.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ComponentFlasher;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;
import com.nordedex.utilities.Pair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerAnnotationGeneratorOptions extends AbstractSequenceViewerOptions {

    private final boolean isEmpty;
    private AbstractExpandableOptions expandableOptions;
    private String expandableIdentifier;

    /**
     * Every generator checkbox name ends with this suffix; allAnnotationsHidden uses it to find
     * them among the other options.
     */
    private static final String CHECKBOX_NAME_SUFFIX = "On";

    /**
     * Keyed by generator: the pair holds the progress icon and the count label that
     * updateGeneratorLabels refreshes.
     */
    private final Map<SequenceAnnotationGenerator, Pair<JComponent, JLabel>> generatorLabels = new HashMap<SequenceAnnotationGenerator, Pair<JComponent, JLabel>>();
    private final Map<SequenceAnnotationGenerator, GLabel> generatorWarnings = new HashMap<SequenceAnnotationGenerator, GLabel>();

    public SequenceViewerAnnotationGeneratorOptions(final SequenceDescriptor descriptor,
                                                    final SequenceViewerController manager, List<SequenceAnnotationGenerator> generators) {
        super(descriptor, manager);

        isEmpty = generators.isEmpty();

        int i = 0;
        int size = generators.size();
        for(; i < size; ++i) {
            // With several generators a divider goes between rows but not before the first; a
            // single generator instead gets a divider after its row.
            if(generators.size() != 1 && i > 0) {
                addDivider("");
            }
            final SequenceAnnotationGenerator generator = generators.get(i);
            addGenerator(generator, generators.size() == 1);

        }

    }

    private void addGenerator(final SequenceAnnotationGenerator generator, boolean useSingleGenerator) {
        Options generatorOptions = manager.annotationModel.getGeneratorOptions(generator);
        generatorOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Preferences are saved only after initialization, so option changes during
                // construction do not write preferences.
                if(isInitialized()) {
                    savePreferences();
                }
            }
        });

        // Everything added until endAlignHorizontally sits on one row beside the checkbox.
        beginAlignHorizontally(null, false);
        final BooleanOption option = addBooleanOption(getCheckBoxName(generator.getUniqueId()), generator.getNameInSequenceViewer(), false);
        option.setDescription(generator.getActionOptions().getDescription());
        option.setDisabledValue(false);
        option.setProOnly(generator.getActionOptions().isProOnly());

        JComponent progressWheel = AnimatedIcon.getActivityIcon().createComponent();

        // Starts hidden; updateGeneratorLabels shows it whenever annotationModel.isGeneratorShown
        // returns true for this generator.
        progressWheel.setVisible(false);
        addCustomComponent(progressWheel);


        final JLabel label = new JLabel("");
        generatorLabels.put(generator, new Pair<JComponent, JLabel>(progressWheel, label));
        addCustomComponent(label);

        // An empty label that fills the spare width, pushing the warning icon and help button to
        // the right edge.
        addLabel("").setFillHorizontalSpace(true);

        GLabel warning = new WarningIcon();
        // Hidden until setGeneratorWarning passes a non-empty message.
        addCustomComponent(warning).setVisible(false);
        generatorWarnings.put(generator, warning);

        final String help = generator.getHelp();
        // A help button is added only when the generator has non-empty help text; pressing it
        // shows the text in a dialog titled with the generator's name.
        if(help != null && help.length() > 0) {
            GButton helpButton = new GButton(IconUtilities.getIcons("help16.png").getIcon16());
            helpButton.setPreferredSize(new Dimension(20, 20));
            helpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog(help, generator.getNameInSequenceViewer());
                }
            });
            addCustomComponent(helpButton);
        }

        endAlignHorizontally();

        if(useSingleGenerator) {
            addDivider("");
        }

        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Any change to the checkbox clears the stored id, including changes made by
                // uncheckGeneratorAfterApplying and restoreSettingsToPreferenceValues.
                resetPreferenceValues();
                if((Boolean)option.getValue()) { // makes the annotation bar visible if necessary
                    manager.controls.annotations.ensureGeneratorTypesVisible(generator);
                }
                settingsChanged();
                // After the view update, the model refreshes its generators and then the
                // annotation manager refreshes the generated annotations.
                manager.annotationModel.refreshGenerators();
                manager.annotationManager.refreshGeneratedAnnotations();

            }
        });

        JComponent optionsButton = manager.annotationModel.getGeneratorButton(generator);
        Box hbox = Box.createHorizontalBox();
        hbox.setBorder(new EmptyBorder(3, 0, 0, 0));
        hbox.add(Box.createHorizontalGlue());
        hbox.add(optionsButton);
        hbox.add(Box.createHorizontalGlue());
        addCustomComponent(hbox);

        addChildOptions(generator.getUniqueId(), null, null, generatorOptions, false);
        // The generator's own options are added as a child and tied to this checkbox's value.
        option.addChildOptionsDependent(generatorOptions, true, false);

    }


    private static String getCheckBoxName(String generatorName) {
        return generatorName + CHECKBOX_NAME_SUFFIX;
    }

    @Override
    protected void settingsChanged() {
        super.settingsChanged();
        updateGeneratorLabels();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        int height = new JSpinner().getPreferredSize().height;

        for(Option option : getOptions()) {
            if(option instanceof BooleanOption) {
                JComponent checkBox = option.getComponent();
                checkBox.setFont(checkBox.getFont().deriveFont(Font.BOLD));
                // Clearing the preferred size first lets the width be recomputed for the bold font
                // before the shared spinner height is fixed.
                checkBox.setPreferredSize(null);
                checkBox.setPreferredSize(new Dimension(checkBox.getPreferredSize().width, height));
            }
        }

        JPanel outerPanel = new JPanel(new BorderLayout());
        // A 6 px rigid area on the east side keeps the rows off the right edge.
        outerPanel.add(Box.createRigidArea(new Dimension(6, 1)), BorderLayout.EAST);
        outerPanel.add(panel, BorderLayout.CENTER);
        return outerPanel;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void updateGeneratorLabels() {
        for(Map.Entry<SequenceAnnotationGenerator, Pair<JComponent, JLabel>> entry : generatorLabels.entrySet()) {
            entry.getValue().getItemA().setVisible(manager.annotationModel.isGeneratorShown(entry.getKey()));
            // Each label gets its text from getGeneratorCount, which may be empty.
            entry.getValue().getItemB().setText(getGeneratorCount(entry.getKey()));
        }
    }

    private String getGeneratorCount(SequenceAnnotationGenerator generator) {
        // Inactive generators show no count.
        if(!manager.annotationModel.isGeneratorActive(generator.getUniqueId())) {
            return "";
        }
        int count = 0;
        for(AnnotationManager.AnnotationTypeState type : manager.annotationManager.getAnnotationTypes()) {
            // Sums the qualifier counts recorded under this generator's id across all annotation
            // types.
            count += manager.annotationManager.getAnnotationType(type.typeName).getQualifierCount(generator.getUniqueId());
        }
        String countString = null;
        boolean showing = manager.annotationModel.isGeneratorShown(generator);
        // A count of 1200 gives " (1,200 new)"; a zero count shows " (0 new)" only when the
        // generator is not shown and still pending, and otherwise an empty string.
        if(count != 0) {
            countString = StringUtilities.commaFormat(count) + " new";
        } else {
            if(showing || !manager.annotationModel.hasPendingGenerator(generator.getUniqueId())) {
                return "";
            }
            countString = "0 new";
        }
        return " (" + countString + ")";
    }

    public void setExpandableOptions(AbstractExpandableOptions expandableOptions, String expandableIdentifier) {
        this.expandableOptions = expandableOptions;
        this.expandableIdentifier = expandableIdentifier;

    }
    public boolean focusAnnotationGenerator(SequenceAnnotationGenerator generator) {
        // Returns false without changing anything when the generator has no name in the viewer or
        // has no checkbox here.
        if (generator.getNameInSequenceViewer() == null) {
            return false;
        }
        Option option = getOption(getCheckBoxName(generator.getUniqueId()));
        if(option == null) {
            return false;
        }
        // Expands this section and un-collapses the container before checking and flashing the
        // box; setExpandableOptions must have been called first.
        expandableOptions.setExpanded(expandableIdentifier, true);
        expandableOptions.setCollapsed(false);
        option.setValue(true);
        ComponentFlasher.flashComponent(option.getComponent());
        return true;
    }

    public boolean setGeneratorChecked(String generatorId, boolean isActive) {
        // Returns whether a checkbox exists for the id; unknown ids are ignored.
        Option option = getOption(getCheckBoxName(generatorId));
        if (option != null) {
            option.setValue(isActive);
            return true;
        }
        return false;
    }

    private String generatorUncheckedAfterApplying = null;

    public void uncheckGeneratorAfterApplying(String generatorUniqueId) {
        // The id is stored only after setGeneratorChecked returns, because the checkbox listener
        // clears the field during that call.
        if (setGeneratorChecked(generatorUniqueId, false)) {
            generatorUncheckedAfterApplying = generatorUniqueId;
        }
    }

    public void restoreSettingsToPreferenceValues() {
        if (generatorUncheckedAfterApplying != null) {
            // Checking the box again fires the listener, which also clears the stored id.
            setGeneratorChecked(generatorUncheckedAfterApplying, true);
        }
    }

    public void resetPreferenceValues() {
        generatorUncheckedAfterApplying = null;
    }

    public boolean isGeneratorVisible(String id) {
        Option option = getOption(getCheckBoxName(id));
        if (option == null) {
            return false;
        }
        return (Boolean)option.getValue();
    }

    public void allAnnotationsHidden() {
        for(Option option : getOptions()) {
            if(option instanceof BooleanOption) {
                // Only BooleanOptions whose names end with the suffix are generator checkboxes and
                // get unchecked.
                if(option.getName().endsWith(CHECKBOX_NAME_SUFFIX)) {
                    option.setValue(false);
                }
            }
        }

    }

    public void annotationTypeHidden(String annotationTypeName) {
        for(SequenceAnnotationGenerator generator : manager.annotationModel.getGenerators()) {
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            if(group == null) {
                continue;
            }
            // A generator is unchecked only when the hidden type is the only type in its group;
            // groups with more types stay checked.
            if(group.getAnnotationTypes().size() == 1 && group.getAnnotationTypes().contains(annotationTypeName)) {
                setGeneratorChecked(generator.getUniqueId(), false);
            }
        }

    }

    /**
     *
     * @param generator the generator
     * @param message null or empty string to clear
     */
    public void setGeneratorWarning(SequenceAnnotationGenerator generator, String message) {
        // Null is treated as empty, so both hide the icon; the message otherwise becomes the
        // icon's tooltip, and generators without a row are ignored.
        if(message == null) {
            message = "";
        }
        GLabel warningLabel = generatorWarnings.get(generator);
        if(warningLabel == null) {
            return;
        }

        warningLabel.setVisible(message.length() > 0);
        warningLabel.setToolTipText(message);

    }
}
