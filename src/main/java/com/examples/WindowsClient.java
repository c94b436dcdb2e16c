/*
 * Adds a Fabric client command tree, rooted at windows, that opens and closes native GLFW windows.
 * Each window shows a tab bar, a text input box with a blinking caret, an Enter button and a
 * column of draggable text bubbles. Per-window state lives in static maps keyed by the GLFW
 * handle: input callbacks write to them when events are polled, and a render thread for each
 * window reads them every frame and draws with immediate-mode OpenGL. Submitting text adds a
 * bubble to the active tab and records the raw input in the window's history, and right-click
 * menus edit, restyle, recolour or delete bubbles and rename, recolour, clear or close tabs.
 * Rename and colour dialogs run the same way on their own threads, and closing sets a window's
 * close flag, after which its render thread drops state, releases its context and passes
 * destruction to class_310.method_1551().execute.
 */
package com.examples;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.Normalizer;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7157;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.glfw.GLFWWindowCloseCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.stb.STBEasyFont;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

@Environment(EnvType.CLIENT)
public class WindowsClient implements ClientModInitializer {
    /**
     * Logs the cleanup summary in closeSystemWindow and the debug line written once a window is
     * finally destroyed.
     */
    private static final Logger LOGGER = LogManager.getLogger("WindowsClient");
    /**
     * Shared by all windows: handleEnterPressed passes each submitted input through
     * processKeywords before it becomes bubble text, while the history keeps the unprocessed
     * input.
     */
    private static final KeywordProcessor keywordProcessor = new KeywordProcessor();
    

    /**
     * Names of open windows in opening order. The search command and close without a name both act
     * on the last entry, and generateUniqueWindowName scans it for a free name.
     */
    private static final List<String> windowList = new ArrayList<>();
    /**
     * The bubble being edited in each window. While an entry is set, Enter replaces that bubble's
     * text instead of adding a bubble, the text box is tinted and the button reads Update.
     */
    private static final Map<Long, TextBubble> editingBubble = new ConcurrentHashMap<>();
/**
 * At most one menu per window. Putting a new menu replaces the old one, and most item actions
 * remove the entry once they have run.
 */
private static final Map<Long, ContextMenu> activeContextMenus = new ConcurrentHashMap<>();
    /**
     * Menu geometry is in raw window pixels and is not scaled like the rest of the layout.
     * handleContextMenu finds the clicked row by dividing the y distance from the menu top by this
     * height.
     */
    private static final float MENU_ITEM_HEIGHT = 25f;
    private static final float MENU_WIDTH = 120f;
    /**
     * Both open commands compare the size of windowList against this cap before creating a window.
     */
    private static final int MAX_WINDOWS = 10000;
    /**
     * Name to GLFW handle. The shared close callback scans its values to find a window's name.
     * ResourceManager holds a separate set of handles that has the same field name.
     */
    private static final Map<String, Long> activeWindows = new ConcurrentHashMap<>();
    /**
     * Render thread for each window name, stored before the thread starts and removed in the
     * destruction step the thread hands back.
     */
    private static final Map<String, Thread> windowThreads = new ConcurrentHashMap<>();
    /**
     * Set while an event poll waits on the main thread, so the render threads queue one at a time.
     */
    private static final AtomicBoolean pollQueued = new AtomicBoolean();
	/**
	 * Filled with an empty list when a window opens and removed when its render loop ends. The
	 * bubbles that are drawn live in each TabInfo.
	 */
	private static final Map<Long, List<TextBubble>> windowBubbles = new ConcurrentHashMap<>();
    /**
     * Text box contents for each window, shared by the char callback, the key callback, the mouse
     * callback and the renderer. startEditing replaces the builder with one holding the bubble's
     * text, so readers must fetch it from the map each time rather than keep a reference.
     */
    private static final Map<Long, StringBuilder> windowInputText = new ConcurrentHashMap<>();
    /**
     * Text box rectangle in the 800 by 600 reference layout. Each use multiplies by the current
     * scale factors, so at 1600 by 1200 the box starts at (20, 1120) and is 1200 by 120.
     */
    private static final float TEXT_BOX_X = 10;
private static final float TEXT_BOX_Y = 560;
private static final float TEXT_BOX_WIDTH = 600;
private static final float TEXT_BOX_HEIGHT = 60;
private static final float BUTTON_X = 620;
private static final float BUTTON_WIDTH = 170;

/**
 * Drag state for each window: the grabbed bubble and the offset, in window pixels, from its scaled
 * origin to the cursor. Set on a left press that hits a bubble and cleared on release.
 */
private static final Map<Long, TextBubble> draggedBubble = new ConcurrentHashMap<>();
/**
 * The offset is taken in scaled pixels, so the cursor callback divides by the scale factors to
 * turn the dragged position back into reference coordinates.
 */
private static final Map<Long, Double> dragOffsetX = new ConcurrentHashMap<>();
private static final Map<Long, Double> dragOffsetY = new ConcurrentHashMap<>();
/**
 * updateBubblePositions eases each bubble that is not being dragged toward y = 50 + 40k, where k
 * is its slot. Each frame it closes 10 percent of the remaining gap.
 */
private static final float BUBBLE_VERTICAL_SPACING = 40;
private static final float BUBBLE_START_Y = 50;
private static final float BUBBLE_MOVEMENT_SPEED = 0.1f; // 0-1 range for smooth movement

/**
 * The layout is authored for an 800 by 600 window, and getScaleFactors divides the real size by
 * these numbers.
 */
private static final float REFERENCE_WIDTH = 800;
private static final float REFERENCE_HEIGHT = 600;
private static final float ENTER_BUTTON_X = 620;
/**
 * Loaded once when the class initializes. Its savedColors entries feed the colour menus, and the
 * colour dialogs add and remove entries.
 */
private static final ColorConfig colorConfig = ColorConfig.load();

/**
 * Created at 800 by 600 for each window, updated from the size callback, and given a bubble's
 * dropped position when the left button is released.
 */
private static final Map<Long, UIPositioningSystem> windowPositioningSystems = new ConcurrentHashMap<>();

	/**
	 * Caret index into the window's input text. Readers that find no entry fall back to the end of
	 * the text.
	 */
	private static final Map<Long, Integer> cursorPositions = new ConcurrentHashMap<>();
/**
 * Raw submitted inputs for each window, oldest first. An index of -1 means the user is not
 * browsing. An index of k shows the entry k places back from the newest, and currentInput keeps
 * the draft typed before browsing began.
 */
private static final Map<Long, List<String>> messageHistory = new ConcurrentHashMap<>();
private static final Map<Long, Integer> messageHistoryIndex = new ConcurrentHashMap<>();
private static final Map<Long, String> currentInput = new ConcurrentHashMap<>();
private static final Map<Long, Integer> historyIndex = new ConcurrentHashMap<>();

/**
 * Hover amounts from 0 to 1 for each bubble and for the text box. Each cursor event moves them by
 * ANIMATION_SPEED, so 0.15 per step reaches 1 after seven events, and drawBubble uses the amount
 * to brighten the fill and round the corners more.
 */
private static final Map<Long, Map<TextBubble, Float>> bubbleHoverStates = new ConcurrentHashMap<>();
private static final Map<Long, Float> textBoxHoverState = new ConcurrentHashMap<>();
private static final float ANIMATION_SPEED = 0.15f;

 /**
  * Serializes character insertion against Enter in the key callback, so a typed character cannot
  * land while the text is being submitted and cleared.
  */
 private static final Object textInputLock = new Object();


/**
 * Scroll offset for each window in reference pixels, shared by all of its tabs. One wheel notch
 * moves it 30, and the scroll callback clamps it to the range from 0 to getMaxScroll of the active
 * tab.
 */
private static final Map<Long, Float> scrollOffsets = new ConcurrentHashMap<>();
private static final float SCROLL_SPEED = 30;

/**
 * The bottom margin is the band at the foot of the window where bubbles are neither drawn nor hit.
 * At 600 px high, content must end by y 520.
 */
private static final float TEXT_AREA_PADDING = 10;
private static final float CONTENT_BOTTOM_MARGIN = 80;

/**
 * Tabs for each window. Index 0 is the Main tab created at open and is never removed by the close
 * paths. The active index chooses which tab's bubbles are drawn, hit-tested, scrolled and appended
 * to.
 */
private static final Map<Long, List<TabInfo>> windowTabs = new ConcurrentHashMap<>();
private static final Map<Long, Integer> activeTabIndices = new ConcurrentHashMap<>();
   /**
    * The tab bar height scales with the window height. Tab widths come from the name length plus
    * 40 scaled px.
    */
   private static final float TAB_HEIGHT = 30;
private static final float TAB_WIDTH = 100;
private static final float TAB_PADDING = 10;
private static final float TAB_TEXT_SCALE = 1.0f;


	
	/**
	 * Search state and an on/off flag for each window. The overlay is drawn only while the flag is
	 * true, and Escape in handleRegularKeyInput clears both.
	 */
	private static final Map<Long, SearchState> searchStates = new ConcurrentHashMap<>();
private static final Map<Long, Boolean> isSearching = new ConcurrentHashMap<>();

	public static final float ENTER_BUTTON_WIDTH = 170;


/**
 * State of one tab: the name shown in the tab bar, its bubbles, its own input buffer and scroll
 * value, and the colour used for its tab background. New tabs get a grey default.
 */
@Environment(EnvType.CLIENT)
static class TabInfo {
    String name;
    List<TextBubble> bubbles;
    StringBuilder inputBuffer;
    float scrollOffset;
    TextBubble.Color color;
    
    TabInfo(String name) {
        this.name = name;
        // Copy-on-write, so the render thread can iterate while input callbacks add, remove or
        // clear bubbles, without a ConcurrentModificationException.
        this.bubbles = new CopyOnWriteArrayList<>();
        this.inputBuffer = new StringBuilder();
        this.scrollOffset = 0;
        this.color = new TextBubble.Color(0.6f, 0.6f, 0.7f, 0.8f); // Default color
    }
}

