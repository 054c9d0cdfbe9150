package main;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import unnamed.GameConfig;
import unnamed.Actor;
import unnamed.GameManager;
import unnamed.Input;
import unnamed.Resources;
import unnamed.ButtonWidget;
import unnamed.Listener;
import unnamed.BaseCanvas;
import unnamed.ColorUtil;
import unnamed.WidgetContainer;
import unnamed.ActionListener;
import unnamed.DataReader;
import unnamed.FormField;
import unnamed.BarChart;
import unnamed.Network;
import unnamed.Connection;

public final class GameScreen extends BaseCanvas implements Listener, ActionListener, Runnable
{
	public static int buttonMargin;
    public static int fontHeight;
	public static GameScreen instance;
	public Font font;
	
    public static byte        screenState;
    private long[]            timestamps    = new long[1];

    public static Connection  connection;

    public static String lastMessage;
    public static String passport;
    public static ImageBank imageBank = new ImageBank();

    public static String chargeUrl = new StringBuffer().append(baseUrl).append("clientCharge").toString();
    public static String balanceUrl = new StringBuffer().append(baseUrl).append("clientQueryBalance").toString();
    public static String serverListUrl = new StringBuffer().append(baseUrl).append("listServer").toString();
    
    public static String chargeProd;
    public static String chargeOrder;
    public static String appVersion;

    public static String channelId;
    public static String gameId;

    private static String lastQuery;
    private static String settingsKey;

    public byte[] dataBytes;
    
    private static boolean actionHeld;
    public static boolean         netConnected;

    public static String subGameId;
    public byte loginMode;
    public static int    clientLevel;
    public static Hashtable propertyTable;
    public static String channelName;

    private boolean     hasHeader = true;
    private static Popup         dialog; 
    
    /**
     * With no session, both requests are sent and loading is turned off. Otherwise the screen
     * switches to state 7, the network is closed, and the view is refreshed before the request is
     * sent again.
     */
    public final void enterGame() {
        if(Network.session == null) {
            connection.send(33554435, null);
            connection.send(637534208, "");
            setLoading(false);
        } else {
            screenState = 7;
            Network.close();
            setLoading(true);
            refreshView();
            connection.send(637534208, "");
        }
    }
    
    /**
     * Fills the "prichart" bar chart inside the "bar" widget from the chart resource. It returns
     * quietly when there is no root, no "bar" widget, or the child is missing or not a BarChart.
     */
    private void updatePriceChart() {
        if (getRoot() == null) return;
        WidgetContainer widget = getRoot().findWidget("bar");
        if(widget != null) {
            ColorUtil chartWidget = widget.getWidget("prichart");
            if(chartWidget == null || !(chartWidget instanceof BarChart)) {
                return ;
            }
            
            BarChart chart = (BarChart) chartWidget;
            InputStream is = Resources.toStream(Data.chartPath);            
            ColorUtil chartData = ColorUtil.loadChart(is, instance, instance);
            
            // The chart is capped at nine entries before the data is set, so a longer chart is cut
            // back to nine.
            if(chart.count() > 9) {
                chart.setCount(9);
            }
            
            chart.setData(chartData, 0);
        }

        return ;
    }

    /**
     * Builds the "more games" link for the current loginMode and channelId. Any loginMode other
     * than 0, 1 or 3 gives an empty string.
     */
    private String BuildResUrl() {
        StringBuffer url = new StringBuffer();
        
        switch(loginMode) {
        case 0:
            if("pp".equals(channelId)) {
                url.append("http://m.portal-a.example/openapi/i.php?ct=game&ac=jz&appid=YOUR_APP_ID");
            } else if("sy".equals(channelId)) {
                url.append("http://zq.portal-b.example/jzol/?p=slcy004");
            } else if("dj".equals(channelId)) {
                // The exact "dj" check must stay ahead of the startsWith("dj") branch, or plain
                // "dj" would get the promotion link.
                url.append("http://3g.portal-c.example/bbs/wml/fcs.jw?act=listall&forumId=3715");
            } else if(channelId.startsWith("dj")) {
            	url.append("http://zt.portal-c.example/a091111_netgame_forum_promotion/index.pih?fid=3715&cid=108"); 
            } else if("yw12".equals(channelId)) {
                url.append("http://game.portal-d.example/?from=7511");
            } else if("jyw".equals(channelId)) {
                url.append("http://portal-e.example/Url.Aspx?Id=418&Type=Go");
            } else if("uc".equals(channelId) || "uc1".equals(channelId) || "uc2".equals(channelId)) {
                url.append("http://g.portal-f.example");
            } else {
                url.append("http://games.example/more?");
                
                url.append("game=").append(gameId);
                url.append("&subgame=").append(subGameId);
                
                if (passport != null) {
                    url.append("&passport=").append(passport);
                }

                url.append("&chanId=").append(channelId);
            }
            break;            
        case 1:
            url.append("http://go.portal-g.example/gcomm1/portal/spchannel.do?url=http://gamepie.portal-g.example/wap/s.do?j=3channel");
            break;
        case 3:
            url.append("http://wapgame.portal-h.example");
            break;
        }
        
        return url.toString();
    }

