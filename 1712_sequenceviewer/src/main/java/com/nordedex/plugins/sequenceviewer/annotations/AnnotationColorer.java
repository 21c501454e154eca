package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.jdom.Element;

public class AnnotationColorer implements XMLSerializable {
    private String qualifier;

    private Map<String, Color> colorCache;

    public AnnotationColorer(Element e) throws XMLSerializationException {
        fromXML(e);
    }

    /**
     * Colors annotations by value of the supplied qualifier.
     * @param qualifier Qualifier by which to color annotations
     */
    public AnnotationColorer(String qualifier) {
        this.qualifier = qualifier;
        colorCache = new LinkedHashMap<String, Color>();
    }

    /**
     * @return Qualifier by which this Colorer colors annotations
     */
    public String getQualifier() {
        return qualifier;
    }

    /**
     * Gets the color for the supplied annotation. Cached per annotation type and qualifier value.
     * @param annotation Annotation to get color for
     * @param defaultColor Default color passed on to {@link #getColorForValue(String, Color)}
     * @return Color for annotation, or null if the annotation has no value for the qualifier
     */
    public Color getColor(SequenceAnnotationWrapper annotation, Color defaultColor) {
        String value = annotation.getQualifierValue(qualifier);
        // The qualifier value is expected to be non-null, with an empty string meaning the
        // qualifier is absent.
        if(value.length() == 0) {
            //If it doesn't contain the qualifier value, return null
            return null;
        }
        // The key includes the annotation type, so equal values on different types are cached
        // separately, even though the default color does not depend on the type.
        String key = annotation.getType() + "_" + value;
        Color color = colorCache.get(key);
        // A null color from getColorForValue is not cached, so it is computed again on every call.
        if(color == null) {
            color = getColorForValue(value, defaultColor);
            colorCache.put(key, color);
        }
        return color;
    }

    /**
     * Returns the color for the supplied qualifier value. Subclasses should override if the default implementation
     * is not desired.
     * @param value Qualifier value
     * @param defaultColor Default color; not used by the default implementation
     * @return Color for the qualifier value
     */
    protected Color getColorForValue(String value, Color defaultColor) {
        return hashToColor(value);
    }

    public static Color hashToColor(String value) {
        if(value == null || value.length() == 0) {
            // Empty or null values get a fully transparent black.
            return new Color(0, 0, 0, 0);
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            try {
                digest = MessageDigest.getInstance("SHA");
            } catch (NoSuchAlgorithmException e1) {
                // Neither digest is available: fall back to a color seeded from the value's hash code
                assert false : e1.getMessage();
                // The fallback depends on String.hashCode, so equal values still map to equal
                // colors.
                Random random = new Random(value.hashCode());
                float[] colorComponents = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ).fromCIEXYZ(new float[]{
                        random.nextFloat(), random.nextFloat(), random.nextFloat()
                });
                return new Color(colorComponents[0], colorComponents[1], colorComponents[2]);
            }
        }
        // Uses the platform default charset, so non-ASCII values can hash to different colors on
        // different systems.
        byte[] bytes = digest.digest(value.getBytes());
        //noinspection MagicNumber
        int colorVal = ((bytes[0] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[1] & 0xff);
        return new Color(colorVal);
    }

    public Element toXML() {
        Element e = new Element("Colorer");

        e.addContent(new Element("Qualifier").setText(qualifier));

        return e;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Deserializing resets the cache, and only the qualifier is stored in XML.
        colorCache = new LinkedHashMap<String, Color>();
        qualifier = element.getChildText("Qualifier");
    }
}
