/*
 * Builds the options panel for a batch rename. The user picks a rename source and one of its
 * editable properties. The user then either sets a basic task or, behind the Advanced checkbox, a
 * free search pattern and replacement template. The basic tasks are: replace with up to three
 * fields joined by separators, add text at the start or end, or remove N characters from either
 * end. The public getters turn whichever mode is active into one search pattern plus one
 * replacement string in the brace notation of the help text, so callers read getSearchRegex,
 * getReplacementText, isRegexSearch and isIgnoreCase together. A shared listener rebuilds the
 * property list and the three field choosers from the selected source whenever the source or the
 * rename section changes. The constructor runs that listener once at its end, so the lists start
 * filled.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.CompositeList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.StringInput;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.virion.jam.util.SimpleListener;

import unnamed.EditableOption;
import unnamed.ParseAction;
import unnamed.PropertyOption;
import unnamed.RenameSource;

/**
 * F is the checked exception type that the rename sources may throw. The constructor declares it,
 * and the property lookups rewrap it as a RuntimeException.
 */
@SuppressWarnings({"UseOfObsoleteCollectionType"})
public class BatchRenameOptions<F extends Exception> extends Options {
    // radio options (fields to remove or add)
    // tasks: replace, append, remove
    // task setting possible name fields


    private Options.ComboBoxOption<OptionWithAssociatedValue<RenameSource<F>>> renameAspect;
    // Lists the editable properties of the current source and is rebuilt whenever the source
    // changes. Group headers appear here as disabled entries whose associated value is null.
    private Options.ComboBoxOption<OptionWithAssociatedValue<EditableOption<F>>> propertyToRename;

    // When checked, every public getter reads the advanced fields; when unchecked, they read the
    // basic task radio and its dependents.
    private Options.BooleanOption advanced;
    // Chooses between entireFieldValue and matchesValue; getAdvancedSearchRegex and isRegexSearch
    // compare its value to these two with equals.
    private final RadioOption<OptionValue> replaceWhatRadio;
    private final StringOption replaceWhatField;
    private final BooleanOption regexCheckbox, ignoreCaseCheckbox;
    // The two values below are the only choices of replaceWhatRadio, so their names must stay
    // distinct for the equals checks to tell them apart.
    private final OptionValue entireFieldValue = new OptionValue("entireFieldOption", "Replace entire field");
    private final OptionValue matchesValue = new OptionValue("matchesOption", "Replace parts matching:");
    private final StringOption replaceWithField;

    // The three field choosers feed buildBasicReplacement. An entry with a null associated value
    // (None or a group header) adds no token.
    private ComboBoxOption<OptionWithAssociatedValue<? extends PropertyOption<F>>> firstFieldChooser;
    private ComboBoxOption<OptionWithAssociatedValue<? extends PropertyOption<F>>> secondFieldChooser;
    private ComboBoxOption<OptionWithAssociatedValue<? extends PropertyOption<F>>> thirdFieldChooser;
    private ComboBoxOption<OptionValue> firstSeparatorChooser;
    private ComboBoxOption<OptionValue> secondSeparatorChooser;
    // Compared by identity (==) with replaceWithValue, appendValue and removeValue, so its choices
    // must be exactly those instances.
    private RadioOption<OptionValue> taskRadio;
    private OptionValue replaceWithValue;
    private OptionValue appendValue;
    private OptionValue removeValue;
    // The append and remove position choosers share this instance, and the getters compare against
    // it with ==.
    private OptionValue endPositionValue;
    private OptionValue startPositionValue;
    private StringOption appendTextField;
    private ComboBoxOption<OptionValue> appendPositionChooser;
    private ComboBoxOption<OptionValue> removePositionChooser;
    private IntegerOption removeCountOption;

    @Override
    protected JPanel createPanel() {
        // Prototype values size the combo boxes from these strings instead of from their current
        // entries, so the widths do not change when the listener swaps the lists.
        firstSeparatorChooser.getComponent().setPrototypeDisplayValue("(space)");
        secondSeparatorChooser.getComponent().setPrototypeDisplayValue("(space)");
        firstFieldChooser.getComponent().setPrototypeDisplayValue("Approx. Consensus Length");
        secondFieldChooser.getComponent().setPrototypeDisplayValue("Approx. Consensus Length");
        thirdFieldChooser.getComponent().setPrototypeDisplayValue("Approx. Consensus Length");
        return super.createPanel();
    }

