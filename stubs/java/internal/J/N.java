// Stand-in for the Chromium/Cronet native bridge: each entry point records its call, in order.
package internal.J;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each entry point only appends a "name(args)" string to calls and runs no native code, unlike
 * Chromium's generated bridge, whose methods call into native code.
 */
public final class N {
  /** Every call as "name(arg, ...)", in the order the calls arrived. */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

  private N() {}

  private static void record(String name, Object... args) {
    StringBuilder call = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      if (i > 0) call.append(", ");
      call.append(args[i] instanceof long[] ? Arrays.toString((long[]) args[i]) : args[i]);
    }
    calls.add(call.append(')').toString());
  }

  /** Connection type change: observer, type, default network id. */
  public static void connectionTypeChanged(long observer, int type, int defaultNetId) {
    record("connectionTypeChanged", observer, type, defaultNetId);
  }

  public static void MiJIMrTb(long observer, long value) {
    record("MiJIMrTb", observer, value);
  }

  public static void MDpuHJTB(long observer, long networkHandle) {
    record("MDpuHJTB", observer, networkHandle);
  }

  public static void MBT1i5cd(long observer, long timestamp, int netId) {
    record("MBT1i5cd", observer, timestamp, netId);
  }

  public static void MpF$179U(long observer, long[] handles) {
    record("MpF$179U", observer, handles);
  }

  public static void MYwg$x8E(long handle) {
    record("MYwg$x8E", handle);
  }

  public static void M6Dz0nZ5(long contextHandle, Object requestContext) {
    record("M6Dz0nZ5", contextHandle, requestContext);
  }

  public static void Ml5G_GLY(long startHandle, ArrayList<?> snapshot) {
    record("Ml5G_GLY", startHandle, snapshot);
  }
}
