package com.torraria.cedar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.torraria.cedar.session.AuthToken;
import com.torraria.cedar.session.SessionCallback;
import com.torraria.cedar.session.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: the stand-in server, the looper and the services Android would start.
 */
public final class TestHost {
    public static final String KEY = "stub-app-key";
    public static final String SECRET = "stub-app-secret";

    private static Process stub;
    private static final File LOG = new File("target/stub-" + ProcessHandle.current().pid() + ".log");
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private TestHost() {
    }

    /** Starts the stand-in server for this JVM; it stops when the JVM ends. */
    public static synchronized void startStub() throws Exception {
        if (stub != null) {
            return;
        }
        if (listening()) {
            throw new IllegalStateException("port 8080 is taken: stop the running stand-in first");
        }
        Process started = new ProcessBuilder("java", "stubs/TorrariaStub.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
        stub = started;
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            if (System.currentTimeMillis() > end || !stub.isAlive()) {
                throw new IllegalStateException("the stand-in did not start: " + stubLog());
            }
            Thread.sleep(100);
        }
    }

    /** Stops the stand-in, as a server that goes down. */
    public static synchronized void stopStub() throws InterruptedException {
        stub.destroy();
        stub.waitFor();
        stub = null;
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** What the stand-in printed: a line a request. */
    public static String stubLog() {
        try {
            return new String(Files.readAllBytes(LOG.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the SDK with the stand-in's app key, once a JVM. */
    public static Torraria register() {
        if (Torraria.getInstance() == null) {
            Torraria.register(app(), KEY, SECRET);
        }
        return Torraria.getInstance();
    }

    /** Idles the main looper until the condition holds, as the network answers on its own threads. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            Thread.sleep(20);
        }
    }

    /** Hands each recorded startService intent to its service, one instance a class, as Android does. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = services.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls, intent).create().get();
                    services.put(cls, service);
                }
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a session and returns the callback's error, null on success. */
    public static TorrariaError openSession(SessionManager sessions, AuthToken token) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        sessions.openSession(token, new SessionCallback() {
            @Override
            public void onSuccess() {
                outcome.set("ok");
            }

            @Override
            public void onError(TorrariaError error) {
                outcome.set(error);
            }
        });
        await("the session callback", () -> outcome.get() != null);
        return outcome.get() instanceof TorrariaError ? (TorrariaError) outcome.get() : null;
    }

    /** Destroys the services at the end of a test, as Android does when their app goes. */
    public static void endServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    public static <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls));
    }
}