	/**
	 * Hit-tests a press in the tab bar against the drawn layout at 800 by 600: a plus box at x 10
	 * to 30 and y 5 to 25, then tabs from x 40, each 18 px per name character plus 40 scaled px
	 * wide, 5 px apart. At scale 1 the Main tab spans 40 to 152 with its close box at 131 to 147,
	 * so the next tab starts at 157. Left clicks add, close or select tabs, right clicks open the
	 * tab's menu, and presses below the bar are ignored.
	 */
	private static void handleTabClick(long window, double mouseX, double mouseY, float[] scaleFactors, int button) {
    // Only handle clicks in the tab bar area
    if (mouseY <= scaleY(TAB_HEIGHT, scaleFactors[1])) {
        float x = TEXT_AREA_PADDING;
        float plusSize = 20f;
        float plusY = 5f;

        // Handle plus button click
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && 
            mouseX >= x && mouseX <= x + plusSize &&
            mouseY >= plusY && mouseY <= plusY + plusSize) {
            List<TabInfo> tabs = windowTabs.get(window);
            // Capped at ten tabs, and the plus box does nothing once the cap is reached.
            if (tabs != null && tabs.size() < 10) {
                // The name uses the count after adding, so a window holding Main and Tab 2 gets
                // Tab 3. The new tab becomes active, unlike with Ctrl+T.
                String tabName = "Tab " + (tabs.size() + 1);
                tabs.add(new TabInfo(tabName));
                activeTabIndices.put(window, tabs.size() - 1);
            }
            return;
        }

        x += plusSize + TAB_PADDING;
        List<TabInfo> tabs = windowTabs.get(window);
        if (tabs == null) return;

        for (int i = 0; i < tabs.size(); i++) {
            TabInfo tab = tabs.get(i);
            float tabWidth = getTextWidth(tab.name, TAB_TEXT_SCALE) + scaleX(40, scaleFactors[0]);
            
            if (mouseX >= x && mouseX <= x + tabWidth) {
                if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    // Handle 'x' button click for non-main tabs
                    if (i > 0) {
                        float closeBoxSize = 16f;
                        float closeBoxX = x + tabWidth - closeBoxSize - 5;
                        if (mouseX >= closeBoxX && mouseX <= closeBoxX + closeBoxSize &&
                            mouseY >= 7 && mouseY <= 7 + closeBoxSize) {
                            if (tabs.size() > 1) {
                                tabs.remove(i);
                                int currentTab = activeTabIndices.getOrDefault(window, 0);
                                // Keeps the same tab active when an earlier tab closes. With Main,
                                // A and B and B active at 2, closing A leaves B active at 1, and
                                // closing the active tab itself selects the tab before it.
                                if (currentTab >= i) {
                                    activeTabIndices.put(window, Math.max(0, currentTab - 1));
                                }
                            }
                            return;
                        }
                    }
                    // Normal tab selection
                    activeTabIndices.put(window, i);
                } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                    // Show context menu for tab
                    showTabContextMenu(window, mouseX, mouseY, tab, i);
                }
                return;
            }
            // Tabs are drawn 5 px apart.
            x += tabWidth + 5;
        }
    }
}
	

	/**
	 * Installs a mouse handler that only routes left and right presses to handleTabClick. GLFW
	 * keeps one mouse button callback per window, so installing it replaces any earlier one, such
	 * as the fuller handler set in openSystemWindow.
	 */
	private static void setupMouseCallback(long window) {
    GLFW.glfwSetMouseButtonCallback(window, (windowHandle, button, action, mods) -> {
        if (action == GLFW.GLFW_PRESS && (button == GLFW.GLFW_MOUSE_BUTTON_LEFT || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
            double[] xpos = new double[1];
            double[] ypos = new double[1];
            GLFW.glfwGetCursorPos(windowHandle, xpos, ypos);
            
            int[] width = new int[1];
            int[] height = new int[1];
            GLFW.glfwGetWindowSize(windowHandle, width, height);
            
            float[] scaleFactors = getScaleFactors(width[0], height[0]);
            handleTabClick(windowHandle, xpos[0], ypos[0], scaleFactors, button);
        }
    });
}

@Environment(EnvType.CLIENT)
private static class SearchState {
    String query = "";
    List<TextBubble> results = new ArrayList<>();
    int currentResult = -1;
    boolean caseSensitive = false;
}

/**
 * Ratios of the current window size to 800 by 600. A 1200 by 900 window gives {1.5, 1.5} and a 400
 * by 600 window gives {0.5, 1.0}. The two factors differ whenever the aspect ratio changes, which
 * is why text uses the smaller of them.
 */
private static float[] getScaleFactors(int currentWidth, int currentHeight) {
    float scaleX = currentWidth / REFERENCE_WIDTH;
    float scaleY = currentHeight / REFERENCE_HEIGHT;
    return new float[]{scaleX, scaleY};
}

/**
 * Turns a reference coordinate into window pixels. scaleY does the same with the vertical factor.
 */
private static float scaleX(float value, float scaleX) {
    return value * scaleX;
}

private static float scaleY(float value, float scaleY) {
    return value * scaleY;
}

@Environment(EnvType.CLIENT)
private static final class WindowState {
    boolean isInitialized = false;
    TextBubble selectedBubble = null;
}

static {
    // Runs once when the class loads, before any window is created. If it fails, the exception
    // aborts class initialization and no command or window code can run.
    if (!GLFW.glfwInit()) {
        throw new IllegalStateException("Unable to initialize GLFW");
    }
}

private static final Map<Long, WindowState> windowStates = new ConcurrentHashMap<>();
private static final ReentrantLock stateUpdateLock = new ReentrantLock();

/**
 * Holds stateUpdateLock so that removing and resetting the entry is one step against other holders
 * of the lock. A handle with no entry is a no-op.
 */
private static void cleanupWindowState(long window) {
    stateUpdateLock.lock();
    try {
        WindowState state = windowStates.remove(window);
        if (state != null) {
            state.selectedBubble = null;
            state.isInitialized = false;
        }
    } finally {
        stateUpdateLock.unlock();
    }
}

@Environment(EnvType.CLIENT)
private static class ResourceManager {
    private static final java.util.Set<Long> activeWindows = ConcurrentHashMap.newKeySet();
    private static final Map<Long, List<AutoCloseable>> windowResources = new ConcurrentHashMap<>();

    static void cleanupWindow(long window) {
        List<AutoCloseable> resources = windowResources.remove(window);
        if (resources != null) {
            resources.forEach(resource -> {
                try {
                    resource.close();
                } catch (Exception e) {
                    ErrorHandler.handleError("Error closing resource", e);
                }
            });
        }
        activeWindows.remove(window);
    }
}

@Environment(EnvType.CLIENT)
public static class TextBubble {
float x, y;
String text;
float textScale;
Color textColor;
Color bubbleColor;
boolean isBold;
boolean isItalic;
float cornerRadius;
BubbleStyle style;

@Environment(EnvType.CLIENT)
private static class Color {
    float r, g, b, a;
    Color(float r, float g, float b, float a) {
        this.r = r; this.g = g; this.b = b; this.a = a;
    }
}

@Environment(EnvType.CLIENT)
private enum BubbleStyle {
    RECTANGLE,
    ROUNDED,
    SPEECH,
    THOUGHT
}

/**
 * @param x x of top left of text box
 * @param y y of top left of text box
 * @param text texts to be displayed
 */
TextBubble(float x, float y, String text, float textScale) {
    // Defaults: black text, a pale blue fill at 0.9 alpha, no bold or italic, a corner radius of 5
    // reference px that is scaled when drawn, and the plain rectangle style.
    this.x = x;
    this.y = y;
    this.text = text;
    this.textScale = textScale;
    this.textColor = new Color(0f, 0f, 0f, 1f);
    this.bubbleColor = new Color(0.9f, 0.9f, 1f, 0.9f);
    this.isBold = false;
    this.isItalic = false;
    this.cornerRadius = 5f;
    this.style = BubbleStyle.RECTANGLE;
}
}

@Environment(EnvType.CLIENT)
private static class WindowCallbacks {
/**
 * One close callback shared by every window. GLFW has already set the window's close flag when
 * this runs, so the render loop ends on its own, and the queued closeSystemWindow also drops the
 * state held for that window.
 */
private static final GLFWWindowCloseCallback closeCallback = new GLFWWindowCloseCallback() {
    @Override
    public void invoke(long window) {
        String windowToClose = null;
        for (Map.Entry<String, Long> entry : activeWindows.entrySet()) {
            // The window parameter is a primitive long, so the boxed map value is unboxed and
            // compared by value rather than by identity.
            if (entry.getValue() == window) {
                windowToClose = entry.getKey();
                break;
            }
        }
        if (windowToClose != null) {
            String finalWindowName = windowToClose;
            class_310.method_1551().execute(() -> closeSystemWindow(finalWindowName));
        }
    }
};

}

@Environment(EnvType.CLIENT)
private static class ContextMenu {
float x, y;
TextBubble targetBubble;
boolean isVisible;
List<MenuItem> items;

ContextMenu(long window, float x, float y, TextBubble bubble) {
    this.x = x;
    this.y = y;
    this.targetBubble = bubble;
    this.isVisible = true;
    this.items = Arrays.asList(
        new MenuItem("Edit", () -> startEditing(window, bubble)),
        new MenuItem("Style", () -> showStyleMenu(window, x, y + MENU_ITEM_HEIGHT, bubble)),
        new MenuItem("Color", () -> showColorMenu(window, x, y + MENU_ITEM_HEIGHT, bubble)),
        new MenuItem("Delete", () -> deleteBubble(window, bubble))
    );
}
}
/**
 * Builds the style submenu by constructing a ContextMenu, whose constructor makes the four default
 * items, and then swapping in these six. It runs inside a menu action called from
 * handleContextMenu, which afterwards hides only the menu that was clicked, so this new menu stays
 * visible.
 */
private static void showStyleMenu(long window, float x, float y, TextBubble bubble) {
    List<MenuItem> styleItems = Arrays.asList(
        new MenuItem("Rectangle", () -> {
            bubble.style = TextBubble.BubbleStyle.RECTANGLE;
            activeContextMenus.remove(window);
        }),
        new MenuItem("Rounded", () -> {
            bubble.style = TextBubble.BubbleStyle.ROUNDED;
            activeContextMenus.remove(window);
        }),
        new MenuItem("Speech", () -> {
            bubble.style = TextBubble.BubbleStyle.SPEECH;
            activeContextMenus.remove(window);
        }),
        new MenuItem("Thought", () -> {
            bubble.style = TextBubble.BubbleStyle.THOUGHT;
            activeContextMenus.remove(window);
        }),
        new MenuItem("Toggle Bold", () -> {
            bubble.isBold = !bubble.isBold;
            activeContextMenus.remove(window);
        }),
        new MenuItem("Toggle Italic", () -> {
            bubble.isItalic = !bubble.isItalic;
            activeContextMenus.remove(window);
        })
    );

    ContextMenu styleMenu = new ContextMenu(window, x, y, bubble);
    styleMenu.items = styleItems;
    activeContextMenus.put(window, styleMenu);
}

@Environment(EnvType.CLIENT)
private static class ColorUtils {
/**
 * Needs six hex digits once '#' is removed, and shorter input throws. The dialogs check
 * isValidHexColor first. Example: "#FF8000" gives r 1.0, g 128/255 ≈ 0.502, b 0, with a fixed
 * alpha of 0.9.
 */
static TextBubble.Color hexToColor(String hex) {
    hex = hex.replace("#", "");
    int r = Integer.parseInt(hex.substring(0, 2), 16);
    int g = Integer.parseInt(hex.substring(2, 4), 16);
    int b = Integer.parseInt(hex.substring(4, 6), 16);
    return new TextBubble.Color(r / 255f, g / 255f, b / 255f, 0.9f);
}

static String colorToHex(TextBubble.Color color) {
    // Rounds each channel back to 0 to 255 and prints lowercase, so the colour from "#FF8000"
    // comes back as "#ff8000".
    int r = Math.round(color.r * 255);
    int g = Math.round(color.g * 255);
    int b = Math.round(color.b * 255);
    return String.format("#%02x%02x%02x", r, g, b);
}

static boolean isValidHexColor(String hex) {
    // Every '#' is removed, not only a leading one, before the check for exactly six hex digits.
    hex = hex.replace("#", "");
    return hex.matches("[0-9A-Fa-f]{6}");
}
}

@Environment(EnvType.CLIENT)
private static class MenuItem {
String label;
Runnable action;

MenuItem(String label, Runnable action) {
    this.label = label;
    this.action = action;
}
}

/**
 * Flips the search flag. Turning it on starts a fresh empty SearchState, and turning it off leaves
 * the old state in place.
 */
private static void toggleSearch(long window) {
    boolean searching = isSearching.getOrDefault(window, false);
    isSearching.put(window, !searching);
    
    if (!searching) {
        searchStates.put(window, new SearchState());
    }
}

/**
 * Draws at fixed window pixels, a 400 by 60 box at (200, 100), so unlike the main layout it does
 * not scale. With three results and currentResult 0 it reads "Result 1 of 3".
 */
private static void drawSearchOverlay(long window) {
    SearchState search = searchStates.get(window);
    if (search != null) {
        // Draw semi-transparent overlay
        GL11.glColor4f(0.2f, 0.2f, 0.2f, 0.9f);
        drawRect(200, 100, 400, 60);
        
        // Draw search input
        GL11.glColor3f(1.0f, 1.0f, 1.0f);
        drawText(210, 110, "Search: " + search.query, 1.0f);
        
        // Draw results count and current position
        if (!search.results.isEmpty()) {
            String resultText = String.format("Result %d of %d", 
                search.currentResult + 1, search.results.size());
            drawText(210, 130, resultText, 1.0f);
        }
    }
}

/**
 * Edits the active tab's inputBuffer at the caret from cursorPositions. Enter is gated on that
 * buffer being non-empty, but handleEnterPressed submits windowInputText, and the Up and Down keys
 * go through handleHistoryNavigation, which also edits windowInputText.
 */
private static void handleRegularKeyInput(long windowHandle, int key, int scancode, int action, int mods) {
    List<TabInfo> tabs = windowTabs.get(windowHandle);
    int currentTab = activeTabIndices.getOrDefault(windowHandle, 0);
    if (tabs == null || currentTab >= tabs.size()) return;

    TabInfo tab = tabs.get(currentTab);
    StringBuilder text = tab.inputBuffer;
    // With no caret entry the caret is taken to be at the end of the buffer.
    int cursorPos = cursorPositions.getOrDefault(windowHandle, text.length());

    switch (key) {
        case GLFW.GLFW_KEY_ENTER:
            if (!text.isEmpty()) {
                handleEnterPressed(windowHandle);
            }
            break;

        case GLFW.GLFW_KEY_BACKSPACE:
            if (!text.isEmpty() && cursorPos > 0) {
                // Backspace removes the character before the caret and moves the caret left one
                // place. Delete removes the character at the caret and leaves the caret where it
                // is.
                text.deleteCharAt(cursorPos - 1);
                cursorPositions.put(windowHandle, cursorPos - 1);
            }
            break;

        case GLFW.GLFW_KEY_DELETE:
            if (!text.isEmpty() && cursorPos < text.length()) {
                text.deleteCharAt(cursorPos);
            }
            break;

        case GLFW.GLFW_KEY_LEFT:
            if (cursorPos > 0) {
                cursorPositions.put(windowHandle, cursorPos - 1);
            }
            break;

        case GLFW.GLFW_KEY_RIGHT:
            if (cursorPos < text.length()) {
                cursorPositions.put(windowHandle, cursorPos + 1);
            }
            break;

        case GLFW.GLFW_KEY_HOME:
            cursorPositions.put(windowHandle, 0);
            break;

        case GLFW.GLFW_KEY_END:
            cursorPositions.put(windowHandle, text.length());
            break;

        case GLFW.GLFW_KEY_UP:
            handleHistoryNavigation(windowHandle, tab, true);
            break;

        case GLFW.GLFW_KEY_DOWN:
            handleHistoryNavigation(windowHandle, tab, false);
            break;

        case GLFW.GLFW_KEY_ESCAPE:
            if (isSearching.getOrDefault(windowHandle, false)) {
                isSearching.put(windowHandle, false);
                searchStates.remove(windowHandle);
            }
            break;
    }
}

/**
 * Browses history newest first. With history [a, b, c], the first Up saves the draft and moves the
 * index from -1 to 0, which shows c. Another Up shows b. Down from 1 shows c again, and Down from
 * 0 returns to -1 and restores the draft. Up at the oldest entry does nothing, and an empty or
 * absent history leaves the text untouched.
 */
private static void handleHistoryNavigation(long window, TabInfo tab, boolean up) {
    List<String> history = messageHistory.get(window);
    int historyIndex = messageHistoryIndex.getOrDefault(window, -1);
    StringBuilder text = windowInputText.get(window);
    
    if (history == null || history.isEmpty()) return;

    if (up) {
        if (historyIndex == -1) {
            // Only the first step away from the draft saves it, so going further back does not
            // overwrite it with a history entry.
            currentInput.put(window, text.toString());
        }
        if (historyIndex < history.size() - 1) {
            historyIndex++;
            messageHistoryIndex.put(window, historyIndex);
            text.setLength(0);
            text.append(history.get(history.size() - 1 - historyIndex));
            cursorPositions.put(window, text.length());
        }
    } else {
        if (historyIndex > 0) {
            historyIndex--;
            messageHistoryIndex.put(window, historyIndex);
            text.setLength(0);
            text.append(history.get(history.size() - 1 - historyIndex));
        } else if (historyIndex == 0) {
            historyIndex = -1;
            messageHistoryIndex.put(window, historyIndex);
            text.setLength(0);
            String savedInput = currentInput.get(window);
            if (savedInput != null) {
                text.append(savedInput);
            }
        }
        // Down moves the caret to the end even when the index did not change.
        cursorPositions.put(window, text.length());
    }
}
/**
 * Creates an 800 by 600 window hidden, registers its per-window state and input callbacks, centres
 * and shows it, records it under its name, then starts a render thread that owns its GL context
 * until the close flag is set. These GLFW calls create windows and set callbacks, which GLFW
 * requires on its main thread.
 */
private static void openSystemWindow(String windowName) {
    GLFW.glfwDefaultWindowHints();
    // Created hidden so the window can be centred before glfwShowWindow first shows it.
    GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
    GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
    GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
    
    // No shared context, so each window has its own GL context, and its render thread must make it
    // current and create capabilities for it.
    long window = GLFW.glfwCreateWindow(800, 600, windowName, 0, 0);
    if (window == 0) {
        throw new RuntimeException("Failed to create GLFW window");
    }
    
    windowBubbles.put(window, new ArrayList<>());
windowInputText.put(window, new StringBuilder());

  

// Inserts each typed character at the caret and caps the text at a fixed count. The box is 600 -
// 20 = 580 px wide and holds three lines, and at 18 px per character that is 580 × 3 / 18 = 96
// characters. A 97th character is inserted and the tail is then cut back to 96, so typing in the
// middle of a full box drops the last character.
GLFW.glfwSetCharCallback(window, (windowHandle, codepoint) -> {
    synchronized (textInputLock) {
        StringBuilder text = windowInputText.get(windowHandle);
        float charWidth = 9f * 2f; // Approximate character width
        float maxLineWidth = TEXT_BOX_WIDTH - TEXT_AREA_PADDING * 2;
        
        if (text != null) {
            int cursorPos = cursorPositions.getOrDefault(windowHandle, text.length());
            // Clamping keeps the insert in range.
            cursorPos = Math.min(cursorPos, text.length());
            
            text.insert(cursorPos, (char) codepoint);
            cursorPositions.put(windowHandle, cursorPos + 1);
            
            // Check if text exceeds multiple lines
            float textWidth = getTextWidth(text.toString(), 1.0f);
            int maxLines = 3; // Maximum number of lines before blocking input
            int maxChars = (int)(maxLineWidth * maxLines / charWidth);
            
            if (text.length() > maxChars) {
                text.delete(maxChars, text.length());
                cursorPositions.put(windowHandle, Math.min(cursorPos + 1, maxChars));
            }
        }
    }
});
    
    // Every window starts with one tab named Main at index 0, which the close paths keep.
    List<TabInfo> tabs = new ArrayList<>();
    tabs.add(new TabInfo("Main"));
    windowTabs.put(window, tabs);
    activeTabIndices.put(window, 0);
    
    // Ctrl shortcuts fire only on the first press, not on repeats. Modifier masks are compared for
    // equality, so Ctrl+T matches only with Ctrl alone held, and Ctrl+Shift+Tab needs exactly that
    // pair. Other presses and repeats then edit windowInputText.
    GLFW.glfwSetKeyCallback(window, (windowHandle, key, scancode, action, mods) -> {
        if (action == GLFW.GLFW_PRESS) {
            if (mods == GLFW.GLFW_MOD_CONTROL && key == GLFW.GLFW_KEY_T) {
                // Adds a tab without switching to it, unlike the plus button.
                addNewTab(windowHandle);
                return;
            }
            if (mods == GLFW.GLFW_MOD_CONTROL && key == GLFW.GLFW_KEY_W) {
                closeCurrentTab(windowHandle);
                return;
            }
            if (mods == GLFW.GLFW_MOD_CONTROL && key == GLFW.GLFW_KEY_TAB) {
                switchTab(windowHandle, true);
                return;
            }
            if (mods == (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT) && key == GLFW.GLFW_KEY_TAB) {
                switchTab(windowHandle, false);
                return;
            }
            if (mods == GLFW.GLFW_MOD_CONTROL && key == GLFW.GLFW_KEY_F) {
                toggleSearch(windowHandle);
                return;
            }
        }

        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
            StringBuilder text = windowInputText.get(windowHandle);
            if (text == null) return;

            // The unboxing get below throws if the window has no history index entry.
            List<String> history = messageHistory.get(windowHandle);
            int historyIndex = messageHistoryIndex.get(windowHandle);
            int cursorPos = cursorPositions.getOrDefault(windowHandle, text.length());

            switch (key) {
                case GLFW.GLFW_KEY_ESCAPE:
                    // Escape only cancels an edit. It empties the text, ends the edit, leaves
                    // history browsing and puts the caret at 0.
                    if (editingBubble.containsKey(windowHandle)) {
                        text.setLength(0);
                        editingBubble.remove(windowHandle);
                        messageHistoryIndex.put(windowHandle, -1);
                        currentInput.remove(windowHandle);
                        cursorPositions.put(windowHandle, 0);
                    }
                    break;

                case GLFW.GLFW_KEY_ENTER:
                    // Taken together with the char callback's lock, so a character typed at the
                    // same moment cannot fall between submitting and clearing.
                    synchronized (textInputLock) {
                        if (!text.isEmpty()) {
                            messageHistoryIndex.put(windowHandle, -1);
                            currentInput.remove(windowHandle);
                            // handleEnterPressed records the message in the history
                            handleEnterPressed(windowHandle);
                            // handleEnterPressed has emptied the text, so the caret goes back to
                            // 0.
                            cursorPositions.put(windowHandle, 0);
                        }
                    }
                    break;

                case GLFW.GLFW_KEY_BACKSPACE:
                    if (!text.isEmpty() && cursorPos > 0) {
                        text.deleteCharAt(cursorPos - 1);
                        cursorPositions.put(windowHandle, cursorPos - 1);
                    }
                    break;

                case GLFW.GLFW_KEY_DELETE:
                    if (!text.isEmpty() && cursorPos < text.length()) {
                        text.deleteCharAt(cursorPos);
                    }
                    break;

                case GLFW.GLFW_KEY_LEFT:
                    if (cursorPos > 0) {
                        cursorPositions.put(windowHandle, cursorPos - 1);
                    }
                    break;

                case GLFW.GLFW_KEY_RIGHT:
                    if (cursorPos < text.length()) {
                        cursorPositions.put(windowHandle, cursorPos + 1);
                    }
                    break;

                case GLFW.GLFW_KEY_HOME:
                    cursorPositions.put(windowHandle, 0);
                    break;

                case GLFW.GLFW_KEY_END:
                    cursorPositions.put(windowHandle, text.length());
                    break;

                case GLFW.GLFW_KEY_DOWN:
                    if (historyIndex > 0) {
                        historyIndex--;
                        messageHistoryIndex.put(windowHandle, historyIndex);
                        text.setLength(0);
                        text.append(history.get(history.size() - 1 - historyIndex));
                        cursorPositions.put(windowHandle, text.length());
                    } else if (historyIndex == 0) {
                        historyIndex = -1;
                        messageHistoryIndex.put(windowHandle, historyIndex);
                        text.setLength(0);
                        String savedInput = currentInput.get(windowHandle);
                        if (savedInput != null) {
                            text.append(savedInput);
                        }
                        cursorPositions.put(windowHandle, text.length());
                    }
                    break;

                case GLFW.GLFW_KEY_UP:
                    // With an empty history, Up returns from the whole callback before touching
                    // the text.
                    if (history.isEmpty()) return;
                    if (historyIndex == -1) {
                        currentInput.put(windowHandle, text.toString());
                    }
                    if (historyIndex < history.size() - 1) {
                        historyIndex++;
                        messageHistoryIndex.put(windowHandle, historyIndex);
                        text.setLength(0);
                        text.append(history.get(history.size() - 1 - historyIndex));
                        cursorPositions.put(windowHandle, text.length());
                    }
                    break;
            }
        }
    });
    
    // These history entries are stored after the key callback is registered, on the main thread,
    // which alone polls events. No key event can arrive first, so the unboxing get inside the
    // callback has entries to read.
    messageHistory.put(window, new ArrayList<>());
    messageHistoryIndex.put(window, -1);
	// Mouse handler for the window. A left release stores where a dragged bubble was dropped and
	// ends the drag. A left press outside the tab bar places the caret, feeds any open menu,
	// presses Enter or starts a drag. A right press opens the tab or bubble menu.
	GLFW.glfwSetMouseButtonCallback(window, (windowHandle, button, action, mods) -> {
    if (action == GLFW.GLFW_RELEASE && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
        TextBubble dragged = draggedBubble.get(windowHandle);
        if (dragged != null) {
            UIPositioningSystem posSystem = windowPositioningSystems.get(windowHandle);
            if (posSystem != null) {
                // The dropped position is stored under "bubble-" plus the bubble's index in the
                // active tab, truncated to whole pixels.
                posSystem.setPreferredPosition(
                    "bubble-" + activeTabBubbles(windowHandle).indexOf(dragged),
                    new Point((int) dragged.x, (int) dragged.y)
                );
            }
        }
        // Clears the drag on every left release, whether or not a bubble was being dragged.
        draggedBubble.remove(windowHandle);
        dragOffsetX.remove(windowHandle);
        dragOffsetY.remove(windowHandle);
    }
    	if (action == GLFW.GLFW_PRESS) {
    int[] width = new int[1];
    int[] height = new int[1];
    GLFW.glfwGetWindowSize(windowHandle, width, height);
    float[] scaleFactors = getScaleFactors(width[0], height[0]);
    
    double[] xpos = new double[1];
    double[] ypos = new double[1];
    GLFW.glfwGetCursorPos(windowHandle, xpos, ypos);

    if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
    float scaledTextBoxX = scaleX(TEXT_BOX_X, scaleFactors[0]);
    // Scaled like the renderer, so hit areas follow the drawn box at any window size.
    float scaledTextBoxY = scaleY(TEXT_BOX_Y, scaleFactors[1]);
    float scaledTextBoxWidth = scaleX(TEXT_BOX_WIDTH, scaleFactors[0]);
    float scaledTextBoxHeight = scaleY(TEXT_BOX_HEIGHT, scaleFactors[1]);
    
    // Tab bar clicks never reach the text box or bubble checks. While a menu is open, they go to
    // the menu instead of the tabs.
    if (ypos[0] <= scaleY(TAB_HEIGHT, scaleFactors[1])) {
        ContextMenu openMenu = activeContextMenus.get(windowHandle);
        if (openMenu != null && openMenu.isVisible) {
            handleContextMenu(windowHandle, xpos[0], ypos[0]);
        } else {
            handleTabClick(windowHandle, xpos[0], ypos[0], scaleFactors, button);
        }
        return;
    }

    // Calculate click position relative to text
    if (xpos[0] >= scaledTextBoxX && xpos[0] <= scaledTextBoxX + scaledTextBoxWidth &&
        ypos[0] >= scaledTextBoxY && ypos[0] <= scaledTextBoxY + scaledTextBoxHeight) {
        StringBuilder text = windowInputText.get(windowHandle);
        if (text != null) {
            // Find closest cursor position based on click x
            float relativeX = (float)(xpos[0] - scaledTextBoxX);
            // Places the caret by character count at 18 px per character times the text scale. At
            // scale 1, a click 100 px into the box gives 100 / 18 = 5.5, truncated to 5, so the
            // caret goes after the fifth character, clamped to the text length.
            int approxPos = (int)(relativeX / (9f * Math.min(scaleFactors[0], scaleFactors[1]) * 2f));
            cursorPositions.put(windowHandle, Math.min(Math.max(0, approxPos), text.length()));
        }
    }

    // Runs for every left press outside the tab bar. If a menu is open, a hit on a row runs it,
    // and either way the menu is hidden, so any click dismisses it.
    handleContextMenu(windowHandle, xpos[0], ypos[0]);
    
    // Hit detection for the enter button
    float scaledEnterButtonX = scaleX(ENTER_BUTTON_X, scaleFactors[0]);
    float scaledEnterButtonWidth = scaleX(ENTER_BUTTON_WIDTH, scaleFactors[0]);
    
    // The Enter button shares the text box's vertical band and spans x 620 to 790 at scale 1.
    if (xpos[0] >= scaledEnterButtonX && 
       xpos[0] <= scaledEnterButtonX + scaledEnterButtonWidth &&
       ypos[0] >= scaledTextBoxY && 
       ypos[0] <= scaledTextBoxY + scaledTextBoxHeight) {
        handleEnterPressed(windowHandle);
    } else {
        List<TabInfo> clickTabs = windowTabs.get(windowHandle);
        int currentTab = activeTabIndices.getOrDefault(windowHandle, 0);
        if (clickTabs == null || currentTab >= clickTabs.size()) return;

        TabInfo activeTab = clickTabs.get(currentTab);
        // The first bubble hit in list order is grabbed, and later overlapping bubbles are not
        // considered.
        for (TextBubble bubble : activeTab.bubbles) {
            if (isClickInBubble(windowHandle, bubble, xpos[0], ypos[0], scaleFactors)) {
                draggedBubble.put(windowHandle, bubble);
                dragOffsetX.put(windowHandle, xpos[0] - scaleX(bubble.x, scaleFactors[0]));
                dragOffsetY.put(windowHandle, ypos[0] - scaleY(bubble.y, scaleFactors[1]));
                break;
            }
        }
    }
    } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
        // A right press in the tab bar opens the tab's menu. Otherwise the first bubble hit in the
        // active tab gets the bubble menu, and a miss does nothing.
        if (ypos[0] <= scaleY(TAB_HEIGHT, scaleFactors[1])) {
            handleTabClick(windowHandle, xpos[0], ypos[0], scaleFactors, button);
            return;
        }

        List<TabInfo> clickTabs = windowTabs.get(windowHandle);
        int currentTab = activeTabIndices.getOrDefault(windowHandle, 0);
        if (clickTabs != null && currentTab < clickTabs.size()) {
            TabInfo activeTab = clickTabs.get(currentTab);
            for (TextBubble bubble : activeTab.bubbles) {
                if (isClickInBubble(windowHandle, bubble, xpos[0], ypos[0], scaleFactors)) {
                    showContextMenu(windowHandle, xpos[0], ypos[0], bubble);
                    return;
                }
            }
        }
    }
} else if (action == GLFW.GLFW_RELEASE) {
        // A release of any button also ends a drag. For the left button this repeats the clearing
        // done above.
        draggedBubble.remove(windowHandle);
        dragOffsetX.remove(windowHandle);
        dragOffsetY.remove(windowHandle);
    }
});
// Wheel up gives a positive yoffset and lowers the offset. From 50, one notch up gives 50 - 30 =
// 20. The offset is then clamped between 0 and the active tab's getMaxScroll, or to 0 if that is
// negative.
GLFW.glfwSetScrollCallback(window, (windowHandle, xoffset, yoffset) -> {
    List<TabInfo> scrollTabs = windowTabs.get(windowHandle);
    int currentTab = activeTabIndices.getOrDefault(windowHandle, 0);
    if (scrollTabs == null || currentTab >= scrollTabs.size()) return;

    TabInfo activeTab = scrollTabs.get(currentTab);
    float currentOffset = scrollOffsets.getOrDefault(windowHandle, 0f);
    float newOffset = currentOffset - (float)yoffset * SCROLL_SPEED;

    float maxScroll = getMaxScroll(activeTab.bubbles);
    
    newOffset = Math.max(0, Math.min(newOffset, Math.max(0, maxScroll)));
    scrollOffsets.put(windowHandle, newOffset);
});
	
	// On each cursor move this updates the dragged bubble, then steps the hover amount of every
	// bubble in the active tab and of the text box. Hover therefore animates per mouse event, not
	// per frame, and stays put while the cursor is still.
	GLFW.glfwSetCursorPosCallback(window, (windowHandle, xpos, ypos) -> {
	    int[] width = new int[1];
    int[] height = new int[1];
    GLFW.glfwGetWindowSize(windowHandle, width, height);
    float[] scaleFactors = getScaleFactors(width[0], height[0]);

    TextBubble dragged = draggedBubble.get(windowHandle);
    if (dragged != null) {
        Double offsetX = dragOffsetX.get(windowHandle);
        Double offsetY = dragOffsetY.get(windowHandle);
        
        if (offsetX != null && offsetY != null) {
            // The offsets are window pixels; the position goes back to reference coordinates
            dragged.x = (float)(xpos - offsetX) / scaleFactors[0];
            dragged.y = (float)(ypos - offsetY) / scaleFactors[1];
        }
    }
    
    List<TextBubble> bubbles = activeTabBubbles(windowHandle);
    if (bubbles != null) {
        Map<TextBubble, Float> windowHoverStates = bubbleHoverStates.computeIfAbsent(windowHandle, k -> new ConcurrentHashMap<>());
        
        for (TextBubble bubble : bubbles) {
            boolean isHovered = isClickInBubble(windowHandle, bubble, xpos, ypos, scaleFactors);
            float currentState = windowHoverStates.getOrDefault(bubble, 0f);
            windowHoverStates.put(bubble, updateHoverState(currentState, isHovered));
        }
    }
    
    // Text box hover detection using scaled coordinates
    float scaledTextBoxX = scaleX(TEXT_BOX_X, scaleFactors[0]);
    float scaledTextBoxY = scaleY(TEXT_BOX_Y, scaleFactors[1]);
    float scaledTextBoxWidth = scaleX(TEXT_BOX_WIDTH, scaleFactors[0]);
    float scaledTextBoxHeight = scaleY(TEXT_BOX_HEIGHT, scaleFactors[1]);
    
    boolean textBoxHovered = xpos >= scaledTextBoxX && xpos <= scaledTextBoxX + scaledTextBoxWidth &&
                            ypos >= scaledTextBoxY && ypos <= scaledTextBoxY + scaledTextBoxHeight;
    float currentTextBoxHover = textBoxHoverState.getOrDefault(windowHandle, 0f);
    textBoxHoverState.put(windowHandle, updateHoverState(currentTextBoxHover, textBoxHovered));
});
	
	
	// The stack buffers are freed when the block ends. Centring uses the primary monitor's video
	// mode and is skipped if there is none.
	try (MemoryStack stack = MemoryStack.stackPush()) {
        IntBuffer pWidth = stack.mallocInt(1);
        IntBuffer pHeight = stack.mallocInt(1);
        
        GLFW.glfwGetWindowSize(window, pWidth, pHeight);
        
        GLFWVidMode vidmode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        if (vidmode != null) {
        GLFW.glfwSetWindowPos(
            window,
            (vidmode.width() - pWidth.get(0)) / 2,
            (vidmode.height() - pHeight.get(0)) / 2
        );
        }
    }
    
    GLFW.glfwShowWindow(window);
    
    // Shared by all windows. It finds this window by handle through activeWindows, which is filled
    // a few steps below.
    GLFW.glfwSetWindowCloseCallback(window, WindowCallbacks.closeCallback);
    
    cursorPositions.put(window, 0);
    
    // Forwards resizes only to the positioning system. Layout scaling needs no callback because
    // the render loop reads the size every frame.
    GLFW.glfwSetWindowSizeCallback(window, (windowHandle, newWidth, newHeight) -> {
        UIPositioningSystem posSystem = windowPositioningSystems.get(windowHandle);
        if (posSystem != null) {
            posSystem.updateWindowSize(newWidth, newHeight);
        }
    });
	
    // The name and handle are recorded before the render thread starts, so commands and the close
    // callback can find the window from its first frame.
    windowList.add(windowName);
    activeWindows.put(windowName, window);
    windowPositioningSystems.put(window, new UIPositioningSystem(800, 600));
    
    // The render thread makes the window's context current on itself and keeps it until the loop
    // ends. GL.createCapabilities loads the OpenGL functions for that context on this thread.
    Thread renderThread = new Thread(() -> {
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        GL11.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        
        // Alpha blending makes the translucent fills and tab colours mix with what is behind them.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        
        while (!GLFW.glfwWindowShouldClose(window)) {
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            
            int[] width = new int[1];
            int[] height = new int[1];
            GLFW.glfwGetWindowSize(window, width, height);
            float[] scaleFactors = getScaleFactors(width[0], height[0]);

            // An orthographic projection with its origin at the top left and y growing downward,
            // in window pixels. All drawing below is in window pixels, so reference coordinates
            // are scaled first.
            GL11.glViewport(0, 0, width[0], height[0]);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            GL11.glOrtho(0, width[0], height[0], 0, -1, 1);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();

            List<TabInfo> currentTabs = windowTabs.get(window);
            int currentTab = activeTabIndices.getOrDefault(window, 0);

            if (currentTabs != null && !currentTabs.isEmpty()) {
                float x = TEXT_AREA_PADDING;
                float tabHeight = scaleY(TAB_HEIGHT, scaleFactors[1]);

                // Draw plus button
                GL11.glColor4f(0.7f, 0.7f, 0.9f, 0.9f);
                // At a window height of 600 the tab bar is 30 px, so the plus box is 20 px, the
                // size handleTabClick tests.
                float plusSize = tabHeight - 10;
                float plusY = 5f;
                drawRect(x, plusY, plusSize, plusSize);
                
                GL11.glColor3f(0.0f, 0.0f, 0.0f);
                float plusCenter = plusSize / 2;
                float lineLength = plusSize * 0.6f;
                float lineWidth = 2f;
                
                // Two bars, each 60 percent of the box and 2 px thick, centred in the box, form
                // the plus. With a 20 px box each bar is 12 px long and starts 4 px in.
                drawRect(x + (plusSize - lineLength) / 2,
                        plusY + plusCenter - lineWidth / 2,
                        lineLength,
                        lineWidth);
                drawRect(x + plusCenter - lineWidth / 2,
                        plusY + (plusSize - lineLength) / 2,
                        lineWidth,
                        lineLength);

                x += plusSize + TAB_PADDING;

                // Draw tabs
                for (int i = 0; i < currentTabs.size(); i++) {
                    TabInfo tab = currentTabs.get(i);
                    boolean isActive = (i == currentTab);
                    float tabWidth = getTextWidth(tab.name, TAB_TEXT_SCALE) + scaleX(40, scaleFactors[0]);

                    // Draw tab background with color
                    if (isActive) {
                        GL11.glColor4f(tab.color.r, tab.color.g, tab.color.b, tab.color.a);
                    } else {
                        GL11.glColor4f(tab.color.r * 0.8f, tab.color.g * 0.8f, tab.color.b * 0.8f, tab.color.a * 0.8f);
                    }
                    drawRect(x, 0, tabWidth, tabHeight);

                    // Draw tab text
                    GL11.glColor3f(0, 0, 0);
                    drawText(x + scaleX(10, scaleFactors[0]), scaleY(8, scaleFactors[1]), tab.name, Math.min(scaleFactors[0], scaleFactors[1]));

                    // Draw close button
                    float closeBoxSize = 16f;
                    float closeBoxX = x + tabWidth - closeBoxSize - 5;
                    float closeBoxY = 7f;
                    
                    GL11.glColor4f(0.9f, 0.7f, 0.7f, 0.8f);
                    drawRect(closeBoxX, closeBoxY, closeBoxSize, closeBoxSize);
                    
                    GL11.glColor3f(0.0f, 0.0f, 0.0f);
                    float closeLineLength = closeBoxSize * 0.7f;
                    float closeLineWidth = 2f;
                    
                    // The same centred bar is drawn after rotating 45° and again after a further
                    // 90° about the box centre, which gives the two diagonals of an X. The push
                    // and pop keep the rotation from affecting later drawing.
                    GL11.glPushMatrix();
                    GL11.glTranslatef(closeBoxX + closeBoxSize/2, closeBoxY + closeBoxSize/2, 0);
                    GL11.glRotatef(45, 0, 0, 1);
                    drawRect(-closeLineLength/2, -closeLineWidth/2, closeLineLength, closeLineWidth);
                    GL11.glRotatef(90, 0, 0, 1);
                    drawRect(-closeLineLength/2, -closeLineWidth/2, closeLineLength, closeLineWidth);
                    GL11.glPopMatrix();

                    x += tabWidth + 5;
                }
            }

            // Draw text box
            TextBubble editing = editingBubble.get(window);
            // A warm tint marks edit mode, matching the Update label on the button.
            if (editing != null) {
                GL11.glColor4f(1.0f, 0.95f, 0.8f, 0.8f);
            } else {
                GL11.glColor4f(1.0f, 1.0f, 1.0f, 0.8f);
            }
            
            float scaledTextBoxX = scaleX(TEXT_BOX_X, scaleFactors[0]);
            float scaledTextBoxY = scaleY(TEXT_BOX_Y, scaleFactors[1]);
            float scaledTextBoxWidth = scaleX(TEXT_BOX_WIDTH, scaleFactors[0]);
            float scaledTextBoxHeight = scaleY(TEXT_BOX_HEIGHT, scaleFactors[1]);
            
            drawRect(scaledTextBoxX, scaledTextBoxY, scaledTextBoxWidth, scaledTextBoxHeight);
            
            // Draw enter button
            GL11.glColor4f(0.7f, 0.7f, 0.9f, 0.8f);
            float scaledEnterButtonX = scaleX(ENTER_BUTTON_X, scaleFactors[0]);
float scaledEnterButtonWidth = scaleX(ENTER_BUTTON_WIDTH, scaleFactors[0]);
drawRect(scaledEnterButtonX, scaledTextBoxY, scaledEnterButtonWidth, scaledTextBoxHeight);
            
            // Draw input text and cursor
            if (currentTabs != null && currentTab < currentTabs.size()) {
                TabInfo activeTab = currentTabs.get(currentTab);
                GL11.glColor3f(0, 0, 0);
                
                StringBuilder text = windowInputText.get(window);
                if (text != null) {
                    // The smaller scale factor keeps the text's aspect ratio when the window is
                    // stretched in one direction.
                    float textScale = Math.min(scaleFactors[0], scaleFactors[1]);
                    float textY = scaledTextBoxY + scaleY(5, scaleFactors[1]);

                    // Always draw the full text
                    drawText(scaledTextBoxX + scaleX(5, scaleFactors[0]), textY, text.toString(), textScale);

                    // Handle cursor
                    int cursorPos = cursorPositions.getOrDefault(window, text.length());
                    // Blinks the caret every 500 ms. It is drawn while the millisecond clock
                    // divided by 500 is even.
                    if ((System.currentTimeMillis() / 500) % 2 == 0) {
                        float cursorX;
                        if (text.isEmpty() || cursorPos == 0) {
                            cursorX = scaledTextBoxX + scaleX(5, scaleFactors[0]);
                        } else {
                            // The caret's x is the width of the text before it. With 3 characters
                            // at scale 1 that is 5 + 54 = 59 px from the box's left edge.
                            cursorX = scaledTextBoxX + scaleX(5, scaleFactors[0]) + getTextWidth(text.substring(0, cursorPos), textScale);
                        }
                        GL11.glColor3f(0, 0, 0);
                        drawRect(cursorX, textY, 2, scaleY(20, scaleFactors[1]));
                    }
                }
            }
            
            drawText(scaledEnterButtonX + scaleX(5, scaleFactors[0]), 
         scaledTextBoxY + scaleY(5, scaleFactors[1]),
         editing != null ? "Update" : "Enter", 
         Math.min(scaleFactors[0], scaleFactors[1]));


            // Draw bubbles with scroll
            if (currentTabs != null && currentTab < currentTabs.size()) {
                List<TextBubble> bubbles = currentTabs.get(currentTab).bubbles;
                if (bubbles != null) {
                    // One offset serves the whole window, so switching tabs keeps the current
                    // scroll position.
                    float scrollOffset = scrollOffsets.getOrDefault(window, 0.0f);
                    
                    // drawBubble applies the scroll offset itself.
                    GL11.glPushMatrix();
                    
                    for (TextBubble bubble : bubbles) {
                        float bubbleY = bubble.y;

                        // Culling uses reference numbers. At any window size, bubbles draw only
                        // while y - offset is in 0 to 600 - 60 - 20 = 520.
                        if (bubbleY - scrollOffset >= 0 && 
                            bubbleY - scrollOffset < REFERENCE_HEIGHT - TEXT_BOX_HEIGHT - TEXT_AREA_PADDING * 2) {
                            GL11.glColor4f(bubble.bubbleColor.r, bubble.bubbleColor.g,
                                        bubble.bubbleColor.b, bubble.bubbleColor.a);
                            drawBubble(bubble, scaleFactors);
                        }
                    }
                    
                    GL11.glPopMatrix();
                }
            }
            
            if (isSearching.getOrDefault(window, false)) {
                drawSearchOverlay(window);
            }

            // The menu is drawn after everything else so it sits on top, one 25 px row per item
            // with the label 5 px in.
            ContextMenu menu = activeContextMenus.get(window);
        if (menu != null && menu.isVisible) {
    float itemY = menu.y;
    GL11.glColor4f(0.9f, 0.9f, 0.9f, 0.95f);
    drawRect(menu.x, menu.y, MENU_WIDTH, MENU_ITEM_HEIGHT * menu.items.size());

    for (MenuItem item : menu.items) {
        GL11.glColor3f(0, 0, 0);
        drawText(menu.x + 5, itemY + 5, item.label, 1.0f);
        itemY += MENU_ITEM_HEIGHT;
    		}
		}
            
            // Runs after drawing, so the eased positions show on the next frame.
            updateBubblePositions(window);
            
            // Events are polled on the main thread, which runs the input callbacks of every window
            // one at a time, even while this thread draws a frame.
            GLFW.glfwSwapBuffers(window);
            pollEventsOnMainThread();
        }
        
        // These entries are dropped on the render thread once the close flag is seen. The context
        // is released before destruction is handed off, because GLFW requires a window's context
        // to be current on no other thread when the window is destroyed.
        windowBubbles.remove(window);
        windowInputText.remove(window);
        scrollOffsets.remove(window);
        isSearching.remove(window);
        searchStates.remove(window);
        activeContextMenus.remove(window);
        editingBubble.remove(window);
        GLFW.glfwMakeContextCurrent(0);
        GL.setCapabilities(null);
        // The name stays in windowList until this task runs, so until then
        // generateUniqueWindowName will not hand it out again.
        class_310.method_1551().execute(() -> {
            // The shared close callback is unset first, so freeing the window's callbacks keeps it.
            GLFW.glfwSetWindowCloseCallback(window, null);
            Callbacks.glfwFreeCallbacks(window);
            GLFW.glfwDestroyWindow(window);
            windowList.remove(windowName);
            activeWindows.remove(windowName);
            windowThreads.remove(windowName);
            LOGGER.debug("Window closed completely: {}", windowName);
        });
    }, "Window-" + windowName);
    
    // Recorded before start, so the entry exists before the thread's own hand-off can remove it.
    windowThreads.put(windowName, renderThread);
	
    renderThread.start();
}

