package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

/**
 * UI drawable element. Handles text and image rendering with style support.
 */
public final class UiElement extends Drawing {
    /** Frame counter wraps back to zero at this value */
    private static final int FRAME_THRESHOLD = 127;

    /** Padding adjustment for centering */
    private static final int PADDING_ADJUST = 3;

    /** Default padding */
    private static final int DEFAULT_PADDING = 3;

    /** Text scroll speed */
    private static final int SCROLL_SPEED = 2;

    /** Gap after a picture */
    private static final int BOTTOM_PADDING = 2;

    /** Border rect width offset */
    private static final int BORDER_WIDTH_OFFSET = 3;

    /** Frame border corner radius */
    private static final int FRAME_CORNER_RADIUS = 4;

    /** Frame drawing x offset */
    private static final int FRAME_X_OFFSET = 2;

    /** Frame drawing y offset */
    private static final int FRAME_Y_OFFSET = 2;

    /** Frame drawing width offset */
    private static final int FRAME_WIDTH_OFFSET = 5;

    /** Frame drawing height offset */
    private static final int FRAME_HEIGHT_OFFSET = 3;

    /** Two-pixel step used for offsets and the blink phase */
    private static final int DOUBLE_SIZE = 2;

    /** Button corner radius */
    private static final int BUTTON_CORNER_RADIUS = 5;

    /** Button padding for border */
    private static final int BUTTON_BORDER_PADDING = 4;

    /** Button text width offset */
    private static final int BUTTON_TEXT_WIDTH_OFFSET = 6;

    /** Text height padding */
    private static final int TEXT_HEIGHT_PADDING = 4;

    /** Text margin for cell focus */
    private static final int TEXT_MARGIN = 1;

    /** Text line offset */
    private static final int TEXT_LINE_OFFSET = 2;

    /** Focus flash rate for full flash */
    private static final int FLASH_FULL_RATE = 3;

    /** Focus flash rate for slow flash */
    private static final int FLASH_SLOW_RATE = 5;

    /** Default line height */
    private static final int DEFAULT_LINE_HEIGHT = 12;

    /** Layout type: none */
    private static final int LAYOUT_NONE = 0;

    /** Layout type: menu */
    private static final int LAYOUT_MENU = 1;

    /** Layout type: cell */
    private static final int LAYOUT_CELL = 2;

    /** Layout type: button */
    private static final int LAYOUT_BUTTON = 3;

    /** Layout type: chat */
    private static final int LAYOUT_CHAT = 4;

    /** Layout type: underline */
    private static final int LAYOUT_UNDERLINE = 5;

    /** Layout type: rim */
    private static final int LAYOUT_RIM = 6;

    /** Text color of the focused element */
    private static final int COLOR_TEXT = 0x790D3B;

    /** Focus outline color */
    private static final int COLOR_HIGHLIGHT = 0x00FF00;

    /** Button style value that forces the full-width button */
    private static final String BTN_STYLE_LR = "lr";

    private byte number = 0;
    private byte layout = LAYOUT_NONE;
    private byte placement = 0;
    private byte overlayIcon = -1;
    private byte frameTick;
    private short scrollOffset;
    public char hotkey = '\0';
    private int color = Drawing.themeColors[Drawing.themeIndex][3];
    private String command = null;
    private String onCommand = null;
    private String onTargetCommand = null;
    private String onFailCommand = null;
    public String value = null;
    private short[] codes = null;
    private short picIndex = -1;
    private String picName;
    private int padding;
    private String deleteTarget;
    private short textWidth = 0;
    private short textHeight = 0;
    private String buttonStyle;
    String flashMode;
    private short lineHeight = DEFAULT_LINE_HEIGHT;

    public UiElement(Drawing parent) {
        this.parent = parent;
        lineHeight = TextMetrics.lineHeight;
    }

