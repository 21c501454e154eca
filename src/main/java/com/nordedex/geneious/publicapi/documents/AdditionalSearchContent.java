package com.nordedex.geneious.publicapi.documents;

import java.util.List;

import org.jdom.Element;

/**
 * An interface to allow a document to provide extra content which
 * should be searched over.
 *
 */
public interface AdditionalSearchContent {

    /**
     * Gets additional content
     * @return An array of additional content to be included in searches
     */
    public Result[] getSearchContent();

    /**
     * A class representing a result returned by AdditionalSearchContent.
     *
     */
    public static class Result {
        /**
         * The fields which the extra content {@link #text} belongs to
         */
        public DocumentField searchField;
        /**
         * The actual text to make searchable
         */
        public String text;
        /**
         * Creates the result
         *
         * @param field The field whose value is matched by this result
         * @param text  The text to make searchable under the supplied field
         */
        public Result(DocumentField field, String text) {
            this.searchField = field;
            this.text = text;
        }
    }

    /**
     * A helper class to help creating a String for search purposes from annotation xml
     */
    public static class Utilities {

        /**
         * An interface used to override the behavior of the textFromElement() method.
         * A filter is supplied for every element in the supplied element tree.
         */
        public static interface FilterElement {
            /**
             * This method will be called for every element within the element supplied to textFromElement
             * @param element The individual element we are working with
             * @return a Filter recommendation for the supplied Element.
             * @see Filter
             */
            Filter exclude(Element element);

        }

        /**
         * The values returned by {@link FilterElement}
         */
        public enum Filter {
            /**
             * Make the element searchable
             */
            USE,
            /**
             * Make the element and all children searchable
             */
            USE_ALL,
            /**
             * Exclude the element and all children from being searchable
             */
            EXCLUDE_ALL,
            /**
             * Exclude the element, but still consider its children
             */
            EXCLUDE

        }

        /**
         * @param xml The xml tree to make searchable
         * @return A {@link com.nordedex.geneious.publicapi.documents.AdditionalSearchContent.Result} representing all the text in the supplied tree
         */
        public static Result textFromElement(Element xml) {
            // A null tree gives a null Result, not a Result with empty text. The searchField of
            // any Result built here is always null.
            if (xml != null) {
                StringBuilder sb = new StringBuilder();
                appendText(xml, sb, null, false);
                return new Result(null, sb.toString());
            }
            return null;
        }

        /**
         * @param xml The xml tree to make searchable
         * @param filter An optional filter to substitute in your own {@link Filter} recommendations for
         *               each element in the tree.
         * @return A {@link com.nordedex.geneious.publicapi.documents.AdditionalSearchContent.Result} representing all the text in the supplied tree
         */
        public static Result textFromElement(Element xml, FilterElement filter) {
            if (xml != null) {
                StringBuilder sb = new StringBuilder();
                appendText(xml, sb, filter, false);
                return new Result(null, sb.toString());
            }
            return null;
        }

        /**
         * Walks the tree depth first, parents before children. parentWasUsedAll is true once any
         * ancestor was marked USE_ALL.
         */
        private static void appendText(Element e, StringBuilder sb, FilterElement filter, boolean parentWasUsedAll) {
            if(e == null) {
                return;
            }
            // Below a USE_ALL element the filter is no longer called for descendants. With no
            // filter every element counts as USE.
            Filter f = parentWasUsedAll ? Filter.USE_ALL : (filter != null ? filter.exclude(e) : Filter.USE);
            if(f == Filter.EXCLUDE_ALL) {
                return;
            }
            // USE_ALL is reduced to USE for this element's own text and passed down as the flag.
            // EXCLUDE falls through: its own text is skipped, but its children are still visited.
            parentWasUsedAll = f == Filter.USE_ALL;
            if(parentWasUsedAll) {
                f = Filter.USE;
            }
            if(f == Filter.USE) {
                String s = e.getTextTrim();
                // Blank text adds nothing. Each non-empty piece is followed by one space, so
                // elements "a" and "b" give "a b " with a trailing space.
                if(s.length() > 0) {
                    sb.append(s).append(" ");
                }
            }
            // Only child elements are recursed into. Each element's text comes from getTextTrim on
            // that element alone.
            for(Object o : e.getChildren()) {
                appendText((Element)o, sb, filter, parentWasUsedAll);
            }
        }


    }
}
