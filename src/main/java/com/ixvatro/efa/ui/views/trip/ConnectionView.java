/*
 * Displays one Connection as an origin-to-destination row with an optional label, place names,
 * type icons, via rows and a favorite star. init inflates a layout and finds each child by
 * resource name at run time, so a layout may leave any of them out; refreshView, run by
 * setConnection, fills only the children that were found and ends by building the screen-reader
 * description. On a FavoriteConnection, a touch-down in the star area is passed to the
 * ToggleFavoriteListener with the current pinned state. This class never changes the pinned flag
 * itself, and the star bitmap is chosen only in refreshView, so a new state shows only after
 * setConnection runs again.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;

import java.util.List;

public class ConnectionView extends FrameLayout {

	/**
	 * Callback for favorite rows: onStateToggled is called from onTouchEvent with the pinned state
	 * as it was before the tap, and onLongPressed is called by the long-press detector that
	 * FavoriteConnectionListAdapter attaches.
	 */
	public static interface ToggleFavoriteListener {
	 public void onStateToggled( ConnectionView v, boolean wasFavorite);
	 public void onLongPressed( ConnectionView v );
	}

	
	/**
	 * Null until setConnection is called; while it is null, refreshView returns at once and
	 * onTouchEvent falls through to the default handling, since instanceof is false for null.
	 */
	private Connection connection = null;
	private ToggleFavoriteListener toggleFavoriteListener=null;
	private TextView label;
	private TextView originName;
	private TextView originPlace;
	private ImageView originIcon;
	private TextView destinationName;
	private TextView destinationPlace;
	private ImageView destinationIcon;
	private ImageView star;
	private LinearLayout viaGroup;

    /**
     * Both are loaded by name in init. The width of filledFavoriteImage is read on every touch of
     * a favorite row to size the star's touch zone.
     */
    private Bitmap emptyFavoriteImage;
    private Bitmap filledFavoriteImage;

	public ConnectionView(Context context) {
		super(context);
		init( R.layout.connection_view );
	}

	/**
	 * Lets a caller supply another layout; it is searched for the same id names, and any view it
	 * lacks is simply not filled.
	 */
	public ConnectionView(Context context, int layoutID) {
		super(context);
		init( layoutID );
	}

	public ConnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init( R.layout.connection_view );
	}

	public ConnectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init( R.layout.connection_view );
	}

	public Connection getConnection() {
		return connection;  
	}

	/**
	 * Must run before setConnection, because refreshView only writes to the views found here.
	 */
	public void init( int layoutID ) {
		// Drops a layout inflated earlier, so calling init again replaces the layout instead of
		// stacking a second one on top.
		this.removeAllViews();  

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView( v );
		// getIdentifier returns 0 for an unknown name, so the field keeps its previous value (null
		// on the first call) and refreshView skips it; a known id that is absent from this layout
		// gives null from findViewById, which has the same effect.
		int resID = getResources().getIdentifier("label", "id", getContext().getPackageName());
		if ( resID>0 ) label = (TextView)findViewById(resID); 
		resID = getResources().getIdentifier("origin_name", "id", getContext().getPackageName());
		if ( resID>0 ) originName = (TextView)findViewById(resID); 
		resID = getResources().getIdentifier("origin_place", "id", getContext().getPackageName());
		if ( resID>0 ) originPlace = (TextView)findViewById(resID); 
		resID = getResources().getIdentifier("origin_type_icon", "id", getContext().getPackageName());
		if ( resID>0 ) originIcon = (ImageView)findViewById(resID); 
		resID = getResources().getIdentifier("destination_name", "id", getContext().getPackageName());
		if ( resID>0 ) destinationName = (TextView)findViewById(resID); 
		resID = getResources().getIdentifier("destination_place", "id", getContext().getPackageName());
		if ( resID>0 ) destinationPlace = (TextView)findViewById(resID); 
		resID = getResources().getIdentifier("destination_type_icon", "id", getContext().getPackageName());
		if ( resID>0 ) destinationIcon = (ImageView)findViewById(resID);
		resID = getResources().getIdentifier("connection_star", "id", getContext().getPackageName());
		if ( resID>0 ) star = (ImageView)findViewById(resID);
		resID = getResources().getIdentifier("via_group", "id", getContext().getPackageName());
		if ( resID>0 ) viaGroup = (LinearLayout)findViewById(resID);

        emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "star_empty");
        filledFavoriteImage = ImageHelper.getBitmap(getContext(), "star_filled");
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        // Only favorite rows have a touch zone for the star; all other touches go to FrameLayout's
        // default handling, which includes the click listener.
        if (connection instanceof FavoriteConnection) {
            FavoriteConnection fav = (FavoriteConnection) connection;

            // The star zone sits at the left edge in right-to-left layouts and at the right edge
            // otherwise, with 30 extra pixels of slack; for example, with a view 400 wide and a
            // star 48 wide, a left-to-right touch with x above 322 counts.
            if (
                    ((AppConfig.getInstance().Layout_RTL) && (event.getX() < filledFavoriteImage.getWidth())) ||
                            ((!AppConfig.getInstance().Layout_RTL) && (event.getX() > getWidth()-filledFavoriteImage.getWidth()-30))
                )

            {
                // Inside the star zone, every event other than the down is consumed, so a move or
                // lift there never reaches the default handling and never becomes a row click.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                if (toggleFavoriteListener != null) {
                    // The flag is the state before the toggle. If there is no listener, the down
                    // goes on to the default handling.
                    toggleFavoriteListener.onStateToggled(this, fav.isPinned());
                    postInvalidate();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void announceForAccessibility(CharSequence text) {
        super.announceForAccessibility(text);
    }

    private void refreshView() {
		if ( connection==null ) return;

        // Only a favorite with a non-empty label counts as renamed; getLabel is assumed non-null
        // here, because length is called on it directly.
        boolean isRenamedFavorite = (connection instanceof FavoriteConnection) && ( ((FavoriteConnection)connection).getLabel().length()!=0);

		if ( label!=null ) {
            if (isRenamedFavorite) {
                label.setVisibility(VISIBLE);
                label.setText(((FavoriteConnection) connection).getLabel());
            }
            else {
                label.setVisibility(GONE);
            }
        }
		
		if ( originName!=null ) {
            originName.setVisibility(VISIBLE);
			// A current-position origin is shown with the localized "CurrentLocation" text instead
			// of its stored name.
			if ( connection.getOrigin().getType().equals( Odv.TYPE_ODV_CURRENT_POSITION) ) originName.setText( I18n.get( "CurrentLocation") );
            else originName.setText(connection.getOrigin().getNameWithoutPlatform());
        }
		
		if ( originPlace!=null ) {
			// The place line is hidden when it is null, empty, or the same as the name; for
			// example, name "Central" with place "Central" shows only one line.
			if ( connection.getOrigin().getPlaceName()==null
					|| connection.getOrigin().getPlaceName().length()==0
					|| connection.getOrigin().getPlaceName().equals(connection.getOrigin().getNameWithoutPlatform())) {
			    originPlace.setVisibility(GONE);
			} else {
                originPlace.setVisibility(VISIBLE);
			    originPlace.setText( connection.getOrigin().getPlaceName() );
			}
		}
		
		if ( originIcon!=null ) {
            Bitmap image=null;

            // With the major-MOT option on and a mode other than -1, a mode of 5 looks up
            // "odv_mot_5" first and then "mot5"; otherwise the icon is named after the point's
            // type string.
            if ( (AppConfig.getInstance().Odv_UseMajorMOTForIcon) && (connection.getOrigin().getMajorMot()!=-1) ) {
                image = ImageHelper.getBitmap(this.getContext(), "odv_mot_" + connection.getOrigin().getMajorMot());
                if (image==null) image = ImageHelper.getBitmap(this.getContext(), "mot"+ connection.getOrigin().getMajorMot());
            }
            else
                image = ImageHelper.getBitmap( this.getContext(), connection.getOrigin().getType());
			originIcon.setImageBitmap(image);
		}

        // Handles the destination exactly as the origin is handled above: current-position text,
        // the place-hiding rule and the icon lookup order.
        if ( destinationName!=null ) {
            destinationName.setVisibility(VISIBLE);
            if (connection.getDestination().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION))
                destinationName.setText(I18n.get("CurrentLocation"));
            else
                destinationName.setText(connection.getDestination().getNameWithoutPlatform());
        }

        if ( destinationPlace!=null ) {
			if ( connection.getDestination().getPlaceName() == null
					|| connection.getDestination().getPlaceName().length()==0
					|| connection.getDestination().getPlaceName().equals(connection.getDestination().getNameWithoutPlatform()) ) {
                destinationPlace.setVisibility( GONE );
			} else {
                destinationPlace.setVisibility(VISIBLE);
				destinationPlace.setText(connection.getDestination().getPlaceName());
			}
        }

        if ( destinationIcon!=null ) {
            Bitmap image=null;

            if ( (AppConfig.getInstance().Odv_UseMajorMOTForIcon) && (connection.getDestination().getMajorMot()!=-1) ) {
                image = ImageHelper.getBitmap(this.getContext(), "odv_mot_" + connection.getDestination().getMajorMot());
                if (image==null) image = ImageHelper.getBitmap(this.getContext(), "mot"+ connection.getDestination().getMajorMot());
            }
            else
                image = ImageHelper.getBitmap( this.getContext(), connection.getDestination().getType());
            destinationIcon.setImageBitmap( image);
        }
        
        // The star is hidden for plain connections. For favorites, the filled image and the
        // "remove" description mark a pinned favorite, and the empty image with the "add"
        // description marks an unpinned one.
        if ( star!=null ) {
            if (connection instanceof FavoriteConnection) {
                star.setVisibility(VISIBLE);
                FavoriteConnection fav = (FavoriteConnection) connection;
                if (fav.isPinned()) {
                    star.setImageBitmap(filledFavoriteImage);
                    star.setContentDescription(getResources().getString(R.string.remove_connection_from_favorites));
                } else {
                    star.setImageBitmap(emptyFavoriteImage);
                    star.setContentDescription(getResources().getString( R.string.add_connection_to_favorites));
                }
                star.setFocusable(true);
            } else {
                star.setVisibility(GONE);
            }
        }

		if ( viaGroup!=null ) {
            // Clears via rows left from an earlier refresh, so a recycled view that gets a new
            // connection does not pile up old vias.
            viaGroup.removeAllViews();
			List<ViaPoint> viaList = connection.getVias();
            if ( (viaList==null)||(viaList.size() <=0) ) viaGroup.setVisibility(GONE);
            else {
                viaGroup.setVisibility(VISIBLE);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                for( ViaPoint via : viaList) {
                    // Each via row is freshly inflated, so its place view starts visible, and only
                    // the hide case needs to set the visibility.
                    View v = inflater.inflate(R.layout.history_activity_list_item, null);
                    int resID = getResources().getIdentifier("via_type_icon", "id", getContext().getPackageName());
                    if ( resID>0 ) {
                        ImageView viaIcon = (ImageView)v.findViewById( resID );
                        Bitmap image=null;

                        if ( (AppConfig.getInstance().Odv_UseMajorMOTForIcon) && (via.getPoint().getMajorMot()!=-1) ) {
                            image = ImageHelper.getBitmap(this.getContext(), "odv_mot_" + via.getPoint().getMajorMot());
                            if (image==null) image = ImageHelper.getBitmap(this.getContext(), "mot"+ via.getPoint().getMajorMot());
                        }
                        else
                            image = ImageHelper.getBitmap( this.getContext(), via.getPoint().getType());
                        viaIcon.setImageBitmap( image );
                    }

                    if ( resID < 0 ) {
                        resID = getResources().getIdentifier("via_label", "id", getContext().getPackageName());
                        if ( resID>0 ) {
                            TextView label = (TextView)v.findViewById( resID );
                            label.setText( I18n.get( "Via.Prefix" ) );
                        }
                    }


                    TextView name = (TextView)v.findViewById(R.id.via_name);
                    name.setText( via.getPoint().getNameWithoutPlatform());

                    TextView place = (TextView)v.findViewById(R.id.via_place);
                    // Uses the same hiding rule as the origin and destination place lines.
                    if ( via.getPoint().getPlaceName()==null
                            || via.getPoint().getPlaceName().length()==0
                            || via.getPoint().getPlaceName().equals(via.getPoint().getNameWithoutPlatform()) ) {
                        place.setVisibility(View.GONE);
                    } else {
                        place.setText( via.getPoint().getPlaceName());
                    }

                    // Row ids come from the viaViewCount field, which is never reset; after two
                    // refreshes with three vias each, the ids run from 0 to 5.
                    v.setId(viaViewCount);
                    viaViewCount++;

                    viaGroup.addView(v);
                }
            }
		}

        // Runs last, after the null check at the top, so connection is non-null here.
        createContentDescription();
	}

	/// creates the text for the screen reader
	private void createContentDescription(){
        StringBuilder sb = new StringBuilder();	
        // Builds "from" origin, then one "via" sentence for each via, then "to" destination, with
        // each part ended by a period, using the full names without platform.
        sb.append(getResources().getString( R.string.from)+" " + connection.getOrigin().getFullNameWithoutPlatform()+".");

        // add the vias
        for (int i = 0; i < connection.getVias().size(); i++) {
            // Each via is appended in its ViaPoint string form, not through the getPoint name used
            // for the visible rows.
            sb.append(getResources().getString(R.string.via) + " "+connection.getVias().get(i)+".");
        }
        sb.append(getResources().getString(R.string.to)+" "+ connection.getDestination().getFullNameWithoutPlatform());
        setContentDescription( sb.toString() );
    }
	
	public void setConnection( Connection conn ) {
		connection = conn;
		refreshView();
	}

	public void setToggleFavoriteListener(ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}

	/**
	 * Running counter that supplies the via row ids in refreshView; it starts at 0 for each new
	 * ConnectionView.
	 */
	int viaViewCount=0;

}
