// Stand-in for Fabric's Kit: the base class of what Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
