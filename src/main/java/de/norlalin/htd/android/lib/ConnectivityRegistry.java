/*
 * Connects to an analytics library that is reached entirely through reflection. If a class or
 * method is missing, a stack trace is printed and the caller sees no exception. The first Context
 * passed to getInstance builds the single shared instance. It reads the "propertyId" meta value
 * and sets the library's local dispatch period from it. That value later also picks the tracker
 * configuration XML. sendScreenView is where hits go out: it fetches or lazily creates the tracker
 * cached under propertyId, sets the screen name and sends an app-view hit. The activity start and
 * stop hooks are empty.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import de.norlalin.htd.android.lib.config.MetaDataReader;
import de.norlalin.htd.android.lib.util.StringUtils2;

/**
 * Hilfsklasse zur Kommunikation mit Google Analytics.
 * Die Dispatch-Periode betraegt im System "PRODUKTIV" 120 s, sonst 30 s.
 */
@SuppressWarnings("unused")
public final class ConnectivityRegistry
{
    private static final String TAG = ConnectivityRegistry.class.getName();
    private static ConnectivityRegistry instance = null;

    /**
     * Tracker objects keyed by tracker id. getTracker is only called from sendScreenView with
     * propertyId as the key, and propertyId is only assigned in the constructor, so this map holds
     * at most one entry.
     */
    private HashMap trackers = new HashMap();

    /**
     * Chooses both the dispatch period and the tracker XML. "PRODUKTIV" and "TEST" are matched
     * exactly; any other non-null value counts as a developer setup.
     */
    private String propertyId = "";

    private ConnectivityRegistry( Context context )
    {
        MetaDataReader readerObj = new MetaDataReader( context );
        this.propertyId = readerObj.getMetaString( "propertyId" );

        // Default dispatchPeriod (30)
        int dispatchPeriod = 30;
        // live production system
        if ( this.propertyId != null
                && this.propertyId
                        .equals( "PRODUKTIV" ) )
        {
            // Only the exact, case-sensitive "PRODUKTIV" raises the period to 120 s. A null id,
            // "produktiv" or "TEST" keeps the 30 s default.
            dispatchPeriod = 120;
        }
        // Calls the static getInstance(Context) to get the library singleton, then
        // setLocalDispatchPeriod on it. Integer.TYPE is needed so the lookup matches the primitive
        // int parameter; the int argument is autoboxed for invoke.
        try
        {
            Class clazz = Class
                    .forName( "com.google.android.gms.analytics.GoogleAnalytics" );
            Method method = clazz.getDeclaredMethod( "getInstance",
                    new Class[]
                    { Context.class } );
            Object objInstance = clazz
                    .cast( method.invoke( null, new Object[]
                    { context } ) );
            method = clazz.getDeclaredMethod( "setLocalDispatchPeriod",
                    new Class[]
                    { Integer.TYPE } );
            method.invoke( objInstance, new Object[]
            { dispatchPeriod } );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
        // This check only logs, and it runs whether or not the reflection block succeeded. With a
        // null id, getTracker later creates nothing and sendScreenView sends nothing.
        if ( StringUtils2.isEmpty( this.propertyId ) )
        {
            Log.e( ConnectivityRegistry.TAG,
                    "propertyId nicht im Manifest angegeben!" );
        }
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their context, so
     * configuration is fixed by whichever caller came first.
     */
    public static ConnectivityRegistry getInstance( Context context )
    {
        if ( instance == null )
        {
            instance = new ConnectivityRegistry( context );
        }
        return instance;
    }

    /**
     * Returns the cached tracker for trackerId, creating it on the first request. The XML is
     * chosen by propertyId: "PRODUKTIV" gives the production file, "TEST" the test file, and any
     * other non-null value the developer file. The null check comes first because switching on a
     * null String throws. createTracker returns null on failure, and that null is stored too;
     * containsKey then skips creation on later calls. Synchronized, so two callers cannot both
     * create a tracker for the same id.
     */
    private synchronized Object getTracker( String trackerId, Context ctxtActivity )
    {
        int trackerRes = 0;
        try
        {
            if ( this.propertyId != null )
            {
                if ( !this.trackers.containsKey( trackerId ) )
                {
                    switch ( this.propertyId )
                    {
                    case "PRODUKTIV":
                        trackerRes = R.xml.app_tracker_produktiv;
                        break;
                    case "TEST":
                        trackerRes = R.xml.app_tracker_test;
                        break;
                    default:
                        trackerRes = R.xml.app_tracker_entwickler;
                    }
                    Object objTracker = this.createTracker( ctxtActivity,
                            trackerRes );
                    this.trackers.put( trackerId, objTracker );
                }
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
        return this.trackers.get( trackerId );
    }

    @SuppressWarnings("unchecked")
    public Object createTracker( Context context, int trackerId )
    {
        Object toReturn = null;
        try
        {
            Class clazz = Class
                    .forName( "com.google.android.gms.analytics.GoogleAnalytics" );
            Method method = clazz.getDeclaredMethod( "getInstance",
                    new Class[]
                    { Context.class } );
            Object objInstance = clazz
                    .cast( method.invoke( null, new Object[]
                    { context } ) );
            method = clazz.getDeclaredMethod( "newTracker",
                    new Class[]
                    { Integer.TYPE } );
            toReturn = method.invoke( objInstance, new Object[]
            { trackerId } );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

        return toReturn;
    }

    public void onActivityStart( Activity ctxtActivity )
    {
    }

    /**
     * All three methods are resolved before the tracker is fetched, so a missing class stops the
     * call before any tracker is created. The context matters only on the call that first creates
     * the tracker. The screen name stays set on the tracker after the send.
     */
    public void sendScreenView( String name, Context context )
    {
        // Get tracker and set screen name
        try
        {
            Class clazzTracker = Class
                    .forName( "com.google.android.gms.analytics.Tracker" );
            Method methodSetScreenName = clazzTracker.getMethod( "setScreenName",
                    new Class[]
                    { String.class } );
            Method methodSend = clazzTracker.getDeclaredMethod( "send",
                    new Class[]
                    { Map.class } );

            Class clazzBuilder = Class
                    .forName( "com.google.android.gms.analytics.HitBuilders$AppViewBuilder" );
            Method methodBuild = clazzBuilder.getDeclaredMethod( "build",
                    new Class[]
                    {} );

            Object objTracker = this.getTracker(
                    this.propertyId, context );
            if ( objTracker != null )
            {
                methodSetScreenName.invoke( clazzTracker.cast( objTracker ),
                        new Object[]
                        { name } );
                // newInstance uses the builder's public no-argument constructor. build returns the
                // hit parameters as a Map, which is the parameter type that send takes.
                Object obj = methodBuild.invoke( clazzBuilder.newInstance(),
                        new Object[]
                        {} );
                methodSend.invoke( clazzTracker.cast( objTracker ),
                        new Object[]
                        { Map.class.cast( obj ) } );
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void onActivityStop( Activity activity )
    {
    }

}
