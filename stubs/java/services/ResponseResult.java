// Stand-in for the billing library's result: a response code and a debug message.
package services;

public final class ResponseResult {
  public final int code;
  public final String message;

  public ResponseResult(int code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    return "Response Code: " + code + ", Debug Message: " + message;
  }
}
