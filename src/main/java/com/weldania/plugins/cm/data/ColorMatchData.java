/*
 * Mutable Serializable holder for two strings and two lists of int arrays, filled by the
 * constructor and changed by the setters.
 */
package com.weldania.plugins.cm.data;

import java.io.Serializable;
import java.util.List;

public class ColorMatchData implements Serializable {
    //1.原始图片图片Base64
    private String imageData;
    //2.峰值图画布Base64
    private String maskData;
    //3.色层取样按钮 position ：x0->id,y0->enable;color->rgb
    private List<int[]> layersPosition;
    private List<int[]> layersColor;

    /**
     * Takes layersColor before layersPosition, the reverse of the field order; both are
     * List<int[]>, so swapped arguments still compile.
     */
    public ColorMatchData(String imageData, String maskData, List<int[]> layersColor, List<int[]> layersPosition) {
        this.imageData = imageData;
        this.maskData = maskData;
        this.layersColor = layersColor;
        this.layersPosition = layersPosition;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public String getMaskData() {
        return maskData;
    }

    public void setMaskData(String maskData) {
        this.maskData = maskData;
    }

    /**
     * Getters return the stored list itself, so changes a caller makes to it show up in this
     * object.
     */
    public List<int[]> getLayersPosition() {
        return layersPosition;
    }

    public void setLayersPosition(List<int[]> layersPosition) {
        this.layersPosition = layersPosition;
    }

    public List<int[]> getLayersColor() {
        return layersColor;
    }

    public void setLayersColor(List<int[]> layersColor) {
        this.layersColor = layersColor;
    }
}
