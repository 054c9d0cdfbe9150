/*
 * Lays out one table row by dividing the parent table's content width among its TableCell
 * children, placing and rendering each cell, and taking the tallest cell as the row height. It
 * reads spacing, colour, cellStyle and border from the parent TableBlock and writes position and
 * size fields into each child before the child renders. TextMetrics carries the drawing cursor:
 * each cell starts at its own content corner. On return the cursor sits at the parent's left edge
 * just below the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableRow extends ContainerNode {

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

    public TableRow(Drawing parent) {
        this.parent = parent;
    }

    public final TextMetrics render(Graphics g, TextMetrics fm) {
        int lw;
    	if (visible) {
    		// The row always spans the parent's content box, so its size is refreshed on every
    		// render.
    		this.right = ((Drawing) parent).prefRight;
	        prefRight = this.right;
	        left = ((Drawing) parent).prefLeft;
	        prefLeft = left;
	        short k;
            short y2 = fm.rangeStart;
            int height2 = 0;
            int j = this.count;
            int gridSpacing = ((TableBlock) parent).gap;
            int width = prefRight;
            // Width left for cells after the gaps: contentWidth 200, three cells and spacing 2
            // give 200 - 2*2 = 196.
            int remainingWidth = width - (j - 1) * gridSpacing;
            if (j > 0) {
	            int[] columnWidths = new int[j];
	            int percentTotal = 0;
	            int k1 = 0;
	            for (int l = 0; l != j; l++) {
	                TableCell d1 = (TableCell) getChild(l);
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
	            	if( ((TableBlock) parent).imageIndex != -1) {
		                for (int l = 0; l != j; l++) {
		                    Drawing dd = getChild(l);
		                    if (dd.imageIndex == -1) {
		                    	dd.imageIndex = ((TableBlock) parent).imageIndex;
		                    }
		                }
	            	}
	            else
		            if (((TableBlock) parent).style != null) {
	                    String style = ((TableBlock) parent).style;
	                    for (int l = 0; l < j; l++) {
	                    	Drawing element = getChild(l);
	                        if (element instanceof TableCell && ((TableCell) element).style == null) {
	                            ((TableCell) element).style = style;
	                        }
	                    }
	                }
	            }
	            // width is reused here as the running x position of the next cell.
	            width = left;
	            for (int l = 0; l != j; l++) {
	            	Drawing c = getChild(l);
	                c.left = (short) (width);
	            	c.top = y2;
	                // Content sits one pixel inside the cell on every side, hence +1 for left and
	                // top and -2 for width.
	                c.prefLeft = (short) (c.left + 1);
	                c.prefTop = (short) (c.top + 1);
	                c.right = (short) (columnWidths[l]);
	                c.prefRight = (short) (c.right - 2);
	            	width += c.right;
	                if (l < j - 1) {
	                    width += gridSpacing;
	                }
	                fm.slot = c.prefLeft;
	                fm.rangeStart = c.prefTop;
	                fm.rangeLength = 0;
	                fm = c.render(g, fm);
	                // Adds a one-pixel bottom inset to match the one-pixel top inset before the
	                // cell height is measured.
	                fm.rangeStart++;
	                // lw is the cell's height measured from the row top, at least 1.
	                if ((lw = fm.rangeStart + fm.rangeLength - y2) <= 0) {
	                    lw = 1;
	                }
	                if (height2 < lw) {
	                    height2 = lw;
	                }
	                // height2 starts at 0 but never drops below the row height kept from the
	                // previous render. So from the second render on every cell gets the full row
	                // height; on the first render earlier cells only get the tallest height seen
	                // so far.
	                if (height2 < bottom) {
	                    height2 = bottom;
	                }
	                c.bottom = (short)(height2 - 2);
	            }
	            bottom = (short) height2;
	            if (firstHeight == 0) {
	            	firstHeight = (short) height2;
	            }
	            fm.rangeStart = y2;
	            fm.rangeLength = (short) height2;
	            width = this.left;
	            // Outlines are drawn only when fm.hasRoom() allows, after all cells are measured,
	            // so every outline uses the final row height.
	            if (fm.rangesOverlap()) {
	                for (k = 0; k != j; k++) {
	                    getChild(k);
	                    // Outlines are drawn unless border is "n"; "h2" adds a second, inner
	                    // outline one pixel in.
	                    if (((TableBlock) parent).lineText == null || !((TableBlock) parent).lineText.equals("n")) {
	                        g.setColor(Drawing.themeColors[Drawing.themeIndex][15]);
	                        g.drawRoundRect(width, y2, columnWidths[k], height2, 6, 6);
	                        if( ((TableBlock)parent).lineText != null) {
	                        	if(((TableBlock)parent).lineText.equals("h2")) {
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
            else if (bottom > 0) {
            	height2 = bottom;
            }
            // The cursor returns to the parent's left edge just below the row, with height reset
            // for whatever follows.
            fm.slot = ((Drawing) parent).prefLeft;
            fm.rangeStart = (short)(y2 + height2);
            fm.rangeLength = 0;
		}
        return fm;
    }

    public final void load(Parser parser) {
        // The start position lets the loop below find this row's own closing tr tag.
        index = parser.getDepth();
        loadName(parser);
        String s;
        if ((s = parser.getAttributeValue(null, "hide")) != null && !s.equals("n")) visible = false;
        String s1;
        label = parser.getAttributeValue(null, "h");
        if (Config.touchEnabled && (s1 = parser.getAttributeValue(null, "lh")) != null) {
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
                createChild(parser);
                parser.require(3, null, s);
            }
        } while (parser.getEventType() != 3 || !parser.getName().equals("tr") || index != parser.getDepth());
    }
}
