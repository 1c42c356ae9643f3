package com.ixvatro.offline.data.enumeration;

/**
 * The listener an enumeration of offline data is registered for in DataManager.
 */
public interface IDataEnumerationListener {
}
