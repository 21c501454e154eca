/*
 * Reads a row's value for an option key as a string.
 */
package unnamed;

public interface ValueGetter<F extends Exception> {
    public String getValue(int index, String optionId) throws F;
}
