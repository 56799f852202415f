// Stand-in for the Flutter engine's DartExecutor (the engine is the host and is not served).
// It carries messages both ways on the platform's thread; its Dart-side methods let the example
// or a test play the Dart side: call a method, handle native calls, listen to an event channel.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, callback == null ? reply -> { } : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    public boolean hasPlatformHandler(String channel) {
        return platformHandlers.containsKey(channel);
    }

    /** Dart side: calls a method on a platform channel; a channel nobody handles is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        BinaryMessageHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMessage(new MethodCall(method, arguments), reply -> MethodChannel.deliver(reply, result));
    }

    /** Dart side: receives the messages that native code sends on a channel. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** Dart side: handles the method calls that native code makes on a channel. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        setDartMessageHandler(channel, (message, reply) ->
                handler.onMethodCall((MethodCall) message, MethodChannel.replyResult(reply)));
    }

    /** Dart side: listens to an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        setDartMessageHandler(channel, (message, reply) -> MethodChannel.deliver(message, new MethodChannel.Result() {
            @Override
            public void success(Object event) {
                events.success(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                events.endOfStream();
            }
        }));
        MethodChannel.Result ignored = MethodChannel.replyResult(reply -> { });
        invokeMethod(channel, "listen", arguments, ignored);
    }

    /** Dart side: stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        setDartMessageHandler(channel, null);
        invokeMethod(channel, "cancel", arguments, MethodChannel.replyResult(reply -> { }));
    }
}
