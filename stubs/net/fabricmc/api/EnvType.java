// Stand-in for the Fabric loader, which cannot be had here: only what the mod and the example host call.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
