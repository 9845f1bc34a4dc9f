package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** What the JSON models write their fields through: one name and value, left out when null as Gson does. */
public final class JsonFieldWriter {
    @SuppressWarnings("unchecked")
    public void field(Gson gson, JsonWriter out, String name, Object value) throws IOException {
        if (value != null) {
            out.name(name);
            gson.getAdapter((Class<Object>) value.getClass()).write(out, value);
        }
    }
}
