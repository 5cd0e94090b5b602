// Stand-in for the billing library's one-value callback.
package services;

public interface ValueConsumer {
  void accept(Object value);
}
