/*
 * Integer value built from an int or from decimal text.
 */
package unnamed;

public final class IntValue extends Value {
    private int value = 0;

    public IntValue(String input) {
        // Text that is not a decimal int throws NumberFormatException.
        value = Integer.parseInt(input);
    }

    public IntValue(int input) {
        value = input;
    }

    public final int intValue() {
        return value;
    }

    public final String text() {
        return Integer.toString(value);
    }
}
