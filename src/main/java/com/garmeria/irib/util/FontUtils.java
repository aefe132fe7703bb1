/*
 * Replaces one of Typeface's static faces, by reflection, with a font loaded from the app's
 * assets, so that views using that face afterwards draw with the app font. setFont loads the asset
 * file and hands the new Typeface to replaceFont, which overwrites the static field.
 */
package com.garmeria.irib.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontUtils {

    /**
     * Loads the font from the assets and puts it in place of one of Typeface's static faces, e.g.
     * "SERIF", so every view using that face shows the app font.
     */
    public static void setFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, typeface);
    }

    private static void replaceFont(String staticTypefaceFieldName, Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            // The receiver is null because the field is static. A wrong field name, or a write
            // that is refused, only prints the stack trace and leaves the face as it was.
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
