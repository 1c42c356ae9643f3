package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.VectorDrawable;
import android.util.Log;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.PartialTrip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Static helpers that resolve drawables by name from the PACKAGE resources and keep loaded bitmaps
 * in a process-wide cache keyed by the normalised name.
 */
public class ImageHelper
{
    /**
     * Resource lookups are built as PACKAGE + ":drawable/" + name, so every image must live in
     * this package's drawable folder.
     */
    public static String PACKAGE = "com.ixvatro.companion";                     // package name holding all the drawables

    /**
     * Entries are never evicted except through clearImage, so every bitmap loaded through
     * getBitmap or setSpecificBitmap stays referenced for the life of the process.
     */
    private static HashMap<String, Bitmap> images = new HashMap<>();        // holds image resources

    /**
     * A key that is not cached is ignored; it must already be in the normalised form with
     * underscores.
     */
    public static void clearImage(String key)
    {
        if (images.containsKey(key))
            images.remove(key);
    }


    /**
     * Changes the bitmap in place, so it must be mutable; the alpha channel is kept as it is.
     */
    public static void desaturateBitmap(Bitmap im)
    {
        //for each pixel
        int[] pixels = new int[im.getWidth() * im.getHeight()];
        // get pixels
        im.getPixels(pixels, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());

        for (int i = 0; i < pixels.length; i++)
        {
            // get alpha value
            int alpha = pixels[i] & 0xFF000000;
            // extract rgb values
            int red = (pixels[i] & 0x00FF0000) >> 16;
            // Shifting right after masking keeps each channel in 0..255, because the mask has
            // already cleared the sign bits.
            int green = (pixels[i] & 0x0000FF00) >> 8;
            int blue = pixels[i] & 0x000000FF;
            // calculate average for gray scale
            int gray = (red + green + blue) / 3;
            // add back alpha value
            gray = alpha + (gray << 16) + (gray << 8) + gray;
            // set new RGB value
            pixels[i] = gray;
        }
        im.setPixels(pixels, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
    }


    /**
     * Returns the matching {@link Bitmap} with the given name from the inner map. If it has not been
     * loaded yet, the method tries to load it from the resources by the given name.
     *
     * @param context Context to load the bitmap from
     * @param resourceName Name of the image
     *
     * @return bitmap matching the given name. If no matching image could be found <code>null</code>
     * is returned.
     */
    public static Bitmap getBitmap(Context context, String resourceName)
    {
        Bitmap bitmap = null;
        // Resource names cannot contain '-', so "line-1" and "line_1" map to the same cache key
        // and resource.
        String key = resourceName.replaceAll("-", "_");
        if (images.containsKey(key))
        {
            // A cache hit returns the shared instance, so callers that change it, for example with
            // desaturateBitmap, change it for everyone.
            bitmap = images.get(key);
        } else
        {
            try
            {
                // try to retrieve from resources
                if (context.getResources() != null)
                {
                    final int resourceId = context.getResources().getIdentifier(PACKAGE + ":drawable/" + key, null, null);

                    if (resourceId != 0)
                    {
                        try
                        {
                            // Only bitmap drawables can be cast here; any other drawable type
                            // throws ClassCastException, which the outer catch logs as not found.
                            BitmapDrawable icon = (BitmapDrawable) context.getResources().getDrawable(resourceId);
                            if (icon != null)
                            {
                                // Failures are not cached, so a missing name is looked up again on
                                // every call.
                                images.put(key, icon.getBitmap());
                                bitmap = icon.getBitmap();
                            }
                        } catch (OutOfMemoryError e)
                        {
                        }
                    }
                }
            } catch (Exception e)
            {
                Log.w("ImageHelper", "Could not find image '" + key + "'.");
            }
        }
        return bitmap;
    }

    /**
     * Loads "clean" {@link VectorDrawable} instances from resources.
     *
     * @param context      Context to load the vector drawable from
     * @param resourceName Name of the vector-drawable
     *
     * @return a plain vector drawable object, to be used as one would use a normal drawable in
     * legacy versions
     */
    public static VectorDrawable getVectorDrawable(Context context, String resourceName) {
        // Only a naming convention: the drawable still loads without the suffix.
        if (!resourceName.contains("_vec")) {
            Log.w("JB", "Vector drawables should have a \"_vec\" suffix");
        }
        try {
            final int resourceId = getDrawableId(context, resourceName);
            if (resourceId != 0) {
                try {
                    // A non-vector drawable throws ClassCastException, and the method then returns
                    // null.
                    return (VectorDrawable) context.getResources().getDrawable(resourceId);
                } catch (OutOfMemoryError e) {
                }
            }
        } catch (Exception e) {
            Log.w("ImageHelper", "Could not find vector drawable '" + resourceName + "'.");
        }
        return null;
    }


    /**
     * Loads resource IDs for given drawable.
     *
     * @param context      Context to load the vector drawable from
     * @param resourceName Name of the drawable
     * @return Actual resource ID, or 0 if it could not be resolved.
     */
    public static int getDrawableId(Context context, String resourceName) {
        // Uses the same '-' to '_' normalisation as getBitmap, so the IDs match the names
        // getBitmap resolves.
        String key = resourceName.replaceAll("-", "_");
        // try to retrieve from resources
        if (context.getResources() != null) {
            return context.getResources().getIdentifier(PACKAGE + ":drawable/" + key, null, null);
        }
        return 0;
    }

    public static Bitmap getLineIcon(Context context, Line line)
    {
        // The line number is preferred over the line name when choosing the icon.
        return getLineIcon(context, line.getNumber() != null ? line.getNumber() : line.getName(), line.getBranch(), line.getNet(), line.getMotType());
    }

    public static Bitmap getLineIcon(Context context, PartialTrip pt)
    {
        return getLineIcon(context, pt.getLineName(), pt.getLine().getNet(), pt.getMot());
    }

    public static Bitmap getLineIcon(Context context, String lineName, String net, int mot)
    {
        return getLineIcon(context, lineName, null, net, mot);
    }

    /**
     * Tries names from most to least specific: line name + mot, then mot + net + branch, then mot
     * + net, then mot alone. Returns null only when no mot icon exists either.
     */
    public static Bitmap getLineIcon(Context context, String lineName, String branch, String net, int mot)
    {
        Bitmap b;

        if (lineName != null)
        {
            // try line name + mot first
            String name = "line_" + lineName.toLowerCase() + "_" + mot;
            // Spaces, brackets and '-' are not allowed in resource names; for example "S 1 (N)"
            // with mot 2 becomes "line_s_1__n__2".
            name = name.replace(' ', '_').replace('(', '_').replace(')', '_').replace('-', '_');
            b = getBitmap(context, name);
            if (b != null) return b;
        }

        // Try branch + net
        if (branch != null && net != null)
        {
            String name = "mot" + mot + "_" + net.toLowerCase() + "_branch" + branch;
            // Only spaces are replaced here; other characters in net or branch are left for
            // getBitmap, which maps '-' to '_'.
            name = name.replace(' ', '_');
            b = getBitmap(context, name);
            if (b != null) return b;
        }

        // try mot + net
        if (net != null)
        {
            String name = "mot" + mot + "_" + net.toLowerCase();
            b = getBitmap(context, name);
            if (b != null) return b;
        }

        // fallback to mot
        b = getMotIcon(context, mot);
        return b;
    }

    public static Bitmap getMotIcon(Context context, int mot)
    {
        String key = "mot" + mot;
        return getBitmap(context, key);
    }

    /**
     * Loads a {@link Bitmap} from a given {@link File}.
     *
     * @param f file to load the Bitmap from
     *
     * @return loaded bitmap, or <code>null</code> if it could not be loaded
     */
    public static Bitmap loadBitmap(File f)
    {
        Bitmap b = null;

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);
            // The file is read fully into memory before decoding; returns null on any read failure
            // or undecodable data.
            BufferedInputStream bis = new BufferedInputStream(fis, 8190);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1)
            {
                baf.append((byte) current);
            }

