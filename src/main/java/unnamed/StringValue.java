/*
 * String value of the page scripts (PageScript). UiElement hands a script the command of the element
 * that ran it as the string variable "cmd".
 */
package unnamed;

public final class StringValue extends Value {
    private String value;

    public StringValue(String input) {
        // null reads as the empty string.
        value = input == null ? "" : input;
    }

    public final String text() {
        return value;
    }
}
