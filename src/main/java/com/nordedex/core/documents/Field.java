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
 * Defines the data type and name for a field used in a document.
 * Fields are labels used to identify a particular piece of data, and the Field class
 * stores information about the field, such as its name, the type of data stored in the
 * field and a value set if there are a set number of possible values for the field to be
 * set to.
 */
@SuppressWarnings("UnusedDeclaration")
public final class Field implements XMLSerializable, Serializable {

    /**
     * Constraint conditions (see {@link Condition}) are stored in Constraint nodes, identified by this
     * constant, as part of the constraints node, when a Field is serialised to XML.
     */
    public static final String KEY_CONSTRAINT_CONDITION = "condition";
    /**
     * Operands are stored in Constraint nodes, identified by this constant, as part
     * of the constraints node, when a Field is serialised to XML.
     */
    public static final String KEY_CONSTRAINT_OPERAND = "operand";
    /**
     * Fields are stored in elements by this key
     */
    public static final String KEY_FIELD = "field";
    /**
     * Name is stored in the "name" field when it is serialised to XML
     */
    public static final String KEY_NAME = "name";
    /**
     * Description strings are stored in the "description" field when it is serialised to XML
     */
    public static final String KEY_DESCRIPTION = "description";
    /**
     * "Code" is the short name of a piece of data and acts like a key when stored in hash maps and lists
     * The code is stored in the "code" field when it is serialised to XML
     */
    public static final String KEY_CODE = "code";
    /**
     * Type field is stored in the "type" field when it is serialised to XML
     */
    public static final String KEY_TYPE = "type";
    /**
     * When a Field represents multiple pieces of data, the required minimum number of those pieces is
     * stored in this field when serialised to XML
     */
    public static final String KEY_MIN_COUNT = "minCount";
    /**
     * When a Field represents multiple pieces of data, the allowed maximum number of those pieces is
     * stored in this field when serialised to XML
     */
    public static final String KEY_MAX_COUNT = "maxCount";
    /**
     * When a Field is an enumeration, the multiple pieces of data are stored in the "valueSet" node
     * of the serialised XML document
     */
    public static final String KEY_VALUE_SET = "valueSet";
    /**
     * When a Field is an enumeration, each individual element of type is stored in the "value" element
     * of the serialised XML document
     */
    public static final String KEY_VALUE = "value";
    /**
     * Field constraints are stored in the "constraints" node when a Field is serialised to XML
     */
    public static final String KEY_CONSTRAINTS = "constraints";
    /**
     * Individual constraints are stored in the "constraint" node, as part of the constraints node,
     * when a Field is serialised to XML.
     */
    public static final String KEY_CONSTRAINT = "constraint";
    /**
     * The enumerated type field is stored in the "enumeratedType" field when it is serialised to XML.
     */
    public static final String KEY_ENUMERATED_TYPE = "enumeratedType";

    
    // XML keys for the optional flags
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
     * @param defaultVisible - controls whether or not the field will be displayed by default
     * @param isValueEditable - controls whether or not individual field values may be edited
     */
    public Field(String name, String description, String code, Class type, boolean defaultVisible, boolean isValueEditable) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, isValueEditable);
    }


    /**
     * By default the field values are not editable
     */
    public Field(String name, String description, String code, Class type, boolean defaultVisible) {
        this(name, description, code, type, null, false, 1, 1, defaultVisible, false);
    }

    /**
     * By default the field is visible and not editable
     */
    public Field(String name, String description, String code, Class type) {
        this(name, description, code, type, null, false, 1, 1, true, false);
    }

    /**
     * clients of this constructor must call setField in order to properly initialize the field
     */
    public Field() {
        // no-op
    }

    /**
     * Creates a field from values stored in preferences. The type is {@code Number} if the key "isNumerical"
     * is set, {@code Date} if the key "isDate" is set, and {@code String} otherwise.
     *
     * @param node node from which to construct this field.
     */
    public Field(Preferences node) {
        // Missing keys leave name, description and code null, which makes equals, hashCode and
        // same throw until they are set.
        this.name = node.get(KEY_NAME, null);
        this.description = node.get(KEY_DESCRIPTION, null);
        this.code = node.get(KEY_CODE, null);
        boolean isNumerical = node.getBoolean("isNumerical", false);
        boolean isDate = node.getBoolean("isDate", false);
        // Visibility defaults to true when the key is absent; isNumerical wins over isDate if both
        // are set.
        this.defaultVisible = node.getBoolean("defaultVisible", true);
        this.isOrdered = false;

        if(isNumerical) {
            type = Number.class;
        } else if(isDate) {
            type = Date.class;
        } else {
            type = String.class;
        }
    }

    /**
     * Defines a Field from a DocumentField, copying its enumeration values if it is enumerated.
     *
     * @param field the DocumentField to create this Field from
     */
    public Field(DocumentField field) {
        // Copies visibility and editability from the DocumentField, and copies enumeration values
        // only when the field is enumerated.
        this(field.getName(), field.getDescription(), field.getCode(), field.getValueType(), field.isDefaultVisible(), field.isEditable());

        if(field.isEnumeratedField()) {
            setEnumeratedType(true, field.getEnumerationValues());
        }
    }

    /**
     * Defines a Field from a DocumentNoteField, copying its constraints and its enumeration values
     * if it is enumerated.
     *
     * @param field the DocumentNoteField to create this Field from
     */
    public Field(DocumentNoteField field) {
        this(field.getName(), field.getDescription(), field.getCode(), field.getValueType());

        List constraints = field.getConstraints();

        if(constraints != null) {
          // Only replaces the empty default array when the note field supplies a constraint list.
          this.constraints = (Constraint[])constraints.toArray(new Constraint[constraints.size()]);
        }

        this.isFieldDefinitionEditable = field.isUserModificationAllowed();

        // Note field values are always editable, regardless of the source field.
        this.isValueEditable = true;
        if(field.isEnumeratedField()) {
            setEnumeratedType(true, field.getEnumerationValues());
        }
    }

    /**
     * The counts are accepted but not stored.
     */
    public Field(String name, String description, String code, Class type, int minCount, int maxCount) {
        this(name, description, code, type, null, false, minCount, maxCount, true, false);
    }

    /**
     * @param description - a general description of the field
     * @param isOrdered - values in the value set represent an ordered list.
     */
    public Field(String name, String description, String code, Class type, String[] valueSet, boolean isOrdered) {
        this(name, description, code, type, valueSet, isOrdered, 1, 1, true, false);
    }

    /**
     * The value set, minCount and maxCount are ignored here; only the flags and names are stored,
     * so callers needing an enumeration must call setEnumeratedType afterwards.
     */
    public Field(String name, String description, String code, Class type, String[] valueSet, boolean isOrdered, int minCount, int maxCount, boolean defaultVisible, boolean isValueEditable) {
        setField(name, description, code, type, isOrdered, defaultVisible, isValueEditable);
    }

    private void setField(String name, String description, String code, Class type) {
        // Keeps the current defaultVisible and isValueEditable, which fromXML has already set from
        // the XML before calling this, and resets isOrdered to false.
        setField(name, description, code, type, false, defaultVisible, isValueEditable);
    }

    /**
     * Create and populate the field with the given arguments
     * @param name name of field
     * @param description human readable description of field
     * @param code unique code of field, used as an id for looking up fields
     * @param type The type of data stored under this field. e.g. double, float, String, Date, Annotation segment, Sequence, or an enumerated type
     * @param isOrdered (Applies only to enumerated types) Used to determine whether this is an ordered list of values or not.
     * @param isValueEditable Should normal users be allowed to edit values of fields (not the field itself, just the value).
     */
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

    public static Field createURNField(String name, String description, String code) {
        // Each null argument falls back separately to the URN defaults, so a caller can override
        // only some of them.
        if(description == null) description = "The universal resource name";
        if(name == null) name = "URN";
        if(code == null) code = "urn";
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
        return this.isOrdered;
    }

    public String[] getValueSet() {
        return valueSet;
    }

    public boolean isVisibleByDefault() {
        return defaultVisible;
    }

    public boolean isValueEditable() {
        return isValueEditable;
    }

    /**
     * @return a DocumentField representing the same field
     */
    public DocumentField asDocumentField() {
        // Constraints and the field-definition-editable flag are not carried into a DocumentField.
        DocumentField documentField = new DocumentField(name, description, code, type, defaultVisible, isValueEditable);
        if (isEnumeratedType()) {
            documentField.setEnumerationValues(getValueSet());
        }
        return documentField;
    }

    public DocumentNoteField asDocumentNoteField() {
        if(isEnumeratedType()) {
            return DocumentNoteField.createEnumeratedNoteField(getValueSet(), name, description, code, isFieldDefinitionEditable);
        }

        // Type matching uses identity, so subclasses and primitive types fall through to the
        // exception.
        if(type == String.class) {
            return DocumentNoteField.createTextNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }

        if(type == Boolean.class) {
            // Boolean note fields are always user-modifiable and take no constraints, unlike the
            // other types.
            return DocumentNoteField.createBooleanNoteField(name, description, code, true);
        }

        if(type == Integer.class) {
            return DocumentNoteField.createIntegerNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }

        if(type == Double.class) {
            return DocumentNoteField.createDecimalNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }

        if (type == Date.class) {
            return DocumentNoteField.createDateNoteField(name, description, code, Arrays.asList(constraints), isFieldDefinitionEditable);
        }

        throw new IllegalArgumentException("Field type is not a supported type for note fields: " + type.getName());

    }

    /**
     * @return return true if this field has the same unique code as the passed field.
     */
    public boolean same(Field field) {
        // Compares codes only; throws NullPointerException if either code is null.
        return field.code.equals(code);
    }

    /**
     * @return the field name
     */
    public String toString() {
        return name;
    }

    /**
     * Equality uses name, code and description but not type, flags or value set; hashCode XORs the
     * same three so the two stay consistent.
     */
    public boolean equals(Object other) {
        if (!(other instanceof Field)) return false;

        Field froo = (Field)other;

        // Throws NullPointerException if any of the three strings is null on either field.
        return froo.name.equals(name) &&
        froo.code.equals(code) &&
        froo.description.equals(description);
    }

    public int hashCode() {
        return name.hashCode() ^ code.hashCode() ^ description.hashCode();
    }

    public Element toXML() {
        Element e = new Element(KEY_FIELD);
        Field field=this;
        if (field.isEnumeratedType()) {
            // The attribute is written only when true; fromXML treats a missing attribute as not
            // enumerated.
            e.setAttribute(KEY_ENUMERATED_TYPE, "" + field.isEnumeratedType());
        }

        Element child = new Element(KEY_NAME);
        child.setText(field.getName());
        e.addContent(child);
        child = new Element(KEY_DESCRIPTION);
        child.setText(field.getDescription());
        e.addContent(child);
        child = new Element(KEY_CODE);
        child.setText(field.getCode());
        e.addContent(child);

        // Flags are written only when they differ from the defaults fromXML assumes (visible true,
        // value editable false, definition editable true), so the defaults on both sides must stay
        // in step.
        if (defaultVisible != true) {
            //only document non default values
            child = new Element(KEY_DEFAULT_VISIBLE);
            child.setText(String.valueOf(defaultVisible));
            e.addContent(child);
        }

        if(isValueEditable != false) {
            child = new Element(KEY_VALUE_EDITABLE);
            child.setText(String.valueOf(isValueEditable));
            e.addContent(child);
        }

        if(isFieldDefinitionEditable != true) {
            child = new Element(KEY_FIELD_DEFINITION_EDITABLE);
            child.setText(String.valueOf(isFieldDefinitionEditable));
            e.addContent(child);
        }

        child = new Element(KEY_TYPE);
        child.setText(field.getType().getName());
        e.addContent(child);
        if (field.isEnumeratedType()) {
            child = new Element(KEY_VALUE_SET);
            String[] valueSet = field.getValueSet();
            for (String item : valueSet) {
                Element element = new Element(KEY_VALUE);
                element.setText((String)item);
                child.addContent(element);
            }
            e.addContent(child);
        }

        Constraint[] constraints = field.getConstraints();
        // Always true unless setConstraints was bypassed, so an empty constraints node is written
        // even when there are no constraints.
        if(constraints != null) {
            Element constraintsNode = new Element(KEY_CONSTRAINTS);
            for(Constraint newConstraint : constraints) {
                Element constraintCondition = new Element(KEY_CONSTRAINT_CONDITION);
                constraintCondition.setText(newConstraint.getCondition().name());

                Element constraintOperand = new Element(KEY_CONSTRAINT_OPERAND);
                // Date operands use the serializer's XML date format so createConstraint can parse
                // them back; other types rely on toString.
                if(field.getType() == Date.class) {
                    constraintOperand.setText(DocumentSerializer.xmlDateFormat((Date)newConstraint.getOperand()));
                } else {
                    constraintOperand.setText(newConstraint.getOperand().toString());
                }

                Element newConstraintNode = new Element(KEY_CONSTRAINT);
                newConstraintNode.addContent(constraintCondition);
                newConstraintNode.addContent(constraintOperand);

                constraintsNode.addContent(newConstraintNode);
            }
            e.addContent(constraintsNode);
        }
        
        return e;
    }

    public void fromXML(Element e) {
        Element child;
        String name;
        String code;
        String description;
        Class type;
        String[] valueSet = null;
        // Name, code and description elements are required; a missing one throws
        // NullPointerException.
        name = e.getChild("name").getValue();
        code = e.getChild("code").getValue();
        description = e.getChild("description").getValue();

        // If the class cannot be resolved the type falls back to String and the error is only
        // printed.
        type = String.class;
        try {
            type = DocumentSerializer.forName(e.getChild("type").getValue());
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        boolean isEnumeratedType = false;
        Attribute attrib = e.getAttribute("enumeratedType");
        if (attrib != null) {
            isEnumeratedType = attrib.getValue().equals("true");
        }

        child = e.getChild(KEY_DEFAULT_VISIBLE);
        defaultVisible = true;
        if(child != null) {
            defaultVisible = Boolean.parseBoolean(child.getValue());
        }

        child = e.getChild(KEY_VALUE_EDITABLE);
        isValueEditable = false;
        if(child != null) {
            isValueEditable = Boolean.parseBoolean(child.getValue());
        }

        isFieldDefinitionEditable = true;
        child = e.getChild(KEY_FIELD_DEFINITION_EDITABLE);
        if(child != null) {
            isFieldDefinitionEditable = Boolean.parseBoolean(child.getValue());
        }
        
        Constraint[] constraints = null;
        if(e.getChild(KEY_CONSTRAINTS) != null) {
            // Every child of the constraints node is read as a constraint, whatever its element
            // name.
            List constraintsList = e.getChild(KEY_CONSTRAINTS).getChildren();
            constraints = new Constraint[constraintsList.size()];

            for(int i = 0; i < constraintsList.size(); i++) {
                Element constraintNode = (Element)constraintsList.get(i);
                // Constraints are parsed with the type read above, so the type must be resolved
                // before this loop.
                constraints[i] = createConstraint(type, constraintNode.getChild(KEY_CONSTRAINT_CONDITION).getValue(), constraintNode.getChild(KEY_CONSTRAINT_OPERAND).getValue());
            }
        }

        

        if (isEnumeratedType) {
            child = e.getChild(KEY_VALUE_SET);
            // An enumerated field without a valueSet element throws NullPointerException here.
            List elements = child.getChildren();
            valueSet = new String[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
                Element element = (Element)elements.get(i);
                valueSet[i] = element.getValue();
            }
        }
        // Order matters: setField resets isOrdered, then the value set and constraints are applied
        // on top.
        setField(name, description, code, type);
        setEnumeratedType(isEnumeratedType, valueSet);
        setConstraints(constraints);
    }

    /**
     * Create a constraint based on serialized text.
     * 
     * @param type the class of the field the constraint is for.
     * @param condition the name of the condition used by the constraint. Must match one of the elemnts in {@link Condition}
     * @param operand the operand to use as part of the constraint. This must be of the same type as {@code type}.
     */
    public static Constraint createConstraint(Class type, String condition, String operand) {
        return Constraint.createConstraint(type, Condition.valueOf(condition), operand);
    }

    /**
     * Defaults match those assumed by toXML and fromXML when the optional elements are absent.
     */
    private boolean isFieldDefinitionEditable = true;
    private String[] valueSet;
    private boolean enumeratedType = false;
    private Constraint[] constraints = new Constraint[0];

    public void setEnumeratedType(boolean enumeratedType, String[] valueSet) {
        this.enumeratedType = enumeratedType;
        // Turning enumeration off discards the value set.
        this.valueSet = enumeratedType ? valueSet : null;
    }

    public boolean isEnumeratedType() {
        return enumeratedType;
    }

    /**
     * Constraints are additional information associated with a field which place additional restrictions
     * on which values the field may be set to hold
     * @param constraints an array of Constraint objects that defines the restriction(s) on the Field
     */
    public void setConstraints(Constraint[] constraints) {
        // A null argument is ignored, so constraints can never become null through this method.
        if(constraints != null) {
            this.constraints = constraints;
        }
    }

    public Constraint[] getConstraints() {
        return constraints;
    }

    /**
     * Utility method for gettings the subset of a list of fields that are visible by default.
     *
     * @param fields All the fields.
     * @return Only the fields that are visible by default.
     */
    public static List<Field> getDefaultVisibleFields(List<Field> fields) {
        List<Field> visibleFields = new ArrayList<Field>();
        for (Field field : fields) {
            if(field.isVisibleByDefault()) {
                visibleFields.add(field);
            }
        }
        return visibleFields;
    }

    /**
     * Keeps first-seen order and drops duplicate codes; a null list gives an empty set.
     */
    public static Set<String> getFieldCodes(List<Field> masterFieldSet) {
        Set<String> codes = new LinkedHashSet<String>();

        if(masterFieldSet == null) return codes;

        for(Field field : masterFieldSet) {
            codes.add(field.getCode());
        }
        return codes;
    }
    
    public static List<String> getFieldNames(List<Field> masterFieldSet) {
        List<String> names = new ArrayList<String>();

        if(masterFieldSet == null) return names;

        for (Field field : masterFieldSet) {
            names.add(field.getName());
        }
        return names;
    }

    /**
     * Returns the name of the field with the given code, or null if no such Field exists
     *
     * @param masterFieldSet list of Field objects to search
     * @param code code the Field must have to be returned
     * @return the name of the field with the given code, or null if no such Field exists
     */
    public static String getFieldName(List<Field> masterFieldSet, String code) {
        if(masterFieldSet == null) return null;
        for (Field field : masterFieldSet) {
            // Returns the first match; a field with a null code throws NullPointerException.
            if (field.getCode().equals(code)) {
                return field.getName();
            }
        }
        return null;
    }

    /**
     * Get a field from a list by its code
     * @param masterFieldSet list of fields
     * @param code code to search for
     * @return a field or null if it doesn't exist
     */
    public static Field getField(List<Field> masterFieldSet, String code) {
        if(masterFieldSet == null) return null;
        for(Field field : masterFieldSet) {
            if(field.getCode().equals(code)) {
                return field;
            }
        }
        return null;
    }

    /**
     * @param value The value to validate
     * @return True iff all constraints on this field are met by the given object
     */
    public boolean conformsToConstraints(Object value) {
        Constraint[] constraints = getConstraints();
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
