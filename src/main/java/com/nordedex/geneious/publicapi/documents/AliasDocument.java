package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A document that stands for another document (its target) in a different folder of the same
 * database. It holds only the target's URN, as a strong reference, and the name it was given.
 */
public class AliasDocument implements PluginDocument {

    private static final String NAME_ELEMENT = "name";
    private static final String CREATED_ELEMENT = "created";
    private static final String TARGET_ELEMENT = "aliasedDocument";

    private String name;
    private Date creationDate;
    private URN aliasedUrn;

    /**
     * For XML deserialization.
     */
    public AliasDocument() {
    }

    /**
     * An alias of the given document, with its name.
     */
    public AliasDocument(AnnotatedPluginDocument aliasedDocument) {
        this.name = aliasedDocument.getName();
        this.creationDate = new Date();
        this.aliasedUrn = aliasedDocument.getURN();
    }

    /**
     * @return the URN of the document this is an alias of.
     */
    public URN getAliasedDocumentUrn() {
        return aliasedUrn;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public Element toXML() {
        Element root = new Element("AliasDocument");
        root.addContent(new Element(NAME_ELEMENT).setText(name));
        root.addContent(new Element(CREATED_ELEMENT).setText(Long.toString(creationDate.getTime())));
        root.addContent(aliasedUrn.toXML(TARGET_ELEMENT));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME_ELEMENT);
        try {
            creationDate = new Date(Long.parseLong(element.getChildTextTrim(CREATED_ELEMENT)));
            aliasedUrn = URN.fromXML(element.getChild(TARGET_ELEMENT));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid creation date in alias: " + e.getMessage(), e);
        } catch (MalformedURNException e) {
            throw new XMLSerializationException("Invalid target in alias: " + e.getMessage(), e);
        }
    }

    /**
     * @return true if the document is an alias.
     */
    public static boolean isAlias(AnnotatedPluginDocument document) {
        Class<? extends PluginDocument> documentClass = document.getDocumentClass();
        return documentClass != null && AliasDocument.class.isAssignableFrom(documentClass);
    }

    /**
     * @return the URN of the document the given alias stands for, or null if it is not an alias.
     */
    public static URN getAliasedUrn(AnnotatedPluginDocument document) {
        if (!isAlias(document)) {
            return null;
        }
        Set<URN> referenced = document.getReferencedDocuments();
        return referenced.isEmpty() ? null : referenced.iterator().next();
    }

    /**
     * @return the target of the alias, or the document itself if it is not an alias or its target
     *         cannot be found.
     */
    public static AnnotatedPluginDocument followAlias(AnnotatedPluginDocument document) {
        URN aliasedUrn = getAliasedUrn(document);
        if (aliasedUrn == null) {
            return document;
        }
        AnnotatedPluginDocument target = DocumentUtilities.getDocumentByURN(aliasedUrn);
        return target != null ? target : document;
    }

    /**
     * Follows each alias in the list (see {@link #followAlias}).
     *
     * @param removeBrokenAliases true to leave out aliases whose target cannot be found, false to keep
     *                            them (so the result matches the list index for index)
     */
    public static List<AnnotatedPluginDocument> followAliases(List<AnnotatedPluginDocument> documents, boolean removeBrokenAliases) {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>(documents.size());
        for (AnnotatedPluginDocument document : documents) {
            AnnotatedPluginDocument followed = followAlias(document);
            if (removeBrokenAliases && followed == document && isAlias(document)) {
                continue;
            }
            result.add(followed);
        }
        return result;
    }

    /**
     * @return a new (unsaved) alias of the document.
     */
    public static AnnotatedPluginDocument createAlias(AnnotatedPluginDocument aliasedDocument) {
        return DocumentUtilities.createAnnotatedPluginDocument(new AliasDocument(aliasedDocument));
    }

    /**
     * @return new (unsaved) aliases of the documents, in the same order.
     */
    public static List<AnnotatedPluginDocument> createAliases(List<AnnotatedPluginDocument> aliasedDocuments) {
        List<AnnotatedPluginDocument> aliases = new ArrayList<AnnotatedPluginDocument>(aliasedDocuments.size());
        for (AnnotatedPluginDocument aliasedDocument : aliasedDocuments) {
            aliases.add(createAlias(aliasedDocument));
        }
        return aliases;
    }

    /**
     * Makes every alias of oldDocument in its database an alias of newDocument instead, and saves it.
     *
     * @throws DocumentOperationException if the database cannot be searched
     */
    public static void changeAliasesToReferenceNewDocument(AnnotatedPluginDocument oldDocument, AnnotatedPluginDocument newDocument, ProgressListener progressListener) throws DocumentOperationException {
        if (!(oldDocument.getDatabase() instanceof WritableDatabaseService)) {
            return;
        }
        WritableDatabaseService root = ((WritableDatabaseService) oldDocument.getDatabase()).getDatabaseRoot();
        final URN oldUrn = oldDocument.getURN();
        final List<AnnotatedPluginDocument> aliases = new ArrayList<AnnotatedPluginDocument>();
        Map<String, Object> options = Collections.singletonMap(WritableDatabaseService.KEY_SEARCH_SUBFOLDERS, (Object) Boolean.TRUE);
        try {
            root.retrieve(Query.Factory.createExtendedQuery("", options), new RetrieveCallback(progressListener) {
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                }

                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    if (oldUrn.equals(getAliasedUrn(document))) {
                        aliases.add(document);
                    }
                }
            }, new URN[0]);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
        Map<URN, URN> change = Collections.singletonMap(oldUrn, newDocument.getURN());
        for (AnnotatedPluginDocument alias : aliases) {
            alias.changeReferencedDocumentURNs(change);
            alias.saveDocument();
        }
    }
}
