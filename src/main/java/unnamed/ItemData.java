package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One skill or item record. readFrom and PacketDispatcher.readEntries read the same 18 fields in
 * the order declared below; learnedLevel is not part of the record.
 */
public class ItemData
{

    public byte type;
    /** Key of the record; hotbar slot strings carry it in field 1. */
    public String id;
    public String name;
    public String description;
    public byte group;
    /** 0: never put on the hotbar; 2: an attack that needs the target in range. */
    public byte kind;
    /** For a skill, the level a role needs for it (the detail page's 需要等级). */
    public byte quality;
    /** "-1", or the id of the record that must be learned first (to reqLevel). */
    public String prereqId;
    /** 0 on self, 1 at own centre, 2 on the target, 3 at the target's centre. */
    public byte castType;
    /** 0 needs a non-solid target, 1 a solid one, 2 any; unused for castType 0 and 1. */
    public byte castParam;
    /** -1 for any, else the weapon state (MapActor.defaultState) the use needs. */
    public byte requiredWeapon;
    /** Cooldown in seconds. */
    public short cooldown;
    /** Effect played by SkillEffects on use. */
    public short actionId;
    public byte reqLevel;
    /** Cast time in seconds; 0 fires at once. */
    public byte castSeconds;
    public short baseCost;
    public short costPerLevel;
    public byte learnedLevel;

    public short iconId = 9;

    public ItemData()
    {
    }

    /**
     * The mp one use costs at learnedLevel (checked against MapActor.colCount). Example: costPerLevel 6, learnedLevel 3 and baseCost 2 give 6*2+2 = 14. readFrom never sets
     * learnedLevel, so it stays 0 unless set elsewhere, which gives baseCost - costPerLevel.
     */
    public final int manaCost()
    {
        return costPerLevel * (learnedLevel - 1) + baseCost;
    }

    /**
     * Reads must follow the stream's field order exactly. One skipped or reordered read shifts
     * every later field.
     */
    public final void readFrom(DataInputStream dataInputStream) throws IOException
    {
        type = dataInputStream.readByte();

        id = dataInputStream.readUTF();

        name = dataInputStream.readUTF();
        description = dataInputStream.readUTF();
        group = dataInputStream.readByte();
        kind = dataInputStream.readByte();
        quality = dataInputStream.readByte();
        prereqId = dataInputStream.readUTF();
        castType = dataInputStream.readByte();
        castParam = dataInputStream.readByte();
        requiredWeapon = dataInputStream.readByte();
        cooldown = dataInputStream.readShort();
        // For kind 2 the short read above is still consumed to keep the stream aligned. Its value
        // is replaced by whole seconds, e.g. an attackDelay of 2500 gives 2.
        if (kind == 2)
        {
            cooldown = (short) (Hero.getInstance().attackDelay / 1000);
        }

        actionId = dataInputStream.readShort();

        reqLevel = dataInputStream.readByte();
        castSeconds = dataInputStream.readByte();

        baseCost = dataInputStream.readShort();
        costPerLevel = dataInputStream.readShort();
        iconId = dataInputStream.readShort();
    }
}
