/*
 * A ValueHolder that holds one text value: setValue stores it, getValue returns it and clear sets
 * it back to null.
 */
package com.nordedex.plugins.ncbi.documents.retrieval;

class TextValueDocument extends ValueHolder {
    private String text;
    TextValueDocument(String URN, String description) {
        super(URN, description);
    }
    @Override
    void setValue(String text){
        this.text = text;
    }

    String getValue() {
        return text;
    }

    @Override
    void clear() {
        text = null;
    }
}
