/*
 * Abstract annotated plugin document that leaves every operation to subclasses, from identity and
 * display data to XML export, editing and selection state, categories, child documents and keyed
 * attributes; it also takes on TextFilterable and Comparable.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.util.List;
import java.util.Set;

import org.jdom.Element;

public abstract class AnnotatedDocument extends AnnotatedPluginDocument implements TextFilterable, Comparable {

    public abstract String getDocumentIdentifier();

    public abstract void refresh();

    public abstract String getSummary();

    public abstract Element exportXML(boolean useVFS);

    public abstract List<Field> getFields();

    public abstract Icons getIcons();

    /**
     * Redeclared abstract, so each concrete subclass must implement it itself.
     */
    @Override
    public abstract String getName();

    public abstract boolean isEditable();

    public abstract void setEditable(boolean editable);

    public abstract void setCategories(Set<RevisionedUrn> categories);

    public abstract boolean isSelected();

    public abstract void addChildDocuments(List<AnnotatedPluginDocument> documents);

    public abstract Object getAttribute(String key);
}
