package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An object that can write itself to XML and read itself back; see {@link XMLSerializer}.
 * A class with this interface also needs a public no-argument constructor (or one taking an Element).
 */
public interface XMLSerializable {

    /**
     * Name a class may give the element returned from toXML() so that the serializer renames it
     * to the name it wants; such an element must not have a "type" attribute.
     */
    String ROOT_ELEMENT_NAME = "XMLSerialisableRootElement";

    /**
     * @return this object as XML.
     */
    Element toXML();

    /**
     * Restores this object from XML written by {@link #toXML()}.
     */
    void fromXML(Element element) throws XMLSerializationException;

    /**
     * The kinds of version information an {@link OldVersionCompatible} object reports.
     */
    enum VersionSupportType {
        /** The oldest version this object can be serialized to (possibly losing data). */
        OldestVersionSerializableTo,
        /** The version in which this object's format was last changed incompatibly. */
        FormatLastChanged,
        /** The version in which this object's format was last extended compatibly. */
        FormatLastExtended;

        /**
         * The version support of this type for the given object: what it reports itself if it is
         * {@link OldVersionCompatible}, otherwise the running version.
         */
        public Geneious.MajorVersion getVersionSupport(Object object) {
            if (object instanceof OldVersionCompatible) {
                return ((OldVersionCompatible) object).getVersionSupport(this);
            }
            return Geneious.getMajorVersion();
        }
    }

    /**
     * An XMLSerializable that can also write itself in the format of an older major version.
     */
    interface OldVersionCompatible extends XMLSerializable {

        /**
         * @return the version of the given kind for this object.
         */
        Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType);

        /**
         * @return this object as XML readable by the given version, which is no older than
         *         getVersionSupport(OldestVersionSerializableTo).
         */
        Element toXML(Geneious.MajorVersion version, ProgressListener progressListener);
    }
}