    /**
     * Picks the team layout: team0 when not logged in, team1 when the manager reports a network
     * connection, and team2 otherwise.
     */
    public final void showTeamScreen() {
        if(!GameManager.get().isLoggedIn()) {
            loadFormResource("/xml/team0.xml");
        } else if(GameManager.get().netConnected) {
            loadFormResource("/xml/team1.xml");
        } else {
            loadFormResource("/xml/team2.xml");
        }    
    }
       
    /**
     * The settings are applied before they are saved, so the stored copy always matches what was
     * just put into effect.
     */
    private void handleResponse(byte[] content) {
        applySettings(content);
        ImageBank.save(content, settingsKey);
    }

    /**
     * Settings byte layout: 0 theme, 1 board type, 2 sound, 3 mode, 4..9 flags 0..5, 10 action
     * hold (only read in state 4), 11 log rows, 12 vibrate, 20 actor sound, 21 screen mode, 22
     * header, 23 net, 24..25 flags 6..7. For bytes 10, 20, 22 and 23, zero means "on".
     */
    private void applySettings(byte[] settings) {
        ColorUtil.themeIndex = settings[0];
        GameConfig.boardType = settings[1];
        // Changing the board type always resets its offset to 0.
        GameConfig.boardOffset = 0;
        
        GameManager.get().soundMode = settings[2];
        GameManager.get().vibrateMode = settings[12];

        for(int i = 0; i < 6; ++i) {
            Data.flags[i] = settings[i + 4];
        }
        
        Data.flags[6] = settings[24];
        Data.flags[7] = settings[25];
        
        // Only state 4 reacts to byte 10. There a zero shows the dialog and a non-zero dismisses
        // it.
        if(screenState == 4) {
            actionHeld = settings[10] == 0;
            if(dialog != null) {
                if(!actionHeld) {
                    dialog.dismiss();
                } else {                    
                    dialog.show(0, 1, true);
                }
            }
        }        
        
        // The mode is set before the log rows are sized, because mode 1 forces zero rows and
        // ignores byte 11.
        Data.setMode(settings[3]);
        if(Data.mode == 1) {
            setLogRows((byte) 0);
        } else {
            setLogRows(settings[11]);
        }
        
        Data.currentMode = Data.nextMode;
        Actor.soundEnabled = settings[20] == 0;
        GameManager.get().screenMode = settings[21];
        // Bytes 22 and 23 are read only when the array is longer than 22 bytes. Shorter arrays
        // leave hasHeader and netConnected unchanged.
        if(settings.length > 22) {
            hasHeader = settings[22] == 0;
            netConnected = settings[23] == 0;
        }
        
        // Resources are flushed last, after every setting is in place.
        Resources.flush();
    }

    /**
     * Stores the ten colours of theme slot 4 under "SetUi". The shifts pick the red, green and
     * blue bytes, and the byte casts drop the higher bits. For example, 0x12AB34 is stored as
     * 0x12, 0xAB, 0x34.
     */
    private static void sendUiSettings() {
        // Ten colours of the custom theme, three bytes (RGB) each
        byte[] uiData = new byte[30];
        int i;
        for(i = 0; i < 10; ++i) {
            uiData[i * 3] = (byte) (ColorUtil.colorTable[4][i] >> 16);
            uiData[i * 3 + 1] = (byte) (ColorUtil.colorTable[4][i] >> 8);
            uiData[i * 3 + 2] = (byte) (ColorUtil.colorTable[4][i]);
        }
        
        ImageBank.save(uiData, "SetUi");
    }