/**
 * A dialog's thread releases its context; the window's callbacks are freed and it is destroyed on
 * the main thread.
 */
private static void releaseAndDestroy(long window) {
    // Releases the context on the dialog's own thread, since that thread is the one holding it.
    GLFW.glfwMakeContextCurrent(0);
    GL.setCapabilities(null);
    class_310.method_1551().execute(() -> {
        Callbacks.glfwFreeCallbacks(window);
        GLFW.glfwDestroyWindow(window);
    });
}

/**
 * GLFW takes events on the main thread only, so the render and dialog threads queue the poll there.
 */
private static void pollEventsOnMainThread() {
    // The flag is cleared before polling, not after, so a request made while the poll runs queues
    // the next poll instead of being dropped. Callers do not wait: each loop goes straight on to
    // its next frame.
    if (pollQueued.compareAndSet(false, true)) {
        class_310.method_1551().execute(() -> {
            pollQueued.set(false);
            GLFW.glfwPollEvents();
        });
    }
}
	
	/**
	 * Same name rule and ten-tab cap as the plus button, but the active tab does not change.
	 */
	private static void addNewTab(long window) {
    List<TabInfo> tabs = windowTabs.get(window);
    if (tabs != null && tabs.size() < 10) { // Limit to 10 tabs
        String tabName = "Tab " + (tabs.size() + 1);
        tabs.add(new TabInfo(tabName));
    }
}

	/**
	 * Builds the tab menu with Rename, Color, Close (left out for Main) and Clear Messages, then
	 * pulls it inside the window. Example: in an 800 by 600 window, a click at (750, 590) with
	 * four rows moves the menu to x 680 and y 500.
	 */
	private static void showTabContextMenu(long window, double x, double y, TabInfo tab, int tabIndex) {
    List<MenuItem> items = new ArrayList<>();
    
    items.add(new MenuItem("Rename", () -> {
        // The dialog's window is created here, inside the menu action, and only its render loop
        // moves to a new thread. The tab index is captured now, so the rename applies to whatever
        // tab holds that index when Enter is pressed.
        TabRenameWindow renameWindow = new TabRenameWindow(window, tabIndex, tab.name);
        activeContextMenus.remove(window);
        new Thread(renameWindow::run, "Rename Tab").start();
    }));
    
    items.add(new MenuItem("Color", () -> {
        List<MenuItem> colorItems = Arrays.asList(
            new MenuItem("White", () -> {
                tab.color = new TextBubble.Color(1f, 1f, 1f, 0.9f);
                activeContextMenus.remove(window);
            }),
            new MenuItem("Light Blue", () -> {
                tab.color = new TextBubble.Color(0.8f, 0.8f, 1f, 0.9f);
                activeContextMenus.remove(window);
            }),
            new MenuItem("Gray", () -> {
                tab.color = new TextBubble.Color(0.6f, 0.6f, 0.7f, 0.8f);
                activeContextMenus.remove(window);
            }),
            new MenuItem("Red", () -> {
                tab.color = new TextBubble.Color(1f, 0f, 0f, 0.9f);
                activeContextMenus.remove(window);
            }),
            new MenuItem("Green", () -> {
                tab.color = new TextBubble.Color(0f, 1f, 0f, 0.9f);
                activeContextMenus.remove(window);
            }),
            new MenuItem("Blue", () -> {
                tab.color = new TextBubble.Color(0f, 0f, 1f, 0.9f);
                activeContextMenus.remove(window);
            })
        );
        
        // The colour submenu opens 120 px to the right of the click and is not pulled inside the
        // window.
        ContextMenu colorMenu = new ContextMenu(window, (float)x + MENU_WIDTH, (float)y, null);
        colorMenu.items = colorItems;
        activeContextMenus.put(window, colorMenu);
    }));
    
    // Close looks the menu's tab up when chosen, so it closes that tab, or nothing if it is gone.
    if (tabIndex > 0) {
        items.add(new MenuItem("Close", () -> {
            List<TabInfo> tabs = windowTabs.get(window);
            int closeIndex = tabs == null ? -1 : tabs.indexOf(tab);
            if (closeIndex > 0) {
                tabs.remove(closeIndex);
                int currentTab = activeTabIndices.getOrDefault(window, 0);
                if (currentTab >= closeIndex) {
                    activeTabIndices.put(window, Math.max(0, currentTab - 1));
                }
            }
            activeContextMenus.remove(window);
        }));
    }
    
    // Empties that tab's bubble list. The window's scroll offset is left as it was.
    items.add(new MenuItem("Clear Messages", () -> {
        tab.bubbles.clear();
        activeContextMenus.remove(window);
    }));
    
    ContextMenu menu = new ContextMenu(window, (float)x, (float)y, null);
    menu.items = items;
    
    int[] width = new int[1];
    int[] height = new int[1];
    GLFW.glfwGetWindowSize(window, width, height);
    
    if (menu.x + MENU_WIDTH > width[0]) {
        menu.x = width[0] - MENU_WIDTH;
    }
    if (menu.y + (MENU_ITEM_HEIGHT * menu.items.size()) > height[0]) {
        menu.y = height[0] - (MENU_ITEM_HEIGHT * menu.items.size());
    }
    
    activeContextMenus.put(window, menu);
}
	
	

