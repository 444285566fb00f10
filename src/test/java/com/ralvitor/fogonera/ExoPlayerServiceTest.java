/*
 * Checks ExoPlayerService by sending it intents, local broadcasts, audio focus changes, call
 * states, media session commands and notification commands. Results are read from the service's
 * private player field, from host.lastState and from Robolectric shadows. In the assertions, state
 * 1 means live and state 0 goes with the "Pausado" text. Most tests begin with play(), which asks
 * for new audio and waits until state 1 is broadcast. The others send ACTION_ACTIVITY_STARTED,
 * which creates the service with no player yet. After a stop, the tests expect host.service to be
 * null, and they use that to tell that the service is gone.
 */
package com.ralvitor.fogonera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ExoPlayerServiceTest extends AppTest {
    /**
     * Lets 300 ms pass after the start intent so the work it triggers has run before the caller
     * asserts anything.
     */
    private void send(String action) {
        host.app.startService(new Intent(host.app, ExoPlayerService.class).setAction(action));
        host.settle(300);
    }

    /**
     * The await gives up after twenty seconds without failing. If the stream never goes live, the
     * caller's later assertions are what fail, not this call.
     */
    private ExoPlayerService play() {
        send(ExoPlayerService.ACTION_NEW_AUDIO);
        await(this::live);
        return host.service.get();
    }

    /**
     * The field is read by reflection. It is null until the service builds a player, which the
     * focus and call tests rely on.
     */
    private SimpleExoPlayer player() {
        return ReflectionHelpers.getField(host.service.get(), "player");
    }

    private AudioManager audio() {
        return (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void newAudioPlaysTheStreamInTheForeground() {
        ExoPlayerService service = play();

        // The service itself is the listener of its audio focus request.
        assertSame(service, shadowOf(audio()).getLastAudioFocusRequest().listener);
        assertEquals(Integer.valueOf(1), host.lastState);
        assertEquals("https://radio.example/stream", player().getCurrentMediaItem().playbackProperties.uri.toString());
        // No MIME type on the first try means the address is played as a plain progressive stream.
        assertNull("a progressive source", player().getCurrentMediaItem().playbackProperties.mimeType);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("En directo", text(notification));
        assertEquals("Pausa", notification.actions[0].title.toString());
        // While live, the notification's first button reads Pausa and carries
        // ACTION_ACTIVITY_DESTROY, the same action that stops the service in the test below.
        assertEquals(ExoPlayerService.ACTION_ACTIVITY_DESTROY, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void theFirstErrorRetriesAsHlsAndTheSecondStops() {
        // Starting the service first lets the test set LinkDelStreaming before any audio is
        // requested.
        send(ExoPlayerService.ACTION_ACTIVITY_STARTED);
        host.service.get().LinkDelStreaming = "https://radio.example/stream?hls";
        send(ExoPlayerService.ACTION_NEW_AUDIO);
        await(() -> player().getPlaybackState() == Player.STATE_READY);
        // StandIn answers radio.example/stream?hls with a playlist, so the progressive first try
        // fails. The M3U8 type here shows that the retry after that error went out as HLS, and it
        // reached READY.
        assertEquals(MimeTypes.APPLICATION_M3U8, player().getCurrentMediaItem().playbackProperties.mimeType);
        assertEquals(Player.STATE_READY, player().getPlaybackState());
        assertEquals(Integer.valueOf(1), host.lastState);

        // A page that is neither audio nor a playlist fails both ways.
        host.service.get().LinkDelStreaming = "https://stream.example/stream";
        send(ExoPlayerService.ACTION_NEW_AUDIO);
        await(() -> text(host.playback()).equals("Pausado"));
        assertEquals(Integer.valueOf(0), host.lastState);
        assertEquals("Pausado", text(host.playback()));
        assertTrue("state 0 leaves the foreground", shadowOf(host.service.get()).isForegroundStopped());
        assertFalse("but keeps its notification", shadowOf(host.service.get()).getNotificationShouldRemoved());
    }

    @Test
    public void activityDestroyRemovesTheNotificationAndStopsEverything() {
        ExoPlayerService service = play();
        // Kept so that host.media can still drive the session after the service is gone.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");

        send(ExoPlayerService.ACTION_ACTIVITY_DESTROY);
        assertNull(host.service);
        assertNull(host.playback());
        assertEquals(Integer.valueOf(0), host.lastState);
        assertSame(service, shadowOf(audio()).getLastAbandonedAudioFocusListener());
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));

        // Clearing lastState means any broadcast from the steps below would show up. They cover
        // every input the service listens to: local broadcast, call state and media session.
        host.lastState = null;
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(ExoPlayerService.ACTION_ACTIVITY_STARTED));
        host.call(TelephonyManager.CALL_STATE_RINGING);
        host.call(TelephonyManager.CALL_STATE_IDLE);
        host.media(session, "play");
        host.settle(500);
        assertNull("the stopped service no longer answers", host.lastState);
    }

    @Test
    public void activityStartedBroadcastsTheStateAgain() {
        play();
        // Clearing lastState before each route proves that both the start intent and the local
        // broadcast make a running service send its state again.
        host.lastState = null;
        send(ExoPlayerService.ACTION_ACTIVITY_STARTED);
        assertEquals(Integer.valueOf(1), host.lastState);

        host.lastState = null;
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(ExoPlayerService.ACTION_ACTIVITY_STARTED));
        host.settle(0);
        assertEquals(Integer.valueOf(1), host.lastState);
    }

    @Test
    public void audioFocusLossPausesAndGainPlays() {
        send(ExoPlayerService.ACTION_ACTIVITY_STARTED);
        // Before any player exists, a focus loss is ignored instead of failing.
        host.focus(AudioManager.AUDIOFOCUS_LOSS);
        assertNull("no player yet, nothing to do", player());

        play();
        host.focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().getPlayWhenReady());
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().getPlayWhenReady());
        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().getPlayWhenReady());
        // A can-duck loss sets playWhenReady back to true after the transient pause. So in this
        // service, ducking plays instead of pausing.
        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void refusedAudioFocusStopsTheService() {
        // When focus is refused, even the plain start intent ends with no service.
        shadowOf(audio()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(ExoPlayerService.ACTION_ACTIVITY_STARTED);
        assertNull(host.service);
    }

    @Test
    public void unpluggingHeadphonesStops() {
        play();
        // The old player is kept because the service may drop or replace it. Its STATE_IDLE shows
        // that the unplug stopped it.
        SimpleExoPlayer before = player();
        host.unplug();
        host.settle(300);
        assertEquals(Player.STATE_IDLE, before.getPlaybackState());
        assertEquals(Integer.valueOf(0), host.lastState);
        assertEquals("Pausado", text(host.playback()));
    }

    @Test
    public void aCallStopsAndItsEndPlaysAgain() {
        send(ExoPlayerService.ACTION_ACTIVITY_STARTED);
        // Idle with no call before it restarts nothing, and neither does a call that begins while
        // already stopped. Only a call that interrupts live playback brings it back, with a new
        // player (assertNotSame).
        host.call(TelephonyManager.CALL_STATE_IDLE);
        assertNull("idle with no call before starts nothing", player());
        host.call(TelephonyManager.CALL_STATE_RINGING);
        host.call(TelephonyManager.CALL_STATE_IDLE);
        host.settle(300);
        assertNull("nor does a call that finds it stopped", player());

        play();
        SimpleExoPlayer before = player();
        host.call(TelephonyManager.CALL_STATE_RINGING);
        host.settle(300);
        assertEquals(Player.STATE_IDLE, before.getPlaybackState());

        host.call(TelephonyManager.CALL_STATE_IDLE);
        await(this::live);
        assertNotSame(before, player());
        assertEquals(Integer.valueOf(1), host.lastState);
    }

    @Test
    public void mediaSessionPlayPauseAndStop() {
        send(ExoPlayerService.ACTION_ACTIVITY_STARTED);
        host.media("play");
        await(this::live);
        assertNotNull(player());
        assertEquals(Integer.valueOf(1), host.lastState);

        // A pause from the media session sends state 0 and also stops the service, not just the
        // player.
        host.media("pause");
        host.settle(300);
        assertEquals(Integer.valueOf(0), host.lastState);
        assertNull(host.service);

        send(ExoPlayerService.ACTION_ACTIVITY_STARTED);
        host.media("stop");
        host.settle(300);
        assertNull(host.service);
    }

    @Test
    public void theNotificationButtonsDriveTheService() {
        play();
        // Unplugging first leaves the service present but stopped, so "notification play" has
        // something to restart.
        host.unplug();
        host.settle(300);
        host.command("notification play");
        await(this::live);
        assertEquals(Integer.valueOf(1), host.lastState);

        host.command("notification open");
        assertTrue(host.front() instanceof MainActivity);

        host.command("notification pause");
        assertNull(host.service);
        assertNull(host.playback());
    }

    @Test
    public void bindingHandsOutTheRunningService() {
        ExoPlayerService service = play();
        // onBind hands back a LocalBinder whose getService is the very instance that is playing.
        assertSame(service, ((ExoPlayerService.LocalBinder) service.onBind(new Intent())).getService());
    }
}
