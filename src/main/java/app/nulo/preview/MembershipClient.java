package app.nulo.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Asks the membership service whether this install may filter, and keeps the last answer. */
final class MembershipClient {
    private final SharedPreferences preferences;

    MembershipClient(Context context) { preferences = context.getSharedPreferences("nulo", Context.MODE_PRIVATE); }

    /** A failed request keeps the last answer. */
    void refresh() throws Exception {
        String install = preferences.getString("install", null);
        if (install == null) { install = UUID.randomUUID().toString(); preferences.edit().putString("install", install).apply(); }
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://nulo.app/membership?install=" + install).openConnection();
        try {
            connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
            if (connection.getResponseCode() != 200) throw new IOException();
            byte[] body;
            try (InputStream stream = connection.getInputStream()) { body = Io.read(stream, 4096); }
            preferences.edit().putBoolean("active", new JSONObject(new String(body, StandardCharsets.UTF_8)).getBoolean("active")).apply();
        } finally { connection.disconnect(); }
    }

    /** False until the membership service has answered that this install is a member. */
    boolean canFilter() { return preferences.getBoolean("active", false); }
}
