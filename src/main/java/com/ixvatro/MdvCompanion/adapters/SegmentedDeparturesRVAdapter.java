/*
 * Shows departures from several stops as one RecyclerView list. Each stop gets a header row, then
 * its departures in time order, then a "more" row when extra departures were held back. Departures
 * arrive one at a time through add or addToSimpleList, which group them per stop in segments,
 * mirror them in the flat departures list and re-sort the stops by distance to origin. Every
 * position lookup walks segments in order and repeats the same row arithmetic, so segments,
 * departures and moreDepartures must change together. setOrigin must run before adding, because
 * addToSimpleList reads the origin's type and refreshSegmentOrder measures distances to it.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.viewholder.GenericRVViewHolder;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.NaturalOrderUtil;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.departure.DepartureHeaderView;
import com.ixvatro.efa.ui.views.departure.DepartureView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/*
 Implementierung eines Adapters zur Aufschlüsselung der Abfahrten aus unterschiedliche Stops
*/
public class SegmentedDeparturesRVAdapter extends RecyclerView.Adapter<GenericRVViewHolder> {

    /**
     * Receives the stop whose "more" row was tapped, so the host can show that stop's extra
     * departures.
     */
    public interface DepartureListListener {
        void onMoreButtonClicked(Odv stop);
    }
    /**
     * Row kinds that getItemViewType returns and onCreateViewHolder switches on.
     */
    private static final int VIEW_TYPE_DEPARTURE = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_MORE = 2;
    private static final int VIEW_TYPE_EMPTY = 3;

    /**
     * Visible departures per stop; iteration order is display order, and refreshSegmentOrder swaps
     * in a newly sorted map.
     */
    private LinkedHashMap<Odv,ArrayList<Departure>> segments = new LinkedHashMap<>();
    private Odv origin = null;
    private boolean isSingleStop = false;
    private boolean showDistance = true;
    /**
     * Flat copy of every visible departure across all stops; getItemCount uses only its size, so
     * it must match the sum of the segments lists.
     */
    private final ArrayList<Departure> departures = new ArrayList<>();
    /**
     * Overflow departures per stop. Keys are StopExtraHolder instances, so other code finds a
     * stop's entry by scanning names, not by map lookup.
     */
    private final LinkedHashMap<StopExtraHolder,ArrayList<Departure>> moreDepartures = new LinkedHashMap<>();
    /**
     * Stops in the same order as segments' keys; add and addToSimpleList search it so an existing
     * Odv object is reused as the map key.
     */
    private ArrayList<Odv> orderedDeparturePoints = new ArrayList<Odv>();
    private DepartureListListener departureListListener;
    private View.OnClickListener onClickListener;

    /**
     * Returns -1 when there is no origin, the origin has no coordinates (-1) or its map name is
     * "NETWORK"; returns 0 when the origin is the stop itself.
     */
    private int getDistance(Odv point) {
        int dist = -1;
        if (origin != null && origin.getCoordX() != -1 && origin.getCoordY() != -1 &&  ! origin.getMapName().equals("NETWORK")
        ) {
            dist = origin.distanceTo(point);
            if (origin.getType().equals(Odv.TYPE_ODV_STOP) && point.getID().equals(origin.getID())) {
                dist = 0;
            }
        }
        return dist;
    }

    /**
     * Toggles a stop's overflow: it appends the held-back departures to both the segment and the
     * flat list, or removes them again by equality. It does nothing when the stop has no segment.
     */
    private void updateExpandedDepartures(StopExtraHolder holder) {
        Odv stop = holder.stop;
        if(segments.containsKey(stop)) {
            ArrayList<Departure> deps = segments.get(stop);
            if(holder.isExpanded) {
                deps.removeAll(moreDepartures.get(holder));
                departures.removeAll(moreDepartures.get(holder));
                holder.isExpanded = false;
            } else {
                deps.addAll(moreDepartures.get(holder));
                departures.addAll(moreDepartures.get(holder));
                holder.isExpanded = true;
            }
            notifyDataSetChanged();
        }
    }

    public void setShowDistance(boolean showDistance) {
        this.showDistance = showDistance;
    }

