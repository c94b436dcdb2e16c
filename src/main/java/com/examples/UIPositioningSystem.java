package com.examples;

import java.awt.Point;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Keeps, per window, where the user dropped each element (by id) and the window's current size.
 * Nothing reads them yet.
 */
@Environment(EnvType.CLIENT)
public class UIPositioningSystem {
    private final Map<String, Point> preferredPositions = new ConcurrentHashMap<>();
    private int windowWidth;
    private int windowHeight;

    public UIPositioningSystem(int windowWidth, int windowHeight) {
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    public void setPreferredPosition(String id, Point position) {
        preferredPositions.put(id, position);
    }

    public void updateWindowSize(int width, int height) {
        this.windowWidth = width;
        this.windowHeight = height;
    }
}
