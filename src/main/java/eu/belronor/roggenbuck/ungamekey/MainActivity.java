/*
 * Entry screen with two buttons. The search button reads the text field at the moment of the click
 * and passes that text to SearchActivity. The version button opens VersionActivity with no extras.
 */
package eu.belronor.roggenbuck.ungamekey;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * The launcher: starts SearchActivity with the typed name as its "game" extra, or VersionActivity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Final so that the anonymous click listener can read it; the listener takes the field's
        // current text on each click, not once here.
        final EditText edt_game = findViewById(R.id.edt_game);
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, SearchActivity.class);
                // An empty field still sends the extra, as an empty string rather than null.
                i.putExtra("game", edt_game.getText().toString());
                startActivity(i);
            }
        });
        findViewById(R.id.btn_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, VersionActivity.class));
            }
        });
    }
}
