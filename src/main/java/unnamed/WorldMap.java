/*
 * Holds, as static state, a world map (map 0) and its sub maps, where map m belongs to world node
 * m - 1. load reads every map's nodes, names, types, exit flags and links from a stream, then
 * close and reset pick the player's map through selectMap, which points the current-map arrays at
 * one map. paint runs each frame: it eases the view with scrollTo, draws the links as bars, the
 * nodes, the cursor and the label, then reads keys to move the selection with findNeighbor, leave
 * the screen, open a form or go back to the world map. pointerPressed does the same for touches
 * and hit-tests the node boxes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class WorldMap {
  /**
   * Screen offset added to every node coordinate when drawing and hit-testing; changed only by
   * scrollTo.
   */
  private static int offsetX = 0;
  private static int offsetY = 0;
  private static int targetX = 0;
  private static int targetY = 0;
  /**
   * Points into allNodes for the current map, one {x, y} pair per node.
   */
  public static short[][] nodes = null;
  /** Open from the game menu's 世界地图 until the world map shows (close). */
  public static String session = null;
  /**
   * Indexed by map number and filled by load; a map with zero nodes keeps null entries.
   */
  private static short[][][] allNodes = null;
  private static short[][][] allLinks = null;
  private static String[][] allNames = new String[0][];
  private static byte[][] allTypes;
  /**
   * A value of 1 marks an exit node: on sub maps it is drawn square, gets an extra label line and
   * confirms back to the world map.
   */
  private static byte[][] allExits;
  private static short[][] allParams;
  private static String[] names = new String[0];
  private static byte[] types;
  private static short[][] links = null;
  /**
   * Number of nodes drawn, taken from nodes.length by selectMap.
   */
  private static short nodeCount = 86;
  // Key codes for up, down, left and right; subtracting 10 gives the direction index.
  private static final byte[] DIRECTION_KEYS = new byte[] {10, 11, 12, 13};
  private static byte cursorSize = 15;
  /**
   * Index into nodes of the node under the cursor.
   */
  public static int selected = 0;
  /**
   * 0 is the world map; any other value is a sub map.
   */
  private static int currentMap = 0;
  /**
   * World node remembered when a sub map opens; returnToWorld restores it and getLocationKey uses
   * it.
   */
  private static int previousSelected = 0;
  private static String title = "世界地图";
  /**
   * Row of Drawing.themeColors for the background: 0 on the world map, 2 on sub maps.
   */
  private static byte gradientIndex = 0;
  /**
   * Keys are "world node-sub node" strings; values "-1", "0" and "1" pick a state icon.
   */
  public static Hashtable nodeStates;
  private static int nextSelected;
  private static byte blinkCounter = 0;
  private static int labelHeight;
  /**
   * The last four target offsets, oldest first.
   */
  private static int[][] offsetHistory = new int[4][2];
  
  public static void paint(Graphics graphics) {
    // Vertical gradient drawn one row at a time, from y 14 over screenHeight - 28 rows.
    for (int row = 0; row < BaseCanvas.screenHeight - 28; row++) {
      graphics.setColor(Drawing.blendColor(Drawing.themeColors[gradientIndex][0], Drawing.themeColors[gradientIndex][1], row, BaseCanvas.screenHeight - 28));
      graphics.fillRect(0, row + 14, BaseCanvas.screenWidth, 1);
    } 
    // Called every frame so the view keeps easing toward the selected node without input.
    scrollTo(selected);
    graphics.setClip(5, 5, BaseCanvas.screenWidth - 10, BaseCanvas.screenHeight - 10);
    graphics.setColor(65280);
    graphics.setColor(16711734);
    // Each link holds two endpoints {x1, y1, x2, y2}; the -8 here and the +8 in the rectangles
    // cancel out, and every segment is a bar 2 pixels thick.
    for (int link = 0; link < links.length; link++) {
      int x1 = offsetX + links[link][0] - 8;
      int y1 = offsetY + links[link][1] - 8;
      int x2 = offsetX + links[link][2] - 8;
      int y2 = offsetY + links[link][3] - 8;
      // Endpoints less than 8 apart in x give one vertical bar from the smaller y to the larger.
      if (Math.abs(x1 - x2) < 8) {
        graphics.fillRect(((x1 < x2) ? x1 : x2) + 8, (y1 > y2) ? (y2 + 8) : (y1 + 8), 2, (y1 > y2) ? (y1 - y2) : (y2 - y1));
        continue;
      } 
      if (Math.abs(y1 - y2) < 8) {
        graphics.fillRect((x1 > x2) ? (x2 + 8) : (x1 + 8), ((y1 < y2) ? y1 : y2) + 8, (x1 > x2) ? (x1 - x2) : (x2 - x1), 2);
        continue;
      } 
      // Otherwise an elbow of three bars bends at the midpoint of the longer axis: for x1 100 and
      // x2 40, half is 30 and the vertical bar sits at x 78.
      if (Math.abs(x1 - x2) >= 8 && Math.abs(y1 - y2) >= 8) {
        int half;
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
          if (x1 > x2) {
            half = Math.abs(x1 - x2) >> 1;
            if (y1 > y2) {
              graphics.fillRect(x2 + 8 + half, y1 + 2, half, 2);
              graphics.fillRect(x2 + 8 + half, y2 + 13, 2, y1 - y2 - 11);
              graphics.fillRect(x2 + 8, y2 + 13, half + 2, 2);
            } else {
              graphics.fillRect(x2 + 8 + half, y1 + 13, half, 2);
              graphics.fillRect(x2 + 8 + half, y1 + 13, 2, y2 - y1 - 11);
              graphics.fillRect(x2 + 8, y2 + 2, half + 2, 2);
            } 
          } else {
            half = Math.abs(x1 - x2) >> 1;
            if (y1 > y2) {
              graphics.fillRect(x1 + 8, y1 + 2, half + 2, 2);
              graphics.fillRect(x1 + 8 + half, y2 + 13, 2, y1 - y2 - 11);
              graphics.fillRect(x1 + 8 + half, y2 + 13, half, 2);
            } else {
              graphics.fillRect(x1 + 8, y1 + 13, half + 2, 2);
              graphics.fillRect(x1 + 8 + half, y1 + 13, 2, y2 - y1 - 11);
              graphics.fillRect(x1 + 8 + half, y2 + 2, half, 2);
            } 
          } 
          continue;
        } 
        // Taller than wide: vertical, horizontal, vertical, bending at the middle y.
        if (y1 > y2) {
          half = Math.abs(y1 - y2) >> 1;
          if (x1 > x2) {
            graphics.fillRect(x1 + 2, y2 + 8 + half, 2, half);
            graphics.fillRect(x2 + 13, y2 + 8, 2, half);
            graphics.fillRect(x2 + 13, y2 + 8 + half, x1 - 11 - x2, 2);
          } else {
            graphics.fillRect(x1 + 13, y2 + 8 + half, 2, half);
            graphics.fillRect(x1 + 15, y2 + 8 + half, x2 - x1 - 11, 2);
            graphics.fillRect(x2 + 2, y2 + 8, 2, half);
          } 
          continue;
        } 
        half = Math.abs(y1 - y2) >> 1;
        if (x1 > x2) {
          graphics.fillRect(x1 + 2, y1 + 8, 2, half + 2);
          graphics.fillRect(x2 + 13, y1 + 8 + half, x1 - x2 - 11, 2);
          graphics.fillRect(x2 + 13, y1 + 8 + half, 2, half);
        } else {
          graphics.fillRect(x1 + 13, y1 + 8, 2, half + 2);
          graphics.fillRect(x1 + 13, y1 + 8 + half, x2 - x1 - 11, 2);
          graphics.fillRect(x2 + 2, y1 + 8 + half, 2, half);
        } 
      } 
    } 
    for (byte node = 0; node < nodeCount; node++) {
      short nodeX = nodes[node][0];
      short nodeY = nodes[node][1];
      // A 17-pixel box spanning from node - 9 to node + 7 on each axis.
      int boxX = nodeX - 8 - 1 + offsetX;
      int boxY = nodeY - 8 - 1 + offsetY;
      graphics.setColor(0);
      // Sub-map nodes that are not exits are circles; world nodes and exits are squares.
      if (currentMap != 0 && allExits[currentMap][node] != 1) {
        graphics.fillArc(boxX, boxY, 17, 17, 0, 360);
      } else {
        graphics.fillRect(boxX, boxY, 17, 17);
      } 
      // The hero icon marks the player's node. Sub map m belongs to world node m - 1, so
      // placeMap - 1 on the world map matches map placeMap.
      if ((currentMap == 0 && node == TileMap.placeMap - 1) || (currentMap == TileMap.placeMap && node == TileMap.placeNode)) {
        MapActor.drawHeadIconCentered(graphics, Hero.getInstance().paramIds, nodeX + offsetX, nodeY + offsetY);
      } else {
        // Type 6 uses image 68; other types use 66 when even and 67 when odd.
        GameScreen.imageBank.drawItem(graphics, (types[node] != 6) ? (types[node] % 2 + 66) : 68, nodeX - 8 + offsetX, nodeY - 7 + offsetY, 0);
      } 
      if (currentMap != 0 && allExits[currentMap][node] != 1) {
        // currentMap - 1 is the owning world node, matching the key that getLocationKey builds.
        String state = (String)nodeStates.get((currentMap - 1) + "-" + node);
        if (state != null) {
          int iconX = nodeX + offsetX - 3;
          int iconY = nodeY + offsetY - 2;
          if (state.equals("-1")) {
            // States "-1", "0" and "1" each choose a three-frame icon, cycled by GameScreen.frameCounter.
            GameScreen.imageBank.drawItem(graphics, 816 + GameScreen.frameCounter % 3, iconX, iconY, 0);
          } else if (state.equals("0")) {
            GameScreen.imageBank.drawItem(graphics, 813 + GameScreen.frameCounter % 3, iconX, iconY, 0);
          } else if (state.equals("1")) {
            GameScreen.imageBank.drawItem(graphics, 819 + GameScreen.frameCounter % 3, iconX, iconY, 0);
          } 
        } 
      } 
      graphics.setColor(8415039);
      if (currentMap != 0 && allExits[currentMap][node] != 1) {
        graphics.drawArc(boxX, boxY, 17, 17, 0, 360);
      } else {
        graphics.drawRect(boxX, boxY, 17, 17);
      } 
      // A 13-pixel inner outline inside the 17-pixel one gives a double border.
      int innerX = nodeX - 6 - 1 + offsetX;
      int innerY = nodeY - 6 - 1 + offsetY;
      if (currentMap != 0 && allExits[currentMap][node] != 1) {
        graphics.drawArc(innerX, innerY, 13, 13, 0, 360);
      } else {
        graphics.drawRect(innerX, innerY, 13, 13);
      } 
    } 
    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    int width = BaseCanvas.screenWidth;
    int height = BaseCanvas.screenHeight;
    graphics.setColor(920069);
    graphics.drawRect(-1, -1, width + 3, height + 3);
    graphics.setColor(9466695);
    graphics.drawRect(0, 0, width, height);
    GameScreen.imageBank.drawPanel(graphics, 0, 0, width, height, 1);
    // The counter wraps back to 0 when it reaches 15; values with counter % 4 below 2 use size 15,
    // others 17, so the cursor pulses.
    if ((++blinkCounter & 0xF) == 15) blinkCounter = 0; 
    if (blinkCounter % 4 < 2) {
      cursorSize = 15;
    } else {
      cursorSize = 17;
    } 
    short cursorX = nodes[selected][0];
    short cursorY = nodes[selected][1];
    graphics.setColor(16770873);
    graphics.drawArc(cursorX - (cursorSize >> 1) - 1 + offsetX, cursorY - (cursorSize >> 1) - 1 + offsetY, cursorSize, cursorSize, 0, 360);
    int textY = 30;
    String name = names[selected];
    // One text line plus 6 pixels, plus a line when the selected node is flagged as an exit.
    labelHeight = TextMetrics.lineHeight + 6;
    if (allExits[currentMap][selected] == 1) labelHeight += TextMetrics.lineHeight; 
    // Width fits at least four characters: a 6-char name with charWidth 12 gives 82.
    int labelWidth = ((name.length() < 4) ? 4 : name.length()) * TextMetrics.charWidth + 10;
    graphics.setColor(1184274);
    graphics.fillRect(10, 30, labelWidth, labelHeight);
    graphics.setColor(15182943);
    // On a sub map an exit node gets a prefix line, which pushes the name down one line.
    if (currentMap != 0 && allExits[currentMap][selected] == 1) {
      graphics.drawString("通往", 10 + (labelWidth >> 1), 33, 17);
      textY = 30 + TextMetrics.lineHeight;
    } 
    graphics.drawString(name, 10 + (labelWidth >> 1), textY + 3, 17);
    if (currentMap == 0) {
      graphics.drawString("选择进入", 10 + (labelWidth >> 1), textY + 3 + TextMetrics.lineHeight, 17);
    } 
    graphics.setColor(8415039);
    graphics.drawRect(10, 30, labelWidth, labelHeight);
    graphics.drawRect(12, 32, labelWidth - 4, labelHeight - 4);
    graphics.setColor(16383622);
    graphics.drawString(title, BaseCanvas.screenWidth >> 1, 8, 17);
    graphics.drawString("返回", BaseCanvas.screenWidth - 36, BaseCanvas.screenHeight - TextMetrics.lineHeight - 8, 20);
    graphics.drawString("操作", 12, BaseCanvas.screenHeight - TextMetrics.lineHeight - 8, 20);
    // Keys are handled only when no form is open and input is ready.
    if (GameScreen.instance.getActiveForm() == null && GameScreen.instance.isInputReady()) {
      byte direction;
      // Gives 0 for up, 1 for down, 2 for left and 3 for right; findNeighbor returns the current
      // node when none lies that way, so the selection stays.
      if ((direction = findPressedDirection(DIRECTION_KEYS, (byte)10)) != -1) {
        int target;
        if (direction >= 0 && direction < 4) {
          if ((nextSelected = findNeighbor(direction)) != -1) {
            target = nextSelected;
          } else {
            target = selected;
          } 
        } else {
          target = selected;
        } 
        // Cleared when the cursor moves; the next paint sets it again.
        if (target != selected) labelHeight = 0; 
        scrollTo(target);
        selected = target;
      } else if (GameScreen.instance.wasPressed((byte)18)) {
        GameScreen.screenState = 4;
        // back on the map, the hero that the world map's arrival paused goes on
        GameScreen.instance.setPaused(false);
      } else {
        // Only keys 17 and 14 confirm; other frames return here without clearing keys.
        if (!GameScreen.instance.wasPressed((byte)17) && !GameScreen.instance.wasPressed((byte)14)) {
          return;
        } 
        if (currentMap == 0) {
          GameScreen.instance.loadFormResource("/xml/searchWorld.xml");
        } else if (allExits[currentMap][selected] == 1) {
          returnToWorld();
        } else {
          GameScreen.instance.loadFormResource("/xml/world.xml");
        } 
      } 
      // Clears the handled keys so the same press is not acted on again next frame.
      GameScreen.instance.clearKeys();
    } 
  }
  
  /**
   * Opens the sub map of the selected world node: node 3 opens map 4.
   */
  public static void enterSubMap() {
    previousSelected = selected;
    selectMap(selected + 1);
  }
  
  /**
   * selectMap runs first because it may reset selected to 0; the remembered world node is restored
   * afterwards.
   */
  public static void returnToWorld() {
    selectMap(0);
    selected = previousSelected;
  }
  
  /**
   * With world node 3 and sub node 5 this gives "3-5", the key format of nodeStates.
   */
  public static String getLocationKey() {
    return previousSelected + "-" + selected;
  }
  
  /**
   * Stream layout: a byte map count; per map a short node count and, when non-zero, per node a UTF
   * name, a type byte, x and y shorts and an exit byte, then a short link count and four shorts
   * per link. An exception is printed and leaves the arrays partly filled.
   */
  public static void load(DataInputStream stream) {
    try {
      byte mapCount;
      allNodes = new short[mapCount = stream.readByte()][][];
      allLinks = new short[mapCount][][];
      allNames = new String[mapCount][];
      allTypes = new byte[mapCount][];
      allExits = new byte[mapCount][];
      allParams = new short[mapCount][];
      for (int map = 0; map < mapCount; map++) {
        short nodeTotal;
        if ((nodeTotal = stream.readShort()) != 0) {
          allNodes[map] = new short[nodeTotal][2];
          allNames[map] = new String[nodeTotal];
          allTypes[map] = new byte[nodeTotal];
          allExits[map] = new byte[nodeTotal];
          allParams[map] = new short[nodeTotal];
          for (int node = 0; node < nodeTotal; node++) {
            allNames[map][node] = stream.readUTF();
            allTypes[map][node] = stream.readByte();
            for (int axis = 0; axis < 2; axis++)
              allNodes[map][node][axis] = stream.readShort(); 
            allExits[map][node] = stream.readByte();
          } 
          short linkTotal = stream.readShort();
          allLinks[map] = new short[linkTotal][4];
          for (int link = 0; link < linkTotal; link++) {
            for (int part = 0; part < 4; part++) {
              allLinks[map][link][part] = stream.readShort();
            } 
          } 
        } 
      } 
      close();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  /**
   * selectMap sets selected back to 0 when placeNode lies beyond the map's nodes.
   */
  public static void reset() {
    selected = TileMap.placeNode;
    // Starts on map placeMap at node placeNode, with the owning world node remembered as
    // map - 1.
    previousSelected = (currentMap = TileMap.placeMap) - 1;
    selectMap(currentMap);
  }
  
  /** The world map shows: the session ends, the role's place is selected and no page stays over it. */
  public static void close() {
    session = null;
    reset();
    GameScreen.instance.setForm(null);
  }
  
  /**
   * Must follow load, since it reads the per-map arrays; a sub map takes its title from the name
   * of world node map - 1.
   */
  private static void selectMap(int map) {
    nodes = allNodes[map];
    names = allNames[map];
    types = allTypes[map];
    links = allLinks[map];
    currentMap = map;
    nodeCount = (short)nodes.length;
    if (selected > nodes.length - 1)
      selected = 0; 
    if (map == 0) {
      title = "世界地图";
      gradientIndex = 0;
      return;
    } 
    title = allNames[0][map - 1];
    gradientIndex = 2;
  }
  
  /**
   * The first pressed key in array order wins, so up beats down when both are pressed.
   */
  private static byte findPressedDirection(byte[] keys, byte base) {
    int length = keys.length;
    for (int index = 0; index < length; index++) {
      if (GameScreen.instance.wasPressed(keys[index]))
        return (byte)(keys[index] - 10); 
    } 
    return -1;
  }
  
  public static void pointerPressed(int x, int y) {
    if (GameScreen.instance.isInputReady()) {
      // Touch area of the right-hand label: width - 36 to width - 6 across and one font height
      // plus 6 above the bottom margin.
      if (x > BaseCanvas.screenWidth - 36 && x < BaseCanvas.screenWidth - 6 && y > BaseCanvas.screenHeight - 5 - GameScreen.instance.font.getHeight() - 6 && y < BaseCanvas.screenHeight - 5) {
        GameScreen.screenState = 4;
        GameScreen.instance.setPaused(false);
        return;
      } 
      // Touch area of the left-hand label; it does what the confirm keys do in paint.
      if (x > 5 && x < 42 && y > BaseCanvas.screenHeight - 5 - GameScreen.instance.font.getHeight() - 6 && y < BaseCanvas.screenHeight - 5) {
        if (currentMap == 0) {
          GameScreen.instance.loadFormResource("/xml/searchWorld.xml");
        } else if (allExits[currentMap][selected] == 1) {
          returnToWorld();
        } else {
          GameScreen.instance.loadFormResource("/xml/world.xml");
        } 
        GameScreen.instance.clearKeys();
        return;
      } 
      int hit = -1;
      for (int node = 0; node < nodes.length; node++) {
        short nodeX = nodes[node][0];
        short nodeY = nodes[node][1];
        int boxX = nodeX - 8 - 1 + offsetX;
        int boxY = nodeY - 8 - 1 + offsetY;
        // Uses the same boxes as paint; a box whose left or top edge is at or above 0 cannot be
        // hit, and the first match wins.
        if (boxX > 0 && boxY > 0 && x > boxX && y > boxY && x < boxX + 17 && y < boxY + 17) {
          hit = node;
          break;
        } 
      } 
      if (hit != -1) {
        selected = hit;
      } 
    }    
  }
  
  // Picks the nearest node in the given direction, weighting the off-axis distance three times.
  private static int findNeighbor(byte direction) {
    // best starts at 1000, so nodes with a weighted distance of 1000 or more are never picked, and
    // ties keep the lower index. Going up from (50, 100), a node at (60, 40) scores 10 * 3 + 60 =
    // 90 and one at (50, 20) scores 80, so the second wins.
    short currentX = nodes[selected][0];
    short currentY = nodes[selected][1];
    int best = 1000;
    int result = selected;
    switch (direction) {
      case 0:
        for (int node = 0; node < nodes.length; node++) {
          if (node != selected) {
            int distance = Math.abs(currentX - nodes[node][0]) * 3 + Math.abs(currentY - nodes[node][1]);
            if (best > distance && currentY > nodes[node][1]) {
              best = distance;
              result = node;
            } 
          } 
        } 
        break;
      case 1:
        for (int node = 0; node < nodes.length; node++) {
          if (node != selected) {
            int distance = Math.abs(currentX - nodes[node][0]) * 3 + Math.abs(nodes[node][1] - currentY);
            if (best > distance && currentY < nodes[node][1]) {
              best = distance;
              result = node;
            } 
          } 
        } 
        break;
      case 2:
        for (int node = 0; node < nodes.length; node++) {
          if (node != selected) {
            int distance = Math.abs(currentX - nodes[node][0]) + Math.abs(currentY - nodes[node][1]) * 3;
            if (best > distance && currentX > nodes[node][0]) {
              best = distance;
              result = node;
            } 
          } 
        } 
        break;
      case 3:
        for (int node = 0; node < nodes.length; node++) {
          if (node != selected) {
            int distance = Math.abs(currentX - nodes[node][0]) + Math.abs(currentY - nodes[node][1]) * 3;
            if (best > distance && currentX < nodes[node][0]) {
              best = distance;
              result = node;
            } 
          } 
        } 
        break;
      default:
        break;
    } 
    return result;
  }
  
  // Eases the view toward the node by averaging the last few target offsets.
  private static void scrollTo(int node) {
    short nodeX = nodes[node][0];
    short nodeY = nodes[node][1];
    // The offset that centres the node: with screenWidth 240, (227 >> 1) is 113, so node x 300
    // gives targetX -187.
    targetX = -(nodeX - (BaseCanvas.screenWidth - 13 >> 1));
    targetY = -(nodeY - (BaseCanvas.screenHeight - 13 >> 1));
    int last = offsetHistory.length - 1;
    for (int index = 0; index < last; index++) {
      offsetHistory[index][0] = offsetHistory[index + 1][0];
      offsetHistory[index][1] = offsetHistory[index + 1][1];
    } 
    offsetHistory[last][0] = targetX;
    offsetHistory[last][1] = targetY;
    int sumX = 0;
    int sumY = 0;
    for (int index = 0; index <= last; index++) {
      sumX += offsetHistory[index][0];
      sumY += offsetHistory[index][1];
    } 
    int averageX = sumX / (last + 1);
    int averageY = sumY / (last + 1);
    // Each frame moves the offset halfway toward the average of the last four targets.
    offsetX = averageX + offsetX >> 1;
    offsetY = averageY + offsetY >> 1;
  }
}
