package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.efa.basic.Odv;

/**
 * This class is to be extended to customize map icons.
 */
public abstract class MapIconCustomizer {

    /**
     * Returns the map icon for the given odv.
     */
    public abstract Bitmap generateVelocIcon(Odv odv, Context context);
}
