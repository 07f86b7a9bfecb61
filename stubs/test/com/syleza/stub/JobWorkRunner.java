// Stand-in for the device's job scheduler under Robolectric: keeps the work JobIntentService enqueues and runs it through the service on a worker thread that lives on between jobs.
package com.syleza.stub;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's scheduler drops enqueued work; this one keeps it. runAll hands each item, and the
 * work that item enqueues, to its service's onHandleWork, one at a time on one worker thread that
 * lives on between jobs, as the device's pool threads do. Use with @Config(shadows = JobWorkRunner.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWorkRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> queue = new ArrayList<>();
    // one worker that lives on between jobs, as the threads of the device's pool do
    private static ExecutorService worker = newWorker();

    private static ExecutorService newWorker() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JobWorkRunner");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            queue.add(new Object[]{job.getService().getClassName(), work.getIntent()});
        }
        return super.enqueue(job, work);
    }

    /** The actions of the work waiting, in order. */
    public static List<String> pending() {
        List<String> actions = new ArrayList<>();
        synchronized (queue) {
            for (Object[] item : queue) {
                actions.add(((Intent) item[1]).getAction());
            }
        }
        return actions;
    }

    /** Drops the waiting work and starts a new worker thread, as a new process would. */
    public static void clear() {
        synchronized (queue) {
            queue.clear();
        }
        worker.shutdown();
        worker = newWorker();
    }

    /** Runs work until none is left; a job's uncaught exception is rethrown. Returns how many ran. */
    public static int runAll() throws Exception {
        int count = 0;
        while (true) {
            Object[] item;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return count;
                }
                item = queue.remove(0);
            }
            Service service = Robolectric.setupService(Class.forName((String) item[0]).asSubclass(Service.class));
            Method onHandleWork = findOnHandleWork(service.getClass());
            onHandleWork.setAccessible(true);
            try {
                worker.submit(() -> onHandleWork.invoke(service, item[1])).get(30, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw (Exception) cause;
            }
            count++;
        }
    }

    private static Method findOnHandleWork(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException("onHandleWork");
    }
}
