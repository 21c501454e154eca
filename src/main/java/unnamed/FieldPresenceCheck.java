/*
 * Reports whether the row at an index has the keyed field.
 */
package unnamed;

public interface FieldPresenceCheck<F extends Exception> {
    
    public boolean hasField(int index, String optionId);

}
