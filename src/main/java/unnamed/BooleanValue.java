/*
 * Boolean value whose text is "true" or "false".
 */
package unnamed;

public final class BooleanValue extends Value {
    private boolean value = false;

    public BooleanValue(String input) {
        // Only "true" in any letter case yields true; every other string gives false.
        if (input.toLowerCase().equals("true")) {
            value = true;
        } else {
            value = false;
        }
    }

    public BooleanValue(boolean input) {
        value = input;
    }

    public final boolean booleanValue() {
        return value;
    }

    public final String text() {
        return new Boolean(value).toString();
    }
}
