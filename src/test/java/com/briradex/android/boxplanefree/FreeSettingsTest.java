/*
 * Starts the FreeSettings activity through Robolectric's full setup and checks that the text in
 * its content view mentions having no options.
 */
package com.briradex.android.boxplanefree;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeSettingsTest {

    @Test
    public void showsWhatTheFreeVersionDoes() {
        FreeSettings settings = Robolectric.buildActivity(FreeSettings.class).setup().get();
        String text = WallpaperPreview.shownText(settings).toString();
        assertTrue(text, text.contains("no options"));
    }
}
