/*
 * Multi-dimensional array value whose innermost cells start as IntValue(0).
 */
package unnamed;

public final class ArrayValue extends Value {
    byte dimensions = 0;
    Value[] elements;

    /**
     * Builds one level per entry of lengths, recursing with the remaining entries: {2, 3} yields
     * two ArrayValue elements of three IntValue(0) each. lengths must hold at least one entry.
     */
    public ArrayValue(int[] lengths) {
        dimensions = (byte) lengths.length;
        int length = lengths[0];
        if (dimensions > 1) {
            int[] subLengths = new int[dimensions - 1];
            System.arraycopy(lengths, 1, subLengths, 0, dimensions - 1);
            elements = new ArrayValue[length];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = new ArrayValue(subLengths);
            }
        } else {
            elements = new Value[length];
            for (int i = 0; i < length; i++) {
                elements[i] = new IntValue(0);
            }
        }
    }

    public final String text() {
        return "Array[" + (elements == null ? "" : elements.length + "]");
    }
}
