/*
 * Lays out and paints a table block inside a markup-driven layout tree. load reads the block's
 * attributes and then builds children until its own tb end tag. render resolves width and height
 * against the parent, shares the height among TableRow children, paints a background by colour or
 * named style, renders the children one under another and records the height they used.
 * findNeighbor moves focus sideways to the same row of an adjacent child table. The TextMetrics
 * cursor passed in is updated and returned, so its y after render is where the next sibling
 * starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableBlock extends ContainerNode {
  String lineText;
  private String heightText;
  private String widthText;
  /**
   * Height measured from the children at the end of render; backgrounds use the value from the
   * previous render, so nothing is filled until the block has been rendered once.
   */
  private short blockHeight = 0;
  /**
   * Pixels added between consecutive children; a nonzero gap also turns off the bgColor and style
   * backgrounds.
   */
  public int gap = 0;
  private String rimStyle;
  public String style;
  private String bgLogo;

  public TableBlock(Drawing parent) { this.parent = parent; }

   public final TextMetrics render(Graphics g, TextMetrics fm) {
      if (!this.visible) { return fm; }
      if (this.parent != null) {
         if (this.widthText != null) {
            // A plain number is a width in pixels, and the block is centred in the parent. A
            // parent innerWidth of 200 with w "120" gives left = parent.innerX + 40.
            if (this.widthText.indexOf('%') < 0) {
               this.innerWidth = this.width = Short.parseShort(this.widthText);
               this.innerX = this.left = (short)(this.parent.innerX+(this.parent.innerWidth-this.innerWidth)/2);

      } else {
               // A percentage of the parent's innerWidth. An innerWidth of 200 with "50%" gives 100,
               // centred at parent.innerX + 50.
               this.innerWidth = this.width = (short)(this.parent.innerWidth*Integer.parseInt(this.widthText.substring(0,this.widthText.indexOf('%')))/100);
               this.innerX = this.left = (short)(this.parent.innerX+(this.parent.innerWidth-this.innerWidth)/2);

      }

         } else {
            this.innerWidth = this.width = this.parent.innerWidth;
            this.innerX = this.left = this.parent.innerX;

      }

         // Inside a TableCell a percentage uses the cell height plus 2 and is skipped while that
         // height is 0; elsewhere it uses the parent height directly. A parent height of 50 with
         // "40%" gives 20 in a plain parent and also 20 in a cell, since 52*40/100 = 20.
         if (this.heightText != null && !(this.parent instanceof TableCell)) {
            if (this.heightText.indexOf('%') < 0) {
               super.height = Short.parseShort(this.heightText);
               this.top = this.innerY = this.parent.innerY;

      } else {
               super.height = (short)(this.parent.height*Integer.parseInt(this.heightText.substring(0,this.heightText.indexOf('%')))/100);
               this.top = this.innerY = this.parent.innerY;

      }

         } else if (this.heightText != null && this.parent instanceof TableCell) {
            if (this.heightText.indexOf('%') < 0) {
               super.height = Short.parseShort(this.heightText);
               this.top = this.innerY = this.parent.innerY;

      } else if (this.parent.height > 0) {
               super.height = (short)((this.parent.height+2)*Integer.parseInt(this.heightText.substring(0,this.heightText.indexOf('%')))/100);
               this.top = this.innerY = this.parent.innerY;

      }

      }

      }

      fm.x = this.left;
      // A block after the first child of a non-cell parent starts 3 pixels below the previous row;
      // inside a cell it starts right after that row's height.
      if (this.parent == null || !(this.parent instanceof TableCell)) { if (this.parent != null && ((ContainerNode)this.parent).indexOf(this) > 0) { fm.y += fm.rowHeight+3;

      }

      } else { fm.y += fm.rowHeight;

      }

      int x = fm.x;
      int y = fm.y;
      // Reset so the children measure their own row height from this block's top.
      fm.rowHeight = 0;
      int k;
      int j;
      int sharing;
      // children without an own height share what is left of the block height, at least 4 each
      int[] rowHeights = new int[super.count];
      if (super.count > 0) {
         sharing = 0; for (j = 0; j < super.count; ++j) {
            // TableRow heightKind 1 is a percentage of the block height and applies only once that
            // height is known. Kind 2 is a fixed height. heightKind 0 marks the
            // child with -1, so it takes a share of the free space.
            if (this.getChild(j) instanceof TableRow) {
               TableRow row = (TableRow)this.getChild(j);
               if (row.heightKind == 1 && super.height > 0) { rowHeights[j] = super.height * row.declaredHeight / 100;

         }
               else if (row.heightKind == 2) { rowHeights[j] = row.declaredHeight;

}

      if (row.heightKind == 0) {
                  rowHeights[j] = -1;
                  ++sharing;

}

      }

      }

         j = 0;
         if (sharing > 0) {
            int heightTotal = 0;
            for (k = 0; k < super.count; ++k) {
               if (this.getChild(k) instanceof TableRow) {
                  TableRow row = (TableRow)this.getChild(k);
                  // Only children with a declared height that is already known count as space
                  // already taken.
                  if (row.heightKind > 0 && row.height > 0) { heightTotal += row.height;

}

      }

            }

            // Example: a block height of 100 with one fixed row already 30 high and two kind-0
            // rows gives (100-30)/2 = 35 each; if the free space per row falls under 4, or nothing
            // is free, each still gets 4.
            if (super.height > heightTotal) { j = (super.height-heightTotal)/sharing; if (j < 4) { j = 4;

      }

         } else { j = 4;

}

      }

         for (k = 0; k < super.count; ++k) {
            if (rowHeights[k] == -1) { rowHeights[k] = j;

      }

         }

      }

      for (int i = 0; i < super.count; ++i) {
         // Only positive results are written, so a percentage row under an unknown block height
         // keeps its own height.
         if (rowHeights[i] > 0) { this.getChild(i).height = (short)rowHeights[i];

      }

      }

      int clipWidth;
      int clipHeight;
      // bgColor wins over style, and neither is painted when gap is nonzero.
      if (this.bgColor != -1) {
         if (this.gap == 0) {
            g.setColor(this.bgColor);
            g.fillRoundRect(x,y,super.width,this.blockHeight,5,5);

      }

      } else if (this.style != null && this.gap == 0) {
         if (this.style.equals("hb")) {
            g.setColor(Drawing.themeColors[Drawing.themeIndex][26]); g.fillRoundRect(x,y,super.width,this.blockHeight,5,5);

         } else if (this.style.equals("b")) {
            g.setColor(Drawing.themeColors[Drawing.themeIndex][27]); g.fillRoundRect(x,y,super.width,this.blockHeight,5,5);

         } else if (this.style.equals("nl")) {
            g.setColor(Drawing.themeColors[Drawing.themeIndex][28]); g.fillRoundRect(x,y,super.width,this.blockHeight,5,5);

         } else if (this.style.equals("d")) {
            g.setColor(Drawing.themeColors[Drawing.themeIndex][29]); g.fillRoundRect(x,y,super.width,this.blockHeight,5,5);

         } else if (this.style.equals("dd")) {
            g.setColor(Drawing.themeColors[Drawing.themeIndex][30]); g.fillRoundRect(x,y,super.width,this.blockHeight,5,5);

         } else if (this.style.equals("g")) {
            // Gradient from theme colour 31 to 32, one line per pixel row; the first and last rows
            // are shortened by 2 pixels at each end and the next ones in by 1, rounding the
            // corners.
            for (k = 0; k < this.blockHeight; ++k) {
               g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][31],Drawing.themeColors[Drawing.themeIndex][32],k,this.blockHeight));
               if (k == 0 || k == this.blockHeight-1) { g.fillRect(x+2,y+k,super.width-4,1);

         } else if (k == 1 || k == this.blockHeight-2) { g.fillRect(x+1,y+k,super.width-2,1);

         } else { g.fillRect(x,y+k,super.width,1);

}

      }

         } else if (this.style.equals("gr")) {
            g.setColor(Drawing.themeColors[Drawing.themeIndex][33]); g.fillRoundRect(x,y,super.width,this.blockHeight,5,5);
            g.setColor(Drawing.themeColors[Drawing.themeIndex][34]);

            // Horizontal lines every 4 pixels from y+2; a blockHeight of 20 gives lines at y+2, 6,
            // 10, 14 and 18.
            for (k = 0; k <= (this.blockHeight-4)/4; ++k) { g.drawLine(x,y+2+(k << 2),x+super.width-1,y+2+(k << 2));

            }

            // Vertical lines every 6 pixels from x+2, across the full block height.
            for (k = 0; k <= (super.width-4)/6; ++k) { g.drawLine(x+2+k*6,y,x+2+k*6,y+this.blockHeight-1);

}

      }

      }

      // The logo is centred on the block, anchor 3 being HCENTER|VCENTER, and is skipped while the
      // UI sprite is missing.
      if (this.bgLogo != null) { if (SpriteRenderer.uiSprites != null && SpriteRenderer.uiSprites[1] != null) { g.drawImage(SpriteRenderer.uiSprites[1].image,x+(super.width >> 1),y+(this.blockHeight >> 1),3);

      }

      }

      // k sums the heights and gaps of earlier children so the last child can be stretched to the
      // block height: a height of 100 with a 40 high first child and gap 2 leaves 100-42-1 = 57
      // for the second. A single child is only raised to the full height, never shrunk.
      k = 0; for (int i = 0; i < super.count; ++i) { if (i == super.count-1) {
            if (i == 0) {
               if (super.height > 0 && this.getChild(i).height < super.height) { this.getChild(i).height = super.height;

      }

            } else if (super.height > 0 && k < super.height) { this.getChild(i).height = (short)(super.height-k-1);

}

      }

         // Each child advances fm.y itself; the gap is added between children but not after the
         // last.
         fm = this.getChild(i).render(g,fm);
         if (i < super.count-1) { fm.y += this.gap;

      }

         k += this.getChild(i).height; if (i >= super.count-1) { continue; }
         k += this.gap;
      }

      // Height actually used by the children; inside a cell it is raised to the cell height plus 2
      // when shorter.
      this.blockHeight = (short)(fm.y-y);
      if (this.parent != null && this.parent instanceof TableCell) { if (this.blockHeight < this.parent.height) { this.blockHeight = (short)(this.parent.height+2);

}

      }

      // The early return, the rim and the trailing spacing below apply only inside a TableCell;
      // content at most 1 pixel high gets no rim.
      if (this.parent instanceof TableCell) { if (fm.y-y <= 1) { return fm;

}

      // The r2 rim is drawn in three theme colours, each through a clip built from the saved one:
      // colour 12 on the block edge, colour 13 one pixel up and left, and colour 14 only in strips
      // along the right and bottom edges; the saved clip is put back at the end.
      if (this.rimStyle != null && this.rimStyle.equals("r2")) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            g.setColor(Drawing.themeColors[Drawing.themeIndex][12]);
            g.setClip(clipX,clipY,clipWidth,clipHeight);
            g.clipRect(x,y,super.width+1,fm.y-y+1);
            g.drawRoundRect(x,y,super.width,fm.y-y,5,5);
            g.setColor(Drawing.themeColors[Drawing.themeIndex][13]);
            g.setClip(clipX-1,clipY-1,clipWidth,clipHeight);
            g.clipRect(x-1,y-1,super.width,fm.y-y);
            g.drawRoundRect(x-1,y-1,super.width+2,fm.y-y+2,5,5);
            g.setColor(Drawing.themeColors[Drawing.themeIndex][14]);
            g.setClip(clipX,clipY,clipWidth+1,clipHeight+1);
            g.clipRect(x-2+super.width,y-1,4,fm.y-y);
            g.drawRoundRect(x-1,y-1,super.width+2,fm.y-y+2,5,5);
            g.setClip(clipX,clipY,clipWidth+1,clipHeight+1);
            g.clipRect(x-2,fm.y-2,super.width+4,4);
            g.drawRoundRect(x-1,y-1,super.width+2,fm.y-y+2,5,5);
            g.setClip(clipX,clipY,clipWidth,clipHeight);
         } else if (this.rimStyle != null && this.rimStyle.equals("r1")) {
            g.setColor(Drawing.themeColors[Drawing.themeIndex][13]);
            g.drawRoundRect(x-1,y-1,super.width+2,fm.y-y+2,5,5);

}

      // Every cell child but the last leaves 3 pixels below its rim.
      if (((ContainerNode)this.parent).indexOf(this) != ((ContainerNode)this.parent).count-1) { fm.y += 3;

}

      }

      return fm;
   }

   /**
    * fromDirection 0 searches the children before the item's table and 1 those after it, taking
    * the first child of the row at the same index when that child has a command; if none
    * qualifies, or for any other direction, the parent is asked for the neighbour of this block.
    */
   public final Drawing findNeighbor(Drawing item, byte fromDirection) {
      // The item is expected to sit in a row whose parent is a table that is itself a child of
      // this block.
      ContainerNode parentRow = (ContainerNode)item.parent;
      ContainerNode table = (ContainerNode)parentRow.parent;
      int rowIdx = table.indexOf(parentRow);
      int tableIdx = this.indexOf(table);
      if (fromDirection == 0) {
         while (tableIdx >= 0) {
            if (super.count <= 0) { continue; }
            --tableIdx;
            ContainerNode t = (ContainerNode)this.getChild(tableIdx);
            if (t == null || t.getChild(rowIdx) == null) { continue; }
            t = (ContainerNode)t.getChild(rowIdx);
            if (t == null || t.count <= 0 || !t.getChild(0).hasCommand()) { continue; }
            return t.getChild(0);

      }

         return this.parent.findNeighbor(this,fromDirection);
      } else if (fromDirection == 1) {
         while (tableIdx < super.count) {
            if ((tableIdx+1 < super.count) && (super.count > 0)) {
               ContainerNode t = (ContainerNode)this.getChild(tableIdx+1);
               if (t != null && t.getChild(rowIdx) != null) {
                  t = (ContainerNode)t.getChild(rowIdx);
                  if (t != null && t.count > 0 && t.getChild(0).hasCommand()) {
                     return t.getChild(0);

}

      }

            }
            ++tableIdx;

      }

         return this.parent.findNeighbor(this,fromDirection);
      }

      return this.parent.findNeighbor(this,fromDirection);
   }

    public final void load(Parser parser) {
      this.parseDepth = parser.getDepth();
      this.lineText = parser.getAttributeValue(null,"ln");
      if (this.lineText == null) this.lineText = "h1";
      this.rimStyle = parser.getAttributeValue(null,"rim");
      this.widthText = parser.getAttributeValue(null,"w");
      this.heightText = parser.getAttributeValue(null,"h");

      String value;
      if ((value = parser.getAttributeValue(null,"lnum")) != null) { Integer.parseInt(value);

      }

      if ((value = parser.getAttributeValue(null,"style")) != null && !value.equals("")) { this.style = value;

      }

      this.bgLogo = parser.getAttributeValue(null,"bglogo");
      // bc is read as hex, so "ff0000" gives 0xFF0000.
      if ((value = parser.getAttributeValue(null,"bc")) != null && !value.equals("")) { this.bgColor = Integer.parseInt(value,16);

      }

      if ((value = parser.getAttributeValue(null,"gap")) != null && !value.equals("")) { this.gap = Integer.parseInt(value);

      }

      // Any hide value except "n", including an empty one, hides the block.
      if ((value = parser.getAttributeValue(null,"hide")) != null && !value.equals("n")) this.visible = false;

      this.loadName(parser);

      // Start tags become children. Reading stops at the "tb" end tag whose depth
      // matches parseDepth, so an inner table's end tag does not stop this one.
      do {
         parser.next();
         String tagName = parser.getName();
         if (parser.getEventType() == Parser.START_TAG) {
            this.createChild(parser);
            // Checks that createChild left the parser on the end tag of the element it started.
            parser.require(Parser.END_TAG,null,tagName);

      }

      } while (parser.getEventType() != Parser.END_TAG || !parser.getName().equals("tb") || this.parseDepth != parser.getDepth());

    }
}
