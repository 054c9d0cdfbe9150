/*
 * Callback that draws onto a form page at a given position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Painter {
    void paint(FormPage formPage, Graphics graphics, int x, int y);
}
