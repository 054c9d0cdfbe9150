package main;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import unnamed.ButtonWidget;
import unnamed.BaseCanvas;
import unnamed.ActionListener;
import unnamed.Actor;
import unnamed.Camera;
import unnamed.ColorUtil;
import unnamed.Connection;
import unnamed.DataReader;
import unnamed.FormField;
import unnamed.GameConfig;
import unnamed.GameManager;
import unnamed.HttpRequest;
import unnamed.HudPanel;
import unnamed.Input;
import unnamed.Listener;
import unnamed.MapData;
import unnamed.Resources;
import unnamed.WidgetContainer;

public final class GameScreen extends BaseCanvas implements Listener, ActionListener, Runnable {
    public static int fontHeight;
    public static int buttonMargin;
    public static GameScreen instance;
    public static byte screenState;
    public Actor currentView = GameManager.getManager();
    public static Connection connection;
    public static String channelName2;
    public static String passport;
    public static String password;
    public static String gameFlavor;
    public static Vector entries = new Vector();
    public static String passportBaseUrl = "http://passport.portal.example";
    public static String passportUrl = passportBaseUrl + "/passport/";
    public static String registerUrl = passportUrl + "register";
    public static String passwordUrl = passportUrl + "password";
    public static String chargeUrl = passportUrl + "clientCharge";
    public static String serverListUrl = passportUrl + "listServer";
    public static String lastMessage;
    public static String channelName;
    public static final String clientTag;
    private HttpRequest httpRequest = null;
    public String userId = "YOUR_USER_ID";
    public String loginKey = "";
    public byte networkType = 0;
    public byte chatChannel;
    public String chatMessage;
    public int chatTarget;
    public byte mapId;
    public static String channelId;
    public static String gameId;
    public static byte loadFlag;
    private static String cmdKey;
    private static String enterKey;
    private static String netTipKey;
    public static byte roleSlot;
    public byte dataBytes[];
    public byte pageIndex = 0;
    private static boolean actionHeld;
    public static boolean netConnected;
    public static String subGameId;
    public byte loginMode;
    public static int clientLevel;
    public static boolean banned;
    public static boolean isTouchDown;
    public static Hashtable cache;
    public static int lineCount;
    private static boolean errorPending;
    public static boolean autoBindEnabled;
    public static String currentPage;
    public static boolean emulatorDetected;
    private byte direction = -1;
    private int flashX = 0;
    private int flashY = 0;
    public boolean hasPopup;
    public int autoSkillIndex;

