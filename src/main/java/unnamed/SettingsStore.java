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
 * store "azll" (which 0) holds the settings, "zfzdr" (which 1) the script. The fields carry the
 * settings form's names: speed is the start key's code, delay the long-press time in ms, period
 * the pause between loops in ms, timeout the loop time in seconds or the loop count, autoLoop
 * blocks the keys while a script runs, autoStart runs the script (otherwise a long press records),
 * stopOnError ignores all intervals, logEnabled ignores the pauses between keys, mode the loop
 * mode (0 endless, 1 time, 2 count).
 */
public class SettingsStore {
    static Display display;

    /** '#' by default: it must parse as a number, since ScriptCanvas compares every key with it. */
    static String speed = "35";
    static String delay = "1000";
    static String period = "1000";
    static String timeout = "10";
    static boolean autoLoop = false;
    static boolean autoStart = false;
    static boolean stopOnError = false;
    static boolean logEnabled = false;
    static int mode = 0;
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
                    speed = in.readUTF();
                    delay = in.readUTF();
                    period = in.readUTF();
                    timeout = in.readUTF();
                    autoLoop = in.readBoolean();
                    autoStart = in.readBoolean();
                    stopOnError = in.readBoolean();
                    logEnabled = in.readBoolean();
                    mode = in.readInt();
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
                out.writeUTF(speed);
                out.writeUTF(delay);
                out.writeUTF(period);
                out.writeUTF(timeout);
                out.writeBoolean(autoLoop);
                out.writeBoolean(autoStart);
                out.writeBoolean(stopOnError);
                out.writeBoolean(logEnabled);
                out.writeInt(mode);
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
