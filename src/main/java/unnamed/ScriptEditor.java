package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits the key-macro script as text. Its OK keeps the text as SettingsStore.script, stores it in
 * RMS ("zfzdr") and returns to the settings form (SettingsForm.previousDisplayable).
 */
class ScriptEditor extends TextBox implements CommandListener {

    ScriptEditor() {
        super("脚本编辑", SettingsStore.script, Math.max(4096, SettingsStore.script.length()), TextField.ANY);
        addCommand(new Command("确定", Command.OK, 0));
        setCommandListener(this);
        SettingsStore.display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        SettingsStore.script = getString();
        new SettingsStore().save("zfzdr", 1);
        SettingsStore.display.setCurrent(SettingsForm.previousDisplayable);
    }
}
