/*
 * The model's fields are moved one by one through the factory that @JsonAdapter names, so Gson
 * writes and reads them in the same way as the other models.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** The licence query and registration message the settings app sends to the licence server. */
@JsonAdapter(JsonModelAdapterFactory.class)
public final class UserInfo {
    public String torrevexVersion;
    public String userAccount;
    public String name;
    public String machineId;
    public boolean licenseRegisterRequest;

    /**
     * licenseRegisterRequest is a boxed primitive, so it is always written. Any string field that
     * is null is left out, so a partly filled request carries only the keys that are set.
     */
    void writeTo(Gson gson, JsonWriter out, JsonFieldWriter context) throws IOException {
        out.beginObject();
        context.field(gson, out, "torrevexVersion", torrevexVersion);
        context.field(gson, out, "userAccount", userAccount);
        context.field(gson, out, "name", name);
        context.field(gson, out, "machineId", machineId);
        context.field(gson, out, "licenseRegisterRequest", licenseRegisterRequest);
        out.endObject();
    }

    /**
     * Keys can come in any order. Unknown keys are skipped, and a key that is absent keeps the
     * field's current value.
     */
    void readFrom(Gson gson, JsonReader in, JsonModelAdapterFactory typeFactory) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "torrevexVersion" -> torrevexVersion = typeFactory.field(gson, in, String.class);
                case "userAccount" -> userAccount = typeFactory.field(gson, in, String.class);
                case "name" -> name = typeFactory.field(gson, in, String.class);
                case "machineId" -> machineId = typeFactory.field(gson, in, String.class);
                case "licenseRegisterRequest" -> licenseRegisterRequest = typeFactory.field(gson, in, Boolean.class);
                default -> in.skipValue();
            }
        }
        in.endObject();
    }
}
