// Stand-in for the coroutine library's empty context.
package context;

public final class DefaultContext {
  public static final DefaultContext INSTANCE = new DefaultContext();

  private DefaultContext() {}

  @Override
  public String toString() {
    return "DefaultContext";
  }
}
