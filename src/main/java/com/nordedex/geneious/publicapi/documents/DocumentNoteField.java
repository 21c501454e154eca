package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Field in a DocumentNote
 * <p/>
 * To create a DocumentNoteField use the static createXXX() methods of this class.
 */
public final class DocumentNoteField  {

    /**
     * Never null: the constructor and setConstraints reject null, so callers can iterate the list
     * without a null check.
     */
    private List<Constraint> constraints = new ArrayList<Constraint>();
    private DocumentField field;
    private boolean userModificationAllowed = true;
    /**
     * Fired after every setter, including the ones the constructor calls, so listeners see each
     * change to name, description, options, constraints or editability.
     */
    private final SimpleListenerManager changeListeners = new SimpleListenerManager();

    private DocumentNoteField(DocumentField field, List<Constraint> constraints, boolean userModificationAllowed) {
        // Codes containing '.' are rejected here, so every factory method throws
        // IllegalArgumentException for such a code before any field is built.
        if(field.getCode().contains(".")) {
            throw new IllegalArgumentException("DocumentNoteField code cannot conatin '.' characters");
        }
        this.field = field;
        // Runs through the setter so a null constraints list is rejected in construction as well
        // as afterwards.
        setConstraints(constraints);
        // Fires the listener manager during construction; no listener can be attached yet, so this
        // has no visible effect.
        setUserModificationAllowed(userModificationAllowed);
    }

    /**
     * Set the name.  Changes take effect immediately.
     *
     * @param name the new name for this field
     */
    public void setName(String name) {
        // Writes through to the shared DocumentField, so getName reflects the change immediately.
        field.setName(name);
        changeListeners.fire();
    }

    /**
     * Set the description.  Changes take effect immediately.
     *
     * @param description the new description for this field
     */
    public void setDescription(String description) {
        field.setDescription(description);
        changeListeners.fire();
    }

    /**
     * Set the enumeration options for an {@link #createEnumeratedNoteField enumerted field}.
     *
     * @param enumerationValues the new options for this enumerated field.
     */
    public void setEnumerationValues(String[] enumerationValues) {
        // Only meaningful for fields made by createEnumeratedNoteField; this method does not check
        // the field kind.
        field.setEnumerationValues(enumerationValues);
        changeListeners.fire();
    }

    /**
     * @return <code>true</code> if the user is allowed to edit this field
     */
    public boolean isUserModificationAllowed() {
        return userModificationAllowed;
    }

    /**
     * Set whether the user is allowed to edit this field
     */
    public void setUserModificationAllowed(boolean userModificationAllowed) {
        this.userModificationAllowed = userModificationAllowed;
        changeListeners.fire();
    }

    /**
     * @return the constraints for this field
     */
    public List<Constraint> getConstraints() {
        // Returns the stored list itself, so a caller that edits it changes this field's
        // constraints without any listener being fired.
        return constraints;
    }

    /**
     * Set the constraints for this field.
     *
     * @param constraints can not be null.  Use an empty list to clear contraints
     * @throws IllegalArgumentException if constraints is null
     */
    public void setConstraints(List<Constraint> constraints) {
        if(constraints == null) {
            throw new IllegalArgumentException("constraints cannot be null, use empty list to clear constraints");
        }
        // The list is kept as given, not copied, so later edits by the caller stay visible here.
        this.constraints = constraints;
        changeListeners.fire();
    }

    /**
     * @return the unique code of this field
     */
    public String getCode() {
        return field.getCode();
    }

    /**
     * @return the name of this field
     */
    public String getName() {
        return field.getName();
    }

    /**
     * @return the description of this field.
     */
    public String getDescription() {
        return field.getDescription();
    }

    /**
     * @return the type of this field
     */
    public Class getValueType() {
        return field.getValueType();
    }

    /**
     * @return the options for this field, if it was created with {@link #createEnumeratedNoteField}.
     */
    public String[] getEnumerationValues() {
        return field.getEnumerationValues();
    }

    /**
     * @return true if this field was created with {@link #createEnumeratedNoteField(String[], String, String, String, boolean)}
     */
    public boolean isEnumeratedField() {
        return field.isEnumeratedField();
    }


    /**
     * Adds a listener that will be called when this field changes.
     *
     * @param listener the listener to add
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    /**
     * Remove a listener added previously with {@link #addChangeListener(SimpleListener)}
     *
     * @param listener the listener to remove
     */
    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Create a new DocumentNoteField for storing text
     *
     *
     * @param documentNoteFieldCode unique code to refer to the field
     * @param documentNoteFieldName human-readable name of the field
     * @param description human-readable description of the field
     * @param constraints {@link Constraint constraints} on the value of the field
     * @param userModificationAllowed indicates whether this field should be editable by users.
     * @return the DocumentNoteField
     */
    public static DocumentNoteField createTextNoteField(String documentNoteFieldName, String description, String documentNoteFieldCode, List<Constraint> constraints, boolean userModificationAllowed) {
        // Text fields pass true, true to the string factory, the same two flags boolean and
        // enumerated fields pass; integer, decimal and date fields use factories without them.
        DocumentField field = DocumentField.createStringField(documentNoteFieldName, description, documentNoteFieldCode, true, true);
        return new DocumentNoteField(field, constraints, userModificationAllowed);
    }

