/*
 * Names two environments, TEST and LIVE.
 */
package com.tordalix;

public enum Environment { TEST, LIVE }
