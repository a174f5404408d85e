// Stand-in for Fabric's kit type, which is not served.
package io.fabric.sdk.android;

/**
 * An empty base, whereas the real Kit declares abstract methods that every kit must implement.
 */
public abstract class Kit {
}
