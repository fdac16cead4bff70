// Stand-in for Flutter's engine: no renderer and no Dart VM, only the executor's messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
