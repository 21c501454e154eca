package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.plugins.spreadsheetsequenceimporter.OptionValueList;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class ImportOptions extends Options {


    public static final Options.OptionValue ignoreOption = new Options.OptionValue("ignoreOption", "<html><font color=\"gray\">None</font></html>");

    public static final List<DocumentField> documentFields = Arrays.asList(DocumentField.ORGANISM_FIELD, DocumentField.COMMON_NAME_FIELD, DocumentField.TAXONOMY_FIELD,
            DocumentField.TOPOLOGY_FIELD, DocumentField.GENETIC_CODE_FIELD, DocumentField.MOLECULE_TYPE_FIELD, DocumentField.ACCESSION_FIELD, DocumentField.CREATED_FIELD);
    public final static OptionValue nameOption = new OptionValue("nameOption", "Name");
    public final static OptionValue sequenceOption = new OptionValue("sequenceOption", "Sequence");
    public final static OptionValue descriptionOption = new OptionValue("descriptionOption", "Description");
    public final static OptionValue primerExtensionOption = new OptionValue("primerExtensionOption", "Primer Extension");

    public final OptionValue nucleotideSequenceOption;
    public final OptionValue aminoAcidOption;
    public final OptionValue primerOption;
    public final OptionValue probeOption;
    /**
     * The public fields are assigned inside this list initializer. Instance initializers run
     * before the constructor body, so these fields are set before the combo box below uses them.
     */
    public final List<OptionValue> importOptionValues = Arrays.asList(
            nucleotideSequenceOption = new OptionValue("nucleotideSequenceImportOptionValue", "Nucleotide Sequence"),
            aminoAcidOption = new OptionValue("aminoAcidImportOption", "Amino Acid Sequence"),
            primerOption = new OptionValue("primerImportOption", "Primer"),
            probeOption = new OptionValue("probeImportOption", "Probe")
    );

    private ComboBoxOption<OptionValue> importTypeOption;
    private BooleanOption topRowIsHeadingsOption;
    private PreviewOptions previewOptions;
    private final SequenceAnnotationGenerator annotationGenerator = PluginUtilities.
            getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.PrimerCharacteristicAnnotationGenerator");
    private final List<List<String>> rows;
    private final Map<OptionValue, Options> childOptionsByType;
    private PrimerImportOptions primerImportOptions;
    private Options characteristicsOptions;
    private List<OptionValue> columnChoices;
    private final HashMap<ComboBoxOption<OptionValue>, DocumentField> fieldComboBoxes;
    private final Options.MultipleOptions extraNotesOptions;
    private String previewTitle;

    public ImportOptions(List<List<String>> rows, String previewTitle) {
        this.previewTitle = previewTitle;
        importTypeOption = addComboBoxOption("importTypeOption", "Import Type:", importOptionValues, nucleotideSequenceOption);

        SimpleListener listener;
        importTypeOption.addChangeListener(listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateVisibility();
            }
        });

        // Both sequence import types share one options object, and primer and probe share another.
        // This map lets updateVisibility show the panel for whichever type is selected.
        childOptionsByType = new HashMap<OptionValue, Options>();
        SequenceImportOptions options = new SequenceImportOptions();
        childOptionsByType.put(nucleotideSequenceOption, options);
        childOptionsByType.put(aminoAcidOption, options);

        if (annotationGenerator != null) {
            try {
                // The generator needs a document and a selection to build its options. A throwaway
                // four-base sequence with a range covering all of it is passed for that purpose.
                characteristicsOptions = annotationGenerator.getOptions(new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("test", "GGGG"))}, new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, 3));
            } catch (DocumentOperationException e) {
                Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Ok"}, "Error Creating Determine Characteristics Options", null, Dialogs.DialogIcon.ERROR), "There was an error creating the Determine Primer Characteristics options. This function will be disabled. Please report this to support@vendor.example as it is a bug. The exception message was:\n\n" + e.getMessage());
            }
            // This is still created when creating the characteristics options failed. In that case
            // it is given null, and it then simply has no Options button.
            primerImportOptions = new PrimerImportOptions(characteristicsOptions);
            childOptionsByType.put(primerOption, primerImportOptions);
            childOptionsByType.put(probeOption, primerImportOptions);
            addChildOptions("sequenceImportOptions", null, "", options);
            addChildOptions("primerImportOptions", null, "", primerImportOptions);
        } else {
            // Without the generator there are no primer options, so the primer and probe choices
            // are greyed out rather than hidden.
            primerOption.setEnabled(false);
            probeOption.setEnabled(false);
        }
        topRowIsHeadingsOption = addBooleanOption("topRowIsHeadingsOption", "Top row values are column headings", true);

        SimpleListener listener1;
        topRowIsHeadingsOption.addChangeListener(listener1 = new SimpleListener() {
            @Override
            public void objectChanged() {
                // This listener uses previewOptions, which is only assigned further down. It is
                // first invoked manually at the end of the constructor, after that assignment.
                previewOptions.tablePreview.setFirstRowIsHeader(topRowIsHeadingsOption.getValue());
            }
        });

        this.rows = rows;
        previewOptions = new PreviewOptions();

        addChildOptions("previewOptions", "", "", previewOptions);


        // rows must contain at least one row. The first row always supplies the column labels,
        // whether or not it is later treated as headings. Each label is cut to 10 characters and
        // followed by the 1-based column number.
        int columnCount = rows.get(0).size();
        List<ColumnOptionValue> columnChoices = new ArrayList<ColumnOptionValue>();
        for (int i = 0; i < columnCount; i++) {
            String columnName = StringUtilities.trimToLength(rows.get(0).get(i), 10, true) + " (column " + (i + 1) + ")";
            columnChoices.add(new ColumnOptionValue(ordinalSuffix(i + 1) + "columnOption", columnName, i));
        }
        // Index 0 of this list is always ignoreOption, so column i of the sheet sits at list index
        // i + 1.
        this.columnChoices = new OptionValueList(Collections.singletonList(ignoreOption), columnChoices);


        for (final OptionValue option : Arrays.asList(nameOption, sequenceOption, descriptionOption)) {
            final String identifier = option.getName();
            // The defaults are the first three sheet columns: name gets list index 1, sequence
            // index 2 and description index 3. Any of them falls back to None when the sheet has
            // too few columns.
            final ComboBoxOption<OptionValue> comboBoxOption = addComboBoxOption(identifier, option.getLabel() + ":", this.columnChoices, option == nameOption && this.columnChoices.size() > 1 ? this.columnChoices.get(1) : option == sequenceOption && this.columnChoices.size() > 2 ? this.columnChoices.get(2) : option == descriptionOption && this.columnChoices.size() > 3 ? this.columnChoices.get(3) : ignoreOption);

            if (option == sequenceOption) {
                // Choosing a different sequence column re-runs the detection, which may change the
                // import type.
                comboBoxOption.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        autoDetectSequenceType();
                    }
                });
            }
        }
        ComboBoxOption<OptionValue> extensionComboBoxOption = this.addComboBoxOption(primerExtensionOption.getName(), primerExtensionOption.getLabel() + ":", this.columnChoices, ignoreOption);
        // When this combo box is disabled it reports None, so a hidden extension column is never
        // used.
        extensionComboBoxOption.setDisabledValue(ignoreOption);

        Options r = addChildOptions("documentFieldSubOptions", "Additional Fields", "");

        fieldComboBoxes = new LinkedHashMap<ComboBoxOption<OptionValue>, DocumentField>();
        for (DocumentField field : documentFields) {
            String valueString = field.getName();

            if(field.equals(DocumentField.TOPOLOGY_FIELD)) {
                valueString = "<html>" + valueString  + " <font color=\"gray\" size=-1>(\"linear\" or \"circular\")</font>:</html>";
            }
            else if (field.equals(DocumentField.GENETIC_CODE_FIELD) && field.isEnumeratedField()) {
                // The hint shows the first enumeration value of the genetic code field as an
                // example.
                valueString = "<html>" + valueString + " <font color=\"gray\" size=-1>(\"" + field.getEnumerationValues()[0]+"\", ...)</font></html>";
            }
            else if (field.getValueType() == Date.class) {
                valueString = "<html>" + valueString + " <font color=\"gray\" size=-1>(" + "yyyy-MM-dd HH:mm:ss" + ")</font>:</html>";
            }

            ComboBoxOption<OptionValue> option = r.addComboBoxOption(field.getCode() + "ComboBoxOption", valueString + ":", this.columnChoices, ignoreOption);
            option.setDisabledValue(ignoreOption);
            String description = field.getDescription();
            if(field.equals(DocumentField.GENETIC_CODE_FIELD) && field.isEnumeratedField()) {
                int maxCodesToDisplay = 4;
                String[] enumValues = new String[maxCodesToDisplay];
                // This copies exactly four values, so it requires the field to have at least four
                // enumeration values.
                System.arraycopy(field.getEnumerationValues(), 0, enumValues, 0, maxCodesToDisplay);
                description = "<html>"+description + ". Some values that this can take:<br><br>" + StringUtilities.join("<br>", Arrays.asList(enumValues)) + "<br> ... <br></html>";
            }
            option.setDescription(description);
            fieldComboBoxes.put(option, field);
        }

        Options notes = addChildOptions("noteFieldSubOptions", "Notes", "");
        // Each repeated entry gets the same column choices, without the None entry. The entry adds
        // None itself.
        extraNotesOptions = notes.addMultipleOptions("extraNotesOptions", new AdditionalNoteFieldAndColumnOptions(columnChoices), false);


        // Detect the type first, then fire both listeners once. This makes the visible panels and
        // the preview header match the initial values.
        autoDetectSequenceType();
        listener.objectChanged();
        listener1.objectChanged();
    }

    /**
     * Option values that carry an extra typed payload. The payload is written as an extra child
     * element in toXML and read back when deserializing.
     */
    static class DocumentFieldOptionValue extends ObjectOptionValue<DocumentField> {

        protected DocumentFieldOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public DocumentFieldOptionValue(String name, String label, String description, DocumentField value) {
            super(name, label, description, value);
        }

        @Override
        protected DocumentField valueFromElement(Element element) throws XMLSerializationException {
            DocumentField field = new DocumentField();
            field.fromXML(element.getChild("documentField"));
            return field;
        }

        @Override
        protected Element elementFromValue(DocumentField value) {
            Element element = value.toXML();
            element.setName("documentField");
            return element;
        }
    }

    static class StringOptionValue extends ObjectOptionValue<String> {

        protected StringOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public StringOptionValue(String name, String label, String value) {
            super(name, label, value);
        }

        @Override
        protected String valueFromElement(Element element) throws XMLSerializationException {
            return element.getChildText("String");
        }

        @Override
        protected Element elementFromValue(String value) {
            return new Element("String").setText(value);
        }
    }

    static class ColumnOptionValue extends ObjectOptionValue<Integer> {

        protected ColumnOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public ColumnOptionValue(String name, String label, Integer value) {
            super(name, label, value);
        }

        @Override
        protected Integer valueFromElement(Element element) throws XMLSerializationException {
            return Integer.valueOf(element.getChildText("columnIndex"));
        }

        @Override
        protected Element elementFromValue(Integer value) {
            return new Element("columnIndex").setText(value.toString());
        }
    }

    /**
     * getValue2 returns the payload. valueFromElement is called from the superclass-level
     * constructor, so subclasses must not rely on their own fields being initialised there.
     */
    abstract static class ObjectOptionValue<E> extends Options.OptionValue {

        E value;

        ObjectOptionValue(Element element) throws XMLSerializationException {
            super(element);
            this.value = valueFromElement(element);
        }

        public ObjectOptionValue(String name, String label, E value) {
            this(name, label, "", value);
        }

        public ObjectOptionValue(String name, String label, String description, E value) {
            this(name, label, description, value, true);
        }

        public ObjectOptionValue(String name, String label, String description, E value, boolean isEnabled) {
            super(name, label, description, isEnabled);
            this.value = value;
        }

        public E getValue2() {
            return value;
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(elementFromValue(this.value));
            return element;
        }

        protected abstract E valueFromElement(Element e) throws XMLSerializationException;
        protected abstract Element elementFromValue(E value);
    }

    private class PreviewOptions extends Options {

        private JPanel panel;
        private PreviewTable tablePreview;

        public PreviewOptions() {
            tablePreview = new PreviewTable(rows);
        }

        @Override
        protected JPanel createPanel() {
            this.panel = new GPanel(new BorderLayout());
            panel.setPreferredSize(tablePreview.getComponent().getPreferredSize());
            JComponent tableComponent = tablePreview.getComponent();
            panel.add(tableComponent, BorderLayout.CENTER);
            JLabel label = new JLabel(previewTitle);
            label.setForeground(Color.GRAY);
            label.setBorder(new EmptyBorder(0, 10, 0, 0));
            panel.add(label, BorderLayout.NORTH);
            return panel;
        }
    }

    private static class SequenceImportOptions extends Options {

        public SequenceImportOptions() {
        }

    }

    private static class PrimerImportOptions extends Options {

        BooleanOption determineCharacteristics;
        ButtonOption determineCharacteristicsButton;
        Options characteristicsOptions;

        public PrimerImportOptions(Options characteristicsOptions) {
            beginAlignHorizontally(null, false);
            determineCharacteristics = addBooleanOption("shouldDetermineCharacteristicsBooleanOption", "Determine Characteristics", false);
            this.characteristicsOptions = characteristicsOptions;

            SimpleListener listener;
            determineCharacteristics.addChangeListener(listener = new SimpleListener() {
                public void objectChanged() {
                    // The button only exists when the characteristics options could be created
                    if(determineCharacteristicsButton != null) {
                        determineCharacteristicsButton.setEnabled(determineCharacteristics.getValue());
                    }
                }
            });
            if(this.characteristicsOptions != null) {
                addChildOptions("determineCharacteristisOptions", "Characteristics", "", this.characteristicsOptions);
                determineCharacteristicsButton = addButtonOption("showDetermineCharacteristicsButtonOption", "", "Options...");
                determineCharacteristicsButton.addDependentChildOptions(characteristicsOptions, "Determine Characteristics");
            }
            endAlignHorizontally();
            listener.objectChanged();
        }
    }


    /**
     * This does nothing while the sequence column is set to None.
     */
    private void autoDetectSequenceType() {
        int column = getSequenceColumn();
        if(column == -1) {
            return;
        }
        int totalLength = 0;
        int nucCount = 0;
        int aminoCount = 0;
        final int detectionLimit = 1000;

        int i = 0;
        // Sample the sequence column across rows until about 1000 characters have been seen. This
        // includes the first row even when it holds headings. For example, with lengths 600 and
        // 600, the first row is read whole and the second is cut to 400 characters. The loop then
        // breaks with i = 1 and totalLength = 600.
        for (; i < rows.size() && totalLength < detectionLimit; i++) {
            String sequence = rows.get(i).get(column);
            boolean truncated = totalLength + sequence.length() > detectionLimit;
            // Only the part that fits under the limit is passed to the guesser, so a single very
            // long cell cannot dominate the sampling cost.
            SequenceType sequenceType = Utils.guessSequenceType(truncated ? sequence.subSequence(0, detectionLimit - totalLength) : sequence);
            if (sequenceType == SequenceType.NUCLEOTIDE) {
                nucCount++;
            } else if (sequenceType == SequenceType.AMINO_ACID) {
                aminoCount++;
            }

            // The loop stops here before totalLength and i are updated, so the average below only
            // counts rows that were read whole.
            if (truncated) {
                break;
            }
            totalLength += sequence.length();
        }
        // If no sampled cell looked like either alphabet, the current import type is left
        // unchanged.
        if( nucCount == 0 && aminoCount == 0) {
            return;
        }

        // Protein wins only when strictly more cells looked like amino acids. A tie falls through
        // to the nucleotide branches.
        if (nucCount < aminoCount) {
            importTypeOption.setValue(aminoAcidOption);
        } else if (primerOption.isEnabled() && i > 0 && (double) totalLength / (double) i <= 50){ // Just a guess really
            importTypeOption.setValue(primerOption);
        } else {
            importTypeOption.setValue(nucleotideSequenceOption);
        }
    }

    /**
     * Primers and probes are imported as nucleotide sequences.
     */
    public SequenceDocument.Alphabet getAlphabet() {
        if(importTypeOption.getValue() == nucleotideSequenceOption
                || importTypeOption.getValue() == primerOption
                || importTypeOption.getValue() == probeOption) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        } else if(importTypeOption.getValue() == aminoAcidOption) {
            return SequenceDocument.Alphabet.PROTEIN;
        }
        throw new RuntimeException("Unknown sequence import type!" + importTypeOption.getValue());
    }

    public OptionValue getImportTypeValue() {
        return importTypeOption.getValue();
    }

    public boolean shouldTopRowBeHeadings() {
        return topRowIsHeadingsOption.getValue();
    }

    public boolean shouldDetermineCharacteristics() {
        return primerImportOptions.determineCharacteristics.getValue();
    }

    public Map<DocumentField, Integer> getFieldColumnMap() {
        LinkedHashMap<DocumentField, Integer> fieldColumnMap = new LinkedHashMap<DocumentField, Integer>();
        for(Map.Entry<ComboBoxOption<OptionValue>, DocumentField> entry : fieldComboBoxes.entrySet()) {
            ComboBoxOption<OptionValue> comboBox = entry.getKey();
            DocumentField field = entry.getValue();
            OptionValue option = comboBox.getValue();
            if(!option.equals(ignoreOption)) {
                // Any selection other than None is one of the column values, so the cast holds.
                fieldColumnMap.put(field, ((ColumnOptionValue)option).getValue2());
            }
        }
        return fieldColumnMap;
    }

    /**
     * Entries whose note type is None are left out. Insertion order follows the order of the
     * repeated entries.
     */
    public Map<DocumentNoteType, List<Pair<String, Integer>>> getNoteColumnMap() {
        Map<DocumentNoteType, List<Pair<String, Integer>>> fieldExtraNoteFieldMap = new LinkedHashMap<DocumentNoteType, List<Pair<String, Integer>>>();

        for(Options option : extraNotesOptions.getValues()) {
            AdditionalNoteFieldAndColumnOptions options = (AdditionalNoteFieldAndColumnOptions)option;
            DocumentNoteType type = options.getDocumentNoteType();
            List<Pair<String, Integer>> fieldToColumnMap = options.getNoteFieldColumns();
            if(type != null) {
                fieldExtraNoteFieldMap.put(type, fieldToColumnMap);
            }
        }
        return fieldExtraNoteFieldMap;
    }


    public String verifyOptionsAreValid() {
        boolean isAnySequenceColumnDefined = getSequenceColumn() != -1;
        if(!isAnySequenceColumnDefined) {
            return "You must choose which column contains the sequences you wish to import";
        }
        return null;
    }

    public Options getCharacteristicsOptions() {
        return characteristicsOptions;
    }

    public SequenceAnnotationGenerator getAnnotationGenerator() {
        return annotationGenerator;
    }

    public int getSequenceColumn() {
        return getColumnIndex(sequenceOption.getName());
    }

    public int getNameColumn() {
        return getColumnIndex(nameOption.getName());
    }

    public int getPrimerExtensionColumn() {
        return getColumnIndex(primerExtensionOption.getName());
    }

    public int getDescriptionColumn() {
        return getColumnIndex(descriptionOption.getName());
    }

    private int getColumnIndex(String optionIdentifier) {
        Object value = getOption(optionIdentifier).getValue();
        // Returns -1 for None, otherwise the 0-based sheet column.
        return value.equals(ignoreOption) ? -1 : ((ColumnOptionValue)value).getValue2();
    }

    private void updateVisibility() {
        boolean isPrimerOrProbe = importTypeOption.getValue() == primerOption || importTypeOption.getValue() == probeOption;
        getOption(primerExtensionOption.getName()).setVisible(isPrimerOrProbe);
        getOption(primerExtensionOption.getName()).setEnabled(isPrimerOrProbe);

        // Hide every type-specific panel first, then show only the one mapped to the current type.
        // This avoids two panels staying visible after a change.
        for(Map.Entry<OptionValue, Options> entry : childOptionsByType.entrySet()) {
            if(entry.getValue() != null) {
                entry.getValue().setVisible(false);
            }
        }
        Options current = childOptionsByType.get(importTypeOption.getValue());
        if(current != null) {
            current.setVisible(true);
        }

        // The oligo type is driven by the import type here: "_LEFT" for primers and
        // "_INTERNAL_OLIGO" for probes. The option is then hidden so the user cannot contradict
        // it.
        if(isPrimerOrProbe && primerImportOptions.characteristicsOptions != null) {
            primerImportOptions.characteristicsOptions.setValue("oligoType", importTypeOption.getValue() == primerOption ? "_LEFT" : "_INTERNAL_OLIGO");
            primerImportOptions.characteristicsOptions.getOption("oligoType").setVisible(false);
        }
    }


    static class AdditionalNoteFieldAndColumnOptions extends Options {

        private ComboBoxOption<OptionValue> noteTypeOption;
        private ButtonOption fieldsButton;
        private Options popupOptions;
        private List<ColumnOptionValue> columnOptionValues = new ArrayList<ColumnOptionValue>();

        /**
         * For when unserializing.
         */
        public AdditionalNoteFieldAndColumnOptions(Element element) throws XMLSerializationException {
            super(element);

            // After super(element) restores the options, the fields are looked up by the same
            // names used when the object is created from scratch.
            noteTypeOption = (ComboBoxOption<OptionValue>) getOption("noteTypeComboBoxOption");
            fieldsButton = (ButtonOption) getOption("buttonOption");
            popupOptions = (Options) getChildOptions().get("popupOptions");

            // The column choices are not part of the restored options, so they are read back from
            // the extra element written by toXML.
            List<Element> columnElements = element.getChild("columnsElement").getChildren();
            for (Element columnElement : columnElements) {
                columnOptionValues.add((ColumnOptionValue) XMLSerializer.classFromXML(columnElement));
            }
            populateNoteTypes();
            addNoteTypeListener();
        }

        /**
         * For when creating from scratch
         */
        public AdditionalNoteFieldAndColumnOptions(List<ColumnOptionValue> columnOptionValues) {
            this.columnOptionValues.addAll(columnOptionValues);

            beginAlignHorizontally(null, false);
            popupOptions = addChildOptions("popupOptions", "", "");
            noteTypeOption = addComboBoxOption("noteTypeComboBoxOption", "Note Type:", Collections.<OptionValue>singletonList(ignoreOption), ignoreOption);
            fieldsButton = addButtonOption("buttonOption", "", "Fields...");
            fieldsButton.addDependentChildOptions(popupOptions, "Note Fields");
            populateNoteTypes();
            endAlignHorizontally();
            addNoteTypeListener();
        }

        private void populateNoteTypes() {
            List<OptionValue> noteTypes = new ArrayList<OptionValue>();
            for(DocumentNoteType type : DocumentNoteUtilities.getAllNoteTypes()) {
                noteTypes.add(new StringOptionValue(type.getCode(), type.getName(), type.getCode()));
                NoteInformationOptions options = new NoteInformationOptions(type.getFields(), columnOptionValues);
                // A restored popup already holds its per-type children. Only note types that are
                // missing are added, which prevents duplicates.
                if(this.popupOptions.getChildOptions().get(type.getCode()) == null) {
                    this.popupOptions.addChildOptions(type.getCode(), type.getName(), null, options);
                }
            }

            // The first entry is always None. Each other value's name and payload are both the
            // note type code.
            this.noteTypeOption.setPossibleValues(new OptionValueList(Collections.singletonList(ignoreOption), noteTypes));
        }

        private void addNoteTypeListener() {
            SimpleListener listener;
            this.noteTypeOption.addChangeListener(listener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // The Fields button is only usable once a note type is chosen. Only that
                    // type's field panel is shown in the popup.
                    fieldsButton.setEnabled(!noteTypeOption.getValue().equals(ignoreOption));
                    if(noteTypeOption.getValue().equals(ignoreOption)) {
                        return;
                    }
                    for(Map.Entry<String, Options> entry : popupOptions.getChildOptions().entrySet()) {
                        entry.getValue().setVisible(entry.getKey().equals(((StringOptionValue)noteTypeOption.getValue()).getValue2()));
                    }
                }
            });
            listener.objectChanged();
        }

        public NoteInformationOptions getNoteInformationOptions() {
            if(noteTypeOption.getValue().equals(ignoreOption)) {
                return null;
            }
            for(Map.Entry<String, Options> entry : popupOptions.getChildOptions().entrySet()) {
                if(entry.getKey().equals(((StringOptionValue)noteTypeOption.getValue()).getValue2())) {
                    return (NoteInformationOptions) entry.getValue();
                }
            }
            return null;
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            Element columnsElement = new Element("columnsElement");
            for(ColumnOptionValue value : columnOptionValues) {
                columnsElement.addContent(XMLSerializer.classToXML("column", value));
            }
            element.addContent(columnsElement);
            return element;
        }

        public DocumentNoteType getDocumentNoteType() {
            OptionValue selectedNoteType = noteTypeOption.getValue();
            if(selectedNoteType.equals(ignoreOption)) {
                return null;
            }
            for(DocumentNoteType type : DocumentNoteUtilities.getAllNoteTypes()) {
                // Matches on the option name, which is the note type code. A saved code with no
                // matching registered type throws.
                if(type.getCode().equals(selectedNoteType.getName())) {
                    return type;
                }
            }
            throw new IllegalStateException("The note (name: "+selectedNoteType.getLabel()+", code: "+selectedNoteType.getName()+") was deserialized but no note of that type was found!");
        }

        public List<Pair<String,Integer>> getNoteFieldColumns() {
            // Returns null when no note type is chosen.
            return noteTypeOption.getValue().equals(ignoreOption) ? null : getNoteInformationOptions().getColumnMappings();
        }


        static class NoteInformationOptions extends Options {

            private List<String> fieldCodes = new ArrayList<String>();
            private List<ComboBoxOption<OptionValue>> columnComboBoxes = new ArrayList<ComboBoxOption<OptionValue>>();

            /**
             * For when unserializing.
             */
            private NoteInformationOptions(Element element) throws XMLSerializationException {
                super(element);
                List<Element> fieldCodeElements = element.getChildren("documentNoteType");
                for(Element fieldCodeElement : fieldCodeElements) {
                    fieldCodes.add(fieldCodeElement.getText());
                }
                int i = 0;
                ComboBoxOption<OptionValue> option;
                // Restores the combo boxes by index from 0 until the first missing name. This
                // matches the consecutive names given when they are created.
                while((option = (ComboBoxOption)getOption("columnForFieldComboBox"+i)) != null) {
                    columnComboBoxes.add(option);
                    i++;
                }
            }

            /**
             * For creating from scratch.
             */
            private NoteInformationOptions(List<DocumentNoteField> fields, List<ColumnOptionValue> columnOptionValues) {
                int i = 0;
                for(DocumentNoteField type : fields) {
                    fieldCodes.add(type.getCode());
                    columnComboBoxes.add(addComboBoxOption("columnForFieldComboBox"+i, type.getName()+":", new OptionValueList(Collections.singletonList(ignoreOption), columnOptionValues), ignoreOption));
                    i++;
                }
            }

            public List<Pair<String,Integer>> getColumnMappings() {
                List<Pair<String,Integer>> pairs = new LinkedList<Pair<String, Integer>>();
                int i = 0;
                for(ComboBoxOption<OptionValue> option : columnComboBoxes) {
                    // fieldCodes and columnComboBoxes are filled in the same order, so position i
                    // pairs a field code with its column. An unmapped field gets -1.
                    pairs.add(new Pair<String, Integer>(fieldCodes.get(i), option.getValue().equals(ignoreOption) ? -1 : ((ColumnOptionValue)option.getValue()).getValue2()));
                    i++;
                }
                return pairs;
            }

            @Override
            public Element toXML() {
                Element element = super.toXML();
                for(String fieldCode : fieldCodes) {
                    element.addContent(new Element("documentNoteType").setText(fieldCode));
                }
                return element;
            }
        }

    }

    /**
     * Builds a prefix for option names from number + 1. For example, 1 gives "2nd ", 10 gives
     * "11th " and 21 gives "22nd ". Any two-digit value starting with 1 gets "th".
     */
    private static String ordinalSuffix(int number) {
        String string = "" + (number+1);
        if(string.length() == 2 && string.startsWith("1")) {
            string += "th";
        } else if(string.endsWith("1")) {
            string += "st";
        } else if(string.endsWith("2")) {
            string += "nd";
        } else if(string.endsWith("3")) {
            string += "rd";
        } else {
            string += "th";
        }
        return  string + " ";
    }

}
