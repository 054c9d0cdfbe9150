package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Where the key-macro settings form returns on OK: the screen that was showing when the start key
 * opened it.
 */
public class Navigator {
    static Displayable returnScreen;
}
