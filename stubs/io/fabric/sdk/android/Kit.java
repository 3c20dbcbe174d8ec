/*
 * Stand-in for Fabric (crash reporting is not rebuilt): a kit that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
