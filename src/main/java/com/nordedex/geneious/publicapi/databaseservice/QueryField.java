/*
 * Pairs a document field with the conditions it supports and round-trips both through XML. toXML
 * writes the field through XMLSerializer and each condition by its enum name; fromXML reads them
 * back into the public fields, so an instance made with the no-argument constructor gets its state
 * from fromXML. Equality treats the conditions as an unordered group of equal length.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * A simple data structure pairing a field with the conditions supported for it
 *
 */
public class QueryField implements XMLSerializable {

    public DocumentField field;
    public Condition[] conditions;

    public QueryField(DocumentField field, Condition[] conditions) {
        this.field = field;
        this.conditions = conditions;
    }

    //Default constructor for XMLSerializable
    public QueryField() {
    }

    @Override
    public Element toXML() {
        Element element = new Element("QueryField");
        Element fieldElement = XMLSerializer.classToXML("fieldElement", field);
        Element conditionsElement = new Element("conditions");
        // Conditions must be non-null here; each is stored by its enum name so fromXML can restore
        // it with Condition.valueOf.
        for(Condition condition : conditions) {
            conditionsElement.addContent(new Element("condition").setText(condition.name()));
        }
        element.addContent(fieldElement);
        element.addContent(conditionsElement);
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        Element fieldElement = element.getChild("fieldElement");
        Element conditionsElement = element.getChild("conditions");
        // Both children are checked before any field is assigned, so a missing element throws and
        // leaves the current field and conditions untouched.
        if(fieldElement == null){
            throw new XMLSerializationException("field element does not exist");
        }
        if(conditionsElement == null){
            throw new XMLSerializationException("conditions element does not exist");
        }
        field = XMLSerializer.classFromXML(fieldElement, DocumentField.class);
        List<Condition> conditionsList = new ArrayList<Condition>();
        // An empty conditions element gives a zero-length array; a text that is not a Condition
        // constant makes valueOf throw IllegalArgumentException.
        for(Object o : conditionsElement.getChildren("condition")) {
            if(o instanceof Element) {
                Element conditionElement = (Element)o;
                Condition condition = Condition.valueOf(conditionElement.getText());
                conditionsList.add(condition);
            }
        }
        conditions = conditionsList.toArray(new Condition[0]);
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-QueryField argument, or a null field, throws inside the try and ends up
        // returning false.
        try{
            QueryField qf = (QueryField)o;
            // Equal lengths plus containment make the check order-free, for example conditions {A,
            // B} match {B, A}.
            if(!field.equals(qf.field) || conditions.length != qf.conditions.length) {
                return false;
            }
            for(Condition condition : this.conditions) {
                if(!containsCondition(qf.conditions, condition)) {
                    return false;
                }
            }
            return true;
        }catch(Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hashCode = field.hashCode();
        hashCode = 13*hashCode + Arrays.hashCode(conditions);
        return hashCode;
    }

    private boolean containsCondition(Condition[] conditions, Condition condition) {
        for(Condition local : conditions) {
            // Reference comparison is enough because each enum constant is a single instance.
            if(condition == local) {
                return true;
            }
        }
        return false;
    }

}
