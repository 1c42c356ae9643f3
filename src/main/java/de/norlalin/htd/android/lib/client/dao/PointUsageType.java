package de.norlalin.htd.android.lib.client.dao;

/** Intended use of a point
 *
 */
public enum PointUsageType {
    /**
     * Default for StopRecord when no usage is given.
     */
    POINT_USAGE_UNKNOWN,
    POINT_USAGE_PURCHASE,
    POINT_USAGE_INFO;
}
