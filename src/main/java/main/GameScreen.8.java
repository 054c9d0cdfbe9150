package main;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Level;
import unnamed.Actor;
import unnamed.GameManager;
import unnamed.Camera;
import unnamed.Metrics;
import unnamed.Resources;
import unnamed.Listener;
import unnamed.BaseCanvas;
import unnamed.ColorUtil;
import unnamed.ActionListener;
import unnamed.DataReader;
import unnamed.FormField;
import unnamed.HudPanel;
import unnamed.Connection;

public final class GameScreen extends BaseCanvas implements Listener, ActionListener, Runnable  {
        public static int status;
        public String userId="b10451295";
     	public String loginKey = "";
		public byte networkType= 0; 
		public static String channelId = null;
    	public static Connection connection;
        public static String passport;
        public static String password;
        private int hours=0, minutes=0;
        public static Vector infoMessages;
        private static Vector debugLog;
        public static GameScreen instance;
	    public static String channelName2;
        public static byte screenState;		
        public boolean hasPopup;
		public String[] menuEntries;
        public int popupTimer;
        public int autoSkillIndex;
        private static int loadProgress2;
        public int hitY;
        public int hitW;
        public int hitH;
        public int blinkTick;
        public static int fontHeight;
        private HudPanel gameView;
        public byte dataFlag;
	    public static Hashtable cache; 
	    public static DataReader gameScreen;
      public static boolean banned=false;
      private static String[] credentials;
        public static ImageBank helper = new ImageBank();

        private long lastTickTime;
        private byte[] keyOrder = new byte[] {
                6, 0, 1, 3, 2, 4, 7, 5
        };
        

        private int curY;

	    public static boolean autoBindEnabled;
	    public static byte hitSize;
	    private Image logoImage;
	    private static boolean connectedFlag;
	    private int dialogGapB, dialogSpan, dialogBottom;
	    private int clipY;
	    private static Popup dialog;
        public static int frameCounter;
        private byte animPhase;
	public static long lastCallTime;
	
	public static String buildTag;
	public static String currentPage;
    private int curX;
    private int dialogInset;
    private int clipX;
	private int clipWidth;


	private int clipHeight;
	public byte loginMode;
	public final void resetState(byte type)
    {
        if (GameManager.getInstance().busy)
        {
            GameManager.getInstance().busy = false;
        }
        // Shared game state is cleared before the switch, so both reset types start from empty
        // lists and no selected target.
        Camera.entries.removeAllElements();
        GameManager.getInstance().selectedTarget=null;
        dataFlag = 0;
        Data.clear();
        GameManager.getInstance().setMode((byte) 0);
        if(dialog!=null)dialog.close();
        Actor.activeCount = 0;
        infoMessages.removeAllElements();
        debugLog.removeAllElements();
        GameManager.getInstance().pendingAction = null;
        switch (type)
        {
            // Type 0 closes the connection and returns to the login page; type 1 only resets the
            // camera and enters state 100.
            case 0:
            	if(connection!=null)connection.close();
                Camera.reset();
                ((BaseCanvas)this).setPage((DataReader) null);
                loadProgress2 = 0;
                setScreenState((byte) 2);
                exitToMenu();
                return;
            case 1:
            	Camera.reset();
                setScreenState((byte) 100);
                return;
        }
    }
	

	private void exitToMenu()
	{
        autoBindEnabled = false;
    	String strPage;
    	if(loginMode==3)
    	{
    		strPage = "logon_dx";
    	}
    	else if(loginMode==0)
    	{
            if ("pp".equals(channelId))
                strPage = "logon_pp";
            else if("zdfc".equals(channelId)) {
            	strPage = "logon_y6";
            }
            else
            {
                strPage = "logon_fw";
           }
    	}
    	else
    	{
    		strPage = "logon_zw";
    	}
    	// For every mode except 3, the template is loaded as text so that placeholders can be
    	// substituted before parsing.
    	if(loginMode!=3)
    	{
    		 strPage= ImageBank.loadText("/xml/"+strPage+".xml");
             strPage= Resources.replace(strPage,"$net",networkType==0?"CMWAP":"CMNET");
    	     if(connectedFlag)
             {
                 if ("kznet".equals(channelId))
                 {
                     strPage = Resources.replace(strPage,"$oc","check()");
                     strPage = Resources.replace(strPage,"$old",credentials[1]);
                 }
                 else {
                     strPage = Resources.replace(strPage,"$act","n:"+credentials[0]);
                     strPage = Resources.replace(strPage,"$oc","check1()");
                     strPage = Resources.replace(strPage,"$old",credentials[1]);
                 }
             }
             else
             {
                 strPage = Resources.replace(strPage,"$oc","check()");
                 strPage = Resources.replace(strPage,"$old","无");
             }
             showPage(Resources.parseXml(strPage));
    	}
    	else
    	{
    		loadFormResource("/xml/"+strPage+".xml");
    	}
	    // A saved passport is filled in, with the password shown masked while its real value is
	    // stored separately.
	    if( passport != null ) {
	    	
		    ((FormField)getPage("logon").getItem("name")).setText(passport);  
		    ((FormField)getPage("logon").getItem("password")).setText(FormField.mask(password));     
		    ((FormField)getPage("logon").getItem("password")).setValue(password); 
	    }
        ((BaseCanvas)this).setFormVisible(true);
	}




