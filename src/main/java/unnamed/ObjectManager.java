/*
 * Keeps the map objects in one Vector and picks among them: addObject replaces entries by id,
 * updateVisibility runs each object's update, sets its active flag and drops an invalid target
 * back to the current view, and updateTarget or selectNextTarget choose targets through isInRange
 * and setTarget. Effects are looked up by id, and only their MapPoint entries are changed or
 * removed. Entries reach the two held lists only while GameScreen.listingEnabled is on and the
 * list is below its GameScreen size limit.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

/**
 * Static registry of map objects, the current target, the effects list and the capped holding
 * lists of NPCs and roles taken off the map.
 */
public final class ObjectManager {

    /**
     * setTarget never stores null and refuses solid actors in state 2; removeObject clears it when
     * the removed object has the same id, clear resets it, and updateVisibility points it back at
     * the current view once it leaves range.
     */
    public static MapActor target;
    public static Vector objects = new Vector(10);
    public static Vector heldNpcs = new Vector(10);
    public static Vector heldRoles = new Vector(10);

    public static Vector effects = new Vector(10);

    /**
     * Compared against a squared distance in isInRange, so 80 admits a squared x/y distance below
     * 6400.
     */
    public static int attackRange = 80; 

    /**
     * At 200 stored objects every call returns at once, even one that would replace a stored id.
     * Example: replacing id 7 held at index 2 moves it to the end, which changes the order
     * selectNextTarget cycles through.
     */
    public static void addObject(GameObject object) {
        if (objects.size() >= 200) {
            return;
        }
        GameObject existing = null;
        int length = objects.size();
        for (int i = 0; i < length; i++) {
            existing = (GameObject) objects.elementAt(i);
            if (object.id == existing.id) {
                break;
            }
            existing = null;
        }
        // A stored object with the same id is removed, and the new one is appended at the end.
        if (existing != null) {
            // Going through removeObject clears target when it has this id and, for type 3, also
            // drops the old object's follower.
            removeObject(existing);
        }
        objects.addElement(object);
    }

    /**
     * The target is matched by id, not by reference. For type 3 the follower is removed from
     * objects as well and unlinked before the object itself goes.
     */
    public static void removeObject(GameObject object) {
        if (target != null && target.id == object.id) {
            target = null;
        }
        if (object.type == 3) {
            objects.removeElement(((Player) object).follower);
            ((Player) object).follower = null;
        }
        objects.removeElement(object);
    }

    /**
     * The effects list is left as it is.
     */
    public static void clear() {
        target = null;
        objects.removeAllElements();
        heldNpcs.removeAllElements();
        heldRoles.removeAllElements();
    }

    public static int getObjectCount() {
        return objects.size();
    }

