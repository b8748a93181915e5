package app.protostream;

import com.google.protobuf.c0_2;
import com.google.protobuf.Parser;
import com.google.protobuf.o_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.tasks.TaskSource;

/**
 * InputStream over a protobuf message that is serialized only once reading starts.
 *
 * <p>Until then {@link #available()} returns the message's serialized size; afterwards it returns
 * the bytes left in the buffer, and 0 once the message has been read completely.
 */
public final class MessageInputStream extends InputStream implements TaskSource {

  /**
   * Non-null only until the first read call; after that every read goes through buffer and this
   * stays null.
   */
  public c0_2 source;

  public ByteArrayInputStream buffer;
  public final Parser parser;

  public MessageInputStream(c0_2 source, Parser parser) {
    this.source = source;
    this.parser = parser;
  }

  @Override
  @SuppressWarnings("NullableProblems")
  public int available() {
    if (source != null) {
      return source.c(null);
    } else if (buffer != null) {
      return buffer.available();
    } else {
      return 0;
    }
  }

  @Override
  public int read() {
    if (source != null) {
      // A single-byte read copies the whole message into a buffer, even if no more bytes are ever
      // read.
      buffer = new ByteArrayInputStream(source.d());
      source = null;
    }
    return (buffer != null) ? buffer.read() : -1;
  }

  @Override
  @SuppressWarnings("NullableProblems")
  public int read(byte[] b, int off, int len) throws IOException {
    // Only the first read call chooses the path; later calls find source null and use buffer, or
    // return -1.
    if (source != null) {
      int size = source.c(null);
      // An empty message ends the stream at once: both fields are cleared, so this call and every
      // later read return -1.
      if (size == 0) {
        source = null;
        buffer = null;
        return -1;
      } else if (len >= size) {
        // Enough room: serialize the message straight into the caller's array.
        o_2 output = new o_2(b, off, size);
        source.e(output);
        // The check runs before source is cleared, so a throw here leaves source set.
        if (output.Y() != 0) {
          throw new IllegalStateException("Did not write as much data as expected.");
        }
        source = null;
        buffer = null;
        return size;
      } else {
        // The caller's window is too small, so the whole message is buffered and handed out in
        // pieces. For size 100 and len 30, this call returns 30 bytes and later calls return the
        // other 70.
        buffer = new ByteArrayInputStream(source.d());
        source = null;
      }
    }
    return (buffer != null) ? buffer.read(b, off, len) : -1;
  }
}
