package ai.evravia.jvminspect;

import java.util.HashMap;
import java.util.Map;

/** Objects handed out during one stop, keyed by id. */
final class Handles<T> {

  /**
   * Checked only in begin, so the map can grow past MAX within one stop and is cleared at the next
   * begin.
   */
  static final int MAX = 100_000;

  static final class Stale extends Exception {

    private static final long serialVersionUID = 1L;

    Stale(long id) {
      super("object " + id + " is not from this stop");
    }
  }

  private final Map<Long, T> objects = new HashMap<>();
  private Long generation;

  /** Drops old handles when the generation changes or the map has grown past MAX. */
  void begin(long it) {
    // The null check comes first because comparing a Long with a long unboxes it. The unboxing
    // also means values are compared, not references.
    if (generation == null || generation != it || objects.size() > MAX) {
      objects.clear();
    }
    generation = it;
  }

  void put(long id, T object) {
    objects.put(id, object);
  }

  /**
   * Stale for any id not put since the last clear, including ids from an earlier generation.
   */
  T get(long id) throws Stale {
    var it = objects.get(id);
    if (it == null) {
      throw new Stale(id);
    }
    return it;
  }
}
