package com.cytaren.poly.model;

/**
 * Plain data holder for a group. Values are stored as given, with no checks, and id is a boxed
 * Long that may be null.
 */
public class PolyGroup {

    private Long id;

    private int index;

    private int picCount;

    private int columns;

    private String title;

    private int width;

    private int height;

    private int order;

    /**
     * Leaves id and title null and every int field at zero.
     */
    public PolyGroup() {
    }

    /**
     * Arguments are copied into the fields one to one; title may be null.
     */
    public PolyGroup(
            final Long id,
            final int index,
            final int picCount,
            final int columns,
            final String title,
            final int width,
            final int height,
            final int order) {
        this.id = id;
        this.index = index;
        this.picCount = picCount;
        this.columns = columns;
        this.title = title;
        this.width = width;
        this.height = height;
        this.order = order;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Long getId() {
        return id;
    }

    public void setPicCount(int picCount) {
        this.picCount = picCount;
    }

    public int getPicCount() {
        return picCount;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public String getTitle() {
        return title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getColumns() {
        return columns;
    }

    public int getIndex() {
        return index;
    }
}
