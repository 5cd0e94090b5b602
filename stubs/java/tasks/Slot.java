// Stand-in for a task's slot: the gate that keeps its key mapped while open.
package tasks;

import jobs.Gate;

public final class Slot {
  public final Gate gate;

  public Slot(Gate gate) {
    this.gate = gate;
  }
}
