// Stand-in for Play services' key of an API; equal keys name the same API.
package client;

public final class ApiKey {
  public final String name;

  public ApiKey(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ApiKey && ((ApiKey) other).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
