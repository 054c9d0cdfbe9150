/*
 * Abstract base pairing a list of names with a parse method that builds a Value from a term Vector
 * at a position.
 */
package unnamed;

import java.util.Vector;

public abstract class Signature {

    public abstract String[] names();

    public final int indexOfName(String searchName) {
        String[] names = names();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                // Stored names are lower-cased before comparing but searchName is not, so it must
                // already be lower case. The result is -1 when nothing matches or names is null.
                if (searchName.equals(names[i].toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public abstract Value parse(Context context, Vector terms, int pos);
}
