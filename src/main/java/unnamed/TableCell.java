/*
 * Paints one table cell and loads it from markup. load reads the width, style, colour, flash and
 * visibility attributes, then the cell's children. Before calling render, TableRow turns widthKind and
 * declaredWidth into a column width and sets the cell's left, top, width and innerWidth. render
 * fills the background in priority order (explicit colour, then named style), adds an optional
 * centred logo and a blinking flash, then renders each child. The same TextMetrics passes from
 * child to child, so each child starts where the previous one ended.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class TableCell extends ContainerNode {

    /**
     * Declared column width, meaningful only together with widthKind. It keeps the Short.MIN_VALUE default
     * unless load parses a value below 100.
     */
    short declaredWidth = Short.MIN_VALUE;
    /**
     * Width kind: 0 none, 1 percentage of the row, 2 fixed pixels.
     */
    byte widthKind = 0;

    public String style;
    private String bgLogo;
    public String flash;
    
    public TableCell(Drawing parent) {
        this.parent = parent;
    }
    
    public final TextMetrics render(Graphics g, TextMetrics fm) {    	
        if (visible) {
            // TableRow sets fm.x to innerX, one pixel inside the cell, and sets innerWidth
            // to width minus 2. So cellX and cellWidth cover the whole outer box, including the
            // border pixel on each side.
            int cellX = fm.x - 1, cellWidth = innerWidth + 2;
        	// An explicit colour (-1 meaning none) wins over any style; a style name that matches
        	// no branch paints no background.
        	if (bgColor != -1) {
        		g.setColor(bgColor);
                g.fillRect(cellX, fm.y, cellWidth, height);
        	}
        	else if(style != null)
            if(style.equals("hb")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][26]);
                g.fillRect(cellX, fm.y, cellWidth, height);
            }else if(style.equals("b")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][27]);
                g.fillRect(cellX, fm.y, cellWidth, height);
            }else if(style.equals("nl")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][28]);
                g.fillRect(cellX, fm.y, cellWidth, height);
            }else if(style.equals("d")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][29]);
                g.fillRect(cellX, fm.y, cellWidth, height);
            }else if(style.equals("dd")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][30]);
                g.fillRect(cellX, fm.y, cellWidth, height);
            }else if(style.equals("g")) {
                // vertical gradient with rounded corners
                int k = 0;
                // Rows 0 and height-1 are inset 2 pixels and rows 1 and height-2 by 1 pixel, which
                // cuts the corners. Each row's colour comes from blend between palette entries 31
                // and 32 at position k of height.
                for (; k < height; k++) {
                    g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][31], Drawing.themeColors[Drawing.themeIndex][32], k, height));
                    if (k == 0 || k == height - 1) {
                        g.fillRect(cellX + 2, fm.y + k, cellWidth - 4, 1);
                    } else {
                        if (k == 1 || k == height - 2) {
                            g.fillRect(cellX + 1, fm.y + k, cellWidth - 2, 1);
                        } else {
                            g.fillRect(cellX, fm.y + k, cellWidth, 1);
                        }
                    }
                }
            }else {
                int i;
                if(style.equals("gr")) {
                    g.setColor(Drawing.themeColors[Drawing.themeIndex][33]);
                    g.fillRect(cellX, fm.y, cellWidth, height);
                    g.setColor(Drawing.themeColors[Drawing.themeIndex][34]);
                    // Horizontal lines run every 4 pixels from y+2; for height 20, (20-4)/4 = 4
                    // gives lines at offsets 2, 6, 10, 14 and 18. Vertical lines follow every 6
                    // pixels from x+2.
                    for (i = 0; i <= (height - 4) / 4; i++) {
                        g.drawLine(cellX, fm.y + 2 + (i << 2), cellX + cellWidth - 1, fm.y + 2 + (i << 2));
                    }
                    for (i = 0; i <= (cellWidth - 4) / 6; i++) {
                        g.drawLine(cellX + 2 + i * 6, fm.y, cellX + 2 + i * 6, fm.y + height - 1);
                    }
                } else if(style.equals("btn")) {
                    Drawing button = null;
                    // The focus colour applies only when the cell holds exactly one child, that
                    // child is a UiElement, and its form currently has it in focus.
                    if (this.count == 1 && getChild(0) instanceof UiElement) {
                        button = getChild(0);
                    }
                    int bg = (button != null && this.getForm().getFocused() == button ? Drawing.themeColors[Drawing.themeIndex][35] : Drawing.themeColors[Drawing.themeIndex][24]);
                    g.setColor(bg);
                    g.fillRect(cellX, fm.y, cellWidth, height);
                    SpriteRenderer.drawTiledPattern(g, cellX, fm.y, cellWidth, height, 0, 1711276032, 1);
                } else if(style.equals("corner")) {
                    // Corner images are drawn only when loaded. uiSprites[0] is placed 3 pixels
                    // inside each corner, with the right and bottom copies pulled back a further
                    // 11 and 12 pixels.
                    if (SpriteRenderer.uiSprites != null) {
                            SpriteRenderer.uiSprites[0].drawFrame(g, cellX + 3, fm.y + 3, 0, SpriteRenderer.ROTATE_180);
                            SpriteRenderer.uiSprites[0].drawFrame(g, cellX + cellWidth - 3 - 11, fm.y + 3, 0, SpriteRenderer.FLIP_VERTICAL);
                            SpriteRenderer.uiSprites[0].drawFrame(g, cellX + 3, fm.y + height - 3 - 12, 0, SpriteRenderer.FLIP_HORIZONTAL);
                            SpriteRenderer.uiSprites[0].drawFrame(g, cellX + cellWidth - 3 - 11, fm.y + height - 3 - 12, 0, 0);
                    }
                }
            }
            // The logo needs both the bglogo attribute and a loaded uiSprites[1]; it is centred on
            // the cell.
            if (bgLogo != null && SpriteRenderer.uiSprites != null && SpriteRenderer.uiSprites[1] != null) {
                g.drawImage(SpriteRenderer.uiSprites[1].image, cellX + (cellWidth >> 1), fm.y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (flash != null) {
                // Blinking follows the global GameScreen.frameCounter counter: "ff" fills on two of every three
                // frames, "fs" on four of every five, and any other value draws nothing.
                g.setColor(65280);
                if(flash.equals("ff")) {
                    if ((GameScreen.frameCounter % 3) > 0) {
                        g.fillRect(cellX, fm.y, cellWidth, height);
                    }
                } else if(flash.equals("fs")) {
                    if ((GameScreen.frameCounter % 5) > 0) {
                        g.fillRect(cellX, fm.y, cellWidth, height);
                    }
                }
            }
            for (int k = 0; k < this.count; k++) {
                Drawing element = getChild(k);
                // nested tables are laid out one pixel wider on each side
                if(element instanceof TableBlock) {
                    // The cell's content box is widened by one pixel on each side only while the
                    // nested table renders. The matching increments below restore the box, so the
                    // next child and the next render see the original values.
                    innerX--;
                    innerY--;
                    fm.y--;
                    innerWidth += 2;
                }
                fm = getChild(k).render(g, fm);
                if(element instanceof TableBlock) {
                    innerX++;
                    innerY++;
                    fm.y++;
                    innerWidth -= 2;
                }
            }
        }
        return fm;
    }

    public final void load(Parser parser) {
        // The start position is kept so the read loop below can recognise this cell's own closing
        // td tag.
        parseDepth = parser.getDepth();
        loadName(parser);
        String widthText = parser.getAttributeValue(null, "w");
        String largeWidth;
        // In large layout an "lw" attribute replaces "w".
        if (Config.touchEnabled && (largeWidth = parser.getAttributeValue(null, "lw")) != null) {
            widthText = largeWidth;
        }
        if (widthText != null && (widthText = widthText.trim()).length() != 0) {
            try {
                // A trailing percent sign is cut off and marks a percentage: "30%" gives widthKind
                // 1 and declaredWidth 30, while "30" gives widthKind 2. A value that does not parse
                // resets widthKind to 0, so the column shares leftover space.
                if (widthText.indexOf('%') >= 0) {
                    widthText = widthText.substring(0, widthText.length() - 1);
                    widthKind = 1;
                } else {
                    widthKind = 2;
                }
                int parsed;
                if ((parsed = Integer.parseInt(widthText)) < 100) {
                    declaredWidth = (short) parsed;
                }
            } catch (Exception exception) {
                widthKind = 0;
            }
        }
        String value;
        if ((value = parser.getAttributeValue(null, "style")) != null && !value.equals("")) {
            style = value;
        }
        bgLogo = parser.getAttributeValue(null, "bglogo");
        flash = parser.getAttributeValue(null, "flash");
        if ((value = parser.getAttributeValue(null, "bc")) != null && !value.equals("")) {
            // "bc" is read as hexadecimal, and a non-hex value throws out of load.
            bgColor = Integer.parseInt(value, 16);
        }
        // Any hide value other than "n" hides the cell; render then draws nothing and returns fm
        // unchanged.
        if ((value = parser.getAttributeValue(null, "hide")) != null && !value.equals("n")) {
            visible = false;
        }
        // Each step advances the parser, lets addText handle the event, and hands any
        // START_TAG to createChild before skipping to that element's end. The loop stops only at an
        // END_TAG named td at the recorded position, so closing tags of nested cells do
        // not end it.
        do {
            parser.next();
            value = parser.getName();
            addText(parser);
            if (parser.getEventType() == Parser.START_TAG) {
                createChild(parser);
                parser.require(Parser.END_TAG, null, value);
            }
        } while (parser.getEventType() != Parser.END_TAG || !parser.getName().equals("td") || parseDepth != parser.getDepth());
    }
}
