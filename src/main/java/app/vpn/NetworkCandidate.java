/*
 * Holds one network with the three capability flags used to rank networks. Equality and hashing
 * cover all four fields, so two candidates match only when the network and every flag agree.
 */
package app.vpn;

import android.net.Network;

import runtime.Checks;

public final class NetworkCandidate {
   /**
    * Typed Object although the constructor only accepts a Network. bindSocketToBestNetwork casts
    * the chosen value back to Network.
    */
   public final Object network;
   public final boolean internet;
   public final boolean notVpn;
   public final boolean validated;

   public NetworkCandidate(Network network, boolean internet, boolean notVpn, boolean validated) {
      this.network = network;
      this.internet = internet;
      this.notVpn = notVpn;
      this.validated = validated;
   }

   @Override
   public final String toString() {
      return "Candidate(network=" + this.network + ", internet=" + this.internet + ", notVpn=" + this.notVpn + ", validated=" + this.validated + ")";
   }

   @Override
   public final int hashCode() {
      // Uses a 31-multiplier chain. A null network with all flags false hashes to ((0 + 1237) * 31
      // + 1237) * 31 + 1237 = 1228341, since Boolean.hashCode(false) is 1237.
      int networkHash = (this.network == null ? 0 : this.network.hashCode()) * 31;
      int internetHash = (java.lang.Boolean.hashCode(this.internet) + networkHash) * 31;
      int notVpnHash = (java.lang.Boolean.hashCode(this.notVpn) + internetHash) * 31;
      return java.lang.Boolean.hashCode(this.validated) + notVpnHash;
   }

   @Override
   public final boolean equals(java.lang.Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof NetworkCandidate)) {
         return false;
      } else {
         // The networks are compared first, and the flags only when the networks agree.
         return !Checks.areEqual(this.network, ((NetworkCandidate)other).network)
            ? false
            : (this.internet != ((NetworkCandidate)other).internet ? false : (this.notVpn != ((NetworkCandidate)other).notVpn ? false : this.validated == ((NetworkCandidate)other).validated));
      }
   }
}
