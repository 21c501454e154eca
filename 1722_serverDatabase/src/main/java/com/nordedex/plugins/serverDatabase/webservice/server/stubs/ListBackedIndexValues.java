package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for listBackedIndexValues complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="listBackedIndexValues">
 *   &lt;complexContent>
 *     &lt;extension base="indexValues">
 *       &lt;sequence>
 *         &lt;element name="values" type="{http://www.w3.org/2001/XMLSchema}anyType" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listBackedIndexValues", propOrder = {
    "values"
})
@XmlSeeAlso({
    // Registers the typed subclasses so JAXB can pick the right one from the xsi:type when
    // reading. A subclass missing from this list can't be unmarshalled polymorphically.
    BooleanIndexValues.class,
    FloatIndexValues.class,
    IntegerIndexValues.class,
    LongIndexValues.class,
    DoubleIndexValues.class,
    DateIndexValues.class
})
public class ListBackedIndexValues
    extends IndexValues {

    // Typed as anyType, so each entry travels with its own xsi:type. It is nillable, so a null
    // entry is kept in place as a nil element and the list positions are preserved.
    @XmlElement(nillable = true)
    protected List<Object> values;

    /**
     * Gets the value of the values property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <p/>
     * <pre>
     *    getValues().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getValues() {
        // The list is created lazily, so the getter never returns null; a missing values element
        // gives an empty list.
        if (values == null) {
            values = new ArrayList<Object>();
        }
        // This is the live list rather than a copy; changes to it are what gets marshalled.
        return this.values;
    }

}
