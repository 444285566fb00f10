/*
 * Stand-in for the ZadakNotification library, which no registry here serves: only the members
 * that MainActivity calls, posting and cancelling notifications through Android's own API.
 */
package ir.zadak.zadaknotify.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class ZadakNotification {
    private final Context context;

    private ZadakNotification(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ZadakNotification with(Context context) {
        return new ZadakNotification(context);
    }

    public Load load() {
        return new Load();
    }

    public void cancel(int identifier) {
        NotificationManagerCompat.from(context).cancel(identifier);
    }

    public class Load {
        private String channelId;
        private int identifier;
        private String title;
        private String message;
        private String bigText;
        private int smallIcon;
        private int largeIcon;
        private boolean ongoing;
        private int flags;

        public Load notificationChannelId(String channelId) { this.channelId = channelId; return this; }
        public Load identifier(int identifier) { this.identifier = identifier; return this; }
        public Load title(String title) { this.title = title; return this; }
        public Load message(String message) { this.message = message; return this; }
        public Load bigTextStyle(String bigText) { this.bigText = bigText; return this; }
        public Load smallIcon(int smallIcon) { this.smallIcon = smallIcon; return this; }
        public Load largeIcon(int largeIcon) { this.largeIcon = largeIcon; return this; }
        public Load ongoing(boolean ongoing) { this.ongoing = ongoing; return this; }
        /** Notification defaults; -1 is Notification.DEFAULT_ALL. */
        public Load flags(int flags) { this.flags = flags; return this; }

        public Simple simple() {
            return new Simple(this);
        }
    }

    public class Simple {
        private final Load load;

        private Simple(Load load) {
            this.load = load;
        }

        /** Posts the notification, creating its channel first on Android 8+ when it is missing. */
        public void build() {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(load.channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(load.channelId, load.channelId, NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, load.channelId)
                    .setContentTitle(load.title)
                    .setContentText(load.message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(load.bigText))
                    .setSmallIcon(load.smallIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), load.largeIcon))
                    .setOngoing(load.ongoing)
                    .setDefaults(load.flags);
            manager.notify(load.identifier, builder.build());
        }
    }
}