    @Override
    public final TextMetrics render(Graphics g, TextMetrics metrics) {
        boolean focused;
        if (!visible) {
            return metrics;
        } else {
            frameTick++;
            if (frameTick >= FRAME_THRESHOLD) {
                frameTick = 0;
            }

            if (deleteTarget != null) {
                return metrics;
            } else if (picName == null && picIndex < 0 && ("".equals(text) || text == null)) {
                return metrics;
            } else {
                innerX = left = parent.innerX;
                innerY = top = parent.innerY;
                width = innerWidth = parent.innerWidth;
                Vector itemBounds = new Vector<>();
                short[] currentItemBounds = null;
                hitBoxes = null;
                top = metrics.y;
                focused = getForm().getFocused() == this;
                short scrollY;
                if (bgColor != -1 && (parent instanceof TableCell)) {
                    g.setColor(bgColor);
                    g.fillRoundRect(parent.innerX, parent.innerY, parent.innerWidth,
                            parent.height, FRAME_CORNER_RADIUS, FRAME_CORNER_RADIUS);
                }

                short startSlot;
                short availWidth;
                if (placement != 1) {
                    metrics = renderPicture(g, metrics, itemBounds);
                }

                if (picName != null) {
                    SpriteSheet sprites = null;
                    if (SpriteRenderer.namedSprites != null) {
                        sprites = (SpriteSheet) SpriteRenderer.namedSprites.get(picName);
                    }

                    availWidth = 20;
                    startSlot = 20;
                    if (sprites != null) {
                        availWidth = sprites.tileWidth;
                        startSlot = sprites.tileHeight;
                    }

                    TableCell parentCell;
                    if (parent instanceof TableCell) {
                        parentCell = (TableCell) parent;
                        if (parentCell.count == 1 && text == null) {
                            metrics.x = (short) (innerX + (width >> 1) - (availWidth >> 1));
                            if (parent.height != Short.MIN_VALUE) {
                                metrics.y = (short) (innerY + (parent.height >> 1) - (startSlot >> 1));
                            }
                        } else if (metrics.x + availWidth > innerX + width) {
                            metrics.y += metrics.rowHeight;
                            metrics.x = innerX;
                        }

                        itemBounds.addElement(new short[] {
                                metrics.x,
                                metrics.y,
                                (short) (metrics.x + parent.innerWidth),
                                (short) (metrics.y + parent.height)
                        });
                    } else {
                        if (metrics.x + availWidth > innerX + width) {
                            metrics.y += metrics.rowHeight;
                            metrics.x = innerX;
                        }

                        itemBounds.addElement(new short[] {
                                metrics.x,
                                metrics.y,
                                (short) (metrics.x + availWidth),
                                (short) (metrics.y + startSlot)
                        });
                    }

                    if (metrics.rowHeight < startSlot) {
                        metrics.rowHeight = (short) startSlot;
                    }

                    if (metrics.rowVisible()) {
                        if (layout == LAYOUT_NONE) {
                            if (sprites != null) {
                                sprites.drawFrame(g, metrics.x, metrics.y, 0, 0);
                            }

                            if (focused) {
                                g.setColor(COLOR_HIGHLIGHT);
                                if (frameTick % DOUBLE_SIZE == 0) {
                                    g.drawRect(metrics.x - 1, metrics.y - 1, availWidth + 2, startSlot + 2);
                                } else {
                                    g.drawRect(metrics.x, metrics.y, availWidth, startSlot);
                                }
                            }
                        } else if (layout == LAYOUT_CHAT) {
                            metrics.renderer.drawItem(g, frameTick / 2 % 2 + picIndex, metrics.x, metrics.y + PADDING_ADJUST, 0);
                        } else if (layout == LAYOUT_CELL) {
                            if (focused) {
                                g.setColor(Drawing.themeColors[Drawing.themeIndex][37]);
                                g.fillRoundRect(parent.innerX, parent.innerY, parent.innerWidth,
                                        parent.height, FRAME_CORNER_RADIUS, FRAME_CORNER_RADIUS);
                            }

                            if (sprites != null) {
                                sprites.drawFrame(g, metrics.x, metrics.y, 0, 0);
                            }
                        } else if (layout == LAYOUT_BUTTON) {
                            if (sprites != null) {
                                sprites.drawFrame(g, metrics.x, metrics.y, 0, 0);
                            }

                            if (focused) {
                                g.setColor(COLOR_HIGHLIGHT);
                                if (frameTick % DOUBLE_SIZE == 0) {
                                    g.drawRect(metrics.x, metrics.y, availWidth, startSlot);
                                } else {
                                    g.drawRect(metrics.x + 1, metrics.y + 1, availWidth - DOUBLE_SIZE, startSlot - DOUBLE_SIZE);
                                }
                            }
                        }

                        if (overlayIcon != -1) {
                            metrics.renderer.drawItem(g, overlayIcon, metrics.x, metrics.y, 0);
                        }

                        if (number > 0 && parent instanceof TableCell) {
                            g.setColor(0xFFFFFF);
                            parentCell = (TableCell) parent;
                            metrics.renderer.drawNumber(g, number, parentCell.left, parentCell.top);
                        }
                    }

                    metrics.x += availWidth + DOUBLE_SIZE;
                }

                if (text != null) {
                    if (metrics.rowVisible()) {
                        if (layout == LAYOUT_BUTTON) {
                            if (placement == 1) {
                                startSlot = (short) (metrics.x + (innerWidth - textWidth) / 2);
                            } else {
                                startSlot = metrics.x;
                            }

                            if (focused) {
                                g.setColor(Drawing.themeColors[Drawing.themeIndex][35]);
                            } else {
                                g.setColor(Drawing.themeColors[Drawing.themeIndex][24]);
                            }

                            g.fillRect(startSlot + DOUBLE_SIZE, metrics.y, textWidth - BUTTON_BORDER_PADDING, textHeight);
                            SpriteRenderer.drawTiledPattern(g, startSlot + DOUBLE_SIZE, metrics.y, textWidth - BUTTON_BORDER_PADDING, textHeight, 0x88000000, 0, 1);
                            g.setColor(Drawing.themeColors[Drawing.themeIndex][15]);
                            g.drawRoundRect(startSlot + 1, metrics.y, textWidth - BORDER_WIDTH_OFFSET, textHeight - 1, BUTTON_BORDER_PADDING, BUTTON_BORDER_PADDING);
                            g.setColor(0x333333);
                            g.drawRoundRect(startSlot, metrics.y - 1, textWidth - 1, textHeight + 1, BUTTON_CORNER_RADIUS, BUTTON_CORNER_RADIUS);
                            metrics.x += BORDER_WIDTH_OFFSET;
                            metrics.y += DOUBLE_SIZE;
                            innerWidth -= BUTTON_BORDER_PADDING + DOUBLE_SIZE;
                        }

                        if (layout == LAYOUT_RIM) {
                            if (placement == 1) {
                                startSlot = (short) (metrics.x + (innerWidth - textWidth) / 2);
                            } else {
                                startSlot = metrics.x;
                            }

                            if (focused) {
                                SpriteRenderer.drawFrameBorder(g, startSlot + 1, metrics.y + 1, textWidth - 1, textHeight - 2, 1);
                            } else {
                                SpriteRenderer.drawFrameBorder(g, startSlot + 1, metrics.y + 1, textWidth - 1, textHeight - 2, 0);
                            }

                            metrics.x += BORDER_WIDTH_OFFSET;
                            metrics.y += DOUBLE_SIZE;
                            innerWidth -= BUTTON_BORDER_PADDING + DOUBLE_SIZE;
                        }

                        if (focused && layout == LAYOUT_CELL) {
                            g.setColor(Drawing.themeColors[Drawing.themeIndex][37]);
                            g.fillRoundRect(parent.innerX, parent.innerY, parent.innerWidth,
                                    parent.height, FRAME_CORNER_RADIUS, FRAME_CORNER_RADIUS);
                        }
                    }

                    if (metrics.rowHeight < lineHeight) {
                        metrics.rowHeight = lineHeight;
                    }

                    int length = text.length();
                    int textColor = color;
                    if (focused) {
                        textColor = COLOR_TEXT;
                    } else if (command != null && color == Drawing.themeColors[Drawing.themeIndex][3]) {
                        textColor = Drawing.themeColors[Drawing.themeIndex][11];
                    }

                    g.setColor(textColor);
                    if (placement == 2) {
                        if (TextMetrics.font.stringWidth(text) > innerWidth) {
                            scrollOffset -= SCROLL_SPEED;
                            if (scrollOffset <= -TextMetrics.font.stringWidth(text)) {
                                scrollOffset = (short) (innerWidth - 5);
                            }

                            if (metrics.rowVisible()) {
                                int clipX = g.getClipX();
                                int clipY = g.getClipY();
                                int clipWidth = g.getClipWidth();
                                int clipHeight = g.getClipHeight();
                                g.setClip(metrics.x, metrics.y, innerWidth, lineHeight);
                                boolean shouldRender = true;
                                if (flashMode != null && flashMode.equals("ff")) {
                                    shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                                } else if (flashMode != null && flashMode.equals("fs")) {
                                    shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                                }

                                if (shouldRender) {
                                    drawText(g, text, metrics.x + scrollOffset, metrics.y, 20, focused);
                                }

                                g.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                        } else if (metrics.rowVisible()) {
                            boolean shouldRender = true;
                            if (flashMode != null && flashMode.equals("ff")) {
                                shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                            } else if (flashMode != null && flashMode.equals("fs")) {
                                shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                            }

                            if (shouldRender) {
                                drawText(g, text, metrics.x + (innerWidth >> 1), metrics.y, 17, focused);
                            }
                        }

                        itemBounds.addElement(new short[] {
                                metrics.x,
                                metrics.y,
                                (short) (metrics.x + innerWidth),
                                (short) (metrics.y + lineHeight)
                        });
                    } else if (placement == 1) {
                        if (picIndex >= 0) {
                            innerWidth -= measureWidth(metrics);
                        }

                        String[] split = Drawing.wrapText(text, innerWidth, TextMetrics.font);
                        if (layout == LAYOUT_BUTTON || layout == LAYOUT_RIM) {
                            if (split.length > 1 || buttonStyle != null && buttonStyle.equals(BTN_STYLE_LR)) {
                                textWidth = (short) (innerWidth + BUTTON_TEXT_WIDTH_OFFSET);
                                textHeight = (short) (lineHeight * split.length + TEXT_HEIGHT_PADDING);
                            } else {
                                textWidth = (short) (TextMetrics.font.stringWidth(text) + BUTTON_TEXT_WIDTH_OFFSET);
                                textHeight = (short) (lineHeight + TEXT_HEIGHT_PADDING);
                            }
                        }

                        scrollY = metrics.y;
                        if (parent != null && parent.parent != null && parent.parent.parent != null && parent.parent.parent instanceof TableBlock) {
                            if (picIndex >= 0) {
                                if (measureHeight(metrics) > parent.height && split.length * lineHeight > parent.height) {
                                    if (measureHeight(metrics) > split.length * lineHeight) {
                                        scrollY += (measureHeight(metrics) - split.length * lineHeight) / 2;
                                    }
                                } else if (measureHeight(metrics) > parent.height) {
                                    scrollY += (measureHeight(metrics) - split.length * lineHeight) / 2;
                                } else if (split.length * lineHeight <= parent.height) {
                                    if (measureHeight(metrics) > split.length * lineHeight) {
                                        metrics.y += (parent.height - measureHeight(metrics)) / 2;
                                        scrollY += (parent.height - split.length * lineHeight) / 2;
                                    } else {
                                        scrollY += (parent.height - split.length * lineHeight) / 2;
                                        metrics.y = scrollY;
                                    }
                                }
                            } else if (parent.height > split.length * lineHeight) {
                                metrics.y += (parent.height - split.length * lineHeight) / 2;
                            }
                        }

                        if (picIndex >= 0) {
                            metrics = renderPicture(g, metrics, itemBounds);
                            metrics.y = scrollY;
                        }

                        padding = (split[0].length() * TextMetrics.charWidth >> 1) + DEFAULT_PADDING;
                        itemBounds.addElement(new short[] {
                                metrics.x,
                                metrics.y,
                                (short) (metrics.x + innerWidth),
                                (short) (metrics.y + lineHeight)
                        });
                        int savedColor = g.getColor();
                        short rowTop = metrics.y;
                        if (focused && layout != LAYOUT_BUTTON) {
                            short frameW = (short) (TextMetrics.font.stringWidth(split[0]) + BUTTON_TEXT_WIDTH_OFFSET);
                            short frameH = (short) (split.length * lineHeight);
                            drawFrame(g, metrics.x + (innerWidth - frameW >> 1), rowTop, frameW, frameH);
                        }

                        g.setColor(savedColor);

                        for (int i = 0; i < split.length; i++) {
                            if (metrics.rowVisible()) {
                                boolean shouldRender = true;
                                if (flashMode != null && flashMode.equals("ff")) {
                                    shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                                } else if (flashMode != null && flashMode.equals("fs")) {
                                    shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                                }

                                if (shouldRender) {
                                    drawText(g, split[i], metrics.x + (innerWidth >> 1), metrics.y, 17, focused);
                                }
                            }

                            if (i < split.length - 1) {
                                metrics.rowHeight = lineHeight;
                                metrics.y += metrics.rowHeight;
                                itemBounds.addElement(new short[] {
                                        metrics.x,
                                        metrics.y,
                                        (short) (metrics.x + innerWidth),
                                        (short) (metrics.y + lineHeight)
                                });
                            }
                        }
                    } else {
                        if (hasCommand()) {
                            if (metrics.x == parent.innerX) {
                                metrics.x += DOUBLE_SIZE;
                            }

                            if (metrics.y == parent.innerY) {
                                metrics.y += DOUBLE_SIZE;
                            }
                        }

                        short[] segment;
                        char ch;
                        if (focused) {
                            currentItemBounds = null;
                            Vector focusSegments = new Vector<>();
                            availWidth = metrics.x;
                            startSlot = metrics.y;

                            for (int i = 0; i < length; i++) {
                                ch = text.charAt(i);
                                if (metrics.x + TextMetrics.charWidth > innerX + innerWidth || ch == '`') {
                                    metrics.y += metrics.rowHeight;
                                    if (currentItemBounds != null) {
                                        currentItemBounds[2] = metrics.x;
                                        currentItemBounds[3] = (short) (metrics.y + DOUBLE_SIZE);
                                        focusSegments.addElement(currentItemBounds);
                                        currentItemBounds = null;
                                    }

                                    metrics.x = innerX;
                                    metrics.rowHeight = lineHeight;
                                    if (ch == '`') {
                                        continue;
                                    }
                                }

                                if (currentItemBounds == null) {
                                    currentItemBounds = new short[4];
                                    currentItemBounds[0] = metrics.x;
                                    currentItemBounds[1] = metrics.y;
                                }

                                if (ch < '\u00ff') {
                                    metrics.x += TextMetrics.font.charWidth(ch);
                                } else {
                                    metrics.x += TextMetrics.charWidth;
                                }
                            }

                            if (currentItemBounds != null) {
                                currentItemBounds[2] = metrics.x;
                                currentItemBounds[3] = (short) (metrics.y + metrics.rowHeight + DOUBLE_SIZE);
                                focusSegments.addElement(currentItemBounds);
                            }

                            if (layout != LAYOUT_BUTTON) {
                                int size = focusSegments.size();

                                for (int i = 0; i < size; i++) {
                                    segment = (short[]) focusSegments.elementAt(i);
                                    drawFrame(g, segment[0] - DOUBLE_SIZE, segment[1] - TEXT_MARGIN, segment[2] - segment[0] + 4, segment[3] - segment[1]);
                                }
                            }

                            metrics.x = availWidth;
                            metrics.y = startSlot;
                            g.setColor(textColor);
                        }

                        availWidth = metrics.x;
                        startSlot = metrics.y;
                        currentItemBounds = null;

                        for (int i = 0; i < length; i++) {
                            ch = text.charAt(i);
                            if (metrics.x + TextMetrics.charWidth > innerX + innerWidth || ch == '`') {
                                metrics.y += metrics.rowHeight;
                                if (currentItemBounds != null) {
                                    currentItemBounds[2] = metrics.x;
                                    currentItemBounds[3] = (short)metrics.y;
                                    itemBounds.addElement(currentItemBounds);
                                    currentItemBounds = null;
                                }

                                metrics.x = innerX;
                                metrics.rowHeight = lineHeight;
                                if (ch == '`') {
                                    continue;
                                }
                            }

                            if (currentItemBounds == null) {
                                currentItemBounds = new short[4];
                                currentItemBounds[0] = metrics.x;
                                currentItemBounds[1] = metrics.y;
                            }

                            if (metrics.rowVisible()) {
                                boolean shouldRender = true;
                                if (flashMode != null && flashMode.equals("ff")) {
                                    shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                                } else if (flashMode != null && flashMode.equals("fs")) {
                                    shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                                }

                                if (shouldRender) {
                                    short charX = metrics.x;
                                    short charY = metrics.y;
                                    if (focused) {
                                        TextMetrics.font.charWidth(ch);
                                        g.setColor(g.getColor());
                                    }

                                    g.drawChar(ch, charX, charY, 20);
                                    if (layout == LAYOUT_UNDERLINE) {
                                        int charW = TextMetrics.font.charWidth(ch);
                                        int fontHeight = TextMetrics.font.getHeight();
                                        g.drawLine(charX, charY + fontHeight - TEXT_LINE_OFFSET, charX + charW, charY + fontHeight - TEXT_LINE_OFFSET);
                                    }
                                }
                            }

                            if (ch < '\u00ff') {
                                metrics.x += TextMetrics.font.charWidth(ch);
                            } else {
                                metrics.x += TextMetrics.charWidth;
                            }
                        }

                        if (currentItemBounds != null) {
                            currentItemBounds[2] = metrics.x;
                            currentItemBounds[3] = (short) (metrics.y + metrics.rowHeight);
                            itemBounds.addElement(currentItemBounds);
                            if (layout == LAYOUT_BUTTON || layout == LAYOUT_RIM) {
                                if (itemBounds.size() > 1 || buttonStyle != null && buttonStyle.equals(BTN_STYLE_LR)) {
                                    textWidth = (short) (innerWidth + BUTTON_TEXT_WIDTH_OFFSET);
                                } else {
                                    textWidth = (short) (currentItemBounds[2] - availWidth + BUTTON_TEXT_WIDTH_OFFSET);
                                }

                                textHeight = (short) (currentItemBounds[3] - startSlot + TEXT_HEIGHT_PADDING);
                            }
                        }
                    }
                }

                if (metrics.rowVisible() && focused && layout == LAYOUT_CELL) {
                    g.setColor(COLOR_HIGHLIGHT);
                    if (frameTick % DOUBLE_SIZE == 0) {
                        g.drawRoundRect(parent.innerX - TEXT_MARGIN, parent.innerY - TEXT_MARGIN, parent.innerWidth + DOUBLE_SIZE,
                                parent.height + DOUBLE_SIZE, FRAME_CORNER_RADIUS, FRAME_CORNER_RADIUS);
                    } else {
                        g.drawRoundRect(parent.innerX, parent.innerY, parent.innerWidth, parent.height, FRAME_CORNER_RADIUS, FRAME_CORNER_RADIUS);
                    }
                }

                if (hitBoxes == null && itemBounds.size() > 0) {
                    hitBoxes = new short[itemBounds.size()][4];
                    itemBounds.copyInto(hitBoxes);
                    left = hitBoxes[0][0];
                    top = hitBoxes[0][1];
                }

                if (top == metrics.y) {
                    metrics.x = (short) (metrics.x + 3);
                }

                return metrics;
            }
        }
    }

    /**
     * Draws a frame with rounded corners and background.
     *
     * @param g Graphics context
     * @param x Left position
     * @param y Top position
     * @param w Frame width
     * @param h Frame height
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(Drawing.themeColors[Drawing.themeIndex][26]);
        g.fillRect(x + FRAME_X_OFFSET, y + FRAME_Y_OFFSET, w - FRAME_WIDTH_OFFSET, h - FRAME_HEIGHT_OFFSET);
        SpriteRenderer.drawTiledPattern(g, x + FRAME_X_OFFSET, y + FRAME_Y_OFFSET, w - FRAME_WIDTH_OFFSET, h - FRAME_HEIGHT_OFFSET, 0x88000000, 0, 1);
        g.setColor(Drawing.themeColors[Drawing.themeIndex][13]);
        g.drawRoundRect(x, y, w - FRAME_X_OFFSET, h - FRAME_X_OFFSET, FRAME_CORNER_RADIUS, FRAME_CORNER_RADIUS);
    }

    /**
     * Renders the picture element based on layout and focus state.
     *
     * @param g Graphics context
     * @param metrics Current text metrics state
     * @param bounds Bounds vector for hit testing
     * @return Updated text metrics
     */
    private TextMetrics renderPicture(Graphics g, TextMetrics metrics, Vector bounds) {
        boolean focused = getForm().getFocused() == this;

        if (picIndex < 0) {
            return metrics;
        } else {
            if (parent instanceof TableCell) {
                TableCell parentCell = (TableCell) parent;
                if (parentCell.count == 1 && text == null) {
                    metrics.x = (short) (innerX + (width >> 1) - (measureWidth(metrics) >> 1));
                    if (parent.height != Short.MIN_VALUE) {
                        metrics.y = (short) (this.innerY + (parent.height >> 1) - (measureHeight(metrics) >> 1));
                    }
                } else if (metrics.x + measureWidth(metrics) > innerX + width) {
                    metrics.y += metrics.rowHeight;
                    metrics.x = innerX;
                }

                bounds.addElement(new short[] {
                        metrics.x,
                        metrics.y,
                        (short) (metrics.x + parent.innerWidth),
                        (short) (metrics.y + parent.height)
                });
            } else {
                if (metrics.x + measureWidth(metrics) > innerX + width) {
                    metrics.y += metrics.rowHeight;
                    metrics.x = innerX;
                }

                bounds.addElement(new short[] {
                        metrics.x,
                        metrics.y,
                        (short) (metrics.x + measureWidth(metrics)),
                        (short) (metrics.y + measureHeight(metrics))
                });
            }

            if (metrics.rowHeight < measureHeight(metrics)) {
                metrics.rowHeight = (short) measureHeight(metrics);
            }

            if (metrics.rowVisible()) {
                boolean shouldRender;
                if (layout == LAYOUT_NONE) {
                    shouldRender = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                    } else if (flashMode != null && flashMode.equals("fs")) {
                        shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                    }

                    if (shouldRender) {
                        drawPicture(g, metrics, metrics.x, metrics.y);
                    }

                    if (focused) {
                        g.setColor(COLOR_HIGHLIGHT);
                        if (frameTick % DOUBLE_SIZE == 0) {
                            g.drawRect(metrics.x - 1, metrics.y - 1, measureWidth(metrics) + 2, measureHeight(metrics) + 2);
                        } else {
                            g.drawRect(metrics.x, metrics.y, measureWidth(metrics), measureHeight(metrics));
                        }
                    }
                } else if (layout == LAYOUT_MENU) {
                    if (focused) {
                        if (padding > 0) {
                            metrics.renderer.drawItem(g, frameTick / DOUBLE_SIZE % 3 +
                                            151, metrics.x + (innerWidth >> 1) - padding,
                                    metrics.y + 3, 0);
                        } else {
                            metrics.renderer.drawItem(g, frameTick / DOUBLE_SIZE % 3 +
                                            151, metrics.x, metrics.y + PADDING_ADJUST, 0);
                        }
                    }
                } else if (layout == LAYOUT_CHAT) {
                    metrics.renderer.drawItem(g, frameTick / DOUBLE_SIZE % 2 + picIndex, metrics.x, metrics.y + PADDING_ADJUST, 0);
                } else if (layout == LAYOUT_CELL) {
                    if (focused) {
                        g.setColor(Drawing.themeColors[Drawing.themeIndex][37]);
                        g.fillRect(parent.innerX, parent.innerY, parent.innerWidth + 1, parent.height + 1);
                    }

                    shouldRender = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                    } else if (flashMode != null && flashMode.equals("fs")) {
                        shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                    }

                    if (shouldRender) {
                        drawPicture(g, metrics, metrics.x, metrics.y);
                    }
                } else if (layout == LAYOUT_BUTTON) {
                    shouldRender = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                    } else if (flashMode != null && flashMode.equals("fs")) {
                        shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                    }

                    if (shouldRender) {
                        drawPicture(g, metrics, metrics.x, metrics.y);
                    }

                    if (focused) {
                        g.setColor(COLOR_HIGHLIGHT);
                        if (frameTick % DOUBLE_SIZE == 0) {
                            g.drawRect(metrics.x, metrics.y, measureWidth(metrics), measureHeight(metrics));
                        } else {
                            g.drawRect(metrics.x + 1, metrics.y + 1, measureWidth(metrics) - DOUBLE_SIZE, measureHeight(metrics) - DOUBLE_SIZE);
                        }
                    }
                }

                if (overlayIcon != -1) {
                    shouldRender = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                    } else if (flashMode != null && flashMode.equals("fs")) {
                        shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                    }

                    if (shouldRender) {
                        metrics.renderer.drawItem(g, overlayIcon, metrics.x, metrics.y, 0);
                    }
                }

