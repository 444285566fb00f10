package com.ralvitor.fogonera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test on a fresh Host, with the stand-in servers of stubs/ started once for the whole
 * run on a copy of their data that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Path DATA = Path.of("target/standin");
    Host host;

    @Before
    public void startHost() throws Exception {
        if (System.getProperty("standin.started") == null) {
            Files.createDirectories(DATA);
            Files.copy(Path.of("stubs/catalogue.txt"), DATA.resolve("catalogue.txt"), StandardCopyOption.REPLACE_EXISTING);
            Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djava.awt.headless=true", "stubs/StandIn.java", DATA.toString()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            System.setProperty("standin.started", "yes");
            while (!listening()) {
                if (!server.isAlive()) throw new IllegalStateException("the stand-in servers did not start");
                Thread.sleep(200);
            }
        }
        onAir("Emisora Demo FM", "Los Andes - Cumbia del Sol");
        host = new Host();
    }

    @After
    public void stopHost() {
        // The app's network threads post to its screens, so they finish before the screens go.
        await(AppTest::quiet);
        for (ActivityController<? extends Activity> controller : host.activities) {
            controller.pause().stop().destroy();
        }
        if (host.service != null) host.service.destroy();
    }

    /** Lets time pass until the condition holds, for twenty seconds at most. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle(50);
        }
    }

    /** True when none of the app's network threads runs and nothing waits on the main looper. */
    static boolean quiet() {
        return shadowOf(Looper.getMainLooper()).isIdle()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Thread-"));
    }

    /** True when the service's last state broadcast says the station is live. */
    boolean live() {
        return Integer.valueOf(1).equals(host.lastState);
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Sets what the station's status page says is on air. */
    static void onAir(String title, String song) throws IOException {
        Files.writeString(DATA.resolve("status.txt"), title + "\n" + song + "\n", StandardCharsets.UTF_8);
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
