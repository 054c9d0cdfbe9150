package main;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.MapData;
import unnamed.GameConfig;
import unnamed.Actor;
import unnamed.GameManager;
import unnamed.Camera;
import unnamed.Theme;
import unnamed.Metrics;
import unnamed.Resources;
import unnamed.Listener;
import unnamed.BaseCanvas;
import unnamed.ColorUtil;
import unnamed.ActionListener;
import unnamed.DataReader;
import unnamed.Network;
import unnamed.Connection;
import unnamed.HudPanel;
import unnamed.Audio;
import unnamed.Map;

public final class GameScreen extends BaseCanvas implements Listener, ActionListener, Runnable {
    public static int buttonMargin;
    public static int fontHeight;
    public static GameScreen instance;
    public Font font;
    public static byte screenState;
    public static byte subState;
    private byte menuIndex = 0;
    private HudPanel gameView;
    public static Connection connection;
    private static int loadProgress2;
    public static String message;
    public static ImageBank helper = new ImageBank();
    public static String logUrl = "http://log.example/log/sl.php";
    public static String passportUrl = "http://passport.example";
    public static String registerUrl = GameScreen.apiBaseUrl + "register";
    public static String passwordUrl = GameScreen.apiBaseUrl + "password";
    public static String chargeUrl = GameScreen.apiBaseUrl + "clientCharge";
    public static String balanceUrl = GameScreen.apiBaseUrl + "clientQueryBalance";
    public static String notice;
    public int value;
    public static String channelId;
    public static byte loadFlag;
    private static String saveName;
    public static int frameCounter;
    public byte[] dataBytes;
    public static DataReader gameScreen;
    private int countdownTicks;
    private static Image[] iconImages;
    private static Image backgroundImage;
    private static Image frameImage;
    public static boolean exitRequested;
    private static boolean pendingRefresh;
    private boolean forceExit;
    public byte loginMode;
    public static boolean idleFlag;
    private long lastTickTime;
    private Image buttonImageOn;
    private Image cursorImage;
    private Image buttonImageOff;
    private Image cursorImageAlt;
    private Image logonImage = null;
    public static boolean enabled;
    public static Hashtable cache;
    private int pulseAlpha = 100;
    private boolean autoRepeat = true;
    private int idleTime;
    private int baseY;
    private boolean hasHeader = true;
    private static short mapPanelHeight;
    private static short bottomInset;
    public byte effectType;
    private byte cellHeight = 17;
    private byte cellWidth = 11;
    private int[][][] gridCells;
    private static Popup dialog;
    boolean hasFocus;

