/*
 * String value of the page scripts (TextBuffer). UiElement hands a script the command of the element
 * that ran it as the string variable "cmd".
 */
package unnamed;

public final class TextPayload extends Value {
    private String value;

    public TextPayload(String input) {
        // null reads as the empty string.
        value = input == null ? "" : input;
    }

    public final String text() {
        return value;
    }
}
