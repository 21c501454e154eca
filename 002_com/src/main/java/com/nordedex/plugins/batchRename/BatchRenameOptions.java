/*
 * Builds the batch-rename options panel and turns the user's current choices into a NameGenerator
 * that renames documents. The constructor creates three groups. One selects the rename method and
 * nests that method's own options. The basic group replaces the name with up to three value tokens
 * and separators, adds text, or removes characters. The advanced group replaces the entire field
 * or the parts matching a literal or regex with a pattern text. Listeners show only the selected
 * method's options and refill the token combos from that method's value names. createRenamer reads
 * this shared option state, and areValuesGoodEnoughToContinue uses it to preview up to 20 renames
 * and ask for confirmation.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.batchRename.renamingthings.implementations.MetadataRenameMethod;
import com.nordedex.utilities.TableUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.CharacterSource;
import com.nordedex.utilities.parsing.implementations.StringCharacterSource;

import java.awt.BorderLayout;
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
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.TokenParser;

/**
 * Here are where the options for batch renaming are encapsulated.
 *
 */
public class BatchRenameOptions extends Options {


    
    /**
     * Fixes each combo's width from a prototype string, so the combos do not resize whenever the
     * value-name updater replaces their lists. The prototypes are set on the existing components
     * before the superclass builds the panel from them.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    protected JPanel createPanel() {
        ((JComboBox)separatorCombo.getComponent()).setPrototypeDisplayValue("(space)");
        ((JComboBox)separatorCombo2.getComponent()).setPrototypeDisplayValue("(space)");
        ((JComboBox)prefixCombo.getComponent()).setPrototypeDisplayValue("Common Name");
        ((JComboBox)middleCombo.getComponent()).setPrototypeDisplayValue("Common Name");
        ((JComboBox)suffixCombo.getComponent()).setPrototypeDisplayValue("Common Name");
        return super.createPanel();
    }

    /**
     * Names under which the advanced-group options and their radio values are registered.
     */
    public static final String ADVANCED_OPTION = "advancedCheckbox";
    public static final String REPLACE_WHAT_TYPE_OPTION = "replaceWhatTypeRadioOption";
    public static final String REPLACE_WHAT_TEXT_OPTION = "replaceWhatTextField";
    public static final String IGNORE_CASE_OPTION = "ignoreCaseCheckbox";
    public static final String REGEX_OPTION = "isRegexCheckbox";
    public static final String REPLACE_WITH_TEXT_OPTION = "replaceWithTextField";
    public static final String MATCHES_OPTION = "matchesOption";
    public static final String ENTIRE_FIELD_OPTION = "entireFieldOption";
    public static final String RENAMABLE_OPTION = "renamableOption";


    /**
     * Each entry's associated value is the BatchRenameMethod it selects, so
     * getSelectedRenameMethod reads the method straight from the current value.
     */
    private final Options.ComboBoxOption<OptionWithAssociatedValue<BatchRenameMethod>> methodSelector;

    private Options.BooleanOption advancedToggle;
    private final Options.RadioOption<Options.OptionValue> replaceWhatRadio;
    private final Options.StringOption replaceWhatText;
    private final Options.BooleanOption regexCheckbox;
    private final Options.BooleanOption ignoreCaseCheckbox;
    private final Options.StringOption replaceWithText;

    /**
     * The two choices of replaceWhatRadio; createRenamer compares against entireFieldValue to
     * decide whether any match options are built.
     */
    private final OptionValue entireFieldValue = new OptionValue(ENTIRE_FIELD_OPTION, "Replace entire field");
    private final OptionValue matchesValue = new OptionValue(MATCHES_OPTION, "Replace parts matching:");

    /**
     * Each token combo holds an option whose associated value is a value name to wrap in braces,
     * or null for the None entry, which buildReplacementText turns into no token.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<String>> prefixCombo, middleCombo, suffixCombo;
    private Options.ComboBoxOption<OptionValue> separatorCombo, separatorCombo2;
    private Options.RadioOption<OptionValue> taskRadio;

    /**
     * Radio values of taskRadio; fillFromBasic and createRenamer compare them by identity.
     */
    private OptionValue replaceWithValue, addValue, removeValue;

    /**
     * Shared by both position combos, so one comparison against endValue or startValue serves
     * adding and removing.
     */
    private OptionValue endValue, startValue;

    private StringOption appendText;
    private ComboBoxOption<OptionValue> appendPositionCombo;
    private ComboBoxOption<OptionValue> removePositionCombo;
    private IntegerOption removeCountOption;

    /**
     * Separator choices for the basic replace task; the first entry (empty value, "None") is the
     * default for both separator combos.
     */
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

    /**
     * Uses no extra property names for the Add Property dialog.
     */
    public BatchRenameOptions(List<? extends BatchRenameMethod> renameMethods){
        this(renameMethods, Collections.<String>emptyList());
    }

