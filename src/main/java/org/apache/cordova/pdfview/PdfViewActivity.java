/*
 * Extends the library's PdfViewerActivity and supplies the resource IDs it asks for: page and zoom
 * images, the password and page-number layouts, and their views. Each ID is resolved by name in
 * the application package at runtime.
 */
package org.apache.cordova.pdfview;

import android.content.res.Resources;

import net.sf.andpdf.pdfviewer.PdfViewerActivity;

public class PdfViewActivity extends PdfViewerActivity {

    private String packageName;
    private Resources resources;

    public int getPreviousPageImageResource() { return getIdentifier("left_arrow", "drawable");}
    public int getNextPageImageResource() { return getIdentifier("right_arrow", "drawable");}
    public int getZoomInImageResource() { return getIdentifier("zoom_in", "drawable");}
    public int getZoomOutImageResource() { return getIdentifier("zoom_out", "drawable");}
    public int getPdfPasswordLayoutResource() { return getIdentifier("pdf_file_password", "layout");}
    public int getPdfPageNumberResource() { return getIdentifier("dialog_pagenumber", "layout");}
    public int getPdfPasswordEditField() { return getIdentifier("etPassword", "id");}
    public int getPdfPasswordExitButton() { return getIdentifier("btExit", "id");}
    public int getPdfPasswordOkButton() { return getIdentifier("btOK", "id");}
    public int getPdfPageNumberEditField() { return getIdentifier("pagenum_edit", "id");}

    /**
     * Caches the package name and Resources on first call. Returns 0 when no resource of that name
     * and type exists.
     */
    private int getIdentifier(String name, String defType) {
        if (packageName == null || resources == null) {
            packageName = getApplication().getPackageName();
            resources = getApplication().getResources();
        }
        return resources.getIdentifier(name, defType, packageName);
    }

}
