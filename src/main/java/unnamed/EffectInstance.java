package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One running effect animation of SkillEffects: a motion of the effect banks played at a map
 * point (x, y in map pixels) or on an object it follows. SkillEffects advances and draws it every
 * frame and drops a one-shot effect once it reaches the motion's last frame; others loop.
 */
public final class EffectInstance {
    public boolean oneShot;
    /** Index into the motion's frame list. */
    public int frame;
    /** Index into SkillEffects.motions. */
    public int motion;
    public int x, y;
    private GameObject parent;

    public EffectInstance(int x, int y, int motion, boolean oneShot) {
        this.x = x;
        this.y = y;
        this.motion = motion;
        this.oneShot = oneShot;
    }

    public EffectInstance(GameObject parent, int motion, boolean oneShot) {
        this.parent = parent;
        this.motion = motion;
        this.oneShot = oneShot;
    }

    public void advance() {
        if (++frame >= ((short[]) SkillEffects.motions.elementAt(motion)).length) {
            frame = 0;
        }
    }

    public void render(Graphics g) {
        short[] frames = (short[]) SkillEffects.motions.elementAt(motion);
        // Skill images are stored under the skill's first motion, so the nearest base at or below
        // the motion holds the image.
        Image image = null;
        for (int m = motion; image == null && m >= 0; m--) {
            image = SkillEffects.getImage(m);
            if (m < 164) {
                break;
            }
        }
        if (image == null || frame >= frames.length) {
            return;
        }
        int drawX, drawY;
        if (parent != null) {
            drawX = parent.screenX();
            drawY = parent.screenY();
        } else {
            drawX = x - TileMap.cameraX;
            drawY = y - TileMap.cameraY;
        }
        DataLoader.drawFrame(g, image, SkillEffects.getFrames(motion), frames[frame], SkillEffects.getTiles(motion), drawX, drawY, false);
    }
}
