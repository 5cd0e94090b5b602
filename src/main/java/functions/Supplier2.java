package functions;

/** A computation without arguments. */
public interface Supplier2 {
  Object invoke();
}
