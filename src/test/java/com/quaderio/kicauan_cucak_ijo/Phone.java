package com.quaderio.kicauan_cucak_ijo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, as the system would do it: it answers the app's binds with
 * the bound services, hands every started intent to its service (one running instance per class,
 * an IntentService's work on its own worker thread) and delivers what the main thread is posted,
 * until the app is quiet: no service at work, no AsyncTask running and nothing left to deliver.
 */
final class Phone {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private final Map<Service, Integer> lastStartId = new HashMap<Service, Integer>();
    private int nextStartId = 1;

    Phone() {
        // A new process starts without the broadcast receivers of earlier tests' components.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bindable(AudioService.class, "com.quaderio.kicauan_cucak_ijo.audio.action.START");
        bindable(AudioService.class, "com.quaderio.kicauan_cucak_ijo.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.quaderio.kicauan_cucak_ijo.AudioCache.action.START");
    }

    /**
     * Starts an activity by the intent, as the launcher would, and runs what it starts.
     */
    <A extends Activity> ActivityController<A> start(Class<A> activityClass, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    <A extends Activity> ActivityController<A> launch(Class<A> activityClass) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, activityClass);
        return start(activityClass, intent);
    }

    /**
     * The running instance of a service, created as the system creates it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Answers a bind by the intent with the running service's binder.
     */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /**
     * Runs started services and delivers posted work until nothing more happens, for at most
     * ten seconds.
     */
    void settle() {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            Iterator<Map.Entry<Class<?>, Service>> it = running.entrySet().iterator();
            while (it.hasNext()) {
                Service service = it.next().getValue();
                Integer startId = lastStartId.get(service);
                if (startId != null) {
                    if (shadowOf(service).getStopSelfId() == startId) {
                        lastStartId.remove(service);
                        service.onDestroy();
                        it.remove();
                    }
                    busy = true;
                }
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Runs the app until the condition holds, for work on threads of the app's own.
     */
    void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            settle();
        }
    }

    private void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(serviceClass);
        int startId = nextStartId++;
        if (service instanceof IntentService) {
            lastStartId.put(service, startId);
        }
        service.onStartCommand(intent, 0, startId);
    }
}
