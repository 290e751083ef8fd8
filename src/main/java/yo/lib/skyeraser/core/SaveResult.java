/*
 * A two-valued outcome, OK or NOTHING, carrying no further data.
 */
package yo.lib.skyeraser.core;

public enum SaveResult {OK, NOTHING}