	private void drawMenuButtons(Graphics graphics) { 
		int[] logos=new int[]{3156250, 3811610, 4204826, 4860186, 5253402, 5908762, 6301978, 6957338, 7361588, 8016948, 8419146,
				9074506, 9467722, 10123082, 657769, 11184489, 11564874, 12220234, 12626281, 13281641};
		
		String[] sqs={"隋兵动地来，君王尚晏安。","须知天下窄，不及井中宽。","楼外烽交白，溪边血染丹。","无情是残月，依旧凭栏干。"};
		// Intro sequence: phase 0 scrolls diagonally, phase 1 settles each axis on its target,
		// phase 2 counts down once through the colour table, and phase 3 opens the curtain bands
		// until they leave the screen.
		switch (animPhase) {
		case 0:
			if(curX<clipX&&curY<clipY)
			{
				curX+=GameManager.getInstance().scrollStep[0];
				curY+=GameManager.getInstance().scrollStep[1];
				
			}
			else
			{
				// The target is centred on the focus point and raised by the row offset of the
				// current map level and floor.
				clipX=GameManager.getInstance().focusX-(HudPanel.viewWidth>>1);
				clipY=GameManager.getInstance().focusY-(HudPanel.viewHeight>>1)-HudPanel.rowHeight*HudPanel.rowOffset(GameManager.getInstance().mapLevel, GameManager.getInstance().mapFloor);
				animPhase=1;
			}
			break;
		case 1:
			
			if(curX<clipX	)
			{
				curX+=GameManager.getInstance().scrollStep[0];
			}
			else
			{
				curX=clipX;
			}
			if(curY<clipY)
			{
				curY+=GameManager.getInstance().scrollStep[1];
			}
			else
			{
				curY=clipY;
			}
			if(curX==clipX&&curY==clipY)
			{
				animPhase=2;
				// Phase 2 lasts one frame per entry in the colour table, which is 20 frames.
				clipWidth=logos.length;
			}
			break;
		case 2:
			
			clipWidth--;
			if(clipWidth==0)animPhase=3;
			break;
		case 3:
			dialogSpan+=4;
			dialogGapB--;
			break;
		}  
		gameView.paint(graphics);

		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		Data.drawMessages(graphics, Data.logRows);
			GameManager.getInstance().paint(graphics);
		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		drawGradient(graphics, 0, dialogGapB);
		drawGradient(graphics, dialogSpan, dialogBottom);

	    HudPanel.setOrigin(curX,curY);
		

		if(animPhase!=2)
		{
			// clipWidth walks through the colour table, and each full cycle reveals one more verse
			// line through clipHeight.
			clipWidth++;
			if(clipWidth>=logos.length)
			{
				clipWidth=0;
				clipHeight++;
			}
		}
		if(animPhase!=3)
		{
			int temp=sqs.length;
			// Lines appear one by one; the newest one cycles through the fade colours
			for(int w=0;w<(clipHeight>temp?temp:clipHeight);w++){
				if(animPhase!=2)
				{
					if(clipHeight<=temp)
					{
						if((w+1)==clipHeight)
						{
							graphics.setColor(logos[clipWidth]);
						}else
						{
							graphics.setColor(0xc7a969);
						}
					}
					else
					{
						graphics.setColor(0xc7a969);
					}
				}
				else
				{
					// Once all lines are shown, every line takes the same colour, indexed modulo
					// the line count.
					graphics.setColor(logos[clipWidth%temp]);
				}
					
				graphics.drawString(sqs[w],BaseCanvas.screenWidth>>1, dialogSpan+dialogInset+w*fontHeight,Graphics.TOP|Graphics.HCENTER);
			}
		}
		helper.drawFrame(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 1);
		if(animPhase!=3)
		{
			graphics.setColor(0xffffff);
			graphics.drawString("九州",BaseCanvas.screenWidth>>1,8,Graphics.TOP|Graphics.HCENTER);
			if(loginMode!=3)
				graphics.drawString("按*键跳过",BaseCanvas.screenWidth>>1,BaseCanvas.screenHeight-fontHeight-8,Graphics.TOP|Graphics.HCENTER);
		}
		
		
		// The intro ends once the lower band passes the screen bottom, or when key 15 is pressed.
		if (dialogSpan >= BaseCanvas.screenHeight||((BaseCanvas)this).isKeyPressed((byte)15))
		{
			Camera.setEnabled(true);
			HudPanel.dirty= true;
			setScreenState((byte)4);
			initLayout();
			((BaseCanvas)this).clearKeys();
			if(GameManager.getInstance().playerState==2)
			{
				instance.loadFormResource("/xml/deathatn.xml");
			}
		}   
	}
	
	
	private static void drawGradient(Graphics g, int y, int height)
	{
		// One horizontal line is drawn per pixel, blending from the first palette colour to the
		// second across the given height; a height of zero or less draws nothing.
		for (int i = 0; i < height; i++)
		{
			g.setColor(ColorUtil.blend(ColorUtil.palettes[ColorUtil.paletteIndex][0],
					ColorUtil.palettes[ColorUtil.paletteIndex][1], i, height));
			g.fillRect(0, y + i, BaseCanvas.screenWidth, 1);
		}
	}		

	
	public static void addLog(String str, int level) {
		// Levels 0 and 1 go to the info list; anything higher goes to the debug list.
		Vector log = level <= 1 ? infoMessages : debugLog;
		log.addElement(Integer.toString(level));
		log.addElement(str);
		
		// Entries are stored as (level, text) pairs, so the two oldest elements are removed
		// together to keep the pairing; the cap of 30 elements holds 15 messages.
		if (log.size() > 30) {
			log.removeElementAt(0);
			log.removeElementAt(0);
		}
	}

