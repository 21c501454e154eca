/*
 * Lets an implementer report whether closing may proceed now.
 */
package unnamed;

public interface ClosePermission {
    boolean canClose();
}
