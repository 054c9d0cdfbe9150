package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemData
{

    public byte type;
    public String name;
    public String description;
    public String iconName;
    public byte flags;
    public byte kind;
    public byte quality;
    public String tip;
    public byte price;
    public byte weight;
    public byte maxStack;
    public short duration;
    public short value;
    public byte reqLevel;
    public byte reqClass;
    public short columnOffset;
    public short rowCount;
    public byte page;

    public short sortOrder = 9;

    public ItemData()
    {
        byte arr[] =
        {
            -1, -1, -1, -1
        };
    }

    /**
     * Example: rowCount 6, page 3 and columnOffset 2 give 6*2+2 = 14. readFrom never sets page, so
     * it stays 0 unless set elsewhere, which gives columnOffset - rowCount.
     */
    public final int getIndex()
    {
        return rowCount * (page - 1) + columnOffset;
    }

    /**
     * Reads must follow the stream's field order exactly. One skipped or reordered read shifts
     * every later field.
     */
    public final void readFrom(DataInputStream dataInputStream) throws IOException
    {
        type = dataInputStream.readByte();

        name = dataInputStream.readUTF();

        description = dataInputStream.readUTF();
        iconName = dataInputStream.readUTF();
        flags = dataInputStream.readByte();
        kind = dataInputStream.readByte();
        quality = dataInputStream.readByte();
        tip = dataInputStream.readUTF();
        price = dataInputStream.readByte();
        weight = dataInputStream.readByte();
        maxStack = dataInputStream.readByte();
        duration = dataInputStream.readShort();
        // For kind 2 the short read above is still consumed to keep the stream aligned. Its value
        // is replaced by whole seconds, e.g. a skillDelay of 2500 gives 2.
        if (kind == 2)
        {
            duration = (short) (Hero.getInstance().skillDelay / 1000);
        }

        value = dataInputStream.readShort();

        reqLevel = dataInputStream.readByte();
        reqClass = dataInputStream.readByte();

        columnOffset = dataInputStream.readShort();
        rowCount = dataInputStream.readShort();
        sortOrder = dataInputStream.readShort();
    }
}
