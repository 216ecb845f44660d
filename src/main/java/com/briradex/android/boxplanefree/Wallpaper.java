package com.briradex.android.boxplanefree;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class Wallpaper extends WallpaperService {

    /**
     * One handler serves all engines; removeCallbacks(mDrawCube) removes only the calling engine's
     * runnable.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new CubeEngine();
    }


    /**
     * One engine per wallpaper instance. It reads the accelerometer to roll and zoom the BoxPlane
     * camera, and redraws itself through mHandler.
     */
    class CubeEngine extends Engine 
    implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

       // camera configuration
       private float y;
       private float z;
       private float yGoal;
       private float zGoal;
       
       // Screen Width/Height values, until the surface gives its own
       private int width=480;
       private int height=800;

       // Target frame rate
       private int fpsGoal=33;
       private long lastFrame;
       private boolean stop=false;
       
       // Whether it is free version or not (shows the free version label)
       private boolean freeVersion=true;
       
       // Options/background color
       private int bgColor;
       
       // If the theme is random or fixed
       private boolean randomTheme=true;
       
       // How often to change themes (counted in frames)
       private int themeChangeTimer=0;
       
       private String currentTheme="";

       
       // Frame timing
       private long waitTotal;
       private int frames;
       private long ms;
       
       
       // flag to check if the engine is being shown/active on the launcher
       private boolean mVisible;

       // The view of paralax "squares"
       private final BoxPlane boxPlane;
       
       // Shared preferences to save and load settings
       private SharedPreferences mPrefs;
       
       // Draw the frames or squares
       private final Runnable mDrawCube = new Runnable() {
           public void run() {
               drawFrame();
           }
       };
       
       // Sensor manager
       private final SensorManager sensorManager = (SensorManager) 
    	    getSystemService(SENSOR_SERVICE);

       CubeEngine() {
    	   boxPlane = new BoxPlane(width,height);
           mPrefs = getSharedPreferences("boxplanesettings", 0);
           mPrefs.registerOnSharedPreferenceChangeListener(this);
           // A null key loads every setting once before the first frame, including the initial
           // colors that BoxPlane needs.
           onSharedPreferenceChanged(mPrefs,null);
       }

       @Override
       public void onCreate(SurfaceHolder surfaceHolder) {
           super.onCreate(surfaceHolder);

           // By default we don't get touch events,
           // so enable them.
           setTouchEventsEnabled(true);
       }

       
       @Override
       public void onDestroy() {
           super.onDestroy();
           mHandler.removeCallbacks(mDrawCube);
           mPrefs.unregisterOnSharedPreferenceChangeListener(this);
       }

       @Override
       public void onVisibilityChanged(boolean visible) {
           mVisible = visible;
           if (visible) {
        	// The accelerometer is listened to only while visible, and drawFrame restarts the
        	// redraw loop.
        	sensorManager.registerListener( this, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_FASTEST );
            drawFrame();
           } else {
        	sensorManager.unregisterListener( this );
               mHandler.removeCallbacks(mDrawCube);
           }
       }

       @Override
       public void onSurfaceChanged(SurfaceHolder holder, int format,
               int width, int height) {
           super.onSurfaceChanged(holder, format, width, height);
           this.width=width;
           this.height=height;
           boxPlane.setSize(width, height);
           drawFrame();
       }

       @Override
       public void onSurfaceCreated(SurfaceHolder holder) {
           super.onSurfaceCreated(holder);
       }

       @Override
       public void onSurfaceDestroyed(SurfaceHolder holder) {
           super.onSurfaceDestroyed(holder);
           this.mVisible = false;
           sensorManager.unregisterListener( this );
           mHandler.removeCallbacks(mDrawCube);
       }

       @Override
       public void onOffsetsChanged(float xOffset, float yOffset,
               float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
           drawFrame();
       }

       @Override
       public void onTouchEvent(MotionEvent event) {
           int action = event.getAction();
           switch (action) {
           case MotionEvent.ACTION_MOVE:
        	   break;
           }
           super.onTouchEvent(event);
       }

       /*
        * Draw one frame of the animation. This method gets called repeatedly
        * by posting a delayed Runnable.
        */
       void drawFrame() {
          
           final SurfaceHolder holder = getSurfaceHolder();
           Canvas c = null;
           try {
               c = holder.lockCanvas();
               if (c != null) {
                   // draw something
                   drawCube(c);
               }
           } finally {
               if (c != null) holder.unlockCanvasAndPost(c);
           }

           // Reschedule the next redraw
           mHandler.removeCallbacks(mDrawCube);
           if (mVisible) {
        	    
        	   // Handle for random theme
	           if (randomTheme){
	        	   
	        	// Increment the chanage timer
	        	themeChangeTimer++;
	        	// How long between theme changes (if random enabled)
	        	if (themeChangeTimer>300){
	        		
	        		String[] themeNames = getResources().getStringArray(R.array.colorScheme_values);
				       
					// Change the colors if random is on
	        		int themeNumber=-1;
	        		
	 				// Find the key that will load the array
	        		do{
	        			// The index runs from 0 to themeNames.length-3, so the last two entries are
	        			// never chosen. Any index from 0 up ends the loop on the first pass.
	        			int newThemeNumber=(int) (Math.random()*(themeNames.length-2));
	        			if (newThemeNumber!=themeNumber){
	        				themeNumber=newThemeNumber;
	        			}
	        		}while(themeNumber==-1);
	        		
					// Set up the themes for the engine
					changeTheme(themeNames[themeNumber]);
	        		
					// Reset the timer (make it go 300 cycles before new theme)
					themeChangeTimer=0;
				}
	           }

	           // Handle the rolling for the camera
	           float filter=0.1f;
	           float spread=0.008f;
	           // Moves 10% of the remaining gap each frame; for example, z at 0 with a goal of 0.7
	           // steps to 0.07. Updates stop once the step is at most 0.008, which leaves a gap of
	           // up to 0.08.
	           float accz=(zGoal-z)*filter;
	           if (Math.abs(accz)>spread){
		           accz=z+accz;
		           z=accz;
		           boxPlane.setOZ(z);
	           }
	           
	           // Handle the up and down for the camera
	           float accy=(yGoal-y)*filter;
	           if (Math.abs(accy)>spread){
		           accy=y+accy;
		           y=accy;
		           boxPlane.setDistance(y);
	           }
	           
           	// How long to wait before the next move
	    	long wait = (1000/fpsGoal)-(SystemClock.uptimeMillis() - lastFrame);
	    	
	    	if (wait<0){
	    		wait=0;
	    	}
	    	waitTotal=waitTotal+wait;
	    	if (!stop){
	    		mHandler.postDelayed(mDrawCube, wait);
	    	}
           }
       }

       void drawCube(Canvas canvas) {
           Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
           paint.setColor(bgColor);
           
           // Draw options background
           canvas.drawRect(0,0,width,height, paint);
           
           // Count frames
           long msPassed = (SystemClock.uptimeMillis()-ms);
           // 1000 is for 1 second
           if (ms!=0 && msPassed<=1000){
               // Counters reset every second and on the first frame; lastFrame is updated only in
               // the counting branch.
               frames++;
               lastFrame=SystemClock.uptimeMillis();
           }else{
        	   	frames=0;
        	ms=SystemClock.uptimeMillis();
           	waitTotal=0;
           }
           // Display Free Version and Theme
           paint.setColor(Color.rgb(190, 0, 0));
           
           if (freeVersion){
           canvas.drawText("Free Version", 10, height-110, paint);
           canvas.drawText("Current Theme:" + currentTheme, 10, height-100, paint);
           }
           
           boxPlane.onDraw(canvas);
       }


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
		    	
				// The angle the phone is rolling
				zGoal = (event.values[0]/3);
				// Clamped to ±0.7 radians of roll, which is reached at about 2.1 m/s² sideways.
				if (zGoal>0.7f){
					zGoal=0.7f;
				}
				if (zGoal<-0.7f){
					zGoal=-0.7f;
				}
				
				// The height of the phone (look directly top down and the camera zooms)
				float temp = (event.values[2]) + 1;
				// The z-axis reading plus 1, clamped to 0.1..12, gives a yGoal from about 0.41 to
				// 1.73; lying flat (about 9.8) gives about 1.6.
				if (temp>12){
					temp=12;
				}
				if (temp<0.1){
					temp=0.1f;
				}
				yGoal = (temp)/9; 
				// Offset the camera distance
				yGoal=yGoal+0.4f;
		    }
		}
	}
	/**
	 * Also called from the constructor with a null key; the key is ignored and every setting is
	 * reread. A non-numeric numberOfBoxes string makes parseInt throw.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Options for number of boxes to display
		int numberOfBoxes=Integer.parseInt(sharedPreferences.getString("numberOfBoxes", "40"));
		
		// Set the number for the engine
		boxPlane.setNumberOfBoxes(numberOfBoxes);
		
		// Set the motion speed for the engine
		String speed=sharedPreferences.getString("speed", "Slow");	
		// Min and max are equal, so speedy ranges from the value to twice it. An unknown name
		// keeps the earlier speeds.
		if (speed.equals("VerySlow")){
			boxPlane.setMinSpeed(10);
			boxPlane.setMaxSpeed(10);
		}
		if (speed.equals("Slow")){
			boxPlane.setMinSpeed(20);
			boxPlane.setMaxSpeed(20);
		}
		if (speed.equals("Normal")){
			boxPlane.setMinSpeed(50);
			boxPlane.setMaxSpeed(50);
		}
		if (speed.equals("Fast")){
			boxPlane.setMinSpeed(120);
			boxPlane.setMaxSpeed(120);
		}
		
		// Change the theme colors
		
		String colorScheme=sharedPreferences.getString("colorScheme", "Blazin Jell-O Rainbow");
		
		// Free version always uses random themes
		if (colorScheme.equals("Randomize") || freeVersion){
			randomTheme=true;
			// Just an initial theme
			changeTheme("BlazinJellORainbow");		
		}else{
			randomTheme=false;
			changeTheme(colorScheme);
		}
		
		// Set the background color
		String bgColorAsString=sharedPreferences.getString("bgColor", "Black");
		// An unrecognized name keeps the previous color, which starts as 0, transparent black.
		if (bgColorAsString.equals("White")){
			bgColor=Color.WHITE;
		}
		if (bgColorAsString.equals("Black")){
			bgColor=Color.BLACK;
		}
		if (bgColorAsString.equals("Gray")){
			bgColor=Color.GRAY;
		}
		
	}
	
	private void changeTheme(String themeName){
		
		// The name is kept unsanitized for the on-screen label.
		currentTheme=themeName;
		
		// Sanitize the theme name, but create the theme array
	    themeName=themeName.replace(" ","").replace("-", "");
	    // For example, "Blazin Jell-O Rainbow" becomes BlazinJellORainbowTheme. getIdentifier
	    // returns 0 for an unknown name, and getStringArray then throws
	    // Resources.NotFoundException.
	    int  themeId= getResources().getIdentifier(themeName+"Theme", "array", getPackageName() );
		String[] colors = getResources().getStringArray( themeId );
		
		// Create the color scheme for the computation
		int numberOfColors=colors.length;  
		BoxPlane.ColorValues colorValues[]=new BoxPlane.ColorValues[numberOfColors];
		
	    for(int i=0; i<numberOfColors; i++)  
	    {  
	    	colorValues[i]=new BoxPlane.ColorValues();
	    	
	    	// Each entry must be "r g b" with single spaces and integers; fewer parts or
	    	// non-numbers throw. Color.rgb expects values from 0 to 255.
	    	String[] color=colors[i].split(" ");
	    	
	    	colorValues[i].red=Integer.parseInt(color[0]);
	    	colorValues[i].green=Integer.parseInt(color[1]);
	    	colorValues[i].blue=Integer.parseInt(color[2]);
	    } 	   	    
	    
	    boxPlane.setColorValues(colorValues);
		
	}

    }
}
