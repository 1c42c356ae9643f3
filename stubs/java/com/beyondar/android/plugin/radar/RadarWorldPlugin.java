/*
 * Stand-in for BeyondAR's RadarWorldPlugin (augmented-reality library, not served). The app
 * declares a field of this type and calls nothing on it.
 */
package com.beyondar.android.plugin.radar;

public class RadarWorldPlugin {
}
