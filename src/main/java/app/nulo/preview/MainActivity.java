/*
 * Runs the filter's control screen. Connect asks for VPN consent, then starts DnsVpnService in the
 * foreground; disconnect sends it a STOP intent. Pause, resume and save all go through save(),
 * which reads the whole JSON config from the "nulo" preferences, applies one Change and writes it
 * back. onCreate builds one checkbox per network in the web/networks.json asset and fills the mode
 * and allow fields from the stored config. show() reads DnsVpnService's static flag and counters
 * directly, so the status is only as fresh as the last onResume or button press.
 */
package app.nulo.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Connects and disconnects the filter, shows its status, pauses it and edits the config it reads. */
public class MainActivity extends Activity {
    /**
     * One edit to the config object, run by save() between its read and its write; a JSONException
     * it throws becomes an IllegalStateException.
     */
    private interface Change { void apply(JSONObject config) throws JSONException; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        findViewById(R.id.connect).setOnClickListener(v -> {
            // prepare() returns null once the user has consented to this app's VPN.
            Intent consent = VpnService.prepare(this);
            // When consent already exists, calling onActivityResult with RESULT_OK sends both
            // paths through the same start code.
            if (consent != null) startActivityForResult(consent, 1); else onActivityResult(1, RESULT_OK, null);
        });
        // startService only queues STOP, so show() here can still read the state from before the
        // service handles it.
        findViewById(R.id.disconnect).setOnClickListener(v -> { startService(new Intent(this, DnsVpnService.class).setAction("STOP")); show(); });
        // The service filters again by itself once 'until' has passed.
        findViewById(R.id.pause).setOnClickListener(v -> save(config -> config.put("on", false).put("until", System.currentTimeMillis() + 3_600_000)));
        // Only "on" changes; any "until" left by pause stays in the config.
        findViewById(R.id.resume).setOnClickListener(v -> save(config -> config.put("on", true)));
        LinearLayout networks = findViewById(R.id.networks);
        RadioGroup mode = findViewById(R.id.mode);
        EditText allow = findViewById(R.id.allow);
        // The networks, mode and allow views are captured here and read when Save is clicked, not
        // when the listener is set.
        findViewById(R.id.save).setOnClickListener(v -> save(config -> {
            // A cleared network is skipped; allowed domains are one a line, blank lines left out.
            JSONArray skip = new JSONArray(), allowed = new JSONArray();
            // Each child is one of the CheckBoxes added below, with the network id as its text.
            for (int i = 0; i < networks.getChildCount(); i++) {
                CheckBox check = (CheckBox) networks.getChildAt(i);
                if (!check.isChecked()) skip.put(check.getText().toString());
            }
            // Example: " Ads.Example.COM \n\n  \nnulo.app" gives ["ads.example.com","nulo.app"].
            // Locale.ROOT keeps lower-casing the same in every device language.
            for (String line : allow.getText().toString().split("\n")) if (!line.trim().isEmpty()) allowed.put(line.trim().toLowerCase(Locale.ROOT));
            // Any checked button other than custom is stored as "balanced". Keys not put here,
            // such as "on", keep their stored values.
            config.put("mode", mode.getCheckedRadioButtonId() == R.id.custom ? "custom" : "balanced").put("skip", skip).put("allow", allowed);
        }));
        try (InputStream stream = getAssets().open("web/networks.json")) {
            JSONObject config = config();
            // Io.read caps the asset at 200_000 bytes. A missing "skip" or "allow" key throws here
            // and the activity fails to start.
            JSONArray list = new JSONArray(new String(Io.read(stream, 200_000), StandardCharsets.UTF_8)), skip = config.getJSONArray("skip"), allowed = config.getJSONArray("allow");
            for (int i = 0; i < list.length(); i++) {
                CheckBox check = new CheckBox(this);
                // Every network starts checked and is cleared only if its id is in "skip". A skip
                // id not in the list gets no box, so the next save drops it.
                check.setText(list.getJSONObject(i).getString("id")); check.setChecked(true);
                for (int j = 0; j < skip.length(); j++) if (skip.getString(j).equals(check.getText().toString())) check.setChecked(false);
                networks.addView(check);
            }
            mode.check("custom".equals(config.optString("mode")) ? R.id.custom : R.id.balanced);
            StringBuilder text = new StringBuilder();
            // Each domain gets a trailing newline, and save's blank-line filter makes that round
            // trip unchanged.
            for (int i = 0; i < allowed.length(); i++) text.append(allowed.getString(i)).append('\n');
            allow.setText(text);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Override protected void onResume() { super.onResume(); show(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Only an approved consent starts the service; a refusal just refreshes the status.
        if (result == RESULT_OK) startForegroundService(new Intent(this, DnsVpnService.class));
        show();
    }

    private JSONObject config() throws JSONException {
        // DnsVpnService.DEFAULT_CONFIG is used until the first save writes "config".
        return new JSONObject(getSharedPreferences("nulo", MODE_PRIVATE).getString("config", DnsVpnService.DEFAULT_CONFIG));
    }

    /** Saves the whole config object, so every key the service reads stays. */
    private void save(Change change) {
        try {
            // Read, edit, then write the whole object, so an edit never drops keys it did not
            // touch.
            JSONObject config = config(); change.apply(config);
            getSharedPreferences("nulo", MODE_PRIVATE).edit().putString("config", config.toString()).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
        show();
    }

    private void show() {
        // A lastSeen of 0 means no query yet and shows "ninguna"; otherwise it is shown as a local
        // time of day.
        long last = DnsVpnService.lastSeen.get();
        ((TextView) findViewById(R.id.status)).setText((DnsVpnService.connected ? "Conectado" : "Desconectado")
                + "\nBloqueadas: " + DnsVpnService.blocked.get() + " · Resueltas: " + DnsVpnService.passed.get() + " · Errores: " + DnsVpnService.errors.get()
                + "\nÚltima consulta: " + (last == 0 ? "ninguna" : DateFormat.getTimeInstance().format(new Date(last))));
    }
}