/**
 * Wraps around in both directions. With three tabs and index 0, backward gives (0 - 1 + 3) % 3 =
 * 2, and forward from 2 gives 0. The get unboxes the entry set when the window opened.
 */
private static void switchTab(long window, boolean forward) {
    List<TabInfo> tabs = windowTabs.get(window);
    int currentTab = activeTabIndices.get(window);
    if (tabs != null && tabs.size() > 1) { // Only switch if there's more than one tab
        int newTab = forward ? 
            (currentTab + 1) % tabs.size() :
            (currentTab - 1 + tabs.size()) % tabs.size();
        activeTabIndices.put(window, newTab);
    }
}


/**
 * Refuses to close Main or the last tab. Closing active tab 2 of three leaves index 1 active.
 */
private static void closeCurrentTab(long window) {
    List<TabInfo> tabs = windowTabs.get(window);
    int currentTab = activeTabIndices.get(window);
    if (tabs != null && tabs.size() > 1 && currentTab > 0) { // Don't close main tab (index 0)
        tabs.remove(currentTab);
        activeTabIndices.put(window, Math.max(0, currentTab - 1));
    }
}


/**
 * A tab colour menu with three fixed colours followed by the saved colours in the map's iteration
 * order. A saved hex is parsed only when its row is chosen. The menu is pulled inside the window
 * like the tab menu.
 */
