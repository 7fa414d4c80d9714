/*
 * Holds UI label strings that Gson reads from JSON, one field per key such as magic, pen, eraser,
 * current_color or save_success, each with a plain getter and setter. The @SerializedName values
 * fix the JSON keys, so a Java field can be renamed without changing parsing, while editing an
 * annotation value changes which key fills that field. A key missing from the JSON leaves its
 * field null.
 */
package com.weldania.plugins.cm.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TranslateBean implements Serializable {
    /**
     * Gson matches this annotation value, not the field name, even where the two are the same.
     */
    @SerializedName("magic")
    private String magic;
    @SerializedName("pen")
    private String pen;
    @SerializedName("eraser")
    private String eraser;
    /**
     * The snake_case key current_color reaches the camelCase field currentColor only through this
     * annotation, and so do reset_confirm, save_image, save_match, save_success and show_cursor.
     */
    @SerializedName("current_color")
    private String currentColor;
    @SerializedName("from")
    private String from;
    @SerializedName("tool")
    private String tool;
    @SerializedName("reset")
    private String reset;
    @SerializedName("title")
    private String title;
    @SerializedName("ok")
    private String ok;
    @SerializedName("cancel")
    private String cancel;
    @SerializedName("reset_confirm")
    private String resetConfirm;
    @SerializedName("save_image")
    private String saveImage;
    @SerializedName("save_match")
    private String saveMatch;
    @SerializedName("share")
    private String share;
    @SerializedName("save_success")
    private String saveSuccess;
    @SerializedName("show_cursor")
    private String showCursor;

    /**
     * Returns null when the source JSON left out the key.
     */
    public String getMagic() {
        return magic;
    }

    public void setMagic(String magic) {
        this.magic = magic;
    }

    public String getPen() {
        return pen;
    }

    public void setPen(String pen) {
        this.pen = pen;
    }

    public String getEraser() {
        return eraser;
    }

    public void setEraser(String eraser) {
        this.eraser = eraser;
    }

    public String getCurrentColor() {
        return currentColor;
    }

    /**
     * Setters let a label be replaced after parsing without re-reading the JSON.
     */
    public void setCurrentColor(String currentColor) {
        this.currentColor = currentColor;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTool() {
        return tool;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    public String getReset() {
        return reset;
    }

    public void setReset(String reset) {
        this.reset = reset;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOk() {
        return ok;
    }

    public void setOk(String ok) {
        this.ok = ok;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    /**
     * Like every getter here, returns the raw string and supplies no fallback text.
     */
    public String getResetConfirm() {
        return resetConfirm;
    }

    public void setResetConfirm(String resetConfirm) {
        this.resetConfirm = resetConfirm;
    }

    public String getSaveImage() {
        return saveImage;
    }

    public void setSaveImage(String saveImage) {
        this.saveImage = saveImage;
    }

    public String getSaveMatch() {
        return saveMatch;
    }

    public void setSaveMatch(String saveMatch) {
        this.saveMatch = saveMatch;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getSaveSuccess() {
        return saveSuccess;
    }

    public void setSaveSuccess(String saveSuccess) {
        this.saveSuccess = saveSuccess;
    }

    public String getShowCursor() {
        return showCursor;
    }

    /**
     * Stores any value, null included, with no check.
     */
    public void setShowCursor(String showCursor) {
        this.showCursor = showCursor;
    }
}
