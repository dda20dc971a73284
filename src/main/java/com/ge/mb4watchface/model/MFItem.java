/*
 * Holder pairing a watch face file with its name and preview bitmap, set once in the constructor
 * and only read afterwards through three getters.
 */
package com.ge.mb4watchface.model;

import android.graphics.Bitmap;

import java.io.File;

public class MFItem{

    private File wfFile;
    private String wfName;
    private Bitmap wfImage;



    public MFItem(File wfFile, String wfName, Bitmap wfImage) {
        this.wfFile = wfFile;
        this.wfName = wfName;
        this.wfImage = wfImage;
    }


    public File getFile() {
        return wfFile;
    }

    public String getName() {
        return wfName;
    }

    public Bitmap getImage() {
        return wfImage;
    }
}
