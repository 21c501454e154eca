/*
 * Turns query requests into SearchQuery.Utils calls and registers itself through the static
 * setImplementation, which must run before Query.Factory can build queries with this class. Each
 * method passes its arguments straight on. The field query first wraps the DocumentField in a
 * Field.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Map;

public class QueryFactoryImplementation implements Query.Factory.Implementation {
    /**
     * Installs a new instance as the Query.Factory implementation, replacing any earlier one.
     */
    public static void setImplementation() {
        Query.Factory.setImplementation(new QueryFactoryImplementation());
    }
    public Query createAndQuery(Query[] queries, Map<String, Object> hints) {
        return SearchQuery.Utils.createAndQuery(queries, hints);
    }

    public Query createOrQuery(Query[] queries, Map<String, Object> hints) {
        return SearchQuery.Utils.createOrQuery(queries, hints);
    }

    public BasicSearchQuery createQuery(String term, Map<String, Object> hints) {
        return SearchQuery.Utils.createQuery(term, hints);
    }

    public BasicSearchQuery createBrowseQuery(){
        return SearchQuery.Utils.createBrowseQuery();    
    }

    /**
     * The DocumentField is wrapped in a Field because SearchQuery.Utils.createQuery takes a Field.
     */
    public Query createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> hints) {
        Field oldStyleField = new Field(field);
        return SearchQuery.Utils.createQuery(oldStyleField, condition, values, hints);
    }
}
