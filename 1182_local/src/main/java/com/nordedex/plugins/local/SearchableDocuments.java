/*
 * Lazily turns one document's field values into Lucene documents for indexDocument, starting a new
 * one whenever the text added passes about 10 MB so no single document grows without bound.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * fieldEntries is shared by every iterator, so the values can be walked only once.
 */
class SearchableDocuments implements Iterable<Document> {

    final String id;
    final String repositoryName;
    final Iterator fieldEntries;
    final LuceneIndexManager outer;

    SearchableDocuments(LuceneIndexManager outer, String id, String repositoryName, Iterator fieldEntries) {
        this.outer = outer;
        this.id = id;
        this.repositoryName = repositoryName;
        this.fieldEntries = fieldEntries;
    }

    /**
     * hasNext stays true until a call to next exhausts all fields; a chunk that hits the size
     * limit sets it again, and the current field and value iterators carry over into the next
     * chunk.
     */
    public Iterator<Document> iterator() {
        return new Iterator() {
            boolean hasMore = true;
            DocumentField currentField = null;
            Iterator<Object> currentValues = null;

            public boolean hasNext() {
                return hasMore;
            }

            // Each chunk gets the same stored ID and location, so deleting by ID removes all of
            // them and search folds them into one hit. Every value is indexed both under its field
            // code and under the ALL field, and each field met is registered with the manager.
            public Document nextDocument() {
                hasMore = false;
                Document doc = new Document();
                doc.add(new Field("ID", id, Field.Store.YES, Field.Index.UN_TOKENIZED));
                doc.add(new Field("location", repositoryName, Field.Store.YES, Field.Index.UN_TOKENIZED));
                int characterCount = 0;

                DocumentField allField = DocumentField.ALL;
                outer.registerField(allField);

                while (true) {

                    if (currentField != null && currentValues.hasNext()) {

                        String value = QueryBuilder.fieldText(currentValues.next(), currentField);
                        Field searchable = new Field(currentField.getCode(), value, Field.Store.NO, Field.Index.TOKENIZED);
                        doc.add(searchable);
                        doc.add(new Field(allField.getCode(), value, Field.Store.NO, Field.Index.TOKENIZED));

                        // each char takes two bytes and we need a bit of extra room.
                        characterCount += (value.length() + 100) * 2;

                        // The estimate adds (length + 100) * 2 per value, so a 400-character value
                        // counts 1000, and the chunk closes once the total passes 10,000,000.
                        if (characterCount > 10 * 1000 * 1000) {
                            hasMore = true;
                            break;
                        }
                        continue;
                    }

                    // go to next field
                    if (fieldEntries.hasNext()) {
                        Map.Entry<DocumentField, List<Object>> entry = (Map.Entry<DocumentField, List<Object>>) fieldEntries.next();
                        currentField = entry.getKey();
                        outer.registerField(currentField);
                        currentValues = entry.getValue().iterator();
                    } else {
                        break;
                    }
                }
                return doc;

            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public Object next() {
                return nextDocument();
            }
        };
    }
}