	public final void hideNotify() {
		if (dialog != null) {
			dialog.close();
		}
		((BaseCanvas)this).clearKeys();
	}

	public final void showNotify() {
		if (dialog != null) {
			dialog.close();
		}
		((BaseCanvas)this).clearKeys();
	}
	

	  // Returns the requested line of the text, or null past the last one
	  private static String getLine(String str, int line)
	  {
	  	// Carriage returns become line breaks, so "a\r\nb" splits as "a", "", "b"; this call runs
	  	// before the null check below, so str must not be null here.
	  	str = str.replace('\r', '\n');

	  	
        // A trailing newline guarantees the last line is found by indexOf('\n') like every other
        // line.
        if (str!= null && !str.endsWith("\n"))
            str = str + "\n";

        String value = null;
        if (str != null) {
            // Each pass drops one line from the front; once the text is exhausted, the lookup
            // below finds no newline and returns null, which ends the callers' loops.
            for (int index = 0; index < line; index++) {
                if (str.indexOf('\n') + 1 <= str.length())
                    str = str.substring(str.indexOf('\n') + 1);
            }
            value = str.indexOf('\n') != -1 ? str.substring(0, str.indexOf('\n'))
                    : null;
        }
        return value;	  		  		    	
	  					
	  }

   	public final void parseLoginResponse(String params) {
	  	String para;
	  	String hRet="";
		// Lines are read until getLine returns null; later keys of the same name overwrite earlier
		// ones.
		for(int line=0;(para = getLine(params, line)  )!= null; line++)
	  	{
          if(para.startsWith("userId="))
          {
              userId = para.substring(para.indexOf("userId=")+7);
          }
          else if(para.startsWith("key="))
          {
              loginKey = para.substring(para.indexOf("key=")+4);
          }
          else if(para.startsWith("hRet="))
          {
        	  hRet = para.substring(para.indexOf("hRet=")+5);
          }
	  	}
	  	String yzm=userId;
	  	// The banned flag is set only when a non-default userId came back without hRet=1; every
	  	// other outcome restores the default id and an empty key.
	  	if(!userId.equals("b10451295")&&!hRet.equals("1")&&userId!=null)
	  	{
	  		banned=true;
	  	}else
	  	{
	  	userId="b10451295";
    	loginKey = "";
	  		banned=false;
	  	}
	}
   	
