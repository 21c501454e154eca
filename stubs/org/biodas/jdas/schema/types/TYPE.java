// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.schema.types;

/**
 * One annotation type of a DAS types answer.
 */
public class TYPE {
    private final String id;
    private final String category;

    public TYPE(String id, String category) {
        this.id = id;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    /** @return the category, or null when the answer gives none */
    public String getCategory() {
        return category;
    }
}
