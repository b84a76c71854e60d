/*
 * Formats every live thread's name, group, state and stack into one text block, ordered by thread
 * id. The thread passed in, or the calling thread when none is given, gets a "(crashed)" or
 * "(requesting)" mark after its state.
 */
package app.diagnostics;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints the list of currently visible threads.
 */
public final class ThreadDumper {

    public static String dumpThreads(Thread crashThread) {
        String headerSuffix = " (crashed)";
        if (crashThread == null) {
            crashThread = Thread.currentThread();
            headerSuffix = " (requesting)";
        }

        final StringBuilder s = new StringBuilder();
        // Sorting by getId gives a stable order in place of the unspecified order of the map from
        // getAllStackTraces.
        final Map<Thread,StackTraceElement[]> stacks =
            new TreeMap<Thread,StackTraceElement[]>(new Comparator<Thread>() {
                @Override
                public int compare(Thread t1, Thread t2) {
                    final long id1 = t1.getId();
                    final long id2 = t2.getId();
                    return id1 == id2 ? 0 : id1 < id2 ? -1 : 1;
                }
            }
        );
        stacks.putAll(Thread.getAllStackTraces());

        // ith counts positions in sorted order, not thread ids, so "Thread 0" is the thread with
        // the lowest id.
        int ith = 0;
        for (Map.Entry<Thread,StackTraceElement[]> e : stacks.entrySet()) {
            if (ith > 0) {
                s.append("\n");
            }
            Thread t = e.getKey();
            String tprefix = "Thread " + ith + " ";

            s.append(tprefix);
            s.append("name: ");
            s.append(t.getName());
            ThreadGroup group = t.getThreadGroup();
            // getThreadGroup returns null once a thread has terminated, which can happen between
            // the snapshot and this line.
            if (group != null) {
                s.append(" (");
                s.append(group.getName());
                s.append(")");
            }
            s.append("\n");

            s.append(tprefix);
            s.append("state: ");
            s.append(t.getState().name());
            // The mark goes only on the matching thread; if that thread is not in the snapshot, no
            // mark appears.
            if (t.equals(crashThread)) {
                s.append(headerSuffix);
            }
            s.append("\n");

            StackTraceElement[] stack = e.getValue();
            // Threads with no frames get only their name and state lines.
            if (stack.length > 0) {
                s.append(tprefix);
                s.append("stacktrace:\n");
                int ifr = 0;
                for (StackTraceElement frame : stack) {
                    // Left-justified width 3 keeps frame text aligned up to frame 999, for example
                    // "7   " for frame 7; Locale.US keeps the digits ASCII.
                    s.append(String.format(Locale.US, "%-3d ", ifr));
                    s.append(frame.getClassName());
                    s.append(".");
                    s.append(frame.getMethodName());
                    s.append("(");
                    s.append(frame.getFileName());
                    s.append(":");
                    s.append(frame.getLineNumber());
                    s.append(")\n");
                    ++ifr;
                }
            }
            ++ith;
        }

        return s.toString();
    }
}
