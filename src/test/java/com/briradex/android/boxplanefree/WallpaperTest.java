/*
 * Runs a started CubeEngine through WallpaperPreview's helpers. Each test moves the main looper
 * either one task at a time, treating each task as one frame, or by simulated seconds. It then
 * checks the canvas shadow's history, the accelerometer listener, the effect of the
 * "boxplanesettings" preferences, or the engine's private boxPlane read by reflection. Camera roll
 * and distance are never read directly. Instead, a freshly built BoxPlane must project one world
 * point to the same screen spot. Theme checks look up the colorScheme_values array and find each
 * theme's colour array by its name.
 */
package com.briradex.android.boxplanefree;

import static com.briradex.android.boxplanefree.WallpaperPreview.screen;
import static com.briradex.android.boxplanefree.WallpaperPreview.sensors;
import static com.briradex.android.boxplanefree.WallpaperPreview.start;
import static com.briradex.android.boxplanefree.WallpaperPreview.tilt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * This label is drawn from the first frame and stays until the first theme change.
     */
    private static final String START_LABEL = "Current Theme:BlazinJellORainbow";

    private static BoxPlane plane(Wallpaper.CubeEngine engine) throws ReflectiveOperationException {
        // boxPlane is not accessible from the test, so reflection opens it.
        Field boxPlane = Wallpaper.CubeEngine.class.getDeclaredField("boxPlane");
        boxPlane.setAccessible(true);
        return (BoxPlane) boxPlane.get(engine);
    }

    private static String lastText(ShadowCanvas screen) {
        // The theme label is the last text of every frame, drawn after "Free Version".
        return screen.getDrawnTextEvent(screen.getTextHistoryCount() - 1).text;
    }

    /** The theme name that the last frame's label shows. */
    private static String shownTheme(ShadowCanvas screen) {
        return lastText(screen).substring("Current Theme:".length());
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static SharedPreferences.Editor settings() {
        // Mode 0 is Context.MODE_PRIVATE. Each call returns a new editor, so every chain must end
        // with commit() to be seen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("boxplanesettings", 0).edit();
    }

    /** The theme names that the random theme may pick: all but the last two entries. */
    private static List<String> pickableThemes() {
        String[] names = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.colorScheme_values);
        // The last entry is "Randomize", as everyThemeNameHasItsColourArray checks. The one before
        // it is also left out.
        return Arrays.asList(names).subList(0, names.length - 2);
    }

    /** The "r g b" entries of the theme array that a colorScheme_values name stands for. */
    private static List<String> themeColours(String name) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Spaces and hyphens are removed and "Theme" is appended, so a name "A B-C" looks up the
        // array ABCTheme. An unknown name gives id 0, and getStringArray then throws.
        int id = resources.getIdentifier(name.replace(" ", "").replace("-", "") + "Theme",
                "array", RuntimeEnvironment.getApplication().getPackageName());
        return Arrays.asList(resources.getStringArray(id));
    }

    /** The camera sits where a plane with this roll and distance projects a point to. */
    private static void assertCamera(Wallpaper.CubeEngine engine, float roll, float distance)
            throws ReflectiveOperationException {
        BoxPlane expected = new BoxPlane(480f, 800f);
        expected.setOZ(roll);
        expected.setDistance(distance);
        assertProjection(expected, engine);
    }

    /** The engine's plane projects a point where the expected plane does. */
    private static void assertProjection(BoxPlane expected, Wallpaper.CubeEngine engine)
            throws ReflectiveOperationException {
        // (1000, 1500, -500) lies on the ground plane. Both planes must agree to within 0.01
        // pixels on x and y.
        BoxPlane.Point want = expected.worldToScreen(1000, 1500, -500);
        BoxPlane.Point got = plane(engine).worldToScreen(1000, 1500, -500);
        assertEquals(want.x, got.x, 0.01f);
        assertEquals(want.y, got.y, 0.01f);
    }

    /** Nothing more is drawn and the accelerometer is let go. */
    private static void assertStopped(Wallpaper.CubeEngine engine, ShadowCanvas screen) {
        // The text count serves as the frame counter: a whole simulated second must add no text.
        int drawn = screen.getTextHistoryCount();
        idle(1);
        assertEquals(drawn, screen.getTextHistoryCount());
        assertFalse(sensors().hasListener(engine));
    }

    @Test
    public void visibleEngineDrawsFramesUntilHidden() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        ShadowCanvas screen = screen(engine);
        idle(1);

        // At least 30 frames were drawn in one simulated second.
        assertTrue(screen.getTextHistoryCount() / 2 >= 30);
        // The first rectangle is the background, filled to the full surface.
        assertEquals(480f, screen.getDrawnRect(0).right, 0f);
        assertEquals(800f, screen.getDrawnRect(0).bottom, 0f);
        assertEquals(Color.BLACK, screen.getDrawnRect(0).paint.getColor());
        assertEquals("Free Version", screen.getDrawnTextEvent(0).text);
        assertEquals(START_LABEL, screen.getDrawnTextEvent(1).text);
        assertTrue(screen.getPathPaintHistoryCount() > 0);
        assertTrue(sensors().hasListener(engine));

        engine.onVisibilityChanged(false);
        assertStopped(engine, screen);
    }

    @Test
    public void backgroundAndProjectionFollowTheSurfaceSize() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        ShadowCanvas screen = screen(engine);
        // No looper task runs in between, so the last rectangle shows that the size change itself
        // redraws at the new size.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
        assertEquals(1080f, screen.getLastDrawnRect().right, 0f);
        assertEquals(1920f, screen.getLastDrawnRect().bottom, 0f);
        // The projection matches a fresh 1080 x 1920 plane, so the engine's plane follows the new
        // size.
        assertProjection(new BoxPlane(1080f, 1920f), engine);
    }

    @Test
    public void destroyedSurfaceStopsTheLoopAndTheAccelerometer() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        ShadowCanvas screen = screen(engine);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertStopped(engine, screen);
    }

    @Test
    public void tiltMovesTheCameraATenthOfTheWayEachFrame() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        tilt(1.5f, 0f, 8f);
        ShadowLooper.shadowMainLooper().runOneTask();
        // Goals: roll 1.5 / 3 = 0.5, distance (8 + 1) / 9 + 0.4 = 1.4
        assertCamera(engine, 0.05f, 0.14f);
        ShadowLooper.shadowMainLooper().runOneTask();
        // The second frame moves another tenth of the remaining gap: roll 0.05 + (0.5 - 0.05) / 10
        // = 0.095, and distance 0.14 + (1.4 - 0.14) / 10 = 0.266.
        assertCamera(engine, 0.095f, 0.266f);
    }

    @Test
    public void tiltGoalsAreClamped() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        // Roll 30 / 3 = 10 is capped at 0.7. The z reading of 100 is capped so that z + 1 is 12.
        tilt(30f, 0f, 100f);
        ShadowLooper.shadowMainLooper().runOneTask();
        // Roll goal 0.7, distance goal 12 / 9 + 0.4
        float distance = (12f / 9 + 0.4f) / 10;
        assertCamera(engine, 0.07f, distance);
        // A z reading of -50 gives a distance goal with z + 1 floored at 0.1. The roll moves from
        // 0.07 toward -0.7: 0.07 - 0.077 = -0.007.
        tilt(-30f, 0f, -50f);
        ShadowLooper.shadowMainLooper().runOneTask();
        // Roll goal -0.7, distance goal 0.1 / 9 + 0.4
        assertCamera(engine, 0.07f + (-0.7f - 0.07f) / 10,
                distance + (0.1f / 9 + 0.4f - distance) / 10);
    }

    @Test
    public void changedSettingsTakeEffectButTheThemeStaysRandom() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        ShadowCanvas screen = screen(engine);
        // All four settings go in one commit while the engine is visible. The next frame already
        // shows the white background, but the label ignores the Christmas choice.
        settings().putString("numberOfBoxes", "5").putString("bgColor", "White")
                .putString("speed", "Fast").putString("colorScheme", "Christmas").commit();
        ShadowLooper.shadowMainLooper().runOneTask();
        assertEquals(Color.WHITE, screen.getLastDrawnRect().paint.getColor());
        assertEquals(START_LABEL, lastText(screen));

        // At 30 or more frames a second, 11 seconds passes the 301 frames after which the theme
        // changes. The shown theme must still come from the random pool.
        idle(11);
        BoxPlane plane = plane(engine);
        assertEquals(5, plane.boxes.size());
        for (BoxPlane.Box box : plane.boxes) {
            // With "Fast", every box's speedy value falls in 120 to 240.
            assertTrue(box.speedy >= 120 && box.speedy <= 240);
        }
        assertTrue(pickableThemes().contains(shownTheme(screen)));
    }

    @Test
    public void unknownBackgroundColourKeepsThePreviousOne() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        ShadowCanvas screen = screen(engine);
        settings().putString("bgColor", "Gray").commit();
        // "Purple" is not a known colour name, so the gray committed just before stays.
        settings().putString("bgColor", "Purple").commit();
        ShadowLooper.shadowMainLooper().runOneTask();
        assertEquals(Color.GRAY, screen.getLastDrawnRect().paint.getColor());
    }

    @Test
    public void themeChangesAfter301VisibleFrames() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        ShadowCanvas screen = screen(engine);
        // One frame drawn before the engine was visible, then 301 visible ones.
        while (screen.getTextHistoryCount() < 2 * 302) {
            ShadowLooper.shadowMainLooper().runOneTask();
        }
        assertEquals(START_LABEL, lastText(screen));
        // Frame 303 is the first to show a new theme.
        ShadowLooper.shadowMainLooper().runOneTask();
        String theme = shownTheme(screen);
        assertTrue(theme, pickableThemes().contains(theme));

        // Boxes made since take the new theme's colours.
        idle(4);
        // Four seconds is well under another 301 frames, so the theme has not changed again.
        assertEquals(theme, shownTheme(screen));
        List<String> colours = themeColours(theme);
        // Boxes leave once they reach age 100, and four seconds gives over 100 frames. Every box
        // left was therefore made under the new theme.
        for (BoxPlane.Box box : plane(engine).boxes) {
            // The colour is rebuilt in the arrays' "r g b" form so it can be compared as a string.
            String rgb = Color.red(box.color) + " " + Color.green(box.color) + " " + Color.blue(box.color);
            assertTrue(rgb, colours.contains(rgb));
        }
    }

    @Test
    public void everyThemeNameHasItsColourArray() {
        String[] names = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.colorScheme_values);
        assertEquals("Randomize", names[names.length - 1]);
        // Every name except "Randomize", the second-to-last included, must map to an array.
        for (String name : Arrays.asList(names).subList(0, names.length - 1)) {
            for (String entry : themeColours(name)) {
                // Each entry must be three space-separated integers, each from 0 to 255.
                String[] rgb = entry.split(" ");
                assertEquals(entry, 3, rgb.length);
                for (String value : rgb) {
                    int level = Integer.parseInt(value);
                    assertTrue(entry, level >= 0 && level <= 255);
                }
            }
        }
    }
}
