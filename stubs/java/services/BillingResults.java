// Stand-in for the billing library's fixed results; this app only ever answers with the error.
package services;

public final class BillingResults {
  public static final ResponseResult ERROR_RESULT =
      new ResponseResult(6, "An internal error occurred.");

  private BillingResults() {}
}
