package unnamed;

/**
 * Flags for the hero's status display. MapActor.setState raises refresh when the view actor
 * comes back from death, so the status display is redrawn from the new values.
 */
public final class StatusFlags {
    public static boolean refresh;
}
