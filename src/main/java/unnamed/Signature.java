/*
 * Abstract base of built-in functions: a list of names, and a run method that runs the function at
 * a position in that list on a Vector of argument values and returns a Value.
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

    public abstract Value run(Context context, Vector terms, int pos);
}