private static void showTabColorMenu(long window, float x, float y, TabInfo tab, int tabIndex) {
    List<MenuItem> colorItems = new ArrayList<>();
    
    // Default colors
    colorItems.add(new MenuItem("White", () -> {
        tab.color = new TextBubble.Color(1f, 1f, 1f, 0.9f);
        activeContextMenus.remove(window);
    }));
    
    colorItems.add(new MenuItem("Light Blue", () -> {
        tab.color = new TextBubble.Color(0.8f, 0.8f, 1f, 0.9f);
        activeContextMenus.remove(window);
    }));
    
    colorItems.add(new MenuItem("Default Gray", () -> {
        tab.color = new TextBubble.Color(0.6f, 0.6f, 0.7f, 0.8f);
        activeContextMenus.remove(window);
    }));
    
    // Add saved colors from ColorConfig
    for (Map.Entry<String, String> entry : colorConfig.savedColors.entrySet()) {
        String colorName = entry.getKey();
        String hexColor = entry.getValue();
        
        colorItems.add(new MenuItem(colorName, () -> {
            tab.color = ColorUtils.hexToColor(hexColor);
            activeContextMenus.remove(window);
        }));
    }
    
    ContextMenu colorMenu = new ContextMenu(window, x, y, null);
    colorMenu.items = colorItems;
    
    // Position the menu properly
    int[] width = new int[1];
    int[] height = new int[1];
    GLFW.glfwGetWindowSize(window, width, height);
    
    if (colorMenu.x + MENU_WIDTH > width[0]) {
        colorMenu.x = width[0] - MENU_WIDTH;
    }
    if (colorMenu.y + (MENU_ITEM_HEIGHT * colorMenu.items.size()) > height[0]) {
        colorMenu.y = height[0] - (MENU_ITEM_HEIGHT * colorMenu.items.size());
    }
    
    activeContextMenus.put(window, colorMenu);
}

/**
 * Opens the colour dialog for a tab. This override never sets inputtingName, so the dialog stays
 * in the hex stage, and a valid hex on Enter recolours the tab and closes. Invalid input leaves it
 * open.
 */
private static void handleTabCustomColor(long window, TabInfo tab) {
    ColorInputWindow inputWindow = new ColorInputWindow(null) {
        @Override
        protected void handleEnterPressed() {
            if (!inputtingName) {
                String hexColor = hexInput.toString();
                if (ColorUtils.isValidHexColor(hexColor)) {
                    tab.color = ColorUtils.hexToColor(hexColor);
                    GLFW.glfwSetWindowShouldClose(this.window, true);
                }
            }
        }
    };
    new Thread(inputWindow::run, "Custom Color").start();
}
	
/**
 * Example: last bubble at y = 500, scale 1. Content is 500 + 20 + 20 = 540 and the visible height
 * is 520 reference px at any window size, so the result is 20.
 */
