package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * The forms' XML pull parser: kXML2's parser, whose reading steps report a malformed document or a
 * failed read as an unchecked exception, so the load methods of the UI tree need no throws clause.
 * The caller that starts a parse (Drawing.load, Drawing.readDrawing) sees the failure.
 */
public class Parser extends KXmlParser {

    public int next() {
        try {
            return super.next();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int getEventType() {
        try {
            return super.getEventType();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void require(int type, String namespace, String name) {
        try {
            super.require(type, namespace, name);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public String nextText() {
        try {
            return super.nextText();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
