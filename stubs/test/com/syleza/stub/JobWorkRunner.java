// Stand-in for the device's job scheduler under Robolectric: keeps the work JobIntentService enqueues and runs it through the service on a worker thread.
package com.syleza.stub;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's scheduler drops enqueued work; this one keeps it. runAll hands each item, and the
 * work that item enqueues, to its service's onHandleWork, one at a time on a worker thread as the
 * device does. Use with @Config(shadows = JobWorkRunner.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWorkRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> queue = new ArrayList<>();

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

    public static void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /** Runs work until none is left; a job's uncaught exception is rethrown. Returns how many ran. */
    public static int runAll() throws Throwable {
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
            final Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, item[1]);
                } catch (InvocationTargetException e) {
                    failure[0] = e.getCause();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }, "JobWorkRunner");
            worker.start();
            worker.join(30000);
            if (failure[0] != null) {
                throw failure[0];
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
