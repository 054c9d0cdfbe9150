package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.GameObject;
import unnamed.Hero;
import unnamed.MapActor;
import unnamed.ObjectManager;
import unnamed.SettingsForm;
import unnamed.TileMap;

/**
 * Job 2 in 野外 (wolves at 14,5 and 6,15, the wolf king at 16,16): choosing a target by key ('#' next target)
 * and by tap, in range or not; attacking, damage numbers, the dropped pelt picked up; death and the revive page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static Hero hero;

    @BeforeClass
    public static void inTheField() throws Exception {
        Phone.enterMap();
        hero = Hero.getInstance();
        Phone.waitFor("the view on the hero", () -> hero.x - TileMap.cameraX == TileMap.viewWidth / 2, 5000);
        for (int[] t : new int[][] {{7, 7}, {9, 9}, {11, 11}, {13, 13}, {15, 15}, {17, 17}, {19, 19}}) {
            MapTest.walkTo(t[0], t[1]);
        }
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(Phone.DOWN);
        Phone.waitFor("野外", () -> "野外".equals(TileMap.currentLevelTitle) && GameScreen.screenState == 4, 6000);
        keys.keyReleased(Phone.DOWN);
        Phone.waitFor("the wolves", () -> find("野狼") != null, 10000);
        // '#' is the key-macro tool's start key: the user moves the tool to another key (code 99) on its settings form
        keys.keyPressed('#');
        Thread.sleep(50);
        keys.keyReleased('#');
        Phone.waitFor("the tool's settings", () -> Display.getDisplay(MainMidlet.instance).getCurrent() instanceof SettingsForm, 5000);
        SettingsForm form = (SettingsForm) Display.getDisplay(MainMidlet.instance).getCurrent();
        ((TextField) form.get(0)).setString("99");
        form.commandAction((Command) Phone.get(form, "okCommand"), form);
        Phone.waitFor("the map", () -> GameScreen.instance.isShown(), 5000);
    }

    /** The first map object labelled so, or null. */
    static GameObject find(String label) {
        for (int i = 0; i < ObjectManager.objects.size(); i++) {
            GameObject o = (GameObject) ObjectManager.objects.elementAt(i);
            if (label.equals(o.label)) {
                return o;
            }
        }
        return null;
    }

    /** Walks by a tap and waits until the hero stands. */
    static void walk(int tileY, int tileX) throws InterruptedException {
        MapTest.walkTo(tileY, tileX);
        Phone.waitFor("the hero standing", () -> hero.animState == 0 && hero.pathCells.isEmpty(), 6000);
    }

    /** Fire on the target: out of the hero's reach, fire walks the hero up to it, and fire again attacks. */
    static void attack(MapActor target) throws InterruptedException {
        int hp = target.hp;
        for (int i = 0; i < 2 && target.hp == hp; i++) {
            Phone.press(Phone.FIRE);
            Phone.waitFor("an attack, or the hero walked up", () -> target.hp < hp || hero.reached, 6000);
        }
    }

    /** The damage numbers an actor shows (0 = a free slot). */
    static int[] damage(MapActor a) {
        return (int[]) Phone.get(a, "damageValues");
    }

    @Test
    public void a_targetChoiceAndRange() throws Exception {
        MapTest.walkTo(4, 5);
        MapTest.walkTo(6, 5);
        MapTest.walkTo(8, 5);
        MapTest.walkTo(10, 5);
        walk(11, 5);
        MapActor wolf = (MapActor) find("野狼");
        // three tiles from the wolf: out of range, '#' finds no target and a tap on the wolf walks there instead
        Phone.press('#');
        assertEquals(hero, ObjectManager.target);
        MapTest.tap(14, 5);
        Phone.waitFor("the hero walking", () -> hero.tileY != 11, 3000);
        assertFalse(ObjectManager.target == wolf);
        Phone.waitFor("the hero standing", () -> hero.animState == 0 && hero.pathCells.isEmpty(), 6000);
        walk(12, 5);
        // two tiles off: '#' picks the wolf, the pet and loot are never picked; again '#' goes on to the hero
        Phone.press('#');
        assertEquals(wolf, ObjectManager.target);
        Phone.press('#');
        assertEquals(hero, ObjectManager.target);
        // a tap picks it too
        MapTest.tap(14, 5);
        Phone.waitFor("the wolf chosen by tap", () -> ObjectManager.target == wolf, 3000);
        assertEquals(60, wolf.hp);
    }

    @Test
    public void b_attackDamageNumbersLoot() throws Exception {
        MapActor wolf = (MapActor) ObjectManager.target;
        int hp = hero.hp;
        attack(wolf);
        // the wolf shows the damage it took, the hero the damage it took back; each number rises and goes
        Phone.waitFor("a damage number on the wolf", () -> damage(wolf)[0] > 0, 6000);
        assertEquals(60 - wolf.hp, damage(wolf)[0]);
        Phone.waitFor("a damage number on the hero", () -> damage(hero)[0] > 0, 6000);
        assertEquals(hp - hero.hp, damage(hero)[0]);
        Phone.waitFor("the numbers gone", () -> damage(wolf)[0] == 0 && damage(hero)[0] == 0, 3000);
        // attacks repeat until the wolf falls and drops its pelt; a tap picks it up
        Phone.waitFor("the pelt", () -> find("野狼的皮毛") != null, 40000);
        assertNull(ObjectManager.findObjectById(wolf.id));
        int gold = hero.gold;
        MapTest.tap(14, 5);
        Phone.waitFor("the pelt picked up", () -> find("野狼的皮毛") == null && hero.gold > gold, 5000);
        // the next target while none is set (as when its object has just gone): one is chosen
        ObjectManager.target = null;
        ObjectManager.selectNextTarget();
        assertNotNull(ObjectManager.target);
    }

    @Test
    public void c_deathAndRevive() throws Exception {
        for (int[] t : new int[][] {{14, 8}, {14, 10}, {15, 12}, {15, 14}}) {
            walk(t[0], t[1]);
        }
        // the wolf king (16,16) hits back hard: attacks go on until the hero falls
        MapActor king = (MapActor) find("狼王");
        MapTest.tap(16, 16);
        Phone.waitFor("the wolf king chosen", () -> ObjectManager.target == king, 3000);
        attack(king);
        Phone.waitFor("the death page", () -> GameScreen.instance.findForm("death") != null, 40000);
        assertEquals(2, hero.state);
        InGameTest.choose("回城复活");
        // the hero's own state comes from the server after the village has loaded
        Phone.waitFor("the village", () -> "新手村".equals(TileMap.currentLevelTitle) && GameScreen.screenState == 4 && Phone.top() == null
                && hero.state == 0, 10000);
        assertEquals(hero.maxHp, hero.hp);
    }
}
