/*
 * Adds to a property option a setter that writes values back by row index and a presence check for
 * whether a row has the field.
 */
package unnamed;

import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;

/**
 * A property option whose value can also be set and whose presence can be checked.
 */
public class EditableOption<F extends Exception> extends PropertyOption<F> {

    protected ValueSetter<F> valueSetter;
    protected FieldPresenceCheck<F> fieldPresence;

    public EditableOption(String fieldID, String fieldName, String fieldDescription, String key, ValueGetter<F> valueGetter, ValueSetter<F> valueSetter, FieldPresenceCheck<F> fieldPresence) {
        super(fieldID, fieldName, fieldDescription, valueGetter, key);
        this.valueSetter = valueSetter;
        this.fieldPresence = fieldPresence;
    }

    /**
     * Overrides with a narrower return type, so the wrapped value is typed as an EditableOption.
     */
    @Override
    public OptionWithAssociatedValue<EditableOption<F>> toOption() {
        return new OptionWithAssociatedValue<EditableOption<F>>(fieldId, fieldName, fieldDescription, this);
    }

    public ValueSetter<F> getValueSetter() {
        return valueSetter;
    }

    public FieldPresenceCheck<F> getFieldPresence() {
        return fieldPresence;
    }
}