private static float getMaxScroll(List<TextBubble> bubbles) {
    if (bubbles == null || bubbles.isEmpty()) return 0;
    
    // Uses the last bubble as the lowest one. updateBubblePositions stacks bubbles that are not
    // being dragged in list order, so the last is the lowest once they settle.
    TextBubble lastBubble = bubbles.getLast();
    float contentHeight = lastBubble.y + getTextHeight(lastBubble.textScale) + TEXT_AREA_PADDING * 2;
    
    // Calculate visible area (subtract text box height and padding), in reference px like the bubbles
    float visibleAreaHeight = REFERENCE_HEIGHT - CONTENT_BOTTOM_MARGIN;
    
    // Return the maximum scroll offset needed
    return Math.max(0, contentHeight - visibleAreaHeight);
}
/**
 * Drops per-window state and resources, then sets the close flag. The render thread notices the
 * flag before its next frame, tears down and destroys the window. An unknown name does nothing.
 */
private static void closeSystemWindow(String windowName) {
Long windowHandle = activeWindows.get(windowName);
if (windowHandle != null) {
try {
cleanupWindowState(windowHandle);
ResourceManager.cleanupWindow(windowHandle);
        
GLFW.glfwSetWindowShouldClose(windowHandle, true);
            
LOGGER.info("Window cleanup completed: {}", windowName);
} catch (Exception e) {
ErrorHandler.handleError("Error during window cleanup", e);
} finally {
// The name is removed even when cleanup throws. The render thread's later removal then finds
// nothing, which is a no-op.
activeWindows.remove(windowName);
}
}
}
	

@Environment(EnvType.CLIENT)
private static class TabRenameWindow {
private final long window;
private final StringBuilder nameInput;
private final int tabIndex;
private final long parentWindow;
	
TabRenameWindow(long parentWindow, int tabIndex, String currentName) {
    this.parentWindow = parentWindow;
    this.tabIndex = tabIndex;
    this.nameInput = new StringBuilder(currentName);
    
    GLFW.glfwDefaultWindowHints();
    GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
    GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
    
    window = GLFW.glfwCreateWindow(300, 100, "Rename Tab", 0, 0);
    if (window == 0) {
        throw new RuntimeException("Failed to create rename window");
    }
    
    try (MemoryStack stack = MemoryStack.stackPush()) {
        IntBuffer pWidth = stack.mallocInt(1);
        IntBuffer pHeight = stack.mallocInt(1);
        
        GLFW.glfwGetWindowSize(window, pWidth, pHeight);
        
        GLFWVidMode vidmode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        if (vidmode != null) {
            GLFW.glfwSetWindowPos(
                window,
                (vidmode.width() - pWidth.get(0)) / 2,
                (vidmode.height() - pHeight.get(0)) / 2
            );
        }
    }

    GLFW.glfwSetCharCallback(window, (windowHandle, codepoint) -> {
        // Typing past 20 characters is ignored. The starting name is not cut, so a longer current
        // name must be shortened before new characters fit.
        if (nameInput.length() < 20) {
            nameInput.append((char) codepoint);
        }
    });

    GLFW.glfwSetKeyCallback(window, (windowHandle, key, scancode, action, mods) -> {
        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (!nameInput.isEmpty()) {
                    nameInput.setLength(nameInput.length() - 1);
                }
            } else if (key == GLFW.GLFW_KEY_ENTER) {
                applyRename();
                GLFW.glfwSetWindowShouldClose(window, true);
            } else if (key == GLFW.GLFW_KEY_ESCAPE) {
                GLFW.glfwSetWindowShouldClose(window, true);
            }
        }
    });

    GLFW.glfwShowWindow(window);
}

/**
 * An empty trimmed name changes nothing. A tab index that is no longer valid, because tabs were
 * closed, is skipped.
 */
private void applyRename() {
    String newName = nameInput.toString().trim();
    if (!newName.isEmpty()) {
        List<WindowsClient.TabInfo> tabs = windowTabs.get(parentWindow);
        if (tabs != null && tabIndex < tabs.size()) {
            tabs.get(tabIndex).name = newName;
        }
    }
}

/**
 * This loop runs on its own thread until the rename window closes, so the menu action returns at
 * once and the parent window goes on drawing.
 */
void run() {
    // The dialog's context is made current on this dialog thread, and GL functions are loaded for
    // it here.
    GLFW.glfwMakeContextCurrent(window);
    GL.createCapabilities();
    
    while (!GLFW.glfwWindowShouldClose(window)) {
        GL11.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        // A fixed projection matching the dialog's non-resizable 300 by 100 size.
        GL11.glOrtho(0, 300, 100, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        
        GL11.glColor3f(1, 1, 1);
        WindowsClient.drawText(10, 20, "Enter new tab name:", 1.0f);
        WindowsClient.drawText(10, 50, nameInput.toString(), 1.0f);
        
        GLFW.glfwSwapBuffers(window);
        pollEventsOnMainThread();
    }
    
    releaseAndDestroy(window);
}
}

/**
 * Fills the given area with the dark grey used as the windows' clear colour, with texturing turned
 * off.
 */
private static void drawDefaultBackground(int width, int height) {
    GL11.glDisable(GL11.GL_TEXTURE_2D);
    GL11.glBegin(GL11.GL_QUADS);
    GL11.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
    GL11.glVertex2f(0, 0);
    GL11.glVertex2f(width, 0);
    GL11.glVertex2f(width, height);
    GL11.glVertex2f(0, height);
    GL11.glEnd();
}

/**
 * Traces a rounded rectangle as one convex polygon of four quarter arcs, 17 vertices each, going
 * clockwise on screen. The top-left arc runs from (x, y + r) to (x + r, y). The radius must stay
 * within half the width and height for the shape to remain convex, which GL_POLYGON needs.
 */
private static void drawRoundedRect(float x, float y, float width, float height, float radius) {
    int segments = 16;
    GL11.glBegin(GL11.GL_POLYGON);
    
    // Top-left corner
    for (int i = 0; i <= segments; i++) {
        float angle = (float)(Math.PI * 0.5 * i / segments);
        GL11.glVertex2f(x + radius - radius * (float)Math.cos(angle),
                       y + radius - radius * (float)Math.sin(angle));
    }
    
    // Top-right corner
    for (int i = 0; i <= segments; i++) {
        float angle = (float)(Math.PI * 0.5 * i / segments);
        GL11.glVertex2f(x + width - radius + radius * (float)Math.sin(angle),
                       y + radius - radius * (float)Math.cos(angle));
    }
    
    // Bottom-right corner
    for (int i = 0; i <= segments; i++) {
        float angle = (float)(Math.PI * 0.5 * i / segments);
        GL11.glVertex2f(x + width - radius + radius * (float)Math.cos(angle),
                       y + height - radius + radius * (float)Math.sin(angle));
    }
    
    // Bottom-left corner
    for (int i = 0; i <= segments; i++) {
        float angle = (float)(Math.PI * 0.5 * i / segments);
        GL11.glVertex2f(x + radius - radius * (float)Math.sin(angle),
                       y + height - radius + radius * (float)Math.cos(angle));
    }
    
    GL11.glEnd();
}

/**
 * Draws a filled quad in the current colour, transformed by the current matrix.
 */
private static void drawRect(float x, float y, float width, float height) {
GL11.glBegin(GL11.GL_QUADS);
GL11.glVertex2f(x, y);
GL11.glVertex2f(x + width, y);
GL11.glVertex2f(x + width, y + height);
GL11.glVertex2f(x, y + height);
GL11.glEnd();
}

/**
 * A fixed 18 px per character at scale 1, counted in chars rather than measured glyph by glyph.
 * "Main" is 72 px.
 */
private static float getTextWidth(String text, float scale) {
    if (text == null || text.isEmpty()) return 0;
    return text.length() * 9f * scale * 2f;
}

/**
 * 20 px at scale 1, matching the doubled scale drawText applies.
 */
private static float getTextHeight(float scale) {
    return 10f * scale * 2f;
}

/**
 * Draws text with stb_easy_font, doubled on top of the given scale, at (x, y). It then draws a
 * caret line when the text matches the current window's input and y lies within 10 px of the
 * scaled text box top.
 */
private static void drawText(float x, float y, String text, float scale) {
    if (text == null || text.isEmpty()) return;
    
    // NFC can merge a base letter and a combining mark into one char, so the string drawn can be
    // shorter than the one passed in.
    text = Normalizer.normalize(text, Normalizer.Form.NFC);
    
    GL11.glPushMatrix();
    GL11.glTranslatef(x, y, 0);
    GL11.glScalef(scale * 2f, scale * 2f, 1.0f);
    
    // The vertex buffer is sized at (length*4 + 1) * 300 bytes, allocated for this text and freed
    // after drawing, so long strings need no large stack.
    ByteBuffer vertexBuffer = MemoryUtil.memAlloc((text.length() * 4 + 1) * 300);
    try {
        int quads = STBEasyFont.stb_easy_font_print(0, 0, text, null, vertexBuffer);
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        // Reads the first two floats of each 16-byte vertex that stb_easy_font writes. Each quad
        // has four vertices, hence quads × 4.
        GL11.glVertexPointer(2, GL11.GL_FLOAT, 16, vertexBuffer);
        GL11.glDrawArrays(GL11.GL_QUADS, 0, quads * 4);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    } finally {
        MemoryUtil.memFree(vertexBuffer);
    }
    
    GL11.glPopMatrix();

    // Properly scaled cursor
    Long windowHandle = GLFW.glfwGetCurrentContext();
    StringBuilder inputText = windowInputText.get(windowHandle);
    float scaledTextBoxY = scaleY(TEXT_BOX_Y, scale);
    if (inputText != null && text.contentEquals(inputText) && 
        Math.abs(y - scaledTextBoxY) < 10) {
        int cursorPos = cursorPositions.getOrDefault(windowHandle, text.length());
        cursorPos = Math.min(cursorPos, text.length());
        
        float cursorX;
        if (text.isEmpty()) {
            cursorX = x;
        } else {
            cursorX = x + getTextWidth(text.substring(0, cursorPos), scale);
        }
        
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            GL11.glColor3f(0, 0, 0);
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex2f(cursorX, y);
            GL11.glVertex2f(cursorX, y + getTextHeight(scale));
            GL11.glEnd();
        }
    }
}

/**
 * Draws one bubble in the current window. Example at scale 1 with no scroll: "hello" at (50, 90)
 * is 5 × 18 + 20 = 110 px wide and 20 + 20 = 40 px high, drawn from (40, 80).
 */
