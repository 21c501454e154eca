/*
 * Builds the batch-rename options panel and turns its settings into a Renamer that previews and
 * performs a rename. The constructor lists the given BatchRenameMethod objects in a combo box and
 * shows only the selected method's own options. A change listener refills the three field combos
 * from that method's value choices whenever the selection changes. The panel has a basic group
 * (replace with up to three fields and separators, add text, or remove characters) and an advanced
 * group (match text or regex, plus a replacement expression); the Advanced checkbox decides which
 * group is shown. buildReplacer reads whichever group is active, generatePreview applies the
 * Renamer to at most 20 names, and areValuesGoodEnoughToContinue shows those names in a
 * confirmation dialog before the rename goes ahead.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.RenderingUtilities;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.batchRename.renamingthings.implementations.ExtendedPropertyToggle;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.l;
import com.nordedex.utilities.parsing.implementations.n;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Options class for renaming dialog. Displays parts of its children conditionally based on the selected {@link BatchRenameMethod}
 *
 * @see BatchRenameMethod
 */
public class BatchRenameOptions extends Options {
    /**
     * Option names for the advanced controls. They are public so other code can refer to these
     * options by the same keys.
     */
    public static final String ADVANCED_CHECKBOX = "advancedCheckbox";
    public static final String REPLACE_WHAT_TYPE_RADIO_OPTION = "replaceWhatTypeRadioOption";
    public static final String REPLACE_WHAT_TEXT_FIELD = "replaceWhatTextField";
    public static final String IGNORE_CASE_CHECKBOX = "ignoreCaseCheckbox";
    public static final String IS_REGEX_CHECKBOX = "isRegexCheckbox";
    public static final String REPLACE_WITH_TEXT_FIELD = "replaceWithTextField";

    /**
     * Option name of the radio value that replaces only the parts of the field that match the
     * text.
     */
    public static final String MATCHES_OPTION = "matchesOption";

    /**
     * Option name of the radio value that replaces the whole field.
     */
    public static final String ENTIRE_FIELD_OPTION = "entireFieldOption";

    /**
     * Prefix for the combo entry names. The index in the constructor's list is appended, so a null
     * entry still uses up its index.
     */
    public static final String RENAMABLE_OPTION = "renamableOption";
    /**
     * Holds one entry per non-null method. Its associated value is the method that
     * getSelectedMethod and buildReplacer use.
     */
    private final ComboBoxOption<OptionWithAssociatedValue<BatchRenameMethod>> renameMethodSelector;

    /**
     * The Advanced checkbox. When it is false, buildReplacer uses the basic task radio; when it is
     * true, it uses the advanced fields.
     */
    private BooleanOption advancedOption;
    private final RadioOption<OptionValue> replaceWhatTypeRadio;
    private final StringOption replaceWhatTextField;
    private final BooleanOption regexCheckbox;
    private final BooleanOption ignoreCaseCheckbox;
    private final StringOption replaceWithTextField;

    /**
     * The two choices of replaceWhatTypeRadio. The matches choice enables the text field and the
     * Ignore Case and Regex checkboxes.
     */
    private final OptionValue entireFieldOption = new OptionValue(ENTIRE_FIELD_OPTION, "Replace entire field");
    private final OptionValue matchesOption = new OptionValue(MATCHES_OPTION, "Replace parts matching:");

    //basic options
    private ComboBoxOption<OptionWithAssociatedValue<String>> firstFieldCombo;
    /**
     * The three field combos are refilled by the constructor's listener; the first field combo
     * leaves out the None entry whenever any field is enabled.
     */
    private ComboBoxOption<OptionWithAssociatedValue<String>> secondFieldCombo;
    private ComboBoxOption<OptionWithAssociatedValue<String>> thirdFieldCombo;
    private ComboBoxOption<OptionValue> separatorCombo1;
    private ComboBoxOption<OptionValue> separatorCombo2;
    /**
     * Picks the basic operation: replace, add or remove. Each choice enables only its own
     * dependent controls.
     */
    private RadioOption<OptionValue> taskRadio;
    private OptionValue replaceWithOption;
    private OptionValue addOption;
    private OptionValue removeOption;
    private OptionValue endOption;
    private OptionValue startOption;
    private StringOption appendText;
    private ComboBoxOption<OptionValue> appendPositionCombo;
    private ComboBoxOption<OptionValue> removePositionCombo;
    private IntegerOption removeCountField;

