/* Stand-in for the afinal library: own code, written from this app's callers. */
package net.tsz.afinal.bitmap.core;

/**
 * Handed to Displayer.loadCompletedisplay; the app reads nothing from it.
 */
public class BitmapDisplayConfig {
}
