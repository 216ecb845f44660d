/*
 * Checks BoxPlane's per-frame handling of boxes on a Robolectric canvas. Each test puts boxes
 * straight into plane.boxes through still(), sets the wanted count and calls onDraw once or twice.
 * It then reads either the plane's list or the canvas shadow's draw history, which keeps adding up
 * across frames.
 */
package com.briradex.android.boxplanefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class BoxPlaneTest {

    private final BoxPlane plane = new BoxPlane(480f, 800f);
    private final Canvas canvas = new Canvas();

    /**
     * The plane gets one colour, red 255 with the other channels left at their defaults, before
     * any frame is drawn.
     */
    public BoxPlaneTest() {
        BoxPlane.ColorValues red = new BoxPlane.ColorValues();
        red.red = 255;
        plane.setColorValues(new BoxPlane.ColorValues[] {red});
    }

    /** A box that stands still on screen at this height over the ground plane (z = -500). */
    private BoxPlane.Box still(float z) {
        // Box is an inner class, so it needs this plane as its enclosing instance.
        BoxPlane.Box box = plane.new Box();
        box.y = 1500;
        box.z = z;
        box.w = 100;
        box.h = 100;
        plane.boxes.add(box);
        return box;
    }

    @Test
    public void boxesLeaveAfter100FramesOrOffScreenAndAreRefilled() {
        BoxPlane.Box old = still(-500);
        // A box at age 100 is dropped on the next frame. The kept box, by contrast, reads 1 after
        // a single frame.
        old.age = 100;
        BoxPlane.Box offScreen = still(-500);
        // x = 8000 lies far outside the 480-wide screen.
        offScreen.x = 8000;
        BoxPlane.Box kept = still(-500);
        // Two boxes are removed and one is kept, so two new ones are made to get back to 3.
        plane.setNumberOfBoxes(3);

        plane.onDraw(canvas);

        assertEquals(3, plane.boxes.size());
        assertFalse(plane.boxes.contains(old));
        assertFalse(plane.boxes.contains(offScreen));
        assertTrue(plane.boxes.contains(kept));
        assertEquals(1, kept.age);
    }

    @Test
    public void lineToTheGroundOnlyWhileAboveIt() {
        BoxPlane.Box box = still(-400);
        plane.setNumberOfBoxes(1);
        ShadowCanvas screen = shadowOf(canvas);

        plane.onDraw(canvas);
        // z = -400 is above the ground at -500, so this frame draws the box's path plus one line.
        assertEquals(1, screen.getPathPaintHistoryCount());
        assertEquals(1, screen.getLinePaintHistoryCount());

        box.z = -500;
        plane.onDraw(canvas);
        // The history is cumulative: the path count rises to 2, but no line is added while the box
        // sits on the ground.
        assertEquals(2, screen.getPathPaintHistoryCount());
        assertEquals(1, screen.getLinePaintHistoryCount());
    }
}