                if (number > 0 && parent instanceof TableCell) {
                    shouldRender = true;
                    if (flashMode != null && flashMode.equals("ff")) {
                        shouldRender = GameScreen.frameCounter % FLASH_FULL_RATE > 0;
                    } else if (flashMode != null && flashMode.equals("fs")) {
                        shouldRender = GameScreen.frameCounter % FLASH_SLOW_RATE > 0;
                    }

                    if (shouldRender) {
                        g.setColor(0xFFFFFF);
                        TableCell parentCell = (TableCell) parent;
                        metrics.renderer.drawNumber(g, number, parentCell.left, parentCell.top);
                    }
                }
            }

            metrics.x += measureWidth(metrics) + BOTTOM_PADDING;
            return metrics;
        }
    }

    /**
     * Tests if the given point is within the hit box.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @return true if point is within hit box
     */
    public final boolean contains(int x, int y) {
        if (hitBoxes != null) {
            for (int i = 0; i < hitBoxes.length; i++) {
                if (x > hitBoxes[i][0] && y > hitBoxes[i][1] && x < hitBoxes[i][2] && y < hitBoxes[i][3]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if the element has a command assigned.
     *
     * @return true if command exists and element is visible
     */
    public final boolean hasCommand() {
        return command != null && visible;
    }

    /**
     * Executes the element's command when the form's host has one of the accepting flags.
     */
    public final void activate() {
        FormPage form = getForm();
        if (form.canvas != null && (form.canvas.wasPressed((byte) 14)
                || form.canvas.wasPressed((byte) 15)
                || form.canvas.wasPressed((byte) 17))) {
            form.canvas.clearKeys();
            execute();
        }
    }

    /**
     * Triggers the element execution.
     *
     * @param x X coordinate of the press
     * @param y Y coordinate of the press
     */
    public final void onPointerPressed(int x, int y) {
        execute();
    }

    /**
     * Parses the equation code string into code index array.
     *
     * @param code The code string to parse
     */
    public final void parseCodes(String code) {
        byte[][] typeGroups = new byte[][] {
                {0, 7, 8, 4, 5, 15},
                {1, 2, 3, 11, 9, 14}
        };
        byte[][] ranges = new byte[][] {
                {0, 2},
                {3, 5},
                {6, 8},
                {9, 11},
                {12, 14},
                {15, 17},
                {18, 20},
                {22, 22},
                {24, 26},
                {27, 40}
        };

        if (code == null || code.length() % 3 != 0 || code.length() < 6) {
            codes = null;
            return;
        }

        codes = new short[code.length() / 3];
        int count = codes.length;

        for (int i = 0; i < count; i++) {
            codes[i] = Short.parseShort(code.substring(i * 3, i * 3 + 3), 10);
            if (GameScreen.loadFlag == 0) {
                int j;
                switch (i) {
                    case 0:
                        for (j = 0; j < typeGroups[0].length; j++) {
                            if (typeGroups[0][j] == codes[i]) {
                                codes[i] = 0;
                                break;
                            }

                            if (typeGroups[1][j] == codes[i]) {
                                codes[i] = 1;
                                break;
                            }
                        }
                        break;

                    case 1:
                        for (j = 0; j < ranges.length; j++) {
                            if (codes[i] >= ranges[j][0] && codes[i] <= ranges[j][1]) {
                                codes[i] = (short) j;
                                break;
                            }
                        }
                        break;

                    case 9:
                        break;

                    default:
                        if (i != codes.length - 1) {
                            codes[i] = 0;
                        }
                        break;
                }
            } else if (GameScreen.loadFlag == 1) {
                switch (i) {
                    case 4:
                        codes[i] = 0;
                        break;
                }
            }
        }
    }

    /**
     * Encodes the code indices back to a string format.
     *
     * @return Encoded string or null if no codes
     */
    public final String encodeCodes() {
        if (codes == null) {
            return null;
        } else {
            String segmentStr = "";

            int c;
            for (c = 0; c < codes.length - 2; c++) {
                segmentStr = segmentStr + codes[c] / 100;
                segmentStr = segmentStr + codes[c] % 100 / 10;
                segmentStr = segmentStr + codes[c] % 10;
            }

            c = codes[codes.length - 2];
            segmentStr = segmentStr + c % 10000 / 100;
            segmentStr = segmentStr + c % 10000 % 100 / 10;
            segmentStr = segmentStr + c % 10000 % 10;
            segmentStr = segmentStr + "000";
            return segmentStr;
        }
    }

    /**
     * Parses UI element attributes from the parser.
     *
     * @param parser The attribute parser
     */
    public final void load(Parser parser) {
        String attr = parser.getAttributeValue(null, "pic");
        if (attr != null) {
            picIndex = Short.parseShort(attr);
        }

        attr = parser.getAttributeValue(null, "pica");
        if (attr != null && !attr.equals("")) {
            picName = attr;
        }

        try {
            attr = parser.getAttributeValue(null, "c");
            if (attr != null) {
                color = Integer.parseInt(attr, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        attr = parser.getAttributeValue(null, "bc");
        if (attr != null && !attr.equals("")) {
            bgColor = Integer.parseInt(attr, 16);
        }

        loadName(parser);
        attr = parser.getAttributeValue(null, "id");
        if (attr != null) {
            Integer.parseInt(attr);
        }

        attr = parser.getAttributeValue(null, "pl");
        if (attr != null && attr.equals("min")) {
            placement = 1;
        }

        if (attr != null && attr.equals("s")) {
            placement = 2;
        }

        command = parser.getAttributeValue(null, "cmd");
        attr = parser.getAttributeValue(null, "num");
        if (attr != null) {
            number = Byte.parseByte(attr);
        }

        attr = parser.getAttributeValue(null, "type");
        if (attr != null) {
            if (attr.equals("menu")) {
                layout = LAYOUT_MENU;
            } else if (attr.equals("cell")) {
                layout = LAYOUT_CELL;
            } else if (attr.equals("but")) {
                layout = LAYOUT_BUTTON;
            } else if (attr.equals("chat")) {
                layout = LAYOUT_CHAT;
            } else if (attr.equals("undln")) {
                layout = LAYOUT_UNDERLINE;
            } else if (attr.equals("rim")) {
                layout = LAYOUT_RIM;
            }
        }

        attr = parser.getAttributeValue(null, "btn");
        if (attr != null) {
            buttonStyle = attr;
        }

        flashMode = parser.getAttributeValue(null, "flash");
        tooltip = parser.getAttributeValue(null, "alt");
        attr = parser.getAttributeValue(null, "isa");
        if (attr != null) {
            tooltipAlways = true;
        }

        attr = parser.getAttributeValue(null, "hk");
        if (attr != null && attr.length() > 0) {
            hotkey = attr.charAt(0);
        }

        attr = parser.getAttributeValue(null, "udk1");
        if (attr != null && attr.length() > 0) {
            userKey1 = Byte.parseByte(attr);
        }

        attr = parser.getAttributeValue(null, "udk2");
        if (attr != null && attr.length() > 0) {
            userKey2 = Byte.parseByte(attr);
        }

        attr = parser.getAttributeValue(null, "udk1_s");
        if (attr != null && attr.length() > 0) {
            userKeyScript1 = attr;
        }

        attr = parser.getAttributeValue(null, "udk2_s");
        if (attr != null && attr.length() > 0) {
            userKeyScript2 = attr;
        }

        onCommand = parser.getAttributeValue(null, "oc");
        this.onTargetCommand = parser.getAttributeValue(null, "ot");
        onFailCommand = parser.getAttributeValue(null, "of");
        value = parser.getAttributeValue(null, "val");
        parseCodes(parser.getAttributeValue(null, "eq"));
        attr = parser.getAttributeValue(null, "cov");
        if (attr != null) {
            overlayIcon = Byte.parseByte(attr);
        }

        attr = parser.getAttributeValue(null, "del");
        if (attr != null) {
            deleteTarget = attr;
        }

        attr = parser.getAttributeValue(null, "hide");
        if (attr != null && !attr.equals("n")) {
            visible = false;
        }

        attr = parser.nextText();
        if (hotkey != '\u0000') {
            attr = hotkey + attr;
        }

        if (attr.trim().length() != 0) {
            text = attr;
        }

        Drawing.skipUntil(parser, "a");
    }

    /**
     * Sets the shown text.
     */
    public final void setText(String s) {
        text = s;
    }

    /**
     * Sets the text color.
     *
     * @param color RGB color value
     */
    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * Executes the command associated with this element.
     */
    final void execute() {
        if (picIndex == 10010) {
            return;
        }

        FormPage form = getForm();
        StringBuffer cmdBuffer = new StringBuffer(command);
        Vector leaves = ContainerNode.collectLeaves(form, null);

        for (int i = 0; i < leaves.size(); i++) {
            Drawing element;
            if ((element = (Drawing) leaves.elementAt(i)) instanceof InputElement) {
                InputElement input = (InputElement) element;
                cmdBuffer.append(':');
                cmdBuffer.append(input.name);
                cmdBuffer.append('=');
                cmdBuffer.append(input.value);
            }
        }

        if (form.key != null) {
            cmdBuffer.append(':');
            cmdBuffer.append(form.key);
        }

        if (picIndex == 10000) {
            if (onFailCommand != null) {
                form.getScript().put("cmd", new StringValue(cmdBuffer.toString()));
                form.getScript().send(onFailCommand);
            }
        } else {
            String actionType = readUntil(cmdBuffer, ':');
            Drawable saveForm;
            FormPage nextForm;
            InputElement input;
            if (actionType.equals("m")) {
                nextForm = form.findChild(readUntil(cmdBuffer, ':'));
                if (nextForm != null) {
                    if (cmdBuffer.length() > 0) {
                        nextForm.key = cmdBuffer.toString();
                    }

                    form.setNext(nextForm);
                    nextForm.running = true;
                }
            } else if (actionType.equals("s")) {
                form.goBack();
                if ((saveForm = form.getParent()) instanceof FormPage) {
                    nextForm = (FormPage) saveForm;
                    if (nextForm != null && nextForm.getFocused() instanceof InputElement) {
                        input = (InputElement) nextForm.getFocused();
                        input.selectedText = text;
                        input.value = readUntil(cmdBuffer, ':');
                    }
                }
            } else {
                cmdBuffer.insert(0, ':');
                cmdBuffer.insert(0, actionType);
                form.sendCommand(this, cmdBuffer.toString());
            }

            if (onCommand != null) {
                form.getScript().put("cmd", new StringValue(cmdBuffer.toString()));
                form.getScript().send(onCommand);
            }

            if (onTargetCommand != null) {
                saveForm = form.getParent();
                if (saveForm instanceof FormPage) {
                    ((FormPage) saveForm).getScript().send(onTargetCommand);
                }
            }
        }
    }

    /**
     * Reads characters from the buffer until the stop character is found.
     * The stop character is consumed but not returned.
     *
     * @param buffer The string buffer to read from
     * @param stopchar The character to stop at
     * @return The read string
     */
    public static String readUntil(StringBuffer buffer, char stopchar) {
        StringBuffer out = new StringBuffer();
        while (buffer.length() > 0) {
            char c = buffer.charAt(0);
            buffer.deleteCharAt(0);
            if (c == stopchar) {
                break;
            }
            out.append(c);
        }

        return out.toString();
    }

    /**
     * Gets the command associated with this element.
     *
     * @return The command string
     */
    public final String getCommand() {
        return command;
    }

    /**
     * Sets the command for this element.
     *
     * @param command The command string to set
     */
    public final void setCommand(String command) {
        if (command != null && command.equals("null")) {
            this.command = null;
        } else {
            this.command = command;
        }
    }

    /**
     * Sets the number this element shows in its cell corner ("num").
     *
     * @param number The number to set
     */
    public final void setNumber(int number) {
        this.number = (byte) number;
    }

    /**
     * Gets the number this element shows in its cell corner.
     *
     * @return The number
     */
    public final int getNumber() {
        return number;
    }

    /**
     * Gets the value associated with this element.
     *
     * @return The value string
     */
    public final String getValue() {
        return value;
    }

    /**
     * Sets the overlay icon index.
     *
     * @param icon The overlay icon index to set
     */
    public final void setOverlayIcon(int icon) {
        overlayIcon = (byte) icon;
    }

    /**
     * Sets the value of this element.
     *
     * @param newValue The value string to set
     */
    public final void setValue(String newValue) {
        value = newValue;
    }

    /**
     * Sets the picture index for this element.
     *
     * @param index The picture index to set
     */
    public final void setPicIndex(int index) {
        picIndex = (short) index;
    }

    /**
     * Gets the current picture index.
     *
     * @return The picture index
     */
    public final int getPicIndex() {
        return picIndex;
    }

    /**
     * Measures the width of the picture or shape.
     *
     * @param metrics Current text metrics state
     * @return The measured width in pixels
     */
    private int measureWidth(TextMetrics metrics) {
        if (codes == null) {
            return metrics.renderer.getWidth(picIndex);
        } else {
            codes[codes.length - 2] = (short) (codes[codes.length - 2] % 10000);
            if (value != null && value.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }

            if (GameScreen.loadFlag == 1 && codes.length >= 4 && codes[3] > 48) {
                byte[] remap = new byte[] {
                        2,
                        6,
                        17,
                        13,
                        19,
                        24,
                        28,
                        31,
                        39,
                        34,
                        44,
                        48
                };
                codes[3] = (short) remap[(codes[3] - 49) / 3];
            }

            return metrics.renderer.getShapeWidth(codes);
        }
    }

    /**
     * Measures the height of the picture or shape.
     *
     * @param metrics Current text metrics state
     * @return The measured height in pixels
     */
    private int measureHeight(TextMetrics metrics) {
        if (codes == null) {
            return metrics.renderer.getHeight(picIndex);
        } else {
            codes[codes.length - 2] = (short) (codes[codes.length - 2] % 10000);
            if (value != null && value.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }

            if (parent.height != Short.MIN_VALUE) {
                int currentHeight = metrics.renderer.getShapeHeight(codes);
                if (currentHeight > parent.height) {
                    return parent.height;
                }
            }

            if (GameScreen.loadFlag == 1 && codes.length >= 4 && codes[3] > 48) {
                byte[] remap = new byte[] {
                        2,
                        6,
                        17,
                        13,
                        19,
                        24,
                        28,
                        31,
                        39,
                        34,
                        44,
                        48
                };
                codes[3] = (short) remap[(codes[3] - 49) / 3];
            }

            return metrics.renderer.getShapeHeight(codes);
        }
    }

    /**
     * Draws the picture or shape at the specified position.
     *
     * @param g Graphics context
     * @param metrics Current text metrics state
     * @param x X position
     * @param y Y position
     */
    private void drawPicture(Graphics g, TextMetrics metrics, int x, int y) {
        if (codes == null) {
            metrics.renderer.drawItem(g, picIndex, x, y, 0);
        } else {
            codes[codes.length - 2] = (short) (codes[codes.length - 2] % 10000);
            if (value != null && value.equals("showFight")) {
                codes[codes.length - 2] += 10000;
            }

            metrics.renderer.drawShape(g, codes, x, y, parent.innerWidth, parent.height, 0);
        }
    }

    /**
     * Draws text with the specified style.
     *
     * @param g Graphics context
     * @param text Text to draw
     * @param x X position
     * @param y Y position
     * @param anchor Text anchor style
     * @param isFocused Whether the element has focus
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor, boolean isFocused) {
        if (isFocused) {
            TextMetrics.font.stringWidth(text);
            int originalColor = g.getColor();
            g.setColor(Drawing.themeColors[Drawing.themeIndex][37]);
            int clipClassIdx;
            if ((anchor | Graphics.VCENTER) == anchor) {
                clipClassIdx = lineHeight;
            }

            if ((anchor | Graphics.BOTTOM) == anchor) {
                clipClassIdx = lineHeight;
            }

            g.setColor(originalColor);
        }

        g.drawString(text, x, y, anchor);
        if (layout == LAYOUT_UNDERLINE) {
            int width = TextMetrics.font.stringWidth(text);
            int baseline = TextMetrics.font.getHeight();
            g.drawLine(x, y + baseline - TEXT_LINE_OFFSET, x + width, y + baseline - TEXT_LINE_OFFSET);
        }
    }

    /**
     * Releases resources used by this element.
     */
    public final void release() {
        super.release();
        if (picName != null) {
            SpriteRenderer.namedSprites.remove(picName);
        }
    }
}
