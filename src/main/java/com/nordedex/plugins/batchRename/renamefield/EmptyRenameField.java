package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import org.jdom.Element;

/**
 * A RenameField implementation that can be set as the source field for the first "line" of a batch rename.
 * Since there is no previous "line" specified for the rename field specified, the value returned by
 * getValue is always the empty string. Obviously the value cannot be set either.
 *
 * @noinspection ProtectedField
 */
public class EmptyRenameField extends RenameField {
    protected EmptyRenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
    }

    public EmptyRenameField() {
        // The name is the empty string and the label "none", which the factory puts first in the
        // list.
        super("", "none");
    }

    @Override
    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        // There is no earlier value to draw on, so this is always "" and never null.
        return "";
    }

    @Override
    public String getValue(SequenceDocument document) throws DocumentOperationException {
        return "";
    }

    @Override
    public void setValue(AnnotatedPluginDocument document, String value) {
        // no-op
    }
}
