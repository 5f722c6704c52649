/*
 * Stand-in for Android's own part of starting this app: not app code and not a test.
 *
 * Robolectric records startService and bindService but runs neither. AndroidHost plays the system
 * around the app's real classes: it starts an activity through create/start/postCreate/resume/visible,
 * creates the real services that the app starts or binds, hands them their intents (onStartCommand,
 * an IntentService's work on its own worker thread) and their binders (registered for bindService
 * before a screen binds), stops the ones that stop themselves, and idles the main looper between.
 * main() is the start command (mvn test-compile exec:exec@start -Dscreen=Class): it starts the named
 * screen, or the manifest's launcher, and prints the texts the screen shows.
 *
 * Use: start(Class) or start(Intent) for a screen; run() after a step that starts services, and
 * deliver() where a test must act while an IntentService is still working; service(Class) for the
 * running instance.
 */
package com.mivorio.dev453956.app918959;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidHost {

    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** Starts the screen as the launcher does. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** Starts the screen that the intent names (from startActivity, a PendingIntent or a test). */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        prepare();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent)
                .create().start().postCreate(null).resume().visible();
        run();
        return controller;
    }

    /** The running instance of a service, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        prepare();
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, new Intent(application, serviceClass)).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Runs what the app has asked of the system until nothing is left: services and main looper. */
    public static void run() {
        for (int round = 0; round < 200; round++) {
            boolean busy = deliver();
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Looper worker = workerLooper(controller.get());
                if (worker != null) { // a destroyed service, whose looper quit, is no longer listed
                    // idle() waits for the message being handled too, which the queue no longer holds
                    busy |= !worker.getQueue().isIdle();
                    shadowOf(worker).idle();
                }
            }
            busy |= stopSelfStopped();
            if (!busy && round > 0) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** Hands the started and stopped services their intents and idles the main looper, without waiting for workers. */
    public static boolean deliver() {
        prepare();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication app = shadowOf(application);
        boolean busy = false;
        for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
            if (binds.remove(new Intent.FilterComparison(intent))) {
                continue; // Robolectric lists a bindService intent as started too
            }
            Class<? extends Service> serviceClass = serviceClass(intent);
            service(serviceClass);
            ServiceController<? extends Service> controller = services.get(serviceClass);
            lastStartIds.put(serviceClass, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; busy = true) {
            destroy(serviceClass(intent));
        }
        busy |= stopSelfStopped(); // a service that stopped itself is gone before its queue runs on
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    private static boolean stopSelfStopped() {
        boolean stopped = false;
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();
            Integer last = lastStartIds.get(entry.getKey());
            if (shadowOf(service).isStoppedBySelf() && last != null
                    && (shadowOf(service).getStopSelfId() == 0 || shadowOf(service).getStopSelfId() == last)
                    && !bindable.contains(entry.getKey())) { // a bound service stays while bound
                destroy(entry.getKey());
                stopped = true;
            }
        }
        return stopped;
    }

    private static void destroy(Class<?> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        lastStartIds.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    private static final List<Class<?>> bindable = new ArrayList<>();
    private static final List<Intent.FilterComparison> binds = new ArrayList<>();

    /**
     * Robolectric hands bindService one binder per exact intent (action, data and all) or one default
     * for all; Android hands the binder of the service the intent names. This map answers Robolectric's
     * look-up by the component, and notes each bind so that deliver() does not take it for a start.
     */
    private static final class BindersByComponent extends HashMap<Intent.FilterComparison, Object> {
        @Override
        public Object getOrDefault(Object key, Object defaultValue) {
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            binds.add(new Intent.FilterComparison(intent));
            Object binder = get(new Intent.FilterComparison(new Intent().setComponent(intent.getComponent())));
            return binder != null ? binder : defaultValue;
        }
    }

    /** A new application (each test has one) gets a new system: the bound services are created and their binders registered. */
    private static void prepare() {
        if (application == RuntimeEnvironment.getApplication()) {
            return;
        }
        application = RuntimeEnvironment.getApplication();
        services.clear();
        lastStartIds.clear();
        bindable.clear();
        binds.clear();
        // Each test is a new process on Android: no local broadcast receivers of an earlier one are left
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "serviceConnectionDataForIntent", new BindersByComponent());
        ServiceInfo[] infos;
        try {
            infos = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (ServiceInfo info : infos) {
            Class<? extends Service> serviceClass = serviceClass(new Intent().setClassName(application, info.name));
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                continue;
            }
            Service service = service(serviceClass);
            IBinder binder = service.onBind(new Intent(application, serviceClass));
            if (binder == null) {
                destroy(serviceClass);
            } else {
                bindable.add(serviceClass);
                ComponentName component = new ComponentName(application, serviceClass);
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** The worker looper of an IntentService, where its intents are handled. */
    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a person sees on the screen: text views and the address of each web view, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            texts.add("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The start command: -Dscreen=Class names the screen, else the manifest's launcher starts. */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() {
            Application app = RuntimeEnvironment.getApplication();
            String screen = System.getProperty("screen", "");
            Intent intent = screen.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, app.getPackageName() + "." + screen);
            Activity activity = AndroidHost.start(intent).get();
            System.out.println("== " + activity.getClass().getSimpleName());
            for (String text : visibleTexts(activity)) {
                System.out.println(text);
            }
        }
    }
}
