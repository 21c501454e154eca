/*
 * Holds the most recent text passed to setText until reset clears it back to null.
 */
package unnamed;

class StringValue extends TextHandler {
    private String value;

    StringValue(String elName, String parent) {
        super(elName, parent);
    }

    @Override
    void setText(String text) {
        this.value = text;
    }

    String getValue() {
        return this.value;
    }

    @Override
    void reset() {
        this.value=null;
    }
}
