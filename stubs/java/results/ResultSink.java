// Stand-in for the Flutter engine's method-channel result: the Dart caller's answer.
package results;

public interface ResultSink {
  void success(Object result);

  void error(String code, String message, Object details);

  void notImplemented();
}