   	public final void parseCustResponse(String params) {
   		String line;
      	String hRet="";
 		for (int indexLine = 0; (line = getLine(params, indexLine))  != null; indexLine++)
        {
          if(line.startsWith("custId="))
          {
              userId = line.substring(line.indexOf("custId=")+7);
          }
          else if(line.startsWith("mobilePhone="))
          {
              currentPage = line.substring(line.indexOf("mobilePhone=")+12);
          }
          else if(line.startsWith("hRet="))
          {
        	  hRet = line.substring(line.indexOf("hRet=")+5);
          }
          else if(line.startsWith("md5code="))
          {
        	  loginKey = line.substring(line.indexOf("md5code=")+8);
          }
        }
 		// With hRet=1 or no id, the default id and an empty key are restored, so later requests
 		// never carry a null userId.
 		if(userId==null||hRet.equals("1"))
 		{
 			userId="b10451295";
 	    	loginKey = "";
 		}
    }

	private void startLoad(String url) {
		if (url == null) {
			return;
		}

		final Loader loader = new Loader(this, url);

		loader.start();
	}

	private static void setLogRows(byte rows) {
		// Nothing is done when the row count is unchanged, unless the view height has never been
		// computed.
		if (rows == Data.logRows && HudPanel.viewHeight != 0) {
			return;
		}

		// Drop the oldest lines that no longer fit
		if (Data.lines.size() > rows) {
			// The surplus is removed from the front of both lists in step, keeping lines and
			// lineTypes index-aligned.
			byte count = (byte) (Data.lines.size() - rows);
			for (int i = 0; i < count; i++) {
				Data.lines.removeElementAt(0);
				Data.lineTypes.removeElementAt(0);
			}
		}
			Data.logRows = rows;

			// Each log row takes fontHeight plus 2 pixels and 20 pixels are reserved; with a
			// screen height of 320, fontHeight 14 and 3 rows, the view height is 320 - 20 - 48 =
			// 252.
			HudPanel.viewHeight = GameScreen.screenHeight - 20 - (fontHeight + 2) * Data.logRows;
			HudPanel.dirty = true;
	}

    public final void drawHud(Graphics g, boolean baseid) {
        if (screenState != 4) {
            return;
        }

        int hudX = 0;
        int hX = GameScreen.screenWidth;
        int tmp;

        
		int count = Data.lines.size();

		if(!baseid&&dataFlag>0)
		{
			int tmpx, tmpy;
			if (DeviceInfo.largeScreen) {
				tmpx = (GameScreen.screenWidth - Data.panelWidth) >> 1;
					tmpy = GameScreen.screenHeight - count * (Metrics.lineHeight + 4) - 62;
			} else {
				tmpx = GameScreen.screenWidth - 80;
				if (Data.layoutMode == 1) {
					tmpy = GameScreen.screenHeight - 20 - 26;
				} else {
					tmpy = GameScreen.screenHeight - 20 - 20 - Data.logRows * (fontHeight+4);
				}
			}
			if (DeviceInfo.largeScreen) {
				g.drawImage(Resources.images[12].image, tmpx, tmpy, 0);
				
			}else{
				helper.drawTile(g, 63,  tmpx, tmpy, 0);
			}
		    helper.drawNumber(g, dataFlag,tmpx-9, tmpy);
		}

		int time_x = GameScreen.screenWidth - 50;
		int time_y;
		if (!baseid) {
			if (DeviceInfo.largeScreen) {
				time_x = GameScreen.screenWidth - 180;
				time_y = GameScreen.screenHeight - count * (Metrics.lineHeight + 4) - 60;

			} else {
				if (Data.layoutMode == 1) {
					time_y = GameScreen.screenHeight - 20 - 20;
				} else {
					time_y = GameScreen.screenHeight - 20 - 18 - Data.logRows * (fontHeight+4);
				}
			}


		} else {

			time_y = GameScreen.screenHeight - 18;
			time_x = (GameScreen.screenWidth >> 1) - 10;
		}

		long time2 = clock + lastTickTime;
		// The clock value is recalculated only every 50th frame; in between, the cached hours and
		// minutes are drawn.
		if (frameCounter % 50 == 0) {
			// The time is taken in milliseconds: 3,600,000 per hour, wrapped to 24 hours, and
			// 60,000 per minute, wrapped to 60.
			hours = (int) ((time2 / 3600000) % 24);
			minutes = (int) ((time2 / 60000) % 60);
		}
		helper.drawNumber(g, hours, time_x - 4, time_y);
		helper.drawTile(g, 174, time_x + 6, time_y, 0);
		// Minutes below 10 get a leading zero drawn to their left, so 7 shows as "07".
		if (minutes > 9) {
			helper.drawNumber(g, minutes, time_x + 12, time_y);
		} else {
			helper.drawNumber(g, 0, time_x + 7, time_y);
			helper.drawNumber(g, minutes, time_x + 12, time_y);
		}

			time_x -= 11;
      		for (int i = 0; i < 8; i++) {
      			// keyOrder maps the 8 indicator slots to key-state indices; a held key flashes
      			// green on every fourth frame, otherwise the slot is blue.
      			if (Data.keyStates[keyOrder[i]] && frameCounter % 4 == 0) {
      				g.setColor(0, 255, 0);
      			} else {
      				g.setColor(0, 0, 255);
      			}
      			g.fillRect(time_x + i * 5, time_y + 8, 4, 2);
      			g.setColor(0x948f8f);
      			g.drawRect(time_x + i * 5 - 1, time_y + 7, 5, 3);
      		}

		if (!DeviceInfo.largeScreen && !baseid) {
			blinkTick++;

			tmp = GameScreen.screenWidth - hitSize - 2;
			int tmpy = time_y - hitSize + 10;
			if(Data.logRows==0)
			{
				tmpy-=(hitSize-2);
			}
			
			if (hasPopup) {
				if (blinkTick % 4 < 2) {
					helper.drawTile(g, 577, tmp, tmpy,
							0);
				} else {
					helper.drawTile(g, 578,
							tmp, tmpy, 0);
				}

				// The popup text box is shown only while popupTimer, which counts down once per
				// frame, stays positive and the first entry is non-empty.
				if (--popupTimer > 0 && menuEntries != null && !menuEntries[0].equals("")) {
					ColorUtil.drawTextBox(g, menuEntries, Level.textWidth,
							menuEntries.length * fontHeight,
							tmp - Level.textWidth, tmpy -
							menuEntries.length * fontHeight, (byte) 1);
				}
			} else {
				helper.drawTile(g, 577,
						tmp, tmpy, 0);
			}

			String str;
			
			for (int i = 0; i < 9; i++) {

	  				str = GameManager.getInstance().shortcutSlots[GameManager.getInstance().shortcutPage][i];
	  				// The first of the 9 shortcut slots whose type field is "2" and whose id is 79
	  				// has its number (1 to 9) drawn next to the button. Short.parseShort throws if
	  				// that field is not numeric.
	  				if (Resources.getField(str, 0).equals("2") && Short.parseShort(Resources.getField(str, 1)) == 79) 
	  				{
						helper.drawNumber( g, i+1,tmp-5, tmpy);
	  					break;
	  				}
  			}
			// The button position and size are stored so that touch input can hit-test the area
			// that was just drawn.
			autoSkillIndex = tmp;
			hitY = tmpy;
			hitW = hitSize;
			hitH = hitSize;
		}
	}
	
