package com.talrivan.cupid.push;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * Hands the deep link of a tapped push or notification to the Dart side on the event channel
 * com.talrivan.cupid/push_link. A link that comes before Dart listens is held and sent on listen.
 */
public final class PushLinkExtractor implements EventChannel.StreamHandler {
    public static final String CHANNEL = "com.talrivan.cupid/push_link";
    private static final PushLinkExtractor INSTANCE = new PushLinkExtractor();

    private EventChannel.EventSink mEventSink;
    private String mPendingLink;

    private PushLinkExtractor() {
    }

    public static PushLinkExtractor getInstance() {
        return INSTANCE;
    }

    /** Called with the engine's messenger as the app starts. */
    public void attach(BinaryMessenger messenger) {
        new EventChannel(messenger, CHANNEL).setStreamHandler(this);
    }

    public synchronized void sendPushLinkIfNotNull(String link) {
        if (link == null) {
            return;
        }
        if (mEventSink != null) {
            mEventSink.success(link);
        } else {
            mPendingLink = link;
        }
    }

    @Override
    public synchronized void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
        String link = mPendingLink;
        mPendingLink = null;
        sendPushLinkIfNotNull(link);
    }

    @Override
    public synchronized void onCancel(Object arguments) {
        mEventSink = null;
    }
}
