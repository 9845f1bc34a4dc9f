/*
 * Gson TypeAdapter that hands the JSON form of ServerResponse over to the object's own writeTo and
 * readFrom. It passes the Gson instance along with the JsonFieldWriter when writing and the
 * factory when reading. JSON null and Java null map to each other in both directions.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class ServerResponseAdapter extends TypeAdapter implements JsonModelAdapter {
    private Gson gson;
    private JsonModelAdapterFactory typeFactory;
    private JsonFieldWriter context;

    // -----------------------------------------------------------------------------------------------------------------
    public ServerResponseAdapter(Gson gson, JsonModelAdapterFactory typeFactory, JsonFieldWriter context) {
        this.gson = gson;
        this.typeFactory = typeFactory;
        this.context = context;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final void write(JsonWriter out, Object value) throws IOException {
        // The raw adapter casts without a check, so a value of another type raises
        // ClassCastException.
        if (value == null) {
            out.nullValue();
            return;
        }

        ((ServerResponse) value).writeTo(gson, out, context);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final Object read(JsonReader in) throws IOException {
        // peek does not consume the token, so nextNull is needed to move the reader past the null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        ServerResponse result = new ServerResponse();
        result.readFrom(gson, in, typeFactory);
        return result;
    }
}
