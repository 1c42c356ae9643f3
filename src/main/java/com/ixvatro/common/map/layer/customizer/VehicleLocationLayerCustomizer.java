/*
 * Declares one abstract hook, sendRequest, which subclasses implement to issue a request for a
 * VehicleLocationLayer from a set of vehicle numbers, a Line and two Points.
 */
package com.ixvatro.common.map.layer.customizer;

import android.graphics.Point;

import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.efa.basic.Line;

import java.util.HashSet;

public abstract class VehicleLocationLayerCustomizer {

    public abstract void sendRequest(VehicleLocationLayer caller, HashSet<Integer> vehicleNumbers, Line line, Point from, Point to);


}
