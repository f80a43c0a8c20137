/*
 * Holds two constant boolean flags, both set to false.
 */
package com.tordabex;

public final class FeatureFlags {
    public static final Boolean primaryFlag = false;
    public static final Boolean secondaryFlag = false;
}
