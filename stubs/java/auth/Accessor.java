// Stand-in for Play services' account accessor: the signed-in account.
package auth;

public final class Accessor {
  public final String account;

  public Accessor(String account) {
    this.account = account;
  }
}
