/*
 * Holds a process-wide, mutable debug switch that Logtag.debug reads on each call.
 */
package com.mivetor.lead21.api.impl.utils;

public final class LeadConfig {

    public static boolean DEBUG = false;
}