    /**
     * The widest short separator label, used in createPanel as the prototype display value so both
     * separator combos get the same width.
     */
    private static final OptionValue SPACE_VALUE = new OptionValue(" ", "(space)");
    /**
     * Separator choices. Each value is the literal text placed between fields; the first entry
     * adds nothing and is the default for both separator combos.
     */
    private static final OptionValue[] SEPARATOR_VALUES = new OptionValue[]{
            new OptionValue("", "None"),
            SPACE_VALUE,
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

    @Override
    @SuppressWarnings("ConstantConditions")
    protected JPanel createPanel() {
        // Prototype values must be set before super.createPanel builds the components, so the
        // combo widths do not change as the content changes.
        separatorCombo1.setPrototypeDisplayValue(SPACE_VALUE);
        separatorCombo2.setPrototypeDisplayValue(SPACE_VALUE);
        OptionWithAssociatedValue<String> optionPrototype = new OptionWithAssociatedValue<String>("Common Name", "Common Name", "", null);
        firstFieldCombo.setPrototypeDisplayValueWithVariableHeight(optionPrototype);
        secondFieldCombo.setPrototypeDisplayValueWithVariableHeight(optionPrototype);
        thirdFieldCombo.setPrototypeDisplayValueWithVariableHeight(optionPrototype);
        return super.createPanel();
    }

    /**
     * Same as {@link #BatchRenameOptions(java.util.List, java.util.List)} with an empty list of annotation types
     *
     * @param renameProcedures a list of renaming procedures.
     * @see BatchRenameMethod
     */
    public BatchRenameOptions(List<? extends BatchRenameMethod> renameProcedures) {
        // Delegates with an empty annotation type list, so the Add Property dialog offers no
        // annotation types.
        this(renameProcedures, Collections.<String>emptyList());
    }


    /**
     * @param renameProcedures      a list of renaming procedures. Each of these will be displayed in a combo box to allow
     *                              selection of the aspect to rename.
     * @param annotationTypeChoices a list of annotation types offered in the Add Property dialog.
     */
    public BatchRenameOptions(List<? extends BatchRenameMethod> renameProcedures, List<String> annotationTypeChoices) {
        // Requires at least one non-null method: options.get(0) below throws
        // IndexOutOfBoundsException on an empty list.
        super(BatchRenameOptions.class);
        // Placeholder choice with a null associated value. buildBasicReplaceWith treats it as no
        // field.
        final OptionWithAssociatedValue<String> noneOption = new OptionWithAssociatedValue<String>("nothingSelectedOption", "None", "", null);

        // Refills the field combos from the selected method's choices. Choices with a null value
        // stay listed but are disabled.
        final SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                List<OptionWithAssociatedValue<String>> fieldList = getSelectedMethod().getValueChoices();
                fieldList = disableNullValues(fieldList);
                List<OptionWithAssociatedValue<String>> selectionList = new ArrayList<OptionWithAssociatedValue<String>>();
                selectionList.add(noneOption);
                selectionList.addAll(fieldList);
                // The index comes from fieldList, which has no None entry, so it can index the
                // first combo's new possible values directly.
                int firstEnabledIndex = indexOfFirstEnabled(fieldList);
                if (firstEnabledIndex != -1) {
                    firstFieldCombo.setPossibleValues(fieldList);
                    firstFieldCombo.setValue(firstFieldCombo.getPossibleOptionValues().get(firstEnabledIndex));
                } else {
                    //all options are disabled
                    firstFieldCombo.setPossibleValues(selectionList);
                    // When every field is disabled, the first combo falls back to the list with
                    // None and selects None at index 0.
                    firstFieldCombo.setValue(firstFieldCombo.getPossibleOptionValues().get(0));
                }
                // The second and third combos always offer None first, so they can stay unused.
                secondFieldCombo.setPossibleValues(selectionList);
                thirdFieldCombo.setPossibleValues(selectionList);
            }
        };

        Options renameMethodChildOptions = addChildOptions("renameMethodChildOptions", "Rename Method", "What aspect to rename");
        List<OptionWithAssociatedValue<BatchRenameMethod>> options = new LinkedList<OptionWithAssociatedValue<BatchRenameMethod>>();
        // Keys use the position in the original list, including null entries. For example, methods
        // [A, null, B] give keys ending 0 and 2.
        for (int i = 0; i < renameProcedures.size(); i++) {
            BatchRenameMethod method = renameProcedures.get(i);
            if (method == null) {
                continue;
            }
            String name2 = method.getName2();
            options.add(new OptionWithAssociatedValue<BatchRenameMethod>(RENAMABLE_OPTION + i, name2, "",
                    renameProcedures.get(i)));
        }
        // The first non-null method is selected by default.
        renameMethodSelector = renameMethodChildOptions.addComboBoxOption("selectedRenameMethod", "Aspect to Rename:", options, options.get(0));
        addLabel(" ");

        // counter numbers the child option names. It also advances past null methods, but not past
        // methods that have no options.
        int counter = 0;
        for (BatchRenameMethod method : renameProcedures) {
            if (method == null) {
                counter++;
                continue;
            }
            Options suboptions = method.getOptions();
            if (suboptions == null) {
                continue;
            }
            renameMethodChildOptions.addChildOptions("BatchRenameSubOptions" + counter++, "", "", suboptions);
            // Changes in a method's own options also refresh the field combos.
            renameMethodChildOptions.addChangeListener(listener);
        }

        Options basicSuperOptions = new Options(BatchRenameUtils.class);

        replaceWithOption = new OptionValue("replaceWithRadioButton", "Replace with ");
        addOption = new OptionValue("appendRadioButton", "Add ");
        // Each task choice only reveals its own controls; buildReplacer later compares taskRadio's
        // value with these objects by identity.
        removeOption = new OptionValue("removeRremoveRadioButtonadioButton", "Remove ");

        taskRadio = basicSuperOptions.addRadioOption("task", "",
                new OptionValue[]{replaceWithOption, addOption, removeOption},
                replaceWithOption, Alignment.VERTICAL_ALIGN);
        taskRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Each field combo starts with only None; the constructor's final listener call fills
        // them.
        firstFieldCombo = basicSuperOptions.addComboBoxOption("r1", "", Collections.singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithOption, firstFieldCombo, true);
        separatorCombo1 = basicSuperOptions.addComboBoxOption("rSep", "", SEPARATOR_VALUES, SEPARATOR_VALUES[0]);
        taskRadio.addDependent(replaceWithOption, separatorCombo1, true);
        secondFieldCombo = basicSuperOptions.addComboBoxOption("r2", "", Collections.singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithOption, secondFieldCombo, true);
        separatorCombo2 = basicSuperOptions.addComboBoxOption("rSep2", "", SEPARATOR_VALUES, SEPARATOR_VALUES[0]);
        taskRadio.addDependent(replaceWithOption, separatorCombo2, true);
        thirdFieldCombo = basicSuperOptions.addComboBoxOption("r3", "", Collections.singletonList(noneOption), noneOption);
        taskRadio.addDependent(replaceWithOption, thirdFieldCombo, true);

