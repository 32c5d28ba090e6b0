/*
 * Robolectric tests that press MainActivity's buttons and take, from the shadow, the intent the
 * activity would start. For the version button, they also build VersionActivity from that intent
 * and check its screen.
 */
package eu.belronor.roggenbuck.ungamekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void versionButtonShowsVersionWithUpToMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_version).performClick();
        // No activity really starts; the shadow only records the intent for the test to take back
        // here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup() runs the full create, start and resume sequence, so the layout and the action
        // bar exist before the asserts.
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
        TextView txt = version.findViewById(R.id.txt_version);
        // The whole string is compared, so any change in how the version text is formatted fails
        // this test.
        assertEquals("77, 25", txt.getText().toString());
        assertEquals(version.getResources().getColor(R.color.colorPrimary), txt.getCurrentTextColor());
        // Masks out only the home-as-up bit, so other display options may be set as well.
        assertTrue((version.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up arrow goes to the parent that the manifest names.
        assertEquals(MainActivity.class.getName(), version.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void searchButtonStartsSearchWithTypedGame() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.edt_game)).setText("Tetris");
        main.findViewById(R.id.btn_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the typed text unchanged under the key "game".
        assertEquals("Tetris", intent.getStringExtra("game"));
    }
}
