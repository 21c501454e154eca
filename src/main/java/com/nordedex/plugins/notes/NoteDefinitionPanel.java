/*
 * Builds the Swing editor for a user-defined note type. A name and description header sits above a
 * scrolling list of rows, one TermPanel per field, each with a name, a type choice, a constraints
 * or choices button, and add and remove buttons. The panel either starts with one blank row or is
 * filled from an existing DocumentNoteType, keeping the starting values so hasChanges can compare
 * against them. Rows live in the terms list and in mainPanel at the same index. checkEverything
 * validates the rows, and getNoteType either creates a new type with a unique code or rewrites the
 * fields of the type being edited.
 */
package com.nordedex.plugins.notes;

import com.nordedex.components.AddButton;
import com.nordedex.components.RemoveButton;
import com.nordedex.components.WatermarkTextField;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import unnamed.DebugLog;

public class NoteDefinitionPanel extends JPanel {

    /**
     * Rows in display order. Entry i here is component i of mainPanel, and removeRule depends on
     * that when it removes by index.
     */
    private List<TermPanel> terms;

    /**
     * Parent window for each ConstraintDefinitionDialog opened from a row.
     */
    private JDialog owner;
    private JPanel mainPanel;
    /**
     * Null when creating a new type; set only by the editing constructor. It decides which branch
     * getNoteType and getName take, and whether createField checks codes for uniqueness.
     */
    private DocumentNoteType noteType;
    private WatermarkTextField nameField;
    private WatermarkTextField descField;
    /**
     * Header values at construction, empty strings for a new type; hasChanges compares the text
     * fields against them.
     */
    private String oldName;
    private String oldDesc;
    /**
     * Counts rows removed through removeRule. Any removal makes hasChanges true even if the
     * remaining rows are unchanged.
     */
    private int deletedCount = 0;

    /**
     * Read once when the class loads; on Mac the left inset of the row border is 0 instead of 3.
     */
    static boolean isMac = SystemUtilities.isMac();

    /**
     * Construct a new NoteDefinitionPanel for editing a
     * user-defined DocumentNote Type Definition Document.
     */
    public NoteDefinitionPanel(JDialog owner) {

        this.owner = owner;

        // Empty baselines mean that typing any name or description makes hasChanges report a
        // change.
        oldName = "";
        oldDesc = "";

        //add title label and description label
        OptionsPanel descriptionPanel = new OptionsPanel();

        nameField = new WatermarkTextField("Enter the name of this meta-data type", 25);

        descField = new WatermarkTextField("Enter a short description (not required)", 25);

        descriptionPanel.addComponentWithLabel("Name: ", nameField, false);

        descriptionPanel.addComponentWithLabel("Description: ", descField, false);


        descriptionPanel.setBorder(BorderFactory.createEmptyBorder(6, 9, 9, 9));

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        terms = new ArrayList<TermPanel>();

        //add terms
        mainPanel = new JPanel();

        TermRowLayout termLayout = new TermRowLayout();

        mainPanel.setLayout(termLayout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(3, isMac ? 0 : 3, 3, 3));
        mainPanel.setBackground(Color.white);

        // Inserts one blank row at index 0 so a new type starts with a field to fill in; with only
        // one row the remove action is disabled.
        addRule(null);

        // Only the rows scroll; the name and description header stays fixed at the top.
        add(new JScrollPane(mainPanel), BorderLayout.CENTER);

        add(descriptionPanel, BorderLayout.NORTH);
    }


    /**
     * Constructs a panel for editing an existing note type.
     */
    public NoteDefinitionPanel(JDialog owner, DocumentNoteType ntype) {

        this.owner = owner;

        mainPanel = new JPanel();

        noteType = ntype;

        oldName = ntype.getName();
        // A null description becomes "" here and in descField, so an untouched empty description
        // does not count as a change.
        oldDesc = ntype.getDescription() == null ? "" : ntype.getDescription();

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(3, isMac ? 0 : 3, 3, 3));

        //add title label and description label
        OptionsPanel descriptionPanel = new OptionsPanel();

        nameField = new WatermarkTextField("Enter the name of this meta-data type", 25);
        nameField.setText(ntype.getName());

        descField = new WatermarkTextField("Enter a short description (not required)", 25);
        descField.setText(ntype.getDescription() == null ? "" : ntype.getDescription());

        descriptionPanel.addComponentWithLabel("Name: ", nameField, false);

        descriptionPanel.addComponentWithLabel("Description: ", descField, false);

        descriptionPanel.setBorder(BorderFactory.createEmptyBorder(6, 9, 9, 9));

