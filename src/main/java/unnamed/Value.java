/*
 * Base of the value types; each subclass renders itself through text.
 */
package unnamed;

public abstract class Value {
    abstract String text();
}
