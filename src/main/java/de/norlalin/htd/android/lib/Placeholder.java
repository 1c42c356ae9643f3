package de.norlalin.htd.android.lib;

/**
 * Empty placeholder class.
 */
class Placeholder {

}
