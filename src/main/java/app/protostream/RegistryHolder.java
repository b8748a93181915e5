package app.protostream;

import com.google.protobuf.t_2;

public abstract class RegistryHolder {
  /**
   * Volatile, so a new value is seen by all threads without a lock.
   */
  public static volatile t_2 registry = t_2.a();
}
