/*
 * Null checks used by the app's code: a null value or parameter throws a NullPointerException that
 * names it.
 */
package sk;

public final class Checks {
  private Checks() {
  }

  public static void assertNotNullValue(Object value, String expression) {
    if (value == null) {
      throw new NullPointerException(expression + " must not be null");
    }
  }

  public static void assertParameterNotNull(Object value, String name) {
    if (value == null) {
      throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
  }
}
