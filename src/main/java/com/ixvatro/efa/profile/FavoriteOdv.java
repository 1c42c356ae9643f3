/*
 * Extends a location (Odv) with a user-chosen label and a pinned flag. The two copy constructors
 * rebuild a location field by field through its setters. A plain Odv gets its platform-free name
 * as both name and default label, while a FavoriteOdv keeps its name and label as they are.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * A favorite location with its own label that can be pinned
 *
 */
public class FavoriteOdv extends Odv {
    
    private boolean isPinned = false;
    private String label = null;
    
    public FavoriteOdv() {
        
    }
    
    /**
     * The platform-free name serves as both name and initial label; the copy starts unpinned.
     */
    public FavoriteOdv(Odv odv) {
        setCoords(odv.getCoordX(),odv.getCoordY());
        setID(odv.getID());
        setStatelessID(odv.getStatelessID());
        setMapName(odv.getMapName());
        setName(odv.getNameWithoutPlatform());
        setOmc(odv.getOmc());
        setPlaceID(odv.getPlaceID());
        setPlaceName(odv.getPlaceName());
        setPoolIndex(odv.getPoolIndex());
        
        setType(odv.getType());
        setMajorMot(odv.getMajorMot());
        // putAll copies the attribute entries into this object's own map rather than sharing the
        // source map.
        getAttributes().putAll(odv.getAttributes());
        setAdditionalStopInformation(odv.getAdditionalStopInformation());
        setLabel(odv.getNameWithoutPlatform());
    }
    
     /**
      * Copies name and label unchanged but not the pinned flag, so the copy starts unpinned.
      */
     public FavoriteOdv(FavoriteOdv odv) {
        setCoords(odv.getCoordX(),odv.getCoordY());
        setID(odv.getID());
        setStatelessID(odv.getStatelessID());
        setMapName(odv.getMapName());
        setName(odv.getName());
        setOmc(odv.getOmc());
        setPlaceID(odv.getPlaceID());
        setPlaceName(odv.getPlaceName());
        setPoolIndex(odv.getPoolIndex());
        
        setType(odv.getType());
        setMajorMot(odv.getMajorMot());
        getAttributes().putAll(odv.getAttributes());
        setAdditionalStopInformation(odv.getAdditionalStopInformation());
        setLabel(odv.getLabel());
    }

     public String getLabel() {
         return label;
     }

     public boolean isPinned() {
         return isPinned;
     }
     public void setLabel(String label) {
         this.label = label;
     }
     public void setPinned(boolean isPinned) {
         this.isPinned = isPinned;
     }
}
