/*
 * Builds MainActivity through setup(), which runs onCreate and onResume, then clicks its buttons.
 * Each test checks the "config" JSON in the "nulo" preferences or the status text. DnsVpnService's
 * static counters are set directly to drive the status, and ShadowVpnService.setPrepareResult
 * makes prepare() return a consent intent.
 */
package app.nulo.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final Activity activity = controller.get();

    private JSONObject config() throws Exception {
        return new JSONObject(activity.getSharedPreferences("nulo", Context.MODE_PRIVATE).getString("config", null));
    }

    @Test public void conectarAsksForConsentThenStartsTheService() {
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        activity.findViewById(R.id.connect).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The consent screen is requested, and no service starts before its result arrives.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertSame(consent, asked.intent);
        assertNull(shadow.getNextStartedService());
        // receiveResult passes RESULT_OK to onActivityResult, which starts DnsVpnService.
        shadow.receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(DnsVpnService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test public void statusShowsTheServiceCounters() {
        // These statics are shared with other tests, so connected is set back to false right after
        // the status is read.
        DnsVpnService.connected = true;
        DnsVpnService.blocked.set(3); DnsVpnService.passed.set(5); DnsVpnService.errors.set(1); DnsVpnService.lastSeen.set(0);
        // Pausing and resuming runs onResume, which calls show().
        controller.pause().resume();
        String status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        DnsVpnService.connected = false;
        assertEquals("Conectado\nBloqueadas: 3 · Resueltas: 5 · Errores: 1\nÚltima consulta: ninguna", status);
        // A nonzero lastSeen is shown as a time; the resume click's save() refreshes the status.
        DnsVpnService.lastSeen.set(System.currentTimeMillis());
        activity.findViewById(R.id.resume).performClick();
        status = ((TextView) activity.findViewById(R.id.status)).getText().toString();
        assertTrue(status, status.startsWith("Desconectado") && !status.endsWith("ninguna"));
    }

    @Test public void pauseThenResumeLeaveTheConfigTheServiceReads() throws Exception {
        // Pause starts from the default config: "on" false, "until" about an hour ahead (5 s
        // tolerance), and the default mode and empty lists kept.
        activity.findViewById(R.id.pause).performClick();
        JSONObject paused = config();
        assertFalse(paused.getBoolean("on"));
        assertEquals(System.currentTimeMillis() + 3_600_000, paused.getLong("until"), 5_000);
        assertEquals("balanced", paused.getString("mode"));
        assertEquals(0, paused.getJSONArray("skip").length() + paused.getJSONArray("allow").length());
        activity.findViewById(R.id.resume).performClick();
        assertTrue(config().getBoolean("on"));
    }

    @Test public void settingsAreSavedAndShownAgain() throws Exception {
        LinearLayout networks = activity.findViewById(R.id.networks);
        // One box per network in the asset; the third box is "criteo".
        assertEquals(7, networks.getChildCount());
        ((CheckBox) networks.getChildAt(2)).setChecked(false);
        ((RadioButton) activity.findViewById(R.id.custom)).setChecked(true);
        ((EditText) activity.findViewById(R.id.allow)).setText(" Ads.Example.COM \n\n  \nnulo.app");
        activity.findViewById(R.id.save).performClick();
        JSONObject config = config();
        assertEquals("custom", config.getString("mode"));
        assertEquals("[\"criteo\"]", config.getJSONArray("skip").toString());
        assertEquals("[\"ads.example.com\",\"nulo.app\"]", config.getJSONArray("allow").toString());
        // "on" keeps its default because save only sets mode, skip and allow.
        assertTrue(config.getBoolean("on"));
        // A new activity must read back the saved choices, with the allow text rejoined one domain
        // per line.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout shown = again.findViewById(R.id.networks);
        assertFalse(((CheckBox) shown.getChildAt(2)).isChecked());
        assertTrue(((CheckBox) shown.getChildAt(1)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.custom)).isChecked());
        assertEquals("ads.example.com\nnulo.app\n", ((EditText) again.findViewById(R.id.allow)).getText().toString());
    }
}
