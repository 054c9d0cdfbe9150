package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The running effects: a one-shot effect ends after its motion's last frame, a looping one stays. */
public class SkillEffectsTest {
    @Test
    public void oneShotEndsLoopingStays() throws Exception {
        SkillEffects.motions = new Vector();
        SkillEffects.motions.addElement(new short[] {0, 1, 2});
        Field f = SkillEffects.class.getDeclaredField("effects");
        f.setAccessible(true);
        Vector effects = (Vector) f.get(null);
        SkillEffects.clearEffects();
        SkillEffects.addEffect(10, 20, 0, true);
        SkillEffects.addEffect(10, 20, 0, false);
        SkillEffects.addEffectAt(new GameObject(), 0, false);
        for (int frame = 0; frame < 8; frame++) {
            SkillEffects.drawEffects(null); // no effect image is loaded: nothing is drawn
        }
        assertEquals("the two looping effects", 2, effects.size());
    }
}
