/*
 * Holds one cached object together with the time it was last read, which CacheEvictor uses to
 * expire stale entries. The same class also builds outgoing message payloads through a static
 * serialize method. That method sends top bytes 1, 2 and 18 to other serializers. For a set of
 * other top bytes, it switches on the full id and writes fields taken from the Hero,
 * ObjectManager.target, TileMap and GameScreen statics through a DataOutputStream. Any other top
 * byte gives null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import main.GameScreen;

public class CacheEntry {
    public Object value;
    /**
     * Wall-clock milliseconds of creation or of the last getValue call; CacheEvictor removes FRAME
     * and UI entries whose age exceeds 5000 ms.
     */
    public long lastAccess;

    public CacheEntry(Object cachedValue) {
        value = cachedValue;
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Refreshes lastAccess before returning, so an entry read at least every five seconds survives
     * eviction; reading the public value field directly does not refresh it.
     */
    public final Object getValue() {
        lastAccess = System.currentTimeMillis();
        return value;
    }

    /**
     * Leaves value null and lastAccess 0, so an entry built this way and placed in FRAME or UI is
     * already older than 5000 ms at the evictor's next pass.
     */
    public CacheEntry() {
    }

    /**
     * Builds the payload of an outgoing message; the top byte of the id selects the handler.
     */
    public static byte[] serialize(final int messageId) throws IOException {
        byte[] result = null;

        // For example, 0x07000001 shifted right by 24 gives 7, so it reaches the grouped block
        // below, which then switches on the full id.
        switch (messageId >> 24) {
            case 1:
                result = LoginPayload.serialize(messageId);
                break;
            case 2:
                result = GameStateIo.saveState(messageId);
                break;
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
            case 15:
            case 21:
            case 23:
            case 32:
            // Only top bytes 3, 5, 7, 12, 21 and 32 have ids handled below. Top bytes 4, 8, 10,
            // 15, 23 and 40, or any unlisted full id, fall to default and yield an empty array
            // rather than null.
            case 40: {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                switch (messageId) {
                    case 0x03000000:
                        // In renderMode 0 the hero's x and y are sent; in any other mode its
                        // originX and originY are sent instead.
                        if (TileMap.renderMode == 0) {
                            dos.writeInt(Hero.getInstance().x);
                            dos.writeInt(Hero.getInstance().y);
                            break;
                        }
                        dos.writeInt(Hero.getInstance().originX);
                        dos.writeInt(Hero.getInstance().originY);
                        break;
                    case 0x03000004:
                        // The facing component is scaled by 30 less 10 and negatives are clamped
                        // to 0: facingX 1 gives 20, while facingX 0 gives -10 and is sent as 0.
                        final int dx = Hero.getInstance().facingX * 30 - 10;
                        final int dy = Hero.getInstance().facingY * 30 - 10;
                        dos.writeByte(dx < 0 ? 0 : dx);
                        dos.writeByte(dy < 0 ? 0 : dy);
                        break;
                    case 0x03000007:
                        // Only bytes from index 13 to the end are sent; an array of 13 or fewer
                        // bytes produces an empty payload.
                        final int count = GameScreen.instance.settingBytes.length;
                        for (int i = 13; i < count; i++) {
                            dos.writeByte(GameScreen.instance.settingBytes[i]);
                        }
                        break;
                    case 0x03000009:
                        // Each pair is written Y before X. The flag is set as soon as the payload
                        // is built, before it is sent.
                        dos.writeShort(Hero.getInstance().tileY);
                        dos.writeShort(Hero.getInstance().tileX);
                        dos.writeShort(Hero.getInstance().anchorY);
                        dos.writeShort(Hero.getInstance().anchorX);
                        GameScreen.waitingForSteps = true;
                        break;
                    case 0x05000000:
                        // With no target the payload is empty, and the same holds for 0x15000002
                        // and 0x2000000E.
                        if (ObjectManager.target != null) {
                            dos.writeLong(ObjectManager.target.id);
                        }
                        break;
                    case 0x07000001: {
                        if (ObjectManager.target != null) {
                            final ItemData selected = Hero.getInstance().currentSlotSkill();
                            // The skill type goes out as 0 or 1, and any other type goes out as -1
                            // (0xFF on the wire), followed by the skill id and then the target id.
                            if (selected.type == 0) {
                                dos.writeByte(0);
                            } else if (selected.type == 1) {
                                dos.writeByte(1);
                            } else {
                                dos.writeByte(-1);
                            }
                            dos.writeUTF(selected.id);
                            dos.writeLong(ObjectManager.target.id);
                        }
                        break;
                    }
                    case 0x07000004: {
                        final ItemData selected = Hero.getInstance().currentSlotSkill();
                        if (selected.type == 0) {
                            dos.writeByte(0);
                        } else if (selected.type == 1) {
                            dos.writeByte(1);
                        } else {
                            dos.writeByte(-1);
                        }
                        dos.writeUTF(selected.id);
                        break;
                    }
                    case 0x0C000001: {
                        if (ObjectManager.target != null) {
                            // The screen is unpaused only when a target exists; otherwise nothing
                            // changes and the payload is empty.
                            GameScreen.instance.setPaused(false);
                            dos.writeLong(ObjectManager.target.id);
                        }
                        break;
                    }
                    case 0x15000001:
                        if (TileMap.renderMode == 0) {
                            dos.writeInt(GameScreen.instance.currentView.x);
                            dos.writeInt(GameScreen.instance.currentView.y);
                            break;
                        }
                        dos.writeInt(GameScreen.instance.currentView.originX);
                        dos.writeInt(GameScreen.instance.currentView.originY);
                        break;
                    case 0x15000002:
                        if (ObjectManager.target != null) {
                            dos.writeLong(ObjectManager.target.id);
                        }
                        break;
                    case 0x1500000E:
                        dos.writeByte(TileMap.pendingMode);
                        break;
                    case 0x2000000E:
                        if (ObjectManager.target != null) {
                            dos.writeLong(ObjectManager.target.id);
                        }
                        break;
                    default:
                        break;
                }
                // DataOutputStream writes straight through to the byte stream without buffering,
                // so the array is complete even though it is taken before close.
                final byte[] bytes = baos.toByteArray();
                dos.close();
                baos.close();
                result = bytes;
                break;
            }
            case 6:
            case 9:
            case 11:
            case 13:
            // Of these top bytes only 6 has ids handled here; ids under 9, 11, 13 and 17 give an
            // empty array.
            case 17: {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                switch (messageId) {
                    case 0x06000018:
                        dos.writeLong(Hero.lastLootId);
                        break;
                    case 0x06000019:
                        dos.writeByte(Hero.spellMode);
                        break;
                    default:
                        break;
                }
                final byte[] bytes = baos.toByteArray();
                dos.close();
                baos.close();
                result = bytes;
                break;
            }
            case 18:
                result = ChatManager.serialize(messageId);
                break;
            // Unlisted top bytes leave result null, so callers receive null rather than an empty
            // payload.
            default:
                break;
        }

        return result;
    }
}
