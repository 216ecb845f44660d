/*
 * Brings a CubeEngine to the visible state and gives WallpaperTest statically imported helpers.
 * start() runs the engine callbacks in the system's order, tilt() feeds accelerometer events
 * through the shadow sensor manager, screen() returns the canvas shadow that records every frame,
 * and shownText() reads an activity's first content view. start() must run before tilt(), because
 * it adds the accelerometer that the events are built for. run() chains these helpers, idles
 * twelve simulated seconds and prints what was drawn.
 */
package com.briradex.android.boxplanefree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Stands in for the system's wallpaper host, which Robolectric cannot attach to a wallpaper engine
 * on SDK 35: it does the system's part by hand (bind the service, hand the engine a 480 x 800
 * surface, show it, feed it the accelerometer, open the settings activity as the picker does).
 * Run it with {@code mvn -q test -Dtest=WallpaperPreview}; the tests start the engine through
 * {@link #start()} too.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {

    /** Binds the wallpaper, gives the device an accelerometer, and shows the engine's surface. */
    static Wallpaper.CubeEngine start() throws ReflectiveOperationException {
        Wallpaper wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
        // The sensor is added before the engine exists, so it is there whenever the engine looks
        // for one.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Wallpaper.CubeEngine engine = (Wallpaper.CubeEngine) wallpaper.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        // The system allows drawing once it hands the engine its surface.
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        // The field is private to WallpaperService.Engine, so reflection has to open it before it
        // can be set.
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        engine.onSurfaceCreated(holder);
        // 480 x 800 matches the BoxPlane size that the tests compare projections against.
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        // The tests count one frame as drawn before this call, during the surface callbacks.
        engine.onVisibilityChanged(true);
        return engine;
    }

    /**
     * The SensorManager is fetched from the application every time, so listener checks and sent
     * events all go through the same shadow.
     */
    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
    }

    /** Tilts the phone: one accelerometer event with these x, y and z readings. */
    static void tilt(float x, float y, float z) {
        // The event goes to every listener registered on the shadow manager. The tests run one
        // looper task before they see its effect.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z})
                .build());
    }

    /** The record of what was drawn on the engine's surface, which hands out one canvas. */
    static ShadowCanvas screen(WallpaperService.Engine engine) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Locking and posting once gives back the holder's single canvas. Its shadow then also
        // records every frame drawn afterwards.
        Canvas canvas = holder.lockCanvas();
        holder.unlockCanvasAndPost(canvas);
        return shadowOf(canvas);
    }

    /** The text that a started activity's content view shows. */
    static CharSequence shownText(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This expects the first child of the content frame to be a TextView; any other view fails
        // the cast.
        return ((TextView) content.getChildAt(0)).getText();
    }

    @Test
    public void run() throws ReflectiveOperationException {
        Wallpaper.CubeEngine engine = start();
        ShadowCanvas screen = screen(engine);
        tilt(1.5f, 0f, 8f);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        // Each frame draws two texts, "Free Version" and the theme label, so half the text count
        // gives the number of frames.
        int frames = screen.getTextHistoryCount() / 2;

        // The history is cleared and exactly one task is run, so the counts below cover a single
        // frame.
        screen.resetCanvasHistory();
        ShadowLooper.shadowMainLooper().runOneTask();
        System.out.println("frames drawn: " + frames);
        System.out.println("boxes in the last frame: " + screen.getPathPaintHistoryCount());
        for (int i = 0; i < screen.getTextHistoryCount(); i++) {
            System.out.println("text: " + screen.getDrawnTextEvent(i).text);
        }

        // The engine is hidden before the settings activity opens, as it would be when the picker
        // covers it.
        engine.onVisibilityChanged(false);
        FreeSettings settings = Robolectric.buildActivity(FreeSettings.class).setup().get();
        System.out.println("settings screen: " + shownText(settings));
    }
}
