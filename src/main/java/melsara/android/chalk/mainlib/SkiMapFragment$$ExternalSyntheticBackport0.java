/*
 * Declares an empty final class with no fields or methods.
 */
package melsara.android.chalk.mainlib;

public final class SkiMapFragment$$ExternalSyntheticBackport0 {}
