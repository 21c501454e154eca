/*
 * Writes a string value into the keyed field of an indexed row.
 */
package unnamed;

public interface ValueSetter<F extends Exception> {

    public void setValue(int index, String optionId, String value) throws F;

}
