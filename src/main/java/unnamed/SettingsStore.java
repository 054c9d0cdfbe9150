package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The key-macro tool's settings and script (the settings ScriptCanvas reads), kept in RMS: record
 * store "azll" (which 0) holds the settings, "zfzdr" (which 1) the script. startKey is the start
 * key's code, longPressTime the long-press time in ms, loopPause the pause between loops in ms,
 * loopLimit the loop time in seconds or the loop count, blockKeys blocks the keys while a script
 * runs, runScript runs the script (otherwise a long press records), ignoreIntervals ignores all
 * intervals, ignoreKeyPauses ignores the pauses between keys, loopMode the loop mode (0 endless,
 * 1 time, 2 count).
 */
public class SettingsStore {
    static Display display;

    /** '#' by default: it must parse as a number, since ScriptCanvas compares every key with it. */
    static String startKey = "35";
    static String longPressTime = "1000";
    static String loopPause = "1000";
    static String loopLimit = "10";
    static boolean blockKeys = false;
    static boolean runScript = false;
    static boolean ignoreIntervals = false;
    static boolean ignoreKeyPauses = false;
    static int loopMode = 0;
    /** The recorded script: "ms," pauses, "key@ms|" key holds, "0" at the end. */
    static String script = "";

    public SettingsStore() {
    }

    public SettingsStore(MIDlet midlet, Display display) {
        SettingsStore.display = display;
    }

    /**
     * The settings form's title (true) or the usage text appended under its fields (false).
     */
    public String getPart(boolean title) {
        return title ? "脚本设置" : "短按设置键打开本设置，长按设置键开始或停止运行/录制。";
    }

    public void load(String record, int which) {
        try {
            RecordStore rs = RecordStore.openRecordStore(record, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                if (which == 0) {
                    startKey = in.readUTF();
                    longPressTime = in.readUTF();
                    loopPause = in.readUTF();
                    loopLimit = in.readUTF();
                    blockKeys = in.readBoolean();
                    runScript = in.readBoolean();
                    ignoreIntervals = in.readBoolean();
                    ignoreKeyPauses = in.readBoolean();
                    loopMode = in.readInt();
                } else {
                    script = in.readUTF();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save(String record, int which) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (which == 0) {
                out.writeUTF(startKey);
                out.writeUTF(longPressTime);
                out.writeUTF(loopPause);
                out.writeUTF(loopLimit);
                out.writeBoolean(blockKeys);
                out.writeBoolean(runScript);
                out.writeBoolean(ignoreIntervals);
                out.writeBoolean(ignoreKeyPauses);
                out.writeInt(loopMode);
            } else {
                out.writeUTF(script);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(record, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
