/*
 * Checks under Robolectric that the application class named in the manifest is the one created,
 * and that its start-up work ran. Robolectric builds that application and calls its onCreate
 * before the test. All the assertions therefore read state left by that one start-up: the static
 * context accessor, the initialized-version preference and the default font.
 */
package fenteza.transport.app;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenteza.oasa.oasa_pilot224.R;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.data.LocalPrefs;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationStartsWhole() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationController);
        assertSame(app, ApplicationController.getContext());
        // The read defaults to 0, so only start-up code writing the key can produce the expected
        // 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(LocalPrefs.INITIALIZED_FOR_VERSION, 0));
        // Calligraphy gives inflated text the default font set in onCreate.
        TextView title = (TextView) LayoutInflater.from(new CalligraphyContextWrapper(app))
                .inflate(R.layout.row_scheds, null).findViewById(R.id.title);
        // Calligraphy's TypefaceUtils caches typefaces by asset path, so assertSame holds only if
        // the view got the very typeface loaded for the app's font field.
        assertSame(TypefaceUtils.load(app.getAssets(), ((ApplicationController) app).font), title.getTypeface());
    }
}
