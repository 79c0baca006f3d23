/*
 * Static helpers and small structs used by the data list. They cover density conversion, drawable
 * and bitmap sizing, thumbnail path naming, lenient number parsing for sorts and locale-aware date
 * and time patterns. The methods keep no state of their own and work only from their arguments and
 * the given Context's resources and settings. SortStruct, TypeStruct and SortOrder describe the
 * columns and sort keys that DataAdapter reads.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.Locale;

public class FunctionHelper {

    public static final int TYPE_SCROLL_LAYOUT = 0;
    public static final int TYPE_OPTION_LAYOUT = 1;
    public static final int TYPE_OPTION_LAYOUT_NEW = 2;
    /**
     * Media type codes. getThumbPath compares them as text with the type field of a media entry.
     */
    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_FILE = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;
    // custom field type flags
    public static final int DATE_TYPE_DATE_TIME = 0;
    public static final int DATE_TYPE_DATE = 1;
    public static final int DATE_TYPE_TIME = 2;
    public static final int EXTRACT_THUMB = 0;
    public static final int MODE_DAY = 0;
    public static final int MODE_MONTH = 1;
    public static final int MODE_YEAR = 2;
    public static final int MODE_HOUR = 3;
    public static final int MODE_MINUTE = 4;
    public static final int MODE_AM_PM = 5;
    public static final int EXTRACT_COVER = 1;

    // convert dp to pixel
    public static int dpToPx(int dp, Context context) {
        // 160 dpi is Android's baseline density, so scale is densityDpi / 160 and the result
        // truncates; 40 dp at 420 dpi gives 105 px.
        float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
        return (int) (dp * scale);
    }

    // convert pixel to dp
    public static int pxToDp(int px, Context context) {
        float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
        // The inverse conversion, also truncating; 100 px at 480 dpi gives 33 dp.
        return (int) (px / scale);
    }

    // Fit button icon base on different screen density
    public static Drawable fitButtonIcon (int attr, Context context) {
        // Reads the drawable from the theme attribute and draws it into a throwaway canvas. It
        // returns the same drawable, whose bounds stay at 40 percent of its intrinsic width and
        // height.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        Drawable d = a.getDrawable(0);
        a.recycle();
        int buttonSize = Math.round(context.getResources().getDisplayMetrics().xdpi / 160f * 20);
        Canvas canvas = new Canvas();
        canvas.setBitmap(Bitmap.createScaledBitmap(Bitmap.createBitmap(d.getIntrinsicWidth(),
                d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888), buttonSize, buttonSize, false));
        d.setBounds(0, 0, (int)(0.4f*d.getIntrinsicWidth()), (int)(0.4f*d.getIntrinsicHeight()));
        d.draw(canvas);
        return d;
    }

    public static Bitmap resizeBitmapFitKeepAspectRatio(int targetW, int targetH, Bitmap originalBmp) {
        // calculate the scale - the shorter side fills the target
        Bitmap newBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        float originalWidth = originalBmp.getWidth();
        float originalHeight = originalBmp.getHeight();
        Canvas canvas = new Canvas(newBitmap);
        float posX = 0;
        float posY = 0;
        float scale = 0;
        float scaleX = 0;
        float scaleY = 0;
        // A 400x200 bitmap put into a 100x100 target scales by 0.5 to 200x100, and posX is -50,
        // which centres it and crops the sides. A square source takes the width branch.
        if (originalWidth > originalHeight) {//wide bmp then fit to height
            scaleY = targetH/originalHeight;
            posX = (targetW - originalWidth*scaleY) / 2;
            scale = scaleY;
        } else { //tall bmp then fit to width
            scaleX = targetW/originalWidth;
            posY = (targetH - originalHeight*scaleX) / 2;
            scale = scaleX;
        }
        Matrix transformation = new Matrix();
        transformation.postTranslate(posX, posY);
        // preScale after postTranslate still applies the scale before the translation, so posX and
        // posY are in target pixels.
        transformation.preScale(scale, scale);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(originalBmp, transformation, paint);
        return newBitmap;
    }

    // Fit button view base on different screen density
    public static Drawable getDrawableByAttribute(int attr, Context context) {
        // The TypedArray is recycled once the drawable has been read.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        Drawable d = a.getDrawable(0);
        a.recycle();
        return d;
    }

    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            // Recurses depth first, so every descendant is changed, not only direct children.
            for (int i = 0; i < group.getChildCount(); i++)
                setViewAndChildrenEnabled(group.getChildAt(i), enabled);
        }
    }

    public static String getThumbPath(String path, String mediaType) {
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        // For an image, "_thm" goes before the last dot, so "/a/b.jpg" becomes "/a/b_thm.jpg"; a
        // file name with no dot gets it at the end. A video gets "_thm.jpg" appended, and any
        // other type returns the path unchanged.
        if(mediaType.equals(String.valueOf(MEDIA_TYPE_IMAGE))) {
            if (fileName.contains(".")) {
                path = (new StringBuilder(path).insert(path.lastIndexOf("."), "_thm")).toString();
            } else {
                path = path +  "_thm";
            }
        } else if (mediaType.equals(String.valueOf(MEDIA_TYPE_VIDEO))) {
            path = path +  "_thm.jpg";
        }
        return path;

    }

    /**
     * A Number value for sorting: text that does not parse is retried with commas as decimal
     * points, so "2,5" gives 2.5, and text that still fails gives 0.
     */
    public static double toSortNumber(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            try {
                // A value with both grouping commas and a dot, such as "1,234.5", becomes
                // "1.234.5". That still fails, so it sorts as 0.
                return Double.valueOf(value.replaceAll(",", "."));
            } catch (NumberFormatException e1) {
                return 0;
            }
        }
    }

    public static String getDateFormat() {
        String skeleton = "yyyyMMMdd";
        // The skeleton names only the fields wanted; getBestDateTimePattern orders them and adds
        // separators for the default locale.
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
    }

    public static String getDateTimeFormat(Context context) {
        String skeleton = "";
        // The device's 24-hour setting picks the hour field: H for 24-hour, or h plus the a marker
        // for 12-hour with AM/PM. getTimeFormat applies the same rule.
        if (DateFormat.is24HourFormat(context)) {
            skeleton = "yyyyMMMddHm";
        } else {
            skeleton = "yyyyMMMddhma";
        }
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
    }

    public static String getTimeFormat(Context context) {
        String skeleton = "";
        if (DateFormat.is24HourFormat(context)) {
            skeleton = "Hm";
        } else {
            skeleton = "hma";
        }
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
    }

    public static boolean isViewOnTop(View view, ScrollView scrollView, int marginPx, Context context) {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);

        float top = view.getY();
        // marginPx goes through dpToPx, so it is treated as dp. getY is relative to the view's
        // parent, while the drawing rect includes the scroll offset.
        float bottom = top + dpToPx(marginPx, context);

        // With a visible rect from 0 to 800, a view at y 760 and a margin of 20 at 480 dpi gives a
        // bottom of 820, so the result is false.
        if (scrollBounds.top <= top && bottom <= scrollBounds.bottom) {
            return true; // view is in display area
        } else {
            return false; // view is not visible
        }
    }

    // Sort struct
    public static class SortStruct {
        /**
         * One sort key. type_id is matched against TypeStruct.typeId, and sort_type holds a
         * SortOrder ordinal; compareByType treats any value other than the ascending ordinal, or
         * SORT_TYPE_HAVE_MEDIA for media, as the reverse order.
         */
        long type_id = -1;
        int sort_type = -1;
    }

    // Type struct
    public static class TypeStruct {
        /**
         * Column description as DataAdapter reads it. typeName picks rendering and comparison, and
         * typeLimit sets the star count. typeUnit is the number unit, and typeOptions "1" puts it
         * before the value. typeFilter is either a date mode code as text or "$" for currency
         * formatting.
         */
        long typeId = -1;
        String typeTitle = "";
        String typeName = "";
        boolean typeVisible = true;
        int typeLimit = 0;
        int typeDecimal = 0;
        String typeUnit = "";
        String typeRange = "";
        String typeFilter = "";
        String typeOptions = "";
        int typePosition = -1;
    }

    // Sort order enum
    public enum SortOrder {
        /**
         * Matched by ordinal against SortStruct.sort_type, so reordering these constants changes
         * what stored values mean.
         */
        SORT_TYPE_ASC,
        SORT_TYPE_DSC,
        SORT_TYPE_HAVE_MEDIA,
        SORT_TYPE_NO_MEDIA
    }
}