        TermRowLayout termLayout = new TermRowLayout();
        mainPanel.setLayout(termLayout);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        mainPanel.setBackground(Color.white);

        terms = new ArrayList<TermPanel>();

        int count = 0;
        // Each existing field becomes a row appended in the order getFields returns. count is the
        // insert index, which keeps mainPanel and terms aligned, and setOldCode keeps the field's
        // code on the row.
        for (DocumentNoteField field : ntype.getFields()) {

            TermPanel term = new TermPanel(field);
            term.setOldCode(field.getCode());
            mainPanel.add(term, count++);
            term.nameField.requestFocus();
            terms.add(term);
        }
        // Remove is enabled only when there are at least two rows, so the button cannot take away
        // the last field.
        removeAction.setEnabled(terms.size() > 1);


        add(new JScrollPane(mainPanel), BorderLayout.CENTER);

        add(descriptionPanel, BorderLayout.NORTH);
    }

    /**
     * Returns the stored name of the type being edited, not the text in nameField; null for a new
     * type.
     */
    @Override
    public String getName() {
        return noteType == null ? null : noteType.getName();
    }

    /**
     * True when either header field differs from its baseline, a row was removed, or any row
     * reports a change. A row that does not yet wrap a field always reports a change (see
     * TermPanel.valuesChanged).
     */
    public boolean hasChanges() {
        if (!nameField.getText().equals(oldName) || !descField.getText().equals(oldDesc) || deletedCount > 0) {
            return true;
        }

        for (TermPanel term : terms) {
            if (term.hasChanges()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns normally when every check passes; otherwise throws IllegalStateException with a
     * message meant for the user. Calling getNoteField on each row creates or updates that row's
     * DocumentNoteField as a side effect.
     */
    public void checkEverything() {

        if (nameField.getText().equals("")) {
            throw new IllegalStateException("The Note Type's name cannot be empty");
        }

        Set<String> fieldNames = new HashSet<String>();

        for (TermPanel term : terms) {
            DocumentNoteField field = term.getNoteField();

            DebugLog.debug(field.getName());

            // Names are compared with String equality, so "Weight" and "weight" both pass, while a
            // second "Weight" fails.
            if (!fieldNames.add(field.getName())) {

                throw new IllegalStateException("Fields cannot have the same name");
            }

            if (field.getName() == null || field.getName().equals("")) {

                if (field.getName() == null) {
                    DebugLog.debug("field name was null!");
                }
                throw new IllegalStateException("The Note cannot have a field with an empty name");
            }

            // For a new drop-down row with no choices, getNoteField has already thrown from
            // createField. This check therefore also covers rows that wrap an existing field.
            if (term.getType() == List.class) {
                if (term.getValueSet() == null || term.getValueSet().length < 1) {
                    throw new IllegalStateException("Drop-down list must have at least one choice.\n " +
                            "Click the Edit Choices button to add choices to the drop-down list");
                }
            }
        }
    }


    /**
     * If noteType is not set at construction time, generate a new DocumentNoteType
     * from the fields set by the user. If noteType *IS* set, update its fields
     * from the term panels and return it.
     */
    public DocumentNoteType getNoteType() {
        if (noteType == null) {

            // The code joins the OS user name, the type name and the current time, then keeps only
            // ASCII letters, digits and hyphens. For example, user "ann", name "My Notes!" and
            // time 12345 give "ann-MyNotes-12345".
            String safeName = xmlStripUnsafeNameChars(System.getProperty("user.name") + "-" + nameField.getText() + "-" + System.currentTimeMillis());
            // If that code is already registered, a counter starting at 1 is appended with no
            // separator. If "ann-MyNotes-12345" is taken and "ann-MyNotes-123451" is free, the
            // second is used.
            if(DocumentNoteUtilities.getNoteType(safeName) != null) {
                int i=1; //see if adding a number makes it unique
                while(DocumentNoteUtilities.getNoteType(safeName + i) != null) {  //loop until we find a string that works
                    i++;
                }
                safeName += i;
            }


            List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();

            for (TermPanel term : terms) {

                DocumentNoteField field = term.getNoteField();

                // The throw comes before createNewNoteType, so a row with an empty name stops the
                // call before any type is created.
                if (field.getName().equals("")) {
                    throw new IllegalStateException("The Note cannot have a field with an empty name");
                }
                fields.add(field);
            }

            return DocumentNoteUtilities.createNewNoteType(nameField.getText(), safeName, descField.getText(), fields, true);
        }

        else {
            // The existing type object is changed in place: every old field is removed by code,
            // then the field of each current row is set again. Fields of removed rows therefore
            // drop out because nothing re-adds them.
            noteType.setName(nameField.getText());
            noteType.setDescription(descField.getText());
            Iterator<DocumentNoteField> oldFields = noteType.getFields().iterator();
            while (oldFields.hasNext()) noteType.removeField(oldFields.next().getCode());
            for (TermPanel term : terms) {
                DocumentNoteField field = term.getNoteField();
                noteType.setField(field);
            }
            return noteType;
        }
    }



    /**
     * Inserts a blank row just after ref, or at the top when ref is null. For example, with rows A
     * and B and ref A, indexOf gives 0 and the new row goes to index 1, between A and B. Both
     * containers use the same index, and revalidate and repaint are needed because adding to a
     * visible container does not lay it out again.
     */
    private void addRule(TermPanel ref) {
        TermPanel term = new TermPanel();
        if (ref != null) {
            int i = terms.indexOf(ref);
            mainPanel.add(term, i + 1);
            terms.add(i + 1, term);
        }
        else {
            mainPanel.add(term, 0);
            terms.add(0, term);
        }
        term.nameField.requestFocus();
        removeAction.setEnabled(terms.size() > 1);
        revalidate();
        repaint();
    }


    /**
     * Removes by the index found in terms, which is only valid because mainPanel's children are
     * exactly the rows in the same order.
     */
    private void removeRule(TermPanel term) {
        deletedCount++;
        int i = terms.indexOf(term);
        mainPanel.remove(i);
        terms.remove(i);
        removeAction.setEnabled(terms.size() > 1);
        revalidate();
        repaint();
    }

    /**
     * Returns the live list, not a copy; changing it does not update mainPanel.
     */
    public List<TermPanel> getTerms() {
        return terms;
    }

    /**
     * One row that edits a single field. It holds the field it wraps (editingField), the current
     * constraints and drop-down choices, and the values present when it was loaded, for change
     * detection.
     */
    class TermPanel extends JPanel {

        JTextField nameField;
        JComboBox typeCombo;
        JButton btnConstraints;
        /**
         * Set from outside through setHasChanges and ORed with the value comparison in
         * hasChanges().
         */
        private boolean hasChanges = false;
        private Constraint[] constraints;
        private String[] valueSet;
        private String oldCode;
        /**
         * Reused while the selected type stays the same; see the Constraints button listener.
         */
        private ConstraintDefinitionDialog constraintsDefinitionDialog = null;
        /**
         * The type selected when the dialog was last created; a different type forces a new
         * dialog.
         */
        private Class oldType;
        /**
         * oldConstraints and oldValueSet start as the same arrays loaded into constraints and
         * valueSet; the change checks compare their contents.
         */
        private Constraint[] oldConstraints;
        private String[] oldValueSet;

        TermPanel() {
            this(null);
        }

        TermPanel(DocumentNoteField field) {
            init(field);
        }

        private void init(final DocumentNoteField field) {

            editingField = field;
            // Rows for new fields are always editable. Rows for existing fields follow
            // isUserModificationAllowed, which sets the name field, the constraints button and the
            // remove button.
            final boolean editable = (field == null) ? true : field.isUserModificationAllowed();

            btnConstraints = new JButton("Constraints");
            // Fixes the preferred size at the size for the "Constraints" label, so switching the
            // text to "Choices" does not change the row layout.
            btnConstraints.setPreferredSize(btnConstraints.getPreferredSize());
            btnConstraints.setEnabled(editable);


            typeCombo = new GComboBox(DocumentNoteField.Types.values());
            typeCombo.setToolTipText(((DocumentNoteField.Types) typeCombo.getSelectedItem()).getDescription());
            typeCombo.setOpaque(false);

            nameField = new WatermarkTextField("Enter the name and type of this value");
            nameField.setEnabled(editable);

            if (field != null) {
                nameField.setText(field.getName());
            }
            nameField.setToolTipText("Enter Name");
            // This oldName is TermPanel's own field, which shadows the outer panel's field. It
            // keeps the row's starting name for valuesChanged.
            oldName = nameField.getText();

            // On a type change, the listener clears constraints because they applied to the
            // previous type. It enables the button only if Constraint.getConstraints returns a
            // non-empty array for the new type, and shows "Choices" for drop-down lists.
            typeCombo.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {

                    if (!editable) {
                        btnConstraints.setEnabled(false);
                        return;
                    }

                    constraints = null;

                    Class type = getType();

                    Condition[] c = Constraint.getConstraints(type);

                    if (c == null) {
                        btnConstraints.setEnabled(false);
                    }
                    else if (c.length == 0) {
                        btnConstraints.setEnabled(false);
                    }
                    else {
                        btnConstraints.setEnabled(true);
                    }

                    if (type == List.class) {
                        btnConstraints.setText("Choices");
                    }
                    else {
                        btnConstraints.setText("Constraints");
                    }

                    typeCombo.setToolTipText(((DocumentNoteField.Types) typeCombo.getSelectedItem()).getDescription());
                }
            });

            // The existing field's type is locked. Constraints and choices are loaded after
            // setSelectedItem because the listener above sets constraints to null when the
            // selection changes. valueSet stays null for fields that are not enumerated.
            if (field != null) {
                typeCombo.setEnabled(false);
                typeCombo.setSelectedItem(DocumentNoteField.Types.getTypeFor(field));
                if (field.getConstraints() != null) {
                    constraints = field.getConstraints().toArray(new Constraint[0]);
                    oldConstraints = constraints;
                }
                valueSet = field.getEnumerationValues();
                oldValueSet = valueSet;
            }

            btnConstraints.setOpaque(false);
            btnConstraints.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    // Builds a new dialog the first time or when the type differs from oldType;
                    // otherwise the cached dialog is shown again.
                    if (constraintsDefinitionDialog == null || oldType != getType()) {
                        constraintsDefinitionDialog =
                                new ConstraintDefinitionDialog(owner, TermPanel.this);
                        oldType = getType();

                    }
                    else {
                        constraintsDefinitionDialog.setVisible(true);
                    }

                    constraintsDefinitionDialog.resetDefaultButton();
                    nameField.requestFocus();

                }
            });

            // The add button inserts a new blank row directly below this one.
            btnAdd = new AddButton();
            btnAdd.setText(null);
            btnAdd.setOpaque(false);

            btnAdd.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    addRule(TermPanel.this);
                }
            });

            // Every row's remove button shares removeAction. Its handler finds the row through the
            // button's parent, which works because the button is added directly to this TermPanel.
            btnRemove = new RemoveButton(removeAction);
            btnRemove.setOpaque(false);
            btnRemove.setEnabled(editable);

            // The name field takes all the extra width (weightx 1) while the other controls keep
            // their preferred width; REMAINDER on the last button ends the grid row.
            setLayout(new GridBagLayout());
            setOpaque(false);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.insets = new Insets(0, 3, 0, 3);
            add(nameField, gbc);
            gbc.weightx = 0;
            add(typeCombo, gbc);
            gbc.fill = GridBagConstraints.BOTH;
            add(btnConstraints, gbc);
            add(btnAdd, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(btnRemove, gbc);
        }

        public String getTermName() {

            return nameField.getText();
        }

        public void setHasChanges(boolean ch) {

            hasChanges = ch;
        }

        public boolean hasChanges() {

            return hasChanges || valuesChanged();
        }

        private boolean valuesChanged() {

            // A row without editingField counts as changed. getNoteField assigns editingField, so
            // after checkEverything or getNoteType a new row counts as changed only if its values
            // differ.
            return editingField == null ||
                    !nameField.getText().equals(oldName) ||
                    constraintsChanged() ||
                    valueSetChanged();
        }

        /**
         * The null cases are handled first, so the length test runs only when both arrays exist.
         * Order is ignored: old [a, b] against new [b, a] reports no change, while a different
         * length always does.
         */
        private boolean constraintsChanged() {

            if (oldConstraints == null && constraints == null) {
                return false;
            }

            if ((oldConstraints == null) != (constraints == null)) {
                return true;
            }

            if (oldConstraints.length != constraints.length) {
                return true;
            }

            List<Constraint> constraintList = Arrays.asList(constraints);

            for (Constraint constraint : oldConstraints) {
                if (!constraintList.contains(constraint)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same comparison for drop-down choices. ["Red", "Blue"] against ["Blue", "Red"] is
         * unchanged, and ["Red"] against ["Red", "Blue"] is changed because the lengths differ.
         */
        private boolean valueSetChanged() {

            if (oldValueSet == null && valueSet == null) {
                return false;
            }

            if ((oldValueSet == null) != (valueSet == null)) {
                return true;
            }

            if (oldValueSet.length != valueSet.length) {
                return true;
            }

            List<String> valueList = Arrays.asList(valueSet);

            for (String aValueSet : oldValueSet) {
                if (!valueList.contains(aValueSet)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Drop-down lists map to List.class rather than their value type; checkEverything and the
         * type listener use this to recognise them.
         */
        public Class getType() {
            DocumentNoteField.Types type = (DocumentNoteField.Types) typeCombo.getSelectedItem();
            if (type == DocumentNoteField.Types.enumeration) {
                return List.class;
            }
            return type.getValueType();
        }

        public void setConstraints(Constraint[] constraints) {
            this.constraints = constraints;
        }

        public void setValueSet(String[] valueSet) {
            this.valueSet = valueSet;
        }

        public void setOldCode(String oldCode) {
            this.oldCode = oldCode;
        }

        public String[] getValueSet() {
            return valueSet;
        }

        public Constraint[] getConstraints() {
            return constraints;
        }

        public String getOldCode() {
            return oldCode;
        }

        /**
         * Creates the field on the first call, or when the wrapped field's code is empty. On every
         * call it then overwrites name, description and constraints on that same object, so
         * repeated calls return the same instance. Choices are written only when non-empty, so a
         * null or empty valueSet leaves existing enumeration values in place.
         */
        public DocumentNoteField getNoteField() {

            if (editingField == null || editingField.getCode().length() == 0) {

                editingField = createField();
            }

            DebugLog.debug("setting its name to " + nameField.getText());
            editingField.setName(nameField.getText());
            editingField.setDescription("");

            List<Constraint> cList = constraints == null ? new ArrayList<Constraint>() : Arrays.asList(constraints);
            editingField.setConstraints(cList);

            if (valueSet != null && valueSet.length != 0) {
                editingField.setEnumerationValues(valueSet);
            }
            return editingField;
        }

        DocumentNoteField editingField;
        JButton btnAdd;
        JButton btnRemove;
        private String oldName;

        /**
         * The code is the name with only ASCII letters, digits and hyphens kept. When editing a
         * type that already has that code, a counter starting at 1 is appended: "Lot No." gives
         * "LotNo", and if that exists, "LotNo1". For a new type there is no uniqueness check.
         * Boolean and drop-down fields are built without constraints.
         */
        private DocumentNoteField createField() {
            DocumentNoteField.Types type = (DocumentNoteField.Types) typeCombo.getSelectedItem();
            String code = NoteDefinitionPanel.xmlStripUnsafeNameChars(nameField.getText());
            if(noteType != null && noteType.getField(code) != null) {
                int i=1; //see if adding a number makes it unique
                while(noteType.getField(code + i) != null) {  //loop until we find a string that works
                    i++;
                }
                code += i;
            }



            List<Constraint> cList = constraints == null ? new ArrayList<Constraint>() : Arrays.asList(constraints);

            if (type == DocumentNoteField.Types.date) {
                return DocumentNoteField.createDateNoteField(nameField.getText(), "", code, cList, true);
            }
            else if (type == DocumentNoteField.Types.decimal) {
                return DocumentNoteField.createDecimalNoteField(nameField.getText(), "", code, cList, true);
            }
            else if (type == DocumentNoteField.Types.enumeration) {
                if (valueSet != null && valueSet.length != 0) {
                    return DocumentNoteField.createEnumeratedNoteField(valueSet, nameField.getText(), "", code, true);
                }
                throw new IllegalStateException("Dropdown List fields need to have at least one choice.");
            }
            else if (type == DocumentNoteField.Types.integer) {
                return DocumentNoteField.createIntegerNoteField(nameField.getText(), "", code, cList, true);
            }
            else if (type == DocumentNoteField.Types.text) {
                return DocumentNoteField.createTextNoteField(nameField.getText(), "", code, cList, true);
            }
            else if (type == DocumentNoteField.Types.trueFalse) {
                return DocumentNoteField.createBooleanNoteField(nameField.getText(), "", code, true);
            }
            // Reached only for a type that none of the branches above matches.
            return null;
        }
    }


    /**
     * A single action shared by every row's remove button; the event source's parent must be the
     * TermPanel to remove.
     */
    AbstractAction removeAction = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            TermPanel term = (TermPanel) ((JComponent) e.getSource()).getParent();
            removeRule(term);
        }
    };

    /**
     * Builds a row that is not added to terms or mainPanel, so addRule, removeRule and hasChanges
     * do not see it.
     */
    public TermPanel getTermPanel(DocumentNoteField field) {
        return new TermPanel(field);
    }


    /**
     * Keeps only ASCII letters, digits and hyphens.
     */
    public static String xmlStripUnsafeNameChars(String unsafeName) {
        // For example, "ann smith_Notes 2" becomes "annsmithNotes2"; accented letters are dropped,
        // and input with no kept characters gives "".
        StringBuilder nameSegment = new StringBuilder();
        for (char c : unsafeName.toCharArray()) {
            if ((c <= '9' && c >= '0') || (c <= 'z' && c >= 'a') || (c <= 'Z' && c >= 'A') || c == '-') {
                nameSegment.append(c);
            }
        }
        return nameSegment.toString();
    }
}
