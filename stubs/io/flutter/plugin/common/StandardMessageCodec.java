// Stand-in for Flutter's StandardMessageCodec (the engine is the host and is not served): values pass as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
}
