/*
 * Describes one document field: its name, code, description and value class, flags for default
 * visibility, value editability and definition editability, an optional enumerated value set, and
 * constraints on values. A Field is built from direct arguments, from Preferences, or from the
 * platform's DocumentField or DocumentNoteField, and it can be turned back into either of those.
 * toXML and fromXML round-trip the same data. A flag element is written only when the flag differs
 * from the default that fromXML assumes when the element is absent. Static helpers search or
 * project lists of fields by code, and conformsToConstraints checks a value against each stored
 * constraint in turn.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Encodes the run-time properties of a {@link DocumentField} and its value set.
 */
public final class Field implements XMLSerializable, Serializable {

    /**
     * Element and attribute names used by toXML and fromXML. KEY_NAME, KEY_DESCRIPTION and
     * KEY_CODE are also the keys read by the Preferences constructor.
     */
    public static final String KEY_CONSTRAINT_CONDITION = "condition";
    public static final String KEY_CONSTRAINT_OPERAND = "operand";
    public static final String KEY_FIELD = "field";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_CODE = "code";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MIN_COUNT = "minCount";
    public static final String KEY_MAX_COUNT = "maxCount";
    public static final String KEY_VALUE_SET = "valueSet";
    public static final String KEY_VALUE = "value";
    public static final String KEY_CONSTRAINTS = "constraints";
    public static final String KEY_CONSTRAINT = "constraint";

    public static final String KEY_ENUMERATED_TYPE = "enumeratedType";
    private static final String KEY_DEFAULT_VISIBLE = "visible";
    private static final String KEY_VALUE_EDITABLE = "editable";
    private static final String KEY_FIELD_DEFINITION_EDITABLE = "userModifiable";

    private String name;
    private String code;
    private String description;
    private Class type;
    private boolean isOrdered;
    private boolean defaultVisible;
    private boolean isValueEditable;

