package a.a.a;

/** Stands in for JUnique's message handler: answers a message sent to the running instance. */
public interface c {
    String a(String message);
}
