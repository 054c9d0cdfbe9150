/*
 * Variables of a running page script (PageScript): the locals of one function call, with the page
 * program's globals as the outer context.
 */
package unnamed;

import java.util.Hashtable;

public final class Context {
    private final Hashtable vars = new Hashtable();
    private final Context outer;

    Context(Context outer) {
        this.outer = outer;
    }

    /** A name that was never set reads as "". */
    final Value get(String name) {
        Value value = (Value) vars.get(name);
        if (value != null) {
            return value;
        }
        return outer != null ? outer.get(name) : new StringValue("");
    }

    /** "var name = value": a new variable of this context. */
    final void declare(String name, Value value) {
        vars.put(name, value);
    }

    /** "name = value": sets the local of that name if there is one, else the global. */
    final void assign(String name, Value value) {
        if (outer == null || vars.containsKey(name)) {
            vars.put(name, value);
        } else {
            outer.assign(name, value);
        }
    }
}
