// Stand-in for the Maps utility library's Cluster: a group of items shown as one marker.
package com.google.maps.android.clustering;

/**
 * The stand-in ClusterManager shows every item on its own, so it makes no clusters; a test may.
 */
public interface Cluster<T extends ClusterItem> {
}
