package com.cytaren.poly.model;

@SuppressWarnings("WeakerAccess")
public class PolyPic {
    private Long id;

    private int index;

    private String name;

    private int flags;

    private String path;

    private byte[] data;

    private Long lastModified;

    private int sortOrder;

    public PolyPic() {

    }

    /**
     * flags comes before index here, unlike the field order, so check the argument order.
     */
    public PolyPic(
            final Long id,
            final int flags,
            final int index,
            final String path,
            final String name,
            final byte[] data,
            final Long lastModified,
            final int sortOrder) {
        this.id = id;
        this.flags = flags;
        this.index = index;
        this.path = path;
        this.name = name;
        this.data = data;
        this.lastModified = lastModified;
        this.sortOrder = sortOrder;
    }

    /**
     * Sets bit 0x4 and keeps the others; for example, flags 1 becomes 5.
     */
    public void pin() {
        flags = this.flags | 0x4;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getFlags() {
        return flags;
    }

    public String getPath() {
        return path;
    }

    public boolean isPinned() {
        return (flags & 0x4) == 0x4;
    }

    /**
     * True if downloaded or cached; pinning alone does not count.
     */
    public boolean isAvailable() {
        return (flags & 0x1) == 0x1 || (flags & 0x2) == 0x2;
    }

    public void markDownloaded() {
        flags = flags | 0x1;
    }

    public void markCached() {
        flags = flags | 0x2;
    }

}
