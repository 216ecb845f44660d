package com.briradex.android.boxplanefree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * Animates falling colored boxes over a perspective ground plane. setColorValues must be called
 * with a non-empty array before the first onDraw, or creating a box throws.
 */
public class BoxPlane {

	// Setup default sizes
	private float w;
	private float h;
	private float ex;
	private float ey;

	private ColorValues[] colorValues;

	// Maximum number of boxes to create
	private int numberOfBoxes = 40;

	// Default min/max speed so no error
	private int minSpeed = -10;
	private int maxSpeed = -50;
	
	// Declare camera "properties"
	private float distance = 1;
	private float ox = 0.8f;
	/**
	 * ox is fixed, so its sine and cosine are computed once; oz changes every frame and is
	 * recomputed in worldToScreen.
	 */
	private float sinox = (float) Math.sin(ox);
	private float cosox = (float) Math.cos(ox);
	private float oz = 0; // roll
	private float twohundred = 200;
	private float fivehundred = 500;

	// The array holding all of the boxes
	ArrayList<Box> boxes = new ArrayList<Box>();

	public BoxPlane(float width, float height) {
		this.w = width;
		this.h = height;
		// Screen center used as the projection origin
		this.ex = w / 2;
		this.ey = h / 2;
	}

	// Set the screen size and its center, the projection origin
	public void setSize(float width, float height) {
		w = width;
		h = height;
		ex = w / 2;
		ey = h / 2;
	}

	// Set color values
	public void setColorValues(ColorValues[] colorValues) {
		this.colorValues = colorValues;
	}

	// Set the distance the boxes look like they are from the phone
	public void setDistance(float val) {
		distance = val;
	}
	
	// Set the phone roll
	public void setOZ(float val) {
		oz = val;
	}

	// Set the number of boxes
	public void setNumberOfBoxes(int val) {
		numberOfBoxes = val;
	}

	// Set minimum speed
	public void setMinSpeed(int val) {
		minSpeed = val;
	}

	// Set maximum speed
	public void setMaxSpeed(int val) {
		maxSpeed = val;
	}

	// Draw to the canvas and move boxes
	public void onDraw(Canvas canvas) {
		// Iterate through each box
		int i = 0;
		// i advances only when the box is kept, because remove shifts the next box into slot i.
		while (i < boxes.size()) {
			Box box = boxes.get(i);

			// Move the box
			box.y -= box.speedy;
			box.z += box.speedz;

			if (box.z <= -fivehundred) {
				// Stops sinking once the box reaches the ground plane at z = -500.
				box.speedz = 0;
			}

			// Draw the box to the current position of the box
			boolean exists = drawBox(box, canvas);

			// Remove the old box if it has gone off screen
			if (!exists)
				boxes.remove(i);
			else
				i++;
		}

		// Refill if we need to have more boxes
		while (boxes.size() < numberOfBoxes) {
			Box box = new Box();
			// Set a minimum box width and height
			box.age = 0;
			// Spawn ranges: x from -8000 to 8000, y from 1450 to 1500, z from -200 to -700, width
			// and height from 50 to 250.
			box.x = (float) (-16 * fivehundred + Math.random() * 32 * fivehundred);
			box.y = (float) (3 * fivehundred - Math.random() * 50);
			box.z = (float) (-twohundred + Math.random() * -fivehundred);
			box.w = (float) (50 + Math.random() * twohundred);
			box.h = (float) (50 + Math.random() * twohundred);
			int max = colorValues.length;

			int pos = (int) (Math.random() * max);

			int r = colorValues[pos].red;
			int g = colorValues[pos].green;
			int b = colorValues[pos].blue;

			box.color = Color.rgb(r, g, b);
			// With min and max both 20, speedy falls between 20 and 40.
			box.speedy = (float) (minSpeed + Math.random() * maxSpeed);
			box.speedz = (float) (-10 + Math.random() * -50);
			boxes.add(box);
		}

	}

	// Method to draw the box on the Canvas
	boolean drawBox(Box box, Canvas canvas) {
		// Setup the points
		float xw = box.x + box.w;
		float yh = box.y + box.h;

		Point p0 = worldToScreen(box.x, box.y, box.z);
		Point p1 = worldToScreen(xw, box.y, box.z);
		Point p2 = worldToScreen(xw, yh, box.z);
		Point p3 = worldToScreen(box.x, yh, box.z);

		// Age rises before the check, so a box is drawn at most 100 times.
		box.age += 1;

		boolean result = false;

		// Only draw boxes that are not too old
		if (box.age <= 100) {

			// Drop boxes whose first corner is off screen to the sides or below
			if (p0.x < 0 || p0.x > w || p0.y > h) {
				return false;
			}

			Paint paint = new Paint();
			paint.setColor(box.color);

			Path path = new Path();

			path.moveTo(p0.x, p0.y);
			path.lineTo(p1.x, p1.y);
			path.lineTo(p2.x, p2.y);
			path.lineTo(p3.x, p3.y);
			path.lineTo(p0.x, p0.y);

			canvas.drawPath(path, paint);

			// Line down to the ground plane while the box is above it
			if (box.z > -fivehundred) {
				Point p4 = worldToScreen(box.x, box.y, -fivehundred);
				canvas.drawLine(p0.x, p0.y, p4.x, p4.y, paint);
			}

			result = true;

		} else {
			result = false;
		}

		return result;
	}

	// Inner class to hold a box
	class Box {
		public float x;
		public float y;
		public float w;
		public float h;
		public float z;
		public float speedy;
		public float speedz;
		public int color;
		public int age;
	}

	// Inner class to hold rgb values
	public static class ColorValues {
		int red;
		int green;
		int blue;
	}

	// Inner class to hold point values
	class Point {
		public float x;
		public float y;
		public float z;
	}

	// Get 3d coordinates for Canvas use
	Point worldToScreen(float ax, float ay, float az) {
		// Rolls around z by oz, tilts around x by ox, then divides by depth dz; a dz of zero gives
		// infinite or NaN coordinates rather than an exception.
		float sinoz = (float) Math.sin(oz);
		float cosoz = (float) Math.cos(oz);
		
		float dx = sinoz * ay + cosoz * ax;
		float dy = sinox * az + cosox * (cosoz * ay - sinoz * ax);
		float dz = cosox * az - sinox * (cosoz * ay - sinoz * ax);

		Point pnt = new Point();
		// Scales by 200 times distance around the screen center; x is mirrored.
		pnt.x = ex - (twohundred * distance * dx / dz);
		pnt.y = ey + (twohundred * distance * dy / dz);
		pnt.z = dz;

		return pnt;
	}

}
