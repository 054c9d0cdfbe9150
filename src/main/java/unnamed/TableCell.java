/*
 * Paints one table cell and loads it from markup. load reads the width, style, colour, flash and
 * visibility attributes, then the cell's children. Before calling render, TableRow turns flag and
 * width into a column width and sets the cell's left, top, outerWidth and contentWidth. render
 * fills the background in priority order (explicit colour, then named style), adds an optional
 * centred logo and a blinking flash, then renders each child. The same FontMetrics passes from
 * child to child, so each child starts where the previous one ended.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableCell extends Element {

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
    
    public TableCell(Gradient parent) {
        this.parent = parent;
    }
    
    public final FontMetrics render(Graphics g, FontMetrics fm) {    	
        if (visible) {
            // TableRow sets fm.x to contentLeft, one pixel inside the cell, and sets contentWidth
            // to outerWidth minus 2. So l and w cover the whole outer box, including the border
            // pixel on each side.
            int l = fm.x - 1, w = contentWidth + 2;
        	// An explicit colour (-1 meaning none) wins over any style; a style name that matches
        	// no branch paints no background.
        	if (color != -1) {
        		g.setColor(color);
                g.fillRect(l, fm.y, w, height);
        	}
        	else if(style != null)
            if(style.equals("hb")) {
                g.setColor(Gradient.palette[Gradient.theme][26]);
                g.fillRect(l, fm.y, w, height);
            }else if(style.equals("b")) {
                g.setColor(Gradient.palette[Gradient.theme][27]);
                g.fillRect(l, fm.y, w, height);
            }else if(style.equals("nl")) {
                g.setColor(Gradient.palette[Gradient.theme][28]);
                g.fillRect(l, fm.y, w, height);
            }else if(style.equals("d")) {
                g.setColor(Gradient.palette[Gradient.theme][29]);
                g.fillRect(l, fm.y, w, height);
            }else if(style.equals("dd")) {
                g.setColor(Gradient.palette[Gradient.theme][30]);
                g.fillRect(l, fm.y, w, height);
            }else if(style.equals("g")) {
                // vertical gradient with rounded corners
                int k = 0;
                // Rows 0 and height-1 are inset 2 pixels and rows 1 and height-2 by 1 pixel, which
                // cuts the corners. Each row's colour comes from blend between palette entries 31
                // and 32 at position k of height.
                for (; k < height; k++) {
                    g.setColor(Gradient.blend(Gradient.palette[Gradient.theme][31], Gradient.palette[Gradient.theme][32], k, height));
                    if (k == 0 || k == height - 1) {
                        g.fillRect(l + 2, fm.y + k, w - 4, 1);
                    } else {
                        if (k == 1 || k == height - 2) {
                            g.fillRect(l + 1, fm.y + k, w - 2, 1);
                        } else {
                            g.fillRect(l, fm.y + k, w, 1);
                        }
                    }
                }
            }else {
                int i;
                if(style.equals("gr")) {
                    g.setColor(Gradient.palette[Gradient.theme][33]);
                    g.fillRect(l, fm.y, w, height);
                    g.setColor(Gradient.palette[Gradient.theme][34]);
                    // Horizontal lines run every 4 pixels from y+2; for height 20, (20-4)/4 = 4
                    // gives lines at offsets 2, 6, 10, 14 and 18. Vertical lines follow every 6
                    // pixels from x+2.
                    for (i = 0; i <= (height - 4) / 4; i++) {
                        g.drawLine(l, fm.y + 2 + (i << 2), l + w - 1, fm.y + 2 + (i << 2));
                    }
                    for (i = 0; i <= (w - 4) / 6; i++) {
                        g.drawLine(l + 2 + i * 6, fm.y, l + 2 + i * 6, fm.y + height - 1);
                    }
                } else if(style.equals("btn")) {
                    Gradient gradient = null;
                    // The focus colour applies only when the cell holds exactly one child, that
                    // child is a Button, and its owner currently has it in focus.
                    if (this.childCount == 1 && child(0) instanceof Button) {
                        gradient = child(0);
                    }
                    int bg = (gradient != null && this.getOwner().getFocus() == gradient ? Gradient.palette[Gradient.theme][35] : Gradient.palette[Gradient.theme][24]);
                    g.setColor(bg);
                    g.fillRect(l, fm.y, w, height);
                    ImageUtil.drawBox(g, l, fm.y, w, height, 0, 1711276032, 1);
                } else if(style.equals("corner")) {
                    // Corner images are drawn only when loaded. corners[0] is placed 3 pixels
                    // inside each corner, with the right and bottom copies pulled back a further
                    // 11 and 12 pixels.
                    if (fm.imageUtil.corners != null) {
                            fm.imageUtil.corners[0].draw(g, l + 3, fm.y + 3, 0, ImageUtil.topLeft);
                            fm.imageUtil.corners[0].draw(g, l + w - 3 - 11, fm.y + 3, 0, ImageUtil.topRight);
                            fm.imageUtil.corners[0].draw(g, l + 3, fm.y + height - 3 - 12, 0, ImageUtil.bottomLeft);
                            fm.imageUtil.corners[0].draw(g, l + w - 3 - 11, fm.y + height - 3 - 12, 0, 0);
                    }
                }
            }
            // The logo needs both the bglogo attribute and a loaded corners[1]; it is centred on
            // the cell.
            if (bgLogo != null && fm.imageUtil.corners != null && fm.imageUtil.corners[1] != null) {
                g.drawImage(fm.imageUtil.corners[1].image, l + (w >> 1), fm.y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (flash != null) {
                // Blinking follows the global Game.frame counter: "ff" fills on two of every three
                // frames, "fs" on four of every five, and any other value draws nothing.
                g.setColor(65280);
                if(flash.equals("ff")) {
                    if ((Game.frame % 3) > 0) {
                        g.fillRect(l, fm.y, w, height);
                    }
                } else if(flash.equals("fs")) {
                    if ((Game.frame % 5) > 0) {
                        g.fillRect(l, fm.y, w, height);
                    }
                }
            }
            for (int k = 0; k < this.childCount; k++) {
                Gradient element = child(k);
                // nested tables are laid out one pixel wider on each side
                if(element instanceof TableElement) {
                    // The cell's content box is widened by one pixel on each side only while the
                    // nested table renders. The matching increments below restore the box, so the
                    // next child and the next render see the original values.
                    contentLeft--;
                    contentTop--;
                    fm.y--;
                    contentWidth += 2;
                }
                fm = child(k).render(g, fm);
                if(element instanceof TableElement) {
                    contentLeft++;
                    contentTop++;
                    fm.y--;
                    contentWidth -= 2;
                }
            }
        }
        return fm;
    }

    public final void load(Parser parser) {
        // The start position is kept so the read loop below can recognise this cell's own closing
        // td tag.
        top = parser.getPosition();
        loadCommon(parser);
        String s = parser.attr(null, "w");
        String s1;
        // In large layout an "lw" attribute replaces "w".
        if (Config.largeLayout && (s1 = parser.attr(null, "lw")) != null) {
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
        if ((s2 = parser.attr(null, "style")) != null && !s2.equals("")) {
            style = s2;
        }
        bgLogo = parser.attr(null, "bglogo");
        flash = parser.attr(null, "flash");
        if ((s2 = parser.attr(null, "bc")) != null && !s2.equals("")) {
            // "bc" is read as hexadecimal, and a non-hex value throws out of load.
            color = Integer.parseInt(s2, 16);
        }
        // Any hide value other than "n" hides the cell; render then draws nothing and returns fm
        // unchanged.
        if ((s2 = parser.attr(null, "hide")) != null && !s2.equals("n")) {
            visible = false;
        }
        // Each step advances the parser, lets loadChild handle the event, and hands any event of
        // type 2 to loadNested before skipping to that element's end. The loop stops only at an
        // event of type 3 named td at the recorded position, so closing tags of nested cells do
        // not end it.
        do {
            parser.next();
            s2 = parser.getName();
            loadChild(parser);
            if (parser.getEventType() == 2) {
                loadNested(parser);
                parser.skipTo(3, null, s2);
            }
        } while (parser.getEventType() != 3 || !parser.getName().equals("td") || top != parser.getPosition());
    }
}