    /**
     * Each offset pair is added to tileY and tileX and compared with y and x, so an object also
     * answers for nine tiles up to three steps toward lower indices. Example: an active object at
     * tileY 10, tileX 4 is found for (x 4, y 10) and, through {-1, 0}, for (x 4, y 9). Inactive
     * objects are skipped and the first match in list order wins.
     */
    public static GameObject findObjectAt(short x, short y) {
        byte[][] area = {
            {0, 0},
            {-1, 0},
            {0, -1},
            {-1, -1},
            {-2, -1},
            {-1, -2},
            {-2, -2},
            {-3, -2},
            {-2, -3},
            {-3, -3}
        };
        int length = objects.size();
        for (int i = 0; i < length; i++) {
            GameObject object = (GameObject) objects.elementAt(i);
            int areaLength = area.length;
            for (int j = 0; j < areaLength; j++) {
                if (object.active && object.tileY + area[j][0] == y && object.tileX + area[j][1] == x) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Besides null, inactive, solid in state 2, and types 9 and 10, an actor must be on screen
     * (screenX within 0..screenWidth, screenY within 0..screenHeight) and its squared distance to
     * the current view must be below range squared. Example: dx 30 and dy 60 give 900 + 3600 =
     * 4500, under 6400 for range 80.
     */
    public static boolean isInRange(MapActor actor, int range) {
        if (actor == null || !actor.isActive()) {
            return false;
        }
        if (actor.solid && actor.state == 2) {
            return false;
        }
        if (actor.type != 9 && actor.type != 10 && actor.screenX() >= 0 && actor.screenX() <= BaseCanvas.screenWidth && actor.screenY() >= 0 && actor.screenY() <= BaseCanvas.screenHeight && Math.abs(actor.x - GameScreen.instance.currentView.x) * Math.abs(actor.x - GameScreen.instance.currentView.x) + Math.abs(actor.y - GameScreen.instance.currentView.y) * Math.abs(actor.y - GameScreen.instance.currentView.y) < range * range) {
            return true;
        }
        return false;
    }

    /**
     * Passing the current target again still clears engaged and seeking on the hero and on
     * viewedPlayer; force also clears held keys, which updateVisibility avoids by passing false.
     */
    public static void setTarget(MapActor newTarget, boolean force) {
        if (newTarget == null) {
            return;
        }
        if (newTarget.solid && newTarget.state == 2) {
            return;
        } else {
            target = newTarget;
            Hero.getInstance().engaged = false;
            Hero.getInstance().seeking = false;
            if (GameScreen.instance.viewedPlayer != null) {
                GameScreen.instance.viewedPlayer.engaged = false;
                GameScreen.instance.viewedPlayer.seeking = false;
            }
            if (force) {
                GameScreen.instance.clearKeys();
            }
        }
    }

    /**
     * The scan starts at the current target's index (0 if it is absent) and wraps, skipping the
     * current target by id, so it picks the next suitable object in list order. Example: with 5
     * objects and the target at index 3, indices 3, 4, 0, 1, 2 are tried. With no match, or an
     * empty list where the loop never runs, the target stays.
     */
    public static void selectNextTarget() {
        int index = objects.indexOf(target);
        if (index < 0) {
            index = 0;
        }
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            int idx = (index + i) % size;
            GameObject candidate = (GameObject) objects.elementAt(idx);
            if (candidate.type == 9 || candidate.type == 1 || (target != null && candidate.id == target.id) || !isInRange((MapActor) candidate, attackRange)) {
                continue;
            }
            setTarget((MapActor) candidate, true);
            return;
        }
    }

    /**
     * The first pass collects in-range candidates other than the current view, type 1, type 9 and
     * solid actors in state 2; one on the view's own tile, or with includeCharacters a type 2
     * within one tile, is taken directly, the last such match winning. Returns true only when
     * target ends up a different reference.
     */
    public static boolean updateTarget(boolean includeCharacters) {
        MapActor prevTarget = target;
        MapActor selected = null;
        MapActor hero = GameScreen.instance.currentView;
        boolean found = false;
        Vector candidates = new Vector();
        int count = objects.size();
        int i;
        for (i = 0; i < count; i++) {
            GameObject obj = (GameObject) objects.elementAt(i);
            if ((obj.solid && obj.state == 2) || obj == hero || obj.type == 1 || obj.type == 9 || !isInRange((MapActor) obj, attackRange)) {
                continue;
            }
            candidates.addElement(obj);
            if (obj.tileY == hero.tileY && obj.tileX == hero.tileX) {
                selected = (MapActor) obj;
                found = true;
            } else if (includeCharacters && Math.abs(obj.tileY - hero.tileY) <= 1 && Math.abs(obj.tileX - hero.tileX) <= 1 && obj.type == 2) {
                selected = (MapActor) obj;
                found = true;
            }
        }
        // With no direct hit the pick follows the facing: direction 0 keeps candidates with
        // smaller y, 1 larger y, 2 smaller x, 3 larger x. The cross axis counts double, then type
        // 2 is multiplied by 3 and other non-solid actors by 10, so solid ones win. Example: hero
        // at (100,100) facing 0, a solid actor at (110,60) scores 2*10+40 = 60 and a type 2 at
        // (100,80) scores 20*3 = 60; the strict test keeps whichever came first.
        if (!found) {
            int bestDistance = 1000000;
            MapActor bestCandidate = null;
            switch (hero.direction) {
                case 0:
                    i = candidates.size();
                    for (int j = 0; j < i; j++) {
                        MapActor candidate = (MapActor) candidates.elementAt(j);
                        if (!candidate.solid || candidate.state != 2) {
                            int distance = (Math.abs(hero.x - candidate.x) << 1) + Math.abs(hero.y - candidate.y);
                            if (candidate.type == 2) {
                                distance *= 3;
                            } else if (!candidate.solid) {
                                distance *= 10;
                            }
                            if (bestDistance > distance && hero.y > candidate.y) {
                                bestDistance = distance;
                                bestCandidate = candidate;
                            }
                        }
                    }
                    break;
                case 1:
                    i = candidates.size();
                    for (int j = 0; j < i; j++) {
                        MapActor candidate = (MapActor) candidates.elementAt(j);
                        if (!candidate.solid || candidate.state != 2) {
                            int distance = (Math.abs(hero.x - candidate.x) << 1) + Math.abs(hero.y - candidate.y);
                            if (candidate.type == 2) {
                                distance *= 3;
                            } else if (!candidate.solid) {
                                distance *= 10;
                            }
                            if (bestDistance > distance && hero.y < candidate.y) {
                                bestDistance = distance;
                                bestCandidate = candidate;
                            }
                        }
                    }
                    break;
                case 2:
                    i = candidates.size();
                    for (int j = 0; j < i; j++) {
                        MapActor candidate = (MapActor) candidates.elementAt(j);
                        if (!candidate.solid || candidate.state != 2) {
                            int distance = Math.abs(hero.x - candidate.x) + (Math.abs(hero.y - candidate.y) << 1);
                            if (candidate.type == 2) {
                                distance *= 3;
                            } else if (!candidate.solid) {
                                distance *= 10;
                            }
                            if (bestDistance > distance && hero.x > candidate.x) {
                                bestDistance = distance;
                                bestCandidate = candidate;
                            }
                        }
                    }
                    break;
                case 3:
                    i = candidates.size();
                    for (int j = 0; j < i; j++) {
                        MapActor candidate = (MapActor) candidates.elementAt(j);
                        if (!candidate.solid || candidate.state != 2) {
                            int distance = Math.abs(hero.x - candidate.x) + (Math.abs(hero.y - candidate.y) << 1);
                            if (candidate.type == 2) {
                                distance *= 3;
                            } else if (!candidate.solid) {
                                distance *= 10;
                            }
                            if (bestDistance > distance && hero.x < candidate.x) {
                                bestDistance = distance;
                                bestCandidate = candidate;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            selected = bestCandidate;
        }
        // When nothing was chosen, the previous target is kept, or the current view when there was
        // none.
        if (selected == null) {
            selected = prevTarget == null ? hero : prevTarget;
        }
        // An existing target other than the view is replaced only when it is non-solid and the new
        // pick is strictly nearer, weighting the facing axis 1 and the cross axis 2. Example:
        // facing 0, an old target at dx 10, dy 30 scores 2*10+30 = 50 and a new one at dx 0, dy 20
        // scores 20, so it switches. A solid old target is never replaced here.
        if (prevTarget != null && prevTarget != hero) {
            if (!prevTarget.solid) {
                int horizontalWeight = (hero.direction == 2 || hero.direction == 3) ? 1 : 2;
                int verticalWeight = (hero.direction == 0 || hero.direction == 1) ? 1 : 2;
                if (Math.abs(hero.x - prevTarget.x) * horizontalWeight + Math.abs(hero.y - prevTarget.y) * verticalWeight > Math.abs(hero.x - selected.x) * horizontalWeight + Math.abs(hero.y - selected.y) * verticalWeight) {
                    setTarget(selected, true);
                }
            }
        } else {
            setTarget(selected, true);
        }
        if (target != prevTarget) {
            return true;
        }
        return false;
    }

    public static GameObject findObjectById(long id) {
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            GameObject obj = (GameObject) objects.elementAt(i);
            if (id == obj.id) {
                return obj;
            }
        }
        return null;
    }

    private static GameObject findEffectById(long id) {
        GameObject result = null;
        for (int i = 0; i < effects.size(); i++) {
            result = (GameObject) effects.elementAt(i);
            if (result.id == id) {
                return result;
            }
        }
        return null;
    }

    /**
     * Only MapPoint effects of kind 0 or 1 are removed; kind 1 also drops its tile and clears
     * attachment on the object whose id equals its key. Other kinds and other classes stay in the
     * list.
     */
    public static void removeEffect(long id) {
        GameObject effect = findEffectById(id);
        if (effect != null && effect instanceof MapPoint) {
            if (((MapPoint) effect).kind == 0) {
                effects.removeElement(effect);
            } else if (((MapPoint) effect).kind == 1) {
                ((MapPoint) effect).tile = null;
                GameObject object = findObjectById(((MapPoint) effect).key);
                if (object != null) {
                    object.attachment = null;
                }
                effects.removeElement(effect);
            }
        }
    }

    /**
     * Matches by id rather than by reference; -1 when absent.
     */
    public static int indexOfEffect(GameObject object) {
        for (int i = 0; i < effects.size(); i++) {
            if (((GameObject) effects.elementAt(i)).id == object.id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Re-keys a MapPoint effect and sets its shape's motion; unknown ids and other effect classes
     * are ignored.
     */
    public static void updateEffect(long id, long newId, int shapeIndex) {
        GameObject effect = findEffectById(id);
        if (effect != null && effect instanceof MapPoint) {
            effect.id = newId;
            ((MapPoint) effect).shape.motion = shapeIndex;
        }
    }

    /**
     * Only the upper bound is checked, so index must not be negative; an index past the end gives
     * null.
     */
    public static GameObject getObjectAt(int index) {
        if (index < objects.size()) {
            return (GameObject) objects.elementAt(index);
        }
        return null;
    }

    /**
     * Runs every object's update, then sets active by the first rule that fits: the hero's own
     * object hides in states 11 and 12; a type 9 following someone else hides in displayMode 2 to
     * 6 or when its leader is in state 10 to 12, and one following the hero hides with the hero in
     * 11 or 12; type 3 always shows; in displayMode 3 (non-solid, not types 2, 3, 10) and 4 to 6
     * (not type 2) only the hero's children show; states 10 to 12 hide.
     */
    public static void updateVisibility() {
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            GameObject obj = (GameObject) enumeration.nextElement();
            obj.update();
            if (obj.id == Hero.getInstance().id) {
                if (obj.state == 11 || obj.state == 12) {
                    obj.active = false;
                } else {
                    obj.active = true;
                }
                continue;
            }
            if (obj.type == 9) {
                if (((MapFollower) obj).followId != Hero.getInstance().id) {
                    if (GameObject.displayMode == 3 || GameObject.displayMode == 2 || GameObject.displayMode == 4 || GameObject.displayMode == 5 || GameObject.displayMode == 6) {
                        obj.active = false;
                    } else {
                        GameObject leader = ((MapFollower) obj).leader;
                        if (leader.state == 11 || leader.state == 12 || leader.state == 10) {
                            obj.active = false;
                        } else {
                            obj.active = true;
                        }
                    }
                } else if (Hero.getInstance().state == 12 || Hero.getInstance().state == 11) {
                    obj.active = false;
                } else {
                    obj.active = true;
                }
                continue;
            } else if (obj.type == 3) {
                obj.active = true;
            } else if (GameObject.displayMode == 3 && obj.type != 3 && obj.type != 10 && obj.type != 2 && !obj.solid) {
                if (Hero.getInstance().findChild(obj.id) == null) {
                    obj.active = false;
                } else {
                    obj.active = true;
                }
                continue;
            } else if ((GameObject.displayMode == 4 || GameObject.displayMode == 5 || GameObject.displayMode == 6) && obj.type != 2) {
                if (Hero.getInstance().findChild(obj.id) == null) {
                    obj.active = false;
                } else {
                    obj.active = true;
                }
                continue;
            } else if (obj.state == 11 || obj.state == 12 || obj.state == 10) {
                obj.active = false;
            } else if (obj.imageId < 94 || obj.state != 2) {
                // otherwise the current visibility is kept
                obj.active = true;
            }
        }
        // A missing, inactive or out-of-range target falls back to the current view, with force
        // false so pressed keys are kept.
        if (target == null || !target.isActive() || !isInRange(target, attackRange)) 
        {
            setTarget(GameScreen.instance.currentView, false);
        }
    }

    public static void setAllVisible(boolean visible) {
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            ((GameObject) objects.elementAt(i)).active = visible;
        }
    }

    /**
     * Draws only the bubbles of type 2 objects whose bubbleVisible is set, in list order.
     */
    public static void drawObjects(Graphics g) {
        int length = objects.size();
        for (int i = 0; i < length; i++) {
            GameObject obj = (GameObject) objects.elementAt(i);
            if (obj.type == 2 && ((MapNpc) obj).bubbleVisible) {
                ((MapNpc) obj).drawBubble(g);
            }
        }
    }

    public static GameObject findHeldNpc(long id) {
        int size = heldNpcs.size();
        for (int i = 0; i < size; i++) {
            GameObject obj = (GameObject) heldNpcs.elementAt(i);
            if (id == obj.id) {
                return obj;
            }
        }
        return null;
    }

    public static GameObject findHeldRole(long id) {
        int size = heldRoles.size();
        for (int i = 0; i < size; i++) {
            GameObject obj = (GameObject) heldRoles.elementAt(i);
            if (id == obj.id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Works only while GameScreen.listingEnabled is on and the list holds fewer than cacheSizeA
     * entries; a full list drops the call even when it would replace an entry. An entry with the
     * same id is removed and the new one appended, moving it to the end.
     */
    public static void addToHeldNpcs(GameObject object) {
        if (GameScreen.listingEnabled && heldNpcs.size() < GameScreen.cacheSizeA) {
            if (findHeldNpc(object.id) != null) {
                heldNpcs.removeElement(findHeldNpc(object.id));
            }
            heldNpcs.addElement(object);
        }
    }

    /**
     * Same rules as addToHeldNpcs, with cacheSizeB as the limit.
     */
    public static void addToHeldRoles(GameObject object) {
        if (GameScreen.listingEnabled && heldRoles.size() < GameScreen.cacheSizeB) {
            if (findHeldRole(object.id) != null) {
                heldRoles.removeElement(findHeldRole(object.id));
            }
            heldRoles.addElement(object);
        }
    }

    /**
     * Removes the first entry with this id and stops; the early return keeps the loop from
     * indexing past the list that just shrank.
     */
    public static void removeFromHeldNpcs(long id) {
        int size = heldNpcs.size();
        for (int i = 0; i < size; i++) {
            if (id == ((GameObject) heldNpcs.elementAt(i)).id) {
                heldNpcs.removeElementAt(i);
                return;
            }
        }
    }

    public static void removeFromHeldRoles(long id) {
        int size = heldRoles.size();
        for (int i = 0; i < size; i++) {
            if (id == ((GameObject) heldRoles.elementAt(i)).id) {
                heldRoles.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Sends the id as a decimal string under a fixed message code, only while listing is enabled.
     */
    public static void logObject(long id) {
        if (GameScreen.listingEnabled) {
            GameScreen.connection.send(16777249, "" + id);
        }
    }
}
