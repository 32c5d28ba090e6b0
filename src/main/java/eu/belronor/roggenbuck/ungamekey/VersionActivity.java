/*
 * Shows the build's version name and code, joined by a comma, in the primary color, with an up
 * button in the action bar.
 */
package eu.belronor.roggenbuck.ungamekey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class VersionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView txt = findViewById(R.id.txt_version);
        txt.setTextColor(getResources().getColor(R.color.colorPrimary));
        // With the values in BuildConfig this reads "77, 25".
        txt.setText(BuildConfig.VERSION_NAME+", "+BuildConfig.VERSION_CODE);
    }
}
