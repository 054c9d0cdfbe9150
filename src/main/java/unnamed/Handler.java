/*
 * Contract for handling an Event, making a copy, and resetting state.
 */
package unnamed;

public interface Handler {
    void handle(Event event);

    Handler copy();

    void reset();
}