    /**
     * Renders one frame for the current screenState and also advances that screen's state machine,
     * so every timer and step counter below moves once per call.
     */
    public final void drawScreen(Graphics g) {

	if (hasFocus) exitApp();

        // The counter restarts at 0 before int overflow.
        if (frameCounter++ >= 2147483647) frameCounter = 0;

        // After 40 ticks the send runs only on the exact 40th tick; jumping to 45 stops it
        // repeating until something resets tickCount below 40.
        if (++GameConfig.tickCount >= 40) {
            if (connection != null) {
                if (!connection.isConnected() && GameConfig.tickCount == 40)
                    connection.send(16777239, null);
            }
            GameConfig.tickCount = 45;
        }

	    // A canvas shorter than the recorded screen height means full-screen mode was lost, so it
	    // is requested again.
	    if (this.getHeight() < BaseCanvas.screenHeight) { 
			this.setFullScreenMode(true);
		}

		// Turn a drag gesture into direction key flags
		if (DeviceInfo.isTouch && instance.overlay == null && (screenState == 4 || screenState == 7 || screenState == 100) && (BaseCanvas.pointerDown || BaseCanvas.pointerHeld) && isPointerNearCenter()) {
		    // The drag only counts once the straight-line distance from the touch start passes
		    // dragThreshold, so small taps never set direction flags.
		    if (ImageBank.isqrt(((BaseCanvas.pointerX - BaseCanvas.startX) * (BaseCanvas.pointerX - BaseCanvas.startX)) + ((BaseCanvas.pointerY - BaseCanvas.startY) * (BaseCanvas.pointerY - BaseCanvas.startY))) > BaseCanvas.dragThreshold) {
				int i = BaseCanvas.pointerX - BaseCanvas.startX;
				int j = BaseCanvas.pointerY - BaseCanvas.startY;
				// A zero delta is forced to 1 so the ratio divisions below can never divide by
				// zero.
				if (i == 0) i = 1;
				if (j == 0) j = 1;
				int ratio;
				// The ratio is the larger delta over the smaller one; 2 or more means a mostly
				// straight drag giving one flag, below 2 a diagonal giving two, e.g. dx=30, dy=10
				// sets only the horizontal bit.
				if (Math.abs(i) >= Math.abs(j)) {
					ratio = Math.abs(i) / Math.abs(j);
				} else {
					ratio = Math.abs(j) / Math.abs(i);
				}
				// The flags are rebuilt from zero each frame, so releasing the drag leaves no
				// stale direction; 8192/4096 follow the sign of dx, 2048/1024 the sign of dy.
				instance.moveFlags = 0;
				if (i > 0 && j > 0) {
			    	if (Math.abs(i) >= Math.abs(j)) {
			    	    if (ratio >= 2) {
			        		instance.moveFlags |= 8192;
			    	    } else {
			        		instance.moveFlags |= 8192;
			        		instance.moveFlags |= 2048;
			    	    }
			    	} else if (ratio >= 2) {
			    	    instance.moveFlags |= 2048;
			    	} else {
			    	    instance.moveFlags |= 8192;
			    	    instance.moveFlags |= 2048;
					}
				}
				if (i < 0 && j > 0) {
				    if (Math.abs(i) >= Math.abs(j)) {
						if (ratio >= 2) {
						    instance.moveFlags |= 4096;
						} else {
						    instance.moveFlags |= 4096;
						    instance.moveFlags |= 2048;
						}
				    } else if (ratio >= 2) {
						instance.moveFlags |= 2048;
				    } else {
						instance.moveFlags |= 4096;
						instance.moveFlags |= 2048;
				    }
				}
				if (i < 0 && j < 0) {
				    if (Math.abs(i) >= Math.abs(j)) {
						if (ratio >= 2) {
						    instance.moveFlags |= 4096;
						} else {
						    instance.moveFlags |= 4096;
						    instance.moveFlags |= 1024;
						}
				    } else if (ratio >= 2) {
						instance.moveFlags |= 1024;
				    } else {
						instance.moveFlags |= 4096;
						instance.moveFlags |= 1024;
				    }
				}
				if (i > 0 && j < 0) {
				   	if (Math.abs(i) >= Math.abs(j)) {
						if (ratio >= 2) {
						    instance.moveFlags |= 8192;
						} else {
						    instance.moveFlags |= 8192;
						    instance.moveFlags |= 1024;
						}
				    } else if (ratio >= 2) {
						instance.moveFlags |= 1024;
				    } else {
						instance.moveFlags |= 8192;
						instance.moveFlags |= 1024;
				    }
				}
		    }
		}
        g.setFont(font);
		switch (screenState) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				// Gap between the three centre icons; the outer icons sit two gaps plus 2 px from
				// the centre, e.g. 40 px with spacing 19.
				int iconSpacing = loadFlag == 0 ? 19 : 25;
				if (loginMode == 3) {
					// Splash sequence for loginMode 3: logo, then the icon, then the start
					// countdown, each logo held for 2000 ms via cooldown slot 0.
					switch (countdownTicks) {
					case 0:
						if (buttonImageOn == null) {
		        			buttonImageOn = ImageBank.loadImage("/logo/lt.png");
						}
						g.setColor(0xffffff);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(buttonImageOn, (screenWidth >> 1), screenHeight >> 1, 3);
						if (checkCooldown(2000, (byte)0)) {
							countdownTicks++;
							startCooldown((byte)0);
						}
						break;
					case 1:
						g.drawImage(iconImages[6], (screenWidth >> 1), screenHeight >> 1, 3);
						if (checkCooldown(2000, (byte)0)) {
                            // With loadFlag 0 the step jumps to 48, past the >=32 check below, so
                            // the splash animation is skipped and loading starts at once.
                            if (loadFlag == 0) {
                                countdownTicks = 48;
                            } else {
                                countdownTicks++;
                                startCooldown((byte)0);                            
                            }
						}
						break;
                    case 2:
                    	drawStartCountdown(g);
                    	break;
					default:
						break;
					}                       
				} else {
				if (countdownTicks == 0) {
                    if ("pp".equals(channelId)) {
                        if (cursorImageAlt == null) {
                            cursorImageAlt = ImageBank.loadImage("/pp.png");
                        }
                        g.drawImage(cursorImageAlt, screenWidth >> 1, screenHeight >> 1, 3);
                    } else if ("djfc".equals(channelId)) {
						if (cursorImage == null) {
						    cursorImage = ImageBank.loadImage("/logo/dl.png");
						}
                        g.drawImage(iconImages[6], screenWidth >> 1, screenHeight >> 2, 3);
                        g.drawImage(cursorImage, screenWidth >> 1, screenHeight - (screenHeight >> 2), 3);
                    } else if ("zdfc".equals(channelId)) {
                        if (buttonImageOff == null) {
                            buttonImageOff = ImageBank.loadImage("/logo/y6.png");
                        }
                        g.drawImage(buttonImageOff, screenWidth >> 1, screenHeight >> 1, 3);
                    } else {
                        g.drawImage(iconImages[6], screenWidth >> 1, screenHeight >> 1, 3);
                    }
					// Both checks use the same slot and duration, so the inner one adds no extra
					// wait unless checkCooldown changes state.
					if (checkCooldown(2000, (byte)0)) {
                              if (checkCooldown(2000, (byte)0)) {
                                  if (loadFlag == 0) {
                                      // 40 exits through the >=32 check; loginMode 1 instead goes
                                      // to step 2 and plays the icon animation.
                                      countdownTicks = 40;
                                      if (loginMode == 1) countdownTicks = 2;
                                  } else {
                                      countdownTicks++;
                                      startCooldown((byte)0);
                                  }
                              }
                    }
                } else if (countdownTicks == 1) {
                	cursorImageAlt = null;
                    drawStartCountdown(g);
				} else if (countdownTicks >= 2 && countdownTicks < 10) {
					g.drawImage(iconImages[7], (screenWidth >> 1), screenHeight >> 1, 3);
					g.drawImage(iconImages[2], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
					g.drawImage(iconImages[0], screenWidth >> 1, screenHeight >> 1, 3);
					g.drawImage(iconImages[1], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);
					countdownTicks++;                              
				} else if (countdownTicks >= 10 && countdownTicks <= 20) {
					g.drawImage(iconImages[7], (screenWidth >> 1), screenHeight >> 1, 3);
					if (countdownTicks % 3 == 0) {
					    g.drawImage(iconImages[5], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
					    g.drawImage(iconImages[5], screenWidth >> 1, screenHeight >> 1, 3);
					    g.drawImage(iconImages[5], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);             
					} else if (countdownTicks % 3 == 1) {
                            g.drawImage(iconImages[8], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
                            g.drawImage(iconImages[9], screenWidth >> 1, screenHeight >> 1, 3);
                            g.drawImage(iconImages[8], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);
				} else if (countdownTicks % 3 == 2) {
				    g.drawImage(iconImages[9], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
				    g.drawImage(iconImages[8], screenWidth >> 1, screenHeight >> 1, 3);
				    g.drawImage(iconImages[9], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);
				}
                    countdownTicks++;
                } else if (countdownTicks >= 21 && countdownTicks <= 31) {
                    g.drawImage(iconImages[7], (screenWidth >> 1), screenHeight >> 1, 3);
					g.drawImage(iconImages[3], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
					g.drawImage(iconImages[2], screenWidth >> 1, screenHeight >> 1, 3);
					g.drawImage(iconImages[4], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);                           
					countdownTicks++;
                }}
                // Leaving the splash drops the icon images before starting audio and asking for
                // garbage collection, so their memory can be reused for loading.
                if (countdownTicks >= 32) {
                    countdownTicks = 0;
                    iconImages = null;
                    setScreenState((byte)1);
                    Audio.init();
                    System.gc();
                }
                return;
			case 1:
			  // One loading step per frame
			  switch (loadProgress2) {
                   case 3:
                       effectType = 0;
                       // The grid is screenWidth/16+1 columns by screenHeight/30+1 rows, e.g.
                       // 240x320 gives 16x11, with the last column pinned 2 px from the right
                       // edge.
                       cellHeight = (byte) (screenWidth / 16 + 1);
                       cellWidth = (byte) (screenHeight / 30 + 1);
                       gridCells = new int[cellHeight][cellWidth][2];
                       for (int i = 0; i < cellHeight; i++) {
                           for (int j = 0; j < cellWidth; j++) {
                               if (i == cellHeight - 1) {
                                   gridCells[i][j][0] = screenWidth - 2;
                               } else {
                                   gridCells[i][j][0] = i * screenWidth
                                           / (cellHeight - 1) + 2;
                               }
                               // Vertical positions step by 30 plus up to the random spread per
                               // row, so each cell gets a different offset.
                               gridCells[i][j][1] = j
                                       * (30 + ImageBank.random(15));
                           }
                       }
                       break;
                   case 5:
                       gameScreen = new DataReader(this, this);
                       break;
                   case 7:
                       try {
                           String xmlPath = "";
                           // The menu layout file depends on channel first and then on loginMode;
                           // any other mode leaves the path empty.
                           if ("djfc".equals(channelId)) {
                               xmlPath = "/xml/mainMenu_dl.xml";
                           } else if ((loginMode == 1)) {
                               xmlPath = "/xml/mainMenu_zw.xml";
                           } else if (loginMode == 0) {
                                xmlPath = "/xml/mainMenu.xml";
                          } else if (loginMode == 3) {
                               xmlPath = "/xml/mainMenu_dx.xml";
                          }
                           gameScreen.parse(openResourceStream(xmlPath), "form");
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                       break;
                   case 9:
                       Data.init();
                       // Screens 180 px wide or less set forceExit.
                       if (screenWidth <= 180) forceExit = true;
                       break;
                   case 11:
                       gameView = new HudPanel();
                       HudPanel.logWidth = screenWidth;
                       break;
                   case 13:
                       // Default 26-byte settings; a shorter saved record only overwrites its
                       // leading bytes so newer fields keep these defaults, while one as long or
                       // longer replaces the array whole.
                       dataBytes = new byte[26];
                       dataBytes[0] = 2;
                       dataBytes[1] = GameConfig.settingsVersion;
                       dataBytes[11] = 1;
                       dataBytes[22] = 0;
                       dataBytes[23] = 0;
                       byte[] record;
                       if ((record = ImageBank.loadRecord(saveName)) != null) {
                           if (record.length < dataBytes.length) {
                               System.arraycopy(record, 0, dataBytes, 0, record.length);
                           } else {
                               dataBytes = record;
                           }
                       } else {
							// With no save the panel is placed so Data.lineCount lines of
							// fontHeight+2 fit above a 20-px bottom margin.
							HudPanel.panelY = BaseCanvas.screenHeight - 20 - (fontHeight + 2) * Data.lineCount;
                       }
                       applySettings(dataBytes);
                       break;
                   case 15:
                       // The record packs 10 colours as 3 bytes each, red, green, blue, into
                       // palette 4, so it must hold at least 30 bytes.
                       if ((record = ImageBank.loadRecord("SetUi")) != null) {
                           for (int i = 0; i < 10; i++) {
                               ColorUtil.palettes[4][i] = 0;
                               ColorUtil.palettes[4][i] |= (record[i * 3] & 0xff) << 16;
                               ColorUtil.palettes[4][i] |= (record[i * 3 + 1] & 0xff) << 8;
                               ColorUtil.palettes[4][i] |= (record[i * 3 + 2] & 0xff);
                           }
                       }
                       break;
                   case 17:
                       Resources.loadPack("xfui");
                       break;
                   case 19:
                       ImageBank.loadPack("sui");
                       break;
                   case 21:
                       Actor.loadSprites();
                       break;
                   case 23:
                       Actor.loadAnimations();
                       break;
                   case 25:
                       Actor.loadEffects();
                       break;
                   case 27:
                       Map.init();
                       break;
                   case 29:
                       // The raw time-zone offset in milliseconds is stored in lastTickTime.
                       lastTickTime = (long) (TimeZone.getDefault().getRawOffset());
                       Resources.init();
                       break;
               }
               // The loader only acts on odd steps 3..29 and clamps at 34, so each resource call
               // runs on its own frame while the bar keeps moving; a new load step needs an odd
               // number below 34.
               if (++loadProgress2 >= 34)
                   loadProgress2 = 34;
               int progress = loadProgress2;
               g.setColor(0xf7b963);
               if (logonImage == null) {
                   if (loginMode != 1) {
                       Calendar calendar;
                       if ((calendar = Calendar.getInstance()).get(1) == 2010
                               && calendar.get(2) + 1 == 9 && calendar.get(5) > 6
                               && calendar.get(5) < 9 && calendar.get(11) == 10
                               && calendar.get(12) > 0) {
                           calendar.get(12);
                       }
                       logonImage = ImageBank.loadImage("/logon1.png");
                   } else {
                       logonImage = ImageBank.loadImage("/logon1.png");
                   }
               }

               if (Audio.image != null)
                   g.drawImage(Audio.image, screenWidth / 2, screenHeight,
                           Graphics.BOTTOM | Graphics.HCENTER);
               // With the 90 px reserved at the bottom, a 200-px screen and a 60-px logo give
               // logoY = (200-90-60)>>1 = 25, with anchor 17 centring it horizontally at the top
               // edge.
               int logoY = (screenHeight - 90 - logonImage.getHeight()) >> 1;
               int logoX = screenWidth >> 1;
               g.drawImage(logonImage, logoX, logoY, 17);
               if (loadProgress2 >= 34) {
                   setScreenState((byte) 2);
                   return;
               }
               // Percent is progress*3+1, so step 33 shows 100% and the bar fill is that percent
               // of 96 px, e.g. step 16 gives 49% and 47 px.
               g.drawString("加载资源： " + (progress * 3 + 1) + "%", screenWidth >> 1, screenHeight - 50,
                       17);
               g.setColor(0x291900);
               g.fillRoundRect((screenWidth - 100) >> 1, screenHeight - 30, 100,
                       9, 6, 6);
               g.setColor(0xd5ce73);
               g.drawRoundRect((screenWidth - 100) >> 1, screenHeight - 30, 100,
                       9, 6, 6);
               g.setColor(0xdba011);
               g.fillRect(((screenWidth - 100) >> 1) + 2, screenHeight - 28,
                       ((progress * 3 + 1) * 96) / 100, 6);
               g.drawImage(Resources.createShadeImage(98, 6, 0x66000000, 0x000000, 1),
                       ((screenWidth - 100) >> 1) + 2, screenHeight - 28, 0);
			   return;
			case 2:
				// A blocking overlay stops the menu from drawing or reading keys.
				if (super.overlay != null && (super.overlay == null || super.overlay.isBlocking()))
					return;

				if (logonImage == null) {
                    if (loginMode == 1) {
                        logonImage = ImageBank.loadImage("/logon1.png");
                    } else {

                        logonImage = ImageBank.loadImage("/logon1.png");
                    }
                }
				int logoY2 = (screenHeight - 90 - logonImage.getHeight()) >> 1;
				int logoX2 = screenWidth >> 1;

				baseY = screenHeight > 230 ? (screenHeight - 100) : (screenHeight - 70);
				
					// Pulse bounces between about 100 and 255 in steps of 20, reversing once it
					// passes either bound.
					if (autoRepeat) {
						pulseAlpha += 20;
					} else {			   	
						pulseAlpha -= 20;
					}
					if (pulseAlpha > 235) {
						autoRepeat = false;
					} else if (pulseAlpha < 100) {
						autoRepeat = true;
					}
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				Audio.draw(g, screenWidth / 2, screenHeight);
				g.drawImage(logonImage, logoX2, logoY2, 17);
				int baseY = this.baseY;

				String[] menuList;

				if (loginMode == 1) {
				    menuList = ImageBank.getTexts(ImageBank.menuItemsZw);
				} else if (loginMode == 3) {
				    menuList = ImageBank.getTexts(ImageBank.menuItemsDx);
				} else if ("kznet".equals(channelId)) {
					menuList = ImageBank.getTexts(ImageBank.menuItemsKznet);
				} else {
				    menuList = ImageBank.getTexts(ImageBank.menuItemsDefault);
				}
				
				// The two arrow icons slide outward 5 px per frame until they reach twice the char
				// width plus 5; moving the selection resets this so the highlight grows again.
				if (idleTime < (Metrics.charWidth << 1) + 5) {
					idleTime += 5;
				}

				int lineStep = Metrics.lineHeight + 1;
				helper.drawIcon(g, 69, (screenWidth >> 1) - idleTime - helper.iconWidth(69), baseY + lineStep, 0);
				helper.drawIcon(g, 69, (screenWidth >> 1) + idleTime, baseY + lineStep, Resources.mirrorFlag);
				
				// The neighbours wrap around, so the list is drawn as a ring above and below the
				// current entry.
				int prevIndex = menuIndex - 1 < 0 ? menuList.length - 1 : menuIndex - 1;
				int nextIndex = menuIndex + 1 > menuList.length - 1 ? 0 : menuIndex + 1;
				
				ImageBank.drawOutlinedString(g, menuList[prevIndex], screenWidth >> 1, baseY, 0, 0xff7010, 17);

				// The second line above is left out for the kznet channel and for screens exactly
				// 240 px high.
				if (!("kznet".equals(channelId)) && BaseCanvas.screenHeight != 240) {
					ImageBank.drawOutlinedString(g, menuList[prevIndex - 1 < 0 ? menuList.length - 1 : prevIndex - 1], screenWidth >> 1, baseY - lineStep, 0, 0xff7010, 17);
				}

				ImageBank.drawOutlinedString(g, menuList[nextIndex], screenWidth >> 1, baseY + (lineStep << 1), 0, 0xff7010, 17);
				ImageBank.drawOutlinedString(g, menuList[nextIndex + 1 > menuList.length - 1 ? 0 : nextIndex + 1], screenWidth >> 1, baseY + lineStep * 3, 0, 0xff7010, 17);
				// The clip widens with idleTime, so the highlighted entry is shown from the centre
				// outward.
				g.setClip((screenWidth >> 1) - idleTime, baseY + lineStep, idleTime << 1, Metrics.lineHeight);
				ImageBank.drawOutlinedString(g, menuList[menuIndex], screenWidth >> 1, baseY + lineStep, 0, 0xfcff00, 17);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xff7010);
				g.drawString("版本:" + LevelTable.versionName + LevelTable.versionCode, screenWidth >> 1, 5, 17);
                
				if (super.overlay == null && !BaseCanvas.isInputLocked()) {
                    // The wrap length comes from the same array chosen for menuList, so drawing
                    // and navigation use one count.
                    int menuListLen;
					if (loginMode == 1) {
                        menuListLen = ImageBank.menuItemsZw.length;
                    } else if (loginMode == 3) {
						menuListLen = ImageBank.menuItemsDx.length;
					} else if ("kznet".equals(channelId)) {
						menuListLen = ImageBank.menuItemsKznet.length;
					} else {
                        menuListLen = ImageBank.menuItemsDefault.length;
					}
					
					// Keys 14 and 17 select the entry; 10 and 11 move up and down, wrapping at
					// both ends.
					if (!isKeyPressed((byte)14) && !isKeyPressed((byte)17)) {
						if (isKeyPressed((byte)10)) {
							idleTime = 0;
							menuIndex--;
							if (menuIndex < 0) {
							   menuIndex = (byte) (menuListLen - 1);
                            }
                        } else if (isKeyPressed((byte)11)) {
							idleTime = 0;
							menuIndex++;
							if (menuIndex == menuListLen) {
								menuIndex = 0;
                            }
                        }
					} else {
						if (dialog != null) {
						    dialog.close();
						}
						handleMenuSelection();
						pulseAlpha = 0;
					}
					clearKeys();
                	} 
				break;
			case 3:
				drawSecondaryScreen(g);
				break;
			case 4:
				switch (subState) {
				    case 0:
						// Key 18 opens the main panel with no parent only when the game is ready,
						// not paused and nothing overlays it.
						if (isReady() && !GameManager.getInstance().paused && overlay == null && screenState != 7) {
							if (isKeyPressed((byte)18)) {
								gameScreen.setParent((DataReader)null);
								setCurrentPanel(gameScreen);
								showPanel(true);
								clearKeys();
							} else if (isKeyPressed((byte)15)) {
								refreshSwitches();
							}
						}
						Camera.update();
						Data.update();
				        // An overlay that covers the whole screen skips HUD drawing;
				        // pendingRefresh then asks for a HUD redraw once the overlay no longer
				        // covers it.
				        if (this.overlay == null || !this.overlay.coversScreen()) {
                            if (pendingRefresh) {
                                HudPanel.needsRedraw = true;
                                pendingRefresh = false;
                            }
				        	this.gameView.draw(g);
                            Map.draw(g);
                            drawErrorBanner(g);
                            if (this.overlay == null) {
						        if (!DeviceInfo.isTouch) {
                                    helper.drawIcon(g, 62, screenWidth
                                            - 20, screenHeight - 41 , Resources.rotateFlag);
                                }
                                Theme.current = this.themeRef;
                            } else {
						        if (!DeviceInfo.isTouch) {
                                    helper.drawIcon(g, 62, screenWidth
                                            - 20, screenHeight - Metrics.lineHeight - 2, 0);
                                }
                            }
                            drawHud(g, false);
                        } else {
                            if (exitRequested && !pendingRefresh) {
                                pendingRefresh = true;
                            }
                            Map.draw(g);
                        }
                        if (overlay == null) {
                            idleFlag = true;
                        }
						break;
					case 1:
                        // Subscreen 1 returns to play once frameCounter reaches 600.
                        if (frameCounter >= 600) {
                        	setSubState((byte)0);
                        }
                        this.gameView.draw(g);
                        Map.draw(g);
                        drawErrorBanner(g);
                        g.setColor(ColorUtil.palettes[ColorUtil.paletteIndex][7]);
						g.fillRect((screenWidth - 100) >> 1,
						        ((screenHeight - 30) >> 1) - 15, 100, 30);
                        helper.drawBox(g, (screenWidth - 100) >> 1,
						        ((screenHeight - 30) >> 1) - 15, 100, 30, 3);
                        g.setColor(0xffffff);
                        g.drawString(
                                ImageBank.getText(4),
                                screenWidth >> 1,
						        ((screenHeight - 30) >> 1) - 15 + ((30 - fontHeight) >> 1),
                                17);
						break;
					default:
						break;
				}
				MapData.draw(g, screenWidth - MapData.width - 2,
                        (hasHeader ? bottomInset + mapPanelHeight : 0) + Metrics.lineHeight + 10);
                // Both counters wrap to nonzero restart values near int max instead of
                // overflowing.
                if (Data.tick++ > 2147483642) {
                    Data.tick = 250;
                }
                if (Data.subTick++ > 2147483642) {
                    Data.subTick = 30;
                }
			break;
			case 7:
				Network.draw(g);
			break;
			case 8:
				drawMessageScreen(g);
			break;
			case 9:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (loginMode == 1) {
                    if(frameImage == null) {
                        frameImage = ImageBank.loadImage("/logo/logo13.png");
                    }
					g.drawImage(frameImage, screenWidth >> 1, screenHeight - (fontHeight << 1), 17);
				}
				g.setColor(0xffffff);
				g.drawString("否", buttonMargin, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("是", screenWidth - (buttonMargin << 1), screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("确认退出", screenWidth >> 1, (screenHeight - (fontHeight << 1) - fontHeight) >> 1, 17);
				// Confirming exit on a channel starting with "dj" opens the built URL; others go
				// to screen 10.
				if (isKeyPressed((byte)18)) {
					if (channelId.startsWith("dj")) {
						startLoad(buildUrl());
					} else {
						setScreenState((byte) 10);
						clearKeys();
					}
				} else if (isKeyPressed((byte)17) || isKeyPressed((byte)14)) {
					setScreenState((byte) 2);
					clearKeys();
				}				
				break;
			case 10:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				String[] menuList1 = new String[3];
				switch (loginMode) {
                case 0:
                    if ("pp".equals(channelId)) {
                        menuList1[0] = "更多精彩游戏";
                        menuList1[1] = "尽在星光社区";
                        menuList1[2] = "portal-a.example";
                    } else if (channelId.equals("sy")){
						menuList1[0] = "更多热门游戏";
	                    menuList1[1] = "尽在云端手游";
	                    menuList1[2] = "";
					} else if (channelId.equals("yw12")){
						menuList1[0] = "更多精彩游戏";
	                    menuList1[1] = "";
	                    menuList1[2] = "";
					} else if (channelId.equals("jyw")){
						menuList1[0] = "更多精彩游戏";
	                    menuList1[1] = "尽在远航网";
	                    menuList1[2] = "";
					} else if (channelId.equals("uc") || channelId.equals("uc1") || channelId.equals("uc2")) {
						menuList1[0] = "更多精彩游戏";
	                    menuList1[1] = "尽在蓝海浏览";
	                    menuList1[2] = "";
					} else  {
						menuList1[0] = "更多精彩游戏";
						menuList1[1] = "尽在晨光游戏";
						menuList1[2] = "studio.example";
					}
                  break;
				case 1:
					menuList1[0] = "更多精彩游戏";
					menuList1[1] = "尽在游戏频道";
					menuList1[2] = "portal-b.example";
					break;
				case 3:
					menuList1[0] = "更多精彩游戏";
					menuList1[1] = "尽在游戏频道";
					menuList1[2] = "portal-c.example";
					break;
				default:
					break;
				}
				if (loginMode == 1) {
                    if (backgroundImage == null) {
                        backgroundImage = ImageBank.loadImage("/logo/logo12.png");
                    }

                    if (frameImage == null) {
                        frameImage = ImageBank.loadImage("/logo/logo13.png");
                    }

                    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
					g.drawImage(frameImage, screenWidth >> 1, screenHeight - (fontHeight << 1), 17);
				}
				g.setColor(0xffffff);
				g.drawString("确定", buttonMargin, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("退出", screenWidth - (buttonMargin * 3), screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
		        int startY = (screenHeight - (fontHeight << 1) - fontHeight * 3) >> 1;
				for (int i = 0; i < 3; i++) {
				    g.drawString(menuList1[i], screenWidth >> 1, startY + i * fontHeight, 17);
				}
				// On screen 10 keys 14 and 17 open the built URL and key 18 exits.
				if (isKeyPressed((byte)17) || isKeyPressed((byte)14)) {
                                   startLoad(buildUrl());	
					
				} else if (isKeyPressed((byte)18)) {
					exitApp();
				}				
				break;
			default:
				break;
		}
	}
}