    // Builds the general section, then the basic section, then the advanced section, and wires
    // their listeners. renameSources must not be empty, because choices.get(0) becomes the default
    // aspect; getTitle is also called on every element.
    public BatchRenameOptions(final List<RenameSource<F>> renameSources) throws F {
        super(BatchRenameOptions.class);
        final List<OptionWithAssociatedValue<RenameSource<F>>> choices = new LinkedList<OptionWithAssociatedValue<RenameSource<F>>>();

        //General Options
        for (int i = 0; i < renameSources.size(); i++) {
            final String renameName = renameSources.get(i).getTitle();
            // Option names are numbered by list index, so a stored choice is tied to the position
            // of its source in renameSources.
            choices.add(new OptionWithAssociatedValue<RenameSource<F>>("renamableOption" + i, renameName, "", renameSources.get(i)));
        }
        // Shared None entry with a null associated value. It is the placeholder of all three field
        // choosers and the first entry in the Add Property dialog.
        final OptionWithAssociatedValue<RenameSource<F>> noneOption = new OptionWithAssociatedValue<RenameSource<F>>("nothingSelectedOption", "None", "", null);

        // Rebuilds the property combo and the three field choosers from the currently selected
        // source. It is attached to renameOptions once for each source that has sub-options, and
        // to the aspect combo.
        final SimpleListener updatePropertiesListListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                final List<OptionWithAssociatedValue<EditableOption<F>>> propertyOptions = getPropertyOptions();
                propertyToRename.setPossibleValues(propertyOptions);
                final List<OptionWithAssociatedValue<? extends PropertyOption<F>>> groupedProperties = getGroupedProperties();
                List<OptionWithAssociatedValue<? extends PropertyOption<F>>> withNone = new ArrayList<OptionWithAssociatedValue<? extends PropertyOption<F>>>();
                withNone.add(noneOption);
                withNone.addAll(groupedProperties);
                // The first chooser gets None only when the source yields no grouped properties.
                // The second and third choosers always list None first, so they can be left empty.
                if(groupedProperties.size() > 0) {
                    firstFieldChooser.setPossibleValues(groupedProperties);
                } else {
                    firstFieldChooser.setPossibleValues(withNone);
                }
                // Resetting to index 0 discards the previous selection on every change. That first
                // entry may be a disabled group header rather than a property.
                firstFieldChooser.setValue(firstFieldChooser.getPossibleOptionValues().get(0));
                secondFieldChooser.setPossibleValues(withNone);
                thirdFieldChooser.setPossibleValues(withNone);
            }
        };

        // Placeholder that keeps the property combo valid until the listener fills in the real
        // list.
        final OptionWithAssociatedValue<EditableOption<F>> noItemOption = new OptionWithAssociatedValue<EditableOption<F>>("noItemToRename", "None", "", null);

        final Options renameOptions = addChildOptions("renameMethodChildOptions", "Rename Method", "What aspect to rename");
        // The first source becomes the default aspect.
        renameAspect = renameOptions.addComboBoxOption("renameMethod","Aspect to Rename:", choices, choices.get(0));
        // This is the list of properties that may be edited for a certain renameSource
        propertyToRename = renameOptions.addComboBoxOption("itemToRename", "Property to Rename:", Arrays.asList(noItemOption), noItemOption);

        addLabel(" ");

        // i counts only the sources that have sub-options, so the child option names stay
        // consecutive when some sources return null.
        int i = 0;
        for(RenameSource renameSource : renameSources) {
            final Options subOptions = renameSource.getOptions();
            if(subOptions == null) {
                continue;
            }
            // Each source's sub-options are nested here; showSubOptionsListener later hides all
            // but the selected source's set.
            renameOptions.addChildOptions("BatchRenameSubOptions" + i, "", "", subOptions);
            renameOptions.addChangeListener(updatePropertiesListListener);
            i++;
        }
        //end general options

        final Options basicOptions = new Options(BatchRenamer.class);

        replaceWithValue = new OptionValue("replaceWithRadioButton", "Replace with ");
        appendValue = new OptionValue("appendRadioButton", "Add ");
        removeValue = new OptionValue("removeRremoveRadioButtonadioButton", "Remove ");

        // Each task's widgets are attached below as dependents of that task's radio value and laid
        // out to the right of it.
        taskRadio = basicOptions.addRadioOption("task", "", new OptionValue[]{replaceWithValue, appendValue, removeValue}, replaceWithValue, Alignment.VERTICAL_ALIGN);
        taskRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Each field chooser starts with only noneOption; the real lists arrive when
        // updatePropertiesListListener runs at the end of the constructor.
        firstFieldChooser = basicOptions.addComboBoxOption("r1","", Collections.singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithValue, firstFieldChooser,true);
        // separatorValues is static, so it is filled before this constructor runs; index 0 is the
        // empty None separator.
        firstSeparatorChooser = basicOptions.addComboBoxOption("rSep","", BatchRenameOptions.separatorValues, separatorValues[0]);
        taskRadio.addDependent(replaceWithValue, firstSeparatorChooser,true);
        secondFieldChooser = basicOptions.addComboBoxOption("r2", "", Collections.singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithValue, secondFieldChooser,true);
        secondSeparatorChooser = basicOptions.addComboBoxOption("rSep2", "", BatchRenameOptions.separatorValues, separatorValues[0]);
        taskRadio.addDependent(replaceWithValue, secondSeparatorChooser,true);
        thirdFieldChooser = basicOptions.addComboBoxOption("r3", "", Collections.singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithValue, thirdFieldChooser,true);

        endPositionValue = new OptionValue("endValue", "end");
        startPositionValue = new OptionValue("startValue", "start");
        appendTextField = basicOptions.addStringOption("appendTextField", "", "");
        taskRadio.addDependent(appendValue, appendTextField,true);
        appendPositionChooser = basicOptions.addComboBoxOption("appendPositionComboBox", " to ", Arrays.asList(endPositionValue, startPositionValue), endPositionValue);
        taskRadio.addDependent(appendValue, appendPositionChooser,true);

        // Default 1, minimum 1, maximum Integer.MAX_VALUE. getBasicSearchRegex turns the count
        // into that many dots.
        removeCountOption = basicOptions.addIntegerOption("removeHowMuchIntegerOption", "", 1, 1, Integer.MAX_VALUE);
        taskRadio.addDependent(removeValue, removeCountOption,true);
        removePositionChooser = basicOptions.addComboBoxOption("removePositionComboBox", " character(s) from ", Arrays.asList(endPositionValue, startPositionValue), endPositionValue);
        taskRadio.addDependent(removeValue, removePositionChooser,true);

        //end basic rename options

        addChildOptions("basicSuperOptions", null, null, basicOptions, true);

        final Options advancedOptions = new Options(BatchRenamer.class);

        // This checkbox sits on the top-level options, outside both sections, so it stays
        // reachable in either mode.
        advanced = addBooleanOption("advancedCheckbox", "Advanced", false);
        advanced.setAdvanced(true);

        // Defaults to replacing the entire field, which getAdvancedSearchRegex maps to "(.*)".
        replaceWhatRadio = advancedOptions.addRadioOption("replaceWhatTypeRadioOption","", new OptionValue[]{entireFieldValue, matchesValue},  entireFieldValue, Alignment.VERTICAL_ALIGN);
        replaceWhatRadio.setAdvanced(true);
        replaceWhatRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        replaceWhatField = advancedOptions.addStringOption("replaceWhatTextField", "", "");
        replaceWhatField.setAdvanced(true);
        replaceWhatRadio.addDependent(matchesValue, replaceWhatField, true);
        // Defaults to true, but isIgnoreCase honours it only while Advanced is checked.
        ignoreCaseCheckbox = advancedOptions.addBooleanOption("ignoreCaseCheckbox", "Ignore Case", true);
        ignoreCaseCheckbox.setAdvanced(true);
        replaceWhatRadio.addDependent(matchesValue, ignoreCaseCheckbox, true);
        regexCheckbox = advancedOptions.addBooleanOption("isRegexCheckbox", "Regex", false);
        regexCheckbox.setAdvanced(true);
        replaceWhatRadio.addDependent(matchesValue, regexCheckbox, true);
        // Places the With field and the Add Property button on one row until endAlignHorizontally.
        advancedOptions.beginAlignHorizontally(null, false);
        replaceWithField = advancedOptions.addStringOption("replaceWithTextField", "  With: ", "");
        replaceWithField.setAdvanced(true);
        final ButtonOption plusOption = advancedOptions.addButtonOption("plusButton", "", "Add Property...");
        plusOption.setAdvanced(true);
        plusOption.setDescription("Add information associated with the selected document(s) to the new name");
        plusOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The dialog lists None followed by the same grouped properties that the field
                // choosers use.
                List<OptionWithAssociatedValue<? extends PropertyOption<F>>> firstGroup = BatchRenameOptions.this.getGroupedProperties();
                List<OptionWithAssociatedValue<? extends PropertyOption<F>>> secondGroup = new ArrayList<OptionWithAssociatedValue<? extends PropertyOption<F>>>();
                secondGroup.add(noneOption);
                secondGroup.addAll(firstGroup);
                ThingAdditionDialogOptions tado = new ThingAdditionDialogOptions(secondGroup);
                tado.restorePreferences();

                // The chosen token is inserted only when the dialog is confirmed; cancelling
                // leaves both the saved preferences and the With text unchanged.
                if (Dialogs.showOptionsDialog(tado, "Add New Property", true)) {
                    tado.savePreferences();
                    // The caret is read before setValue replaces the text, so it indexes into the
                    // current text.
                    int position = ((JTextField)replaceWithField.getComponent()).getCaretPosition();
                    String currentText = replaceWithField.getValue();

                    // expandReplacement returns null only if its parse throws
                    // ParsingFailedException.
                    String newText = expandReplacement(currentText, tado.getPropertyToken(), position);
                    replaceWithField.setValue(newText);
                }
            }
        });
        advancedOptions.endAlignHorizontally();

        addChildOptions("advancedSuperOptions", " ", null, advancedOptions, true);

        // Ties both sections to the Advanced checkbox with opposite flags, so they respond to its
        // value in opposite ways.
        this.advanced.addChildOptionsDependent(advancedOptions, true, true);
        this.advanced.addChildOptionsDependent(basicOptions, false, false);

        JButton helpButton = new JButton(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent evt) {
                // The dialog is non-modal, so the help can stay open while the options are edited.
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Close"}, "Advanced Batch Rename Help");
                options.setModal(false);
                Dialogs.showDialog(options, getHelpText(), null);
            }
        });
        final JButton fillFromBasic = new JButton(new AbstractAction("Fill From Basic") {
            public void actionPerformed(ActionEvent evt) {
                // Copies the basic task into the advanced fields; see fillAdvancedFromBasic.
                fillAdvancedFromBasic();
            }
        });
        fillFromBasic.setToolTipText("Fill in advanced replacement options using the non-advanced options");
        // Enabling or disabling this panel is forwarded to helpButton; fillFromBasic keeps its own
        // enabled state.
        JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)){
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                helpButton.setEnabled(enabled);
            }
        };

        helpPanel.setOpaque(false);
        helpButton.setOpaque(false);
        fillFromBasic.setOpaque(false);
        helpPanel.add(helpButton);
        // The panel is marked advanced as a whole. fillFromBasic is added after registration but
        // still lives in the same panel.
        addCustomComponent(helpPanel).setAdvanced(true);
        helpPanel.add(fillFromBasic);

        //show only the sub-options of the selected renaming aspect
        final SimpleListener showSubOptionsListener;
        // Shows only the sub-options of the selected source. The equals call needs a non-null
        // source, which holds because every choice wraps an element of renameSources.
        this.renameAspect.addChangeListener(showSubOptionsListener = new SimpleListener() {
            public void objectChanged() {
                for(RenameSource renameSource : renameSources) {
                    final Options subOptions = renameSource.getOptions();
                    if(subOptions == null) {
                        continue;
                    }
                    if(renameAspect.getValue().getAssociatedValue().equals(renameSource)) {
                        subOptions.setVisible(true);
                    } else {
                        subOptions.setVisible(false);
                    }
                }
            }
        });
        // Registered after the visibility listener, so a source change updates sub-option
        // visibility before the property lists are rebuilt.
        this.renameAspect.addChangeListener(updatePropertiesListListener);

        // Call the listener so the sub-options are updated
        showSubOptionsListener.objectChanged();
        // Call the listener so the list of "items to rename" are updated
        updatePropertiesListListener.objectChanged();
    }

    // Flattens the selected source's editable groups into one list. Each non-empty named group
    // contributes a disabled header followed by each item's own option. A checked exception from
    // the source becomes a RuntimeException carrying its message and cause; a RuntimeException
    // passes through unchanged.
    private List<OptionWithAssociatedValue<EditableOption<F>>> getPropertyOptions() {
        final List<OptionWithAssociatedValue<EditableOption<F>>> allRenamables = new ArrayList<OptionWithAssociatedValue<EditableOption<F>>>();
        final RenameSource<F> renameSource = renameAspect.getValue().getAssociatedValue();
        final List<OptionValuePair<OptionValue, List<EditableOption<F>>>> groupedEditableOptions;
        try {
            groupedEditableOptions = renameSource.getEditableGroups();
            for (OptionValuePair<OptionValue, List<EditableOption<F>>> groupedItems : groupedEditableOptions) {
                // Headers are skipped for empty groups and for groups with a null option, so the
                // items of an unnamed group appear without a header.
                if(groupedItems.getValue().size() > 0 && groupedItems.getOption() != null) {
                    OptionWithAssociatedValue<EditableOption<F>> groupValue = new OptionWithAssociatedValue<EditableOption<F>>(groupedItems.getOption(), null);
                    groupValue.setEnabled(false);
                    allRenamables.add(groupValue);
                }
                for(EditableOption<F> item : groupedItems.getValue()) {
                    allRenamables.add(item.toOption());
                }
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException("Exception in getting the a renameProcedure's readable Properties: " + e.getMessage(),e.getCause());
        }
        return allRenamables;
    }

    // Merges the source's property groups and editable groups by group, in name order, and emits a
    // disabled header before each non-empty named group. Example: property group A holding p1 plus
    // editable group A holding e1 give one header A followed by both items.
    private List<OptionWithAssociatedValue<? extends PropertyOption<F>>> getGroupedProperties() {
        final List<OptionWithAssociatedValue<? extends PropertyOption<F>>> resultEditables = new ArrayList<OptionWithAssociatedValue<? extends PropertyOption<F>>>();
        final RenameSource<F> renameSource = renameAspect.getValue().getAssociatedValue();
        try {
            Map<OptionWithAssociatedValue<? extends PropertyOption<F>>, List<? extends PropertyOption<F>>>
                    allProperties = new TreeMap<OptionWithAssociatedValue<? extends PropertyOption<F>>,
                    List<? extends PropertyOption<F>>>(new Comparator<OptionWithAssociatedValue<? extends PropertyOption<F>>>() {
                public int compare(OptionWithAssociatedValue<? extends PropertyOption<F>> o1, OptionWithAssociatedValue<? extends PropertyOption<F>> o2) {
                    // Null sorts before any key, so the items of an unnamed editable group come
                    // first. Non-null keys compare by getName alone, so two groups with the same
                    // name collapse into one entry.
                    if(o1 == null) {
                        if(o2 == null) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        if(o2 == null) {
                            return 1;
                        }
                        return (o1.getName()).compareTo(o2.getName());
                    }
                }
            });
            for (OptionValuePair<OptionValue, List<PropertyOption<F>>> groupedProperties : renameSource.getPropertyGroups()) {
                // Each property group gets a disabled header keyed by its group option.
                OptionWithAssociatedValue<PropertyOption<F>> optionValue = new OptionWithAssociatedValue<PropertyOption<F>>(groupedProperties.getOption(), null);
                optionValue.setEnabled(false);
                allProperties.put(optionValue, groupedProperties.getValue());
            }

            for (OptionValuePair<OptionValue, List<EditableOption<F>>> groupedEditableItems : renameSource.getEditableGroups()) {
                // groupValue stays null for an unnamed editable group; the comparator accepts the
                // null key.
                OptionWithAssociatedValue<PropertyOption<F>> groupValue = null;
                if(groupedEditableItems.getOption() != null) {
                    groupValue = new OptionWithAssociatedValue<PropertyOption<F>>(groupedEditableItems.getOption(), null);
                    groupValue.setEnabled(false);
                }
                List<? extends PropertyOption<F>> valueList;
                // When a group with the same name already holds properties, a CompositeList joins
                // the editable items with them; otherwise the editable list is stored alone.
                if(allProperties.containsKey(groupValue)) {
                    valueList = new CompositeList<PropertyOption<F>>(groupedEditableItems.getValue(), allProperties.get(groupValue));
                } else {
                    valueList = groupedEditableItems.getValue();
                }
                allProperties.put(groupValue, valueList);
            }

            for (Map.Entry<OptionWithAssociatedValue<? extends PropertyOption<F>>, List<? extends PropertyOption<F>>> onePropertyGroup : allProperties.entrySet()) {
                final OptionWithAssociatedValue<? extends PropertyOption<F>> groupKey = onePropertyGroup.getKey();
                final List<? extends PropertyOption<F>> groupValues = onePropertyGroup.getValue();
                // Headers are emitted only for non-empty groups with a key, matching
                // getPropertyOptions.
                if(groupValues.size() > 0 && groupKey != null) {
                    resultEditables.add(groupKey);
                }
                for(PropertyOption<F> property : groupValues) {
                    resultEditables.add(property.toOption());
                }
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException("Exception in getting the a renameProcedure's readable Properties: " + e.getMessage(), e.getCause());
        }
        return resultEditables;
    }

    // Returns every property of the current source, not the combo selections. The entries come
    // from getGroupedProperties, minus the headers, whose associated value is null.
    public List<PropertyOption<F>> getSelectedProperties() {
        List<PropertyOption<F>> selectedPropertyOptions = new LinkedList<PropertyOption<F>>();
        for(OptionWithAssociatedValue<? extends PropertyOption<F>> propertyOptionValue : getGroupedProperties()) {
            if(propertyOptionValue.getAssociatedValue() != null) {
                selectedPropertyOptions.add(propertyOptionValue.getAssociatedValue());
            }
        }
        return selectedPropertyOptions;
    }

    private String getHelpText() {
        // HTML for the non-modal Help dialog. It documents the brace notation that
        // getReplacementText produces and the With field accepts.
        return "<html>" +
                "<b>Replace entire field</b>: Replaces the entire contents of the selected field (eg. Name) with the new content specified below.<br><br>" +
                "<b>Replace parts matching</b>: Each part of the name which matchesOption the specified text will be replaced with text specified below. If <b>Regex</b> is selected then a regular expression can be used to find matchesOption. This uses the Java regular expression engine (refer to the <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\">Java documentation</a> or one of the many regular expression tutorials on the internet).<br><br>"+
                "<b>With</b>: This specifies what matchesOption will be replaced with. It accepts a custom notation for specifying a combination of fixed text and values from other fields. Curly braces '{' and '}' are used to mark commands which insert particular text on a per-document basis. Any text outside curly braces is inserted as-is. The only exceptions are when you want an actual curly brace or a back-slash which must have a backslash in front of them (eg. '\\{' gives '{',  '\\}' gives '}' and '\\\\' gives '\\'." +
                "<br>" +
                "Commands:" +
                "<ul>" +
                "<li>{$field} - inserts the contents of another field (eg. {$organism} for the Organism field). The field name is case sensitive and is usually different from what is shown in Geneious, click the + button for the list of names." +
                "<li>{$field[2]} - inserts the second character from the given field (replace 2 with desired position)." +
                "<li>{$field[3:6]} - inserts characters 3 to 6 from the given field (replace 3 and 6 with desired range). Text can be taken from the field which is being replaced. Eg. name can be replaced with a sub-section of the name, essentially removing parts of it." +
                "<li>{$field[length-1:length]} - \"length\" is a special keyword which is replaced with the length of the given field. This example will insert the last 2 characters from the given field." +
                "<li>{@qualifier} - inserts the value from a qualifier on the \"source\" annotation of a sequence. Accepts positions and ranges also. The name of the qualifier is the same as the name shown in the Sequence View. Eg. {@db_xref}" +
                "<li>{count[2]} - inserts a counter which is increased once for each document. The 2 specifies how long the text should be, padded out with zeros. Eg. 2 will give 01, 02, 03 etc." +
                "<li>{dup[1]} - same as count command but is inserted only for documents which will have the same value, whereas count is always inserted." +
                "<li>{match} - inserts the text which is being replaced. Ie. the text which matched your regular expression." +
                "<li>{match[1]} - inserts part of the matched regex, where the part was surrounded by brackets. The 1 specifies which of the parts (if several are surrounded by brackets). Eg. if the regex is \"(ab)cd(ef)\" then {match[2]} will give you the part that matchesOption \"ef\"." +
                "</ul>" +
                "More complex operations can be completed by performing batch rename twice. Eg. to copy the second word from the Organism field to the Name field, first copy the entire organism value to name then do a second operation to removeRadioButton the first word: Replace ^\\S+\\s+(\\S+).* with {match[1]}.</html>";
    }

    /**
     * @return the regular expression which should be matched against existing names
     */
    public String getSearchRegex() {
        // In both modes, a pattern built here rather than typed by the user has one capturing
        // group, which the {match[1]} replacements of the basic tasks rely on.
        return advanced.getValue() ? getAdvancedSearchRegex() : getBasicSearchRegex();
    }

    protected String getAdvancedSearchRegex() {
        // Entire field maps to "(.*)", which captures the whole value. Otherwise the typed text is
        // returned unchanged, and isRegexSearch tells whether it is literal or a regex.
        if(replaceWhatRadio.getValue().equals(entireFieldValue)) {
            return "(.*)";
        } else {
            return replaceWhatField.getValue();
        }
    }

    protected String getBasicSearchRegex() {
        // Replace and Add match the whole value. Remove puts N dots outside the group: removing 2
        // from the end gives "(.*)..", so group 1 is all but the last two characters, and removing
        // from the start gives "..(.*)".
        if( (taskRadio.getValue() == replaceWithValue) || (taskRadio.getValue() == appendValue) ) {
            return "(.*)";
        } else if(taskRadio.getValue() == removeValue) {
            String regularExpression;
            regularExpression = "(.*)";
            String backslashes = "";
            for(int i = 0; i < Integer.valueOf(removeCountOption.getValue()); i++) {
                backslashes += '.';
            }
            if(removePositionChooser.getValue() == endPositionValue) {
                regularExpression += backslashes;
            } else {
                regularExpression = backslashes + regularExpression;
            }
            return regularExpression;
        } else {
            // Reached only if taskRadio has a value other than the three compared above.
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }
    }



    /**
     * @return true if the regular expression returned by {@link #getSearchRegex()} is a Regular Expression
     */
    public boolean isRegexSearch() {
        // Only advanced "parts matching" mode with Regex unchecked yields false. Basic mode and
        // entire-field mode always produce regex text.
        return !advanced.getValue() || !replaceWhatRadio.getValue().equals(matchesValue) || regexCheckbox.getValue();
    }

    /**
     * @return the text which the match should be replaced with
     */
    public String getReplacementText() {
        return advanced.getValue() ? getAdvancedReplacementText() : getBasicReplacementText();
    }

    protected String getAdvancedReplacementText() {
        // Returned exactly as typed, including any tokens inserted by the Add Property button.
        return replaceWithField.getValue();
    }

    protected String getBasicReplacementText() {
        // Add wraps group 1 with the typed text: text "_v2" at the end gives "{match[1]}_v2", and
        // at the start gives "_v2{match[1]}". Remove keeps only group 1, which the search pattern
        // leaves without the removed characters.
        if(taskRadio.getValue() == replaceWithValue) {
            return buildBasicReplacement();
        } else if(taskRadio.getValue() == appendValue) {
            String replacement = "{match[1]}";
            if(appendPositionChooser.getValue() == endPositionValue) {
                replacement += appendTextField.getValue();
            } else {
                replacement = appendTextField.getValue() + replacement;
            }
            return replacement;
        } else if(taskRadio.getValue() == removeValue) {
            return "{match[1]}";
        } else {
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }
    }

    /**
     * @return true if the regular expression is case insensitive
     */
    public boolean isIgnoreCase() {
        // Basic mode is always case-sensitive; the checkbox counts only while Advanced is on,
        // whichever replaceWhatRadio value is set.
        return advanced.getValue() && ignoreCaseCheckbox.getValue();
    }

    // Inserts replacement into text at the caret, but never inside a {...} command; a caret inside
    // a command moves the insertion to just after the closing brace. Example: text "a{b}c" with
    // token "T" gives "aT{b}c" for caret 1 and "a{b}Tc" for caret 2. A caret past the end appends
    // the token.
    private String expandReplacement(String text, final String replacement, final int position) {
        ParseAction<String> e = new ParseAction<String>() {

            public String parse(StringInput r) throws ParsingFailedException {
                int pos = 0;
                boolean replaced = false;
                boolean atSeparator = false;
                StringBuffer sb = new StringBuffer();
                while(true) {
                    // pos counts the characters read so far, so this tests the gap before the next
                    // character. atSeparator carries an insertion deferred from inside a command.
                    if (position == pos || atSeparator) {
                        sb.append(replacement);
                        atSeparator = false;
                        replaced = true;
                    }

                    int ch = r.read();
                    if(ch == -1) {
                        break;
                    }
                    pos++;

                    if (ch == '{') {
                        sb.append((char)ch);
                        while (true) {
                            // The caret falls inside the command; record it so the token is
                            // inserted once the command closes.
                            if (position == pos) {
                                atSeparator = true;
                            }
                            ch = r.read();
                            // For an unclosed brace, the inner loop stops at the end of the text,
                            // and the outer loop then performs the deferred insertion there.
                            if (ch == -1) {
                                break;
                            }
                            pos++;
                            if (ch == '}') {
                                sb.append((char)ch);
                                break;
                            }
                            else {
                                sb.append((char)ch);
                            }
                        }
                    }
                    else {
                        sb.append((char)ch);
                    }
                }
                // replaced stays false only when the caret matched no gap, for example a caret
                // beyond the text length.
                if(!replaced) {
                    sb.append(replacement);
                }
                return sb.toString();
            }
        };
        try {
            return e.parse(new StringInput(text));
        } catch (ParsingFailedException e1) {
            return null;
        }
    }




    public RenameSource<F> getSelectedAspect() {
        return renameAspect.getValue().getAssociatedValue();
    }

    // Null when the None placeholder or a group header is selected, because both carry a null
    // associated value.
    public EditableOption<F> getSelectedProperty() {
        return propertyToRename.getValue().getAssociatedValue();
    }
    //helper classes for combo box
    protected class ThingAdditionDialogOptions extends Options {

        /**
         * Its entries are the None entry plus grouped properties supplied by the Add Property
         * button.
         */
        protected final ComboBoxOption<OptionWithAssociatedValue<? extends PropertyOption<F>>> propertyChooser;
        
        /**
         * listToDisplay must be non-empty; its first element, noneOption when called from the Add
         * Property button, becomes the default.
         */
        private ThingAdditionDialogOptions(List<OptionWithAssociatedValue<? extends PropertyOption<F>>> listToDisplay) {
            propertyChooser = addComboBoxOption("thingChooser","Add Property:", listToDisplay, listToDisplay.get(0));
        }

        public String getPropertyToken() {
            // Wraps the chosen property's key in braces, so a key "x" gives "{x}". None gives an
            // empty string, so expandReplacement then inserts nothing.
            return propertyChooser.getValue().getAssociatedValue() == null ? "" : "{" + propertyChooser.getValue().getAssociatedValue().getKey() + "}";
        }
    }


    // Turns Regex on because basic patterns are regexes, and turns Ignore Case off because basic
    // mode is case-sensitive. It leaves replaceWhatRadio and the Advanced checkbox as they are, so
    // the copied pattern applies only once "Replace parts matching" is selected.
    private void fillAdvancedFromBasic() {
        regexCheckbox.setValue(true);
        ignoreCaseCheckbox.setValue(false);
        replaceWhatField.setValue(getBasicSearchRegex());
        replaceWithField.setValue(getBasicReplacementText());
    }

    // Builds field1, separator1, field2, separator2, field3 in that order. A None field adds no
    // token, but the separator after it is still appended. Example: fields with keys organism,
    // None and strain, with separators S1 and S2, give "{organism}S1S2{strain}".
    private String buildBasicReplacement() {
        String newReplacement = "";

        String[] basicReplacementFieldNames = new String[]{
            firstFieldChooser.getValue().getAssociatedValue() != null ? firstFieldChooser.getValue().getAssociatedValue().getKey() : "",
            secondFieldChooser.getValue().getAssociatedValue() != null ? secondFieldChooser.getValue().getAssociatedValue().getKey() : "",
            thirdFieldChooser.getValue().getAssociatedValue() != null ? thirdFieldChooser.getValue().getAssociatedValue().getKey() : ""
        };

        // Each separator's text is taken from the string form of the selected OptionValue.
        String[] basicReplacementSeparators = new String[]{
            firstSeparatorChooser.getValue() + "",
            secondSeparatorChooser.getValue() + ""
        };

        for(int i = 0; i < basicReplacementFieldNames.length; i++) {
            if(basicReplacementFieldNames[i].length() == 0) {
                newReplacement+="";
            } else {
                newReplacement+="{" + basicReplacementFieldNames[i] + "}";
            }
            // Only two separators exist, so nothing follows the third field.
            if(i < basicReplacementSeparators.length) {
                newReplacement += basicReplacementSeparators[i];
            }
        }
        return newReplacement;
    }

    // Each entry pairs a separator's text with its display label. Index 0, the empty None entry,
    // is the default for both separator choosers.
    private static final OptionValue[] separatorValues = new OptionValue[]{
            new OptionValue("", "None"),
            new OptionValue(" ", "(space)"),
            new OptionValue("-", "-"),
            new OptionValue(" - ", "(space)-(space)"),
            new OptionValue(".", "."),
            new OptionValue(",", ","),
            new OptionValue(", ", ",(space)"),
            new OptionValue("_", "_"),
            new OptionValue("/", "/"),
            new OptionValue(":", ":"),
            new OptionValue("|", "|")
    };
}