private static void drawBubble(TextBubble bubble, float[] scale) {
    // The window comes from the current context, so this must run on the render thread of the
    // bubble's window.
    Long window = GLFW.glfwGetCurrentContext();
    float scrollOffset = scrollOffsets.getOrDefault(window, 0.0f);
    
    // Scale all coordinates and dimensions
    float scaledX = scaleX(bubble.x, scale[0]);
    // The scroll offset is subtracted before scaling, so offsets are in reference pixels.
    float scaledY = scaleY(bubble.y - scrollOffset, scale[1]);
    float padding = scaleX(10f, scale[0]);
    float textScale = Math.min(scale[0], scale[1]) * bubble.textScale;
    String textToRender = bubble.text;
    
    float width = getTextWidth(textToRender, textScale) + padding * 2;
    float height = getTextHeight(textScale) + padding * 2;
    
    // Smart culling based on visible area
    int[] windowHeight = new int[1];
    GLFW.glfwGetWindowSize(window, new int[1], windowHeight);
    float contentBottom = windowHeight[0] - scaleY(CONTENT_BOTTOM_MARGIN, scale[1]);
    
    // Skips bubbles wholly above the top, and bubbles where scaledY plus the padded height passes
    // contentBottom, which is the window height less 80 scaled px. At 800 by 600 the limit is 520,
    // so the "hello" bubble at y 90 reaches 130 and is drawn.
    if (scaledY + height < 0 || scaledY > contentBottom || scaledY + height > contentBottom) {
        return;
    }
    
    Map<TextBubble, Float> windowHoverStates = bubbleHoverStates.computeIfAbsent(window, k -> new ConcurrentHashMap<>());
    float hoverState = windowHoverStates.getOrDefault(bubble, 0f);
    
    float baseAlpha = bubble.bubbleColor.a;
    // Full hover adds 0.1 to each colour channel and 2 to the corner radius before it is scaled.
    GL11.glColor4f(
        bubble.bubbleColor.r + (hoverState * 0.1f),
        bubble.bubbleColor.g + (hoverState * 0.1f),
        bubble.bubbleColor.b + (hoverState * 0.1f),
        baseAlpha
    );
    
    switch (bubble.style) {
        case ROUNDED -> drawRoundedRect(scaledX - padding, scaledY - padding, 
                                      width, height, scaleX(bubble.cornerRadius + (hoverState * 2), scale[0]));
        case SPEECH -> drawSpeechBubble(scaledX - padding, scaledY - padding, 
                                      width, height, scaleX(bubble.cornerRadius + (hoverState * 2), scale[0]));
        case THOUGHT -> drawThoughtBubble(scaledX - padding, scaledY - padding, 
                                        width, height, scaleX(bubble.cornerRadius + (hoverState * 2), scale[0]));
        default -> drawRect(scaledX - padding, scaledY - padding, width, height);
    }
    
    GL11.glColor4f(bubble.textColor.r, bubble.textColor.g, bubble.textColor.b, bubble.textColor.a);
    GL11.glPushMatrix();
    if (bubble.isItalic) {
        // Italic slants the text about its bottom line: each pixel up moves a fifth of a pixel right.
        float baseline = scaledY + getTextHeight(textScale);
        GL11.glTranslatef(0, baseline, 0);
        // glMultMatrixf reads column-major. The second column (-0.2, 1, 0, 0), between the two
        // translations, gives x' = x - 0.2 (y - baseline), so a point 10 px above the baseline
        // moves 2 px right.
        GL11.glMultMatrixf(new float[]{1, 0, 0, 0, -0.2f, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        GL11.glTranslatef(0, -baseline, 0);
    }
    drawText(scaledX, scaledY, textToRender, textScale);
    if (bubble.isBold) {
        // Bold draws the text a second time, one pixel to the right.
        drawText(scaledX + 1, scaledY, textToRender, textScale);
    }
    GL11.glPopMatrix();
}

private static void drawSpeechBubble(float x, float y, float width, float height, float radius) {
// The tail starts on the bottom edge at 20 percent of the width and points down and to the left.
// With radius 5 the triangle legs are 7.5 px.
drawRoundedRect(x, y, width, height, radius);
// Draw speech bubble tail
float triangleSize = radius * 1.5f;
GL11.glBegin(GL11.GL_TRIANGLES);
GL11.glVertex2f(x + width * 0.2f, y + height);
GL11.glVertex2f(x + width * 0.2f - triangleSize, y + height + triangleSize);
GL11.glVertex2f(x + width * 0.2f + triangleSize, y + height);
GL11.glEnd();
}

private static void drawThoughtBubble(float x, float y, float width, float height, float radius) {
// Three shrinking circles hang below the bottom edge at 20 percent of the width. With radius 5,
// their centres are 5, 10 and 15 px below the edge and their radii are 2.5, 2 and 1.5.
drawRoundedRect(x, y, width, height, radius);
// Draw thought bubble small circles
float circleRadius = radius * 0.5f;
float circleX = x + width * 0.2f;
float circleY = y + height;

for (int i = 0; i < 3; i++) {
    drawCircle(circleX, circleY + (i + 1) * circleRadius * 2, 
              circleRadius * (1 - i * 0.2f));
}
}

/**
 * A 16-sided polygon approximating a circle.
 */
private static void drawCircle(float centerX, float centerY, float radius) {
int segments = 16;
GL11.glBegin(GL11.GL_POLYGON);
for (int i = 0; i < segments; i++) {
float angle = (float)(2 * Math.PI * i / segments);
float x = centerX + (float)Math.cos(angle) * radius;
float y = centerY + (float)Math.sin(angle) * radius;
GL11.glVertex2f(x, y);
}
GL11.glEnd();
}


/**
 * Opens the bubble menu at the click and moves it left or up until it fits. In a 600 px high
 * window, a click at y 550 with four 25 px rows moves the menu up to 500.
 */
private static void showContextMenu(long window, double x, double y, TextBubble bubble) {
    ContextMenu menu = new ContextMenu(window, (float)x, (float)y, bubble);
    
    int[] width = new int[1];
    int[] height = new int[1];
    GLFW.glfwGetWindowSize(window, width, height);
    
    if (menu.x + MENU_WIDTH > width[0]) {
        menu.x = width[0] - MENU_WIDTH;
    }
    if (menu.y + (MENU_ITEM_HEIGHT * menu.items.size()) > height[0]) {
        menu.y = height[0] - (MENU_ITEM_HEIGHT * menu.items.size());
    }
    
    activeContextMenus.put(window, menu);
}

private static void handleContextMenu(long window, double x, double y) {
ContextMenu menu = activeContextMenus.get(window);
if (menu != null && menu.isVisible) {
// Turns the click's y into a row index. With the menu at y 200, a click at 260 gives 60 / 25 =
// 2.4, which truncates to row 2.
int itemIndex = (int)((y - menu.y) / MENU_ITEM_HEIGHT);
if (x >= menu.x && x <= menu.x + MENU_WIDTH && itemIndex >= 0 && itemIndex < menu.items.size()) {
menu.items.get(itemIndex).action.run();
}
// The menu that was found is hidden whether or not a row was hit. An action that put up a new menu
// has replaced the map entry, so the new menu stays visible.
menu.isVisible = false;
}
}

/**
 * Removes the bubble from whichever tab is active when the action runs. A bubble not in that tab
 * is left alone.
 */
private static void deleteBubble(long window, TextBubble bubble) {
    List<TabInfo> tabs = windowTabs.get(window);
    int currentTab = activeTabIndices.getOrDefault(window, 0);
    if (tabs == null || currentTab >= tabs.size()) return;

    TabInfo activeTab = tabs.get(currentTab);
    if (activeTab.bubbles != null) {
        activeTab.bubbles.remove(bubble);
    }
}

private static void startEditing(long window, TextBubble bubble) {
editingBubble.put(window, bubble);
// Replaces the builder in the map. The callbacks look it up each time, so they edit the copy, and
// the bubble's text changes only on submit.
windowInputText.put(window, new StringBuilder(bubble.text));
cursorPositions.put(window, bubble.text.length());
activeContextMenus.remove(window);
}



/**
 * The active tab's bubbles, or null while the window has no tabs.
 */
private static List<TextBubble> activeTabBubbles(long window) {
    List<TabInfo> tabs = windowTabs.get(window);
    int currentTab = activeTabIndices.getOrDefault(window, 0);
    return tabs == null || currentTab >= tabs.size() ? null : tabs.get(currentTab).bubbles;
}

/**
 * Eases bubbles toward slots 40 px apart starting at y 50. From 50, 100 and 150 the targets are
 * 50, 90 and 130, and in one frame the second moves to 100 + (90 - 100) × 0.1 = 99. The dragged
 * bubble takes no slot, so the bubbles after it close the gap.
 */
private static void updateBubblePositions(long window) {
    List<TabInfo> tabs = windowTabs.get(window);
    int currentTab = activeTabIndices.getOrDefault(window, 0);
    if (tabs == null || currentTab >= tabs.size()) return;

    TabInfo activeTab = tabs.get(currentTab);
    List<TextBubble> bubbles = activeTab.bubbles;
    if (bubbles == null) return;

    float targetY = BUBBLE_START_Y;
    for (TextBubble bubble : bubbles) {
        if (draggedBubble.get(window) != bubble) {
            bubble.y += (targetY - bubble.y) * BUBBLE_MOVEMENT_SPEED;
            targetY += BUBBLE_VERTICAL_SPACING;
        }
    }
}
/**
 * Submits the window's input text. It either replaces the text of the bubble being edited or adds
 * a new bubble at x 50 and y = count × 50 + 50, which is 150 when two bubbles exist. It then
 * records the raw input in history and empties the text. Missing tabs or empty text return without
 * change.
 */
private static void handleEnterPressed(long windowHandle) {
    List<TabInfo> tabs = windowTabs.get(windowHandle);
    int currentTab = activeTabIndices.getOrDefault(windowHandle, 0);
    if (tabs == null || currentTab >= tabs.size()) return;

    TabInfo activeTab = tabs.get(currentTab);
    StringBuilder text = windowInputText.get(windowHandle);
    if (text == null || text.isEmpty()) return;

    String userInput = text.toString();
    String processedText = keywordProcessor.processKeywords(userInput);
    TextBubble editBubble = editingBubble.get(windowHandle);
    
    if (editBubble != null) {
        editBubble.text = processedText;
        editingBubble.remove(windowHandle);
    } else {
        activeTab.bubbles.add(new TextBubble(50, activeTab.bubbles.size() * 50 + 50, processedText, 1.0f));
    }

    List<String> history = messageHistory.get(windowHandle);
    if (history != null) {
        // Edits are recorded too, and browsing is reset so the next Up starts from the newest
        // entry.
        history.add(userInput);
        messageHistoryIndex.put(windowHandle, -1);
        currentInput.remove(windowHandle);
    }

    text.setLength(0);
}


/**
 * Mirrors drawBubble's geometry so the hit box matches the drawn box. A bubble cut by the bottom
 * margin cannot be hit.
 */
private static boolean isClickInBubble(long window, TextBubble bubble, double x, double y, float[] scale) {
    // The window comes from the callback, since callbacks run on the main thread, not the window's.
    float scrollOffset = scrollOffsets.getOrDefault(window, 0.0f);
    
    // Scale calculations
    float padding = scaleX(10f, scale[0]);
    float textScale = Math.min(scale[0], scale[1]) * bubble.textScale;
    float width = getTextWidth(bubble.text, textScale) + padding * 2;
    float height = getTextHeight(textScale) + padding * 2;
    
    // Scale bubble position
    float scaledX = scaleX(bubble.x, scale[0]);
    float scaledY = scaleY(bubble.y - scrollOffset, scale[1]);
    
    int[] windowHeight = new int[1];
    GLFW.glfwGetWindowSize(window, new int[1], windowHeight);
    float contentBottom = windowHeight[0] - scaleY(CONTENT_BOTTOM_MARGIN, scale[1]);
    
    // Check against content area
    if (scaledY + height > contentBottom) return false;
    
    return x >= scaledX - padding && x <= scaledX - padding + width &&
           y >= scaledY - padding && y <= scaledY - padding + height;
}

/**
 * Returns the lowest free Window-N. With Window-1 and Window-3 open it returns Window-2.
 */
private static String generateUniqueWindowName() {
int counter = 1;
String name;
do {
name = "Window-" + counter++;
} while (windowList.contains(name));
return name;
}

/**
 * The bubble colour menu opens 120 px right of the given point. It has two fixed fills, one row
 * per saved colour leading to a manage submenu a further 120 px right, and a row that opens the
 * custom colour dialog.
 */
private static void showColorMenu(long window, float x, float y, TextBubble bubble) {
    List<MenuItem> colorItems = new ArrayList<>();
    
    // Add default colors
    colorItems.add(new MenuItem("White", () -> {
        bubble.bubbleColor = new TextBubble.Color(1f, 1f, 1f, 0.9f);
        activeContextMenus.remove(window);
    }));
    colorItems.add(new MenuItem("Light Blue", () -> {
        bubble.bubbleColor = new TextBubble.Color(0.9f, 0.9f, 1f, 0.9f);
        activeContextMenus.remove(window);
    }));
    
    // Add saved colors with submenu options
    for (Map.Entry<String, String> entry : colorConfig.savedColors.entrySet()) {
        colorItems.add(new MenuItem(entry.getKey() + " >", () -> 
            showColorManageMenu(window, x + MENU_WIDTH, y, bubble, entry.getKey(), entry.getValue())));
    }
    
    // Add custom color option
    colorItems.add(new MenuItem("Add Custom Color...", () -> {
        handleCustomColorInput(window, bubble);
        activeContextMenus.remove(window);
    }));
    
    ContextMenu colorMenu = new ContextMenu(window, x + MENU_WIDTH, y, bubble);
    colorMenu.items = colorItems;
    activeContextMenus.put(window, colorMenu);
}

/**
 * Manage menu for one saved colour. Apply recolours the bubble from the hex captured when the menu
 * was built. Rename and Edit open dialogs that change the saved entry, and Delete removes it from
 * colorConfig.
 */
private static void showColorManageMenu(long window, float x, float y, TextBubble bubble, String colorName, String hexColor) {
    List<MenuItem> items = Arrays.asList(
        new MenuItem("Apply", () -> {
            bubble.bubbleColor = ColorUtils.hexToColor(hexColor);
            activeContextMenus.remove(window);
        }),
        new MenuItem("Rename", () -> {
            ColorInputWindow.handleColorRename(window, colorName);
            activeContextMenus.remove(window);
        }),
        new MenuItem("Edit Color", () -> {
            ColorInputWindow.handleColorEdit(window, colorName);
            activeContextMenus.remove(window);
        }),
        new MenuItem("Delete", () -> {
            colorConfig.removeColor(colorName);
            activeContextMenus.remove(window);
        })
    );
    
    ContextMenu manageMenu = new ContextMenu(window, x, y, bubble);
    manageMenu.items = items;
    activeContextMenus.put(window, manageMenu);
}

/**
 * The base window for colour entry, with a hex stage and then an optional name stage. Subclasses
 * decide what Enter does.
 */
@Environment(EnvType.CLIENT)
private abstract static class ColorInputWindow {
    /**
     * Typed text for the two stages. Callbacks write these while events are polled, and render
     * reads them on the dialog's thread.
     */
    StringBuilder hexInput;
    StringBuilder nameInput;
    boolean inputtingName;
    TextBubble targetBubble;
    long window;

    /**
     * Creates a centred 400 by 200 window and binds the char and key callbacks to this instance
     * before showing it. The callbacks read the fields at call time, so a subclass constructor
     * that replaces nameInput or hexInput afterwards is still seen.
     */
    ColorInputWindow(TextBubble bubble) {
        this.hexInput = new StringBuilder();
        this.nameInput = new StringBuilder();
        this.inputtingName = false;
        this.targetBubble = bubble;
        
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        
        window = GLFW.glfwCreateWindow(400, 200, "Custom Color", 0, 0);
        if (window == 0) {
            throw new RuntimeException("Failed to create window");
        }
        
        GLFWVidMode vidmode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        if (vidmode != null) {
            GLFW.glfwSetWindowPos(window, (vidmode.width() - 400) / 2, (vidmode.height() - 200) / 2);
        }

        GLFW.glfwSetCharCallback(window, this::handleCharInput);
        GLFW.glfwSetKeyCallback(window, this::handleKeyInput);
        GLFW.glfwShowWindow(window);
    }

    @Environment(EnvType.CLIENT)
    private static class ColorEditWindow extends ColorInputWindow {
        private final String oldColorName;
        private final boolean isRename;

        ColorEditWindow(String colorName, boolean isRename) {
            super(null);
            this.oldColorName = colorName;
            this.isRename = isRename;
            
            if (isRename) {
                this.inputtingName = true;
                this.nameInput = new StringBuilder(colorName);
            } else {
                this.hexInput = new StringBuilder(colorConfig.savedColors.get(colorName));
            }
        }

        @Override
        protected void handleEnterPressed() {
            if (isRename) {
                String newName = nameInput.toString().trim();
                // An empty name, or the same name, closes without change. Otherwise the hex moves
                // to the new name's key.
                if (!newName.isEmpty() && !newName.equals(oldColorName)) {
                    String hexColor = colorConfig.savedColors.get(oldColorName);
                    colorConfig.removeColor(oldColorName);
                    colorConfig.addColor(newName, hexColor);
                }
                GLFW.glfwSetWindowShouldClose(window, true);
            } else if (!inputtingName && ColorUtils.isValidHexColor(hexInput.toString())) {
                // Edit keeps the name and stores the new hex. Input that is not valid hex leaves
                // the dialog open.
                colorConfig.removeColor(oldColorName);
                colorConfig.addColor(oldColorName, hexInput.toString());
                GLFW.glfwSetWindowShouldClose(window, true);
            }
        }
    }

    /**
     * The dialog window is created on the calling thread, and only its loop runs on the new
     * thread.
     */
    private static void handleColorRename(long window, String colorName) {
        ColorEditWindow editWindow = new ColorEditWindow(colorName, true);
        new Thread(editWindow::run, "Custom Color").start();
    }

    private static void handleColorEdit(long window, String colorName) {
        ColorEditWindow editWindow = new ColorEditWindow(colorName, false);
        new Thread(editWindow::run, "Custom Color").start();
    }

    /**
     * Limits are 20 characters for a name and 7 for a hex value, which is room for '#' plus six
     * digits.
     */
    private void handleCharInput(long window, int codepoint) {
        if (inputtingName) {
            if (nameInput.length() < 20) {
                nameInput.append((char) codepoint);
            }
        } else {
            if (hexInput.length() < 7) {
                hexInput.append((char) codepoint);
            }
        }
    }

    /**
     * The window parameter hides the field of the same name. GLFW passes the dialog's own handle,
     * so Escape closes this dialog.
     */
    private void handleKeyInput(long window, int key, int scancode, int action, int mods) {
        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (inputtingName && !nameInput.isEmpty()) {
                    nameInput.setLength(nameInput.length() - 1);
                } else if (!inputtingName && !hexInput.isEmpty()) {
                    hexInput.setLength(hexInput.length() - 1);
                }
            } else if (key == GLFW.GLFW_KEY_ENTER) {
                // Each window variant decides what Enter does
                handleEnterPressed();
            } else if (key == GLFW.GLFW_KEY_ESCAPE) {
                GLFW.glfwSetWindowShouldClose(window, true);
            }
        }
    }

    protected abstract void handleEnterPressed();

    /**
     * No clear colour is set in this context, so the GL default of black is used.
     */
    void render() {
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, 400, 200, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();

        GL11.glColor3f(1, 1, 1);
        String prompt = inputtingName ? 
            "Enter color name:" :
            "Enter hex color (e.g., #FF0000):";
        drawText(10, 50, prompt, 1.0f);
        drawText(10, 80, inputtingName ? nameInput.toString() : hexInput.toString(), 1.0f);

        GLFW.glfwSwapBuffers(window);
    }

    /**
     * This runs on its own thread with its own context current, and releases it when the window
     * closes, as TabRenameWindow does.
     */
    void run() {
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();

        while (!GLFW.glfwWindowShouldClose(window)) {
            render();
            pollEventsOnMainThread();
        }

        releaseAndDestroy(window);
    }
}

