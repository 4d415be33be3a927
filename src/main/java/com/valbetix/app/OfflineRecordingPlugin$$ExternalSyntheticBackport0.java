/*
 * Declares an empty final class with no fields or methods.
 */
package com.valbetix.app;

public final class OfflineRecordingPlugin$$ExternalSyntheticBackport0 {}
