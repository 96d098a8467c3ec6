/*
 * Mutable record for one picture: ids, a number, two file paths, raw bytes, a group link and a
 * position, plus an int of flag bits. enable, unlock and complete each add one bit, and isUnlocked
 * and isCompleted read them. Bits are never cleared except by setFlags or the constructor.
 */
package com.cytaren.poly.model;

@SuppressWarnings("WeakerAccess")
public class PolyPic {
    private Long id;

    private int num;

    private String previewPath;

    /**
     * Bit field: 0x1 set by enable, 0x2 by unlock, 0x4 by complete.
     */
    private int flags;

    private String path;

    /**
     * Stored by reference: setData and getData neither copy the array nor check it for null.
     */
    private byte[] data;

    private Long groupId;

    private int pos;

    public PolyPic() {

    }

    /**
     * flags comes before num here, unlike the field order, so check the argument order.
     */
    public PolyPic(
            final Long id,
            final int flags,
            final int num,
            final String path,
            final String previewPath,
            final byte[] data,
            final Long groupId,
            final int pos) {
        this.id = id;
        this.flags = flags;
        this.num = num;
        this.path = path;
        this.previewPath = previewPath;
        this.data = data;
        this.groupId = groupId;
        this.pos = pos;
    }

    /**
     * Adds bit 0x4 and keeps the others, so calling it again changes nothing.
     */
    public void complete() {
        flags = this.flags | 0x4;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setPreviewPath(final String previewPath) {
        this.previewPath = previewPath;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Replaces every bit at once, unlike enable, unlock and complete, which only add one.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getPos() {
        return pos;
    }

    public Long getId() {
        return id;
    }

    public int getNum() {
        return num;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public int getFlags() {
        return flags;
    }

    public String getPath() {
        return path;
    }

    /**
     * With flags 0x5 this returns true, and isUnlocked is true as well through bit 0x1.
     */
    public boolean isCompleted() {
        return (flags & 0x4) == 0x4;
    }

    /**
     * True if enabled (free) or unlocked, i.e. playable; completion alone does not count.
     */
    public boolean isUnlocked() {
        return (flags & 0x1) == 0x1 || (flags & 0x2) == 0x2;
    }

    /**
     * ORing in 0x1 leaves the unlock and completion bits as they were.
     */
    public void enable() {
        flags = flags | 0x1;
    }

    public void unlock() {
        flags = flags | 0x2;
    }

}