    /**
     * At least one non-null rename method is required, because the selector's default is the first
     * built entry and an empty list would throw there. propertyNames is passed unchanged to the
     * Add Property dialog.
     */
    public BatchRenameOptions(final List<? extends BatchRenameMethod> renameMethods, final List<String> propertyNames) {
        super(BatchRenameOptions.class);
        // Shared "None" entry with a null associated value, placed first in the middle and suffix
        // lists and used as the initial value of all three token combos.
        final OptionWithAssociatedValue<String> noneValue =
                new OptionWithAssociatedValue<String>("nothingSelectedOption", "None", "", null);

        // Refills the three token combos from the selected method's value names. Names with a null
        // value are disabled rather than dropped.
        final SimpleListener valueNameUpdater = new SimpleListener(){

            public void objectChanged() {
                List<OptionWithAssociatedValue<String>> namesToShow = disableNullValues(getSelectedRenameMethod().getValueNames());
                List<OptionWithAssociatedValue<String>> namesToShow2 = new ArrayList<OptionWithAssociatedValue<String>>();
                namesToShow2.add(noneValue);
                namesToShow2.addAll(namesToShow);
                // For example, if the first two names are disabled and the third is enabled, the
                // index is 2, and the prefix combo selects that third entry.
                int indexOfEnabled = indexOfEnabled(namesToShow);

                // The prefix combo omits "None" when some name is enabled, so it starts on a real
                // token. Only when every name is disabled does it fall back to the None-first list
                // with "None" selected.
                if(indexOfEnabled != -1) {
                    prefixCombo.setPossibleValues(namesToShow);
                    prefixCombo.setValue(prefixCombo.getPossibleOptionValues().get(indexOfEnabled));
                } else {
                    prefixCombo.setPossibleValues(namesToShow2);
                    prefixCombo.setValue(prefixCombo.getPossibleOptionValues().get(0));
                }
                // Middle and suffix always offer "None" first. Their current value is not reset
                // here.
                middleCombo.setPossibleValues(namesToShow2);
                suffixCombo.setPossibleValues(namesToShow2);
            }
        };

        final Options methodOptions = addChildOptions("renameMethodChildOptions",
                "Rename Method", "What aspect to rename");
        // Option names come from the list index, RENAMABLE_OPTION plus i, so each entry stays tied
        // to its position even when null entries are skipped.
        List<OptionWithAssociatedValue<BatchRenameMethod>> values = new LinkedList<OptionWithAssociatedValue<BatchRenameMethod>>();
        for (int i = 0; i < renameMethods.size(); i++) {
            BatchRenameMethod method = renameMethods.get(i);
            if(method != null) {
                String id = method.getName();
                values.add(new OptionWithAssociatedValue<BatchRenameMethod>(RENAMABLE_OPTION + i,
                    id, "", renameMethods.get(i)));
            }
        }
        // Defaults to the first non-null method.
        methodSelector = methodOptions.addComboBoxOption("selectedRenameMethod", "Aspect to Rename:", values, values.get(0));
        addLabel(" ");
        // Nests each method's own options under the method group. A change anywhere in that group
        // reruns the value-name updater, so the token combos follow settings inside the method's
        // options.
        int i = 0;
        for (BatchRenameMethod renameMethod : renameMethods) {
            if(renameMethod == null){
                i++;
                continue;
            }
            Options methodOptions1 = renameMethod.getOptions();
            if (methodOptions1 == null) {
                continue;
            }
            methodOptions.addChildOptions("BatchRenameSubOptions" + i, "", "", methodOptions1);
            methodOptions.addChangeListener(valueNameUpdater);
            i++;
        }

        
        // Holds the basic replace/add/remove controls. Each control is made a dependent of one
        // taskRadio value, so only the chosen task's controls are active.
        Options basicOptions = new Options(BatchRenamer.class);

        replaceWithValue = new OptionValue("replaceWithRadioButton", "Replace with ");
        addValue = new OptionValue("appendRadioButton", "Add ");
        removeValue = new OptionValue("removeRremoveRadioButtonadioButton", "Remove ");

        String basicRadioOptionName = "task";

        // The dependents set up below are laid out to the right of their radio button.
        taskRadio = basicOptions.addRadioOption(basicRadioOptionName, "", new OptionValue[] {replaceWithValue, addValue, removeValue}, replaceWithValue, Options.Alignment.VERTICAL_ALIGN);
        taskRadio.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);

        // The three token combos start with only "None". valueNameUpdater fills them at the end of
        // the constructor.
        prefixCombo = basicOptions.addComboBoxOption("r1", "", Collections.singletonList(noneValue), noneValue);
        taskRadio.addDependent(replaceWithValue, prefixCombo, true);
        
        separatorCombo = basicOptions.addComboBoxOption("rSep", "", separatorValues, separatorValues[0]);
        taskRadio.addDependent(replaceWithValue, separatorCombo, true);

        middleCombo = basicOptions.addComboBoxOption("r2", "", Collections.singletonList(noneValue), noneValue);
        taskRadio.addDependent(replaceWithValue, middleCombo, true);

        separatorCombo2 = basicOptions.addComboBoxOption("rSep2", "", separatorValues, separatorValues[0]);
        taskRadio.addDependent(replaceWithValue, separatorCombo2, true);

        suffixCombo = basicOptions.addComboBoxOption("r3", "", Collections.singletonList(noneValue), noneValue);
        taskRadio.addDependent(replaceWithValue, suffixCombo, true);

        endValue = new OptionValue("endValue", "end");
        startValue = new OptionValue("startValue", "start");
        appendText = basicOptions.addStringOption("appendTextField", "", "");

        taskRadio.addDependent(addValue, appendText, true);

        // Defaults to adding at the end. createRenamer and fillFromBasic compare the chosen value
        // with endValue by identity.
        appendPositionCombo = basicOptions.addComboBoxOption("appendPositionComboBox", " to ", Arrays.asList(endValue, startValue), endValue);
        taskRadio.addDependent(addValue, appendPositionCombo, true);

