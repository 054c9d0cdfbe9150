package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows the script just recorded. Its OK stores the script in RMS ("zfzdr") and returns to the
 * screen ScriptCanvas kept in savedDisplay.
 */
class LogScreen extends Form implements CommandListener {

    LogScreen() {
        super("脚本录制");
        append(SettingsStore.script);
        addCommand(new Command("确定", Command.OK, 0));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        new SettingsStore().save("zfzdr", 1);
        SettingsStore.display.setCurrent(ScriptCanvas.savedDisplay);
    }
}
