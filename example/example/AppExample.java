/*
 * The start's example: React Native can't run here, so this plays its part. Under Robolectric, on
 * the app's manifest, Android creates MainApplication and launches MainActivity; LockModel is taken
 * from the app's React Native host and packages, and every event it emits is printed. Then each line
 * of standard input is one call, as the JavaScript side makes them through NativeModules:
 *     initSDK http://127.0.0.1:8088 alice secret-token
 * Around the app it does what the phone and its user do: Bluetooth and location on, the
 * permissions granted, and the locks given on the command line (by device id) in range.
 */
package example;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.sydalia.szym.MainActivity;

import android.app.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lockstandin.DoorLock;
import lockstandin.Phone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class AppExample {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        System.setProperty("example.locks", String.join(" ", args));
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's process, run by Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private final AtomicLong lastEvent = new AtomicLong();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            for (String deviceId : System.getProperty("example.locks").trim().split("[\\s,]+")) {
                if (!deviceId.isEmpty()) {
                    DoorLock.place(deviceId);
                }
            }
            Phone.ready(app);
            Robolectric.buildActivity(MainActivity.class).setup();
            ReactContext context = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            context.addEventListener((name, data) -> {
                System.out.println("<- " + name + " " + data);
                lastEvent.set(System.currentTimeMillis());
            });
            NativeModule lockModel = context.getNativeModule("LockModel");
            LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(END);
            });
            reader.setDaemon(true);
            reader.start();
            System.out.println("LockModel is ready: one call a line, such as initSDK http://127.0.0.1:8088 alice secret-token");
            while (true) {
                String line = lines.poll();
                if (line == null) {
                    pump();
                    continue;
                }
                if (line.equals(END)) {
                    break;
                }
                if (!line.isBlank()) {
                    call(lockModel, line.trim().split("\\s+"));
                    awaitQuiet();
                }
            }
        }

        /** Calls the @ReactMethod of that name, as the JavaScript side does. */
        private void call(NativeModule module, String[] words) {
            System.out.println("-> " + String.join(" ", words));
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            for (Method method : module.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                boolean promise = types.length > 0 && types[types.length - 1] == Promise.class;
                if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals(words[0])
                        && types.length - (promise ? 1 : 0) == args.length) {
                    Object[] values = Arrays.copyOf(args, types.length, Object[].class);
                    if (promise) {
                        values[types.length - 1] = new Promise() {
                            @Override
                            public void resolve(Object value) {
                                System.out.println("<- promise resolved " + value);
                            }

                            @Override
                            public void reject(String code, String message) {
                                System.out.println("<- promise rejected " + code + " " + message);
                            }
                        };
                    }
                    try {
                        method.invoke(module, values);
                    } catch (Exception e) {
                        System.out.println("<- error " + (e.getCause() != null ? e.getCause() : e));
                    }
                    return;
                }
            }
            System.out.println("<- no such call: " + words[0] + " with " + args.length + " arguments");
        }

        /** Pumps the main looper until no event came for a second and a half (at most 20 s). */
        private void awaitQuiet() throws InterruptedException {
            long start = System.currentTimeMillis();
            lastEvent.set(start);
            while (System.currentTimeMillis() - lastEvent.get() < 1500 && System.currentTimeMillis() - start < 20_000) {
                pump();
            }
        }

        /** Runs what is due on the main looper, then lets the app's other threads work. */
        private static void pump() throws InterruptedException {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