    /**
     * The given text replaces "$text" in the message template before the template is parsed.
     */
    public final void showMessage(String text) {
        InputStream data = Resources.toStream(Resources.replace(ImageBank.readText("/xml/message.xml"), "$text", text));
        
        showMessageFromHtml(data);
        setLoading(true);
    }
    
    /**
     * Syncs the switch fields named "4".."9" and "24".."25" with dataBytes. A stored 1 sets value
     * "1", and any other byte sets value "0". These are the same indices that applySettings reads
     * as flags.
     */
    private void refreshSwitches() {
        WidgetContainer osel = Data.widgets.getPanel("set");
        for(int i = 4; i < 10; ++i) { 
            ((FormField) osel.getWidget(Integer.toString(i))).setLabel(dataBytes[i] == 1 ? "\u5173" : "\u5f00");
            ((FormField) osel.getWidget(Integer.toString(i))).setValue(dataBytes[i] == 1 ? "1" : "0");
        }
        
        for(int i = 24; i < 26; ++i) {
            ((FormField) osel.getWidget(Integer.toString(i))).setLabel(dataBytes[i] == 1 ? "\u5173" : "\u5f00");
            ((FormField) osel.getWidget(Integer.toString(i))).setValue(dataBytes[i] == 1 ? "1" : "0");
        }
        
        setRoot(Data.widgets);
        Data.setLastScreen((int) Data.lastScreen);
        
        setLoading(true);      
        layoutItems();
    }

