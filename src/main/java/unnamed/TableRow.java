/*
 * Lays out one table row by dividing the parent table's content width among its TableCell
 * children, placing and rendering each cell, and taking the tallest cell as the row height. It
 * reads spacing, colour, cellStyle and border from the parent TableElement and writes position and
 * size fields into each child before the child renders. FontMetrics carries the drawing cursor:
 * each cell starts at its own content corner. On return the cursor sits at the parent's left edge
 * just below the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableRow extends Element {

    /**
     * Holds the value of the "h" or "lh" attribute, with flag giving its kind as in TableCell;
     * percentages are capped at 100.
     */
    short width = -32768;
    byte flag = 0;
    private String label;
    /**
     * Row height from the first render that had cells; later renders never change it.
     */
    private short firstHeight;

    public TableRow(Gradient parent) {
        this.parent = parent;
    }

    public final FontMetrics render(Graphics g, FontMetrics fm) {
        int lw;
    	if (visible) {
    		// The row always spans the parent's content box, so its size is refreshed on every
    		// render.
    		this.outerWidth = ((Gradient) parent).contentWidth;
	        contentWidth = this.outerWidth;
	        left = ((Gradient) parent).contentLeft;
	        contentLeft = left;
	        short k;
            short y2 = fm.y;
            int height2 = 0;
            int j = this.childCount;
            int gridSpacing = ((TableElement) parent).spacing;
            int width = contentWidth;
            // Width left for cells after the gaps: contentWidth 200, three cells and spacing 2
            // give 200 - 2*2 = 196.
            int remainingWidth = width - (j - 1) * gridSpacing;
            if (j > 0) {
	            int[] columnWidths = new int[j];
	            int percentTotal = 0;
	            int k1 = 0;
	            for (int l = 0; l != j; l++) {
	                TableCell d1 = (TableCell) child(l);
	                if (d1.flag == 1) {
	                    // Percentages apply to the width after gaps, so 25% of 196 is 49; fixed
	                    // widths are copied as they are. k1 counts the cells with any declared
	                    // width.
	                    columnWidths[l] = remainingWidth * d1.width / 100;
	                    percentTotal += columnWidths[l];
	                    k1++;
	                } else if (d1.flag == 2) {
	                    columnWidths[l] = d1.width;
	                    percentTotal += columnWidths[l];
	                    k1++;
	                }
	            }
	
	            // columns without a width share what is left; the last column takes the rounding rest
	            if (j - k1 > 0) {
	                // Leftover width is split evenly among cells whose width is still 0, including
	                // a cell declared as 0. With 196 pixels and three undeclared cells each gets
	                // 65, totalling 195, and the last column takes the missing 1 to reach 66.
	                int remaining = (remainingWidth - percentTotal) / (j - k1);
	                for (int l = 0; l != j; l++) {
	                    if (columnWidths[l] == 0) {
	                        percentTotal += columnWidths[l] = remaining;
	                    }
	                }
	                if (percentTotal < remainingWidth) {
	                    columnWidths[j - 1] += remainingWidth - percentTotal;
	                }
	            }
	            else if (percentTotal < remainingWidth) {
	                columnWidths[j - 1] += remainingWidth - percentTotal;
	            }
	            if (gridSpacing > 0) {
	            	// These defaults are written into the children and stay there, and only when
	            	// spacing is above 0. The table colour fills cells without their own colour;
	            	// otherwise the table's cellStyle fills cells without a style.
	            	if( ((TableElement) parent).color != -1) {
		                for (int l = 0; l != j; l++) {
		                    Gradient dd = child(l);
		                    if (dd.color == -1) {
		                    	dd.color = ((TableElement) parent).color;
		                    }
		                }
	            	}
	            else
		            if (((TableElement) parent).cellStyle != null) {
	                    String style = ((TableElement) parent).cellStyle;
	                    for (int l = 0; l < j; l++) {
	                    	Gradient element = child(l);
	                        if (element instanceof TableCell && ((TableCell) element).style == null) {
	                            ((TableCell) element).style = style;
	                        }
	                    }
	                }
	            }
	            // width is reused here as the running x position of the next cell.
	            width = left;
	            for (int l = 0; l != j; l++) {
	            	Gradient c = child(l);
	                c.left = (short) (width);
	            	c.top = y2;
	                // Content sits one pixel inside the cell on every side, hence +1 for left and
	                // top and -2 for width.
	                c.contentLeft = (short) (c.left + 1);
	                c.contentTop = (short) (c.top + 1);
	                c.outerWidth = (short) (columnWidths[l]);
	                c.contentWidth = (short) (c.outerWidth - 2);
	            	width += c.outerWidth;
	                if (l < j - 1) {
	                    width += gridSpacing;
	                }
	                fm.x = c.contentLeft;
	                fm.y = c.contentTop;
	                fm.height = 0;
	                fm = c.render(g, fm);
	                // Adds a one-pixel bottom inset to match the one-pixel top inset before the
	                // cell height is measured.
	                fm.y++;
	                // lw is the cell's height measured from the row top, at least 1.
	                if ((lw = fm.y + fm.height - y2) <= 0) {
	                    lw = 1;
	                }
	                if (height2 < lw) {
	                    height2 = lw;
	                }
	                // height2 starts at 0 but never drops below the row height kept from the
	                // previous render. So from the second render on every cell gets the full row
	                // height; on the first render earlier cells only get the tallest height seen
	                // so far.
	                if (height2 < height) {
	                    height2 = height;
	                }
	                c.height = (short)(height2 - 2);
	            }
	            height = (short) height2;
	            if (firstHeight == 0) {
	            	firstHeight = (short) height2;
	            }
	            fm.y = y2;
	            fm.height = (short) height2;
	            width = this.left;
	            // Outlines are drawn only when fm.hasRoom() allows, after all cells are measured,
	            // so every outline uses the final row height.
	            if (fm.hasRoom()) {
	                for (k = 0; k != j; k++) {
	                    child(k);
	                    // Outlines are drawn unless border is "n"; "h2" adds a second, inner
	                    // outline one pixel in.
	                    if (((TableElement) parent).border == null || !((TableElement) parent).border.equals("n")) {
	                        g.setColor(Gradient.palette[Gradient.theme][15]);
	                        g.drawRoundRect(width, y2, columnWidths[k], height2, 6, 6);
	                        if( ((TableElement)parent).border != null) {
	                        	if(((TableElement)parent).border.equals("h2")) {
	                            g.setColor(0x333333);
	                            g.drawRoundRect(width + 1, y2 + 1, columnWidths[k] - 2, height2 - 2, 4, 4);
	                        		}
	                        	}
	                        width += columnWidths[k];
		                        if (k < j - 1) {
		                            width += gridSpacing;
		                        }
	                        }
	                    }
	            }
            }
            else if (height > 0) {
            	height2 = height;
            }
            // The cursor returns to the parent's left edge just below the row, with height reset
            // for whatever follows.
            fm.x = ((Gradient) parent).contentLeft;
            fm.y = (short)(y2 + height2);
            fm.height = 0;
		}
        return fm;
    }

    public final void load(Parser parser) {
        // The start position lets the loop below find this row's own closing tr tag.
        top = parser.getPosition();
        loadCommon(parser);
        String s;
        if ((s = parser.attr(null, "hide")) != null && !s.equals("n")) visible = false;
        String s1;
        label = parser.attr(null, "h");
        if (Config.largeLayout && (s1 = parser.attr(null, "lh")) != null) {
            label = s1;
        }
        if (label != null) {
            if ((label = label.trim()).length() != 0) {
                try {
                    // "40%" gives flag 1 and width 40, "140%" is capped to 100, and "40" gives
                    // flag 2; text that does not parse sets flag back to 0.
                    if (label.indexOf('%') >= 0) {
                        label = label.substring(0, label.length() - 1);
                        flag = 1;
                    } else {
                        flag = 2;
                    }
                    int parsed = Integer.parseInt(label);
                    width = (short) parsed;
                    if (flag == 1 && parsed > 100) {
                        width = 100;
                    }
                } catch (Exception exception) {
                    flag = 0;
                }
            }
        }
        do {
            parser.next();
            s = parser.getName();

            // Unlike TableCell, only events of type 2 are handed on, to loadNested, and then
            // skipped to their end. The loop ends at an event of type 3 named tr at the recorded
            // position.
            if (parser.getEventType() == 2) {
                loadNested(parser);
                parser.skipTo(3, null, s);
            }
        } while (parser.getEventType() != 3 || !parser.getName().equals("tr") || top != parser.getPosition());
    }
}
