/*
 * A map object that readFrom fills from a stream, marks on its tile and registers in
 * ObjectManager; update re-marks the tile on every tick and advances the label timer. render draws
 * its image plus two overlay images shifted by fresh random offsets on each call.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class LootDrop extends GameObject
{

    private int color = 16777215;
    /**
     * update counts from -108 to 127 and wraps to -108; only resetTimer goes lower, to -128, so
     * isTimerActive is false for the 20 updates back up. render shows the label while timer is at
     * most -98: about 30 updates after a reset, about 10 after each wrap.
     */
    private byte timer = -108;
    public static boolean visibleFlag;

    public LootDrop()
    {
        type = 1;
    }

    public final void readFrom(DataInputStream dataInputStream)
    {
        try
        {
            id = dataInputStream.readLong();
            if (TileMap.renderMode == 0)
            {
                x = dataInputStream.readInt();
                y = dataInputStream.readInt();
            } else if (TileMap.renderMode == 1)
            {
                originX = dataInputStream.readInt();
                originY = dataInputStream.readInt();
                x = computeScreenX(originX);
                y = computeScreenY(originY);
            }
            solid = dataInputStream.readByte() == 1;
            label = dataInputStream.readUTF();
            imageId = dataInputStream.readShort();
            // The colour is hexadecimal, e.g. "FF0000" gives 16711680; any read or parse failure
            // jumps to the catch, so the tile stays unmarked and the object is not added.
            color = Integer.parseInt(dataInputStream.readUTF(), 16);
            
            tileY = TileMap.screenToMapX(x, y);
            tileX = TileMap.screenToMapY(x, y);
            
          	TileMap.setOccupied(tileY, tileX, true);
          	ObjectManager.addObject(this);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void render(Graphics g)
    {
      	GameScreen.imageBank.drawItem(g, imageId, screenX() - 8, screenY() - 8, 0); 
      	GameScreen.imageBank.drawItem(g, 844, screenX() - 8 + DataLoader.randomInt(10), screenY() - 10 + DataLoader.randomInt(5), 0); 
      	GameScreen.imageBank.drawItem(g, 845, screenX() - 8 + DataLoader.randomInt(10), screenY() - 12 + DataLoader.randomInt(5), 0); 
        
        // label shows when forced, when the hero stands on this tile, or shortly after a timer reset
      	if (visibleFlag || tileY == GameScreen.instance.currentView.tileY && tileX == GameScreen.instance.currentView.tileX || timer + 128 <= 30) {
            DataLoader.drawText(g, label, screenX() + 8, screenY() - 40, 0, color, 17);
        }
    }

    public final void update()
    {
        timer++;
        if (timer == 127)
        {
            timer = -108;
        }
        TileMap.setOccupied(tileY, tileX, true);
    }

    public final void resetTimer()
    {
        timer = -128;
    }

    public final boolean isTimerActive()
    {
        if (timer > -108)
        {
            return true;
        }
        return false;
    }
}
