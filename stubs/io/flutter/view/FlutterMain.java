// Stand-in for Flutter's FlutterMain (the engine is the host and is not served).
package io.flutter.view;

public class FlutterMain {
    /** The path of a Flutter asset inside the APK's assets. */
    public static String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
