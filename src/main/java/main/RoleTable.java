package main;

/**
 * The client version shown on the main menu, and the role list of the account that the server
 * sends after login: the role-select and create-role forms read their rows from here.
 */
public final class RoleTable {
    /** Shown as "版本:" + versionName + versionCode; versionCode is the MIDlet-Version of the JAD. */
    public static String versionName = "";
    public static String versionCode = "1.0.0";
    /**
     * One row per role: [6] its hot-key slot string (ImageBank.parseSlot), [7] the name of its
     * record store (deleted with the role); the other columns are shown by the role list form.
     */
    public static String[][] roles;
    /** The map id of each role, in roles order; "g:enter" stores it for the next start. */
    public static byte[] mapIds;
    /** Rows of the "sr" list items, by role class: [0..2] the s0..s2 values, [3], [5], [4] joined as s3. */
    public static String[][] roleClasses;
}
