// Stand-in for Flutter's MessageCodec (the engine is the host and is not served): values pass as they are.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
