package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.util.Map;

/**
 * Instances of this class represent queries against a {@link DatabaseService}.
 * Queries can be created by calling the various static methods on {@link Factory}.
 *
 */
public interface Query extends XMLSerializable {
    /**
     * Gets the value for a named extended option (as defined by the {@link DatabaseService})
     *
     * @param optionName the name of the extended option
     * @return the value of the option
     */
    Object getExtendedOptionValue(String optionName);

    /**
     * Whether this query represents a browse query
     * @return true if the query is a query to browse all documents
     */
    boolean isBrowse();

    /**
     * Static facade over an Implementation that must be installed with setImplementation before
     * any create method is called.
     */
    class Factory {
        /**
         * Stays null until setImplementation runs. Until then every factory method throws
         * NullPointerException.
         */
        private static Implementation implementation;

        /**
         * Sets the underlying implementation.
         *
         * @param implementation
         */
        static void setImplementation(Implementation implementation) {
            // This is package-private, so only code in this package can install the
            // implementation.
            Factory.implementation = implementation;
        }

        /**
         * Creates an "and" query
         *
         * @param queries An array of queries to join together.  No element of this array may be null
         * @param extendedOptions Extended search options to pass along to the Database Service when this query is run
         */
        public static Query createAndQuery(Query[] queries, Map<String, Object> extendedOptions) {
            return implementation.createAndQuery(queries, extendedOptions);
        }

        /**
         * Creates an "or" query
         *
         * @param queries An array of queries to join together.  No element of this array may be null
         * @param extendedOptions Extended search options to pass along to the Database Service when this query is run
         */
        public static Query createOrQuery(Query[] queries, Map<String, Object> extendedOptions) {
            return implementation.createOrQuery(queries, extendedOptions);
        }

        /**
         * Creates a query that will ask for all available document URNs and basic information.
         *
         * @return A new query that will obtain a list of all the document names and URNs
         */
        public static BasicSearchQuery createBrowseQuery() {
            return implementation.createBrowseQuery();
        }

        /**
         * Creates a BasicSearchQuery with the specified text, which searches for the keywords in the text in all
         * fields indexed by the database.
         *
         * @param query the query to run
         * @return a query for a simple search
         */
        public static BasicSearchQuery createQuery(String query) {
            // Same as createExtendedQuery with null extended options.
            return implementation.createQuery(query, null);
        }

        /**
         * Creates a BasicSearchQuery with the specified text and extended options, which searches for the keywords in
         * the text in some fields indexed by the database, as determined by the given extended options.
         *
         * @param query          the query to run
         * @param extendedOptions extended options to pass with the query
         * @return a query for a simple search with extended options
         */
       public static BasicSearchQuery createExtendedQuery(String query, Map<String, Object> extendedOptions) {
            return implementation.createQuery(query, extendedOptions);
        }

        /**
         * Creates a query against the given field
         * for documents which have a value satisfying the given condition for the field.
         *
         * @param field the field to run the query on.
         * @param condition the condition that the value in <code>field</code> must meet for the document to be deemed a hit
         * @param value the value that the value in <code>field</code> must meet (according to <code>condition</code>)
         *              for the document to be deemed a hit.
         * @return a new Query that represents the given query
         */
        public static Query createFieldQuery(DocumentField field, Condition condition, Object value) {
            // Wraps the single value in a one-element array so that all field queries share the
            // array-based implementation method.
            return implementation.createFieldQuery(field, condition, new Object[]{value}, null);
        }

        /**
         * Creates a query against the given field
         * for documents which have a value satisfying the given condition for the field.
         *
         * @param field the field to run the query on.
         * @param condition the condition that the value in <code>field</code> must meet for the document to be deemed a hit
         * @param values the values that the value in <code>field</code> must meet (according to <code>condition</code>)
         *              for the document to be deemed a hit.
         * @return a new Query that represents the given query
         */
        public static Query createFieldQuery(DocumentField field, Condition condition, Object[] values) {
            // Passes null for the extended options.
            return implementation.createFieldQuery(field, condition, values, null);
        }

        /**
         * Creates a query against the given field
         * for documents which have a value satisfying the given condition for the field.
         *
         * @param field the field to run the query on.
         * @param condition the condition that the value in <code>field</code> must meet for the document to be deemed a hit
         * @param values the values that the value in <code>field</code> must meet (according to <code>condition</code>)
         *              for the document to be deemed a hit.
         * @param extendedOptions       extended options to pass with the query
         * @return a new Query that represents the given query
         */
        public static Query createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            return implementation.createFieldQuery(field, condition, values, extendedOptions);
        }

        /**
         * Backing factory. createQuery serves both the plain and the extended text query.
         */
        interface Implementation {
            BasicSearchQuery createQuery(String query, Map<String, Object> extendedOptions);
            Query createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions);
            BasicSearchQuery createBrowseQuery();
            Query createAndQuery(Query[] queries, Map<String, Object> extendedOptions);
            Query createOrQuery(Query[] queries, Map<String, Object> extendedOptions);
        }
    }
}
