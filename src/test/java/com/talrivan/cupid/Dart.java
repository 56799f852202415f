package com.talrivan.cupid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side against a MainActivity started under Robolectric. */
public final class Dart {
    public final ActivityController<MainActivity> controller;
    public final DartExecutor messenger;

    private Dart(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.messenger = controller.get().getFlutterEngine().getDartExecutor();
    }

    public static Dart start() {
        return new Dart(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Recreates the activity for a configuration change while this engine is kept, as a host that
     * keeps its engine does, and hands the engine's plugins the new activity.
     */
    public ActivityController<MainActivity> recreate() {
        controller.get().getFlutterEngine().detachFromActivityForConfigChanges();
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().getFlutterEngine().attachToActivity(next.get(), next.get().getLifecycle());
        return next.start().postCreate(null).resume().visible();
    }

    /** Calls a method and waits for the answer; the main looper runs meanwhile. */
    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        messenger.invokeMethod(channel, method, arguments, answer);
        return answer.await();
    }

    /** Listens to an event channel; the events it sends land in the list. */
    public List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** What came back from a method call. */
    public static final class Answer implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }

        public Answer await() {
            waitFor(() -> answered);
            return this;
        }
    }
}