        endOption = new OptionValue("endValue", "end");
        startOption = new OptionValue("startValue", "start");
        appendText = basicSuperOptions.addStringOption("appendTextField", "", "");
        taskRadio.addDependent(addOption, appendText, true);
        appendPositionCombo = basicSuperOptions.addComboBoxOption("appendPositionComboBox", " to ", Arrays.asList(endOption, startOption), endOption);
        taskRadio.addDependent(addOption, appendPositionCombo, true);

        // Remove count starts at 1 and cannot go below 1.
        removeCountField = basicSuperOptions.addIntegerOption("removeHowMuchIntegerOption", "", 1, 1, Integer.MAX_VALUE);
        taskRadio.addDependent(removeOption, removeCountField, true);
        removePositionCombo = basicSuperOptions.addComboBoxOption("removePositionComboBox", " character(s) from ",
                Arrays.asList(endOption, startOption), endOption);
        taskRadio.addDependent(removeOption, removePositionCombo, true);

        addChildOptions("basicSuperOptions", null, null, basicSuperOptions, true);


        Options advancedSuperOptions = new Options(BatchRenameUtils.class);
        // The Advanced checkbox is added to this object, not to either group, so it stays visible
        // while it switches between the groups.
        advancedOption = addBooleanOption(ADVANCED_CHECKBOX, "Advanced", false);
        advancedOption.setAdvanced(true);
        replaceWhatTypeRadio = advancedSuperOptions.addRadioOption(REPLACE_WHAT_TYPE_RADIO_OPTION, "", new OptionValue[]{
                entireFieldOption,
                matchesOption},
                entireFieldOption,
                Alignment.VERTICAL_ALIGN
        );
        replaceWhatTypeRadio.setAdvanced(true);
        replaceWhatTypeRadio.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        replaceWhatTextField = advancedSuperOptions.addStringOption(REPLACE_WHAT_TEXT_FIELD, "", "");
        replaceWhatTextField.setAdvanced(true);
        replaceWhatTypeRadio.addDependent(matchesOption, replaceWhatTextField, true);
        ignoreCaseCheckbox = advancedSuperOptions.addBooleanOption(IGNORE_CASE_CHECKBOX, "Ignore Case", true);
        ignoreCaseCheckbox.setAdvanced(true);
        replaceWhatTypeRadio.addDependent(matchesOption, ignoreCaseCheckbox, true);
        regexCheckbox = advancedSuperOptions.addBooleanOption(IS_REGEX_CHECKBOX, "Regex", false);
        regexCheckbox.setAdvanced(true);
        replaceWhatTypeRadio.addDependent(matchesOption, regexCheckbox, true);

