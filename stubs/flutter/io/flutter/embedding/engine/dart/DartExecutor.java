// Stand-in for the Dart side of the Flutter screens (the Flutter engine and the Dart code are not
// part of this project): a caller sends method calls on a channel and reads the plugin's answer,
// and every call that the platform sends with invokeMethod is kept in order.
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** A call that the platform sent: its arguments are a JSON string or bytes. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    /** The platform's answer to a call from Dart; answered stays false until a result comes. */
    public static final class Reply {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;
    }

    private final FlutterEngine engine;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Call> received = new ArrayList<>();

    public DartExecutor(FlutterEngine engine) {
        this.engine = engine;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void invokeMethod(String channel, String method, Object arguments) {
        received.add(new Call(channel, method, arguments));
    }

    /** The calls that the platform has sent so far, oldest first. */
    public synchronized List<Call> getReceivedCalls() {
        return new ArrayList<>(received);
    }

    /** Sends a method call from Dart. A channel without a handler answers not implemented. */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.answered = true;
            reply.notImplemented = true;
            return reply;
        }
        MethodChannel.Result result = new MethodChannel.Result() {
            private void answer() {
                if (reply.answered) {
                    throw new IllegalStateException("Reply already submitted");
                }
                reply.answered = true;
            }

            @Override
            public void success(Object value) {
                answer();
                reply.value = value;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer();
                reply.errorCode = errorCode;
                reply.errorMessage = errorMessage;
            }

            @Override
            public void notImplemented() {
                answer();
                reply.notImplemented = true;
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** Creates a platform view of a registered type, as a Dart widget would. */
    public PlatformView createPlatformView(String viewType, int id, Object args) {
        return engine.createPlatformView(viewType, id, args);
    }
}
