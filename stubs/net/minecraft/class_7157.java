// Stand-in for the game's command registry access, which cannot be had here. The mod only hands it on.
package net.minecraft;

public class class_7157 {
}