        // Lays out the replacement text field and the Add Property button side by side.
        advancedSuperOptions.beginAlignHorizontally(null, false);
        replaceWithTextField = advancedSuperOptions.addStringOption(REPLACE_WITH_TEXT_FIELD, "  With: ", "");
        replaceWithTextField.setAdvanced(true);
        ButtonOption plusOption = advancedSuperOptions.addButtonOption("plusButton", "", "Add Property...");
        plusOption.setAdvanced(true);
        plusOption.setDescription("Add information associated with the selected document(s) to the new name");
        plusOption.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds the same None-first list the field combos use and offers it in the Add
                // Property dialog.
                List<OptionWithAssociatedValue<String>> fieldList = getSelectedMethod().getValueChoices();
                fieldList = disableNullValues(fieldList);
                List<OptionWithAssociatedValue<String>> selectionList = new ArrayList<OptionWithAssociatedValue<String>>();
                selectionList.add(noneOption);
                selectionList.addAll(fieldList);
                AddPropertyDialogOptions plusOptions = new AddPropertyDialogOptions(selectionList, annotationTypeChoices);
                plusOptions.restorePreferences();
                if (Dialogs.showOptionsDialog(plusOptions, "Add New Property", true)) {
                    plusOptions.savePreferences();
                    // Reads the caret before setting the value, because setValue would move it.
                    // insertProperty puts the new text at this position.
                    int oldPosition = ((JTextField) replaceWithTextField.getComponent()).getCaretPosition();
                    String oldValue = replaceWithTextField.getValue();
                    String newText = plusOptions.getSelectedText();
                    // insertProperty returns null if parsing fails, so the field is then set to
                    // null.
                    String newValue = insertProperty(oldValue, newText, oldPosition);
                    replaceWithTextField.setValue(newValue);
                }
            }
        });

        advancedSuperOptions.endAlignHorizontally();

        addChildOptions("advancedSuperOptions", " ", null, advancedSuperOptions, true);

        // The advanced group is tied to the checkbox being true and the basic group to it being
        // false.
        advancedOption.addChildOptionsDependent(advancedSuperOptions, true, true);
        advancedOption.addChildOptionsDependent(basicSuperOptions, false, false);

        Option helpOption = addCustomComponent(() -> {
            final JButton helpButton = new JButton(new AbstractAction("Help") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    //shows help text in a non-modal dialog
                    Dialogs.DialogOptions helpOptions = new Dialogs.DialogOptions(new String[]{"Close"}, "Advanced Batch Rename Help");
                    // Non-modal, so the help can stay open while the options are edited.
                    helpOptions.setModal(false);
                    Dialogs.showDialog(helpOptions, getAdvancedHelpText(), null);
                }
            });
            JButton fillFromBasicButton = new JButton(new AbstractAction("Fill From Basic") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    fillAdvancedFromBasic();
                }
            });
            fillFromBasicButton.setToolTipText("Fill in advanced replacement options using the non-advanced options");
            JPanel toReturn = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)) {
                @Override
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    helpButton.setEnabled(enabled);
                }
            };
            toReturn.setOpaque(false);
            helpButton.setOpaque(false);
            toReturn.add(helpButton);
            fillFromBasicButton.setOpaque(false);
            toReturn.add(fillFromBasicButton);
            return toReturn;
        });
        helpOption.setAdvanced(true);
        helpOption.setSpanningComponent(true);

        // Shows only the selected method's options and hides those of every other non-null method
        // that has options.
        SimpleListener listener1 = new SimpleListener() {
            @Override
            public void objectChanged() {
                for (BatchRenameMethod method : renameProcedures) {
                    if (method == null) {
                        continue;
                    }
                    Options options1 = method.getOptions();
                    if (options1 == null) {
                        continue;
                    }

                    if (renameMethodSelector.getValue().getAssociatedValue().equals(method)) {
                        options1.setVisible(true);
                    } else {
                        options1.setVisible(false);
                    }
                }
            }
        };

        // listener1 is added before listener, so visibility is updated before the field combos are
        // refilled.
        renameMethodSelector.addChangeListener(listener1);
        renameMethodSelector.addChangeListener(listener);
        // Both listeners are run once by hand so the initial visibility and field lists match the
        // default selection.
        listener1.objectChanged();
        listener.objectChanged();
    }

    /**
     * Returns the index of the first enabled value, or -1 when the list is empty or every value is
     * disabled.
     */
    private static int indexOfFirstEnabled(List<? extends OptionValue> valueList) {
        for (int i = 0; i < valueList.size(); i++) {
            if (valueList.get(i).isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the options for the advanced tab so that it mirrors the basic tab
     */
    private void fillAdvancedFromBasic() {
        // Converts the basic settings into an equivalent regex and replacement expression in the
        // advanced fields. Group 1 of the regex keeps the text that must survive.
        String replaceWhat;
        String replaceWith;

        OptionValue operation = taskRadio.getValue();

        //set replace what
        if (operation.equals(replaceWithOption) || operation.equals(addOption)) {
            // Replace and add both capture the whole name. For example, adding "_x" at the end
            // gives the expression "{match[1]}_x".
            replaceWhat = "(.*)";
        } else if (taskRadio.getValue() == removeOption) {
            String oneChar = "(.*)";
            String extraChars = "";
            // The count is at least 1, so extraChars is never empty. Removing 3 from the end gives
            // "(.*).{3}"; removing 3 from the start gives ".{3}(.*)".
            int count = (Integer) removeCountField.getValue();
            if (count > 0) {
                extraChars = ".{" + count + "}";
            }
            if (removePositionCombo.getValue() == endOption) {
                replaceWhat = oneChar + extraChars;
            } else {
                replaceWhat = extraChars + oneChar;
            }
        } else {
            // Reached only if taskRadio holds a value other than the three basic ones.
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }

        //set replace with
        if (taskRadio.getValue() == replaceWithOption) {
            replaceWith = buildBasicReplaceWith();
        } else if (taskRadio.getValue() == addOption) {
            String oldText = "{match[1]}";
            if (appendPositionCombo.getValue() == endOption) {
                replaceWith = oldText + (String) appendText.getValue();
            } else {
                replaceWith = (String) appendText.getValue() + oldText;
            }
        } else if (taskRadio.getValue() == removeOption) {
            // Keeps only the captured part, which drops the characters matched by extraChars.
            replaceWith = "{match[1]}";
        } else {
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }

        // Sets Regex on so the generated pattern is read as a regex, and Ignore Case off.
        regexCheckbox.setValue(true);
        ignoreCaseCheckbox.setValue(false);

        replaceWhatTextField.setValue(replaceWhat);
        replaceWithTextField.setValue(replaceWith);
    }

    /**
     * Returns the method whose option combo entry is selected; the constructor makes sure at least
     * one exists.
     */
    public BatchRenameMethod getSelectedMethod() {
        return renameMethodSelector.getValue().getAssociatedValue();
    }

    private String getAdvancedHelpText() {
        return "<html>" +
                "<b>Annotation Editing:</b> Batch copying of annotation names or properties is available in the sequence view and annotations table by clicking <b>Edit Annotations</b> after selecting all the target annotations.<br>" +
                "<br>" +
                "<b>Replace entire field</b>: Replaces the entire contents of the selected field (eg. Name) with the new content specified below.<br>" +
                "<br>" +
                "<b>Replace parts matching</b>: Each part of the name which matches the specified text will be replaced with text specified below. If <b>Regex</b> is selected then a regular expression can be used to find matches. This uses the Java regular expression engine (refer to the <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\">Java documentation</a> or one of the many regular expression tutorials on the internet).<br>" +
                "<br>" +
                "<b>With</b>: This specifies what the matching text will be replaced with. It accepts a custom notation for specifying a combination of fixed text and values from other fields. Curly braces '{' and '}' are used to mark commands which insert particular text on a per-document basis. Any text outside curly braces is inserted as-is. The only exceptions are when you want an actual curly brace or a back-slash which must have a backslash in front of them (eg. '\\{' gives '{',  '\\}' gives '}' and '\\\\' gives '\\'.<br>" +
                "Commands:<ul>" +
                "<li>{$field} - inserts the contents of another field (eg. {$organism} for the Organism field). The field name is case sensitive and is usually different from what is shown in Geneious, click the 'Add Property' button for the list of names." +
                "<li>{$field[2]} - inserts the second character from the given field (replace 2 with desired position)." +
                "<li>{$field[3:6]} - inserts characters 3 to 6 from the given field (replace 3 and 6 with desired range). Text can be taken from the field which is being replaced. Eg. name can be replaced with a sub-section of the name, essentially removing parts of it." +
                "<li>{$field[length-1:length]} - \"length\" is a special keyword which is replaced with the length of the given field. This example will insert the last 2 characters from the given field." +
                "<li>{@property} - inserts the value from a property on the \"source\" annotation of a sequence. Accepts positions and ranges also. The name of the property is the same as the name shown in the Sequence View. Eg. {@db_xref}" +
                "<li>{count[2,3]} - inserts a counter which is increased once for each document. The 2 specifies how long the text should be, padded out with zeros. Eg. {count[2]} will give 01, 02, 03 etc. The 3 specifies the starting value, but this is optional. Eg. {count[1,3]} will give 3, 4, 5, etc." +
                "<li>{dup[1,2]} - same as count command but is inserted only for documents which will have the same value, whereas count is always inserted." +
                "<li>{match} - inserts the text which is being replaced. Ie. the text which matched your regular expression." +
                "<li>{match[1]} - inserts part of the matched regex, where the part was surrounded by brackets. The 1 specifies which of the parts (if several are surrounded by brackets). Eg. if the regex is \"(ab)cd(ef)\" then {match[2]} will give you the part that matches \"ef\"." +
                "<li>{anno:annoType:Name:} - inserts the name from an annotation of type \"annoType\". Non-truncated annotations will be preferred over truncated ones, but if there are multiple annotations of type \"annoType\", the operation will fail." +
                "<li>{anno:annoType:propName:} - inserts the value of the annotation property with the name \"propName\" from an annotation of type \"annoType\". Non-truncated annotations will be preferred over truncated ones, but if there are multiple annotations of the same type and with the same property, the operation will fail." +
                "<li>{anno:annoType:propName:[3:6]} - like above but only inserts characters 3 to 6 from the property value." +
                "</ul>More complex operations can be completed by performing batch rename twice. Eg. to copy the second word from the Organism field to the Name field, first copy the entire organism value to name then do a second operation to remove the first word: Replace ^\\S+\\s+(\\S+).* with {match[1]}." +
                "</html>";
    }

    /**
     * Basic add and basic remove return simple renamers that ignore renamingData. The replace
     * cases build a ReplaceRenamer from a replacement expression. A null ReplacementSpec means the
     * entire field is replaced.
     */
    public Renamer buildReplacer() throws DocumentOperationException {
        BatchRenameUtils.ReplaceRenamer.ReplacementSpec replacementSpec;
        String replaceWithText;

        if ((!advancedOption.getValue()) && (taskRadio.getValue() == addOption)) {
            // The text is read once here, so later edits in the panel do not change a renamer that
            // has already been built.
            final String text = (String) appendText.getValue();
            if (appendPositionCombo.getValue() == endOption) {
                return new Renamer() {
                    @Override
                    public String rename(String original, Map<String, String> renamingData) {
                        return original + text;
                    }
                };
            } else {  //start
                return new Renamer() {
                    @Override
                    public String rename(String original, Map<String, String> renamingData) {
                        return text + original;
                    }
                };
            }
        }

        if ((!advancedOption.getValue()) && (taskRadio.getValue() == removeOption)) {
            final int intValue = (Integer) removeCountField.getValue();
            final boolean fromStart = removePositionCombo.getValue() == startOption;
            return new Renamer() {
                @Override
                public String rename(String original, Map<String, String> renamingData) {
                    // A count larger than the name leaves it unchanged; a count equal to its
                    // length gives an empty name. For example, removing 2 from the end of "abcdef"
                    // gives "abcd".
                    if (intValue > original.length()) {
                        return original;
                    }
                    if (fromStart) {
                        return original.substring(intValue, original.length());
                    } else {  //from end
                        return original.substring(0, original.length() - intValue);
                    }
                }
            };
        }

        if ((!advancedOption.getValue()) && (taskRadio.getValue() == replaceWithOption)) {
            replacementSpec = null;
            replaceWithText = buildBasicReplaceWith();
        } else if (!advancedOption.getValue()) {
            // Reached when Advanced is off and taskRadio holds none of the three basic values.
            throw new IllegalStateException("unknown configuration of options. Expected it to be advanced at this point.");
        } else { //advanced is selected
            // Ignore Case is read here but only used in the ReplacementSpec for the matches
            // choice.
            boolean ignoreCase = ignoreCaseCheckbox.getValue();
            if (replaceWhatTypeRadio.getValue().equals(entireFieldOption)) {
                replacementSpec = null;
            } else {
                boolean isRegex = regexCheckbox.getValue();
                String replaceWhat = replaceWhatTextField.getValue();
                replacementSpec = new BatchRenameUtils.ReplaceRenamer.ReplacementSpec(replaceWhat, isRegex, ignoreCase);
            }
            replaceWithText = replaceWithTextField.getValue();
        }

        try {
            // A Counter is created only when the expression has an unescaped count tag.
            boolean usesCounter = hasCountTag(replaceWithText);
            BatchRenameMethod aMethod = getSelectedMethod();
            // Methods that support extended properties load them only when the expression refers
            // to an annotation.
            if(aMethod instanceof ExtendedPropertyToggle) {
                ((ExtendedPropertyToggle)aMethod).setIncludeExtendedProperties(hasAnnotationTag(replaceWithText));
            }
            BatchRenameUtils.ReplaceRenamer renamer = new BatchRenameUtils.ReplaceRenamer(replacementSpec, replaceWithText, getAnnotationNames(aMethod), null, usesCounter ? new BatchRenameUtils.Counter() : null);
            // The dup tag needs to know how often each name occurs. The first renamer, built
            // without a name counter, is run over the method to count names. The result feeds a
            // second renamer that has its own new Counter.
            if (hasDupTag(replaceWithText)) {
                Map<String, Integer> nameCounts = BatchRenameUtils.countDuplicateNames(ProgressListener.EMPTY, renamer, aMethod);
                BatchRenameUtils.NameCounter nameCounter = new BatchRenameUtils.NameCounter(nameCounts);
                renamer = new BatchRenameUtils.ReplaceRenamer(replacementSpec, replaceWithText, getAnnotationNames(aMethod), nameCounter, usesCounter ? new BatchRenameUtils.Counter() : null);
            }
            return renamer;
        } catch (ParsingFailedException e1) {
            // Turns a parse error into a user-facing exception that includes the expression that
            // failed.
            throw BatchRenameUtils.toUserException(e1, replaceWithText);
        }
    }

    private static boolean hasDupTag(String pattern) {
        return containsTag(pattern, "dup");
    }
    private static boolean hasCountTag(String pattern) {
        return containsTag(pattern, "count");
    }
    private static boolean hasAnnotationTag(String pattern) {
        // A plain substring check: unlike containsTag, it does not skip a brace that has a
        // backslash before it.
        return pattern.contains("{anno");
    }

    /**
     * @return true if pattern contains an unescaped tag in the form {tagName[..} or {tagName}
     */
    static boolean containsTag(String pattern, String tagName) {
        // Matches a brace at the start or after any character except a backslash, optional spaces,
        // the tag name, more optional spaces, then "[" or "}". For example, "{count[2]}" and "a{
        // count }" match, but "\{count}" does not.
        Pattern countPattern = Pattern.compile("(^|[^\\\\])\\{ *" + tagName + " *[\\[\\}]");  //the leading group skips escaped braces
        Matcher matcher = countPattern.matcher(pattern);
        return matcher.find();
    }

    /**
     * Collects the non-null associated values of the method's choices in order. The LinkedHashSet
     * drops duplicates and keeps first-seen order.
     */
    private static Set<String> getAnnotationNames(BatchRenameMethod method) {
        List<OptionWithAssociatedValue<String>> annotationNameMethods = method.getValueChoices();
        Set<String> toReturn = new LinkedHashSet<String>();
        for (OptionWithAssociatedValue<String> annotationNameMethod : annotationNameMethods) {
            if (annotationNameMethod.getAssociatedValue() != null) {
                toReturn.add(annotationNameMethod.getAssociatedValue());
            }
        }
        return toReturn;
    }

    /**
     * Changes the given options in place and returns the same list. Null-valued entries stay
     * visible but become disabled.
     */
    private static List<OptionWithAssociatedValue<String>> disableNullValues(List<OptionWithAssociatedValue<String>> options) {
        for (OptionWithAssociatedValue<String> option : options) {
            if (option.getAssociatedValue() == null) {
                option.setEnabled(false);
            }
        }
        return options;
    }

    //returns null if the insertion string is invalid in some way (eg. unclosed bracket).
    private String insertProperty(String old, final String replacement, final int caret) {
        // Copies the characters in order and inserts replacement at the caret offset. A caret that
        // falls between a "{" and its closing "}" moves the insertion to just after the "}". For
        // example, old "ab{cd}e" with caret 3 gives "ab{cd}" + replacement + "e".
        f<String> p = new f<String>() {
            public String a(l input) throws ParsingFailedException {
                boolean insertPending = false;
                int offset = 0;
                boolean added = false;
                StringBuilder output = new StringBuilder();
                while (true) {
                    // offset counts the characters copied so far, so caret 0 inserts before the
                    // first character and a caret equal to the length inserts after the last.
                    if (caret == offset || insertPending) {
                        output.append(replacement);
                        insertPending = false;
                        added = true;
                    }

                    // A value of -1 ends the input.
                    int next = input.a();
                    if (next == -1) {
                        break;
                    }
                    offset++;
                    if (next == '{') {
                        output.append((char) next);
                        while (true) {
                            //a caret inside curly braces defers the insertion until after the closing brace
                            if (caret == offset) {
                                insertPending = true;
                            }
                            next = input.a();
                            if (next == -1) {
                                break;
                            }
                            offset++;
                            // The closing brace is copied before leaving the inner loop, so the
                            // pending insertion lands after it.
                            if (next == '}') {
                                output.append((char) next);
                                break;
                            }
                            output.append((char) next);
                        }
                        continue;
                    }
                    output.append((char) next);
                }

                // If the caret never matched an offset (for example, it is past the end of the
                // text), the replacement is added at the end.
                if (added) {
                    return output.toString();
                }
                output.append(replacement);
                return output.toString();
            }

            @Override
            public Object b(l input) throws ParsingFailedException {
                return a(input);
            }
        };

        try {
            // A parse failure returns null instead of throwing.
            return (String) p.b(new n(old));
        } catch (ParsingFailedException e) {
            return null;
        }

    }

    /**
     * Joins the three chosen fields, each as "{value}", with the two separators. A field set to
     * None adds nothing, but the separator after it is still added. For example, values A and B
     * with None third give "{A}" + separator1 + "{B}" + separator2.
     */
    private String buildBasicReplaceWith() {
        String to = "";
        String[] fields = new String[]{
                firstFieldCombo.getValue().getAssociatedValue() != null ? firstFieldCombo.getValue().getAssociatedValue() : "",
                secondFieldCombo.getValue().getAssociatedValue() != null ? secondFieldCombo.getValue().getAssociatedValue() : "",
                thirdFieldCombo.getValue().getAssociatedValue() != null ? thirdFieldCombo.getValue().getAssociatedValue() : ""
        };
        String[] separators = new String[]{
                "" + separatorCombo1.getValue(),
                "" + separatorCombo2.getValue()
        };
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].length() == 0) {
                to += "";
            } else {
                to = to + "{" + fields[i] + "}";
            }
            if (i < separators.length) {
                to += separators[i];
            }
        }

        return to;
    }

    public boolean areValuesGoodEnoughToContinue() {
        if (verifyOptionsAreValid() != null) {
            return true;
        }
        // Skips the preview and returns true when either of these checks holds.
        if (p.m() || p.n()) {
            return true;
        }

        try {

            // The run method cannot throw the checked exception, so it is stored here and rethrown
            // below, after the task ends.
            final AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>();
            RunnableWithProgress<Pair<List<String>, List<String>>> runnableWithProgress = new RunnableWithProgress<Pair<List<String>, List<String>>>() {
                public Pair<List<String>, List<String>> run(ProgressListener progressListener) {
                    try {
                        return generatePreview(progressListener);
                    } catch (DocumentOperationException e) {
                        exception.set(e);
                        return null;
                    }
                }
            };
            final Pair<List<String>, List<String>> result;
            // On the event thread the preview runs behind a progress dialog; on any other thread
            // it runs directly without progress reporting.
            if (SwingUtilities.isEventDispatchThread()) {
                result = DelayDialog.executeTask(getPanel(), "Preparing Preview...", runnableWithProgress, true);
            } else {
                result = runnableWithProgress.run(ProgressListener.EMPTY);
            }

            DocumentOperationException e = exception.get();
            if (e != null) {
                throw e;
            }
            final List<String> before = result.getItemA();
            final List<String> after = result.getItemB();

            final AtomicBoolean continueWithRename = new AtomicBoolean(true);
            // No dialog is shown during tests or when there are no names; continueWithRename then
            // stays true.
            if (!TestGeneious.isRunningTest() && !before.isEmpty()) {
                // The dialog is shown on the event thread, and this code waits for the user's
                // answer.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        continueWithRename.set(Dialogs.showOptionsDialog(new PreviewOptions(before, after, usesDupTag()),
                        "Confirm Batch Rename", false, null));
                    }
                });
            }
            return continueWithRename.get();

        } catch (DocumentOperationException.Canceled canceled) {
            // A cancelled preview returns false, so the rename does not run.
            return false; //so it doesn't do the rename
        } catch (DocumentOperationException e) {
            // Other preview failures are shown to the user and also block the rename.
            showRenameFailure(e);
            return false;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param progressListener progress listener to use in generating the preview
     * @return Pair where items a & b are lists containing the old and new names of the documents respectively.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if there was a failure when generating the preview.
     */
    Pair<List<String>, List<String>> generatePreview(ProgressListener progressListener) throws DocumentOperationException {
        // Builds the renamer once and applies it to names 0 up to the limit. The limit is the
        // smaller of 20 and the name count, so 5 names preview 5 and 100 names preview 20.
        final BatchRenameMethod method = getSelectedMethod();
        Renamer replacer;
        replacer = buildReplacer();
        List<String> before = new ArrayList<String>();
        List<String> after = new ArrayList<String>();
        int nameCount = method.getNameCount();
        int maxPreviewNames = 20;
        int limit = Math.min(maxPreviewNames, nameCount);
        try {
            for (int i = 0; i < limit; i++) {
                try {
                    // Element 0 is the current name and element 1 is the renamed one.
                    List<String> thisName = method.getNames(replacer, i);
                    before.add(thisName.get(0));
                    after.add(thisName.get(1));
                } catch (BatchRenameMethod.CantGetNameException e) {
                    // A name that cannot be read becomes an error row with the reason, and the
                    // preview goes on.
                    before.add("<html><font color=\"Red\"><i>Error</i></font></html>");
                    after.add("<html><i>" + e.getMessage() + "</i></html>");
                }
                // A true return from setProgress means the user cancelled.
                if (progressListener.setProgress(i, limit)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        } catch (ParsingFailedException e) {
            if (!(replacer instanceof BatchRenameUtils.ReplaceRenamer)) {
                throw new IllegalStateException("parsing replace with text shouldn't result in an error when there");
            }
            // Parse errors are reported with the replacement expression so the user can see which
            // text failed.
            throw BatchRenameUtils.toUserException(e, ((BatchRenameUtils.ReplaceRenamer) replacer).getExpression());
        }
        return new Pair<List<String>, List<String>>(before, after);
    }

    void showRenameFailure(DocumentOperationException e) {
        // Shows the exception message with an information icon.
        Dialogs.showMessageDialog(e.getMessage(), "Batch Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Switches to basic mode with the add task and the given text. The append position is not
     * changed.
     */
    public void setBasicAppend(String appendText) {
        advancedOption.setValue(false);
        taskRadio.setValue(addOption);
        this.appendText.setValue(appendText);
    }

    public void setBasicOperation(BasicRadioButton type) {
        // REPLACE_WITH and ADD map to their own values; any other value, null included, selects
        // remove.
        taskRadio.setValue(type == BasicRadioButton.REPLACE_WITH ? replaceWithOption : type == BasicRadioButton.ADD ? addOption : removeOption);
    }

    private boolean usesDupTag() {
        // Checks only for the exact text "{dup}" in the advanced field; basic mode never counts as
        // using the dup tag.
        return advancedOption.getValue() && replaceWithTextField.getValue().contains("{dup}");
    }

    /**
     * Confirmation dialog contents: a warning that the rename cannot be undone, a count line, and
     * the old/new name table.
     */
    static class PreviewOptions extends Options {

        private final PreviewTable previewTable;
        private final LabelOption cannotUndoLabel;
        private final LabelOption countLabel;

        public PreviewOptions(List<String> oldNames, List<String> newNames, boolean warnUserThatPreviewMayDifferToActual) {
            previewTable = new PreviewTable(oldNames, newNames);
            String cannotUndoText = "<html>" +
                    "<font color=\"9F0000\">Batch rename cannot be undone</font>" +
                    "</html>";
            cannotUndoLabel = addLabelWithIcon(cannotUndoText, StandardIcons.warning.getIcons());
            // The returned label is cast through Object to LabelOption so createPanel can wrap it.
            countLabel = (LabelOption) (Object) addLabel(buildPreviewMessage(warnUserThatPreviewMayDifferToActual, oldNames.size()));
        }

        /**
         * count is the number of previewed names: 1 gives "the first name" and 20 gives "the first
         * 20 names". The dup warning is added in front when required.
         */
        private String buildPreviewMessage(boolean warningRequired, int count) {
            String html = "<html>";
            if (warningRequired) {
                html += "<br/><b>Numbers shown below for the dup tag may differ during the final rename.</b><br/> Using {dup} can be very slow and memory intensive on large documents<br/><br/>";
            }
            html += "<font color=\"gray\">Previewing the first " + (count == 1 ? "name" : (count + " names")) + "</font></html>";
            return html;
        }

        @Override
        protected JPanel createPanel() {
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

            mainPanel.add(wrapLabel(cannotUndoLabel));
            mainPanel.add(wrapLabel(countLabel));
            mainPanel.add(previewTable.getComponent());
            return mainPanel;
        }

        /**
         * The glue before the label pushes it to the right; the empty border adds 5 pixels below
         * it.
         */
        private JPanel wrapLabel(LabelOption label) {
            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.LINE_AXIS));
            labelPanel.add(Box.createHorizontalGlue());
            labelPanel.add(label.getComponent());
            labelPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            return labelPanel;
        }
    }

    /**
     * Read-only two-column table showing old and new names side by side, inside a scroll pane.
     */
    static class PreviewTable {
        private JTable table;
        private JScrollPane scrollPane;

        public PreviewTable(final List<? extends CharSequence> oldNames, final List<? extends CharSequence> newNames) {
            // Rows are read by the same index from both lists, so they must be the same length.
            if (oldNames.size() != newNames.size()) {
                throw new IllegalArgumentException("old names and new names must be same size");
            }
            table = new JTable() {
                @Override
                public Dimension getPreferredScrollableViewportSize() {
                    // Asks for the table's full height plus the header and the horizontal scroll
                    // bar, so short lists show without a vertical scroll bar.
                    return new Dimension(table.getPreferredSize().width, table.getPreferredSize().height + table.getTableHeader().getPreferredSize().height +
                            scrollPane.getHorizontalScrollBar().getPreferredSize().height);  // leaves room for the horizontal scroll bar
                }
            };
            RenderingUtilities.a(table);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            final AbstractTableModel tableModel = new AbstractTableModel() {
                @Override
                public int getRowCount() {
                    return oldNames.size();
                }

                @Override
                public int getColumnCount() {
                    // Column 0 holds old names and column 1 new names; any other index gives an
                    // empty string.
                    return 2;
                }

                @Override
                public String getColumnName(int column) {
                    return column == 0 ? "Old name" : (column == 1 ? "New name" : "");
                }

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                    return String.class;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    return columnIndex == 0 ? oldNames.get(rowIndex) : (columnIndex == 1 ? newNames.get(rowIndex) : "");
                }
            };
            table.setModel(tableModel);
            table.getTableHeader().setReorderingAllowed(false);
            // Gives each of the two columns the same starting width of 250.
            for (int i = 0; i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setPreferredWidth(250);
            }

            scrollPane = new JScrollPane(table);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            // Clicking the scroll pane outside the rows clears the table selection.
            scrollPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    table.clearSelection();
                }
            });
        }

        public JComponent getComponent() {
            return scrollPane;
        }
    }

    /**
     * Basic operations that setBasicOperation can select.
     */
    public enum BasicRadioButton {
        REPLACE_WITH, ADD, REMOVE
    }
}
