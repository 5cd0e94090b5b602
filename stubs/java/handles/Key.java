// Stand-in for a registration key; identity is equality.
package handles;

public final class Key {}
