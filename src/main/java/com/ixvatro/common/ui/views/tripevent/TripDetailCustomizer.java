/*
 * Default customization hook: customRealtimeView returns null, and subclasses override it to
 * supply a realtime status view.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.view.View;

import com.ixvatro.efa.basic.TripEvent;

public class TripDetailCustomizer
{
    public int noteTextColor = 0;

    protected View customRealtimeView(TripEvent tripEvent, Context context)
    {
      return null;
    }
}
