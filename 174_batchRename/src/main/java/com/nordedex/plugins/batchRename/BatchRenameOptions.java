/*
 * Builds the option panel for renaming a batch of documents, with a basic mode (replace the field
 * with up to three other fields joined by separators, add text at the start or end, or remove
 * characters from the start or end) and an advanced mode (whole-field or pattern replacement with
 * a templated replacement string). The constructor asks RenameFieldFactory for the fields that can
 * be read and those that can be renamed, and swaps in internal-sequence field lists while the
 * optional checkbox is ticked. The public getters for the match text, replacement, regex and case
 * flags all read the advanced options. Basic choices therefore reach them only after
 * updateAdvancedToMatchBasic rewrites the advanced values, which the Fill From Basic button
 * triggers. The inner advanced class also offers a dialog that inserts a field or qualifier token
 * into the replacement text at the cursor.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.batchRename.parsing.ParseInput;
import com.nordedex.plugins.batchRename.parsing.Parser;
import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.renamefield.EmptyRenameField;
import com.nordedex.plugins.batchRename.renamefield.RenameField;
import com.nordedex.plugins.batchRename.renamefield.RenameFieldFactory;
import com.nordedex.plugins.batchRename.renamefield.SourceAnnotationRenameField;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class BatchRenameOptions extends Options {

    /**
     * Each entry's value is the text placed between fields and its label is what the combo box
     * shows; the first entry, labelled none, is the default for both separator boxes.
     */
    private static final Options.OptionValue[] DELIMITERS = new Options.OptionValue[]{
            new Options.OptionValue("", "none"),
            new Options.OptionValue(" ", "(space)"),
            new Options.OptionValue("-", "-"),
            new Options.OptionValue(" - ", "(space)-(space)"),
            new Options.OptionValue(".", "."),
            new Options.OptionValue(",", ","),
            new Options.OptionValue(", ", ",(space)"),
            new Options.OptionValue("_", "_"),
            new Options.OptionValue("/", "/"),
            new Options.OptionValue(":", ":"),
            new Options.OptionValue("|", "|"),
    };

    /**
     * Holds the pattern, replacement, regex and case settings that every public getter below
     * reads, in basic mode as well.
     */
    private final AdvancedBatchRenameOptions advancedOptions;

    /**
     * The three field boxes and two separator boxes form the Replace with template in the order
     * field one, separator one, field two, separator two, field three.
     */
    private ComboBoxOption<RenameField> replaceFieldOne;
    private ComboBoxOption<Options.OptionValue> firstSeparator;
    private ComboBoxOption<RenameField> replaceFieldTwo;
    private ComboBoxOption<Options.OptionValue> secondSeparator;
    private ComboBoxOption<RenameField> replaceFieldThree;

    /**
     * replaceWith, append and remove are the radio's three values; updateAdvancedToMatchBasic
     * tells them apart by identity (==), so these exact instances must stay the ones passed to the
     * radio.
     */
    private Options.RadioOption<Options.OptionValue> radio;
    private Options.OptionValue replaceWith;
    private Options.OptionValue append;
    private Options.OptionValue remove;

    /**
     * One end/start pair is shared by the add-position and remove-position boxes, and both are
     * compared by identity.
     */
    private Options.OptionValue end;
    private Options.OptionValue start;
    private Options.StringOption appendText;
    private Options.ComboBoxOption<Options.OptionValue> appendPosition;
    private Options.IntegerOption removeHowMuch;
    private Options.ComboBoxOption<Options.OptionValue> removeFromWhere;

    private Options.ComboBoxOption<RenameField> whichField;
    private Options.BooleanOption advanced;
    private Options.BooleanOption renameInternalSequencesOption;

    /**
     * Gettable lists hold fields whose values can go into a new name; settable lists hold fields
     * common to all documents that can be the rename target. The internal lists stay null unless
     * the internal-sequence option is created.
     */
    private List<RenameField> gettableFieldsExternal;
    private List<RenameField> gettableFieldsInternal;

    private List<RenameField> settableFieldsExternal;
    private List<RenameField> settableFieldsInternal;

    public BatchRenameOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(BatchRenameOptions.class);
        
        gettableFieldsExternal = RenameFieldFactory.getRenameFields(documents, false);
        settableFieldsExternal = RenameFieldFactory.getCommonRenameFields(documents, false);
        RenameField emptyField = null;
        // Drops the EmptyRenameField from the target list so the user cannot pick it as the field
        // to rename; when several are present, only the last one found is removed.
        for(RenameField f : settableFieldsExternal) {
            if(f instanceof EmptyRenameField) {
                emptyField = f;
            }
        }
        if(emptyField != null) {
            settableFieldsExternal.remove(emptyField);
        }

        // Non-null only when every document is a tree, alignment or sequence list; its presence
        // decides whether the internal lists and checkbox exist at all.
        String renameInternalSequencesLabel = getRenameInternalSequencesLabel(documents);

        if(renameInternalSequencesLabel != null) {
            gettableFieldsInternal = RenameFieldFactory.getRenameFields(documents, true);
            settableFieldsInternal = RenameFieldFactory.getCommonRenameFields(documents, true);
            renameInternalSequencesOption = addBooleanOption("renameInternalSequences", renameInternalSequencesLabel, true);
        } else {
            renameInternalSequencesOption = null;
        }

        // get(0) requires at least one settable field to remain after the removal above, otherwise
        // this throws IndexOutOfBoundsException.
        whichField = addComboBoxOption("field", "Field to Rename:", settableFieldsExternal, settableFieldsExternal.get(0));

        addLabel(" ");

        // Basic controls live in their own child Options so the advanced checkbox can switch the
        // whole group at once.
        Options basicRename = new Options(BatchRenameOperation.class);
        replaceWith = new Options.OptionValue("replaceWith", "Replace with ");
        append = new Options.OptionValue("add", "Add ");
        remove = new Options.OptionValue("remove", "Remove ");
        // Each option later added with addDependent is tied to one of these three radio values and
        // is laid out to its right.
        radio = basicRename.addRadioOption("task", "", new Options.OptionValue[]{replaceWith, append, remove}, replaceWith, Alignment.VERTICAL_ALIGN);
        radio.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);

        // The first field box defaults to the second gettable field and the other two to the
        // first, so at least two gettable fields must exist.
        replaceFieldOne = basicRename.addComboBoxOption("r1", "", gettableFieldsExternal, gettableFieldsExternal.get(1));
        radio.addDependent(replaceWith, replaceFieldOne, true);
        firstSeparator = basicRename.addComboBoxOption("rSep", "", DELIMITERS, DELIMITERS[0]);
        radio.addDependent(replaceWith, firstSeparator, true);
        replaceFieldTwo = basicRename.addComboBoxOption("r2", "", gettableFieldsExternal, gettableFieldsExternal.get(0));
        radio.addDependent(replaceWith, replaceFieldTwo, true);
        secondSeparator = basicRename.addComboBoxOption("rSep2", "", DELIMITERS, DELIMITERS[0]);
        radio.addDependent(replaceWith, secondSeparator, true);
        replaceFieldThree = basicRename.addComboBoxOption("r3", "", gettableFieldsExternal, gettableFieldsExternal.get(0));
        radio.addDependent(replaceWith, replaceFieldThree, true);

        end = new Options.OptionValue("end", "end");
        start = new Options.OptionValue("start", "start");

        appendText = basicRename.addStringOption("addWhat", "", "");
        radio.addDependent(append, appendText, true);
        appendPosition = basicRename.addComboBoxOption("addWhere", " to ", Arrays.asList(new Options.OptionValue[]{end, start}), end);
        radio.addDependent(append, appendPosition, true);

        // Default 1, minimum 1, maximum Integer.MAX_VALUE; the value is the number of characters
        // removed and so the number of dots in the pattern built later.
        removeHowMuch = basicRename.addIntegerOption("removeHowMuch", "", 1, 1, Integer.MAX_VALUE);
        radio.addDependent(remove, removeHowMuch, true);
        removeFromWhere = basicRename.addComboBoxOption("removeWhere", " character(s) from ", Arrays.asList(new Options.OptionValue[]{end, start}), end);
        radio.addDependent(remove, removeFromWhere, true);

        addChildOptions("basic", null, null, basicRename, true);

        advancedOptions = new AdvancedBatchRenameOptions();
        advanced = addBooleanOption("advanced", "Advanced", false);
        advanced.setAdvanced(true);

        addChildOptions("advanced", " ", null, advancedOptions, true);

        // The checkbox drives the two groups in opposite senses: true for the advanced group and
        // false for the basic group, so ticking it swaps one set of controls for the other.
        advanced.addChildOptionsDependent(advancedOptions, true, true);
        advanced.addChildOptionsDependent(basicRename, false, false);

        // The listener swaps every field box between internal and external lists when the checkbox
        // changes; calling it once at once makes the initial lists match the checkbox's default of
        // true.
        if(renameInternalSequencesOption != null) {      //is only non-null if we need to pay attention to internal/external sequences
            SimpleListener updateOptions = new SimpleListener(){
                public void objectChanged() {
                    List<RenameField> fieldsToUse = renameInternalSequencesOption.getValue() ? gettableFieldsInternal : gettableFieldsExternal;
                    replaceFieldOne.setPossibleValues(fieldsToUse);
                    replaceFieldTwo.setPossibleValues(fieldsToUse);
                    replaceFieldThree.setPossibleValues(fieldsToUse);

                    whichField.setPossibleValues(renameInternalSequencesOption.getValue() ? settableFieldsInternal : settableFieldsExternal);
                }
            };
            renameInternalSequencesOption.addChangeListener(updateOptions);
            updateOptions.objectChanged();
        }
    }

    /**
     * Prototype values fix each combo box's width to that sample text instead of its longest
     * entry, and they are set before super lays out the panel.
     */
    @Override
    protected JPanel createPanel() {
        //Resize the drop down boxes so they don't take up massive amounts of room
        ((JComboBox)replaceFieldOne.getComponent()).setPrototypeDisplayValue("Sequence Length");
        ((JComboBox)replaceFieldTwo.getComponent()).setPrototypeDisplayValue("Sequence Length");
        ((JComboBox)replaceFieldThree.getComponent()).setPrototypeDisplayValue("Sequence Length");
        ((JComboBox)firstSeparator.getComponent()).setPrototypeDisplayValue(",(space)");
        ((JComboBox)secondSeparator.getComponent()).setPrototypeDisplayValue(",(space)");
        return super.createPanel();
    }


    /**
     * Returns null as soon as any document is not a tree, alignment or sequence list, and also
     * when there are no documents. Example: one alignment and one tree give "Rename " joined with
     * humanJoin over "sequences in alignments" and "taxa in trees"; the order is always
     * alignments, lists, trees, whatever the order of the documents.
     */
    private String getRenameInternalSequencesLabel(AnnotatedPluginDocument[] documents) {
        String label = null;

        boolean hasAlignments = false;
        boolean hasTrees = false;
        boolean hasSequenceLists = false;
        for(AnnotatedPluginDocument doc : documents) {
            // The phylogeny test comes first, so a tree is never counted as an alignment or list.
            if(PhylogenyDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                hasTrees = true;
            } else if(DocumentType.isAlignmentAndNotSequence(doc)) {
                hasAlignments = true;
            } else if(DocumentType.isSequenceList(doc)) {
                hasSequenceLists = true;
            } else {
                return null;
            }
        }

        List<String> typesForLabel = new ArrayList<String>();
        if(hasAlignments) {
            typesForLabel.add("sequences in alignments");
        }
        if(hasSequenceLists) {
            typesForLabel.add("sequences in sequence lists");
        }
        if(hasTrees) {
            typesForLabel.add("taxa in trees");
        }
        if(!typesForLabel.isEmpty()) {
            label = "Rename " + StringUtilities.humanJoin(typesForLabel);
        }
        return label;
    }

    public RenameField getFieldToRename() {
        return (RenameField) whichField.getValue();
    }

    public boolean getIsAdvancedMode() {
        return (Boolean)advanced.getValue();
    }

    /**
     * In entire-field mode the pattern is ".*", paired with isRegex returning true, so the whole
     * value matches.
     */
    public String getReplaceWhat() {
        if (isReplaceAll()) { //replace all characters
            return ".*";
        } else {
            return (String)advancedOptions.replaceWhat.getValue();
        }
    }

    public String getReplaceWith() {
        return (String)advancedOptions.replaceWith.getValue();
    }

    public boolean isRegex() {
        if (isReplaceAll()) { //replace all characters
            return true;
        }
        return (Boolean)advancedOptions.regex.getValue();
    }

    /**
     * Compares with equals against the entireField instance held by the advanced options.
     */
    private boolean isReplaceAll() {
        return advancedOptions.replaceWhatType.getValue().equals(advancedOptions.entireField);
    }

    public boolean ignoreCase() {
        return (Boolean)advancedOptions.ignoreCase.getValue();
    }

    /**
     * Translates the basic choices into advanced values, always with regex and ignoreCase on.
     * Replace sets entire-field mode with a token template; add and remove use the pattern mode
     * with group 1 capturing the kept text. Example: removing 3 characters from the end gives
     * pattern "(.*)..." and replacement "{match[1]}", so the last three characters drop out;
     * adding "_x" at the end gives "(.*)" and "{match[1]}_x". If no radio value matches, the
     * replacement is set to the empty default.
     */
    void updateAdvancedToMatchBasic() {
        advancedOptions.regex.setValue(true);
        advancedOptions.ignoreCase.setValue(true);

        String replaceWithValue = "";
        if (radio.getValue() == replaceWith) {
            advancedOptions.replaceWhatType.setValue(advancedOptions.entireField);
            replaceWithValue = this.getReplacementText();
        } else if (radio.getValue() == append) {
            advancedOptions.replaceWhatType.setValue(advancedOptions.matches);
            advancedOptions.replaceWhat.setValue("(.*)");
            String matchValue = "{match[1]}";
            if (appendPosition.getValue() == end) {
                replaceWithValue = matchValue + (String)appendText.getValue();
            } else {
                replaceWithValue = (String)appendText.getValue() + matchValue;
            }
        } else if (radio.getValue() == remove) {
            advancedOptions.replaceWhatType.setValue(advancedOptions.matches);
            String replaceWithMatch = "(.*)";
            replaceWithValue = "{match[1]}";
            String dotValue = "";
            // Appends one regex dot per character to remove, so the pattern consumes exactly that
            // many characters.
            for (int i = 0; i < Integer.valueOf((Integer)removeHowMuch.getValue()).intValue(); i++) {
                dotValue = dotValue + '.';
            }
            String replaceWhatValue;
            // For end removal the capture group comes before the dots, for start removal after, so
            // group 1 always holds the remaining text.
            if (removeFromWhere.getValue() == end) {
                replaceWhatValue = replaceWithMatch + dotValue;
            } else {
                replaceWhatValue = dotValue + replaceWithMatch;
            }
            advancedOptions.replaceWhat.setValue(replaceWhatValue);
        }
        advancedOptions.replaceWith.setValue(replaceWithValue);
        // Re-enables the entire-field radio choice after the values above are written.
        advancedOptions.entireField.setEnabled(true);
    }
    /**
     * Builds the entire-field replacement template from the three field boxes and two separators.
     * A field with an empty name adds no token, but the separator after it is still appended.
     * Example: organism, then two empty fields, yields "{$organism}" followed by the string forms
     * of both separators.
     */
    private String getReplacementText() {
        String returnString = "";
        RenameField[] fields = new RenameField[] {
                replaceFieldOne.getValue(),
                replaceFieldTwo.getValue(),
                replaceFieldThree.getValue()
        };
        OptionValue[] separators = new OptionValue[] {
                firstSeparator.getValue(),
                secondSeparator.getValue()
        };
        for (int i = 0; i < fields.length; i++){
            if (fields[i].getName().length() == 0) {
                returnString += "";
            } else if (!(fields[i] instanceof SourceAnnotationRenameField)) {
                returnString += "{$" + fields[i].getName() + "}";
            } else {
                returnString += "{@" + ((SourceAnnotationRenameField)fields[i]).getSourceQualifierKey() + "}";
            }

            // Only two separators exist, so one goes after each of the first two fields and none
            // after the third.
            if (i < separators.length) {
                returnString += separators[i];
            }
        }
        return returnString;
    }

    /**
     * False when the checkbox was never created, that is, when some document is not a tree,
     * alignment or sequence list.
     */
    public boolean getRenameInternalSequences() {
        return renameInternalSequencesOption == null ? false : (Boolean)renameInternalSequencesOption.getValue();
    }


    /**
     * Non-static inner class, so its button handlers can reach the outer field boxes and
     * updateAdvancedToMatchBasic.
     */
    private final class AdvancedBatchRenameOptions extends Options {
        private final RadioOption<OptionValue> replaceWhatType;
        private final StringOption replaceWhat;
        private final BooleanOption regex;
        private final BooleanOption ignoreCase;
        private final StringOption replaceWith;

        /**
         * The outer class compares replaceWhatType's value against these two instances, so they
         * must be the ones passed to the radio.
         */
        private final OptionValue entireField = new OptionValue("entireField", "Replace entire field");
        private final OptionValue matches = new OptionValue("matches", "Replace parts matching:");

        private AdvancedBatchRenameOptions() {
            super(BatchRenameOperation.class);

            // The pattern text, Ignore Case and Regex options below are tied to the matches choice
            // only; entire-field mode needs none of them.
            replaceWhatType = addRadioOption("replaceWhatType", "", new OptionValue[] {entireField, matches}, entireField, Alignment.VERTICAL_ALIGN);
            replaceWhatType.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            replaceWhatType.setAdvanced(true);

            replaceWhat = addStringOption("replaceWhat", "", "");
            replaceWhat.setAdvanced(true);
            replaceWhatType.addDependent(matches, replaceWhat, true);

            ignoreCase = addBooleanOption("ignoreCase", "Ignore Case", true);
            ignoreCase.setAdvanced(true);
            replaceWhatType.addDependent(matches, ignoreCase, true);

            regex = addBooleanOption("regex", "Regex", false);
            regex.setAdvanced(true);
            replaceWhatType.addDependent(matches, regex, true);

            // Places the With text field and the Add Field button on one row.
            this.beginAlignHorizontally(null, false);
            replaceWith = addStringOption("replaceWith", "  With: ", "");
            replaceWith.setAdvanced(true);
            ButtonOption addAnnotation = addButtonOption("plus", "", "Add Field...");
            addAnnotation.setDescription("Add information associated with the selected document(s) to the new name");
            addAnnotation.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Offers the current values of the first field box, so the dialog follows the
                    // internal/external switch; dialog preferences are saved only when the user
                    // confirms.
                    FieldAndQualifierAdditionDialogOptions dialogOptions = new FieldAndQualifierAdditionDialogOptions(replaceFieldOne.getPossibleOptionValues());
                    dialogOptions.restorePreferences();
                    if(Dialogs.showOptionsDialog(dialogOptions, "Add New Field Or Qualifier Value", true)) {
                        dialogOptions.savePreferences();
                        // Reads the cursor position from the text field so the chosen token goes
                        // where the user was typing.
                        int caretPosition = ((JTextField)replaceWith.getComponent()).getCaretPosition();
                        String replaceWithFieldText = replaceWith.getValue();
                        String newValue = insertIntoReplaceWhatField(replaceWithFieldText, dialogOptions.getChosenFieldOrQualifier(), caretPosition);
                        replaceWith.setValue(newValue);
                    }

                }
            });
            addAnnotation.setAdvanced(true);
            endAlignHorizontally();

            final JButton helpButton = new JButton(new AbstractAction("Help"){
                public void actionPerformed(ActionEvent e) {
                    String help = getHelp();
                    // The help dialog is non-modal, so it can stay open while the options are
                    // edited.
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Close"}, "Advanced Batch Rename Help");
                    //noinspection ConstantConditions
                    options.setModal(false);
                    Dialogs.showDialog(options, help, null);
                }
            });
            final JButton conversionButton = new JButton(new AbstractAction("Fill From Basic") {
                public void actionPerformed(ActionEvent e) {
                    BatchRenameOptions.this.updateAdvancedToMatchBasic();
                }
            });
            conversionButton.setToolTipText("Fill in advanced replacement options using the non-advanced options");

            // Overrides setEnabled so enabling or disabling the custom component also switches
            // both buttons; a JPanel does not pass this on to its children.
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)) {
                @Override
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    helpButton.setEnabled(enabled);
                    conversionButton.setEnabled(enabled);
                }
            };
            buttonPanel.setOpaque(false);
            helpButton.setOpaque(false);
            buttonPanel.add(helpButton);
            // The conversion button is added after the panel is registered; this works because it
            // is the same panel object.
            addCustomComponent(buttonPanel).setAdvanced(true);
            conversionButton.setOpaque(false);
            buttonPanel.add(conversionButton);
        }

        @Override
        protected JPanel createAdvancedPanel() {
            // Adds 5 pixels of top padding and 20 on each side around the advanced panel.
            JPanel advancedPanel = super.createAdvancedPanel();
            advancedPanel.setBorder(new EmptyBorder(5, 20, 0, 20));
            return advancedPanel;
        }

        private String getHelp() {
            return
            "<html>" +
            "<b>Replace entire field</b>: Replaces the entire contents of the selected field (eg. Name) with the new content specified below.<br><br>" +
            "<b>Replace parts matching</b>: Each part of the name which matches the specified text will be replaced with text specified below. " +
            "If <b>Regex</b> is selected then a regular expression can be used to find matches. This uses the Java regular expression engine " +
            "(refer to the <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\">Java documentation</a> or one of the " +
            "many regular expression tutorials on the internet).<br><br>" +
            "<b>With</b>: This specifies what matches will be replaced with. It accepts a custom notation for specifying a combination of fixed text " +
            "and values from other fields. Curly braces '{' and '}' are used to mark commands which insert particular text on a per-document basis. " +
            "Any text outside curly braces is inserted as-is. The only exceptions are when you want an actual curly brace or a back-slash which must " +
            "have a backslash in front of them (eg. '\\{' gives '{',  '\\}' gives '}' and '\\\\' gives '\\'.<br>" +
            "<b>Click the + button to insert commands from a list</b>.<br><br>" +
            "Commands:<ul>" +
            "<li>{$field} - inserts the contents of another field (eg. {$organism} for the Organism field). The field name is case sensitive and is usually different from what is shown in Geneious, click the + button for the list of names." +
            "<li>{$field[2]} - inserts the second character from the given field (replace 2 with desired position)." +
            "<li>{$field[3:6]} - inserts characters 3 to 6 from the given field (replace 3 and 6 with desired range). " +
            "Text can be taken from the field which is being replaced. Eg. name can be replaced with a sub-section of the name, essentially removing parts of it." +
            "<li>{$field[length-1:length]} - \"length\" is a special keyword which is replaced with the length of the given field. This example will insert the last 2 characters from the given field." +
            "<li>{@qualifier} - inserts the value from a qualifier on the \"source\" annotation of a sequence. Accepts positions and ranges also." +
            " The name of the qualifier is the same as the name shown in the Sequence View. Eg. {@db_xref}" +
            "<li>{count[2]} - inserts a counter which is increased for each document which has the same value." +
            " The 2 specifies how long the text should be, padded out with zeros. Eg. 2 will give 01, 02, 03 etc." +
            "<li>{dup[1]} - same as count command but is inserted only for documents which will have the same value, whereas count is always inserted." +
            "<li>{match} - inserts the text which is being replaced. Ie. the text which matched your regular expression." +
            "<li>{match[1]} - inserts part of the matched regex, where the part was surrounded by brackets. " +
            "The 1 specifies which of the parts (if several are surrounded by brackets). " +
            "Eg. if the regex is \"(ab)cd(ef)\" then {match[2]} will give you the part that matches \"ef\"." +
            "</ul>" +
            "More complex operations can be completed by performing batch rename twice. " +
            "Eg. to copy the second word from the Organism field to the Name field, first copy the entire organism value to name then do a second operation to remove the first word: " +
            "Replace ^\\S+\\s+(\\S+).* with {match[1]}." +
            "</html>";
        }

        /**
         * Same rule as the outer getReplaceWhat, evaluated on this instance's own options.
         */
        private String getReplaceWhat() {
            if (replaceWhatType.getValue().equals(entireField)) {
                return ".*";
            } else {
                return (String) replaceWhat.getValue();
            }
        }

        /**
         * Same rule as the outer isRegex: entire-field mode always counts as a regex.
         */
        private boolean isRegex() {
            if (replaceWhatType.getValue().equals(entireField)) {
                return true;
            } else {
                return (Boolean)regex.getValue();
            }
        }

        /**
         * Copies the text and inserts the token at the cursor position, except that a cursor
         * inside a brace token delays insertion until just after its closing brace, so tokens are
         * never split. Example: text "{$name}_x", token "{$organism}", cursor 3 gives
         * "{$name}{$organism}_x"; cursor 0 puts the token first.
         */
        private String insertIntoReplaceWhatField(final String replaceWhatField, final String insertText, final int caretPosition) {
            Parser<String> parser = new Parser<String>() {
                public String parse(ParseInput input) throws ParsingFailedException {
                    int currentPosition = 0;
                    boolean insertedNext = false;
                    boolean insertedSomewhere = false;
                    StringBuffer out = new StringBuffer();

                    c:while (true) {
                        // Checked at the top of every pass, including the pass that hits end of
                        // input, so a cursor equal to the text length inserts at the end.
                        if (caretPosition == currentPosition || insertedNext) {
                            out.append(insertText);
                            insertedNext = false;
                            insertedSomewhere = true;
                        }
                        int c = input.read();
                        if (c == -1) {
                            break c;
                        } else {
                            currentPosition++;
                        }
                        if (c == '{') {
                            out.append((char) c);
                            // a caret inside braces inserts after the closing brace
                            while (true) {
                                // Counts positions inside the braces as well, and only sets a flag
                                // so the outer loop inserts once the closing brace has been
                                // copied.
                                if (caretPosition == currentPosition) {
                                    insertedNext = true;
                                }
                                c = input.read();
                                if (c == -1) {
                                    break;
                                } else {
                                    currentPosition++;
                                }
                                if (c == '}') {
                                    out.append((char) c);
                                    break;
                                }
                                out.append((char) c);
                            }
                        } else {
                            out.append((char) c);
                        }
                    }

                    // Falls back to appending when the cursor never matched a position, such as a
                    // cursor past the end of the text.
                    if (!insertedSomewhere) {
                        out.append(insertText);
                    }

                    return out.toString();
                }
            };

            try {
                return parser.parse(new ParseInput(replaceWhatField));
            } catch (ParsingFailedException e) {
                //cannot happen, parser cannot fail
                return null;
            }
        }

        /**
         * Dialog that lets users choose a field or qualifer to add to the "replace with" option
         */
        private class FieldAndQualifierAdditionDialogOptions extends Options {

            /**
             * Splits the offered fields into source-annotation qualifiers and other fields, each
             * with its own combo box chosen by the radio.
             */
            private final Options.RadioOption<Options.OptionValue> typeToAdd;
            private final Options.OptionValue addField = new Options.OptionValue("addField", "Field:");
            private final Options.OptionValue addQualifier = new Options.OptionValue("addQualifier", "Qualifier:");

            private final Options.ComboBoxOption<RenameField> fieldChooser;
            private final Options.ComboBoxOption<SourceAnnotationRenameField> qualifierChooser;


            private FieldAndQualifierAdditionDialogOptions(List<RenameField> fieldComboBoxValues) {
                List<SourceAnnotationRenameField> qualifierComboBoxValues = new ArrayList<SourceAnnotationRenameField>();
                List<RenameField> fieldsComboBoxValues = new ArrayList<RenameField>();

                for(RenameField val : fieldComboBoxValues) {
                    if(val instanceof SourceAnnotationRenameField) {
                        qualifierComboBoxValues.add((SourceAnnotationRenameField)val);
                    } else {
                        fieldsComboBoxValues.add(val);
                    }
                }
                
                typeToAdd = addRadioOption("chooseFieldOrQualifier", "", new Options.OptionValue[] {
                        addField, addQualifier
                }, addField, Alignment.VERTICAL_ALIGN);
                typeToAdd.setDependentPosition(RadioOption.DependentPosition.RIGHT);
                // Defaults to the second non-qualifier field, so at least two such fields must be
                // offered.
                fieldChooser = addComboBoxOption("fieldChooser", "", fieldsComboBoxValues, fieldsComboBoxValues.get(1));
                typeToAdd.addDependent(addField, fieldChooser, true);
                // With no qualifiers the Qualifier choice is disabled and its chooser stays null,
                // so the qualifier branch below is only reached when a chooser exists.
                if(qualifierComboBoxValues.size() > 0) {
                    qualifierChooser = addComboBoxOption("qualifierChooser", "", qualifierComboBoxValues, qualifierComboBoxValues.get(0));
                    typeToAdd.addDependent(addQualifier, qualifierChooser, true);
                } else {
                    qualifierChooser = null;
                    addQualifier.setEnabled(false);
                }
            }

            /**
             * Returns the token to insert: "{$" plus the field's string form for a field, or "{@"
             * plus the qualifier key for a qualifier.
             */
            public String getChosenFieldOrQualifier() {
                if(typeToAdd.getValue() == addField) {
                    return "{$" + fieldChooser.getValue() + "}";
                } else {
                    return "{@" + ((SourceAnnotationRenameField) qualifierChooser.getValue()).getSourceQualifierKey() + "}";
                }
            }
        }
    }
}