    private void handleCommand(StringBuffer buffer) {
        String k_ = ButtonWidget.nextToken(buffer, ':');
        if (k_.equals("exit")) {
            byte byte_ = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
            if (byte_ == 0) {
                connection.post(0x1000001, null);
                resetState((byte) 0);
            } else if (byte_ == 1) {
                setForm(null);
                setSubState((byte) 1);
                connection.post(0x1000009, null);
            } else if (byte_ == 2) {
                setForm(null);
                setSubState((byte) 1);
            } else if (byte_ == 3) {
                GameManager.sendState = 3;
                setBusy(false);
                connection.post(0x6000019, null);
            }
        } else if (k_.equals("exit1")) {
            resetState((byte) 0);
        } else if (k_.equals("state")) {
            byte byte_ = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
            setScreenState(byte_);
        } else if (k_.equals("subs")) {
            byte byte1_ = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
            setSubState(byte1_);
        } else if (k_.equals("skill2")) {
            ButtonWidget button_ = (ButtonWidget) findComponent("sk").getFocusedItem();
            Input skill_ = GameManager.findSkill(Resources.substringFrom(button_.getValue(), 8));
            String temp_ = ImageBank.loadText("/xml/skillDetail.xml");
            temp_ = Resources.replaceTag(temp_, "$name", skill_.name);
            temp_ = Resources.replaceTag(temp_, "$lev", new StringBuffer().append(skill_.level).append("/").append(skill_.maxLevel).toString());
            temp_ = Resources.replaceTag(temp_, "$rl", new StringBuffer().append(skill_.roundLimit).append("").toString());
            temp_ = Resources.replaceTag(temp_, "$ty", ImageBank.loadTextList(ImageBank.typeNames)[skill_.typeIndex]);
            byte groupIndex = skill_.waitTime;
            temp_ = Resources.replaceTag(temp_, "$sg", groupIndex == 0 ? "无" : new StringBuffer().append(Integer.toString(groupIndex)).append("秒").toString());
            short targetCount_ = skill_.cdTime;
            temp_ = Resources.replaceTag(temp_, "$cd", targetCount_ == 0 ? "无" : new StringBuffer().append(Integer.toString(targetCount_)).append("秒").toString());
            int mp_ = skill_.mpCost();
            temp_ = Resources.replaceTag(temp_, "$mp", mp_ == 0 ? "无" : Integer.toString(mp_));
            temp_ = Resources.replaceTag(temp_, "$pic", new StringBuffer().append(skill_.picId).append("").toString());
            temp_ = Resources.replaceTag(temp_, "$de", skill_.desc);
            byte byte_ = skill_.reqLevel;
            String unlock_;
            if (skill_.prereqId.equals("-1")) {
                unlock_ = "无";
            } else {
                Input skill1_ = GameManager.findSkill(skill_.prereqId);
                unlock_ = new StringBuffer().append(skill1_.name).append(byte_).append("级").toString();
            }
            temp_ = Resources.replaceTag(temp_, "$ps", unlock_);
            loadForm(Resources.toStream(temp_));
        } else if (k_.equals("team")) {
            if (!GameManager.emulated) {
                showTeamScreen();
            } else if (!GameManager.getManager().grouped) {
                loadFormResource("/xml/group2.xml");
            } else {
                loadFormResource("/xml/group1.xml");
            }
        } else if (k_.equals("team1")) {
            String string_ = ButtonWidget.nextToken(buffer, ':');
            loadForm(Resources.toStream(GameManager.getManager().getTeamInfo(string_)));
        } else if (k_.equals("import")) {
            loadSkillLayout();
        } else if (k_.equals("export")) {
            saveSkillLayout(buffer);
        } else if (k_.equals("say")) {
            chatChannel = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
            if (chatChannel == 6) {
                if (Data.channelFlags[chatChannel] == 1) {
                    showMessage("该频道已关闭");
                    return;
                } else {
                    if (Data.bubbleValue <= 250) {
                        showMessage("您说话太快了，喝口茶歇会吧^_^");
                        return;
                    }
                }
            } else if (chatChannel != 5) {
                if (Data.channelFlags[chatChannel] == 1) {
                    showMessage("该频道已关闭");
                    return;
                } else {
                    if (Data.bubbleCount <= 30) {
                        showMessage("您说话太快了，喝口茶歇会吧^_^");
                        return;
                    }
                }
            }
            String talkTxt = ButtonWidget.nextToken(buffer, ':');
            String chanTar = ButtonWidget.nextToken(buffer, ':');
            String id_ = ButtonWidget.nextToken(buffer, ':');
            if (talkTxt != null && talkTxt.length() > 0) {
                chatMessage = talkTxt;
                if (talkTxt != null) {
                    chatTarget = Integer.parseInt(chanTar);
                }
                if (chatChannel != 0) {
                    connection.post(0x12000000, null);
                } else {
                    Data.addMessage(chatChannel, chatTarget, id_, talkTxt, true);
                    if (chatTarget == 0) {
                        chatMessage = new StringBuffer().append(id_).append(":").append(chatMessage).toString();
                    }
                    connection.post(0x12000001, null);
                }
                Data.bubbleCount = 0;
            }
        } else if (k_.equals("pop")) {
            String string_ = ButtonWidget.nextToken(buffer, ':');
            loadFormResource(string_);
            DataReader pLogin_;
            ColorUtil login_;
            if (!"/xml/reg.xml".equals(string_)) {
                if ("/xml/guestReg.xml".equals(string_) && (pLogin_ = findComponent("login")) != null) {
                    String temp_ = getPhone(7);
                    if ((login_ = pLogin_.getItem("name")) != null) {
                        ((FormField) login_).setText(temp_);
                        ((FormField) pLogin_.getItem("password")).setText(temp_);
                        ((FormField) pLogin_.getItem("password1")).setText(temp_);
                        ((FormField) pLogin_.getItem("ni")).setText(temp_.substring(temp_.length() - 6, temp_.length()));
                        pLogin_.setFocus(pLogin_.getItem("sub"));
                    }
                }
            } else {
                if ((pLogin_ = findComponent("login")) != null) {
                    String tph_ = getPhone(7);
                    if ((login_ = pLogin_.getItem("name")) != null) {
                        ((FormField) login_).setText(tph_);
                        ((FormField) pLogin_.getItem("password")).setText(tph_);
                        ((FormField) pLogin_.getItem("password1")).setText(tph_);
                        pLogin_.setFocus(pLogin_.getItem("sub"));
                    }
                }
            }
        } else if (k_.equals("register")) {
            passport = ButtonWidget.nextToken(buffer, ':');
            password = ButtonWidget.nextToken(buffer, ':');
            Request r_ = new Request((byte) 0x1c);
            r_.writeByte((byte) 0);
            if ("kznet".equals(channelId)) {
                r_.writeByte((byte) 0x18);
            } else {
                r_.writeByte((byte) 2);
            }
            Network.send(r_);
        } else if (k_.equals("modifypd")) {
            passport = ButtonWidget.nextToken(buffer, ':');
            password = ButtonWidget.nextToken(buffer, ':');
            gameFlavor = ButtonWidget.nextToken(buffer, ':');
            if ("kznet".equals(channelId)) {
                Network.send(new Request((byte) 26));
            } else {
                Network.send(new Request((byte) 5));
            }
        } else if (k_.equals("logon")) {
            errorPending = true;
            passport = ButtonWidget.nextToken(buffer, ':');
            password = ButtonWidget.nextToken(buffer, ':');
            autoBindEnabled = false;
            Request request_ = null;
            if (loginMode != 3) {
                checkDailyCall();
                if (networkType == 0) {
                    if (loginMode == 1) {
                        if (!banned) {
                            request_ = new Request((byte) 0x0A);
                        }
                    } else if (loginMode == 0 && Downloader.state == 0) {
                        new Downloader(true);
                    }
                }
            }
            if (request_ != null) {
                if ("kznet".equals(channelId)) {
                    request_.writeByte((byte) 22);
                } else {
                    request_.writeByte((byte) (byte) 1);
                }
                Network.send(request_);
            } else {
                if ("kznet".equals(channelId)) {
                    Network.send(new Request((byte) 22));
                } else {
                    Network.send(new Request((byte) (byte) 1));
                }
            }
        } else if ("get".equals(k_)) {
            passport = ButtonWidget.nextToken(buffer, ':');
            password = ButtonWidget.nextToken(buffer, ':');
            checkDailyCall();
            errorPending = false;
            if (networkType == 0 && loginMode == 0) {
                if (Downloader.state == 0) {
                    new Downloader(true);
                }
            }
        } else if (k_.equals("creatRole")) {
            loadFormResource("/xml/creatRole.xml");
        } else if (k_.equals("enter")) {
            String string_ = buffer.toString();
            GameManager.getManager().roleSlot = ImageBank.parseSlot(LevelTable.levelInfo[Integer.parseInt(string_)][6]);
            mapId = LevelTable.mapIds[Integer.parseInt(string_)];
            GameManager.getManager().setMode((byte) 0);
            GameManager.getManager().reload();
            MapData.clear();
            ImageBank.saveRecord(new byte[]{mapId}, enterKey);
            connection.post(0x1000003, null);
            connection.post(0x12000002, null);
            connection.post(0x3000004, null);
            connection.post(0x3000007, null);
            setScreenState((byte) 3);
        } else if (k_.equals("family")) {
            String string_ = ButtonWidget.nextToken(buffer, ':');
            loadFormResource(string_);
        } else if (k_.equals("priChat")) {
            String string_ = ButtonWidget.nextToken(buffer, ':');
            refreshSwitches();
            Data.chatForm.selectTab("1");
            ((FormField) Data.chatForm.getItem("othName")).setText(Camera.target.name);
            FormField edit_ = (FormField) Data.chatForm.getItem("talk1");
            ((ButtonWidget) Data.chatForm.getItem("send1")).setText(string_);
            if (edit_ != null) {
                Data.chatForm.setFocus(edit_);
                edit_.attach(Data.chatForm, true);
            }
        } else if (k_.equals("addbarChat")) {
            if (Data.barChatPending) {
                updatePriceChart();
                Data.barChatPending = false;
            }
        } else {
            if (k_.equals("barChat")) {
                String string_ = ButtonWidget.nextToken(buffer, ':');
                String string1 = ButtonWidget.nextToken(buffer, ':');
                String talkTxt2 = ButtonWidget.nextToken(buffer, ':');
                if (talkTxt2 != null && talkTxt2.length() > 0) {
                    chatMessage = talkTxt2;
                    if (string1 != null) {
                        chatTarget = Integer.parseInt(string1);
                    }
                    Data.addMessage((byte) 0, chatTarget, string_, talkTxt2, true);
                    connection.post(0x12000001, null);
                    updatePriceChart();
                }
            } else if (k_.equals("trade")) {
                showMessage("请求已发送，等待对方接受");
            } else if (k_.equals("chat")) {
                refreshSwitches();
            } else if (k_.equals("lookNpc")) {
                String string_ = ButtonWidget.nextToken(buffer, ':');
                int i_ = string_.indexOf(",");
                short x_ = Short.parseShort(string_.substring(0, i_));
                short y_ = Short.parseShort(string_.substring(i_ + 1, string_.length()));
                if (x_ == 0)
                    x_ += 1;
                if (y_ == 0)
                    y_ += 1;
                if (loadFlag == 0 && HudPanel.mode == 2) {
                    showMessage("此地图不支持寻径");
                } else {
                    direction = 0;
                    flashX = toScreenX(y_, x_);
                    flashY = toScreenY(y_, x_);
                    currentView.moveTo(x_, y_, false);
                    isTouchDown = true;
                }
            } else if (k_.equals("setting")) {
                for (int i_ = 0; i_ < 26; i_++) {
                    dataBytes[i_] = (byte) (Integer.parseInt(ButtonWidget.nextToken(buffer, ':')));
                }
                handleResponse(dataBytes);
                connection.post(0x12000002, null);
                connection.post(0x3000004, null);
                connection.post(0x3000007, null);
            } else if (k_.equals("worldmap")) {
                enterGame();
            } else if (k_.equals("cm")) {
                networkType = (byte) Integer.parseInt(ButtonWidget.nextToken(buffer, ':'));
                ImageBank.saveRecord(new byte[]{networkType}, cmdKey);
            } else if (k_.equals("back")) {
                if (connection != null)
                    connection.close();
                setScreenState((byte) 2);
            } else if (k_.equals("chaUI")) {
                ColorUtil.colorMode = (byte) Integer.parseInt(ButtonWidget.nextToken(buffer, ':'));
            } else if (k_.equals("help")) {
                String string_ = ImageBank.loadText("/xml/helpc.xml");
                string_ = Resources.replaceTag(string_, "$tl", ButtonWidget.nextToken(buffer, ':'));
                string_ = Resources.replaceTag(string_, "$con", ButtonWidget.nextToken(buffer, ':'));
                loadForm(Resources.toStream(string_));
            } else if (k_.equals("countdown")) {
                connection.post(0x1000031, null);
            } else if (k_.equals("popSet")) {
                String skillText_ = buildSkillGridHtml();
                String temp_ = ImageBank.loadText("/xml/setform.xml");
                temp_ = Resources.replaceTag(temp_, "$skill", skillText_);
                String pendingSkill_ = GameManager.getManager().skillGrid[0][4];
                String state_ = Resources.substringFrom(pendingSkill_, 0);
                if (state_.equals("0") || state_.equals("1")) {
                    temp_ = Resources.replaceTag(temp_, "$skname", Resources.substringFrom(pendingSkill_, 2));
                    temp_ = Resources.replaceTag(temp_, "$defsk", pendingSkill_);
                    temp_ = Resources.replaceTag(temp_, "$sktime", new StringBuffer().append("").append(GameManager.getManager().cooldownSec).toString());
                } else {
                    temp_ = Resources.replaceTag(temp_, "$skname", "选择技能");
                    temp_ = Resources.replaceTag(temp_, "$defsk", "-1");
                    temp_ = Resources.replaceTag(temp_, "$sktime", "0");
                }
                DataReader form_ = new DataReader(this, this);
                try {
                    form_.load(Resources.toStream(temp_), "form");
                } catch (Exception e_) {
                    System.out.println("loadsetForm error");
                }
                WidgetContainer c1_ = form_.getContainer("cc");
                WidgetContainer container_ = form_.getContainer("tban");
                dataBytes[1] = GameConfig.defaultSkillId;
                for (int i_ = 0; i_ < 26; i_++) {
                    if (i_ < 4) {
                        ColorUtil button_ = form_.getItem(new StringBuffer().append(i_).append("").toString());
                        if (button_ instanceof ButtonWidget) {
                            ((ButtonWidget) button_).setColor(ImageBank.colorTable[i_][dataBytes[i_]]);
                            ((ButtonWidget) button_).setLabel(new StringBuffer().append(dataBytes[i_]).append("").toString());
                        }
                    } else if (i_ >= 10 && i_ != 24 && i_ != 25) {
                        if (i_ < 12) {
                            ColorUtil button1_ = form_.getItem(new StringBuffer().append(i_).append("").toString());
                            if (button1_ instanceof ButtonWidget) {
                                ((ButtonWidget) button1_).setColor(i_ == 10 ? ImageBank.colorTable[4][(byte) (!actionHeld ? 1 : 0)] : ImageBank.colorTable[5][Data.chatFlag]);
                                ((ButtonWidget) button1_).setLabel(i_ == 10 ? new StringBuffer().append((byte) (!actionHeld ? 1 : 0)).append("").toString() : new StringBuffer().append(Data.chatFlag).append("").toString());
                            }
                        } else if (i_ < 13) {
                            ColorUtil button1_ = form_.getItem(new StringBuffer().append(i_).append("").toString());
                            if (button1_ instanceof ButtonWidget) {
                                ((ButtonWidget) button1_).setColor(ImageBank.colorTable[2][dataBytes[i_]]);
                                ((ButtonWidget) button1_).setLabel(new StringBuffer().append(dataBytes[i_]).append("").toString());
                            }
                        } else if (i_ < 20) {
                            ColorUtil button2_ = container_.getItem(new StringBuffer().append(i_).append("").toString());
                            if (button2_ instanceof ButtonWidget) {
                                ((ButtonWidget) button2_).setColor(ImageBank.colorTable[4][dataBytes[i_]]);
                                ((ButtonWidget) button2_).setLabel(new StringBuffer().append(dataBytes[i_]).append("").toString());
                            }
                        } else if (i_ == 20) {
                            ColorUtil button3_ = form_.getItem(new StringBuffer().append(i_).append("").toString());
                            if (button3_ instanceof ButtonWidget) {
                                ((ButtonWidget) button3_).setColor(ImageBank.colorTable[6][dataBytes[i_]]);
                                ((ButtonWidget) button3_).setLabel(new StringBuffer().append(dataBytes[i_]).append("").toString());
                            }
                        } else if (i_ == 22) {
                            ColorUtil button3_ = form_.getItem(new StringBuffer().append(i_).append("").toString());
                            if (button3_ instanceof ButtonWidget) {
                                ((ButtonWidget) button3_).setColor(ImageBank.colorTable[4][dataBytes[22]]);
                                ((ButtonWidget) button3_).setLabel(new StringBuffer().append(dataBytes[22]).append("").toString());
                            }
                        } else if (i_ == 23) {
                            ColorUtil button3_ = form_.getItem(new StringBuffer().append(i_).append("").toString());
                            if (button3_ instanceof ButtonWidget) {
                                ((ButtonWidget) button3_).setColor(ImageBank.colorTable[4][dataBytes[23]]);
                                ((ButtonWidget) button3_).setLabel(new StringBuffer().append(dataBytes[23]).append("").toString());
                            }
                        }
                    } else {
                        ColorUtil button_ = c1_.getItem(new StringBuffer().append(i_).append("").toString());
                        if (button_ instanceof ButtonWidget) {
                            ((ButtonWidget) button_).setColor(ImageBank.colorTable[4][dataBytes[i_]]);
                            ((ButtonWidget) button_).setLabel(new StringBuffer().append(dataBytes[i_]).append("").toString());
                        }
                    }
                } // for
                form_.setParent(null);
                setForm(form_);
                setBusy(true);
            } else if (k_.equals("chatset")) {
                for (int i_ = 4; i_ < 10; i_++) {
                    String string_ = ButtonWidget.nextToken(buffer, ':');
                    dataBytes[i_] = Byte.parseByte(string_);
                }
                dataBytes[24] = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
                dataBytes[25] = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
                handleResponse(dataBytes);
                connection.post(0x12000002, null);
            } else if (k_.equals("pri")) {
                String userId_ = ButtonWidget.nextToken(buffer, ':');
                String userId_1 = ButtonWidget.nextToken(buffer, ':');
                Data.chatForm.selectTab("1");
                ((FormField) Data.chatForm.getItem("othName")).setText(userId_1);
                FormField edit_ = (FormField) Data.chatForm.getItem("talk1");
                ((ButtonWidget) Data.chatForm.getItem("send1")).setText(userId_);
                if (edit_ != null) {
                    Data.chatForm.setFocus(edit_);
                    edit_.attach(Data.chatForm, true);
                }
            } else if (k_.equals("chach")) {
                String mode_ = ButtonWidget.nextToken(buffer, ':');
                int dd_ = Integer.parseInt(mode_);
                byte ee_ = (byte) dd_;
                Data.setMode((int) ee_);
            } else if (k_.equals("adduic")) {
                boolean valid = true;
                for (int i_ = 0; i_ < 10; i_++) {
                    if (i_ == 5) {
                        ColorUtil.colorValues[4][i_] = 0x0;
                    } else {
                        try {
                            ColorUtil.colorValues[4][i_] = Integer.parseInt(ButtonWidget.nextToken(buffer, ':'), 16) & 0xffffff;
                        } catch (Exception e_) {
                            valid = false;
                            System.out.println("iserroe");
                            break;
                        }
                    }
                }
                if (valid) {
                    ColorUtil.colorMode = 0x4;
                    sendUiSettings();
                }
            } else if (k_.equals("send")) {
                String mode_ = ButtonWidget.nextToken(buffer, ':');
                String name_ = ButtonWidget.nextToken(buffer, ':');
                String string_ = buffer.toString();
                Messenger.sendChat(Integer.parseInt(mode_), string_, name_);
            } else if (k_.equals("send1")) {
                Messenger.pendingChannel = Integer.parseInt(ButtonWidget.nextToken(buffer, ':'));
                Network.send(new Request((byte) 0x0B));
            } else if (k_.equals("send2")) {
                if (loginMode == 0) {
                    if (!banned) {
                        Request request_ = new Request((byte) 0x0A);
                        request_.writeByte((byte) 0x14);
                        Network.send(request_);
                    }
                    setBusy(false);
                    connection.post(0x100000F, null);
                } else {
                    loadFormResource("/xml/banHelp.xml");
                }
            } else if (k_.equals("send3")) {
                if (loginMode == 0) {
                    if (!banned) {
                        Request request_ = new Request((byte) 0x0A);
                        request_.writeByte((byte) 0x14);
                        Network.send(request_);
                    }
                }
            } else if (k_.equals("ini2")) {
                WidgetContainer form_;
                if ((form_ = instance.findComponent("DangLe")) != null) {
                    ((FormField) form_.getItem("UserId")).setText(passport.toString());
                }
            } else if (k_.equals("ini3")) {
                WidgetContainer form_;
                if ((form_ = instance.findComponent("wzf")) != null) {
                    ((FormField) form_.getItem("UserId")).setText(passport.toString());
                }
            } else if (k_.equals("imitateDown")) {
                new Downloader(false);
            } else if (k_.equals("sendC")) {
                String byte_ = ButtonWidget.nextToken(buffer, ':');
                GameManager.sendState = Byte.parseByte(byte_);
                connection.post(0x6000019, null);
            } else if (k_.equals("rbk")) {
                WidgetContainer ssk_ = findForm("ssk");
                if (ssk_ != null) {
                    for (int i_ = 0; i_ < 3; i_++) {
                        for (int j_ = 0; j_ < 9; j_++) {
                            if (!ImageBank.skillSlots[i_][j_].startsWith("-1")) {
                                ButtonWidget button1_ = (ButtonWidget) ssk_.getItem(new StringBuffer().append(i_ * 9 + j_).append("a").toString());
                                short id_ = Short.parseShort(Resources.substringFrom(ImageBank.skillSlots[i_][j_], 1));
                                button1_.setColor(Integer.parseInt(ImageBank.skillTable[id_ - 50][1]));
                                button1_.setHint(ImageBank.skillTable[id_ - 50][2]);
                                button1_.setLabel(ImageBank.skillTable[id_ - 50][0]);
                            }
                        }
                    }
                }
            } else if (k_.equals("clsnet")) {
                connection.close();
            } else if (k_.equals("upd")) {
                String url_ = ButtonWidget.nextToken(buffer, ':');
                startLoad(new StringBuffer().append("http://").append(url_).toString());
            } else if (k_.equals("del")) {
                ButtonWidget.nextToken(buffer, ':');
                ImageBank.removeRecord(LevelTable.levelInfo[Integer.parseInt(ButtonWidget.nextToken(buffer, ':'))][7]);
            } else if (k_.equals("chr")) {
                openChargeScreen();
            } else if (k_.equals("chr1")) {
                if (screenState != 0x4) {
                    Request r_;
                    if (banned) {
                        r_ = new Request((byte) 0x0C);
                    } else {
                        r_ = new Request((byte) 0x0A);
                        r_.writeByte((byte) 0x0C);
                    }
                    Network.send(r_);
                } else {
                    setBusy(false);
                    connection.post(0x100000F, null);
                }
            } else if (k_.equals("sms")) {
                String mode_ = ButtonWidget.nextToken(buffer, ':');
                channelName2 = ButtonWidget.nextToken(buffer, ':');
                Messenger.sendChat(Integer.parseInt(mode_), channelName2, Messenger.chatUser);
            } else if (k_.equals("lchr")) {
                Request request_ = new Request((byte) 0x04);
                request_.writeBuffer(buffer);
                Network.send(request_);
            } else if (k_.equals("lo2")) {
                openBindPage();
            } else if (k_.equals("lo3")) {
                errorPending = true;
                passport = ButtonWidget.nextToken(buffer, ':');
                password = ButtonWidget.nextToken(buffer, ':');
                if ("kznet".equals(channelId)) {
                    Network.send(new Request((byte) 27));
                } else {
                    Request request_ = new Request((byte) (byte) 1);
                    Network.send(request_);
                }
                if (networkType == 0 && loginMode == 0 && Downloader.state == 0) {
                    new Downloader(true);
                }
            } else if (k_.equals("bdste")) {
                DataReader form_ = instance.findForm("bd");
                if (form_ != null) {
                    form_.addContainer(form_.getContainer("bdste"));
                }
                WidgetContainer pLogin_ = instance.findForm("bdste");
                if (pLogin_ != null) {
                    FormField userName_ = (FormField) pLogin_.getItem("n");
                    userName_.setText(passport);
                }
            } else if (k_.equals("lo4")) {
                String user_ = ButtonWidget.nextToken(buffer, ':');
                Request request1_ = new Request((byte) 0x15);
                String url_ = new StringBuffer().append(passportBaseUrl).append("/passport/getBindStatus?user=")
                        .append(user_).append("&game=").append(gameId)
                        .append("&o_type=stream_s&detail=1").toString();
                request1_.writeString(url_);
                Network.send(request1_);
            } else if (k_.equals("vsm")) {
                try {
                    midlet.platformRequest(new StringBuffer().append("http://").append(ButtonWidget.nextToken(buffer, ':')).toString());
                } catch (ConnectionNotFoundException e_) {
                    setBusy(true);
                    System.out.println("访问网站出错！");
                    e_.printStackTrace();
                }
                setBusy(true);
            } else if (k_.equals("htp")) {
                setBusy(false);
                httpRequest = null;
                httpRequest = new HttpRequest(new StringBuffer().append("http://").append(buffer.toString()).toString(), null, networkType);
                httpRequest.start();
            } else if (k_.equals("compa")) {
                String url_ = new StringBuffer().append("http://").append(ButtonWidget.nextToken(buffer, ':')).toString();
                String id_ = ButtonWidget.nextToken(buffer, ':');
                Request request_ = null;
                if ("".equals(id_)) {
                    request_ = new Request(Byte.parseByte("4"));
                } else {
                    request_ = new Request(Byte.parseByte(id_));
                }
                request_.writeString(url_);
                Network.send(request_);
            } else if ("idk".equals(k_)) {
                parseLoginResponse(ButtonWidget.nextToken(buffer, ':'));
            } else if ("ldc".equals(k_)) {
                Request request_ = new Request((byte) 7);
                String url_ = new StringBuffer().append(passportUrl).append("passport/ui?ui=charge.xml&passport=")
                        .append(passport).append("&game=").append(gameId)
                        .append("&subgame=").append(subGameId).append("&chanId=")
                        .append(channelId).append("&userId=").append(userId)
                        .append("&key=").append(loginKey).toString();
                request_.writeString(url_);
                Network.send(request_);
            } else if ("yecx".equals(k_)) {
                pageIndex = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
                Network.send(new Request((byte) 0x06));
            } else if ("query".equals(k_)) {
                Request request_ = new Request((byte) 0x08);
                request_.writeFields(ButtonWidget.nextToken(buffer, ':'), ButtonWidget.nextToken(buffer, ':'),
                        ButtonWidget.nextToken(buffer, ':'));
                Network.send(request_);
            } else if ("bcds".equals(k_)) {
                loadFormResource("/xml/dianMenu.xml");
            } else if ("world".equals(k_)) {
                byte status_ = Byte.parseByte(ButtonWidget.nextToken(buffer, ':'));
                if (status_ == 0) {
                    unnamed.Network.resetWorld();
                } else if (status_ == 1) {
                    connection.post(0x2000005, unnamed.Network.worldStatus());
                    setBusy(false);
                } else if (status_ == 2) {
                    connection.post(0x2000008, null);
                    setBusy(false);
                } else if (status_ == 3) {
                    unnamed.Network.startWorld();
                }
            } else if ("tuijian".equals(k_)) {
                Request request_ = new Request((byte) 0x09);
                request_.writeTail(ButtonWidget.nextToken(buffer, ':'));
                Network.send(request_);

            } else if ("popAutoSk".equals(k_)) {
                String skillText_ = buildSkillGridHtml();
                String temp_ = ImageBank.loadText("/xml/autoskill.xml");
                temp_ = Resources.replaceTag(temp_, "$skill", skillText_);
                String pendingSkill_ = GameManager.getManager().skillGrid[0][4];
                String state_ = Resources.substringFrom(pendingSkill_, 0);
                if (state_.equals("0") || state_.equals("1")) {
                    temp_ = Resources.replaceTag(temp_, "$skname", Resources.substringFrom(pendingSkill_, 2));
                    temp_ = Resources.replaceTag(temp_, "$defsk", pendingSkill_);
                    temp_ = Resources.replaceTag(temp_, "$sktime", new StringBuffer().append("").append(GameManager.getManager().cooldownSec).toString());
                } else {
                    temp_ = Resources.replaceTag(temp_, "$skname", "选择技能");
                    temp_ = Resources.replaceTag(temp_, "$defsk", "-1");
                    temp_ = Resources.replaceTag(temp_, "$sktime", "0");
                }
                DataReader form_ = new DataReader(this, this);
                try {
                    form_.load(Resources.toStream(temp_), "form");
                } catch (Exception e_) {
                    System.out.println("loadsetForm error");
                }
                form_.setParent(null);
                if (currentForm() != null) {
                    currentForm().setParent(form_);
                } else {
                    setForm(form_);
                }
                setBusy(true);
            } else if ("saveAutoSk".equals(k_)) {
                dataBytes[21] = Byte.parseByte(buffer.toString());
                handleResponse(dataBytes);
            } else if ("autoskill".equals(k_)) {
                String autoSkill_ = buffer.toString();
                if (!autoSkill_.equals("")) {
                    GameManager.getManager().autoIndex = 0;
                    GameManager.getManager().setSkill((byte) 0, (byte) 4, autoSkill_);
                } else {
                    GameManager.getManager().setSkill((byte) 0, (byte) 4, ImageBank.skillSlots[0][4]);
                    GameManager.getManager().cooldownSec = 0;
                }
            } else if ("flow".equals(k_)) {
                int p_ = lineCount >> 10;
                showMessage(new StringBuffer().append("您此次游戏已使用流量").append(p_).append("k").toString());
            } else if ("nettip".equals(k_)) {
                ImageBank.saveRecord(new byte[]{1}, netTipKey);
                Request.busy = false;
            } else if ("zw".equals(k_)) {
                String name = ButtonWidget.nextToken(buffer, ':');
                if (networkType == 0 && !banned) {
                    Request request_ = new Request((byte) 0x0A);
                    if ("1".equals(name)) {
                        request_.writeByte((byte) 20);
                    }
                    Network.send(request_);
                }

            }
        }
    }

}
