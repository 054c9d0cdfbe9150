/*
 * The built-in functions of a page's scripts (PageScript): how a script acts on its page and, through
 * the page's command listener, on the game. Elements are named by their nm attribute.
 */
package unnamed;

import java.util.Vector;

public final class PageBuiltins extends Signature {
    private static final String[] NAMES = {"send", "back", "close", "val", "setVal", "setText", "setPic", "show",
            "focus", "field", "num", "text"};

    private final FormPage page;

    public PageBuiltins(FormPage page) {
        this.page = page;
    }

    public final String[] names() {
        return NAMES;
    }

    /** Runs a built-in, else the function of that name on the page beneath; else does nothing. */
    final Value call(Context context, String name, Vector args) {
        int index = indexOfName(name.toLowerCase());
        if (index >= 0) {
            return run(context, args, index);
        }
        Drawable below = page.getParent();
        return below instanceof FormPage ? ((FormPage) below).getScript().call(name, args) : new StringValue("");
    }

    /** Runs built-in number pos of names() with the argument values terms. */
    public final Value run(Context context, Vector terms, int pos) {
        Value second = terms.size() > 1 ? (Value) terms.elementAt(1) : new StringValue("");
        String first = terms.size() > 0 ? ((Value) terms.elementAt(0)).text() : "";
        Drawing element = page.findByName(first);
        switch (pos) {
            case 0:
                send(first);
                break;
            case 1:
                page.goBack();
                break;
            case 2:
                page.dismiss();
                break;
            case 3:
                if (element instanceof InputElement) {
                    return new StringValue(((InputElement) element).value);
                }
                return new StringValue(element instanceof UiElement ? ((UiElement) element).getValue() : "");
            case 4:
                if (element instanceof InputElement) {
                    ((InputElement) element).setValue(second.text());
                } else if (element instanceof UiElement) {
                    ((UiElement) element).setValue(second.text());
                }
                break;
            case 5:
                if (element instanceof InputElement) {
                    ((InputElement) element).setText(second.text());
                } else if (element instanceof UiElement) {
                    ((UiElement) element).setText(second.text());
                }
                break;
            case 6:
                if (element instanceof UiElement) {
                    ((UiElement) element).setPicIndex(PageScript.toInt(second));
                }
                break;
            case 7:
                if (element != null) {
                    element.setVisible(PageScript.truth(second));
                }
                break;
            case 8:
                Drawing focused = page.getFocused();
                return new StringValue(focused == null ? "" : focused.getName());
            case 9:
                return new StringValue(SpriteRenderer.getField(first, PageScript.toInt(second)));
            case 10:
                return new IntValue(PageScript.toInt(new StringValue(first)));
            case 11:
                // the text an element shows, looked for in the child forms and then in the page (the
                // settings page's skill grid also names its cells 0..8)
                element = page.findDeep(first);
                if (element instanceof InputElement) {
                    return new StringValue(((InputElement) element).selectedText);
                }
                return new StringValue(element == null || element.text == null ? "" : element.text);
        }
        return new StringValue("");
    }

    /**
     * Sends a command as an element's cmd does (UiElement.execute): "m:page[:key]" opens a child
     * page; anything else goes to the page's command listener, that is to the game.
     */
    private void send(String command) {
        StringBuffer buffer = new StringBuffer(command);
        if (UiElement.readUntil(buffer, ':').equals("m")) {
            FormPage next = page.findChild(UiElement.readUntil(buffer, ':'));
            if (next != null) {
                if (buffer.length() > 0) {
                    next.key = buffer.toString();
                }
                page.setNext(next);
                next.running = true;
            }
        } else {
            page.sendCommand(page.getFocused(), command);
        }
    }
}