        // The count starts at 1 and cannot go below 1, so a basic removal always drops at least
        // one character.
        removeCountOption = basicOptions.addIntegerOption("removeHowMuchIntegerOption", "", 1, 1, Integer.MAX_VALUE);
        taskRadio.addDependent(removeValue, removeCountOption, true);
        removePositionCombo = basicOptions.addComboBoxOption("removePositionComboBox", " character(s) from ", Arrays.asList(endValue, startValue), endValue);
        taskRadio.addDependent(removeValue, removePositionCombo, true);

        // The basic group is added without its own title.
        addChildOptions("basicSuperOptions", null, null, basicOptions, true);


        Options advancedOptions = new Options(BatchRenamer.class);
        // The toggle decides between the basic path and the advanced path in createRenamer, and
        // below it also controls which group is shown.
        advancedToggle = addBooleanOption(ADVANCED_OPTION, "Advanced", false);
        advancedToggle.setAdvanced(true);
        // "Replace parts matching" enables the match text, Ignore Case and Regex controls. Ignore
        // Case defaults to on and Regex to off.
        replaceWhatRadio = advancedOptions.addRadioOption(REPLACE_WHAT_TYPE_OPTION, "", new OptionValue[] {entireFieldValue, matchesValue}, entireFieldValue, Options.Alignment.VERTICAL_ALIGN);
        replaceWhatRadio.setAdvanced(true);
        replaceWhatRadio.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);
        replaceWhatText = advancedOptions.addStringOption(REPLACE_WHAT_TEXT_OPTION, "", "");
        replaceWhatText.setAdvanced(true);
        replaceWhatRadio.addDependent(matchesValue, replaceWhatText, true);
        ignoreCaseCheckbox = advancedOptions.addBooleanOption(IGNORE_CASE_OPTION, "Ignore Case", true);
        ignoreCaseCheckbox.setAdvanced(true);
        replaceWhatRadio.addDependent(matchesValue, ignoreCaseCheckbox, true);
        regexCheckbox = advancedOptions.addBooleanOption(REGEX_OPTION, "Regex", false);
        regexCheckbox.setAdvanced(true);
        replaceWhatRadio.addDependent(matchesValue, regexCheckbox, true);

        // Places the "With:" field and the Add Property button on one row.
        advancedOptions.beginAlignHorizontally(null, false);
        replaceWithText = advancedOptions.addStringOption(REPLACE_WITH_TEXT_OPTION, "  With: ", "");
        replaceWithText.setAdvanced(true);
        ButtonOption addPropertyButton = advancedOptions.addButtonOption("plusButton", "", "Add Property...");
        addPropertyButton.setAdvanced(true);
        addPropertyButton.setDescription("Add information associated with the selected document(s) to the new name");
        // Opens the property dialog with the selected method's value names behind a leading
        // "None". On OK it saves the dialog's preferences and inserts the chosen property into the
        // "With:" text at the current caret position.
        addPropertyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                List<OptionWithAssociatedValue<String>> namesToShow =
                        disableNullValues(getSelectedRenameMethod().getValueNames());
                List<OptionWithAssociatedValue<String>> namesToShow2 = new ArrayList<OptionWithAssociatedValue<String>>();
                namesToShow2.add(noneValue);
                namesToShow2.addAll(namesToShow);

                AddPropertyDialogOptions addPropertyOptions = new AddPropertyDialogOptions(
                        namesToShow2, propertyNames);
                // Restores the previous choice before showing the dialog, and saves preferences
                // only when the dialog is confirmed.
                addPropertyOptions.restorePreferences();
                if(Dialogs.showOptionsDialog(addPropertyOptions, "Add New Property", true)){
                    addPropertyOptions.savePreferences();
                    // The caret is read from the text field itself, so insertProperty places the
                    // property where the user was typing.
                    int caretPosition = ((JTextField)replaceWithText.getComponent()).getCaretPosition();
                    String existingText = replaceWithText.getValue();
                    String newText = insertProperty(existingText, addPropertyOptions.getSelectedProperty(), caretPosition);
                    replaceWithText.setValue(newText);
                }
            }
        });

        advancedOptions.endAlignHorizontally();

        addChildOptions("advancedSuperOptions", " ", null, advancedOptions, true);

        // Makes the advanced group depend on the toggle being on and the basic group on it being
        // off.
        advancedToggle.addChildOptionsDependent(advancedOptions, true, true);
        advancedToggle.addChildOptionsDependent(basicOptions, false, false);


        // Opens a non-modal help dialog with a single Close button, so the options stay usable
        // while the help is open.
        final JButton helpButton = new JButton(new AbstractAction("Help") {

            public void actionPerformed(ActionEvent e) {
                final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Close"}, "Advanced Batch Rename Help");
                dialogOptions.setModal(false);
                Dialogs.showDialog(dialogOptions, getHelpText(), null);
            }
        });

        JButton fillFromBasicButton = new JButton(new AbstractAction("Fill From Basic") {

            public void actionPerformed(ActionEvent e) {
                fillFromBasic();
            }
        });
        fillFromBasicButton.setToolTipText("Fill in advanced replacement options using the non-advanced options");



        // JPanel.setEnabled does not pass the state to its children, so this override forwards it
        // to the help button.
        JPanel helpButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)) {

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                helpButton.setEnabled(enabled);
            }
        };
        helpButtonPanel.setOpaque(false);
        helpButton.setOpaque(false);
        helpButtonPanel.add(helpButton);
        // The panel is registered as an advanced component. The Fill From Basic button is added to
        // the same panel afterwards.
        addCustomComponent(helpButtonPanel).setAdvanced(true);

        fillFromBasicButton.setOpaque(false);
        helpButtonPanel.add(fillFromBasicButton);


        SimpleListener optionChanger;
        // Shows only the selected method's nested options and hides every other method's. Null
        // methods and methods without options are skipped.
        methodSelector.addChangeListener(optionChanger = new SimpleListener(){
            public void objectChanged() {
                for (BatchRenameMethod renameMethod : renameMethods) {
                    if(renameMethod == null){
                        continue;
                    }
                    Options methodOptions = renameMethod.getOptions();
                    if (methodOptions == null) {
                        continue;
                    }
                    if (methodSelector.getValue().getAssociatedValue().equals(renameMethod)) {
                        methodOptions.setVisible(true);
                    } else {
                        methodOptions.setVisible(false);
                    }
                }

            }
        });
        // Registered after optionChanger on the same selector, so a method switch first updates
        // visibility and then refills the token combos.
        methodSelector.addChangeListener(valueNameUpdater);

        // Both listeners run once by hand so the initial state matches the default method before
        // any user change.
        optionChanger.objectChanged();
        valueNameUpdater.objectChanged();
    }
    /**
     * Returns the index of the first enabled value, or -1 when none is enabled or the list is
     * empty.
     */
    private static int indexOfEnabled(List<? extends OptionValue> values){
        for(int i = 0; i < values.size(); i++){
            if(values.get(i).isEnabled()){
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the advanced regex and replacement equivalent of the current basic settings. It turns
     * Regex on and Ignore Case off, but does not change the Replace-what radio or the advanced
     * toggle.
     */
    private void fillFromBasic() {
        final String replaceWhat;
        final String replaceWith;
        OptionValue selectedRadButton = taskRadio.getValue();
        // Replace and add both capture the whole name as group 1.
        if(selectedRadButton.equals(replaceWithValue) || selectedRadButton.equals(addValue)){
            replaceWhat = "(.*)";
        }else if(taskRadio.getValue() == removeValue){
            // Builds one "." per character to remove. For example, removing 3 from the end gives
            // "(.*)...", and removing 3 from the start gives "...(.*)", so group 1 holds what is
            // kept.
            String regex = "(.*)";
            String dots = "";
            for(int i = 0; i < removeCountOption.getValue(); i++){
                dots += '.';
            }
            if(removePositionCombo.getValue() == endValue){
                replaceWhat = regex + dots;
            }else{
                replaceWhat = dots + regex;
            }
        }else{
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }


        // Replace uses the token text from the combos. Add puts the appended text before or after
        // group 1. Remove keeps only group 1. For example, adding "_x" at the end gives
        // "{match[1]}_x".
        if(taskRadio.getValue() == replaceWithValue) {
            replaceWith = buildReplacementText();
        }else if(taskRadio.getValue() == addValue){
            String match = "{match[1]}";
            if(appendPositionCombo.getValue() == endValue){
                replaceWith = match + appendText.getValue();
            }else{
                replaceWith = appendText.getValue() + match;
            }
        }else if(taskRadio.getValue() == removeValue){
            replaceWith = "{match[1]}";
        }else{
            throw new IllegalStateException("Should not be here. Probable cause is that an extra option has been added to basicRadioOption.");
        }
        regexCheckbox.setValue(true);
        ignoreCaseCheckbox.setValue(false);
        replaceWhatText.setValue(replaceWhat);
        replaceWithText.setValue(replaceWith);

    }

    /**
     * Reads the method carried by the selector's current entry.
     */
    public BatchRenameMethod getSelectedRenameMethod() {
        return methodSelector.getValue().getAssociatedValue();
    }

    /**
     * HTML shown by the Help button, describing the brace notation that the "With:" text accepts.
     */
    private String getHelpText() {
        return "<html><b>Replace entire field</b>: Replaces the entire contents of the selected " +
                        "field (eg. Name) with the new content specified below.<br><br>" +
                "<b>Replace parts matching</b>: Each part of the name which matches the specified text will be replaced " +
                        "with text specified below. If <b>Regex</b> is selected then a regular expression can be used"+
                        " to find matches. This uses the Java regular expression engine (refer to the " +
                            "<a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\">" +
                            "Java documentation</a> or one of the many regular " +
                            "expression tutorials on the internet).<br><br>" +
                "<b>With</b>: This specifies what the matching text will be replaced with. It accepts a custom " +
                        "notation for specifying a combination of fixed text and values from other fields. Curly " +
                        "braces '{' and '}' are used to mark commands which insert particular text on a " +
                        "per-document basis. Any text outside curly braces is inserted as-is. The only exceptions " +
                        "are when you want an actual curly brace or a back-slash which must have a backslash in " +
                        "front of them (eg. '\\{' gives '{',  '\\}' gives '}' and '\\\\' gives '\\'.<br>" +
                        "Commands:<ul>" +
                        "<li>{$field} - inserts the contents of another field (eg. {$organism} for the Organism " +
                            "field). The field name is case sensitive and is usually different from what is shown in " +
                            "Geneious, click the 'Add Property' button for the list of names." +
                        "<li>{$field[2]} - inserts the second character from the given field (replace 2 with desired " +
                            "position)." +
                        "<li>{$field[3:6]} - inserts characters 3 to 6 from the given field (replace 3 and 6 with " +
                            "desired range). Text can be taken from the field which is being replaced. Eg. name can " +
                            "be replaced with a sub-section of the name, essentially removing parts of it." +
                        "<li>{$field[length-1:length]} - \"length\" is a special keyword which is replaced with " +
                            "the length of the given field. This example will insert the last 2 characters from the " +
                            "given field." +
                        "<li>{@qualifier} - inserts the value from a qualifier on the \"source\" annotation of a " +
                            "sequence. Accepts positions and ranges also. The name of the qualifier is the same as " +
                            "the name shown in the Sequence View. Eg. {@db_xref}" +
                        "<li>{count[2]} - inserts a counter which is increased once for each document. The 2 specifies "+
                            "how long the text should be, padded out with zeros. Eg. 2 will give 01, 02, 03 etc." +
                        "<li>{dup[1]} - same as count command but is inserted only for documents which will have " +
                            "the same value, whereas count is always inserted." +
                        "<li>{match} - inserts the text which is being replaced. Ie. the text which matched your " +
                            "regular expression." +
                        "<li>{match[1]} - inserts part of the matched regex, where the part was surrounded by " +
                            "brackets. The 1 specifies which of the parts (if several are surrounded by brackets). " +
                            "Eg. if the regex is \"(ab)cd(ef)\" then {match[2]} will give you the part that matches " +
                            "\"ef\"." +
                        "<li>{anno:annoType:qualName:} - inserts the value of the qualifier with the name \"qualName\" "+
                            "from an annotation of type \"annoType\". Non-truncated annotations will be preferred "+
                            "over truncated ones, but if there are multiple annotations of the same type and with " +
                            "the same qualifier, the operation will fail." +
                        "<li>{anno:annoType:qualName:[3:6]} - like above but only inserts characters 3 to 6 from " +
                            "the qualifier value." +
                        "</ul>" +
                "More complex operations can be completed by performing batch rename twice. Eg. to copy the second " +
                    "word from the Organism field to the Name field, first copy the entire organism value to name " +
                    "then do a second operation to remove the first word: " +
                    "Replace ^\\S+\\s+(\\S+).* with {match[1]}.</html>";
    }

    /**
     * In basic mode, add and remove return simple generators that ignore the property map. Every
     * other case builds a PatternRenamer from match options and replacement text. Parsing errors
     * in the replacement text become a DocumentOperationException that carries that text.
     */
    public NameGenerator createRenamer() throws DocumentOperationException {
        String replaceWith;
        BatchRenamer.PatternRenamer.ReplaceOptions replaceOptions;

        // The appended text and the position are captured now, so later changes to the options do
        // not affect a generator already returned.
        if (!advancedToggle.getValue()) {
            if(taskRadio.getValue() == addValue){
                final String appendString = appendText.getValue();
                if(appendPositionCombo.getValue() == endValue){
                    return new NameGenerator() {
                        public String rename(String nodeName, Map<String, String> propertyMap) {
                            return nodeName + appendString;
                        }
                    };
                }else{
                    return new NameGenerator() {
                        public String rename(String nodeName, Map<String, String> propertyMap) {
                            return appendString + nodeName;
                        }
                    };
                }
            }if(taskRadio.getValue() == removeValue){
                // For example, with count 2, "abcde" becomes "cde" from the start or "abc" from
                // the end. Count 5 gives "". Count 6 exceeds the length, so the name is returned
                // unchanged.
                final int removeCount = removeCountOption.getValue();
                final boolean removeFromStart = removePositionCombo.getValue() == startValue;

                return new NameGenerator() {
                    public String rename(String nodeName, Map<String, String> propertyMap) {
                        if(removeCount > nodeName.length()){
                            return nodeName;
                        }
                        if(removeFromStart){
                            return nodeName.substring(removeCount, nodeName.length());
                        }else{
                            return nodeName.substring(0, nodeName.length() - removeCount);
                        }
                    }
                };
            }
        }
        // Basic replace always replaces the entire field, shown by the null match options, with
        // the tokens built from the combos.
        if(!advancedToggle.getValue() && taskRadio.getValue() == replaceWithValue) {
            replaceOptions = null;
            replaceWith = buildReplacementText();
        }
        else if (advancedToggle.getValue()){
            boolean ignoreCaseVal = ignoreCaseCheckbox.getValue();
            // "Replace entire field" also uses null match options. Otherwise the match text, Regex
            // and Ignore Case go into ReplaceOptions, and Ignore Case is read only on that path.
            if(replaceWhatRadio.getValue().equals(entireFieldValue)){
                replaceOptions = null;
            }else{
                boolean regexVal = regexCheckbox.getValue();
                String replaceWhatVal = replaceWhatText.getValue();
                replaceOptions = new BatchRenamer.PatternRenamer.ReplaceOptions(replaceWhatVal, regexVal, ignoreCaseVal);
            }

            replaceWith = replaceWithText.getValue();
        }
        else {
            throw new IllegalStateException("unknown configuration of options. Expected it to be advanced at this point.");
        }


        try {
            // The tag checks below scan the raw replacement text. A counter is created only when a
            // count tag is present.
            boolean usesCounter = usesCountTag(replaceWith);
            final BatchRenameMethod renameMethod = getSelectedRenameMethod();
            // A metadata method is told to include metadata only when the text contains "{anno".
            if(renameMethod instanceof MetadataRenameMethod) {
                boolean includeMetadata = usesAnnoTag(replaceWith);
                ((MetadataRenameMethod)renameMethod).setIncludeMetadata(includeMetadata);
            }
            BatchRenamer.PatternRenamer renamer = new BatchRenamer.PatternRenamer(replaceOptions, replaceWith,
                    getValueNames(renameMethod), null,
                    usesCounter ? new BatchRenamer.SequentialCounter() : null);
            // A dup tag needs a first pass. The plain renamer is run over the method's names to
            // count duplicate results, without progress reporting. A second renamer is then built
            // with those counts, so dup numbers go only to names that would collide.
            if (usesDupTag(replaceWith)) {
                Map<String, Integer> dups = BatchRenamer.findDuplicateNames(
                        ProgressListener.EMPTY, renamer, renameMethod);
                BatchRenamer.NameCounter nameCounter = new BatchRenamer.NameCounter(dups);
                renamer = new BatchRenamer.PatternRenamer(replaceOptions, replaceWith,
                        getValueNames(renameMethod), nameCounter,
                        usesCounter ? new BatchRenamer.SequentialCounter() : null);
            }

            return renamer;
        } catch (ParsingFailedException e) {
            throw BatchRenamer.toDocumentException(e, replaceWith);
        }
    }


    /**
     * Both helpers defer to containsTag, so an escaped brace such as "\{dup}" does not count as a
     * tag.
     */
    private static boolean usesDupTag(String replaceWith) {
        return containsTag(replaceWith, "dup") ;
    }

    private static boolean usesCountTag(String replaceWith) {
        return containsTag(replaceWith, "count");
    }

    /**
     * A plain substring test; escaping is not considered here.
     */
    private static boolean usesAnnoTag(String replaceWith) {
        return replaceWith.contains("{anno");
    }

    /**
     * Matches an unescaped "{", optional spaces, the tag name, optional spaces, then "[" or "}".
     * For example, "{count[2]}" and "{ dup }" match, while "\{count}" and "{counter}" do not. The
     * tag name is inserted into the regex as is.
     */
    static boolean containsTag(String text, String tagName){
        return Pattern.compile("(^|[^\\\\])\\{ *" + tagName + " *[\\[\\}]").matcher(text).find();
    }

    /**
     * Collects the non-null value names in their original order. The LinkedHashSet drops
     * duplicates while keeping the first occurrence.
     */
    private static Set<String> getValueNames(BatchRenameMethod renameMethod) {
        List<OptionWithAssociatedValue<String>> tokenOptions = renameMethod.getValueNames();
        Set<String> tokens = new LinkedHashSet<String>();
        for (OptionWithAssociatedValue<String> tokenOption : tokenOptions) {
            if (tokenOption.getAssociatedValue() != null) {
                tokens.add(tokenOption.getAssociatedValue());
            }
        }
        return tokens;
    }

    /**
     * Changes the given options in place and returns the same list, so callers see the disabled
     * flags on the objects the method returned.
     */
    private static List<OptionWithAssociatedValue<String>> disableNullValues(List<OptionWithAssociatedValue<String>> valueNames) {
        for(OptionWithAssociatedValue<String> valueName : valueNames){
            if(valueName.getAssociatedValue() == null){
                valueName.setEnabled(false);
            }
        }
        return valueNames;
    }

    /**
     * Walks the text one character at a time and inserts propertyName at the caret. If the caret
     * falls inside a {...} command, the property goes right after the closing brace so the command
     * stays whole. If the caret lies beyond the text, the property is appended at the end. Returns
     * null if the parser throws.
     */
    private String insertProperty(String text, final String propertyName, final int caretPosition) {
        TokenParser<String> tokenParser = new TokenParser<String>() {
            public String parse(CharacterSource tokenizer) throws ParsingFailedException {
                // position counts the characters read so far, so position equal to caretPosition
                // means the caret sits before the next character.
                int position = 0;
                boolean insertNow = false;
                boolean inserted = false;
                StringBuilder builder = new StringBuilder();
                tokenLoop: while(true){

                    // For example, with text "ab" and caret 0 the result is "Pab". With caret 2 it
                    // is "abP", because the check runs once more after the last character before
                    // end of input is seen.
                    if(caretPosition == position || insertNow){
                        builder.append(propertyName);
                        insertNow = false;
                        inserted = true;
                    }

                    int token = tokenizer.read();
                    // Covers a caret past the last character, which never equals a reached
                    // position.
                    if(token == -1) {
                        if(!inserted) {//we haven't inserted text yet, even though we've reached the end of the text box
                            builder.append(propertyName);
                        }
                        return builder.toString();
                    }
                    position++;
                    // For example, with "ab{cd}ef" and caret 4, between c and d, insertNow is set
                    // inside the braces and the property lands after "}", giving "ab{cd}Pef".
                    if(token == '{') {
                        builder.append((char)token);
                        //a caret inside braces inserts the property after the closing brace
                        while(true){
                            if(caretPosition == position){
                                insertNow = true;
                            }

                            token = tokenizer.read();
                            // An unclosed brace ends here. Jumping to the outer loop lets a
                            // pending insertNow add the property before the end is handled.
                            if(token == -1) continue tokenLoop;
                            position++;
                            if(token == '}'){
                                builder.append((char)token);
                                continue tokenLoop;
                            }
                            builder.append((char)token);
                        }
                    }else{
                        builder.append((char)token);
                    }
                }
            }
        };

        try {
            return tokenParser.parse(new StringCharacterSource(text));
        } catch (ParsingFailedException e) {
            return null;//could not parse existing text
        }
    }


    /**
     * Concatenates up to three "{name}" tokens with the two chosen separators between them,
     * skipping empty tokens but always keeping both separators. For example, with tags "a", none,
     * "c" and separators s1 and s2, the result is "{a}s1s2{c}".
     */
    private String buildReplacementText() {

        String replaceWith = "";

        String[] tags = new String[] {
                prefixCombo.getValue().getAssociatedValue() != null ? prefixCombo.getValue().getAssociatedValue() : "",
                middleCombo.getValue().getAssociatedValue() != null ? middleCombo.getValue().getAssociatedValue() : "",
                suffixCombo.getValue().getAssociatedValue() != null ? suffixCombo.getValue().getAssociatedValue() : "",
        };
        // Each separator is the string form of the selected OptionValue.
        String[] seperators = new String[] {
                separatorCombo.getValue() + "",
                separatorCombo2.getValue() + ""
        };

        for(int i = 0; i < tags.length; i++){
            if(tags[i].length() == 0){
                replaceWith += "";
            }else{
                replaceWith += "{" + tags[i] + "}";
            }
            if(i < seperators.length){
                replaceWith += seperators[i];
            }
        }
        return replaceWith;
    }

    /**
     * Returns true without a preview in headless or command-line mode. Otherwise it builds a
     * preview under a progress dialog and returns whether the user confirms it. Cancelling and
     * rename failures both return false, and a failure is first shown in a message dialog.
     */
    public boolean areValuesGoodEnoughToContinue() {
        String verifyResults = verifyOptionsAreValid();
        if (verifyResults != null) {
            return true;
        }
        if(com.nordedex.geneious.common.privateapi.RuntimeEnvironment.isHeadless() || com.nordedex.geneious.common.privateapi.RuntimeEnvironment.isCommandLineMode()) {
            return true;
        }
        try {
            // ProgressTask.run cannot throw the checked DocumentOperationException, so the task
            // stores it here and the caller rethrows it after the task ends.
            final AtomicReference<DocumentOperationException> failureRef = new AtomicReference<DocumentOperationException>();
            Pair<List<String>, List<String>> result = DelayDialog.executeTask(getPanel(),
                    "Preparing Preview...", new ProgressTask<Pair<List<String>, List<String>>>() {
                        public Pair<List<String>, List<String>> run(ProgressListener progress) {
                            try {
                                return generatePreview(progress);
                            } catch (DocumentOperationException e) {
                                failureRef.set(e);
                                return null;
                            }
                        }
                    }, true);

            // Checked before the result is used, because a failing task returns null.
            DocumentOperationException documentOperationException = failureRef.get();
            if (documentOperationException != null) {
                throw documentOperationException;
            }
            final List<String> oldNames = result.getItemA();
            final List<String> newNames = result.getItemB();

            // When a test is running, no dialog is shown and the default true is returned.
            final AtomicBoolean performRename = new AtomicBoolean(true);
            if(!TestGeneious.isRunningTest()) {
                // The confirmation dialog is shown through ThreadUtilities and its answer is kept
                // in the AtomicBoolean.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        performRename.set(Dialogs.showOptionsDialog(
                                new PreviewOptions(oldNames, newNames, needsDupWarning()),
                                "Confirm Batch Rename", false, null));
                    }
                });
            }
            return performRename.get();
        } catch (DocumentOperationException.Canceled canceled) {
            // Cancelling the preview aborts silently.
            return false;
        } catch (DocumentOperationException e) {
            showFailure(e);
            return false;
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged, and any other checked exception is
            // wrapped in a RuntimeException.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate the preview
     *
     * @param progress check for cancellation here and update progress.
     * @return the first item in the returned list is the list of old names and the second item is the list of new names
     * @throws DocumentOperationException if something goes wrong.
     */
    Pair<List<String>, List<String>> generatePreview(ProgressListener progress) throws DocumentOperationException {
        // The generator is built from the current options, so an invalid replacement text fails
        // here before any name is read.
        BatchRenameMethod renameMethod = getSelectedRenameMethod();
        NameGenerator generator = createRenamer();
        List<String> oldNames = new ArrayList<String>();
        List<String> newNames = new ArrayList<String>();
        // The preview covers at most 20 names. For example, 50 documents give 20 rows and 5
        // documents give 5 rows.
        int count = Math.min(20, renameMethod.getNameCount());
        try {
            for (int i = 0; i < count; i++) {
                try {
                    List<String> names = renameMethod.getOldAndNewName(generator, i);
                    oldNames.add(names.get(0));
                    newNames.add(names.get(1));
                } catch (BatchRenameMethod.CantGetNameException e) {
                    // A name that cannot be read becomes an error row showing the exception
                    // message, and the preview continues.
                    oldNames.add("<html><font color=\"Red\"><i>Error</i></font></html>");
                    newNames.add("<html><i>" + e.getMessage() + "</i></html>");
                }
                // setProgress returns true when the user cancels, which ends the preview with
                // Canceled.
                if(progress.setProgress(i, count)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        } catch (ParsingFailedException e) {
            // A pattern renamer's parsing error is reported with its input text.
            if(generator instanceof BatchRenamer.PatternRenamer) {
                throw BatchRenamer.toDocumentException(e, ((BatchRenamer.PatternRenamer) generator).getInputName());
            }
            //should not be able to happen - parsing issues with the replaceWith text should occur on the first run through the loop.
            throw new IllegalStateException("parsing replace with text shouldn't result in an error when there");
        }
        return new Pair<List<String>, List<String>>(oldNames, newNames);
    }


    /**
     * Shown with the information icon.
     */
    void showFailure(DocumentOperationException e) {
        Dialogs.showMessageDialog(e.getMessage(), "Batch Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Switches to basic mode and the Add task so that createRenamer takes the simple add path with
     * the given text.
     */
    public void setAddText(String s) {
        advancedToggle.setValue(false);
        taskRadio.setValue(addValue);
        appendText.setValue(s);
    }

    /**
     * REPLACE_WITH and ADD map to their own radio values. Any other argument, including REMOVE or
     * null, selects removeValue.
     */
    public void setBasicButton(BasicRadioButton selected) {
        taskRadio.setValue(selected == BasicRadioButton.REPLACE_WITH ?
                replaceWithValue :
                selected == BasicRadioButton.ADD ?
                        addValue : removeValue);
    }

    /**
     * Only in advanced mode, and only for the exact text "{dup}"; forms such as "{dup[2]}" do not
     * turn on the preview warning.
     */
    private boolean needsDupWarning() {
        return advancedToggle.getValue() && replaceWithText.getValue().contains("{dup}");
    }

    public enum BasicRadioButton {REPLACE_WITH, ADD, REMOVE}

    /**
     * Confirmation dialog content: a table of old and new names with a label above it.
     */
    static class PreviewOptions extends Options {

        private PreviewTable previewTable;
        private int nameCount;
        private boolean hasDupTag;

        /**
         * nameCount is the number of preview rows, at most 20 from generatePreview.
         */
        public PreviewOptions(List<String> oldNames, List<String> newNames, boolean hasDupTag) {
            previewTable = new PreviewTable(oldNames, newNames);
            nameCount = oldNames.size();
            this.hasDupTag = hasDupTag;
        }

        /**
         * The table fills the centre and an HTML label sits at the top. With a dup tag, the label
         * adds a warning and the preferred height grows by 100 so the extra text fits.
         */
        @Override
        protected JPanel createPanel() {
            JPanel mainPanel = new GPanel(new BorderLayout());
            mainPanel.setPreferredSize(previewTable.getView().getPreferredSize());
            mainPanel.add(previewTable.getView(), BorderLayout.CENTER);
            String labelText = "<html>";
            if(hasDupTag) {
                labelText += "<br/><b>Numbers shown below for the dup tag may " +
                		"differ during the final rename.</b> Using {dup} " +
                		"can be very slow and memory intensive on large " +
                		"documents<br/><br/>";
                mainPanel.setPreferredSize(new Dimension(
                        previewTable.getView().getPreferredSize().width,
                        previewTable.getView().getPreferredSize().height+100));
            }
            // One row reads "the first name"; for example, 20 rows read "the first 20 names".
            labelText += "<font color=\"gray\">Previewing the first " +
                    (nameCount == 1 ? "name" : nameCount + " names") +
                    "</font></html>";
            JLabel label = new JLabel(labelText);

            label.setBorder(new EmptyBorder(0, 10, 0, 0));
            mainPanel.add(label, BorderLayout.NORTH);
            return mainPanel;
        }
    }

    /**
     * Two-column, read-only view of old and new names, each row pairing entries with the same
     * index.
     */
    static class PreviewTable {
        private JTable table;
        private JScrollPane scrollPane;
        public PreviewTable(final List<? extends CharSequence> oldNames,
                final List<? extends CharSequence> newNames){
            // Both lists must be the same length, or the rows would not pair up.
            if (oldNames.size() != newNames.size()){
                throw new IllegalArgumentException(
                        "old names and new names must be same size");
            }
            // The preferred viewport height adds the header and the horizontal scroll bar to the
            // table's own height, so the scroll pane asks for room to show every row.
            table = new JTable() {
                @Override
                public Dimension getPreferredScrollableViewportSize() {
                    return new Dimension(table.getPreferredSize().width,
                            table.getPreferredSize().height + 
                            table.getTableHeader().getPreferredSize().height +
                            scrollPane.getHorizontalScrollBar().getPreferredSize().height);
                }
            };
            TableUtilities.configureTable(table);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            // Both columns report String, and the rows read straight from the given lists, so the
            // table shows whatever the lists contain at paint time.
            AbstractTableModel model = new AbstractTableModel() {
                @Override
                public int getRowCount() { return oldNames.size(); }

                @Override
                public int getColumnCount() { return 2; }

                @Override
                public String getColumnName(int column) {
                    return column == 0 ? "Old name" : column == 1 ? "New name" : "";
                }

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                    return String.class;
                }

                @Override
                public Object getValueAt(int row, int column) {
                    return column == 0 ? oldNames.get(row) :
                           column == 1 ? newNames.get(row) : "";
                }
            };

            table.setModel(model);

            // Columns stay in order, so column 0 remains "Old name", and each column starts at a
            // preferred width of 250.
            table.getTableHeader().setReorderingAllowed(false);
            for(int i = 0; i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setPreferredWidth(250);
            }
            scrollPane = new JScrollPane(table);
            scrollPane.setHorizontalScrollBarPolicy(
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            // Clicks reach the scroll pane only outside the table's rows, and such a click clears
            // the row selection.
            scrollPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    table.clearSelection();
                }
            });
        }
        public JComponent getView() { return scrollPane; }
    }

}
