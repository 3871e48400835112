// Stand-in for Flutter's StandardMessageCodec (the Flutter engine is not part of this project):
// the Dart side of the stand-in hands over arguments unencoded, so it only names the codec.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
