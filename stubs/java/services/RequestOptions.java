// Stand-in for the billing library's request parameters.
package services;

public final class RequestOptions {}