    public void setSingleStop(boolean singleStop) {
        isSingleStop = singleStop;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Builds the list shown when stops are mixed. Once a stop already shows five departures, any
     * later one goes into that stop's overflow list, and only a "more" row appears for it.
     */
    public synchronized void addToSimpleList(Departure dep) {
        Odv depPoint = null;

        //get the existing departure point
        for(int i=0;i<orderedDeparturePoints.size();i++) {
            Odv odv = orderedDeparturePoints.get(i);
            // A match needs both the same name and the same ID; otherwise the departure's own
            // point becomes a new key.
            if (odv.getName().equals(dep.getDeparturePoint().getName()) && odv.getID().equals(dep.getDeparturePoint().getID())) {
                depPoint = odv;
            }
        }

        if (depPoint == null) {
            depPoint = dep.getDeparturePoint();
        }

        //for ident reasons - we use the existing departure point
        ArrayList<Departure> deps=null;
        ArrayList<Departure> depsMore = null;
        if (segments.containsKey(depPoint)) {
            deps = segments.get(depPoint);
            for (StopExtraHolder holder:moreDepartures.keySet()) {
                if(holder.stop.getFullNameWithoutPlatform().equalsIgnoreCase(depPoint.getFullNameWithoutPlatform())) {
                    depsMore = moreDepartures.get(holder);
                }
            }
        } else {
            depsMore = new ArrayList<>();
            StopExtraHolder holder = new StopExtraHolder(false,depPoint);
            moreDepartures.put(holder,depsMore);
            deps = new ArrayList<>();
            segments.put(depPoint, deps);
            orderedDeparturePoints.add(depPoint);
            // For stop origins, the single-stop flag is recomputed, so it stays true only while
            // one stop exists.
            if (origin.getType().equals(Odv.TYPE_ODV_STOP) || origin.getType().equals(Odv.TYPE_ODV_ANY_STOP)) {
                isSingleStop = segments.keySet().size() <= 1;
            }
        }
        // Times are realtime unless the display type starts with "DelayOnly", and
        // Departures_ForceSortingAfterRealTime turns realtime back on.
        boolean useRealtime = (AppConfig.getInstance().Departures_DisplayType == null || AppConfig.getInstance().Departures_DisplayType != null && !AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")) || AppConfig.getInstance().Departures_ForceSortingAfterRealTime;
        // The size check runs before insertion, so 5 is the most a stop shows here; overflow adds
        // skip both the flat list and the re-sort.
        if (deps.size() > 4 && ! isSingleStop) {
            /*Wenn wir schon mindestens 5 Abfahrten haben, dann "show more" und im "more departures" verwalten*/
            if (CompanionAppConfig.getInstance().SegmentedDepartureAdapter_Customizer != null) {
                CompanionAppConfig.getInstance().SegmentedDepartureAdapter_Customizer.filterDeparture(depsMore,useRealtime,dep);
            } else {
                filterStandard(depsMore,useRealtime,dep);
            }

        } else {
            if (CompanionAppConfig.getInstance().SegmentedDepartureAdapter_Customizer != null) {
                CompanionAppConfig.getInstance().SegmentedDepartureAdapter_Customizer.filterDeparture(deps,useRealtime,dep);
            } else {
                filterStandard(deps,useRealtime,dep);
            }
            departures.add(dep);
            refreshSegmentOrder();
        }
    }

    /**
     * Insertion sort on one call: the departure goes before the first entry with a later time, or
     * with the same time and a line name that sorts earlier in natural order. Example: with [10:00
     * "S2", 10:05], a new 10:00 "S1" lands at index 0; a new 10:00 "S3" passes both 10:00 entries
     * and lands before 10:05.
     */
    private void filterStandard(List<Departure> deps,boolean useRealtime,Departure dep) {
        long timeNew = useRealtime ? dep.getRealtimeDepartureTime() : dep.getPlannedDepartureTime();
        boolean isAdded = false;
        for (int i = 0; i < deps.size(); i++) {
            Departure d = deps.get(i);
            long timeOld = useRealtime ? d.getRealtimeDepartureTime() : d.getPlannedDepartureTime();
            if (timeNew < timeOld) {
                deps.add(i, dep);
                isAdded = true;
                break;
            } else if (timeNew == timeOld) {
                if (NaturalOrderUtil.compare(dep.getLineName(), d.getLineName()) < 0) {
                    deps.add(i, dep);
                    isAdded = true;
                    break;
                }
            }
        }
        if (!isAdded) {
            deps.add(dep);
        }
    }

    /**
     * Simpler path with no overflow, no customizer and no tie-break: a departure equal in time
     * goes after the existing ones, so equal times keep arrival order.
     */
    public synchronized void add(Departure dep) {
        Odv depPoint = null;
        for(int i=0;i<orderedDeparturePoints.size();i++) {
            Odv odv = orderedDeparturePoints.get(i);
            if (odv.getName().equals(dep.getDeparturePoint().getName()) && odv.getID().equals(dep.getDeparturePoint().getID())) {
                depPoint = odv;
            }
        }

        if (depPoint == null) {
            depPoint = dep.getDeparturePoint();
        }

        ArrayList<Departure> deps;
        if (segments.containsKey(depPoint)) {
            deps = segments.get(depPoint);
        } else {
            deps = new ArrayList<>();
            segments.put(dep.getDeparturePoint(),deps);
            orderedDeparturePoints.add(dep.getDeparturePoint());
        }
        // Only ever clears the single-stop flag; a second stop switches on "more" rows in the
        // count and type lookups.
        if (segments.keySet().size() > 1) {
            isSingleStop = false;
        }


        boolean useRealtime = (AppConfig.getInstance().Departures_DisplayType == null || AppConfig.getInstance().Departures_DisplayType != null && !AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")) || AppConfig.getInstance().Departures_ForceSortingAfterRealTime;

        long timeNew = useRealtime ? dep.getRealtimeDepartureTime() : dep.getPlannedDepartureTime();
        boolean isAdded = false;
        for(int i = 0;i < deps.size();i++) {
            Departure d = deps.get(i);
            long timeOld = useRealtime ?  d.getRealtimeDepartureTime() : d.getPlannedDepartureTime();
            if (timeNew < timeOld) {
                deps.add(i,dep);
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            deps.add(dep);
        }
        departures.add(dep);
        refreshSegmentOrder();
    }

    /**
     * Works only when Departures_RemoveDeparturesWithNegativeTimes is set. Departures are first
     * collected, then removed after the scan, because removing during the iteration would break
     * the iterator. Overflow lists are not checked.
     */
    private synchronized void checkForInvalidDepartures() {
        if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes) {
            List<Departure> depList = new ArrayList<>();
            Iterator<ArrayList<Departure>> lists =segments.values().iterator();
            while(lists.hasNext()) {
                List<Departure> list = lists.next();
                Iterator<Departure> deps = list.iterator();
                while(deps.hasNext()) {
                    Departure dep = deps.next();
                    // Integer division truncates toward zero, so a departure 59 seconds past gives
                    // 0 and stays, while 60 seconds past gives -1 and is removed.
                    int departureInMins = (int)(dep.getRealtimeDepartureTime() - DateTimeHelper.now())/60000;
                    if (departureInMins < 0) {
                        depList.add(dep);
                    }
                }
                for(Departure dep: depList) {
                    list.remove(dep);
                    departures.remove(dep);
                }
                depList.clear();
            }
        }
    }

    /* sorts the list of segments based on the distance to the origin */
    private void refreshSegmentOrder() {
        ArrayList<Odv> sortedList = new ArrayList<Odv>();
        for (Odv odv : orderedDeparturePoints) {
            if (sortedList.size()==0) {
                sortedList.add(odv);
                continue;
            }
            boolean isAdded = false;
            for(int i=0;i<sortedList.size();i++) {
                Odv o = sortedList.get(i);
                if (o.distanceTo(origin)>odv.distanceTo(origin)) {
                    sortedList.add(i, odv);
                    isAdded = true;
                    break;
                }
            }
            if (!isAdded) {
                sortedList.add(odv);
            }
        }
        // A fresh LinkedHashMap is needed because only insertion order sets the order in which
        // segments is iterated.
        LinkedHashMap<Odv,ArrayList<Departure>> sortedMap = new LinkedHashMap<>();
        for(int i=0;i<sortedList.size();i++) {
            Odv odv = sortedList.get(i);
            sortedMap.put(odv,segments.get(odv));
        }
        this.orderedDeparturePoints = sortedList;
        this.segments = sortedMap;
    }

    @Override
    public GenericRVViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a type that matches no branch.
        GenericRVViewHolder holder = null;

        if(viewType == VIEW_TYPE_HEADER) {
            DepartureHeaderView dhv = new DepartureHeaderView(parent.getContext());
            dhv.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder = new HeaderViewHolder(dhv);
        } else if(viewType == VIEW_TYPE_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.departure_view_more_departures, parent, false);
            holder = new MoreDeparturesViewHolder(view);
        } else if(viewType == VIEW_TYPE_DEPARTURE){
            DepartureView dv = new DepartureView(parent.getContext());
            dv.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder = new DepartureViewHolder(dv);
        } else if(viewType == VIEW_TYPE_EMPTY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyler_view_empty_view_layout, parent, false);
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(GenericRVViewHolder holder, int position) {
        holder.setDataOnView(position);
    }

    /**
     * Counts stops with a non-empty overflow list, each of which adds one "more" row.
     */
    private int moreDepartureViewCount() {
        int count = 0;
        for(Iterator<Odv> iter = segments.keySet().iterator(); iter.hasNext();) {
            Odv stop = iter.next();
            if(hasMoreDepartures(stop)) {
                count++;
            }
        }
        return count;
    }

    private boolean hasMoreDepartures(Odv stop) {
        for(Iterator<StopExtraHolder> iter = moreDepartures.keySet().iterator(); iter.hasNext();) {
            StopExtraHolder holder = iter.next();
            // Stops match by full name without platform, ignoring case, so several platforms of
            // one station share one overflow entry.
            if(stop.getFullNameWithoutPlatform().equalsIgnoreCase(holder.stop.getFullNameWithoutPlatform())
                    && moreDepartures.get(holder).size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // Example: stop A with 3 departures and held-back extras, stop B with 2 and none, not
        // single-stop, gives 2 + 5 + 1 = 8 rows: 0 header A, 1–3 departures, 4 more, 5 header B,
        // 6–7 departures.
        int stopCount = segments.keySet().size();
        int departureCount = departures.size();
        return isSingleStop ? stopCount + departureCount : moreDepartureViewCount() + stopCount + departureCount;
    }

    /**
     * Empties all four collections together so the row arithmetic stays consistent; it calls no
     * notify method.
     */
    public synchronized void clear() {
        orderedDeparturePoints.clear();
        departures.clear();
        segments.clear();
        moreDepartures.clear();
    }

    @Override
    public synchronized int getItemViewType(int position) {
        int index = 0;
        for (Iterator<Odv> it = segments.keySet().iterator();it.hasNext();) {
            Odv stop = it.next();
            if (position == index) {
                return VIEW_TYPE_HEADER;
            }
            index = index + segments.get(stop).size();
            if (index >= position) {
                return VIEW_TYPE_DEPARTURE;
            }

            if (! isSingleStop && hasMoreDepartures(stop)) {
                index = index + 1;
                if (index == position) {
                    return VIEW_TYPE_MORE;
                }
                index = index + 1;
            } else {
                index = index + 1;
            }
        }
        // -1 is returned for positions past the last stop.
        return -1;
    }

    public Odv getOrigin() {
        return origin;
    }

    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    public void setDepartureListListener(DepartureListListener departureListListener) {
        this.departureListListener = departureListListener;
    }

    /**
     * get a list of all displayed departures
     */
    public synchronized ArrayList<Departure> getAllDepartures() {
        ArrayList<Departure> all = new ArrayList<Departure>();
        Iterator<Odv> keys = segments.keySet().iterator();
        while (keys.hasNext()) {
            Odv key = keys.next();
            ArrayList<Departure> deps = segments.get(key);
            all.addAll(deps);
        }
        return all;
    }

    /**
     * Walks orderedDeparturePoints, which holds the same stop order as segments, and follows the
     * same row layout as the view-type lookup.
     */
    public synchronized Object getItem(int position) {
        int ix = 0;
        for(int i=0;i<orderedDeparturePoints.size();i++) {
            Odv o = orderedDeparturePoints.get(i);
            if (ix == position) {
                return o;
            }
            ArrayList<Departure> deps = segments.get(o);
            for(int j=0;j<deps.size();j++) {
                ix = ix +1;
                Departure dep = deps.get(j);
                if (ix == position) {
                    return dep;
                }
            }
            /* "more departures" */
            if (! isSingleStop && hasMoreDepartures(o)) {
                ix = ix +1;
            }
            // Moves ix to the next stop's header position.
            ix = ix +1;
        }
        /* not found */
        return null;
    }

    /**
     * Finds the stop whose "more" row sits at this position: after a stop's departures the next
     * position is its "more" row, if it has one. The extra increment then steps to the next
     * header. This walk does not check isSingleStop.
     */
    private synchronized Odv getStopBasedOnMoreButton(int position) {
        int index = 0;
        for (Iterator<Odv> it = segments.keySet().iterator(); it.hasNext();) {
            Odv odv = it.next();
            index = index + segments.get(odv).size();
            if(hasMoreDepartures(odv)) {
                index = index + 1;
                if (index == position) {
                    return odv;
                }
            }

            index = index + 1;
        }
        return null;
    }

    /**
     * Jumps from header to header: each stop takes 1 header row plus its departures, plus 1 when
     * it has overflow.
     */
    private synchronized Odv getStopBasedOnPosition(int position) {
        int index = 0;
        for (Iterator<Odv> it = segments.keySet().iterator(); it.hasNext();) {
            Odv odv = it.next();
            if (position == index) {
                return odv;
            }
            index = index + segments.get(odv).size() + 1;
            if(hasMoreDepartures(odv)) {
                index = index +1;
            }
        }
        return null;
    }

    /**
     * index is pre-incremented, so a stop's first departure is at its header position plus 1; the
     * two increments after the loop skip to the next header.
     */
    private synchronized Departure getDepartureBasedOnPosition(int position) {
        int index = 0;
        for (Iterator<Odv> it = segments.keySet().iterator(); it.hasNext(); ) {
            Odv key = it.next();
            // This local shadows the flat departures field; only the per-stop list is read here.
            ArrayList<Departure> departures = segments.get(key);
            for (int i = 0; i < departures.size(); i++) {
                index++;
                if (index == position) {
                    return departures.get(i);
                }
            }
            index++;

            if(hasMoreDepartures(key)) {
                index++;
            }
        }
        return null;
    }

    private class HeaderViewHolder extends GenericRVViewHolder {
        DepartureHeaderView dhv;
        HeaderViewHolder(View itemView) {
            super(itemView);
            dhv = (DepartureHeaderView)itemView;
        }

        @Override
        public void setDataOnView(int position) {
            // Header data comes from a fresh walk of segments at bind time, so the view shows the
            // stop currently at that position.
            Odv stop = getStopBasedOnPosition(position);
            if (stop != null) {
                dhv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                dhv.setHeader(stop.getName());
                // With the direction arrow on, the header points from the adapter's origin to the
                // stop; otherwise origin and target are both the stop.
                if (AppConfig.getInstance().DepartureHeaderView_ShowDirectionArrow) {
                    dhv.setOrigin(getOrigin());
                } else {
                    dhv.setOrigin(stop);
                }
                dhv.setTarget(stop);
                if(AppConfig.getInstance().Departures_ShowDistanceOnHeader && showDistance) {
                    dhv.setDistance(getDistance(stop));
                } else {
                    // -1 is the same no-distance value getDistance returns.
                    dhv.setDistance(-1);
                }

                dhv.getStatusIcon().setVisibility(View.GONE);
            }

        }
    }

    private class DepartureViewHolder extends GenericRVViewHolder {
        DepartureView dv;
        DepartureViewHolder(View itemView) {
            super(itemView);
            dv = (DepartureView) itemView;
        }

        @Override
        public void setDataOnView(int position) {
            // May be null when the position does not fall on a departure row.
            Departure departure = getDepartureBasedOnPosition(position);
            dv.setDeparture(departure);
            if (onClickListener != null) {
                dv.setOnClickListener(onClickListener);
            }
        }
    }

    private class MoreDeparturesViewHolder extends GenericRVViewHolder{
        MoreDeparturesViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setDataOnView(final int position) {
            // The position captured at bind time is resolved only on click, against the segments
            // as they are then.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Odv stop = getStopBasedOnMoreButton(position);
                    if (stop != null && departureListListener != null) {
                        departureListListener.onMoreButtonClicked(stop);
                    }
                }
            });
        }
    }

    private class EmptyViewHolder extends GenericRVViewHolder{

        EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setDataOnView(int position) {

        }
    }

    public void updateDepartureProgress() {
        // Past departures are pruned and the list redrawn only when no global "DateTime" value is
        // set.
        Long dt = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt == null) {
            checkForInvalidDepartures();
            notifyDataSetChanged();
        }
    }

    /**
     * Key for moreDepartures, holding a stop and whether its overflow is currently merged into the
     * visible lists.
     */
    private class StopExtraHolder{
        boolean isExpanded = false;
        public Odv stop;

        StopExtraHolder(boolean isExpanded, Odv stop) {
            this.isExpanded = isExpanded;
            this.stop = stop;
        }
    }
}