            byte[] d = baf.toByteArray();
            b = BitmapFactory.decodeByteArray(d, 0, d.length);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                } catch (IOException e)
                {
                }
            }
        }
        return b;
    }

    /**
     * Loads a {@link Bitmap} from a given URL.
     *
     * @param internetUrl url of the image
     *
     * @return loaded bitmap
     */
    public static Bitmap loadBitmap(String internetUrl)
    {
        Bitmap b = null;

        // The stream and connection are never closed here, and any failure returns null.
        InputStream is;
        try
        {
            URL url = new URL(internetUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.connect();
            is = con.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 8190);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1)
                baf.append((byte) current);
            byte[] d = baf.toByteArray();
            b = BitmapFactory.decodeByteArray(d, 0, d.length);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return b;

    }

    public static boolean saveBitmap(File f, Bitmap b)
    {
        // saving the image - as PNG
        boolean success = false;
        if (b != null)
        {
            FileOutputStream fos2 = null;
            try
            {
                fos2 = new FileOutputStream(f);
                // Quality 100 is ignored for PNG, which is lossless; returns false for a null
                // bitmap or when the file cannot be opened.
                success = b.compress(Bitmap.CompressFormat.PNG, 100, fos2);
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } finally
            {
                if (fos2 != null)
                {
                    try
                    {
                        fos2.close();
                    } catch (IOException e)
                    {
                    }
                }
            }
        }
        return success;
    }

    /**
     * Use this wisely because needing to call this method in the first place indicates some design issues.
     *
     * @param context      to get the specified {@link android.graphics.Bitmap}
     * @param key          Attention!! This is NOT the file name, just a key (!! in difference to {@link #getBitmap(Context,
     *                     String)}.) !
     * @param resourceName the resource name to search the {@link android.graphics.Bitmap} with
     */
    public static void setSpecificBitmap(Context context, String key, String resourceName)
    {
        try
        {
            if (context.getResources() != null)
            {
                // try to retrieve from resources
                final int resourceId = context.getResources().getIdentifier(PACKAGE + ":drawable/" + resourceName, null, null);

                if (resourceId == 0)
                {
                    MDVLogger.v("ImageHelper","Could not set specific Bitmap because it couldn't be found!");
                } else
                {
                    BitmapDrawable icon = (BitmapDrawable) context.getResources().getDrawable(resourceId);
                    if (icon != null)
                    {
                        images.put(key, icon.getBitmap());
                    }
                }
            }
        } catch (Exception e)
        {
            Log.w("ImageHelper", "Could not find image '" + key + "'.");
        }
    }
}
