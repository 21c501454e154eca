package unnamed;

import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;

/**
 * A property of the document subject to renaming, with a getter for its value and a conversion to an option
 * that can be shown to the user.
 */
public class PropertyOption<F extends Exception> {
    
    protected String fieldId;
    protected String fieldName;
    protected String fieldDescription;
    protected ValueGetter<F> valueGetter;
    /**
     * Encoded key that the getter decodes to find the field.
     */
    protected String key;

    public PropertyOption(String fieldId, String fieldName, String fieldDescription, ValueGetter<F> valueGetter, String key) {
        this.fieldId = fieldId;
        this.fieldName = fieldName;
        this.fieldDescription = fieldDescription;
        this.valueGetter = valueGetter;
        this.key = key;
    }

    /**
     * Wraps this property so it can be shown as a choice, with the property itself attached as the
     * value.
     */
    public OptionWithAssociatedValue<? extends PropertyOption<F>> toOption() {
        return new OptionWithAssociatedValue<PropertyOption<F>>(fieldId, fieldName, fieldDescription, this);
    }

    public ValueGetter<F> getValueGetter() {
        return valueGetter;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Property: "+getKey();
    }
}