    /**
     * Lists bag and shop items that have a count above zero and a non-zero kind, then every item
     * table key. It lays them out nine per row and then fills the skill slot buttons from the
     * saved skillKeys.
     */
    private void buildSkillKeys() {
        // Entries are "source:id:name:icon" (0 = bag item, 1 = shop item) or item table keys
        Vector allItems = new Vector();
        int length = GameManager.inventory.items.length;
        for(int i = 0; i < length; ++i) {
            Input item = GameManager.inventory.items[i];
            if(item.count > 0 && item.kind != 0) {
                allItems.addElement(new StringBuffer().append("0:").append(item.id).append(":").append(item.name).append(":").append(item.icon).toString());
            }
        }
        if(GameManager.shopItems != null) {
            int shopLength = GameManager.shopItems.length;
            for(int i = 0; i < shopLength; ++i) {
                Input item = GameManager.shopItems[i];
                if(item.count > 0 && item.kind != 0) {
                    allItems.addElement(new StringBuffer().append("1:").append(item.id).append(":").append(item.name).append(":").append(item.icon).toString());
                }
            }
        }
        int tableLength = ImageBank.itemTable.length;
        for(int i = 0; i < tableLength; ++i) {
            allItems.addElement(ImageBank.itemTable[i][0]);
        }
        
        StringBuffer htmlBuf = new StringBuffer();
        String skillTemplate = "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
        // This rounds the row count up. For example, 10 entries give 2 rows, and the last 8 cells
        // are drawn as empty slots.
        int rowCount = allItems.size() % 9 == 0 ? allItems.size() / 9 : allItems.size() / 9 + 1;
        
        for(int row = 0; row < rowCount; ++row) {
            htmlBuf.append("<tr>");
            for(int col = 0; col < 9; ++col) {
                int index = row * 9 + col;
                String htmlCell = null;
                if(index < allItems.size()) {
                    String cellData = (String) allItems.elementAt(index);
                    String cellType = Resources.getColumn(cellData, 0);
                    String cellId = Resources.getColumn(cellData, 1);                    
                    if(cellType.equals("0")) {
                        Input item = GameManager.findItem(cellId);
                        htmlCell = Resources.replace(skillTemplate,  "$nm", cellData);
                        htmlCell = Resources.replace(htmlCell, "$pic", Integer.toString(item.icon));
                        htmlCell = Resources.replace(htmlCell, "$v1", item.name);
                        htmlCell = Resources.replace(htmlCell, "$v2", item.description);
                    } else if(cellType.equals("1")) {
                        Input item = GameManager.findShopItem(cellId);
                        htmlCell = Resources.replace(skillTemplate,  "$nm", cellData);                        
                        htmlCell = Resources.replace(htmlCell, "$pic", new StringBuffer().append("").append(item.icon).toString());
                        htmlCell = Resources.replace(htmlCell, "$v1", item.name);
                        htmlCell = Resources.replace(htmlCell, "$v2", item.description);
                    } else if(cellType.equals("2")) {
                        htmlCell = Resources.replace(skillTemplate, "$nm", cellData);                        
                        htmlCell = Resources.replace(htmlCell, "$pic", ImageBank.itemTable[Short.parseShort(cellId) - 50][1]);
                        htmlCell = Resources.replace(htmlCell, "$v1", ImageBank.itemTable[Short.parseShort(cellId) - 50][2]);
                        htmlCell = Resources.replace(htmlCell, "$v2", ImageBank.itemTable[Short.parseShort(cellId) - 50][3]);                        
                    }
                } else {
                    htmlCell = Resources.replace(skillTemplate, "$pic", Integer.toString(10000));
                    htmlCell = Resources.replace(htmlCell, "$v1", "");
                    htmlCell = Resources.replace(htmlCell, "$v2", "");
                }
                
                htmlBuf.append(htmlCell);
            }
            
            htmlBuf.append("</tr>");
        }
        
        String xml = ImageBank.readText(EnvFlags.touch ? "/xml/skillKey_touch.xml" : "/xml/skillKey.xml");
        xml = Resources.replace(xml, "$fun", htmlBuf.toString());
        showMessageFromHtml(Resources.toStream(xml));
        
        WidgetContainer skillContainer = findWidget("ssk");
        if(skillContainer != null) {
            for(int i = 0; i < GameManager.get().skillKeys.length; ++i) {
                int slotCount = GameManager.get().skillKeys[i].length;
                for(int j = 0; j < slotCount; ++j) {
                    // Buttons are named by their flat slot index plus "a". With 8 slots per row,
                    // row 1 slot 2 is "10a".
                    ButtonWidget button = (ButtonWidget) skillContainer.getWidget(new StringBuffer().append(j + i * slotCount).append("a").toString());
                    String saved = GameManager.get().skillKeys[i][j];
                    String slotType = Resources.getColumn(saved, 0);
                    String slotId = Resources.getColumn(saved, 1);
                    String checkIndex = Resources.getColumn(saved, 2);
                    String colorCol = Resources.getColumn(saved, 3);
                    // A slot of type "-1" is empty and keeps its default look. Missing buttons are
                    // skipped too.
                    if(button == null || slotType.equals("-1")) {
                        continue;
                    }
                    
                    button.setData(saved);
                    if(slotType.equals("0")) {
                        Input item = GameManager.findItem(slotId);
                        if(item != null) {
                            button.setValue(item.name);
                            button.setValue(item.icon);
                        }
                    } else if(slotType.equals("1")) {
                        short colorVal = Short.parseShort(colorCol);
                        button.setValue(checkIndex);
                        button.setValue(colorVal);
                    } else if(slotType.equals("2")) {
                        button.setValue(ImageBank.itemTable[Short.parseShort(slotId) - 50][2]);
                        button.setValue(Integer.parseInt(ImageBank.itemTable[Short.parseShort(slotId) - 50][1]));
                    }
                    
                }
            }
        }
        
    }

    
    /**
     * Builds the same nine-column grid as buildSkillKeys, but only from bag and shop items. Each
     * cell is named by its grid index, and its value is the entry string. Padding cells carry the
     * value "-1", which marks an empty slot.
     */
    private static String buildSkillGridHtml() {
        int index;
        Vector allItems = new Vector();
        int length = GameManager.inventory.items.length;
        for(int i = 0; i < length; ++i) {
            Input item = GameManager.inventory.items[i];
            if(item.count > 0 && item.kind != 0) {
                allItems.addElement(new StringBuffer().append("0:").append(item.id).append(":").append(item.name).append(":").append(item.icon).toString());
            }
        }
        if(GameManager.shopItems != null) {
            int shopLength = GameManager.shopItems.length;
            for(int i = 0; i < shopLength; ++i) {
                Input item = GameManager.shopItems[i];
                if(item.count > 0 && item.kind != 0) {
                    allItems.addElement(new StringBuffer().append("1:").append(item.id).append(":").append(item.name).append(":").append(item.icon).toString());
                }
            }
        }
        
        StringBuffer htmlBuf = new StringBuffer();
        String skillTemplate = "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>";
        
        // This rounds up. For example, 19 items give 3 rows, and 8 of the cells are padding.
        int rowCount = allItems.size() % 9 == 0 ? allItems.size() / 9 : allItems.size() / 9 + 1;
        
        for(int row = 0; row < rowCount; ++row) {
            htmlBuf.append("<tr>");
            for(int col = 0; col < 9; ++col) {
                index = row * 9 + col;
                String htmlCell = null;
                if(index < allItems.size()) {
                    String cellData = (String) allItems.elementAt(index);
                    String cellType = Resources.getColumn(cellData, 0);
                    String cellId = Resources.getColumn(cellData, 1);                    
                    if(cellType.equals("0")) {
                        Input item = GameManager.findItem(cellId);
                        htmlCell = Resources.replace(skillTemplate,  "$nm", new StringBuffer().append("").append(index).toString());
                        htmlCell = Resources.replace(htmlCell, "$pic", Integer.toString(item.icon));
                        htmlCell = Resources.replace(htmlCell, "$v", cellData);
                        htmlCell = Resources.replace(htmlCell, "$desc", item.description);
                    } else if(cellType.equals("1")) {
                        Input item = GameManager.findShopItem(cellId);
                        htmlCell = Resources.replace(skillTemplate,  "$nm", new StringBuffer().append("").append(index).toString());                        
                        htmlCell = Resources.replace(htmlCell, "$pic", new StringBuffer().append("").append(item.icon).toString());                        
                        htmlCell = Resources.replace(htmlCell, "$v", cellData);
                        htmlCell = Resources.replace(htmlCell, "$desc", item.description);                            
                    }
                } else {
                    htmlCell = Resources.replace(skillTemplate,  "$nm", new StringBuffer().append("").append(index).toString());
                    htmlCell = Resources.replace(htmlCell, "$pic", Integer.toString(10000));
                    htmlCell = Resources.replace(htmlCell, "$v", "-1");
                    htmlCell = Resources.replace(htmlCell, "$desc", "");
                }
                
                htmlBuf.append(htmlCell);
            }
            
            htmlBuf.append("</tr>");
        }
        
        return htmlBuf.toString();
    }
    
