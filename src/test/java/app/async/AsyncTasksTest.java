/*
 * Robolectric tests that build ResultProvider and TaskRunnable objects for several kind numbers
 * and check the effect each one has. The first test counts fully drawn reports on ContentHost and
 * watches when a PendingResult becomes done, both on the main thread and from another thread. The
 * second hands each kind a real target and checks what reaches it.
 */
package app.async;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;

import app.netchange.GatedRunnable;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import java.util.ArrayList;
import java.util.List;
import jobs.TaskNode;
import jobs.TaskResult;
import lang.Unit;
import org.chromium.net.NetworkChangeNotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncTasksTest {
    @Test
    public void providersReportAndRegisterOnTheMainLooper() throws Exception {
        ContentHost host = new ContentHost();
        assertSame(Unit.INSTANCE, new ResultProvider(host, 0).invoke());
        LazyState lazy = (LazyState) new ResultProvider(host, 1).invoke();
        // Between them, the two invocations have reported once so far.
        assertEquals(1, host.reportCount());
        lazy.getValue();
        lazy.getValue();
        // The second getValue adds nothing, since LazyState runs its initializer only once.
        assertEquals(2, host.reportCount());

        ContentHost fresh = new ContentHost();
        PendingResult onMain = (PendingResult) new ResultProvider(fresh, 2).invoke();
        assertFalse(onMain.isDone());
        // On the main thread the result is registered at once, so this one report completes it.
        fresh.reportFullyDrawn();
        assertTrue(onMain.isDone());

        ContentHost later = new ContentHost();
        PendingResult[] offMain = new PendingResult[1];
        Thread other =
                new Thread(() -> offMain[0] = (PendingResult) new ResultProvider(later, 2).invoke());
        other.start();
        other.join();
        later.reportFullyDrawn();
        assertFalse(offMain[0].isDone()); // registration still queued on the main looper
        // Idling runs the queued registration, and Notifier.register checks the result straight
        // away, so the report that came first still completes it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offMain[0].isDone());
    }

    @Test
    public void taskRunnablesReachTheirEffects() {
        List<Object> got = new ArrayList<>();
        GatedRunnable gate =
                new GatedRunnable(RuntimeEnvironment.getApplication(), new NetworkChangeNotifier());
        // Kind 1 runs its action only once the gate is ready; enabled stays false throughout.
        new TaskRunnable(gate, 1, (Runnable) () -> got.add("early")).run();
        gate.ready = true;
        new TaskRunnable(gate, 1, (Runnable) () -> got.add("ready")).run();
        new TaskRunnable((font.FontCallback) got::add, 6, Typeface.DEFAULT_BOLD).run();
        assertEquals(List.of("ready", Typeface.DEFAULT_BOLD), got);

        JobInfoSchedulerService service =
                Robolectric.buildService(JobInfoSchedulerService.class).get();
        // Kind 7 finishes the job service's job without asking for a reschedule.
        new TaskRunnable(service, 7, null).run();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());

        List<Object> seen = new ArrayList<>();
        TaskNode[] node = new TaskNode[1];
        node[0] = new TaskNode(() -> seen.add(node[0].outcome));
        TaskResult result = new TaskResult(() -> seen.add(node[0].outcome), null, null);
        // Kind 8 leads to one record taken before the node has an outcome and one taken after it
        // holds the result.
        new TaskRunnable(node[0], 8, result).run();
        assertEquals(java.util.Arrays.asList(null, result), seen);

        tasks.TaskQueue queue = new tasks.TaskQueue(1);
        TaskNode finished = new TaskNode(() -> {});
        TaskNode waiting = new TaskNode(() -> {});
        finished.outcome = new TaskResult(() -> {}, new tasks.Slot(() -> false), "key");
        queue.running.add(finished);
        queue.waiting.add(waiting);
        queue.byKey.put("key", finished);
        // Kind 9 clears the finished node's key entry while each list keeps the one node it held.
        new TaskRunnable(queue, 9, finished).run();
        assertEquals(List.of(finished), new ArrayList<>(queue.running)); // scheduled first
        assertEquals(List.of(waiting), new ArrayList<>(queue.waiting));
        assertTrue(queue.byKey.isEmpty());
    }
}
