// Stand-in for the Fabric loader, which cannot be had here: only what the mod and the example host call.
package net.fabricmc.api;

/** A mod's client entrypoint, created and started by the host. */
public interface ClientModInitializer {
    void onInitializeClient();
}
