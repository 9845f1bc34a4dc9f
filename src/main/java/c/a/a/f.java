package c.a.a;

/** Marks the Gson adapters of the JSON models, which b_2 makes and which write and read the models' own fields. */
public interface f {
}
