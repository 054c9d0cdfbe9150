package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An effect point sent by the server (messages 0x25010000 and 0x25010003). Kind 0 stands on the
 * map at a point and SkillEffects.drawEffects draws it; kind 1 is attached to the object whose id
 * is key and is drawn by that object, under its body (layer 0) or over it (layer 1). Both are kept
 * in ObjectManager.effects until ObjectManager.removeEffect drops them. The shape is the effect
 * animation that is drawn.
 */
public class MapPoint extends GameObject {
    public byte kind;
    public long key;
    public byte layer;
    /** The tile {tileX, tileY} a kind 0 point stands on. */
    public short[] tile;
    public EffectInstance shape;

    public MapPoint(long id, byte kind) {
        this.id = id;
        this.kind = kind;
    }

    public MapPoint(long id, long key, byte kind, byte layer) {
        this(id, kind);
        this.key = key;
        this.layer = layer;
    }

    /**
     * Reads the rest of the message: for kind 0 the position (int x, int y, or the original map
     * coordinates outside render mode 0, as for map objects), then for both kinds the motion of
     * the effect banks (short). The point then registers itself.
     */
    public void load(DataInputStream in) throws IOException {
        GameObject owner = null;
        if (kind == 0) {
            if (TileMap.renderMode == 0) {
                x = in.readInt();
                y = in.readInt();
            } else {
                originX = in.readInt();
                originY = in.readInt();
                x = computeScreenX(originX);
                y = computeScreenY(originY);
            }
            setTile(TileMap.screenToMapY(x, y), TileMap.screenToMapX(x, y));
            tile = new short[] {tileX, tileY};
        } else {
            owner = ObjectManager.findObjectById(key);
        }
        short motion = in.readShort();
        if (owner != null) {
            shape = new EffectInstance(owner, motion, false);
            owner.attachment = this;
        } else {
            shape = new EffectInstance(x, y, motion, false);
        }
        ObjectManager.effects.addElement(this);
    }

    public void draw(Graphics g) {
        if (shape != null && shape.motion >= 0 && shape.motion < SkillEffects.motions.size()) {
            shape.advance();
            shape.render(g);
        }
    }
}
