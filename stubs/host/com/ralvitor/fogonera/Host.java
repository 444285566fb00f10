/*
 * Stand-in for the phone that hosts the app, run under Robolectric: it plays the system's part
 * (delivering the service intents that the app records, opening the app's own activities, routing
 * media and telephony events) while real time passes, and reads a user's commands. stubs/start
 * runs Host.Start; the tests use the same parts.
 */
package com.ralvitor.fogonera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.Request;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final List<Intent> startedActivities = new ArrayList<>();
    ServiceController<ExoPlayerService> service;
    Integer lastState;
    private int startId;

    public Host() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastState = intent.getIntExtra(ExoPlayerService.Broadcast_ESTADO_EMISORA, -1);
            }
        }, new IntentFilter(ExoPlayerService.Broadcast_CAMBIO_ESTADO));
    }

    /** Opens an activity as the launcher does, then lets the system run. */
    public <T extends Activity> T open(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        activities.add(controller);
        settle(0);
        return controller.get();
    }

    /** The activity in front. */
    public Activity front() {
        return activities.get(activities.size() - 1).get();
    }

    /** Lets real time pass with the main looper and its clock keeping step, doing the system's part. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            system();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        system();
    }

    private void system() {
        Intent intent;
        // Every started service intent is run by ExoPlayerService, whatever component it names,
        // and always with flags 0. Android instead starts the service that the intent resolves to.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ExoPlayerService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // The service is torn down here only after it called stopSelf. A stopService call from the
        // app is never read, so the service keeps running, unlike on Android, which destroys it.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Only intents for MainActivity open a screen. Any other activity intent, such as a
            // view or share request, is only recorded for screen() to print, where Android would
            // launch the matching app.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // The screen behind is not paused or stopped when this one comes to front, unlike
                // on Android; open() behaves the same way.
                activities.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
            } else {
                startedActivities.add(intent);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void tap(String id) {
        front().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
    }

    public void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void unplug() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public void call(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    public void focus(int change) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    /** Delivers a controller's play, pause or stop to the service's session, as the system does. */
    public void media(String command) {
        media(ReflectionHelpers.getField(service.get(), "mediaSession"), command);
    }

    public void media(MediaSessionCompat session, String command) {
        Object callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // The session callback always sees the caller as com.android.systemui with pid and uid 0,
        // whichever controller would have sent the command on a real phone.
        ReflectionHelpers.callInstanceMethod(callback, "on" + Character.toUpperCase(command.charAt(0)) + command.substring(1),
                ClassParameter.from(String.class, "com.android.systemui"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
    }

    public NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The service's playback notification, or null when none is posted. */
    public Notification playback() {
        return shadowOf(notifications()).getNotification(101);
    }

    /** What an image view shows: the picture Glide loaded into it (resource name or URL), else its drawable's resource. */
    public String shown(ImageView view) {
        Object tag = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        if (tag instanceof Request) {
            Object model = ReflectionHelpers.getField(tag, "model");
            String name = model instanceof Integer ? app.getResources().getResourceEntryName((Integer) model) : String.valueOf(model);
            return ((Request) tag).isComplete() ? name : name + " (loading)";
        }
        int resource = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        return resource > 0 ? app.getResources().getResourceEntryName(resource) : "nothing";
    }

    public String screen() {
        StringBuilder out = new StringBuilder();
        if (activities.isEmpty()) {
            out.append("no screen in front\n");
        } else {
            out.append("screen ").append(front().getLocalClassName()).append('\n');
            describe(front().getWindow().getDecorView(), out);
        }
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            out.append("notification ").append(posted.getId()).append(": ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                out.append(" [").append(action.title).append("]");
            }
            out.append('\n');
        }
        out.append("service: ").append(service == null ? "not running" : "running")
                .append(", last state broadcast: ").append(lastState).append('\n');
        for (Intent intent : startedActivities) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            out.append("started: ").append(intent.getAction()).append(' ').append(intent.getData() == null ? "" : intent.getData())
                    .append(inner == null ? "" : " " + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + ": " + inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT))
                    .append('\n');
        }
        startedActivities.clear();
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : null;
        if (id != null && view instanceof TextView) {
            out.append("  ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (id != null && view instanceof ImageView) {
            out.append("  ").append(id).append(": ").append(shown((ImageView) view)).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** One command a line; see README.md. */
    public void command(String line) {
        String[] word = line.trim().split("\\s+");
        switch (word[0]) {
            case "tap" -> tap(word[1]);
            case "wait" -> settle((long) (Double.parseDouble(word[1]) * 1000));
            case "screen" -> System.out.print(screen());
            case "install" -> install(word[1], Integer.parseInt(word[2]));
            case "unplug" -> unplug();
            case "call" -> call(switch (word[1]) {
                case "ringing" -> TelephonyManager.CALL_STATE_RINGING;
                case "offhook" -> TelephonyManager.CALL_STATE_OFFHOOK;
                default -> TelephonyManager.CALL_STATE_IDLE;
            });
            case "focus" -> focus(switch (word[1]) {
                case "gain" -> AudioManager.AUDIOFOCUS_GAIN;
                case "loss" -> AudioManager.AUDIOFOCUS_LOSS;
                case "transient" -> AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                default -> AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            });
            case "media" -> media(word[1]);
            case "notification" -> notification(word[1]);
            // Calling finish() directly skips onBackPressed and any back callbacks, which Android
            // runs first when the user presses back.
            case "back" -> front().finish();
            case "", "quit" -> { }
            default -> System.out.println("unknown command: " + line);
        }
        settle(300);
    }

    private void notification(String button) {
        try {
            Notification notification = playback();
            if (notification == null) {
                System.out.println("no playback notification");
            } else if (button.equals("open")) {
                notification.contentIntent.send();
            } else if ((notification.actions[0].icon == android.R.drawable.ic_media_play) == button.equals("play")) {
                notification.actions[0].actionIntent.send();
            } else {
                System.out.println("the notification shows no " + button + " button");
            }
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The start: launches the app from its launcher activity and follows the user's commands. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            Host host = new Host();
            host.open(splashScreen.class);
            String file = System.getProperty("commands", "");
            BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
            System.out.println("commands: tap <view id>, wait <seconds>, screen, install <package> <versionCode>, unplug, "
                    + "call ringing|offhook|idle, focus gain|loss|transient|duck, media play|pause|stop, notification play|pause|open, back, quit");
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                System.out.println("> " + line);
                try {
                    host.command(line);
                } catch (RuntimeException e) {
                    System.out.println("could not do that: " + e);
                }
            }
        }
    }
}