    /**
     * The shorter constructors all pass a null value set, isOrdered false and counts 1 and 1 to
     * the full constructor. They differ only in the visibility and editability flags they supply.
     */
    public Field(String name, String description, String code, Class type, boolean defaultVisible, boolean isValueEditable) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, isValueEditable);
    }

    public Field(String name, String description, String code, Class type, boolean defaultVisible) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, false);
    }

    public Field(String name, String description, String code, Class type) {
        this(name, description, code, type, null, false, 1, 1, true, false);
    }

    public Field() {
    }

    /**
     * Only name, description, code, visibility and value class come from the preferences.
     * isValueEditable keeps its default of false, and the field initializers further down supply
     * definition editability true, not enumerated and an empty constraint array.
     */
    public Field(Preferences preferences) {
        this.name = preferences.get(KEY_NAME, null);
        this.description = preferences.get(KEY_DESCRIPTION, null);
        this.code = preferences.get(KEY_CODE, null);
        boolean isNumerical = preferences.getBoolean("isNumerical", false);
        boolean isDate = preferences.getBoolean("isDate", false);
        defaultVisible = preferences.getBoolean("defaultVisible", true);
        isOrdered = false;
        // When both numeric and date flags are set, the numeric flag wins, giving Number.class.
        // Only exact Integer or Double classes are accepted by asDocumentNoteField, so a field
        // loaded this way as a number cannot become a note field.
        if (isNumerical) {
            type = Number.class;
        } else if (isDate) {
            type = Date.class;
        } else {
            type = String.class;
        }
    }

    /**
     * Copies the enumeration values only for an enumerated field. A non-enumerated DocumentField
     * leaves valueSet null.
     */
    public Field(DocumentField field) {
        this(field.getName(), field.getDescription(), field.getCode(), field.getValueType(), field.isDefaultVisible(), field.isEditable());
        if (field.isEnumeratedField()) {
            this.setEnumeratedType(true, field.getEnumerationValues());
        }
    }

    /**
     * Note fields always get editable values here. Their definition editability and constraints
     * come from the note field itself, and a null constraint list leaves the initial empty array
     * in place, so constraints stays non-null.
     */
    public Field(DocumentNoteField field) {
        this(field.getName(), field.getDescription(), field.getCode(), field.getValueType());
        List constraintsList = field.getConstraints();
        if (constraintsList != null) {
            this.constraints = (Constraint[]) constraintsList.toArray(new Constraint[constraintsList.size()]);
        }
        this.isFieldDefinitionEditable = field.isUserModificationAllowed();
        this.isValueEditable = true;
        if (field.isEnumeratedField()) {
            this.setEnumeratedType(true, field.getEnumerationValues());
        }
    }

    public Field(String name, String description, String code, Class type, int minCount, int maxCount) {
        this(name, description, code, type, null, false, minCount, maxCount, true, false);
    }

    public Field(String name, String description, String code, Class type, String[] valueSet, boolean isOrdered) {
        this(name, description, code, type, valueSet, isOrdered, 1, 1, true, false);
    }

    public Field(String name, String description, String code, Class type, String[] valueSet, boolean isOrdered, int minCount, int maxCount, boolean defaultVisible, boolean isValueEditable) {
        this.setField(name, description, code, type, isOrdered, defaultVisible, isValueEditable);
    }

    /**
     * Reads back the current defaultVisible and isValueEditable and resets isOrdered to false.
     * Callers must assign those two flags before calling it, as fromXML does.
     */
    private void setField(String name, String description, String code, Class type) {
        this.setField(name, description, code, type, false, defaultVisible, isValueEditable);
    }

    public void setField(String name, String description, String code, Class type, boolean isOrdered, boolean defaultVisible, boolean isValueEditable) {
        this.name = name;
        this.description = description;
        this.code = code;
        this.type = type;
        this.isOrdered = isOrdered;
        this.defaultVisible = defaultVisible;
        this.isValueEditable = isValueEditable;
    }

    public static Field createStringField(String name, String description, String code) {
        return new Field(name, description, code, String.class);
    }

    /**
     * Each null argument is replaced on its own by a URN default, so a caller may override just
     * the name and keep the default code and description.
     */
    public static Field createURNField(String name, String description, String code) {
        if (description == null) {
            description = "The universal resource name";
        }
        if (name == null) {
            name = "URN";
        }
        if (code == null) {
            code = "urn";
        }
        return new Field(name, description, code, URN.class);
    }

    public static Field createDateField(String name, String description, String code) {
        return new Field(name, description, code, Date.class);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Class getType() {
        return type;
    }

    public boolean isOrdered() {
        return isOrdered;
    }

    public String[] getValueSet() {
        return valueSet;
    }

    public boolean isVisibleByDefault() {
        return defaultVisible;
    }

    public boolean isValueEditable() {
        return this.isValueEditable;
    }

    /**
     * The value set is passed on only while the field is enumerated. setEnumeratedType(false, ...)
     * has already cleared it to null.
     */
    public DocumentField asDocumentField() {
        DocumentField toReturn = new DocumentField(name, description, code, type, defaultVisible, isValueEditable);
        if (isEnumeratedType()) {
            toReturn.setEnumerationValues(getValueSet());
        }
        return toReturn;
    }

    /**
     * @return A DocumentNoteField with the same information as this field
     */
    public DocumentNoteField asDocumentNoteField() {
        // Classes are matched by identity in this order, with enumeration checked first. A
        // subclass, Number.class or URN.class reaches the exception. Arrays.asList(constraints)
        // relies on constraints never being null, which the constructors and setConstraints keep
        // true.
        if (isEnumeratedType()) {
            return DocumentNoteField.createEnumeratedNoteField(getValueSet(), name, description, code, isFieldDefinitionEditable);
        } else if (type == String.class) {
            return DocumentNoteField.createTextNoteField(name, description, code, Arrays.asList(constraints),isFieldDefinitionEditable);
        } else if (type == Boolean.class) {
            return DocumentNoteField.createBooleanNoteField(name, description, code, true);
        } else if (type == Integer.class) {
            return DocumentNoteField.createIntegerNoteField(name, description, code, Arrays.asList(constraints),isFieldDefinitionEditable);
        } else if (type == Double.class) {
            return DocumentNoteField.createDecimalNoteField(name, description, code, Arrays.asList(constraints),isFieldDefinitionEditable);
        } else if (type == Date.class) {
            return DocumentNoteField.createDateNoteField(name, description, code, Arrays.asList(constraints),isFieldDefinitionEditable);
        } else {
            throw new IllegalArgumentException("Field type is not a supported type for note fields: " + type.getName());
        }
    }

    /**
     * An equality check based on field codes
     *
     * @param that the object to check against
     * @return true if "that" is a field with the same code as this
     */
    public boolean same(Field that) {
        // Unlike equals, only the code is compared, so two fields with different names or
        // descriptions but the same code count as the same.
        return that.code.equals(this.code);
    }

    @Override
    public String toString() {
        return name;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof Field) {
            Field compareTo = (Field) o;
            // Equality needs name, code and description all equal. Value class, flags, value set
            // and constraints are not compared.
            return compareTo.name.equals(this.name) &&
                    compareTo.code.equals(this.code) &&
                    compareTo.description.equals(this.description);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XORs the hash codes of exactly the three fields that equals compares, so equal fields
        // always hash alike.
        return name.hashCode() ^ code.hashCode() ^ description.hashCode();
    }

    public Element toXML() {
        Element root = new Element(KEY_FIELD);
        Field field = this;
        // The attribute is written only when true. fromXML treats a missing attribute as false.
        if (field.isEnumeratedType()) {
            root.setAttribute(KEY_ENUMERATED_TYPE, "" + field.isEnumeratedType());
        }

        Element element = new Element(KEY_NAME);
        element.setText(field.getName());
        root.addContent(element);

        element = new Element(KEY_DESCRIPTION);
        element.setText(field.getDescription());
        root.addContent(element);

        element = new Element(KEY_CODE);
        element.setText(field.getCode());
        root.addContent(element);

        if(!defaultVisible){
            // only write if the user doesn't want to see it, cause that really is the default.
            element = new Element(KEY_DEFAULT_VISIBLE);
            element.setText(String.valueOf(defaultVisible));
            root.addContent(element);
        }

        // Only a true value is written, because fromXML assumes false when this element is
        // missing.
        if (this.isValueEditable) {
            element = new Element(KEY_VALUE_EDITABLE);
            element.setText(String.valueOf(isValueEditable));
            root.addContent(element);
        }

        // Only a false value is written, because fromXML assumes true when this element is
        // missing.
        if (!this.isFieldDefinitionEditable) {
            element = new Element(KEY_FIELD_DEFINITION_EDITABLE);

            element.setText(String.valueOf(isFieldDefinitionEditable));
            root.addContent(element);
        }

        element = new Element(KEY_TYPE);
        // The fully qualified class name is stored so that fromXML can load it back through
        // DocumentXml.loadClass.
        element.setText(field.getType().getName());
        root.addContent(element);

        if (field.isEnumeratedType()) {
            element = new Element(KEY_VALUE_SET);
            for (String value : field.getValueSet()) {
                Element e2 = new Element(KEY_VALUE);
                e2.setText(value);
                element.addContent(e2);
            }
            root.addContent(element);
        }
        // The constraint array is never null here, so a constraints element is always written. It
        // is empty when there are no constraints.
        Constraint[] constraints1 = field.getConstraints();
        if (constraints1 != null) {
            element = new Element(KEY_CONSTRAINTS);
            for (Constraint constraint : constraints1) {
                Element e2 = new Element(KEY_CONSTRAINT_CONDITION);
                e2.setText(constraint.getCondition().name());

                Element e3 = new Element(KEY_CONSTRAINT_OPERAND);
                // Date operands use the compact date format. Every other operand is written
                // through toString, and createConstraint later rebuilds it from that text using
                // the field's class.
                if (field.getType() == Date.class) {
                    e3.setText(DocumentXml.formatCompactDate((Date) constraint.getOperand()));
                } else {
                    e3.setText(constraint.getOperand().toString());
                }

                Element temp = new Element(KEY_CONSTRAINT);
                temp.addContent(e2);
                temp.addContent(e3);
                element.addContent(temp);
            }
            root.addContent(element);
        }

        return root;
    }

    public void fromXML(Element xml) {
        // The name, code and description children must be present, since their values are read
        // without a null check.
        String fieldName = xml.getChild(KEY_NAME).getValue();
        String fieldCode = xml.getChild(KEY_CODE).getValue();
        String fieldDescription = xml.getChild(KEY_DESCRIPTION).getValue();
        Class fieldType = String.class;
        try {
            // If the stored class cannot be loaded, the stack trace is printed and the field falls
            // back to String.class. Any constraints below are then built for String.
            fieldType = DocumentXml.loadClass(xml.getChild(KEY_TYPE).getValue());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Attribute e0 = xml.getAttribute(KEY_ENUMERATED_TYPE);
        boolean enumeratedType = false;
        if (e0 != null) {
            // Only the exact text "true" turns enumeration on. "TRUE" or "yes" would leave it off.
            enumeratedType = e0.getValue().equals("true");
        }

        Element defaultVisibleElement = xml.getChild(KEY_DEFAULT_VISIBLE);
        // These defaults mirror what toXML omits: visible true, value editable false, definition
        // editable true.
        defaultVisible = true;
        if(defaultVisibleElement != null){
            defaultVisible = Boolean.parseBoolean(defaultVisibleElement.getValue());
        }

        Element isEditableElement = xml.getChild(KEY_VALUE_EDITABLE);
        isValueEditable = false;
        if (isEditableElement != null) {
            isValueEditable = Boolean.parseBoolean(isEditableElement.getValue());
        }

        isFieldDefinitionEditable = true;
        Element fieldDefinitionEditableElement = xml.getChild(KEY_FIELD_DEFINITION_EDITABLE);
        if (fieldDefinitionEditableElement != null) {
            isFieldDefinitionEditable = Boolean.parseBoolean(fieldDefinitionEditableElement.getValue());
        }

        // Each constraint child must hold both a condition and an operand element. The operand
        // text is converted using the field class resolved above.
        Constraint[] constraints = null;
        if (xml.getChild(KEY_CONSTRAINTS) != null) {
            List constraintsList = xml.getChild(KEY_CONSTRAINTS).getChildren();
            constraints = new Constraint[constraintsList.size()];
            for (int i = 0; i < constraintsList.size(); i++) {
                Element e = (Element) constraintsList.get(i);
                Class type = fieldType;
                Element condition = e.getChild(KEY_CONSTRAINT_CONDITION);
                Element operand = e.getChild(KEY_CONSTRAINT_OPERAND);
                constraints[i] = Field.createConstraint(type, condition.getValue(), operand.getValue());
            }
        }

        String[] valueSet = null;
        if (enumeratedType) {
            // An enumerated field must carry a value set element. Its children's text values
            // become the value set, in document order.
            List valueSetList = xml.getChild(KEY_VALUE_SET).getChildren();
            valueSet = new String[valueSetList.size()];
            for (int i = 0; i < valueSetList.size(); i++) {
                Element e = (Element) valueSetList.get(i);
                valueSet[i] = e.getValue();
            }
        }

        // Runs after the flags above are assigned because the four-argument setField reads
        // defaultVisible and isValueEditable back from the fields.
        this.setField(fieldName, fieldDescription, fieldCode, fieldType);
        this.setEnumeratedType(enumeratedType, valueSet);
        // When the XML had no constraints element, constraints is null here and setConstraints
        // leaves the existing array untouched.
        this.setConstraints(constraints);
    }

    /**
     * Creates a constraint from the name of its condition and the text of its operand.
     */
    public static Constraint createConstraint(Class type, String conditionName, String operandAsText) {
        // Condition.valueOf throws IllegalArgumentException when the name matches no Condition
        // constant exactly.
        return Constraint.createConstraint(type, Condition.valueOf(conditionName), operandAsText);
    }


    /**
     * These initializers run before any constructor body. Every Field therefore starts
     * definition-editable, non-enumerated and with an empty, non-null constraint array.
     */
    private boolean isFieldDefinitionEditable = true;
    private String[] valueSet;
    private boolean enumeratedType = false;
    private Constraint[] constraints = new Constraint[0];

    /**
     * Turning enumeration off always discards the value set. Turning it on stores the given array
     * as passed, even when it is null.
     */
    public void setEnumeratedType(boolean enumeratedType, String[] valueSet) {
        if (enumeratedType) {
            this.enumeratedType = enumeratedType;
            this.valueSet = valueSet;
        } else {
            this.enumeratedType = enumeratedType;
            this.valueSet = null;
        }
    }

    public boolean isEnumeratedType() {
        return enumeratedType;
    }

    /**
     * A null argument is ignored, so the constraint array can be replaced but never cleared to
     * null.
     */
    public void setConstraints(Constraint[] constraints) {
        if (constraints != null) this.constraints = constraints;
    }

    public Constraint[] getConstraints() {
        return constraints;
    }

    /**
     * Keeps the input order and returns a new list. The input list is not modified.
     */
    public static List<Field> getDefaultVisibleFields(List<Field> fields) {
        List<Field> foundFields = new ArrayList<Field>();
        for(Field field : fields) {
            if(field.isVisibleByDefault()) {
                foundFields.add(field);
            }
        }
        return foundFields;
    }

    /**
     * Uses a LinkedHashSet, so the first-seen order is kept and repeated codes collapse. For
     * example, codes a, b, a give {a, b}. A null list yields an empty set.
     */
    public static Set<String> getFieldCodes(List<Field> fields) {
        Set<String> list = new LinkedHashSet<String>();
        if (fields == null) {
            return list;
        }
        for (Field field : fields) {
            list.add(field.getCode());
        }
        return list;
    }

    /**
     * Unlike getFieldCodes, duplicate names are kept, so the result has one entry per field in
     * input order.
     */
    public static List<String> getFieldNames(List<Field> fields) {
        List<String> list = new ArrayList<String>();
        if (fields == null) {
            return list;
        }
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

    /**
     * Returns the name of the first field whose code matches. It returns null for a null list or
     * when there is no match.
     */
    public static String getFieldName(List<Field> fields, String fieldCode) {
        if (fields == null) {
            return null;
        }
        for (Field field : fields) {
            if (field.getCode().equals(fieldCode)) {
                return field.getName();
            }
        }
        return null;
    }

    /**
     * Linear search that returns the first field with the given code, or null.
     */
    public static Field getField(List<Field> fields, String fieldCode) {
        if (fields == null) {
            return null;
        }
        for (Field field : fields) {
            if (field.getCode().equals(fieldCode)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Stops at the first constraint that rejects the value. With no constraints, every value
     * conforms.
     */
    public boolean conformsToConstraints(Object value) {
        Constraint[] constraints = this.getConstraints();
        if (constraints != null) {
            for (Constraint constraint : constraints) {
                if (!constraint.conformsToConstraint(value)) {
                    return false;
                }
            }
        }
        return true;
    }
}
