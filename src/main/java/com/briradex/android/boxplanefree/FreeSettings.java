/*
 * Activity that only inflates the freesettings layout when created and adds no behaviour of its
 * own.
 */
package com.briradex.android.boxplanefree;

import android.app.Activity;
import android.os.Bundle;

//shows in setting
public class FreeSettings extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.freesettings);
}
}
