/*
 * Keeps one shared protobuf ExtensionRegistryLite that starts empty; the field is volatile, so a
 * replacement becomes visible to all threads.
 */
package app.protostream;

import com.google.protobuf.ExtensionRegistryLite;

public abstract class RegistryHolder {
  public static volatile ExtensionRegistryLite registry = ExtensionRegistryLite.getEmptyRegistry();
}
