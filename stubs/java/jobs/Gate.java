// Stand-in for a job gate.
package jobs;

public interface Gate {
  boolean isOpen();
}
