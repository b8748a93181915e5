/*
 * Holds a non-null protobuf default instance and the Parser obtained from it by calling h(7). It
 * also offers a static ThreadLocal cache, which gives each thread its own slot shared by all
 * instances.
 */
package app.protostream;

import com.google.protobuf.a_2;
import com.google.protobuf.c0_2;
import com.google.protobuf.Parser;

import app.tasks.TaskDescriptor;
import app.util.Checks;

/**
 * Holds a protobuf message's default instance together with the parser taken from it.
 */
public final class DefaultInstanceHolder implements TaskDescriptor {

  /**
   * Always -1; nothing in this class changes it.
   */
  public final int memoizedSize = -1;
  public final Parser schema;
  public final a_2 defaultInstance;

  public DefaultInstanceHolder(a_2 defaultInstance) {
    Checks.checkNotNull(defaultInstance, "defaultInstance cannot be null");
    this.defaultInstance = defaultInstance;
    this.schema = (Parser) ((c0_2) defaultInstance).h(7);
  }

  @SuppressWarnings("ThreadLocalUsage")
  public static final ThreadLocal cache = new ThreadLocal<>();

}
