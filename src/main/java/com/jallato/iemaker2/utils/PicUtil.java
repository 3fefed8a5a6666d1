/*
 * Lazily creates one Picasso instance on the application context and returns that same instance to
 * every caller.
 */
package com.jallato.iemaker2.utils;

import com.jallato.iemaker2.IEMakerApp;
import com.squareup.picasso.Picasso;

/**
 * The app's one image loader.
 */
public class PicUtil {

    private static Picasso sPicasso;

    public static synchronized Picasso getPicasso() {
        if (sPicasso == null) {
            sPicasso = Picasso.with(IEMakerApp.getApp());
        }
        return sPicasso;
    }
}
