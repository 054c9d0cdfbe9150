/*
 * Form for the SettingsStore static fields: the constructor copies their current values into text
 * fields and choice groups, titles the form with getPart(true), appends getPart(false) last and
 * shows itself. Any command copies every field back into SettingsStore; the OK command also
 * returns to Navigator.returnScreen and saves record "azll" 0. The two button items open the
 * script editor or a key-test canvas after remembering the current screen in previousDisplayable.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {

    /**
     * NUMERIC fields accept only digits, up to 5 characters here and 10 in the loop fields
     * below.
     */
    private TextField startKeyField = new TextField("设置键", SettingsStore.startKey, 5, TextField.NUMERIC);
    private TextField longPressField = new TextField("运行/录制(长按设置键时间)", SettingsStore.longPressTime, 5, TextField.NUMERIC);
    private TextField loopIntervalField = new TextField("", SettingsStore.loopPause, 10, TextField.NUMERIC);

    private TextField loopCountField = new TextField("", SettingsStore.loopLimit, 10, TextField.NUMERIC);

    /**
     * The four checkbox indices must stay in the same order as the
     * isSelected reads in commandAction.
     */
    private ChoiceGroup advancedChoices = new ChoiceGroup("高级设置", Choice.MULTIPLE, 
            new String[]{
            	"运行屏蔽按键", "运行(不选中为录制)",
                "忽略所有间隔", "忽略按键间隔"                
            }, null);

    private ChoiceGroup loopModeChoices = new ChoiceGroup("其他设置", Choice.EXCLUSIVE);
    
    private StringItem scriptEditItem = new StringItem(null, "脚本编辑", StringItem.BUTTON);
    private StringItem keyTestItem = new StringItem(null, "键值测试", StringItem.BUTTON);
       
    private final Command okCommand = new Command("确定", Command.SCREEN, 0);

    /**
     * Static and package-visible; set to the displayed screen just before a button opens another
     * screen.
     */
    static Displayable previousDisplayable;

    public SettingsForm() {
        // getPart(true) is the title, since Form's only one-argument constructor takes a String.
        super(new SettingsStore().getPart(true));

        loopModeChoices.append("无限循环", null);
        loopModeChoices.append("时间循环", null);
        loopModeChoices.append("次数循环", null);

        append(startKeyField);
        append(longPressField);
        append("脚本循环间隔(ms)");
        append(loopIntervalField);
        append(advancedChoices);
        // The four indices follow the label order: block keys while running, run (unchecked means
        // record), ignore all intervals, ignore key intervals.
        advancedChoices.setSelectedIndex(0, SettingsStore.blockKeys);
        advancedChoices.setSelectedIndex(1, SettingsStore.runScript);
      	advancedChoices.setSelectedIndex(2, SettingsStore.ignoreIntervals);
      	advancedChoices.setSelectedIndex(3, SettingsStore.ignoreKeyPauses);  
        append(scriptEditItem);
        append(keyTestItem);
        append(loopModeChoices);
        // loopMode must lie in 0..2, the three entries appended above; any other value throws
        // IndexOutOfBoundsException.
        loopModeChoices.setSelectedIndex(SettingsStore.loopMode, true);
        append(loopCountField);
        append(new SettingsStore().getPart(false));

        // Sets the count field's label for the stored mode; itemStateChanged repeats this whenever
        // the user changes the mode.
        updateLoopLabel(SettingsStore.loopMode);

        addCommand(okCommand);
        scriptEditItem.setDefaultCommand(new Command("脚本编辑", Command.OK, 0));
        keyTestItem.setDefaultCommand(new Command("键值测试", Command.OK, 0));
        setCommandListener(this);
        scriptEditItem.setItemCommandListener(this);
        keyTestItem.setItemCommandListener(this);
        setItemStateListener(this);
        
        SettingsStore.display.setCurrent(this);
    }

    /**
     * All values are copied back before the command is checked, so any command on the form updates
     * SettingsStore, and an empty field is stored as an empty string. Only okCommand leaves the
     * form, clears returnScreen and saves record "azll" 0; record "zfzdr" 1 is not saved here.
     */
    public void commandAction(Command command, Displayable displayable) {
     	SettingsStore.startKey = startKeyField.getString();
       	SettingsStore.longPressTime = longPressField.getString();
        SettingsStore.loopPause = loopIntervalField.getString();
     	SettingsStore.blockKeys = advancedChoices.isSelected(0);
        SettingsStore.runScript = advancedChoices.isSelected(1);
        SettingsStore.ignoreIntervals = advancedChoices.isSelected(2);  
        SettingsStore.ignoreKeyPauses = advancedChoices.isSelected(3);
        SettingsStore.loopLimit = loopCountField.getString();
        SettingsStore.loopMode = loopModeChoices.getSelectedIndex();
       	if (command == okCommand) {
            SettingsStore.display.setCurrent(Navigator.returnScreen);
            Navigator.returnScreen = null;
            new SettingsStore().save("azll", 0);
        }
    }

    /**
     * Both buttons save the displayed screen in previousDisplayable first; script editing only
     * constructs ScriptEditor, while key testing shows a LongPressCanvas directly.
     */
    public void commandAction(Command command, Item item)
    {
    	if (item == scriptEditItem) {
      		previousDisplayable = SettingsStore.display.getCurrent();
            new ScriptEditor();
      	} else if (item == keyTestItem) {
      		previousDisplayable = SettingsStore.display.getCurrent();
            SettingsStore.display.setCurrent(new LongPressCanvas());
      	}
    }
      
    public void itemStateChanged(Item item) {
        if (item == loopModeChoices) {
      		updateLoopLabel(loopModeChoices.getSelectedIndex());
        }
    }

    /**
     * Labels: 0 is an infinite loop (leave the field empty), 1 a loop time in seconds, 2 a loop
     * count; any other index leaves the label unchanged.
     */
    private void updateLoopLabel(int selectedIndex) {
        switch (selectedIndex) {
            case 0:
                loopCountField.setLabel("无限循环（不填）");
                break;
            case 1:
                loopCountField.setLabel("循环时间（秒）");
                break;
            case 2:
                loopCountField.setLabel("循环次数");
                break;
        }
    }
}
