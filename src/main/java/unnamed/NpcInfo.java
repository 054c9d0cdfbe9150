package unnamed;

import main.GameScreen;

/**
 * Model lookup for NPC ids below 1000, the same steps MapNpc.readFromStream takes: ids 79 to 93
 * fall back to 74 in load phases 0 and 1, text sprites (94 to 999) go through MapNpc.textIndex
 * (74 while not cached), and MapNpc.normalizeId applies last.
 */
public final class NpcInfo {
    public static short spriteIdFor(short npcId) {
        if ((GameScreen.loadFlag == 1 || GameScreen.loadFlag == 0) && npcId >= 79 && npcId < 94) {
            npcId = 74;
        }
        if (npcId >= 94) {
            if (MapNpc.textIndex != null && MapNpc.textIndex.get("" + npcId) != null) {
                npcId = Short.parseShort((String) MapNpc.textIndex.get("" + npcId));
            } else {
                npcId = 74;
            }
        }
        return MapNpc.normalizeId(npcId);
    }
}
