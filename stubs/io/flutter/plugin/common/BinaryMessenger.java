// Stand-in for the Flutter engine's BinaryMessenger (the engine is the host and is not served).
// Messages pass as plain Java values; no codec runs.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message from the platform to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets the platform's handler of the messages that Dart sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
