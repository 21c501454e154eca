package com.nordedex.iseek.doctable;

/**
 * Sets up a new document table's defaults: the cell renderers for its value types.
 */
class DocumentTableDefaults {
    private DocumentTableDefaults() {
    }

    static void apply(DocumentTable table) {
        DocumentTableRenderers.registerRenderers(table);
    }
}