    /**
     * Splits the comma-separated layout into skillKeys row by row. With rows of length j, row i
     * takes items i*j .. i*j+j-1, so the buffer needs at least as many entries as there are slots.
     * It then saves the raw text under the role id and persists the settings. Any failure is only
     * printed.
     */
    private static void saveSkillLayout(StringBuffer buffer) {
        try {
            lastQuery = null;
            lastQuery = Long.toString(GameManager.get().roleId);
            
            String[] items = ImageBank.split(buffer.toString(), ',');
            int i;
            int j;
            
            for(i = 0; i < GameManager.get().skillKeys.length; ++i) {
                j = GameManager.get().skillKeys[i].length;
                int k = 0;
                while(k < j) {
                    GameManager.get().skillKeys[i][k] = items[k + i * j];
                    ++k;
                }
            }
            
            byte[] output = buffer.toString().getBytes("UTF-8");
            ImageBank.save(output, lastQuery);
            GameManager.get().saveSettings();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Works like saveSkillLayout, except the stored text is rebuilt by re-joining the split items.
     */
    private static void saveSkillLayoutJoined(StringBuffer buffer) {
        try {
            lastQuery = null;
            lastQuery = Long.toString(GameManager.get().roleId);
            String[] items = ImageBank.split(buffer.toString(), ',');
            int i;
            int j;
            
            for(i = 0; i < GameManager.get().skillKeys.length; ++i) {
                j = GameManager.get().skillKeys[i].length;
                int k = 0;
                while(k < j) {
                    GameManager.get().skillKeys[i][k] = items[k + i * j];
                    ++k;
                }
            }
            
            String joined = ImageBank.join(items, ',');
            byte[] output = joined.getBytes("UTF-8");
            ImageBank.save(output, lastQuery);
            GameManager.get().saveSettings();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Flattens skillKeys row by row into "a,b,c". The trailing comma is removed before the layout
     * is saved.
     */
    public final void saveSkillSlots() {
        StringBuffer buffer = new StringBuffer();
        int j;
        for(int i = 0; i < GameManager.get().skillKeys.length; ++i) {
            for(j = 0; j < GameManager.get().skillKeys[i].length; ++j) {
                buffer.append(GameManager.get().skillKeys[i][j]);
                buffer.append(",");
            }
        }
        
        buffer.deleteCharAt(buffer.length() - 1);
        saveSkillLayoutJoined(buffer);
    }
    
    /**
     * Paints extra text for skill ("sk"/"ask"), level row ("sr") and shop ("newshop") list items.
     */
    public final void paintSkillItem(DataReader item, Graphics g, int x, int y) {
        if("sk".equals(item.getType()) || "ask".equals(item.getType())) {
            ButtonWidget button = (ButtonWidget) item.getItem();
            if(button == null) {
                return;
            }
            if(!button.getName().equals("newsa")) {
                int color = ColorUtil.colorTable[ColorUtil.themeIndex][3];
                g.setColor(color);
                String data = button.getValue();
                // The value columns used are 0 current, 1 max, 7 bonus level and 9 type label. A
                // bonus of 0 is left out, so the text reads for example "type3/5+1" followed by
                // string 21 and the points.
                int current = Integer.parseInt(Resources.getColumn(data, 0));
                int maxLevel = Integer.parseInt(Resources.getColumn(data, 1));
                int level = Integer.parseInt(Resources.getColumn(data, 7));
                String type = Resources.getColumn(data, 9);
                ButtonWidget points = (ButtonWidget) item.getChild("skillPoints");        
                int pts = Integer.parseInt(points.getValue());
                String text = new StringBuffer().append(type).append(current).append("/").append(maxLevel).append(level == 0 ? "" : new StringBuffer().append("+").append(level).toString()).append(ImageBank.getString(21)).append(pts).toString();
                g.drawString(text, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
                // While key 15 is held, each paint runs processSkillPoint() on the owner.
                if(hasKey((byte) 15)) {
                    item.getOwner().run("processSkillPoint()");
                }
            }
        } else if("sr".equals(item.getType())) {
            if(LevelTable.levels == null || LevelTable.levels.length == 0) {
                return;
            }
            
            if(item.getItem() == null) {
                return;
            }
            
            String id = item.getItem().getName();
            // Only items whose name starts with "p" and whose value is a non-negative tier are
            // filled in. The tier indexes LevelTable.levels directly.
            if(id == null || !id.startsWith("p")) {
                return;
            }
            
            byte tier = Byte.parseByte(((ButtonWidget) item.getItem()).getValue());
            if(tier < 0) {
                return;
            }
            
            for(int i = 0; i < 3; ++i) {
                ((ButtonWidget) item.getChild(new StringBuffer().append("s").append(i).toString())).setValue(LevelTable.levels[tier][i]);
            }
            
            ((ButtonWidget) item.getChild("s3")).setValue(new StringBuffer().append(LevelTable.levels[tier][3]).append(LevelTable.levels[tier][5]).append(LevelTable.levels[tier][4]).toString());
        } else if("newshop".equals(item.getType())) {
            ButtonWidget button = (ButtonWidget) item.getItem();
            if(button == null) {
                return;
            }
            
            button.getName();
            // Only shop buttons whose name starts with "s" are painted. Their value holds a hex
            // colour in column 0 and a description in column 1, and an empty colour draws nothing.
            if(button.getName() != null && button.getName().substring(0, 1).equals("s")) {
                String data = button.getValue();
                String colorHex = Resources.getColumn(data, 0);
                if(!colorHex.equals("")) {
                    g.setColor(Integer.parseInt(colorHex, 16));
                    String desc = Resources.getColumn(data, 1);
                    String[] lines = ColorUtil.wrapText(desc, BaseCanvas.canvasWidth - x * 2, font);
                    for(int i = 0; i < lines.length; ++i) {
                        // Only two lines fit; the third is replaced by an ellipsis
                        if(i == 2) {
                            // The ellipsis sits on the second line's row, raised 2 pixels, so it
                            // is drawn over that line.
                            g.drawString("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026", x + 2, y + 2 + 2 * font.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
                            break;
                        } else {
                            g.drawString(lines[i], x + 2, y + 2 + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false until requiredDelay milliseconds have passed since startCooldown. After that
     * it returns true and clears the stamp, so later checks pass until the next startCooldown. For
     * example, a stamp at 1000 with a delay of 500 first passes at 1500.
     */
    private final boolean checkCooldown(int requiredDelay, byte slotIndex) {
        if(timestamps[0] + requiredDelay > ImageBank.now()) {
            return false;
        } else {
            timestamps[0] = 0L;
            return true;
        }
    }

    private final void startCooldown(byte slotIndex) {
        timestamps[0] = ImageBank.now();
    }
}
