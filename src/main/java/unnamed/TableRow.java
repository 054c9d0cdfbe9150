/*
 * Lays out one table row by dividing the parent table's content width among its TableCell
 * children, placing and rendering each cell, and taking the tallest cell as the row height. It
 * reads gap, colour, style and lineText from the parent TableBlock and writes position and
 * size fields into each child before the child renders. TextMetrics carries the drawing cursor:
 * each cell starts at its own content corner. On return the cursor sits at the parent's left edge
 * just below the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableRow extends ContainerNode {

    /**
     * Holds the value of the "h" or "lh" attribute, with heightKind giving its kind as in TableCell;
     * percentages are capped at 100.
     */
    short declaredHeight = Short.MIN_VALUE;
    byte heightKind = 0;
    private String heightText;
    /**
     * Row height from the first render that had cells; later renders never change it.
     */
    private short firstHeight;

    public TableRow(Drawing parent) {
        this.parent = parent;
    }

    public final TextMetrics render(Graphics g, TextMetrics fm) {
        int cellHeight;
    	if (visible) {
    		// The row always spans the parent's content box, so its size is refreshed on every
    		// render.
    		this.width = parent.innerWidth;
	        innerWidth = this.width;
	        left = parent.innerX;
	        innerX = left;
	        short k;
            short rowTop = fm.y;
            int rowHeight = 0;
            int cellCount = this.count;
            int gridSpacing = ((TableBlock) parent).gap;
            int cellX;
            // Width left for cells after the gaps: innerWidth 200, three cells and spacing 2
            // give 200 - 2*2 = 196.
            int remainingWidth = innerWidth - (cellCount - 1) * gridSpacing;
            if (cellCount > 0) {
	            int[] columnWidths = new int[cellCount];
	            int takenWidth = 0;
	            int declaredCount = 0;
	            for (int l = 0; l != cellCount; l++) {
	                TableCell cell = (TableCell) getChild(l);
	                if (cell.widthKind == 1) {
	                    // Percentages apply to the width after gaps, so 25% of 196 is 49; fixed
	                    // widths are copied as they are. declaredCount counts the cells with any declared
	                    // width.
	                    columnWidths[l] = remainingWidth * cell.declaredWidth / 100;
	                    takenWidth += columnWidths[l];
	                    declaredCount++;
	                } else if (cell.widthKind == 2) {
	                    columnWidths[l] = cell.declaredWidth;
	                    takenWidth += columnWidths[l];
	                    declaredCount++;
	                }
	            }
	
	            // columns without a width share what is left; the last column takes the rounding rest
	            if (cellCount - declaredCount > 0) {
	                // Leftover width is split evenly among cells whose width is still 0, including
	                // a cell declared as 0. With 196 pixels and three undeclared cells each gets
	                // 65, totalling 195, and the last column takes the missing 1 to reach 66.
	                int share = (remainingWidth - takenWidth) / (cellCount - declaredCount);
	                for (int l = 0; l != cellCount; l++) {
	                    if (columnWidths[l] == 0) {
	                        takenWidth += columnWidths[l] = share;
	                    }
	                }
	                if (takenWidth < remainingWidth) {
	                    columnWidths[cellCount - 1] += remainingWidth - takenWidth;
	                }
	            }
	            else if (takenWidth < remainingWidth) {
	                columnWidths[cellCount - 1] += remainingWidth - takenWidth;
	            }
	            if (gridSpacing > 0) {
	            	// These defaults are written into the children and stay there, and only when
	            	// spacing is above 0. The table colour fills cells without their own colour;
	            	// otherwise the table's cellStyle fills cells without a style.
	            	if( ((TableBlock) parent).bgColor != -1) {
		                for (int l = 0; l != cellCount; l++) {
		                    Drawing cell = getChild(l);
		                    if (cell.bgColor == -1) {
		                    	cell.bgColor = ((TableBlock) parent).bgColor;
		                    }
		                }
	            	}
	            else
		            if (((TableBlock) parent).style != null) {
	                    String style = ((TableBlock) parent).style;
	                    for (int l = 0; l < cellCount; l++) {
	                    	Drawing element = getChild(l);
	                        if (element instanceof TableCell && ((TableCell) element).style == null) {
	                            ((TableCell) element).style = style;
	                        }
	                    }
	                }
	            }
	            cellX = left;
	            for (int l = 0; l != cellCount; l++) {
	            	Drawing cell = getChild(l);
	                cell.left = (short) (cellX);
	            	cell.top = rowTop;
	                // Content sits one pixel inside the cell on every side, hence +1 for left and
	                // top and -2 for width.
	                cell.innerX = (short) (cell.left + 1);
	                cell.innerY = (short) (cell.top + 1);
	                cell.width = (short) (columnWidths[l]);
	                cell.innerWidth = (short) (cell.width - 2);
	            	cellX += cell.width;
	                if (l < cellCount - 1) {
	                    cellX += gridSpacing;
	                }
	                fm.x = cell.innerX;
	                fm.y = cell.innerY;
	                fm.rowHeight = 0;
	                fm = cell.render(g, fm);
	                // Adds a one-pixel bottom inset to match the one-pixel top inset before the
	                // cell height is measured.
	                fm.y++;
	                // cellHeight is the cell's height measured from the row top, at least 1.
	                if ((cellHeight = fm.y + fm.rowHeight - rowTop) <= 0) {
	                    cellHeight = 1;
	                }
	                if (rowHeight < cellHeight) {
	                    rowHeight = cellHeight;
	                }
	                // rowHeight starts at 0 but never drops below the row height kept from the
	                // previous render. So from the second render on every cell gets the full row
	                // height; on the first render earlier cells only get the tallest height seen
	                // so far.
	                if (rowHeight < height) {
	                    rowHeight = height;
	                }
	                cell.height = (short)(rowHeight - 2);
	            }
	            height = (short) rowHeight;
	            if (firstHeight == 0) {
	            	firstHeight = (short) rowHeight;
	            }
	            fm.y = rowTop;
	            fm.rowHeight = (short) rowHeight;
	            cellX = this.left;
	            // Outlines are drawn only when fm.rowVisible() allows, after all cells are measured,
	            // so every outline uses the final row height.
	            if (fm.rowVisible()) {
	                for (k = 0; k != cellCount; k++) {
	                    getChild(k);
	                    // Outlines are drawn unless lineText is "n"; "h2" adds a second, inner
	                    // outline one pixel in.
	                    if (((TableBlock) parent).lineText == null || !((TableBlock) parent).lineText.equals("n")) {
	                        g.setColor(Drawing.themeColors[Drawing.themeIndex][15]);
	                        g.drawRoundRect(cellX, rowTop, columnWidths[k], rowHeight, 6, 6);
	                        if( ((TableBlock)parent).lineText != null) {
	                        	if(((TableBlock)parent).lineText.equals("h2")) {
	                            g.setColor(0x333333);
	                            g.drawRoundRect(cellX + 1, rowTop + 1, columnWidths[k] - 2, rowHeight - 2, 4, 4);
	                        		}
	                        	}
	                        cellX += columnWidths[k];
		                        if (k < cellCount - 1) {
		                            cellX += gridSpacing;
		                        }
	                        }
	                    }
	            }
            }
            else if (height > 0) {
            	rowHeight = height;
            }
            // The cursor returns to the parent's left edge just below the row, with height reset
            // for whatever follows.
            fm.x = parent.innerX;
            fm.y = (short)(rowTop + rowHeight);
            fm.rowHeight = 0;
		}
        return fm;
    }

    public final void load(Parser parser) {
        // The start position lets the loop below find this row's own closing tr tag.
        parseDepth = parser.getDepth();
        loadName(parser);
        String value;
        if ((value = parser.getAttributeValue(null, "hide")) != null && !value.equals("n")) visible = false;
        String largeHeight;
        heightText = parser.getAttributeValue(null, "h");
        if (Config.touchEnabled && (largeHeight = parser.getAttributeValue(null, "lh")) != null) {
            heightText = largeHeight;
        }
        if (heightText != null) {
            if ((heightText = heightText.trim()).length() != 0) {
                try {
                    // "40%" gives heightKind 1 and declaredHeight 40, "140%" is capped to 100, and
                    // "40" gives heightKind 2; text that does not parse sets heightKind back to 0.
                    if (heightText.indexOf('%') >= 0) {
                        heightText = heightText.substring(0, heightText.length() - 1);
                        heightKind = 1;
                    } else {
                        heightKind = 2;
                    }
                    int parsed = Integer.parseInt(heightText);
                    declaredHeight = (short) parsed;
                    if (heightKind == 1 && parsed > 100) {
                        declaredHeight = 100;
                    }
                } catch (Exception exception) {
                    heightKind = 0;
                }
            }
        }
        do {
            parser.next();
            value = parser.getName();

            // Unlike TableCell, only START_TAG events are handed on, to createChild, and then
            // skipped to their end. The loop ends at an END_TAG named tr at the recorded
            // position.
            if (parser.getEventType() == Parser.START_TAG) {
                createChild(parser);
                parser.require(Parser.END_TAG, null, value);
            }
        } while (parser.getEventType() != Parser.END_TAG || !parser.getName().equals("tr") || parseDepth != parser.getDepth());
    }
}
