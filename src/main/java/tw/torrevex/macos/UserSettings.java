/*
 * The fields are package-private with defaults of "5" and "". readFields only assigns keys that
 * are present, so a file that lacks a key keeps that default. The getters' names do not match the
 * fields they return, so check the return line before using one.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** What socks.json holds: the SOCKS proxy (applied as system properties) and the licence server's host and port. */
@JsonAdapter(JsonModelAdapterFactory.class)
public final class UserSettings {
    boolean socksEnabled;
    String socksVersion = "5";
    String socksHost = "";
    String socksPort = "";
    boolean socksAuth;
    String socksUser = "";
    String socksPassword = "";
    String licenseServerHost = "";
    String licenseServerPort = "";

    /**
     * Returns socksEnabled.
     */
    boolean getEnabled() {
        return socksEnabled;
    }

    String getVersion() {
        return socksVersion;
    }

    /**
     * Returns socksHost.
     */
    String getLastInput() {
        return socksHost;
    }

    /**
     * Returns socksPort.
     */
    String getOutputMode() {
        return socksPort;
    }

    /**
     * Returns socksAuth.
     */
    boolean getHidden() {
        return socksAuth;
    }

    /**
     * Returns socksUser.
     */
    String getLabel() {
        return socksUser;
    }

    /**
     * Returns socksPassword.
     */
    String getTitle() {
        return socksPassword;
    }

    /**
     * Returns licenseServerHost.
     */
    String getHint() {
        return licenseServerHost;
    }

    /**
     * Returns licenseServerPort.
     */
    String getNotes() {
        return licenseServerPort;
    }

    /**
     * The booleans are always written. The strings start as "" rather than null, so they are
     * written too, unless a read has set one to null. The password is written as it is held.
     */
    void writeFields(Gson gson, JsonWriter out, JsonFieldWriter context) throws IOException {
        out.beginObject();
        context.field(gson, out, "socksEnabled", socksEnabled);
        context.field(gson, out, "socksVersion", socksVersion);
        context.field(gson, out, "socksHost", socksHost);
        context.field(gson, out, "socksPort", socksPort);
        context.field(gson, out, "socksAuth", socksAuth);
        context.field(gson, out, "socksUser", socksUser);
        context.field(gson, out, "socksPassword", socksPassword);
        context.field(gson, out, "licenseServerHost", licenseServerHost);
        context.field(gson, out, "licenseServerPort", licenseServerPort);
        out.endObject();
    }

    /**
     * A JSON null for a string key sets that field to null. After that, writeFields leaves it out,
     * and SettingsPanel shows it as empty.
     */
    void readFields(Gson gson, JsonReader in, JsonModelAdapterFactory typeFactory) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "socksEnabled" -> socksEnabled = typeFactory.field(gson, in, Boolean.class);
                case "socksVersion" -> socksVersion = typeFactory.field(gson, in, String.class);
                case "socksHost" -> socksHost = typeFactory.field(gson, in, String.class);
                case "socksPort" -> socksPort = typeFactory.field(gson, in, String.class);
                case "socksAuth" -> socksAuth = typeFactory.field(gson, in, Boolean.class);
                case "socksUser" -> socksUser = typeFactory.field(gson, in, String.class);
                case "socksPassword" -> socksPassword = typeFactory.field(gson, in, String.class);
                case "licenseServerHost" -> licenseServerHost = typeFactory.field(gson, in, String.class);
                case "licenseServerPort" -> licenseServerPort = typeFactory.field(gson, in, String.class);
                default -> in.skipValue();
            }
        }
        in.endObject();
    }
}
