package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB base for index values stored as a list; the subclasses named here are registered so JAXB
 * can marshal them polymorphically.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listBackedIndexValues", propOrder = {
    "values"
})
@XmlSeeAlso({
    FloatIndexValues.class,
    IntegerIndexValues.class,
    BooleanIndexValues.class,
    DoubleIndexValues.class,
    DateIndexValues.class,
    LongIndexValues.class
})
public class ListBackedIndexValues
    extends IndexValues
{

    // Nillable, so null items are kept in the XML as nil elements and do not shift positions.
    @XmlElement(nillable = true)
    protected List<Object> values;

    /**
     * Gets the value of the values property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the values property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getValues() {
        // Created on first access, so this getter never returns null, and changes to the returned
        // list are what gets marshalled.
        if (values == null) {
            values = new ArrayList<Object>();
        }
        return this.values;
    }

}