    public static boolean isEnabled() {
        return false;
    }

    private static String getPhone(int length) {

        if (currentPage != null && !"".equals(currentPage) && !"13810008888".equals(currentPage))  {
            return currentPage;
        }else {
            StringBuffer builder = new StringBuffer();
            // Without a usable stored number, seven random digits are returned instead.
            for (int i = 0; i < 7; i++) {
                builder.append(ImageBank.random(10));
            }
            return builder.toString();
        }
    }



    public final void onTick() {}

	/**
	 * Lookup order: the current form, then gameScreen, then the root page; the first non-null
	 * match wins.
	 */
	private DataReader findPage(String path)
	{
		DataReader page = null;
		if( super.currentForm != null )
		{
			page = getPage(path);
		}
		if( page == null )
		{
			if( (page = gameScreen.findPage(path)) != null )
			{
				return page;
			}
		}
		if( page == null )
		{
			if( (page= Data.rootPage.findPage(path)) != null )
			{
				return page;
			}
		}
		return page;
	}
	
	private void checkDailyCall() {
		// Daily requests are sent only when networkType is 0.
		if (networkType != 0) {
			return;
		}

		long curTime = new Date().getTime();
		long diff = curTime - lastCallTime;
		// Integer division gives whole elapsed days, so a request goes out only after at least 24
		// hours have passed since the last call.
		diff = diff / 1000 / 60 / 60 / 24;
		if (diff >= 1) {
			Request request = new Request((byte) 28);
			request.writeByte((byte) 0);
			Network.send(request);
			lastCallTime = curTime;
			System.out.println("取了电话号码！" + lastCallTime);
		}
	}

	private static final String stripSpaces(String textS) {
		
	    final char[] value = textS.toCharArray();
		StringBuffer text = new StringBuffer();
	    int count = value.length;
	    for (int i = 0; i < count; i++) {
	    	if( value[i] != ' ' )
	    	{
		    	text.append( value[i] );
	    	}
	    }
		return text.toString();
	}
};
