package com.ralvitor.fogonera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerService extends Service implements  AudioManager.OnAudioFocusChangeListener, Player.EventListener {

    String LinkDelStreaming = "https://radio.example/stream";
    String tituloTransmision = "Radio Ejemplo";

    private static final int NOTIFICATION_ID = 101;

    private String NOTIFICATION_CHANNEL_ID = "reproductorID";

    // Intentos de formato del streaming (progresivo y luego HLS)
    private int intento;

    private Context context;
    private int estadoEmisora;

    // Identificadores para formar comunicaciones
    public static final String ACTION_NEW_AUDIO = "ACTION_NEW_AUDIO";
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    public static final String Broadcast_ESTADO_EMISORA = "Broadcast_ESTADO_EMISORA";
    public static final String Broadcast_CAMBIO_ESTADO = "CAMBIO_ESTADO";
    public static final String ACTION_ACTIVITY_DESTROY = "ACTION_ACTIVITY_DESTROY";
    public static final String ACTION_ACTIVITY_STARTED = "ACTION_ACTIVITY_STARTED";


    /*
    Implementamos un String diferente en cada accion de notificacion para el servicio luego pueda identificar cada accion lanzada desde la notificacion.
    Creamos un PendingIntent que apunte a estas acciones y ademas creamos una clase notification.Action
    que debemos ajustar a una Notification Builder.
     */

    public static final String ACTION_PLAY = "com.example.audioplayer.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.example.audioplayer.ACTION_PAUSE";
    public static final String ACTION_PREVIOUS = "com.example.audioplayer.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.example.audioplayer.ACTION_NEXT";
    public static final String ACTION_STOP = "com.example.audioplayer.ACTION_STOP";

    private SimpleExoPlayer player;

    private AudioManager audioManager;

    // Determina si hay llamada en curso
    private boolean ongoingCall = false;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    /** Broadcast receiver para detectar cuando se desconectan los audifonos */
    private BroadcastReceiver becomingNoisyReceiver;

    /*
    Necesitamos una interfaz para la comunicacion bidireccional entre service y activity (Binder)
     */
    private final IBinder iBinder = new LocalBinder();

    /*
    Necesitamos otro broadcast que identifique cuando la activity esta activa. Las variables necesarias para crear el broadcast cast.
     */
    private BroadcastReceiver activityStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends the current state again when the activity announces it has started, so its
            // play/pause control matches the player.
            notificarCambioActividad();
        }
    };

    /*
    Manejo del MediaSession (disparar acciones tipo callback, ordenes fisicas en el equipo: play, pause, prev, next, togglePlayPause)
     */
    private MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;


    // Metodo onCreate (creacion del servicio)
    @Override
    public void onCreate() {
        super.onCreate();

        // Manejando la llamada entrante
        // Determinar una llamada entrante y poner al reproductor en modo pausa para escuchar la llamada
        this.context = this;
        callStateListener();
        // Escuchar ruido en los audifonos / perdida en conexion
        registerBecomingNoisyReceiver();
        // Escucha las acciones del usuario
        registrarRecibidores();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("TAG", "3" );

        // stopSelf only schedules the stop, so the rest of this method still runs for the current
        // intent, but without focus it starts no player.
        boolean conFoco = requestAudioFocus();
        if (!conFoco) {

            Log.i("TAG", "4" );
            //Sin focus, nos detenemos
            stopSelf();
        }

        // Administra las entradas del MediaSession
        if (mediaSessionManager == null) {
            initMediaSession();
        }


        // The inherited return value lets the system restart the service with a null intent, so
        // this check guards that case.
        if (intent != null && intent.getAction() != null) {
            String opcion = intent.getAction();

            // Iniciar la reproduccion
            if(opcion.equalsIgnoreCase(ACTION_NEW_AUDIO)) {
                Log.i("TAG", "Punto" );
                if (conFoco) iniciarPlayer();
            }

            // Destruir la activity
            else if(opcion.equalsIgnoreCase(ACTION_ACTIVITY_DESTROY)) {
                // The player is stopped first, as its idle state posts a notification, and the
                // notification is cancelled before stopSelf so no stale one is left behind.
                stopMedia();
                removeNotification();
                stopSelf();
            }

            // Desplegar la activity
            else if(opcion.equalsIgnoreCase(ACTION_ACTIVITY_STARTED)) {
                notificarCambioActividad();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        super.onDestroy();
        // The state is set to stopped before broadcasting, so a bound activity shows play once the
        // service is gone.
        estadoEmisora = 0;
        stopMedia();
        // Released after stopMedia, whose idle state still builds a notification with its token.
        if (mediaSession != null) mediaSession.release();
        notificarCambioActividad();
        //Abandona focus
        removeAudioFocus();
        // Dispose del phone lister
        if (phoneStateListener != null) {
            // LISTEN_NONE unregisters the call listener, so no callbacks reach this instance after
            // it is destroyed.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        //Desregistra el broadcast recibidor de ruidos
        unregisterReceiver(becomingNoisyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activityStartedReceiver);

    }

    // Metodo de creacion del player
    private void iniciarPlayer() {

        // Releases any previous player before building a new one, so repeated play requests never
        // leave two players sending audio.
        stopMedia();
        // Resetting the counter here gives every fresh start, including restarts after a call or a
        // notification tap, its own single HLS fallback.
        intento = 0;

        //Defino el servicio que voy a utilizar renderizador de audio
        player = new SimpleExoPlayer.Builder(context).build();

        // Adiciono los disparadores del player
        player.addListener(this);

        // creo la fuente de datos
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "PlayRadio"));
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(LinkDelStreaming));

        // With play-when-ready set before prepare, playback begins as soon as enough data is
        // buffered.
        player.setPlayWhenReady(true);
        player.prepare(mediaSource);

    }

    // Metodos de cambio de estado del player
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Both buffering and ready map to state 1, which shows "En directo" with a pause button.
        // Only idle maps back to 0.
        if(playbackState == player.STATE_BUFFERING) {
            // Buffering...
            estadoEmisora = 1;
            notificarCambioActividad();
            buildNotification();
        }

        if(playbackState == player.STATE_READY) {
            estadoEmisora = 1;
            notificarCambioActividad();
            buildNotification();
            // Iniciando habilitar la pausar
        }

        if(playbackState == player.STATE_IDLE) {
            // Al estado de inicio muestra play
            estadoEmisora = 0;
            notificarCambioActividad();
            buildNotification();
        }

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {

        // The first error retries the same URL once as HLS. The counter is already 1 during that
        // retry, so a second error leaves the station stopped (0).
        if(intento == 0) {
            ++intento;
            intentarOtroFormato();
        }
        else {
            // Mando un mensaje y limpio la notificacion
            estadoEmisora = 0;
            notificarCambioActividad();
            buildNotification();
        }

    }

    // Metodos para ingreso con otros formatos de ruta
    private void intentarOtroFormato() {
        // HLS uses a plain HTTP data source. The progressive path uses DefaultDataSourceFactory,
        // which can also open local URIs.
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "app-name"));

        MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(LinkDelStreaming));

        player.setPlayWhenReady(true);
        player.prepare(mediaSource);
    }

    // Metodos de finalizacion del player
    private void stopMedia() {
        if (player == null) return;
        // stop(true) also clears the media source and position before release frees the player's
        // resources.
        player.stop(true);
        player.release();
        player = null;

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus changes can arrive before the first iniciarPlayer, when no player exists yet.
        if(player == null) {
            return;
        }

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                player.setPlayWhenReady(true);
                player.getPlaybackState();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                player.setPlayWhenReady(false);
                player.getPlaybackState();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                player.setPlayWhenReady(false);
                player.getPlaybackState();
                break;
            // Ducking keeps the stream playing and does not lower the volume here.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                player.setPlayWhenReady(true);
                player.getPlaybackState();
                break;
        }
    }

    private boolean requestAudioFocus() {

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) return false;
        // Asks for long-term focus on the music stream. Any result other than granted counts as
        // refused.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return true;
        else
            return false;
    }

    private boolean removeAudioFocus() {
        return audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return iBinder;
    }

    private void registerBecomingNoisyReceiver() {
        becomingNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Unplugging headphones releases the player and reports stopped (0), so audio
                // never switches to the speaker.
                stopMedia();
                estadoEmisora = 0;
                notificarCambioActividad();
                buildNotification();

            }
        };

        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);

    }

    private void callStateListener() {

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // The player is released rather than paused, so resuming after the call
                        // builds a new player through iniciarPlayer. Only a call that finds the
                        // station live marks it for that restart.
                        if (estadoEmisora == 1) ongoingCall = true;
                        stopMedia();
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:

                        // Restarts only when a call stopped playback, so an idle report that
                        // follows no call, or a call while stopped, does not start the stream.
                        if (ongoingCall) {
                            ongoingCall = false;
                            iniciarPlayer();
                        }

                        break;
                }

            }

        };

        // Registering makes the telephony service report the current state straight away. That is
        // usually IDLE, which the ongoingCall check turns into a no-op.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    private void registrarRecibidores() {
        IntentFilter filtroActivityStarted =
                new IntentFilter(ACTION_ACTIVITY_STARTED);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                activityStartedReceiver, filtroActivityStarted);
    }

    private void initMediaSession() {

        if (mediaSessionManager != null) return;

        mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);

        // Los transport controls son manejados por el MediaSession Callback
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // MediaSession Callbacks, donde pueden ser conectados MediaController
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                super.onPlay();
                iniciarPlayer();
            }

            @Override
            public void onPause() {
                super.onPause();
                stopMedia();
                estadoEmisora = 0;
                notificarCambioActividad();
                buildNotification();
                stopSelf();
            }

            @Override
            public void onStop() {
                super.onStop();
                // Stops the service without releasing the player here. onDestroy then calls
                // stopMedia.
                stopSelf();
            }

            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);
            }
        });


    }

    /*
    Cuando se actualiza directamente la notificacion creando una instancia de NotificationCompat.Builder con los argumentos requeridos
    y luego notificamos una notificacion.

    En android 8 o superior (nivel 26) se debe crear un canal donde se emitiran las notificaciones, sino, no se emitira ninguna de las notificaciones
    especificadas es esta app.

    Acciones en la notificacion del reproductor media. Mostramos un boton de play/pausa.
    - Media style layout provee soporte para este control.
    - MediaStyle
    - PushIcons
    */
    private void buildNotification() {

        int notificationAction = android.R.drawable.ic_media_pause;//needs to be initialized
        int notificationIcon = R.mipmap.ic_launcher;
        PendingIntent play_pauseAction = null;

        String textoMostrado = "";
        boolean mantenerIniciado = true;
        // Determinar el texto a mostrar
        switch (estadoEmisora) {

            // Detenido
            case (0):
                notificationAction = android.R.drawable.ic_media_play;
                // In state 0 the button fires ACTION_NEW_AUDIO, so tapping it rebuilds the player
                // from scratch.
                play_pauseAction = playbackAction(0);//Play is the first action in the playbackAction
                textoMostrado = "Pausado";
                mantenerIniciado = false;
                break;

            // En directo
            case (1):
                notificationAction = android.R.drawable.ic_media_pause;
                // The pause button fires ACTION_ACTIVITY_DESTROY, which removes the notification
                // and stops the whole service rather than pausing the player.
                play_pauseAction = playbackAction(1);//Pause is the second action in the playbackAction
                textoMostrado = "En directo";
                break;

            // Conectando
            case (2):
                notificationAction = android.R.drawable.ic_media_pause;
                play_pauseAction = playbackAction(1);//Pause is the second action in the playbackAction
                textoMostrado = "Conectando...";
                break;

            // Error de conexion
            case (3):
                play_pauseAction = playbackAction(0);//Play is the first action in the playbackAction
                textoMostrado = "Error de conexion";
                notificationAction = android.R.drawable.ic_media_play;
                mantenerIniciado = false;
                break;

            default:
                notificationAction = android.R.drawable.ic_media_play;
                mantenerIniciado = false;
                break;

        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Crear el canal de notificaciones
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Play Radio", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

        }

        // Se crea un Intent que esta relacionado a la escritura de la notificacion
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // Se crea un PendingIntent
        // Los pending indicadores, son ejecutados cando se dispara el envento generando el broadcast
        // Se estan diciendo al Intent hacer algo, un tercero cuando se recibe la notificacion.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        notificationIntent, 0);

        // Index 0 refers to the single addAction below. If more actions are added, this index
        // decides which one shows in the compact view.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0);

        Notification notification = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                // Titulo de la notificacion
                .setContentTitle(tituloTransmision)
                .setContentText(textoMostrado)
                .setStyle(mediaStyle)
                // Prioridad de la notificacion
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                // icono a mostrar en la barra de notificacion
                .setSmallIcon(notificationIcon)
                // Intent al hacer click en la notificacion
                .setContentIntent(pendingIntent)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setOngoing(mantenerIniciado)
                // Agregamos el boton pausa en la notificacion
                .addAction(notificationAction, "Pausa", play_pauseAction)
                .build();

        // Uses the same ID as startForeground and removeNotification, so each call replaces the
        // one notification rather than stacking new ones.
        notificationManager.notify(NOTIFICATION_ID, notification);

        Log.d("adfd", "" + mantenerIniciado);

        // States 1 and 2 keep the service in the foreground. The others drop foreground status but
        // leave the notification on screen.
        if (mantenerIniciado) {
            startForeground(NOTIFICATION_ID, notification);
        } else {

            // STOP_FOREGROUND_DETACH (API 24+) keeps the notification visible after leaving the
            // foreground. Older versions use stopForeground(false) and then post the notification
            // again.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

        }

    }

    private void removeNotification() {

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(NOTIFICATION_ID);

    }

    private PendingIntent playbackAction(int actionNumber) {
        //metodo para decir que botones enviaran broadcast
        Intent playbackAction = new Intent(this, ExoPlayerService.class);
        switch (actionNumber) {

            case 0:
                // Dar play al audio
                playbackAction.setAction(ACTION_NEW_AUDIO);
                // The request code equals actionNumber, so each button gets its own PendingIntent.
                // Flags 0 reuse a matching existing one unchanged.
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 1:
                // Pausar el audio
                playbackAction.setAction(ACTION_ACTIVITY_DESTROY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 2:
                // next track
                playbackAction.setAction(ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 3:
                // Cerrar
                playbackAction.setAction(ACTION_CLOSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_CANCEL_CURRENT);
            default:
                break;
        }
        return null;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns this same instance to clients bound in the same process, so they can call the
         * service directly.
         */
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

    private void notificarCambioActividad() {
        Intent broadcastIntent = new Intent(Broadcast_CAMBIO_ESTADO);
        // Receivers read the station state as an int under Broadcast_ESTADO_EMISORA: 0 stopped, 1
        // live.
        broadcastIntent.putExtra(Broadcast_ESTADO_EMISORA, estadoEmisora);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
