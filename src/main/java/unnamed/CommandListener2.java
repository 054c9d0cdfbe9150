package unnamed;

/**
 * Receives the commands of form elements ("act:..." strings built by UiElement.execute).
 */
public interface CommandListener2 {
    void onCommand(Drawing element, String command);
}
