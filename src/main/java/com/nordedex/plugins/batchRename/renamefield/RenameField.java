package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.RenameTarget;

import org.jdom.Element;

/**
 * Represents something that can be used as part of a new name for a document.  Defines methods for getting previous
 * values and setting new values on a document.
 *
 * @noinspection ProtectedField
 */
public abstract class RenameField extends Options.OptionValue implements Comparable<RenameField> {
    protected RenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
    }

    protected RenameField(String name, String label) {
        super(name, label);
    }

    /**
     * Dispatches on the runtime type of the target; only AnnotatedPluginDocument and
     * SequenceDocument are handled.
     */
    public String getValue(RenameTarget renameTarget) throws DocumentOperationException {
        Object document = renameTarget.getTarget();
        if (document instanceof AnnotatedPluginDocument) {
            //noinspection RedundantCast
            return getValue((AnnotatedPluginDocument)document);
        }
        else if (document instanceof SequenceDocument) {
            //noinspection RedundantCast
            return getValue((SequenceDocument)document);
        }
        // Any other target type is a programming error and fails loudly.
        throw new IllegalStateException("Should not be calling getValue of RenameField on a non-APD/SD, class of DTR.gRT() was " + renameTarget.getTarget().getClass());
    }


    public abstract String getValue(AnnotatedPluginDocument document) throws DocumentOperationException;

    public abstract String getValue(SequenceDocument document) throws DocumentOperationException;

    public abstract void setValue(AnnotatedPluginDocument document, String value);

    /**
     * Subclasses override this to flag fields that should not normally be changed.
     */
    public boolean warnAgainstRenamingThisField() { return false; }

    /**
     * {@inheritDoc}
     */
    public int compareTo(RenameField o) {
        // Ordering and TreeSet duplicate removal use only the option name, so fields with equal
        // names collapse into one.
        return getName().compareTo(o.getName());
    }

    /**
     * Returns the xml as a JDOM Element.
     *
     * @return xml representation
     */
    @Override
    public Element toXML() {
        return super.toXML();
    }
}
