/*
 * Mutable record with a nullable Long id, int state, index and image position, a preview string,
 * and three int colors for background center, background edge and button. The no-argument
 * constructor leaves every field at its default, and the full constructor sets them all in one
 * call. Fields change only through their setters.
 */
package com.cytaren.poly.model;

public class PolyGroup {

    /**
     * Boxed Long, so null is a possible value here, unlike in the int fields.
     */
    private Long id;

    private int state;

    private int index;

    private int imgPos;

    private String preview;

    /**
     * Colors are plain ints, and the class applies no format or range check to them.
     */
    private int bgCenterColor;

    private int bgEdgeColor;

    private int btnColor;

    /**
     * Leaves id and preview null and every int field at zero.
     */
    public PolyGroup() {
    }

    /**
     * Arguments are copied into the fields one to one, in t_group's column order; preview may be null.
     */
    public PolyGroup(
            final Long id,
            final int state,
            final int index,
            final int imgPos,
            final String preview,
            final int bgCenterColor,
            final int bgEdgeColor,
            final int btnColor) {
        this.id = id;
        this.state = state;
        this.index = index;
        this.imgPos = imgPos;
        this.preview = preview;
        this.bgCenterColor = bgCenterColor;
        this.bgEdgeColor = bgEdgeColor;
        this.btnColor = btnColor;
    }

    public int getBgCenterColor() {
        return bgCenterColor;
    }

    /**
     * Setters store values as given, without validation, so negative or out-of-range numbers and
     * null strings go through unchanged.
     */
    public void setBgCenterColor(int bgCenterColor) {
        this.bgCenterColor = bgCenterColor;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public int getBgEdgeColor() {
        return bgEdgeColor;
    }

    public void setBgEdgeColor(int bgEdgeColor) {
        this.bgEdgeColor = bgEdgeColor;
    }

    public int getBtnColor() {
        return btnColor;
    }

    public void setBtnColor(int btnColor) {
        this.btnColor = btnColor;
    }

    public Long getId() {
        return id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setImgPos(int imgPos) {
        this.imgPos = imgPos;
    }

    public String getPreview() {
        return preview;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getImgPos() {
        return imgPos;
    }

    public int getIndex() {
        return index;
    }
}
