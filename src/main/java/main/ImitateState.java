package main;

/**
 * State of the imitated download report ("g:imitateDown", StartupTask(false)): 1 once it has
 * succeeded. It is kept in RMS "ImitateDownState" and read back when the game starts.
 */
public final class ImitateState {
    public static byte downState;
}
