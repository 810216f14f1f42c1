/*
 * Builds a settings screen in code: three single-line fields filled from Hook's saved server
 * config, then a Save button, stacked in one vertical layout. The Save button writes the fields
 * back through Hook.setServerConfig. Each field keeps its opening value in its tag, which lets
 * save fall back to it for blank input.
 */
package com.bravilix;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.Hook;

import org.json.JSONObject;

/**
 * Edits the api server, CDN server and fps that the game reads through Hook. With the extra
 * "startgame" the game starts after saving; without it the screen closes.
 */
public class ServerSettingActivity extends AppCompatActivity {
    private EditText apiServer;
    private EditText cdnServer;
    private EditText fps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject config = Hook.getServerConfig(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        apiServer = addField(layout, "API server", config.optString("api_server"));
        cdnServer = addField(layout, "CDN server", config.optString("cdn_server"));
        // optInt gives 0 when the config has no fps, so the field then shows "0".
        fps = addField(layout, "FPS", String.valueOf(config.optInt("fps")));
        // A number-only keyboard keeps the fps text to digits for the parseInt in save.
        fps.setInputType(InputType.TYPE_CLASS_NUMBER);

        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(v -> save());
        layout.addView(save);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        // The tag is what valueOf returns when the field is left blank.
        field.setTag(value);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }

    /**
     * A field left empty keeps the value the screen was opened with.
     */
    private void save() {
        // Blank fields come back as their opening values, for example "60" for an untouched fps,
        // so parseInt gets the text the screen opened with.
        Hook.setServerConfig(this, valueOf(apiServer), valueOf(cdnServer),
                Integer.parseInt(valueOf(fps)));

        // Starting LauncherActivity hands control back to the launch flow. finish runs either way,
        // so this screen leaves the back stack.
        if (getIntent().getBooleanExtra("startgame", false)) {
            startActivity(new Intent(this, LauncherActivity.class));
        }
        finish();
    }

    private static String valueOf(EditText field) {
        String text = field.getText().toString().trim();
        return text.isEmpty() ? (String) field.getTag() : text;
    }
}