/**
 * Steps toward 1 while hovered and toward 0 otherwise, clamped. From 0.9 a hovered step gives 1.0
 * instead of 1.05.
 */
private static float updateHoverState(float currentState, boolean isHovered) {
    if (isHovered) {
        return Math.min(1.0f, currentState + ANIMATION_SPEED);
    } else {
        return Math.max(0.0f, currentState - ANIMATION_SPEED);
    }
}

/**
 * Two-stage colour dialog for a bubble. A valid hex on Enter switches to the name stage, and Enter
 * then saves the colour under the trimmed name, applies it to the bubble and closes. An empty name
 * keeps the dialog open.
 */
private static void handleCustomColorInput(long window, TextBubble bubble) {
ColorInputWindow inputWindow = new ColorInputWindow(bubble) {
@Override
protected void handleEnterPressed() {
if (!inputtingName) {
String hexColor = hexInput.toString();
if (ColorUtils.isValidHexColor(hexColor)) {
inputtingName = true;
}
} else {
String hex = hexInput.toString();
String name = nameInput.toString().trim();
if (!name.isEmpty()) {
colorConfig.addColor(name, hex);
if (targetBubble != null) {
targetBubble.bubbleColor = ColorUtils.hexToColor(hex);
}
GLFW.glfwSetWindowShouldClose(this.window, true);
}
}
}
};
new Thread(inputWindow::run, "Custom Color").start();
}

	/**
	 * Clamps both bounds instead of throwing. ("hello", -2, 10) gives "hello", and (…, 3, 1) gives
	 * "".
	 */
	private static String safeSubstring(String str, int start, int end) {
    if (str == null || str.isEmpty()) {
        return "";
    }
    start = Math.max(0, start);
    end = Math.min(end, str.length());
    return start < end ? str.substring(start, end) : "";
}
	
/**
 * Collects the active tab's bubbles whose text contains the query, lowercasing both sides unless
 * the search is case sensitive, so "Hi" finds "oh hi". A hit selects and scrolls to the first
 * match, and no hit leaves currentResult at -1.
 */
private static void performSearch(long window) {
    SearchState search = searchStates.get(window);
    List<TabInfo> tabs = windowTabs.get(window);
    int currentTab = activeTabIndices.get(window);
    
    if (search != null && tabs != null && currentTab < tabs.size()) {
        TabInfo tab = tabs.get(currentTab);
        search.results.clear();
        search.currentResult = -1;
        
        String query = search.caseSensitive ? search.query : search.query.toLowerCase();
        
        for (TextBubble bubble : tab.bubbles) {
            String text = search.caseSensitive ? bubble.text : bubble.text.toLowerCase();
            if (text.contains(query)) {
                search.results.add(bubble);
            }
        }
        
        if (!search.results.isEmpty()) {
            search.currentResult = 0;
            scrollToResult(window, search.results.getFirst());
        }
    }
}

/**
 * Sets the window-wide offset directly, without the scroll callback's clamp.
 */
private static void scrollToResult(long window, TextBubble bubble) {
    List<TabInfo> tabs = windowTabs.get(window);
    int currentTab = activeTabIndices.get(window);
    if (tabs != null && currentTab < tabs.size()) {
        scrollOffsets.put(window, calculateScrollOffset(bubble));
    }
}
	
/**
 * Closes the first tab after Main with that exact name and keeps the active index on the same tab,
 * as handleTabClick does.
 */
private static void closeNamedTab(long window, String tabName) {
    List<TabInfo> tabs = windowTabs.get(window);
    if (tabs != null) {
        // Start from index 1 to skip the main tab
        for (int i = 1; i < tabs.size(); i++) {
            if (tabs.get(i).name.equals(tabName)) {
                tabs.remove(i);
                int currentTab = activeTabIndices.getOrDefault(window, 0);
                if (currentTab >= i) {
                    activeTabIndices.put(window, Math.max(0, currentTab - 1));
                }
                return;
            }
        }
    }
}

/**
 * Puts the bubble 100 reference px below the top of the content. A bubble at y 300 gives an offset
 * of 200, and bubbles above y 100 give 0.
 */
private static float calculateScrollOffset(TextBubble bubble) {
return Math.max(0, bubble.y - 100f);
}
	
@Override
public void onInitializeClient() {
	// The commands are added each time the client command dispatcher is built, through Fabric's
	// registration event.
	ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
		registerCommands(dispatcher, registryAccess);
	});
}

/**
 * Suggests open window names that start with the typed text, ignoring case, so "win" offers
 * Window-1. The matches and the builder go to class_2172.method_9264.
 */
private static final SuggestionProvider<FabricClientCommandSource> WINDOW_SUGGESTION_PROVIDER =
(context, builder) -> class_2172.method_9264(
windowList.stream().filter(s -> s.toLowerCase().startsWith(builder.getRemaining().toLowerCase())),
builder
);

 /**
  * Registers windows with search, debug, report, errors, list, open and close subcommands, the
  * last two with an optional name, plus keywords. Executors return 1 on success and 0 when they
  * refuse.
  */
 private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess) {
 dispatcher.register(
 ClientCommandManager.literal("windows")
 .then(
 ClientCommandManager.literal("search")
 .then(ClientCommandManager.argument("query", StringArgumentType.greedyString())
 .executes(context -> {
 String query = StringArgumentType.getString(context, "query");
 // Search acts on the most recently opened window and replaces any search state it had.
 if (!windowList.isEmpty()) {
 Long window = activeWindows.get(windowList.getLast());
 if (window != null) {
 SearchState search = new SearchState();
 search.query = query;
 searchStates.put(window, search);
 isSearching.put(window, true);
 performSearch(window);
 }
 }
 return 1;
 })))
  .then(ClientCommandManager.literal("debug")
            .executes(context -> {
                boolean currentMode = ErrorHandler.isDebugMode();
                ErrorHandler.setDebugMode(!currentMode);
                context.getSource().sendFeedback(class_2561.method_30163(
                    "Debug mode " + (!currentMode ? "enabled" : "disabled")));
                return 1;
            }))
        .then(ClientCommandManager.literal("report")
            .executes(context -> {
                ErrorHandler.generateErrorReport();
                return 1;
            }))
        .then(ClientCommandManager.literal("errors")
            .executes(context -> {
                List<ErrorHandler.ErrorRecord> recentErrors = ErrorHandler.getRecentErrors();
                if (recentErrors.isEmpty()) {
                    context.getSource().sendFeedback(class_2561.method_30163("No recent errors."));
                } else {
                    context.getSource().sendFeedback(class_2561.method_30163("Recent errors:"));
                    // Shows at most the last five errors, oldest first. With eight recorded
                    // errors, indices 3 to 7 are shown.
                    for (int i = Math.max(0, recentErrors.size() - 5); i < recentErrors.size(); i++) {
                        ErrorHandler.ErrorRecord error = recentErrors.get(i);
                        context.getSource().sendFeedback(class_2561.method_30163(
                            String.format("§c[%s] %s",
                                error.timestamp.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                                error.message
                            )
                        ));
                    }
                }
                return 1;
            }))
        .then(ClientCommandManager.literal("list")
            .executes(context -> {
                if (windowList.isEmpty()) {
                    context.getSource().sendFeedback(class_2561.method_30163("No windows open."));
                } else {
                    context.getSource().sendFeedback(
                        class_2561.method_30163("Open windows: \n" + String.join(", ", windowList)));
                }
                return 1;
            }))
        .then(ClientCommandManager.literal("open")
            .executes(context -> {
                // Refuses once the number of open windows reaches the cap.
                if (windowList.size() >= MAX_WINDOWS) {
                    context.getSource().sendError(class_2561.method_30163(
                        "Window limit reached (max " + MAX_WINDOWS + ")."));
                    return 0;
                }
                String windowName = generateUniqueWindowName();
                openSystemWindow(windowName);
                context.getSource().sendFeedback(class_2561.method_30163("Opened window: " + windowName));
                return 1;
            })
            .then(ClientCommandManager.argument("window_name", StringArgumentType.string())
                .executes(context -> {
                    if (windowList.size() >= MAX_WINDOWS) {
                        context.getSource().sendError(class_2561.method_30163(
                            "Window limit reached (max " + MAX_WINDOWS + ")."));
                        return 0;
                    }
                    // StringArgumentType.string() takes one word or a quoted string. Names already
                    // listed are refused, because activeWindows is keyed by name.
                    String windowName = StringArgumentType.getString(context, "window_name");
                    if (windowList.contains(windowName)) {
                        context.getSource().sendError(class_2561.method_30163("A window with that name already exists!"));
                        return 0;
                    }
                    openSystemWindow(windowName);
                    context.getSource().sendFeedback(class_2561.method_30163("Opened window: " + windowName));
                    return 1;
                })))
        .then(ClientCommandManager.literal("close")
            .executes(context -> {
                // Without a name, closes the most recently opened window.
                if (!windowList.isEmpty()) {
                    String lastWindow = windowList.getLast();
                    closeSystemWindow(lastWindow);
                    context.getSource().sendFeedback(class_2561.method_30163("Closed window: " + lastWindow));
                } else {
                    context.getSource().sendError(class_2561.method_30163("No windows to close."));
                }
                return 1;
            })
            .then(ClientCommandManager.argument("window_name", StringArgumentType.string())
                .suggests(WINDOW_SUGGESTION_PROVIDER)
                .executes(context -> {
                    String windowName = StringArgumentType.getString(context, "window_name");
                    if (windowList.contains(windowName)) {
                        closeSystemWindow(windowName);
                        context.getSource().sendFeedback(class_2561.method_30163("Closed window: " + windowName));
                        return 1;
                    } else {
                        context.getSource().sendError(class_2561.method_30163("Window '" + windowName + "' not found."));
                        return 0;
                    }
                })))
        .then(ClientCommandManager.literal("keywords")
            .executes(context -> {
                String[] keywords = KeywordProcessor.getAvailableKeywords();
                context.getSource().sendFeedback(class_2561.method_30163("Available keywords:"));
                for (String keyword : keywords) {
                    context.getSource().sendFeedback(class_2561.method_30163("  " + keyword));
                }
                return 1;
            })));
}

}
