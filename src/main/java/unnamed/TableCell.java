/*
 * Paints one table cell and loads it from markup. load reads the width, style, colour, flash and
 * visibility attributes, then the cell's children. Before calling render, TableRow turns flag and
 * width into a column width and sets the cell's left, top, outerWidth and contentWidth. render
 * fills the background in priority order (explicit colour, then named style), adds an optional
 * centred logo and a blinking flash, then renders each child. The same TextMetrics passes from
 * child to child, so each child starts where the previous one ended.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class TableCell extends ContainerNode {

    /**
     * Declared column width, meaningful only together with flag. It keeps the -32768 default
     * unless load parses a value below 100.
     */
    short width = -32768;
    /**
     * Width kind: 0 none, 1 percentage of the row, 2 fixed pixels.
     */
    byte flag = 0;

    public String style;
    private String bgLogo;
    public String flash;
    
    public TableCell(Drawing parent) {
        this.parent = parent;
    }
    
    public final TextMetrics render(Graphics g, TextMetrics fm) {    	
        if (visible) {
            // TableRow sets fm.x to contentLeft, one pixel inside the cell, and sets contentWidth
            // to outerWidth minus 2. So l and w cover the whole outer box, including the border
            // pixel on each side.
            int l = fm.slot - 1, w = prefRight + 2;
        	// An explicit colour (-1 meaning none) wins over any style; a style name that matches
        	// no branch paints no background.
        	if (imageIndex != -1) {
        		g.setColor(imageIndex);
                g.fillRect(l, fm.rangeStart, w, bottom);
        	}
        	else if(style != null)
            if(style.equals("hb")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][26]);
                g.fillRect(l, fm.rangeStart, w, bottom);
            }else if(style.equals("b")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][27]);
                g.fillRect(l, fm.rangeStart, w, bottom);
            }else if(style.equals("nl")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][28]);
                g.fillRect(l, fm.rangeStart, w, bottom);
            }else if(style.equals("d")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][29]);
                g.fillRect(l, fm.rangeStart, w, bottom);
            }else if(style.equals("dd")) {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][30]);
                g.fillRect(l, fm.rangeStart, w, bottom);
            }else if(style.equals("g")) {
                // vertical gradient with rounded corners
                int k = 0;
                // Rows 0 and height-1 are inset 2 pixels and rows 1 and height-2 by 1 pixel, which
                // cuts the corners. Each row's colour comes from blend between palette entries 31
                // and 32 at position k of height.
                for (; k < bottom; k++) {
                    g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][31], Drawing.themeColors[Drawing.themeIndex][32], k, bottom));
                    if (k == 0 || k == bottom - 1) {
                        g.fillRect(l + 2, fm.rangeStart + k, w - 4, 1);
                    } else {
                        if (k == 1 || k == bottom - 2) {
                            g.fillRect(l + 1, fm.rangeStart + k, w - 2, 1);
                        } else {
                            g.fillRect(l, fm.rangeStart + k, w, 1);
                        }
                    }
                }
            }else {
                int i;
                if(style.equals("gr")) {
                    g.setColor(Drawing.themeColors[Drawing.themeIndex][33]);
                    g.fillRect(l, fm.rangeStart, w, bottom);
                    g.setColor(Drawing.themeColors[Drawing.themeIndex][34]);
                    // Horizontal lines run every 4 pixels from y+2; for height 20, (20-4)/4 = 4
                    // gives lines at offsets 2, 6, 10, 14 and 18. Vertical lines follow every 6
                    // pixels from x+2.
                    for (i = 0; i <= (bottom - 4) / 4; i++) {
                        g.drawLine(l, fm.rangeStart + 2 + (i << 2), l + w - 1, fm.rangeStart + 2 + (i << 2));
                    }
                    for (i = 0; i <= (w - 4) / 6; i++) {
                        g.drawLine(l + 2 + i * 6, fm.rangeStart, l + 2 + i * 6, fm.rangeStart + bottom - 1);
                    }
                } else if(style.equals("btn")) {
                    Drawing gradient = null;
                    // The focus colour applies only when the cell holds exactly one child, that
                    // child is a Button, and its owner currently has it in focus.
                    if (this.count == 1 && getChild(0) instanceof UiElement) {
                        gradient = getChild(0);
                    }
                    int bg = (gradient != null && this.getForm().getFocused() == gradient ? Drawing.themeColors[Drawing.themeIndex][35] : Drawing.themeColors[Drawing.themeIndex][24]);
                    g.setColor(bg);
                    g.fillRect(l, fm.rangeStart, w, bottom);
                    SpriteRenderer.drawTiledPattern(g, l, fm.rangeStart, w, bottom, 0, 1711276032, 1);
                } else if(style.equals("corner")) {
                    // Corner images are drawn only when loaded. corners[0] is placed 3 pixels
                    // inside each corner, with the right and bottom copies pulled back a further
                    // 11 and 12 pixels.
                    if (SpriteRenderer.uiSprites != null) {
                            SpriteRenderer.uiSprites[0].drawFrame(g, l + 3, fm.rangeStart + 3, 0, SpriteRenderer.ROTATE_180);
                            SpriteRenderer.uiSprites[0].drawFrame(g, l + w - 3 - 11, fm.rangeStart + 3, 0, SpriteRenderer.FLIP_VERTICAL);
                            SpriteRenderer.uiSprites[0].drawFrame(g, l + 3, fm.rangeStart + bottom - 3 - 12, 0, SpriteRenderer.FLIP_HORIZONTAL);
                            SpriteRenderer.uiSprites[0].drawFrame(g, l + w - 3 - 11, fm.rangeStart + bottom - 3 - 12, 0, 0);
                    }
                }
            }
            // The logo needs both the bglogo attribute and a loaded corners[1]; it is centred on
            // the cell.
            if (bgLogo != null && SpriteRenderer.uiSprites != null && SpriteRenderer.uiSprites[1] != null) {
                g.drawImage(SpriteRenderer.uiSprites[1].image, l + (w >> 1), fm.rangeStart + (bottom >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (flash != null) {
                // Blinking follows the global GameScreen.frameCounter counter: "ff" fills on two of every three
                // frames, "fs" on four of every five, and any other value draws nothing.
                g.setColor(65280);
                if(flash.equals("ff")) {
                    if ((GameScreen.frameCounter % 3) > 0) {
                        g.fillRect(l, fm.rangeStart, w, bottom);
                    }
                } else if(flash.equals("fs")) {
                    if ((GameScreen.frameCounter % 5) > 0) {
                        g.fillRect(l, fm.rangeStart, w, bottom);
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
                    prefLeft--;
                    prefTop--;
                    fm.rangeStart--;
                    prefRight += 2;
                }
                fm = getChild(k).render(g, fm);
                if(element instanceof TableBlock) {
                    prefLeft++;
                    prefTop++;
                    fm.rangeStart++;
                    prefRight -= 2;
                }
            }
        }
        return fm;
    }

    public final void load(Parser parser) {
        // The start position is kept so the read loop below can recognise this cell's own closing
        // td tag.
        index = parser.getDepth();
        loadName(parser);
        String s = parser.getAttributeValue(null, "w");
        String s1;
        // In large layout an "lw" attribute replaces "w".
        if (Config.touchEnabled && (s1 = parser.getAttributeValue(null, "lw")) != null) {
            s = s1;
        }
        if (s != null && (s = s.trim()).length() != 0) {
            try {
                // A trailing percent sign is cut off and marks a percentage: "30%" gives flag 1
                // and width 30, while "30" gives flag 2. A value that does not parse resets flag
                // to 0, so the column shares leftover space.
                if (s.indexOf('%') >= 0) {
                    s = s.substring(0, s.length() - 1);
                    flag = 1;
                } else {
                    flag = 2;
                }
                int i1;
                if ((i1 = Integer.parseInt(s)) < 100) {
                    width = (short) i1;
                }
            } catch (Exception exception) {
                flag = 0;
            }
        }
        String s2;
        if ((s2 = parser.getAttributeValue(null, "style")) != null && !s2.equals("")) {
            style = s2;
        }
        bgLogo = parser.getAttributeValue(null, "bglogo");
        flash = parser.getAttributeValue(null, "flash");
        if ((s2 = parser.getAttributeValue(null, "bc")) != null && !s2.equals("")) {
            // "bc" is read as hexadecimal, and a non-hex value throws out of load.
            imageIndex = Integer.parseInt(s2, 16);
        }
        // Any hide value other than "n" hides the cell; render then draws nothing and returns fm
        // unchanged.
        if ((s2 = parser.getAttributeValue(null, "hide")) != null && !s2.equals("n")) {
            visible = false;
        }
        // Each step advances the parser, lets loadChild handle the event, and hands any event of
        // type 2 to loadNested before skipping to that element's end. The loop stops only at an
        // event of type 3 named td at the recorded position, so closing tags of nested cells do
        // not end it.
        do {
            parser.next();
            s2 = parser.getName();
            addText(parser);
            if (parser.getEventType() == 2) {
                createChild(parser);
                parser.require(3, null, s2);
            }
        } while (parser.getEventType() != 3 || !parser.getName().equals("td") || index != parser.getDepth());
    }
}
