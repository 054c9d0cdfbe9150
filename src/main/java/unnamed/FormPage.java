/*
 * A scripted page, loaded from XML, that lays out child elements in a scrollable inner area. It
 * draws its frame, title, optional tab strip, tooltip, soft-key labels and scrollbar, and turns
 * key and pointer input into focus moves, scrolling, tab switches and script runs. load reads the
 * page's attributes and child tags, sizes and places the page, then layout carves the inner
 * content rectangle out of the frame. Pages stack through next and parent: paint draws a page and
 * then the page above it, and the input handlers pass keys and taps up the chain to the last page.
 * Tab contents live in numerically named child forms, and copyStateFrom swaps a tab's children and
 * scripts into the page when it is selected. scrollY, focused and layoutState are shared between
 * render, which records how far the content reached, and the input handlers, which move focus and
 * scroll by it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Data;
import main.GameScreen;

/**
 * A page is a ContainerNode whose children are its elements, and a Drawable, the parent type whose
 * setNext links and unlinks pages.
 */
public final class FormPage extends ContainerNode implements Drawable
{
	/**
	 * Copied from the selected tab by copyStateFrom.
	 */
	String key;

	/**
	 * Set by tp; a page with a template is registered as the canvas overlay form, draws no
	 * background of its own and returns from render right after its children.
	 */
	String template = null;
	/**
	 * Set by type; "sm" makes load shape the page into a strip near the top of the screen, and
	 * render then skips key processing for it.
	 */
	public String type      = "";

	/**
	 * Drawn in a title bar that also pushes the inner area down in layout; load clears it on
	 * compact screens.
	 */
	public String title;

	/**
	 * The page stacked on top of this one; while it is set, input goes to it, and this page skips
	 * drawing its content when that page fills the screen.
	 */
	private FormPage next;

	/**
	 * The page or canvas this page is stacked on; goBack, dismiss and the timeout unlink this page
	 * through its setNext.
	 */
	private Drawable parent;

	/**
	 * From ub; when positive, goBack runs the close and back scripts but leaves the page linked to
	 * its parent.
	 */
	private int    upLimit = 0;
	/**
	 * Gates runScript in paint; onClose turns it off, and goBack and dismiss turn it back on for a
	 * parent that has a run script.
	 */
	public boolean running;
	public String runScript;

	/**
	 * From lc: a count of roughly seconds (milliseconds shifted right by 10) after which paint has
	 * the parent take this page's next page in its place.
	 */
	private String timeout = null;
	/**
	 * Time the timeout started, or 0 when not started; paint fills it on the first frame that has
	 * a timeout.
	 */
	private long   timerStart = 0;

	/**
	 * From pl: "ld" puts the page at the bottom-left corner, and "fw" makes setNext place it
	 * beside the parent's focused element.
	 */
	private String placement;

	/**
	 * Rectangle painted by softKeyPainter; w and h come from the up tag, and layout derives the
	 * rest from softKeySide.
	 */
	private short softKeyX = Short.MIN_VALUE, softKeyY = Short.MIN_VALUE, softKeyW = Short.MIN_VALUE, softKeyH = Short.MIN_VALUE;
	/**
	 * Side of the inner area given to that rectangle: 'b', 'l', 'r' or 't'; 'n' means there is no
	 * such area.
	 */
	private byte  softKeySide = 'n';

	/**
	 * Horizontal offset of the scrolling hint, moved 2 px left per frame and reset by goBack.
	 */
	private short hintScroll;

	/**
	 * Height of the content measured by the last render, used to size the scrollbar and to scale
	 * pointer drags.
	 */
	private int contentHeight;

	/**
	 * Last pointer y while the scrollbar thumb is dragged, or -1 when no thumb drag is in
	 * progress.
	 */
	private int dragStartY  = -1;

	/**
	 * Last pointer y while the content area is dragged, or -1 when there is no such drag.
	 */
	private int dragPrevY   = -1;

	/**
	 * Run on the first paint after openPending is set.
	 */
	private String openScript;

	/**
	 * Run by onClose.
	 */
	private String closeScript;

	/**
	 * Number of tabs from lab; zero means the page has no tab strip.
	 */
	private int  labelCount;
	/**
	 * One flag per tab; render makes the label of a flagged tab blink.
	 */
	public boolean[] labelVisible;

	/**
	 * Replace the default left and right soft key labels drawn on full-screen pages.
	 */
	public String leftKeyText;
	public String rightKeyText;

	/**
	 * Receives sendCommand calls; nested forms share the same listener.
	 */
	private CommandListener2 listener;

	/**
	 * Nested forms loaded from form tags; on a tabbed page load moves the numerically named ones
	 * to tabPages.
	 */
	private Vector       childForms  = new Vector(0);

	/**
	 * Forms holding each tab's content, found by their numeric names through findTabPage.
	 */
	private Vector       tabPages;

	/**
	 * Element with focus; on a tabbed page it can be the page itself, which lets the left and
	 * right keys switch tabs.
	 */
	private Drawing      focused;
	/**
	 * Rectangles {x1, y1, x2, y2} of the tabs drawn in the last render, in order from
	 * firstVisibleLabel, used for pointer hits.
	 */
	private Vector       labelBounds;

	/**
	 * Window of tabs shown in the strip; render recomputes lastVisibleLabel and moreArrowX, the x
	 * of the right arrow that labelAt tests.
	 */
	private int firstVisibleLabel;
	private int lastVisibleLabel;
	private int moreArrowX;

	/**
	 * Set by setNext and by the open attribute; paint clears it when it runs openScript.
	 */
	public boolean openPending;

	/**
	 * Y at which the content starts: innerY when scrolled to the top, and smaller as the content
	 * scrolls up; layout replaces the initial value.
	 */
	private int   scrollY  = Short.MIN_VALUE;
	/**
	 * scrollThumbTop is the thumb's offset from the track top and stays -1 until a scrollbar is
	 * drawn; copyStateFrom sets it back to -1, which turns off pointer scrolling until the next
	 * draw.
	 */
	private int   scrollThumbTop = -1, scrollThumbH = -1;

	/**
	 * The canvas supplies the sizes used by load and the key state used by paint and processKeys;
	 * the listener receives sendCommand.
	 */
	public FormPage(BaseCanvas canvas, CommandListener2 listenerArg)
	{
		this.canvas = canvas;
		this.listener = listenerArg;
	}

	/**
	 * Leaves canvas and listener unset.
	 */
	public FormPage()
	{
	}

	/**
	 * Layout cursor reused every frame: paint seeds it from the inner area and scrollY, children
	 * advance it, and processKeys reads its y and rowHeight from the last render to judge how far
	 * the content reaches.
	 */
	private TextMetrics layoutState = new TextMetrics();

	BaseCanvas canvas;

	/**
	 * Draws into the soft key rectangle near the end of render, after that rectangle is cleared to
	 * a solid color.
	 */
	private Painter softKeyPainter;

	/**
	 * When focus last moved; a tooltip shows between 1 s and 11 s after it.
	 */
	private long focusTime = 0;

	/**
	 * Title bar height, one line plus 6 px, also used as the soft key bar height; with a 14 px
	 * line it is 20.
	 */
	public static int titleHeight = TextMetrics.lineHeight + 6;

	/**
	 * Gap around the title and soft key bar in full-screen layout, also used by softKeyAt.
	 */
	private static int pad    = 5;
	/**
	 * Frame width subtracted in windowed layout.
	 */
	private static int border = 2;
	public  static int softKeyHeight = titleHeight;

	/**
	 * okScript runs on the OK key or the left soft key when nothing is focused; clipMode "n" drops
	 * the framed inner box and the tabs on full-screen pages.
	 */
	private String okScript, clipMode = "";

	/**
	 * Run script period in frames; it must not be zero, because paint takes the frame count modulo
	 * it.
	 */
	private int    refreshRate = 1;
	/**
	 * Tab strip height, one line plus 4 px.
	 */
	private static int labelHeight = TextMetrics.lineHeight + 4;
	/**
	 * On a tab form: the character that selects it by key ('0' to '9', '*' or '#') and its label.
	 */
	private char   labelKey    = 0;
	private String labelText;
	/**
	 * Index of the selected tab on a tabbed page.
	 */
	private int    selectedLabel;
	/**
	 * Text scrolled across the soft key bar; lab gives it a default.
	 */
	private String hint;

	/**
	 * Runs one frame for this page and, recursively, the pages stacked on it: the pending open
	 * script, opening a focused input, drawing, the run script and the timeout.
	 */
	public final void paint(Graphics g, SpriteRenderer renderer)
	{
		// Handle deferred open script
		if (openPending && openScript != null)
		{
			// Cleared first, so the open script runs once per load or setNext.
			openPending = false;
			getScript().run(openScript);
		}

		// Open the focused input element when the select key is pressed
		if (focused instanceof InputElement && focused.hasCommand()
			&& canvas.wasPressed((byte) 17) && ((InputElement) focused).mode != 116)
		{
			((InputElement) focused).open(this, true);
		}

		// Paint the form layout if not fully overlaid by next
		if (next == null || !next.isFullScreen())
		{
			// Sync the layout state with the content area
			layoutState.x = innerX;
			// The cursor starts each frame at the current scroll position, so a smaller scrollY
			// draws the content higher.
			layoutState.y = (short) scrollY;
			layoutState.clipHeight = innerHeight;
			layoutState.clipTop = innerY;
			layoutState.renderer = renderer;
			// render also processes keys when this is the topmost page.
			render(g, layoutState);
		}

		// Recursively paint next
		if (next != null)
		{
			// Painted after this page so stacked pages appear on top of it.
			next.paint(g, renderer);
		}

		// Re-run the run script every refreshRate frames
		if (runScript != null && running)
		{
			// The counter wraps back to 0 past 65535.
			this.blinkCounter++;
			if (this.blinkCounter > 65535)
			{
				this.blinkCounter = 0;
			}
			// With rf 3 the run script runs on frames 3, 6, 9 and so on.
			if (this.blinkCounter % refreshRate == 0)
			{
				getScript().run(runScript);
			}
		}

		// Handle timeout
		if (timeout != null && timerStart == 0)
		{
			// The timer starts on the first frame that sees a timeout.
			timerStart = BaseCanvas.currentTime;
		}
		long now;
		// Elapsed milliseconds shifted right by 10 approximate seconds: with lc 5, 6000 ms gives
		// 5, not yet enough, while 6144 ms gives 6 and fires.
		if (timeout != null && (now = BaseCanvas.currentTime) - timerStart >> 10 > Integer.parseInt(timeout))
		{
			if (parent != null)
			{
				// The timer resets and the parent takes this page's next page in its place, so
				// this page is no longer shown; onClose is not run on this path.
				timerStart = 0;
				parent.setNext(next);
			}
		}
	}

