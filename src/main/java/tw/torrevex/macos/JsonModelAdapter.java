package tw.torrevex.macos;

/** Marks the Gson adapters of the JSON models, which JsonModelAdapterFactory makes and which write and read the models' own fields. */
public interface JsonModelAdapter {
}
