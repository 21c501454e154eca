/*
 * Lets the annotation importer match spreadsheet rows to documents by a metadata key. Documents
 * given to addDocument are indexed by name. A ReferenceMatcher maps keys to document names, and
 * findMatches turns those names back into documents through that index. applyMatch works the other
 * way, reading a document's key through the MetadataField and registering it with a given
 * ReferenceMatcher under the document's name.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.fileimportexport.annotationimporter.AbstractAnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImport;
import com.nordedex.fileimportexport.annotationimporter.ReferenceMatcher;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ReferenceImporter extends AbstractAnnotationImporter {
    /**
     * A later document with the same name replaces the earlier one.
     */
    private Map<String, AnnotatedPluginDocument> documentsByName = new HashMap<String, AnnotatedPluginDocument>();
    private ReferenceMatcher matcher;
    private MetadataField keyExtractor;

    public ReferenceImporter(ReferenceMatcher matcher, MetadataField keyExtractor) {
        this.keyExtractor = keyExtractor;
        this.matcher = matcher;
    }

    @Override
    public AnnotationImport openImport(boolean merge, boolean copyEvenIfExists, ReferenceMatcher defaultMatcher) {
        // The constructor's matcher, when non-null, takes precedence over the caller's default.
        return super.openImport(merge, copyEvenIfExists, matcher != null ? matcher : defaultMatcher);
    }

    protected boolean addDocument(AnnotatedPluginDocument document, boolean merge, boolean copyEvenIfExists) {
        documentsByName.put(document.getName(), document);
        return true;
    }

    public DocumentField getKeyField() {
        return getKeySource().getDocumentField();
    }

    private MetadataField getKeySource() {
        return keyExtractor;
    }

    public void applyMatch(@Nonnull ReferenceMatcher listener, AnnotatedPluginDocument document, List<String> keys, boolean merge, boolean copyEvenIfExists) {
        // The key value's toString is what gets registered; a null value throws instead of
        // registering an empty match.
        final Object obj = keyExtractor.getValue(document);
        if(obj == null) {
            throw new IllegalStateException("Document '" + document.getName() + "' supposedly matches a reference but contains null in key reference field!");
        }
        listener.addMatch(obj.toString(), document.getName());
    }


    public List<String> getReferenceKeys() {
        return matcher.getKeyList();
    }

    protected void onBegin() {
    }

    public boolean accept(List<AnnotatedPluginDocument> documents, boolean ignoresExtension) {
        return true;
    }

    /**
     * A name from the matcher with no indexed document gives a null element, since HashMap.get
     * returns null for a missing key.
     */
    List<AnnotatedPluginDocument> findMatches(@Nonnull String matchItem) {
        return matcher.getMatches(matchItem).stream().map(documentsByName::get).collect(Collectors.toList());
    }

    /**
     * This and getAllKeys read matcher directly, so they need a non-null matcher from the
     * constructor, unlike openImport.
     */
    List<String> getKeysFor(String name) {
        return matcher.getMatches(name);
    }

    Set<String> getAllKeys() {
        return matcher.getKeys();
    }
}