    /**
     * Create a new DocumentNoteField for storing a true or false value
     *
     *
     * @param documentNoteFieldCode unique code to refer to the field
     * @param documentNoteFieldName human-readable name of the field
     * @param description human-readable description of the field
     * @param userModificationAllowed indicates whether this field should be editable by users.
     * @return the DocumentNoteField
     */
    public static DocumentNoteField createBooleanNoteField(String documentNoteFieldName, String description, String documentNoteFieldCode, boolean userModificationAllowed) {
        DocumentField field = DocumentField.createBooleanField(documentNoteFieldName, description, documentNoteFieldCode, true, true);
        // Boolean fields take no constraints parameter and always start with an empty, mutable
        // list.
        return new DocumentNoteField(field, new ArrayList<Constraint>(), userModificationAllowed);
    }

    /**
     * Create a new DocumentNoteField for storing whole numbers
     *
     *
     * @param documentNoteFieldCode unique code to refer to the field
     * @param documentNoteFieldName human-readable name of the field
     * @param description human-readable description of the field
     * @param constraints {@link Constraint constraints} on the value of the field
     * @param userModificationAllowed indicates whether this field should be editable by users.
     * @return the DocumentNoteField
     */
    public static DocumentNoteField createIntegerNoteField(String documentNoteFieldName, String description, String documentNoteFieldCode, List<Constraint> constraints, boolean userModificationAllowed) {
        DocumentField field = DocumentField.createIntegerField(documentNoteFieldName, description, documentNoteFieldCode);
        return new DocumentNoteField(field, constraints, userModificationAllowed);
    }

    /**
     * Create a new DocumentNoteField for storing double values
     *
     *
     * @param documentNoteFieldCode unique code to refer to the field
     * @param documentNoteFieldName human-readable name of the field
     * @param description human-readable description of the field
     * @param constraints {@link Constraint constraints} on the value of the field
     * @param userModificationAllowed indicates whether this field should be editable by users.
     * @return the DocumentNoteField
     */
    public static DocumentNoteField createDecimalNoteField(String documentNoteFieldName, String description, String documentNoteFieldCode, List<Constraint> constraints, boolean userModificationAllowed) {
        DocumentField field = DocumentField.createDoubleField(documentNoteFieldName, description, documentNoteFieldCode);
        return new DocumentNoteField(field, constraints, userModificationAllowed);
    }

    /**
     * Create a new DocumentNoteField for dates
     *
     *
     * @param documentNoteFieldCode unique code to refer to the field
     * @param documentNoteFieldName human-readable name of the field
     * @param description human-readable description of the field
     * @param constraints {@link Constraint constraints} on the value of the field
     * @param userModificationAllowed indicates whether this field should be editable by users.
     * @return the DocumentNoteField
     */
    public static DocumentNoteField createDateNoteField(String documentNoteFieldName, String description, String documentNoteFieldCode, List<Constraint> constraints, boolean userModificationAllowed) {
        DocumentField field = DocumentField.createDateField(documentNoteFieldName, description, documentNoteFieldCode);
        return new DocumentNoteField(field, constraints, userModificationAllowed);
    }

    /**
     * Create an enumerated type field.  This field is string field that can be one of a set of possible values (a.k.a a drop-down list)
     *
     *
     * @param values              the values to select from
     * @param documentNoteFieldCode unique code to refer to the field
     * @param documentNoteFieldName human-readable name of the field
     * @param description human-readable description of the field
     * @param userModificationAllowed indicates whether this field should be editable by users.
     * @return the DocumentNoteField
     */
    public static DocumentNoteField createEnumeratedNoteField(String[] values, String documentNoteFieldName, String description, String documentNoteFieldCode, boolean userModificationAllowed) {
        DocumentField field = DocumentField.createEnumeratedField(values, documentNoteFieldName, description, documentNoteFieldCode, true, true);
        // Enumerated fields also start with no constraints; the allowed values come from the
        // options array instead.
        return new DocumentNoteField(field, new ArrayList<Constraint>(), userModificationAllowed);
    }

    /**
     * Each constant pairs a value class with a display name and description; text and enumeration
     * share String.class, so the class alone cannot tell them apart.
     */
    public enum Types {
        text(String.class, "Text", "A short text note"),
        trueFalse(Boolean.class, "True/False", "Either true or false"),
        integer(Integer.class, "Whole Number", "Any negative or positive whole number"),
        decimal(Double.class, "Decimal", "Any positive or negative decimal number"),
        date(Date.class, "Date", "Day, month and year"),
        enumeration(String.class, "Drop-down list", "Must be one of a predefined list of values");

        private Class valueType;
        private String name;
        private String description;

        Types(Class valueType, String name, String description) {
            this.valueType = valueType;
            this.name = name;
            this.description = description;
        }

        public Class getValueType() {
            return valueType;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Maps a field to its Types constant using its value class and enumeration flag.
         */
        public static Types getTypeFor(DocumentNoteField field) {
            Class valueType = field.getValueType();
            // Must come before the String.class test, because an enumerated field also has a
            // String value type and would otherwise map to text.
            if(field.isEnumeratedField()) {
                return enumeration;
            }
            if(valueType == String.class) {
                return text;
            } else if(valueType == Boolean.class) {
                return trueFalse;
            } else if(valueType == Integer.class) {
                return integer;
            } else if(valueType == Double.class) {
                return decimal;
            } else if(valueType == Date.class) {
                return date;
            }
            // Any value class other than the five listed, for example Long, ends up here.
            throw new IllegalArgumentException("documentNoteField does not have a recognized value type: " + field.getValueType());
        }

        @Override
        public String toString() {
            // Combo boxes and lists that render these constants show the display name, such as
            // "Whole Number", not the constant name.
            return getName();
        }
    }
}
