/*
 * Immutable holder that pairs a string key with a string value.
 */
package app.ui;

public final class KeyValuePair {
  public final String key, value;

  public KeyValuePair(String k, String v) {
    key = k;
    value = v;
  }
}