	/**
	 * Frame count used to pace runScript.
	 */
	private int blinkCounter;

	/**
	 * Draws background, tabs and children, measures the content, then draws tooltip, soft keys,
	 * title, frame and scrollbar and finally handles keys; returns the cursor as the children
	 * advanced it, or unchanged when the page is hidden.
	 */
	public final TextMetrics render(Graphics g, TextMetrics ls)
	{
		if (!visible)
		{
			return ls;
		}
		byte lineH = TextMetrics.lineHeight;

		// [left, right, bottom] of the selected tab
		int[] tabBounds = {0, 0, 0};

		// Everything that follows is drawn inside the page rectangle until the clip changes.
		g.setClip(left, top, width, height);

		if (template == null)
		{
			if (isFullScreen() && !isCompact())
			{
				if (clipMode.equals("n"))
				{
					// With clipMode "n" only a plain rounded background is drawn, with no inner
					// box and no tabs.
					g.setColor(Drawing.themeColors[Drawing.themeIndex][2]);
					g.fillRoundRect(0, 0, width, height, 5, 5);
				}
				else
				{
					// Full background
					g.setColor(Drawing.themeColors[Drawing.themeIndex][2]);
					g.fillRoundRect(0, 0, width, height, 5, 5);

					// The inner box starts 5 px in and just below the title bar, and its height
					// leaves the same band at the bottom for the soft key bar: with titleHeight 20
					// and height 320 it is 320 - 54 - 1 = 265, since + binds before <<.
					int boxX = left + 5;
					int boxY = top + 5 + titleHeight + 2;

					SpriteRenderer.drawTiledPattern(g, boxX, boxY, width - 10, height - (5 + titleHeight + 2 << 1) - 1, 0x22000000, 0, 1);

					// Label tabs
					if (labelCount > 0)
					{
						// Indicator for hidden tabs on the left
						int startX = boxX + 2;
						// When tabs are scrolled off to the left, an arrow is drawn first and the
						// tabs start 12 px further right.
						if (firstVisibleLabel > 0)
						{
							GameScreen.imageBank.drawItem(g, 7, startX, boxY + 2 + (labelHeight - 10) / 2, 0);
							startX += 12;
						}

						// Rebuilt each frame so pointer hits match the tabs just drawn.
						labelBounds = new Vector();
						for (int tabIndex = firstVisibleLabel; tabIndex < labelCount; ++tabIndex)
						{
							FormPage tab;
							// A tab index with no matching numeric form is skipped but still
							// counts as visible.
							if ((tab = findTabPage("" + tabIndex)) != null)
							{
								int tabWidth;
								if (tab.labelText != null)
								{
									// Tab width is the label width plus 4 px; a tab without a
									// label is sized from a fixed two-character text that is not
									// drawn.
									tabWidth = GameScreen.instance.font.stringWidth(tab.labelText) + 4;
								}
								else
								{
									tabWidth = GameScreen.instance.font.stringWidth("没有") + 4;
								}

								if (selectedLabel == tabIndex)
								{
									g.setColor(Drawing.themeColors[Drawing.themeIndex][24]);
								}
								else
								{
									g.setColor(Drawing.themeColors[Drawing.themeIndex][25]);
								}
								if (selectedLabel == tabIndex)
								{
									// The selected tab's span is kept so the box outline below can
									// leave a gap under it, and its clip is one pixel shorter,
									// which cuts off its bottom edge.
									tabBounds[0] = startX;
									tabBounds[1] = startX + tabWidth;
									tabBounds[2] = boxY + labelHeight;
									g.clipRect(startX, boxY + 2 - 1, tabWidth + 1, labelHeight);
								}
								else
								{
									g.clipRect(startX, boxY + 2 - 1, tabWidth + 1, labelHeight + 1);
								}
								g.fillRect(startX + 2, boxY + 2, tabWidth - 4, labelHeight);

								// The darker shade marks the selected tab while the page itself
								// holds focus.
								if (focused == this && selectedLabel == tabIndex)
								{
									SpriteRenderer.drawTiledPattern(g, startX + 2, boxY + 2, tabWidth - 4, labelHeight, 0x66000000, 0, 1);
								}
								else
								{
									SpriteRenderer.drawTiledPattern(g, startX + 2, boxY + 2, tabWidth - 4, labelHeight, 0x33000000, 0, 1);
								}

								g.setColor(Drawing.themeColors[Drawing.themeIndex][15]);
								g.drawRoundRect(startX + 1, boxY + 2, tabWidth - 3, labelHeight - 1, 4, 4);
								g.setColor(0x333333);
								g.drawRoundRect(startX, boxY + 2 - 1, tabWidth - 1, labelHeight + 1, 5, 5);

								if (selectedLabel == tabIndex)
								{
									g.setColor(Drawing.themeColors[Drawing.themeIndex][3]);
								}
								else
								{
									g.setColor(Drawing.themeColors[Drawing.themeIndex][11]);
								}
								// Flagged tabs blink
								if (tab.labelText != null && (!labelVisible[tabIndex] || GameScreen.frameCounter / 2 % 2 > 0))
								{
									// A flagged tab shows its text only while frameCounter / 2 is
									// odd, so 2 frames on and 2 off; unflagged tabs always show
									// it.
									g.drawString(tab.labelText, startX + 2, boxY + 2 + 1, Graphics.LEFT | Graphics.TOP);
								}

								// Advances past this tab and a 3 px gap; the bounds stored next
								// are recovered from the advanced startX.
								startX += tabWidth + 3;
								if (labelBounds != null)
								{
									labelBounds.addElement(new short[]{(short) (startX - tabWidth - 3), (short) (boxY + 2), (short) (startX - 3), (short) (boxY + 2 + labelHeight)});
								}

								if (tabIndex < labelCount - 1)
								{
									FormPage next;
									if ((next = findTabPage("" + (tabIndex + 1))) != null)
									{
										if (next.labelText != null)
										{
											tabWidth = GameScreen.instance.font.stringWidth(next.labelText) + 4;
										}
										else
										{
											tabWidth = GameScreen.instance.font.stringWidth("没有") + 4;
										}
										// Stops when the next tab would cross the right margin
										// (width - 8) or, if more tabs follow it, would leave no
										// 10 px for the right arrow: with width 240, startX 190
										// and a 40 px next tab, 230 > 232 is false, but with tabs
										// after it 240 > 232 stops here.
										if (startX + tabWidth > width - 5 - 3 || tabIndex < labelCount - 2 && startX + tabWidth + 10 > width - 5 - 3)
										{
											// If the selected tab lies past the last one that
											// fits, the window shifts right by the difference, and
											// the next frame draws from the new first tab.
											lastVisibleLabel = tabIndex;
											if (lastVisibleLabel < selectedLabel)
											{
												firstVisibleLabel += (selectedLabel - lastVisibleLabel);
												lastVisibleLabel += (selectedLabel - lastVisibleLabel);
											}
											break;
										}
									}
								}
							}
							// Restores the page clip after the per-tab clipRect.
							g.setClip(left, top, width, height);
							// Set for each tab reached, so without a break the last tab is the
							// last visible one.
							lastVisibleLabel = tabIndex;
						}
						// Indicator for more tabs on the right
						if (lastVisibleLabel < labelCount - 1)
						{
							// The right arrow sits just after the last tab, but never closer than
							// 18 px to the right edge.
							moreArrowX = startX < width - 5 - 3 - 10 ? startX : width - 5 - 3 - 10;
							GameScreen.imageBank.drawItem(g, 29, moreArrowX, boxY + 2 + (labelHeight - 10) / 2, 0);
						}
					}
				}
			}
			else if (title != null)
			{
				// Background below the title bar
				int bodyY = top + titleHeight + 2;
				// The body starts below the title bar and a 2 px gap.
				int bodyHeight = height - titleHeight - 2;
				if (parent != null && parent instanceof FormPage)
				{
					// Nested form: gradient drawn line by line with rounded corners
					for (int i = 0; i < bodyHeight; ++i)
					{
						// Nested forms get a vertical gradient from theme color 4 to 5, one row at
						// a time; the first two and last two rows are inset 2 and 1 px to round
						// the corners.
						g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][4], Drawing.themeColors[Drawing.themeIndex][5], i, bodyHeight));
						if (i == 0 || i == bodyHeight - 1)
						{
							g.fillRect(left + 2, bodyY + i, width - 4, 1);
						}
						else if (i == 1 || i == bodyHeight - 2)
						{
							g.fillRect(left + 1, bodyY + i, width - 2, 1);
						}
						else
						{
							g.fillRect(left, bodyY + i, width, 1);
						}
					}
					// Fills the 2 px gap under the title with the last gradient color still set.
					g.fillRect(left + 3, top + titleHeight, width - 6, 2);
				}
				else
				{
					// Top-level titled forms get a translucent pattern, alpha 0xd2, over both
					// theme colors.
					SpriteRenderer.drawTiledPattern(g, left + 3, top + titleHeight, width - 6, bodyHeight, Drawing.themeColors[Drawing.themeIndex][4] & 0xffffff | 0xd2000000, Drawing.themeColors[Drawing.themeIndex][5] & 0xffffff | 0xd2000000, 1);
				}
			}
			else if (parent != null && parent instanceof FormPage)
			{
				// An untitled nested form gets the same rounded gradient over its full height.
				for (int i = 0; i < height; ++i)
				{
					g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][4], Drawing.themeColors[Drawing.themeIndex][5], i, height));
					if (i == 0 || i == height - 1)
					{
						g.fillRect(left + 2, top + i, width - 4, 1);
					}
					else if (i == 1 || i == height - 2)
					{
						g.fillRect(left + 1, top + i, width - 2, 1);
					}
					else
					{
						g.fillRect(left, top + i, width, 1);
					}
				}
			}
			else
			{
				// No title — just a background
				SpriteRenderer.drawTiledPattern(g, left, top, width, height, Drawing.themeColors[Drawing.themeIndex][4] & 0xffffff | 0xcc000000, Drawing.themeColors[Drawing.themeIndex][5] & 0xffffff | 0xcc000000, 1);
			}
		}

		// Reset clip to form bounds
		g.setClip(left, top, width, height);

		// Centered background image
		if (SpriteRenderer.uiSprites != null && SpriteRenderer.uiSprites[1] != null)
		{
			// UI sprite 1, when loaded, is centered on the page behind the content.
			g.drawImage(SpriteRenderer.uiSprites[1].image, left + (width >> 1), top + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}

		// Clip to display content area
		g.clipRect(innerX, innerY, innerWidth + 1, innerHeight + 1);

		// Load the first tab's content
		FormPage tab;
		// A tabbed page with no children yet takes tab 0's content on its first render.
		if (labelCount > 0 && count == 0 && (tab = findTabPage("0")) != null)
		{
			copyStateFrom(tab);
			focused = null;
			ls.rowHeight = 0;
			scrollY = innerY;
		}

		// Paint children
		ls.rowHeight = 0;
		short startY = ls.y;
		// Content starts 2 px below scrollY.
		ls.y += 2;
		for (int i = 0; i < count; ++i)
		{
			// Each child draws itself and returns the cursor advanced past it.
			ls = getChild(i).render(g, ls);
		}

		// Tab chrome
		g.setClip(left, top, width, height - 30);
		if (labelCount > 0)
		{
			g.setColor(Drawing.themeColors[Drawing.themeIndex][15]);
			// The top edge runs from the left side to the selected tab and from its right end to
			// the right side, leaving the tab open into the box; the bottom edge is at height -
			// 35.
			g.drawLine(left + 8, tabBounds[2] + 1, (tabBounds[0]) + 1, tabBounds[2] + 1);
			g.drawLine((tabBounds[1]) - 2, tabBounds[2] + 1, left + 8 + width - 16, tabBounds[2] + 1);
			g.drawLine(left + 8, height - 35, left + 8 + width - 16, height - 35);
			g.drawLine(left + 8, tabBounds[2] + 1, left + 8, height - 35);
			g.drawLine(left + 8 + width - 16, tabBounds[2] + 1, left + 8 + width - 16, height - 35);
		}

		if (template != null)
		{
			// Template pages stop after their children.
			return ls;
		}
		// Content height is how far the cursor moved from scrollY, including the last row: with
		// scrollY 40 and the cursor ending at 420 with a 20 px row, it is 400.
		contentHeight = ls.y + ls.rowHeight - scrollY;

		g.setColor(0x3);

		// Tooltip of the focused element
		String tip;
		if (focused != null && (tip = focused.tooltip) != null
			&& (!focused.tooltipAlways && BaseCanvas.currentTime - focusTime > 1000 && BaseCanvas.currentTime - focusTime < 11000 || focused.tooltipAlways))
		{
			int tipX, tipY;
			// A full-width element gets a narrower tooltip, leaving room for the left offset.
			int tipWidth = focused.width == BaseCanvas.screenWidth ? focused.width - 15 - TextMetrics.charWidth : (int) focused.width;

			String[] lines = Drawing.wrapText(tip, tipWidth, TextMetrics.font);
			tipX = focused.left + TextMetrics.charWidth;
			// One line per wrapped string plus 2 px.
			int tipHeight = lines.length * TextMetrics.lineHeight + 2;

			// The tooltip sits above the element and moves below it when it would rise over innerY.
			tipY = focused.top - tipHeight;

			// Moved left to stay on screen, using the wrapped width.
			if (tipX + tipWidth > BaseCanvas.screenWidth)
			{
				tipX = BaseCanvas.screenWidth - tipWidth - 2;
			}
			if (lines.length == 1)
			{
				// A single line shrinks to its character count times charWidth plus 2, after the
				// screen check.
				tipWidth = lines[0].length() * TextMetrics.charWidth + 2;
			}
			if (tipY < innerY)
			{
				tipY = focused.top + TextMetrics.lineHeight;
			}

			g.setColor(0xfbf8b1);

			g.fillRect(tipX, tipY, tipWidth, tipHeight);
			g.setColor(0x808080);
			for (int line = 0; line < lines.length; ++line)
			{
				// 0x14 is Graphics.TOP | Graphics.LEFT.
				g.drawString(lines[line], tipX + 1, tipY + 1 + line * TextMetrics.lineHeight, 0x14);
			}

			g.drawRect(tipX, tipY, tipWidth, tipHeight);
		}

		// Soft key painter
		if (softKeyPainter != null)
		{
			// The soft key rectangle is cleared to a dark color before the painter draws at its
			// top-left corner.
			g.setClip(softKeyX, softKeyY, softKeyW, softKeyH);
			g.setColor(0x3e3a34);
			g.fillRect(softKeyX, softKeyY, softKeyW + 1, softKeyH);
			softKeyPainter.paint(this, g, softKeyX, softKeyY);
		}

		g.setColor(0xf9fe86);

		// Back to the whole screen for the soft keys and the title.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

		if (isFullScreen() && !isCompact())
		{
			// The soft key bar sits 5 px above the page bottom and is one title height tall.
			int barY = height - (5 + softKeyHeight);

			SpriteRenderer.drawTiledPattern(g, left + 6, barY + 1, width - 13, softKeyHeight - 3, 0x66000000, 0, 1);

			g.setColor(Drawing.themeColors[Drawing.themeIndex][22]);
			g.drawRoundRect(left + 5, barY, width - 11, softKeyHeight - 1, 5, 5);

			g.setColor(0x333333);
			g.drawRoundRect(left + 6, barY + 1, width - 13, softKeyHeight - 3, 4, 4);

			g.setColor(0xf9fe86);

			// The right key label is a fixed default unless rkt is set.
			String rightKey = "返回";
			if (rightKeyText != null)
			{
				rightKey = rightKeyText;
			}
			g.drawString(rightKey, BaseCanvas.screenWidth - 14, BaseCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.RIGHT);
			// A left label is drawn only when something is focused or when an ok script can run.
			if (focused != null)
			{
				String leftKey;
				// A focused InputElement always shows its fixed text, ignoring leftKeyText.
				if (focused instanceof InputElement)
				{
					leftKey = "输入";
				}
				else if (leftKeyText != null)
				{
					leftKey = leftKeyText;
				}
				else
				{
					leftKey = "确定";
				}
				g.drawString(leftKey, 14, BaseCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.LEFT);
			}
			else if (okScript != null)
			{
				String leftKey = "确定";
				if (leftKeyText != null)
				{
					leftKey = leftKeyText;
				}
				g.drawString(leftKey, 14, BaseCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.LEFT);
			}
			// Scrolling hint in soft key area
			if (hint != null)
			{
				int hintWidth = TextMetrics.font.stringWidth(hint);
				// The hint scrolls in a strip between the two soft key labels: with charWidth 12
				// and a 240 px screen, stripX is 48 and the strip is 144 px wide.
				int stripX = 14 + (TextMetrics.charWidth << 1) + 10;
				int stripWidth = BaseCanvas.screenWidth - (stripX << 1);
				g.setClip(stripX, barY, stripWidth, softKeyHeight - 3);
				// Once all but 5 px of the text has left the strip, at -95 for a 100 px hint, it
				// restarts at 139, just inside the right end.
				hintScroll -= 2;
				if (hintScroll <= -hintWidth + 5)
				{
					hintScroll = (short) (stripWidth - 5);
				}
				g.drawString(hint, stripX + hintScroll, BaseCanvas.screenHeight - 5 - 3, Graphics.BOTTOM | Graphics.LEFT);
				// Restores the full-screen clip after the hint strip.
				g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			}
		}

		if (title != null)
		{
			if (isFullScreen() && !isCompact())
			{
				// Full-screen title: a darkened band, centered outlined text and four mirrored
				// corner frames of UI sprite 0.
				SpriteRenderer.drawTiledPattern(g, left + 6, top + 6, width - 13, titleHeight - 3, 0x00000000, 0x88000000, 1);

				DataLoader.drawText(g, title, left + (width >> 1), top + 5 + 3, 0x947636, 0xf9fe86, Graphics.HCENTER | Graphics.TOP);

				g.setColor(Drawing.themeColors[Drawing.themeIndex][22]);
				g.drawRoundRect(left + 5, top + 5, width - 11, titleHeight - 1, 5, 5);
				g.setColor(0x333333);
				g.drawRoundRect(left + 6, top + 6, width - 13, titleHeight - 3, 4, 4);
				if (SpriteRenderer.uiSprites != null)
				{
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 8, top + 8, 0, SpriteRenderer.ROTATE_180);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 8 - 11, top + 8, 0, SpriteRenderer.FLIP_VERTICAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 8, top + titleHeight - 10, 0, SpriteRenderer.FLIP_HORIZONTAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 8 - 11, top + titleHeight - 10, 0, 0);
				}

			}
			else
			{
				// Windowed title: a translucent bar in theme colors 19 and 20 with plain centered
				// text.
				SpriteRenderer.drawTiledPattern(g, left + 1, top + 1, width - 3, titleHeight - 3, Drawing.themeColors[Drawing.themeIndex][19] & 0xffffff | 0xcc000000, Drawing.themeColors[Drawing.themeIndex][20] & 0xffffff | 0xdd000000, 1);

				g.setColor(0xf9fe86);
				g.drawString(title, left + (width >> 1), top + 3, Graphics.HCENTER | Graphics.TOP);

				g.setColor(Drawing.themeColors[Drawing.themeIndex][23]);
				g.drawRect(left + 1, top + 1, width - 3, titleHeight - 3);

				if (SpriteRenderer.uiSprites != null)
				{
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 3, top + 2, 0, SpriteRenderer.ROTATE_180);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 14, top + 2, 0, SpriteRenderer.FLIP_VERTICAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 3, top + titleHeight - 15, 0, SpriteRenderer.FLIP_HORIZONTAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 14, top + titleHeight - 15, 0, 0);
				}
			}
		}

		g.setColor(Drawing.themeColors[Drawing.themeIndex][3]);
		if (isFullScreen() && !isCompact())
		{
			g.setColor(Drawing.themeColors[Drawing.themeIndex][22]);
			// Full-screen frame: the outer rounded border, then, unless clipMode is "n", the inner
			// box with its own corners.
			g.drawRoundRect(left + 1, top + 1, width - 3, height - 3, 5, 5);
			if (!clipMode.equals("n"))
			{
				g.drawRoundRect(left + 5, top + 5 + titleHeight + 2, width - 10 - 1, height - (5 + titleHeight + 2 << 1) - 1, 5, 5);
				g.setColor(0x333333);
				g.drawRoundRect(left + 6, top + 6 + titleHeight + 2, width - 10 - 3, height - (5 + titleHeight + 2 << 1) - 3, 4, 4);
				if (SpriteRenderer.uiSprites != null)
				{
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 8, top + titleHeight + 10, 0, SpriteRenderer.ROTATE_180);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 8 - 11, top + titleHeight + 10, 0, SpriteRenderer.FLIP_VERTICAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 8, top + height - titleHeight - 10 - 12, 0, SpriteRenderer.FLIP_HORIZONTAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 8 - 11, top + height - titleHeight - 10 - 12, 0, 0);
				}
			}
		}
		else
		{
			// Windowed frame: a theme-colored outline with a dark inner line and corner sprites;
			// with a title, a 2 px separator sits under the title bar.
			g.setColor(Drawing.themeColors[Drawing.themeIndex][23]);
			if (title != null)
			{
				g.fillRect(left + 1, top + titleHeight - 2, width - 3, 2);
				// When GameScreen.loadFlag is 2 the separator gets an extra dark pattern.
				if (GameScreen.loadFlag == 2)
				{
					SpriteRenderer.drawTiledPattern(g, left + 1, top + titleHeight - 2, width - 3, 2, 0x99000000, 0, 3);
				}

				g.drawRect(left + 1, top, width - 3, height - 1);
				g.setColor(0x333333);
				g.drawRect(left + 2, top + 1, width - 5, height - 3);
				if (SpriteRenderer.uiSprites != null)
				{
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 3, top + titleHeight + 1, 0, SpriteRenderer.ROTATE_180);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 3 - 11, top + titleHeight + 1, 0, SpriteRenderer.FLIP_VERTICAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 3, top + height - 3 - 12, 0, SpriteRenderer.FLIP_HORIZONTAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 3 - 11, top + height - 3 - 12, 0, 0);
				}
			}
			else
			{
				g.drawRect(left, top, width - 1, height - 1);
				g.setColor(0x333333);
				g.drawRect(left + 1, top + 1, width - 3, height - 3);
				if (SpriteRenderer.uiSprites != null)
				{
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 3, top + 3, 0, SpriteRenderer.ROTATE_180);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 3 - 11, top + 3, 0, SpriteRenderer.FLIP_VERTICAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + 3, top + height - 3 - 12, 0, SpriteRenderer.FLIP_HORIZONTAL);
					SpriteRenderer.uiSprites[0].drawFrame(g, left + width - 3 - 11, top + height - 3 - 12, 0, 0);
				}
			}

			if (SpriteRenderer.extraSprites == null)
			{
				try
				{
					// The OK and back corner sprites are loaded from resources on the first
					// windowed render and kept in a static field shared by all pages.
					SpriteRenderer.extraSprites = new SpriteSheet[2];
					SpriteRenderer.extraSprites[0] = new SpriteSheet(Image.createImage("/ui/ok.png"));
					SpriteRenderer.extraSprites[1] = new SpriteSheet(Image.createImage("/ui/back.png"));
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}

			// Drawn in the bottom corners, where softKeyAt maps taps to zones 2 and 3.
			SpriteRenderer.extraSprites[0].drawFrame(g, left + 3, top + height - 3 - 9, 0, 0);
			SpriteRenderer.extraSprites[1].drawFrame(g, left + width - 3 - 9, top + height - 3 - 9, 0, 0);

		}

		// Scrollbar
		if (contentHeight > innerHeight)
		{
			// The track is the inner height less 4 px at each end.
			int trackTop = innerY + 4;
			int trackHeight = innerHeight - 8;
			g.setColor(0x490000);
			g.fillRect(left + width - 3 - 3 + 2, trackTop + 1, 3, trackHeight - 2);
			g.fillRect(left + width - 3 - 2 + 2, trackTop, 1, trackHeight);
			// Thumb position and size scale the track to the content. With innerY 40 and innerHeight
			// 200 the track is 44..236 (192 px). With content 384, the thumb is 98 px tall, and at
			// scrollY -152 its top is (40+152)*192/384 = 96 below the track top.
			scrollThumbTop = (innerY - scrollY) * trackHeight / contentHeight;
			scrollThumbH = trackHeight * trackHeight / contentHeight + 2;
			g.setColor(0xff609b);
			g.fillRect(left + width - 3 - 2 + 2, trackTop + scrollThumbTop + 1, 1, scrollThumbH - 2);
			g.fillRect(left + width - 3 - 3 + 2, trackTop + scrollThumbTop + 2, 3, scrollThumbH - 4);
		}

		if (Config.touchEnabled)
		{
			// Touch devices get a close label and sprite at the top-right corner, which softKeyAt
			// treats as the back zone.
			g.setColor(0xf9fe86);
			if (title == null)
			{
				g.drawString("关闭", left + width, top - 12, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(SpriteRenderer.ballSprites[1].image, left + width, top, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
			{
				g.drawString("关闭", left + width - 20, top, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(SpriteRenderer.ballSprites[1].image, left + width - 20, top + 12, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Process key input
		if (next == null && inputEnabled && !type.equals("sm"))
		{
			// Only the topmost page handles keys, once per rendered frame; "sm" strips and
			// globally disabled input skip it.
			processKeys();
		}

		return ls;
	}

	public final boolean isUpdateRequested()
	{
		// True once an up tag has been loaded.
		return updateRequested;
	}

	public final void setSoftKeyPainter(Painter painter)
	{
		softKeyPainter = painter;
	}

	public final FormPage findChild(String id)
	{
		// Searches only the direct child forms by exact name; tab forms already moved to tabPages
		// are not searched.
		for (int i = 0; i < childForms.size(); ++i)
		{
			FormPage fp;
			if ((fp = (FormPage) childForms.elementAt(i)).name != null && fp.name.equals(id))
			{
				return fp;
			}
		}
		return null;
	}

	/** The element named id in one of this page's child forms (depth first), else in this page, else null. */
	public final Drawing findDeep(String id)
	{
		Drawing found = null;
		for (int i = 0; found == null && i < childForms.size(); ++i)
		{
			found = ((FormPage) childForms.elementAt(i)).findDeep(id);
		}
		return found != null ? found : findByName(id);
	}

	private FormPage findTabPage(String key)
	{
		// Tab forms are found by their decimal index as name, so tab 2 must be named "2".
		if (tabPages != null)
		{
			for (int i = 0; i < tabPages.size(); ++i)
			{
				FormPage fp;
				if ((fp = (FormPage) tabPages.elementAt(i)).name != null && fp.name.equals(key))
				{
					return fp;
				}
			}
		}
		return null;
	}

	/**
	 * Turns pressed keys into one action per call, checked in order: the focused element's key
	 * scripts, tab switching, tab and element hot keys, focus moves and scrolling, back, ok and
	 * jump to top; anything left goes to the focused element. Most branches clear the keys and
	 * return so later rules do not fire on the same press.
	 */
	public final void processKeys()
	{
		if (next != null)
		{
			// Keys belong to the page stacked on top.
			next.processKeys();
			return;
		}
		if (focused == null)
		{
			Vector leaves = ContainerNode.collectLeaves(this, null);
			if (labelCount > 0)
			{
				// With tabs the page itself takes focus first, so left and right switch tabs.
				focused = this;
			}
			else if (leaves.size() > 0)
			{
				focused = (Drawing) leaves.firstElement();
				// Restarts the tooltip delay.
				focusTime = BaseCanvas.currentTime;
			}
		}
		if (canvas.hasAnyKey())
		{
			Vector leaves = ContainerNode.collectLeaves(this, null);
			// How far the content reached in the last render, measured from scrollY; compared with
			// innerHeight to tell whether the page can scroll.
			int maxScroll = layoutState.y + layoutState.rowHeight - scrollY;

			// Scripts bound to keys of the focused element
			if (focused != null && (focused.userKey1 > 0 || focused.userKey2 > 0))
			{
				int key;
				// getFirstKeyBit gives the index of a pressed key, matched against the element's
				// two user key codes.
				if ((key = canvas.getFirstKeyBit()) == focused.userKey1)
				{
					if (focused.userKeyScript1 != null)
					{
						getScript().run(focused.userKeyScript1);
						// Clearing the keys stops the same press from also moving focus.
						canvas.clearKeys();
						return;
					}
				}
				else if (key == focused.userKey2)
				{
					if (focused.userKeyScript2 != null)
					{
						getScript().run(focused.userKeyScript2);
						canvas.clearKeys();
						return;
					}
				}
			}

			// Cycle tabs
			if (labelCount > 0)
			{
				// Key 15 moves to the next tab at any time; key 13 does so only while the page
				// itself is focused, otherwise it moves focus right below.
				if (canvas.wasPressed((byte) 15) || canvas.wasPressed((byte) 13) && focused == this)
				{
					// Next tab
					selectedLabel++;
					// Past the last tab it wraps to the first and scrolls the strip back to the
					// start.
					if (selectedLabel > labelCount - 1)
					{
						selectedLabel = 0;
						firstVisibleLabel = 0;
					}
					// Going past the drawn window slides it one tab right; render adjusts the
					// window on the next frame.
					if (selectedLabel > lastVisibleLabel)
					{
						firstVisibleLabel++;
					}
					FormPage tab;
					if ((tab = findTabPage("" + selectedLabel)) != null)
					{
						// Swaps in the tab's content and resets focus and scroll to the top.
						copyStateFrom(tab);
						focused = null;
						layoutState.rowHeight = 0;
						scrollY = innerY;
					}
					canvas.clearKeys();
					return;
				}
				else if (canvas.wasPressed((byte) 12) && focused == this)
				{
					// Previous tab
					selectedLabel--;
					// Before the first tab it wraps to the last one.
					if (selectedLabel < 0)
					{
						selectedLabel = labelCount - 1;
						lastVisibleLabel = labelCount - 1;
					}
					if (selectedLabel < firstVisibleLabel)
					{
						lastVisibleLabel--;
					}
					FormPage tab;
					if ((tab = findTabPage("" + selectedLabel)) != null)
					{
						copyStateFrom(tab);
						focused = null;
						layoutState.rowHeight = 0;
						scrollY = innerY;
					}
					canvas.clearKeys();
					return;
				}

				int labelKey;
				// Tab hot keys: a tab's labkey minus '0' (48) is the key index, so labkey '3'
				// matches key 3, while '*' matches 15 and '#' 16; skipped while an InputElement
				// has focus.
				if ((labelKey = canvas.getFirstKeyBit()) != -1 && !(focused instanceof InputElement))
				{
					for (int i = 0; i < labelCount; ++i)
					{
						FormPage tab;
						// Every tab index below labelCount needs a form here, since the lookup
						// result is used without a check.
						if ((tab = findTabPage("" + i)).labelKey - 48 == labelKey
							|| tab.labelKey == '*' && labelKey == 15
							|| tab.labelKey == '#' && labelKey == 16)
						{
							// Pressing the selected tab's key only clears the keys.
							if (i != selectedLabel)
							{
								selectLabel("" + i);
							}
							canvas.clearKeys();
							return;
						}
					}
				}
			}

			// Numeric/special key — direct UI element activation
			int numKey;
			// Element hot keys use the same mapping and run the element at once.
			if ((numKey = canvas.getFirstKeyBit()) != -1 && !(focused instanceof InputElement))
			{
				Drawing element;
				UiElement ui;
				for (int i = 0; i < leaves.size(); ++i)
				{
					if ((element = (Drawing) leaves.elementAt(i)) instanceof UiElement)
					{
						if ((ui = (UiElement) element).hotkey - 48 == numKey
							|| ui.hotkey == '*' && numKey == 15
							|| ui.hotkey == '#' && numKey == 16)
						{
							focused = ui;
							// The element is focused and executed, then scrolled into view: above
							// the area the view moves down by the gap, below it moves up by the
							// gap plus a line.
							ui.execute();
							if (((Drawing) ui).top < innerY)
							{
								scrollY += innerY - ((Drawing) ui).top;
							}
							if (((Drawing) ui).top > innerY + innerHeight)
							{
								scrollY -= (((Drawing) ui).top - (innerY + innerHeight)) + TextMetrics.lineHeight;
							}
							canvas.clearKeys();
							return;
						}
					}
				}
			}

			// Directional movement
			int dir = -1;
			// The second key of each pair is ignored while an InputElement has focus, because &&
			// binds tighter than ||.
			if (canvas.wasPressed((byte) 10) || canvas.wasPressed((byte) 2) && !(focused instanceof InputElement))
			{
				// dir is 0 up, 1 down, 2 left and 3 right, and is also passed to findNeighbor.
				dir = 0;
			}
			else if (canvas.wasPressed((byte) 11) || canvas.wasPressed((byte) 8) && !(focused instanceof InputElement))
			{
				dir = 1;
			}
			else if (canvas.wasPressed((byte) 12) || canvas.wasPressed((byte) 4) && !(focused instanceof InputElement))
			{
				dir = 2;
			}
			else if (canvas.wasPressed((byte) 13) || canvas.wasPressed((byte) 6) && !(focused instanceof InputElement))
			{
				dir = 3;
			}

			if (dir == 1 || dir == 3)
			{
				// Down or Right
				int i;
				// indexOf gives -1 when nothing is focused, which makes i 0, the first leaf.
				if ((i = leaves.indexOf(focused) + 1) < leaves.size())
				{
					Drawing next = null;
					if (focused != null)
					{
						// The focused element's own neighbor lookup is tried first.
						next = focused.findNeighbor(focused, (byte) dir);
					}
					if (next == null && dir == 1)
					{
						// First element on another row
						for (int j = i; j < leaves.size(); ++j)
						{
							Drawing candidate;
							// Down falls back to the first later leaf in a different row, rows
							// being compared by top.
							if ((candidate = (Drawing) leaves.elementAt(j)).top != focused.top)
							{
								next = candidate;
								break;
							}
						}
					}
					if (next == null)
					{
						// Otherwise the next leaf in order.
						next = (Drawing) leaves.elementAt(i);
					}
					// Focus moves only if the target's row fits in the inner area; otherwise the
					// page scrolls one line and focus stays.
					if (next.top + layoutState.rowHeight <= innerY + innerHeight)
					{
						focused = next;
						focusTime = BaseCanvas.currentTime;
					}
					else
					{
						scrollY = scrollY - TextMetrics.lineHeight;
						if (layoutState.y - TextMetrics.lineHeight + layoutState.rowHeight <= innerY + innerHeight)
						{
							// This pins the view to the bottom: with innerY 40, maxScroll 300 and
							// innerHeight 200, scrollY becomes -60.
							scrollY = innerY - (maxScroll - innerHeight);
						}
					}
				}
				else if (scrollY != innerY - (maxScroll - innerHeight) && maxScroll >= innerHeight || leaves.size() <= 0)
				{
					// At the last leaf the page keeps scrolling a line at a time until the bottom
					// position innerY - (maxScroll - innerHeight) is reached, or whenever there
					// are no leaves.
					scrollY = scrollY - TextMetrics.lineHeight;
					if (layoutState.y - TextMetrics.lineHeight + layoutState.rowHeight <= innerY + innerHeight)
					{
						scrollY = innerY - (maxScroll - innerHeight);
					}
				}
				else
				{
					// At the bottom with the last leaf focused, focus and scroll wrap to the top.
					focused = (Drawing) leaves.firstElement();
					focusTime = BaseCanvas.currentTime;
					scrollY = innerY;
				}
				if (maxScroll < innerHeight)
				{
					// Content shorter than the area never scrolls.
					scrollY = innerY;
				}
				return;
			}

			// Left is ignored while an InputElement has focus.
			if (dir == 0 || !(focused instanceof InputElement) && dir == 2)
			{
				// Up or Left
				int i;
				// Up and left mirror the down and right rules with the previous leaf.
				if ((i = leaves.indexOf(focused) - 1) >= 0)
				{
					Drawing prev = null;
					if (focused != null)
					{
						prev = focused.findNeighbor(focused, (byte) dir);
					}
					if (prev == null && dir == 0)
					{
						// Last element on another row
						for (int j = i; j >= 0; --j)
						{
							Drawing candidate;
							// Up falls back to the nearest earlier leaf in a different row.
							if ((candidate = (Drawing) leaves.elementAt(j)).top != focused.top)
							{
								prev = candidate;
								break;
							}
						}
					}
					if (prev == null)
					{
						prev = (Drawing) leaves.elementAt(i);
					}
					// Focus moves only if the target is not above the area; otherwise the view
					// scrolls up a line, no further than the top.
					if (prev.top >= innerY)
					{
						focused = prev;
						focusTime = BaseCanvas.currentTime;
					}
					else
					{
						scrollY = scrollY + TextMetrics.lineHeight;
						if (scrollY > innerY)
						{
							scrollY = innerY;
						}
					}
				}
				else if (labelCount > 0)
				{
					// From the first leaf of a tabbed page, focus returns to the page so left and
					// right switch tabs.
					focused = this;
				}
				else if (scrollY == innerY && leaves.size() > 0)
				{
					// At the top with no earlier leaf, focus wraps to the last leaf and the view
					// to the bottom.
					focused = (Drawing) leaves.elementAt(leaves.size() - 1);
					focusTime = BaseCanvas.currentTime;
					scrollY = innerY - (maxScroll - innerHeight);
				}
				else
				{
					// Not yet at the top: scroll up a line, clamped to innerY.
					scrollY = scrollY + TextMetrics.lineHeight;
					if (scrollY > innerY)
					{
						scrollY = innerY;
					}
				}
				if (maxScroll < innerHeight)
				{
					scrollY = innerY;
				}
				return;
			}

			// Back
			if (canvas.wasPressed((byte) 18) || canvas.wasPressed((byte) 16) && !(focused instanceof InputElement))
			{
				// Key 18 always goes back; key 16 does unless an InputElement is focused.
				goBack();
				canvas.clearKeys();
				return;
			}

			// OK script when nothing is focused
			if (focused == null && (canvas.wasPressed((byte) 17) || canvas.wasPressed((byte) 15)) && okScript != null)
			{
				// Keys 17 and 15 run the ok script when nothing has focus.
				getScript().run(okScript);
				canvas.clearKeys();
				return;
			}

			// Back to the top of the form
			if (canvas.wasPressed((byte) 0) && !(focused instanceof InputElement))
			{
				if (focused != null)
				{
					// Key 0 returns focus to the first leaf, if anything was focused, and scrolls
					// to the top; no return follows, so a visible focused element is still
					// activated below.
					focused = (Drawing) leaves.firstElement();
					focusTime = BaseCanvas.currentTime;
				}
				scrollY = innerY;
				canvas.clearKeys();
			}

			// Let a visible focused element handle the keys
			if (focused != null && focused.top >= innerY && focused.top <= innerY + innerHeight)
			{
				// Only an element whose top lies inside the inner area gets the keys.
				focused.activate();
			}
		}
	}

	/**
	 * Maps a tap, in order, to the tab arrows, a tab, the OK and back zones, an element and the
	 * scrollbar; taps go to the topmost page.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (!inputEnabled)
		{
			return;
		}

		if (next != null)
		{
			next.pointerPressed(x, y);
			return;
		}
		Vector leaves = ContainerNode.collectLeaves(this, null);

		if (focused == null && leaves.size() > 0)
		{
			// Without focus the first leaf takes it; only a UiElement restarts the tooltip timer.
			focused = (Drawing) leaves.firstElement();
			if (focused instanceof UiElement)
			{
				focusTime = BaseCanvas.currentTime;
			}
		}

		// Tab arrows and tabs
		if (labelCount > 0)
		{
			// Arrow taps move one tab and stop at the ends instead of wrapping as the keys do.
			if (labelAt(x, y) == 0)
			{
				selectedLabel--;
				if (selectedLabel < 0)
				{
					selectedLabel = 0;
				}
				if (selectedLabel < firstVisibleLabel)
				{
					firstVisibleLabel--;
				}
				FormPage tab;
				if ((tab = findTabPage("" + selectedLabel)) != null)
				{
					copyStateFrom(tab);
					focused = null;
					layoutState.rowHeight = 0;
					scrollY = innerY;
				}
				return;
			}
			else if (labelAt(x, y) == 1)
			{
				selectedLabel++;
				if (selectedLabel > labelCount - 1)
				{
					selectedLabel = labelCount - 1;
				}
				if (selectedLabel > lastVisibleLabel)
				{
					firstVisibleLabel++;
				}
				FormPage tab;
				if ((tab = findTabPage("" + selectedLabel)) != null)
				{
					copyStateFrom(tab);
					focused = null;
					layoutState.rowHeight = 0;
					scrollY = innerY;
				}
				return;
			}

			if (labelBounds != null && labelBounds.size() > 0)
			{
				for (int i = 0; i < labelBounds.size(); ++i)
				{
					short[] coords = (short[]) labelBounds.elementAt(i);
					if (x >= coords[0] && x <= coords[2] && y >= coords[1] && y <= coords[3])
					{
						// labelBounds starts at firstVisibleLabel, so entry i is tab
						// firstVisibleLabel + i.
						selectedLabel = firstVisibleLabel + i;
						FormPage tab;
						if ((tab = findTabPage("" + selectedLabel)) != null)
						{
							copyStateFrom(tab);
							focused = null;
							layoutState.rowHeight = 0;
							scrollY = innerY;
						}
						return;
					}
				}
			}
		}

		// The left soft key, the bottom-left corner or touch zone 2 act as OK: the focused element
		// gets the tap, otherwise the ok script runs.
		if (softKeyAt(x, y) == 0 || softKeyAt(x, y) == 2 || BaseCanvas.getTouchZone(x, y) == 2)
		{
			if (focused != null)
			{
				focused.onPointerPressed(x, y);
				return;
			}
			if (okScript != null)
			{
				getScript().run(okScript);
				return;
			}
			return;
		}

		// The right soft key, the touch close box, the bottom-right corner or touch zone 1 go
		// back.
		if (softKeyAt(x, y) == 1 || softKeyAt(x, y) == 3 || BaseCanvas.getTouchZone(x, y) == 1)
		{
			goBack();
			return;
		}
		Drawing matched = null;
		Drawing d;
		// The loop does not break, so where leaves overlap the last one containing the point wins.
		for (int i = 0; i < leaves.size(); ++i)
		{
			if ((d = (Drawing) leaves.elementAt(i)).contains(x, y))
			{
				matched = d;
				if (d instanceof UiElement)
				{
					focusTime = BaseCanvas.currentTime;
				}
			}
		}
		// A tap on the already focused element is passed to it; the first tap on another element
		// only focuses it.
		if (matched == focused && focused != null)
		{
			focused.onPointerPressed(x, y);
		}
		if (matched != null)
		{
			focused = matched;
		}

		// Scrollbar taps count only once a scrollbar has been drawn.
		if (scrollThumbTop != -1)
		{
			if (scrollZone(x, y) == 0)
			{
				// On the thumb: start a thumb drag.
				dragStartY = y;
			}
			else if (scrollZone(x, y) == 1)
			{
				// On the track above the thumb: scroll up by the distance from the tap to the
				// thumb top, 1:1 in pixels, so a thumb top at 100 and a tap at 60 add 40 to
				// scrollY.
				scrollY += innerY + 4 + scrollThumbTop - y;
			}
			else if (scrollZone(x, y) == 2)
			{
				// On the track below: scroll down by the distance from the thumb bottom to the
				// tap.
				scrollY -= y - (innerY + 4 + scrollThumbTop + scrollThumbH);
			}
			else if (scrollZone(x, y) == 3)
			{
				// In the content area: start a content drag.
				dragPrevY = y;
			}
		}
	}

	public final void pointerReleased(int px, int py)
	{
		if (next != null)
		{
			next.pointerReleased(px, py);
			return;
		}
		// Ends whichever drag was in progress.
		dragStartY = -1;
		dragPrevY = -1;
	}

	/**
	 * Scrolls by pointer movement for whichever drag pointerPressed started, scaled from track
	 * pixels to content pixels.
	 */
	public final void pointerDragged(int px, int py)
	{
		if (next != null)
		{
			next.pointerDragged(px, py);
			return;
		}
		int trackHeight = innerHeight - 8;
		if (dragStartY != -1)
		{
			// Track pixels are scaled to content pixels. With a 192-px track and 384 of content, a
			// 10-px thumb drag moves the content by 20. The result is clamped between the top
			// (innerY) and the bottom (innerY - (contentHeight - innerHeight)).
			scrollY += (dragStartY - py) * contentHeight / trackHeight;
			if (scrollY >= innerY)
			{
				scrollY = innerY;
			}
			else if (scrollY <= innerY - (contentHeight - innerHeight))
			{
				scrollY = innerY - (contentHeight - innerHeight);
			}
			dragStartY = py;
		}
		if (dragPrevY != -1)
		{
			// Content drags go the other way: moving the finger up 10 px with a 192 px track and
			// 384 of content lowers scrollY by 20, showing later content.
			scrollY -= (dragPrevY - py) * contentHeight / trackHeight;
			if (scrollY >= innerY)
			{
				scrollY = innerY;
			}
			else if (scrollY <= innerY - (contentHeight - innerHeight))
			{
				scrollY = innerY - (contentHeight - innerHeight);
			}
			dragPrevY = py;
		}
	}

	// 0: scroll thumb, 1: track above it, 2: track below it, 3: content area
	private int scrollZone(int px, int py)
	{
		// The scrollbar strip is the 8 px at the right edge; the bounds are strict, so a tap
		// exactly on the thumb's top or bottom row falls in no zone.
		if (px > left + width - 3 - 5 && py > innerY + 4 + scrollThumbTop && px < left + width && py < innerY + 4 + scrollThumbTop + scrollThumbH)
		{
			return 0;
		}
		else if (px > left + width - 3 - 5 && px < left + width && py > innerY + 4 && py < innerY + 4 + scrollThumbTop)
		{
			return 1;
		}
		else if (px > left + width - 3 - 5 && px < left + width && py > innerY + 4 + scrollThumbTop + scrollThumbH && py < innerY + innerHeight)
		{
			return 2;
		}
		else if (px > left && py > innerY && px < left + width - 3 - 5 - 5 && py < innerY + innerHeight)
		{
			// The content area lies inside the inner height and left of a 13 px band at the right
			// edge.
			return 3;
		}
		return -1;

	}

	/**
	 * Zones 0 and 1 are the left and right soft key labels in the screen's bottom bar, each about
	 * two characters wide from 14 px in; zone 1 also covers the touch close box, and 2 and 3 are
	 * the 10 px bottom corners of the page where the OK and back sprites sit.
	 */
	private byte softKeyAt(int pointerX, int pointerY)
	{
		if (pointerX > 8 && pointerY > BaseCanvas.screenHeight - titleHeight - pad && pointerX < 14 + (TextMetrics.charWidth << 1) + 2 && pointerY < BaseCanvas.screenHeight - pad)
		{
			return 0;
		}
		if (pointerX > BaseCanvas.screenWidth - 14 - (TextMetrics.charWidth << 1) - 2 && pointerY > BaseCanvas.screenHeight - titleHeight - pad && pointerX < BaseCanvas.screenWidth - 8 && pointerY < BaseCanvas.screenHeight - pad)
		{
			return 1;
		}

		// The close box spans 40 px around the top-right corner; with a title it reaches 30 px
		// further left and 20 px further down, around the label drawn at width - 20.
		if (Config.touchEnabled && pointerX > left + width - 20 - (title == null ? 0 : 30) && pointerX < left + width + 20 && pointerY > top - 20 && pointerY < top + 20 + (title == null ? 0 : 20))
		{
			return 1;
		}

		if (pointerX >= left && pointerX <= left + 10 && pointerY >= top + height - 10 && pointerY <= top + height)
		{
			return 2;
		}
		else if (pointerX >= left + width - 10 && pointerX <= left + width && pointerY >= top + height - 10 && pointerY <= top + height)
		{
			return 3;
		}
		return -1;
	}

	/**
	 * Returns 0 for the left tab arrow and 1 for the right one, each tested only while it is
	 * drawn; the band is the tab strip at top + titleHeight + 9.
	 */
	private byte labelAt(int px, int py)
	{
		// x 7 to 17 is in screen coordinates, matching the arrow drawn at left + 7 when the page
		// starts at x 0.
		if (firstVisibleLabel > 0 && px >= 7 && px <= 7 + 10 && py >= top + 5 + titleHeight + 4 && py <= top + 5 + titleHeight + 4 + labelHeight)
		{
			return 0;
		}
		else if (lastVisibleLabel < labelCount - 1 && px >= moreArrowX && px <= moreArrowX + 10 && py >= top + 5 + titleHeight + 4 && py <= top + 5 + titleHeight + 4 + labelHeight)
		{
			return 1;
		}
		return -1;
	}

	/**
	 * Closing steps shared by goBack and dismiss: drop focus, stop the run script, run the close
	 * script and reset the timeout.
	 */
	public final void onClose()
	{
		// Clear focus
		focused = null;
		running = false;
		if (closeScript != null)
		{
			getScript().run(closeScript);
		}
		timerStart = 0;
		if (name != null)
		{
			if (name.endsWith("chat"))
			{
				// Closing a page whose name ends in "chat" clears the unread flag of the current
				// chat tab in Data.
				Data.unreadChannels[Data.chatTab] = false;
			}
		}
	}

	/**
	 * Set when an up tag is loaded.
	 */
	private boolean updateRequested;

	/**
	 * Page script from an s tag; getScript creates an empty one when absent, and a tab with its
	 * own script replaces it.
	 */
	private PageScript script;

	/**
	 * ob attributes appended as "script:flag" text, read by goBack.
	 */
	private StringBuffer backScript = new StringBuffer();

	/**
	 * Set after an lw attribute on touch devices; later w and lw attributes of the same tag leave
	 * the width alone.
	 */
	private boolean widthLocked = false;

	/**
	 * Screens up to 128x160 with no tabs use full-screen sizes and no title.
	 */
	private boolean isCompact()
	{
		if (BaseCanvas.screenWidth <= 128 && BaseCanvas.screenHeight <= 160 && labelCount == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Builds the page from a parser on its form start tag: attributes first, then size and
	 * position, then child tags up to the matching end tag, then tab forms and layout.
	 */
	public final void load(Parser parser)
	{
		// Depth of this form's start tag, used to tell its own end tag from those of nested forms.
		parseDepth = parser.getDepth();
		int formX = Short.MIN_VALUE;
		int formY = Short.MIN_VALUE;
		int attrCount = parser.getAttributeCount();
		for (int i = 0; i < attrCount; ++i)
		{
			// Each attribute is parsed in its own try, so a malformed number is printed and
			// skipped while the others still load.
			try
			{
				String name = parser.getAttributeName(i);
				String value = parser.getAttributeValue(i);

				if (name.equals("tp"))
				{
					template = value;
				}
				else if (name.equals("nm"))
				{
					this.name = value;
				}
				else if (name.equals("tl"))
				{
					title = value;
				}
				else if (name.equals("pic"))
				{
					setPicture(Integer.parseInt(value));
				}
				else if (name.equals("w") || name.equals("lw"))
				{
					if (!widthLocked)
					{
						if (value.indexOf('%') >= 0)
						{
							String trimmed = value.trim();
							// Percent of the canvas width: "50%" on a 240 px canvas gives 120.
							width = (short) (Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * canvas.getWidth() / 100);
						}
						else if (value.indexOf("#") >= 0)
						{
							String trimmed = value.trim();
							// "#n" is n times the width of a wide character plus 24 px of frame,
							// capped at the screen width: "#10" with 12 px characters gives 144.
							width = (short) (Short.parseShort(trimmed.substring(1)) * TextMetrics.font.stringWidth("中"));
							width += 24;
							if (width > BaseCanvas.screenWidth)
							{
								width = (short) BaseCanvas.screenWidth;
							}
						}
						else
						{
							width = Short.parseShort(value);
						}
						// Compact screens force full width.
						if (isCompact())
						{
							width = (short) BaseCanvas.screenWidth;
						}
					}
					if (Config.touchEnabled && name.equals("lw"))
					{
						widthLocked = true;
					}
				}
				else if (name.equals("h"))
				{
					if (value.indexOf('%') >= 0)
					{
						String trimmed = value.trim();
						height = (short) (Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * canvas.getHeight() / 100);
					}
					else if (value.indexOf("#") >= 0)
					{
						String trimmed = value.trim();
						// "#n" heights are n lines, capped at the screen height.
						height = (short) (Short.parseShort(trimmed.substring(1)) * TextMetrics.lineHeight);
						if (height > BaseCanvas.screenHeight)
						{
							height = (short) BaseCanvas.screenHeight;
						}
					}
					else
					{
						height = Short.parseShort(value);
					}
					if (isCompact())
					{
						height = (short) BaseCanvas.screenHeight;
					}
				}
				else if (name.equals("x"))
				{
					if (value.indexOf('%') >= 0)
					{
						String trimmed = value.trim();
						// x and y stay Short.MIN_VALUE when absent, which later means centered.
						formX = Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * canvas.getWidth() / 100;
					}
					else
					{
						formX = Short.parseShort(value);
					}
				}
				else if (name.equals("y"))
				{
					if (value.indexOf('%') >= 0)
					{
						String trimmed = value.trim();
						formY = Short.parseShort(trimmed.substring(0, trimmed.length() - 1)) * canvas.getHeight() / 100;
					}
					else
					{
						formY = Short.parseShort(value);
					}
				}
				else if (name.equals("pl"))
				{
					placement = value;
				}
				else if (name.equals("run"))
				{
					runScript = value;
					// The run script starts active.
					running = true;
				}
				else if (name.equals("ob"))
				{
					// Several ob attributes concatenate.
					backScript.append(value);
				}
				else if (name.equals("lc"))
				{
					timeout = value;
				}
				else if (name.equals("ub"))
				{
					upLimit = Integer.parseInt(value);
				}
				else if (name.equals("type"))
				{
					type = value;
				}
				else if (name.equals("open"))
				{
					openScript = value;
					// The open script waits for the first paint.
					openPending = true;
				}
				else if (name.equals("close"))
				{
					closeScript = value;
				}
				else if (name.equals("lkt"))
				{
					leftKeyText = value;
				}
				else if (name.equals("rkt"))
				{
					rightKeyText = value;
				}
				else if (name.equals("ol"))
				{
					okScript = value;
				}
				else if (name.equals("rf"))
				{
					refreshRate = Integer.parseInt(value);
				}
				else if (name.equals("cr"))
				{
					clipMode = value;
				}
				else if (name.equals("cc"))
				{

				}
				else if (name.equals("lab"))
				{
					if (value != null && !value.equals(""))
					{
						// A positive count sizes labelVisible and sets the default hint unless an
						// earlier msg set one; a later msg still replaces it.
						labelCount = Integer.parseInt(value);
						if (labelCount > 0)
						{
							labelVisible = new boolean[labelCount];
							if (hint == null)
							{
								hint = "按*号键切换标签";
							}
						}
					}
				}
				else if (name.equals("labtxt"))
				{
					labelText = value;
				}
				else if (name.equals("labkey"))
				{
					if (value != null && value.length() > 0)
					{
						// Only the first character counts.
						labelKey = value.charAt(0);
					}
				}
				else if (name.equals("msg"))
				{
					hint = value;
				}
				else if (name.equals("hide"))
				{
					if (value != null && !value.equals("n"))
					{
						// Any hide value other than "n" hides the page, and render then draws
						// nothing.
						visible = false;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (labelKey != 0 && labelText != null && labelText.length() > 0)
		{
			// The key character is prefixed to the tab label: labkey "2" and labtxt "Bag" give
			// "2Bag".
			labelText = labelKey + labelText;
		}
		if (isCompact())
		{
			// Compact pages have no title bar.
			title = null;
		}

		if (type != null && type.equals("sm"))
		{
			// "sm" overrides size and place with an 80% wide strip, one line high, 10% in and at y
			// 2; inputEnabled is static, so this turns off input for every page until
			// setInputEnabled is called.
			formX = canvas.getWidth() * 10 / 100;
			formY = 2;
			width = (short) ((canvas.getWidth() * 80) / 100);
			height = (short) (TextMetrics.lineHeight + 4);
			inputEnabled = false;
		}

		if (width == Short.MIN_VALUE)
		{
			// Missing sizes default to the whole canvas.
			width = (short) canvas.getWidth();
		}

		if (height == Short.MIN_VALUE)
		{
			height = (short) canvas.getHeight();
		}

		// Scale designed sizes to the current font
		if (width != canvas.getWidth())
		{
			// Sizes other than the full canvas are designed for 12 px characters: the 29 px of
			// frame stays and the rest scales by charWidth / 12, so width 200 with 16 px
			// characters becomes 29 + 171 * 16 / 12 = 257.
			width = (short) ((8 + 5 + 16 + ((width - 8 - 5 - 16) * TextMetrics.charWidth / 12)));
		}
		if (height != canvas.getHeight())
		{
			int area = 4 + 4;
			int col = (height - area) / 14;
			// Heights keep 8 px plus 2 px per 14 px row and scale the rest by lineHeight / 12:
			// height 148 gives 10 rows and 28 + 120 * 18 / 12 = 208 with 18 px lines.
			height = (short) (8 + (col << 1) + (((height - area - (col << 1)) * TextMetrics.lineHeight) / 12));
		}

		if (formX == Short.MIN_VALUE)
		{
			// Centered when no position was given.
			formX = (short) ((canvas.getWidth() - width) >> 1);
		}

		if (formY == Short.MIN_VALUE)
		{
			formY = (short) ((canvas.getHeight() - height) >> 1);
		}

		if (placement != null && placement.equals("ld"))
		{
			// "ld" pins the page 2 px from the bottom-left corner.
			formX = 2;
			formY = (short) (BaseCanvas.screenHeight - height - 2);
		}

		if (!isFullScreen())
		{
			// Windowed pages larger than the canvas shrink to it with a 2 px margin.
			if (width > canvas.getWidth())
			{
				width = (short) (canvas.getWidth() - 4);
				formX = 2;
			}
			if (height > canvas.getHeight())
			{
				height = (short) (canvas.getHeight() - 4);
				formY = 2;
			}
		}

		do
		{
			// Walks the events inside the form; addText sees each event before its tag is handled.
			parser.next();
			String tagName = parser.getName();
			addText(parser);
			if (parser.getEventType() == Parser.START_TAG)
			{
				if (tagName.equals("form"))
				{
					// Nested forms share the canvas and listener and load recursively, consuming
					// their own end tag.
					FormPage form = new FormPage(canvas, listener);
					childForms.addElement(form);
					form.load(parser);
				}
				else if (tagName.equals("up"))
				{
					// up requests an update and sizes the soft key area; its side is the first
					// character of t.
					updateRequested = true;

					String value;
					if ((value = parser.getAttributeValue(null, "w")) != null)
					{
						softKeyW = Short.parseShort(value);
					}
					if ((value = parser.getAttributeValue(null, "h")) != null)
					{
						softKeyH = Short.parseShort(value);
					}
					if ((value = parser.getAttributeValue(null, "t")) != null)
					{
						softKeySide = (byte) value.charAt(0);
					}
					Drawing.skipUntil(parser, tagName);
				}
				else if (tagName.equals("s"))
				{
					String scriptText;
					// nextText reads from the s start tag to its end tag.
					scriptText = parser.nextText();
					// The script is built from the tag's text and bound to this page's builtins.
					script = new PageScript();
					script.load(scriptText);
					script.setBuiltins(new PageBuiltins(this));
					Drawing.skipUntil(parser, tagName);
				}
				else
				{
					// Any other tag becomes a child element.
					createChild(parser);
				}
				// Each child handler must leave the parser on that child's end tag.
				parser.require(Parser.END_TAG, null, tagName);
			}
			if ((parser.getEventType() != Parser.END_TAG) || (!parser.getName().equals("form")))
			{
				continue;
			}
			// A form end tag at another depth belongs to a nested form.
			if (parseDepth != parser.getDepth())
			{
				continue;
			}
			// End tag matches
			break;
		}
		while (true);

		// Forms with numeric names hold the tab contents
		if (labelCount > 0)
		{
			// Numerically named child forms move to tabPages; after a removal i and c step back so
			// the form that slid into index i is not skipped.
			for (int i = 0, c = childForms.size(); i < c; ++i)
			{
				FormPage form;
				if (tabPages == null)
				{
					tabPages = new Vector(0);
				}
				if (isNumeric((form = (FormPage) childForms.elementAt(i)).name))
				{
					tabPages.addElement(form);
					childForms.removeElementAt(i);
					i--;
					c--;
				}
			}
		}
		// Position is applied last, once size and title are final.
		layout(formX, formY);

	}

	private static boolean isNumeric(String value)
	{
		// True when every character is a digit.
		int len = value.length();
		for (int i = 0; i < len; ++i)
		{
			if (!Character.isDigit(value.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Selects tab tabName, a decimal index, sliding the visible window to contain it (first 0,
	 * last 3 and tab 5 give the window 2 to 5), then loads that tab's content.
	 */
	public final void selectLabel(String tabName)
	{
		int i;
		// The right shift needs a window computed by render; while lastVisibleLabel is 0 it is
		// skipped.
		if ((i = Integer.parseInt(tabName)) > lastVisibleLabel && lastVisibleLabel > 0)
		{
			firstVisibleLabel += (i - lastVisibleLabel);
			lastVisibleLabel += (i - lastVisibleLabel);
		}
		else if (i < firstVisibleLabel)
		{
			lastVisibleLabel -= (firstVisibleLabel - i);
			firstVisibleLabel -= firstVisibleLabel - i;
		}
		selectedLabel = i;
		FormPage tab;
		if ((tab = findTabPage("" + selectedLabel)) != null)
		{
			copyStateFrom(tab);
			focused = null;
			layoutState.rowHeight = 0;
			scrollY = innerY;
		}
	}

	/**
	 * True when this page or any page stacked above it fills the screen.
	 */
	public final boolean reachesFullscreen()
	{
		FormPage page = this;
		while (!page.isFullScreen())
		{
			if (page.next == null)
			{
				return false;
			}
			page = page.next;
		}
		return true;
	}

	/**
	 * The topmost page of the chain starting here.
	 */
	public final FormPage getLastSibling()
	{
		FormPage last = this;
		while (last.next != null)
		{
			last = last.next;
		}

		return last;
	}

	public final Drawable getParent()
	{
		return parent;
	}

	/**
	 * Closes this page with onClose and release, runs the back script and, unless its flag is "0"
	 * or ub is positive, unlinks the page from its parent and restarts the parent's run script.
	 */
	public final void goBack()
	{
		// goBack works on a copy, so backScript keeps its full "script:flag" text for later
		// closes. A flag of "0" returns before the page is unlinked from its parent.
		StringBuffer remaining = new StringBuffer(backScript.toString());
		onClose();
		release();

		if (remaining.length() != 0)
		{
			String script = UiElement.readUntil(remaining, ':');
			getScript().run(script);
			if ("0".equals(UiElement.readUntil(remaining, ':')))
			{
				return;
			}
		}
		if (upLimit > 0)
		{
			return;
		}

		if (parent != null)
		{
			parent.setNext(null);
			if (parent instanceof FormPage && ((FormPage) parent).runScript != null)
			{
				((FormPage) parent).running = true;
			}
		}
		// The hint starts again at the strip's left edge.
		hintScroll = 0;
	}

	/**
	 * Makes the selected tab's content current: the page shares the tab's children and takes its
	 * scripts, callbacks and settings, while its own size, tabs and hint stay.
	 */
	private void copyStateFrom(FormPage src)
	{
		// Copy ContainerNode state

		children = src.children;
		// The children array is shared rather than copied, and each child is reparented to this
		// page.
		count = src.count;
		for (int i = 0; i < count; ++i)
		{
			if (children[i] != null)
			{
				children[i].parent = this;
			}
		}

		// Callbacks
		listener = src.listener;

		softKeyPainter = src.softKeyPainter;
		// FormPage children
		int size = src.childForms.size();
		for (int i = 0; i < size; ++i)
		{
			// Child forms accumulate across tab switches; contains keeps each one once.
			if (!childForms.contains(src.childForms.elementAt(i)))
			{
				childForms.addElement(src.childForms.elementAt(i));
			}
		}

		// Session state
		if (src.title != null)
		{
			// A tab without a title keeps the page's title.
			title = src.title;
		}
		upLimit = src.upLimit;
		running = src.running;
		key = src.key;

		// Timeout
		timeout = src.timeout;
		timerStart = src.timerStart;

		// Scripts (a tab without its own keeps the page's)
		if (src.script != null)
		{
			// A tab without a script keeps the page's script.
			script = src.script;
		}
		backScript = src.backScript;
		runScript = src.runScript;

		// Soft key area
		softKeySide = src.softKeySide;
		// Pointer scrolling is off until the scrollbar is drawn again, and any drag is dropped.
		scrollThumbTop = -1;

		dragStartY = dragPrevY = -1;

		openPending = src.openPending;
		openScript = src.openScript;
		closeScript = src.closeScript;
		focusTime = 0;
		leftKeyText = src.leftKeyText;
		rightKeyText = src.rightKeyText;
		okScript = src.okScript;
		refreshRate = src.refreshRate;
	}

	public final boolean isFullScreen()
	{
		// Only the exact screen size counts; a page one pixel smaller is windowed.
		if (width == BaseCanvas.screenWidth && height == BaseCanvas.screenHeight)
		{
			return true;
		}

		return false;
	}

	public final Drawing getFocused()
	{
		return focused;
	}

	/**
	 * The leaf before element in layout order, or for the first leaf the one after it; null when
	 * element is not a leaf or is the only one.
	 */
	public final Drawing getNeighbor(Drawing element)
	{
		Vector v;
		if ((v = ContainerNode.collectLeaves(this, null)).size() > 0)
		{
			for (int i = 0; i < v.size(); ++i)
			{
				if ((Drawing) v.elementAt(i) == element)
				{
					if (i == 0)
					{
						if (v.size() > 1)
						{
							return (Drawing) v.elementAt(i + 1);
						}
						return null;
					}
					return (Drawing) v.elementAt(i - 1);
				}
			}
		}
		return null;
	}

	/**
	 * Switches key and pointer handling for every page, resets resetCount and passes the opposite
	 * flag to BaseCanvas.setHidden.
	 */
	public static void setInputEnabled(boolean enabled)
	{
		inputEnabled = enabled;
		resetCount = 0;
		BaseCanvas.setHidden(!enabled);
	}

	/**
	 * Shared by all pages; checked by render before processing keys and by pointerPressed.
	 */
	private static boolean inputEnabled = true;

	public static int resetCount;

	/**
	 * Exact, case-sensitive search among the pages stacked above this one, not including this
	 * page.
	 */
	public final FormPage findSibling(String formName)
	{
		FormPage page = this;
		FormPage next;
		while ((next = page.next) != null)
		{
			if (formName.equals(next.name))
			{
				return next;
			}
			page = next;
		}
		return null;
	}

	/**
	 * Case-insensitive search from this page, then from the canvas's form.
	 */
	public final FormPage findNamed(String formName)
	{
		FormPage page;
		if ((page = searchByName(formName)) != null)
		{
			return page;
		}
		if (canvas.getForm() != null)
		{
			return canvas.getForm().searchByName(formName);
		}
		return null;
	}

	/**
	 * Walks the chain from this page; for each page whose name does not match it searches its
	 * child forms, each with its own chain, depth first, and returns the first match or null at
	 * the chain's end.
	 */
	private FormPage searchByName(String formName)
	{
		FormPage page;
		for (page = this; page.name == null || !page.name.toLowerCase().equals(formName.toLowerCase()); page = page.next)
		{
			for (int i = 0, size = page.childForms.size(); i < size; ++i)
			{
				FormPage child;
				FormPage found;
				if ((found = (child = (FormPage) page.childForms.elementAt(i)).searchByName(formName)) != null)
				{
					return found;
				}
			}
			if (page.next == null)
			{
				return null;
			}
		}
		return page;
	}

	/**
	 * Places the page and derives the inner rectangle by removing title, soft key bar, frame, soft
	 * key area, padding and tab strip: full screen with a title, top 0, height 320, titleHeight 20
	 * and labelHeight 18 gives innerY 25, 29, 32, 50 and innerHeight 295, 270, 262, 256, 238 along
	 * the steps.
	 */
	public final void layout(int posX, int posY)
	{
		left = (short) posX;
		top = (short) posY;
		innerX = left;
		innerWidth = width;
		innerY = top;
		innerHeight = height;
		byte lineH = TextMetrics.lineHeight;

		if (title != null)
		{
			if (isFullScreen() && !isCompact())
			{
				innerY += pad + titleHeight;
				innerHeight -= pad + titleHeight;
			}
			else
			{
				innerY += 2 + border + titleHeight;
				innerHeight -= 2 + border + titleHeight;
			}
		}

		// Full-screen pages lose the same band at the bottom for the soft key bar.
		if (isFullScreen() && !isCompact())
		{
			innerHeight -= pad + titleHeight;
		}
		else
		{
			innerHeight -= border;
		}

		if (isFullScreen() && !isCompact() && !clipMode.equals("n"))
		{
			// The framed inner box adds 4 px at top and bottom.
			innerY += 4;
			innerHeight -= 8;
		}

		// Soft key area layout

		if (softKeySide != 'n')
		{
			// 'b' and 't' take the height from up and span the width; 'l' and 'r' take its width
			// and span the inner height.
			switch (softKeySide)
			{
			case 'b':
				innerHeight -= softKeyH;
				softKeyX = (short) (left + 6);
				softKeyY = (short) (innerY + innerHeight);
				softKeyW = (short) (width - 6 - 2 - 4);
				break;
			case 'l':
				softKeyX = innerX;
				innerX += softKeyW;
				innerWidth -= softKeyW;
				softKeyY = innerY;
				softKeyH = innerHeight;
				break;
			case 'r':
				innerWidth -= softKeyW;
				softKeyX = (short) (innerX + innerWidth);
				softKeyY = innerY;
				softKeyH = innerHeight;
				break;
			case 't':
				innerHeight -= softKeyH;
				softKeyY = innerY;
				innerY += softKeyH;
				softKeyX = innerX;
				softKeyW = (short) (width - 2);
				break;
			default:
				break;
			}
		}

		// 8 px side margins and 3 px top and bottom padding inside whatever remains.
		innerX += 8;
		innerWidth -= 16;
		innerY += 3;
		innerHeight -= 6;

		if (labelCount > 0)
		{
			innerY += labelHeight;
			innerHeight -= labelHeight;
		}

		// Layout resets the view to the top.
		scrollY = innerY;
	}

	/**
	 * Stacks page above this one, or with null removes whatever was above.
	 */
	public final void setNext(FormPage page)
	{
		if (page != null)
		{
			page.parent = this;
			// Each time a page is stacked its open script runs again on its next paint.
			page.openPending = true;
			if (page.placement != null && page.placement.equals("fw"))
			{
				// Place the page next to the focused element
				if (focused != null)
				{
					// fw pages open 10 px right of and below the focused element, flip to its left
					// if they would cross the right edge, and rise so their bottom stays 23 px
					// above the screen bottom, never below 0: focused at (200, 100), page 80x60
					// and screen 240x320 give (130, 110).
					int left = focused.left + 10;
					int top = focused.top + 10;
					int maxTop = BaseCanvas.screenHeight - 16 - 7 - page.height;
					short px = (short) (left + page.width > BaseCanvas.screenWidth ? left - page.width : left);
					short py = (short) (top < maxTop ? top : maxTop);
					if (px < 0)
					{
						px = 0;
					}
					if (py < 0)
					{
						py = 0;
					}
					page.layout(px, py);
				}
			}
			// The stacked page starts with nothing above it.
			page.setNext(null);
		}
		this.next = page;
	}

	/** The page picture ("pic"), kept in bgColor, which a page does not paint; the page itself draws none. */
	public final void setPicture(int pic)
	{
		bgColor = pic;
	}

	public final FormPage getNext()
	{
		return this.next;
	}

	/**
	 * Registers this page with its parent: a canvas holds it as its form, or as overlayForm when
	 * it has a template; a page takes it as next directly, without the open-script and placement
	 * steps of setNext.
	 */
	public final void setParent(Drawable parentNode)
	{
		if (parentNode != null)
		{
			if (parentNode instanceof BaseCanvas)
			{
				if (template != null)
				{
					((BaseCanvas) parentNode).overlayForm = this;
				}
				else
				{
					((BaseCanvas) parentNode).form = this;
				}
			}
			else if (parentNode instanceof FormPage)
			{
				((FormPage) parentNode).next = this;
			}
		}
		parent = parentNode;
	}

	public static boolean isInputEnabled()
	{
		return inputEnabled;
	}

	/**
	 * Focuses element and scrolls it into view: with innerY 50, an element at top 30 raises
	 * scrollY by 20, and one 10 px below the area lowers it by 10 plus a line; elements at top 0
	 * or above are not scrolled to.
	 */
	public final void setFocused(Drawing element)
	{
		focused = element;
		if (element != null)
		{
			if (element.top > 0 && element.top < innerY)
			{
				scrollY += innerY - element.top;
			}
			if (element.top > innerY + innerHeight)
			{
				scrollY -= (element.top - (innerY + innerHeight)) + TextMetrics.lineHeight;
			}
		}
	}

	public final PageScript getScript()
	{
		// The script is created on first use, so scripts can run on pages without an "s" element.
		if (script == null)
		{
			// Loaded from a single space and bound to this page's builtins, as an s tag script is.
			script = new PageScript();
			script.load(" ");
			script.setBuiltins(new PageBuiltins(this));
		}
		return script;
	}

	public final void sendCommand(Drawing element, String command)
	{
		// Forwards an element's command to the listener; the command is dropped when there is
		// none.
		if (listener != null)
		{
			listener.onCommand(element, command);
		}
	}

	/**
	 * Removes this page but keeps the page above it: the parent takes next in its place, setNext
	 * marks that page to reopen and clears its own next, and the parent's run script resumes only
	 * when nothing is left above it.
	 */
	public final void dismiss()
	{
		Drawable parent = this.parent;
		FormPage next = this.next;
		onClose();
		if (parent != null)
		{
			parent.setNext(next);
			if (parent instanceof FormPage && next == null && ((FormPage) parent).runScript != null)
			{
				((FormPage) parent).running = true;
			}
		}
		// Finally this page lets go of the page above.
		setNext((FormPage) null);
	}

}
