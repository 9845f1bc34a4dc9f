package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Makes the adapters of the JSON models for any Gson (the models name it with @JsonAdapter), and is what the
 * models read their field values through.
 */
public final class JsonModelAdapterFactory implements TypeAdapterFactory {
    private final JsonFieldWriter writer = new JsonFieldWriter();

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> c = type.getRawType();
        if (c == UserInfo.class) {
            return new UserInfoAdapter(gson, this, writer);
        }
        if (c == UserSettings.class) {
            return new UserSettingsAdapter(gson, this, writer);
        }
        return c == ServerResponse.class ? new ServerResponseAdapter(gson, this, writer) : null;
    }

    public <T> T field(Gson gson, JsonReader in, Class<T> type) throws IOException {
        return gson.getAdapter(type).read(in);
    }
}
