/*
 * Drives MainActivity against the StandIn server. The server supplies the status page, which gives
 * the station title and the song on air, a random token per request, and a search that returns
 * i.scdn.co/image/N addresses, where N is the matching line of catalogue.txt. The screen's network
 * work runs on threads that post back to it, so tests wait for AppTest.quiet before reading views.
 * Polls come every 10000 ms of host time, which the tests advance with settle(10000). Images are
 * checked through host.shown, which reports the view's picture, with a "(loading)" suffix while
 * one is pending.
 */
package com.ralvitor.fogonera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {
    /** Opens the main screen and lets its first poll, and the lookups it starts, finish. */
    private MainActivity open() {
        MainActivity main = host.open(MainActivity.class);
        await(AppTest::quiet);
        return main;
    }

    /** What the image view shows once its picture has loaded. */
    private String loaded(ImageView view) {
        // This waits up to twenty seconds. A view that never finishes loading is returned with its
        // "(loading)" text and fails the comparison.
        await(() -> !host.shown(view).endsWith("(loading)"));
        return host.shown(view);
    }

    private Notification nowPlaying() {
        // The screen's now-playing notification uses this id. Null means it was cancelled or never
        // posted, which several tests use to check removal.
        return shadowOf(host.notifications()).getNotification(987872);
    }

    @Test
    public void playTapStartsTheServiceAndStopTapStopsIt() {
        MainActivity main = open();

        host.tap("iv_botonPlay");
        await(this::live);
        assertNotNull(host.service);
        assertEquals(Integer.valueOf(1), host.lastState);
        // loaded gives the drawable's name, so the same button reads botonpause while live and
        // botonplay when stopped.
        assertEquals("botonpause", loaded(main.iv_BotonPlay));
        assertEquals("Emisora Demo FM", nowPlaying().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        host.tap("iv_botonPlay");
        await(() -> host.service == null);
        assertNull(nowPlaying());
        assertNull(host.service);
        assertEquals(Integer.valueOf(0), host.lastState);
        assertEquals("botonplay", loaded(main.iv_BotonPlay));
    }

    @Test
    public void showsTheSongOnAirAndFollowsItEveryTenSecondsUntilClosed() throws Exception {
        MainActivity main = open();
        assertEquals("Emisora Demo FM", main.tv_Titulo.getText().toString());
        assertEquals("Emisora Demo FM", main.tv_Titulo2.getText().toString());
        assertEquals("Los Andes - Cumbia del Sol", main.tv_Cancion.getText().toString());
        // StandIn makes a new UUID token on every request, so a different value proves the screen
        // fetched again.
        String token = main.tokenSpot;

        onAir("Emisora Demo FM", "Maria Luna - Noche Clara");
        // One poll period. The quiet wait then lets the fetch, the token request and the search
        // finish.
        host.settle(10000);
        await(AppTest::quiet);
        assertEquals("Maria Luna - Noche Clara", main.tv_Cancion.getText().toString());
        assertEquals("Maria Luna - Noche Clara", text(nowPlaying()));
        assertFalse("a new song fetches a new token", token.equals(main.tokenSpot));

        token = main.tokenSpot;
        host.settle(10000);
        await(AppTest::quiet);
        assertEquals("the same song fetches no token", token, main.tokenSpot);

        // StandIn still writes the song link, only with no text, so the song becomes an empty
        // string instead of keeping the last one.
        onAir("Emisora Demo FM", "");
        host.settle(10000);
        await(AppTest::quiet);
        assertEquals("a last link with no text is an empty song", "", main.tv_Cancion.getText().toString());

        // After finish, a new song with a full poll period leaves no notification. The closed
        // screen removed it and posted nothing new.
        main.finish();
        onAir("Emisora Demo FM", "El Trio - Camino Real");
        host.settle(10000);
        await(AppTest::quiet);
        assertNull("a closed screen polls no more", nowPlaying());
    }

    @Test
    public void fillerTextsShowAnUnknownSongWithTheDefaultArtwork() throws Exception {
        // Set before open so the very first poll already sees this filler text in place of a song.
        onAir("Emisora Demo FM", "Espectacular FM");
        MainActivity main = open();

        // The filler is replaced by the unknown-song text, and both images fall back to their
        // default drawables.
        assertEquals("Canción desconocida", main.tv_Cancion.getText().toString());
        assertEquals("Canción desconocida", text(nowPlaying()));
        assertEquals("logodefecto", loaded(main.iv_Centro));
        assertEquals("fondoborroso", loaded(main.iv_Borrosa));
    }

    @Test
    public void aFailedFetchKeepsTheTitleAndSong() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The activity is built without setup so url can change before creation starts the first
        // fetch. StandIn answers this path with 404.
        controller.get().url = "https://stream.example/missing";
        host.activities.add(controller.setup());
        await(AppTest::quiet);

        // After the failed fetch, title and song keep the texts they had before any fetch.
        assertEquals("Emisora Demo", controller.get().tv_Titulo.getText().toString());
        assertEquals("En Vivo", controller.get().tv_Cancion.getText().toString());
    }

    @Test
    public void aNewSongShowsTheFirstImageTheSearchFinds() {
        MainActivity main = open();

        // Image 0 is the first search result for the default song. Both the centre and the blurred
        // view take that same address.
        assertEquals("https://i.scdn.co/image/0", loaded(main.iv_Centro));
        assertEquals("https://i.scdn.co/image/0", loaded(main.iv_Borrosa));
    }

    @Test
    public void theSearchCutsTheNameAtFtAndY() throws Exception {
        // StandIn returns only catalogue lines that hold every word of the query. So the images
        // expected here depend on the words after FT. and Y being left out of the search.
        onAir("Emisora Demo FM", "Maria Luna FT. Otro Y Mas");
        assertEquals("https://i.scdn.co/image/1", loaded(open().iv_Centro));
        onAir("Emisora Demo FM", "El Trio Y Amigos");
        assertEquals("https://i.scdn.co/image/2", loaded(open().iv_Centro));
    }

    @Test
    public void aSongTheSearchDoesNotFindKeepsTheImages() throws Exception {
        onAir("Emisora Demo FM", "Nadie - Nada");
        MainActivity main = open();

        assertEquals("logodefecto", loaded(main.iv_Centro));
        // Read without waiting: when the search finds nothing, no load starts, and the blurred
        // view shows nothing at all.
        assertEquals("nothing", host.shown(main.iv_Borrosa));
    }

    @Test
    public void extractLinksKeepsOrderAndFindsNoneInPlainText() {
        // Links come back in the order they appear, including one inside JSON quotes. Text with no
        // link gives an empty array, not null.
        assertArrayEquals(new String[] {"https://i.scdn.co/image/7", "https://example.com/a"},
                MainActivity.extractLinks("{\"url\":\"https://i.scdn.co/image/7\"} then https://example.com/a"));
        assertEquals(0, MainActivity.extractLinks("no address here").length);
    }

    @Test
    public void facebookOpensThePageOnlyWhenTheAppIsInstalled() {
        open();
        host.tap("iv_Facebook");
        host.settle(0);
        // Without com.facebook.katana installed, the tap starts no activity.
        assertTrue(host.startedActivities.isEmpty());

        host.install("com.facebook.katana", 1);
        host.tap("iv_Facebook");
        host.settle(0);
        Intent intent = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.facebook.com/100000000000000", intent.getDataString());
    }

    @Test
    public void theFacebookLinkFollowsTheMessengerVersion() {
        MainActivity main = open();
        host.install("com.facebook.orca", 3002850);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/100000000000000", main.getFacebookPageURL(main));
        host.install("com.facebook.orca", 3002849);
        assertEquals("fb://page/100000000000000", main.getFacebookPageURL(main));
    }

    @Test
    public void webOpensTheStationSite() {
        open();
        host.tap("iv_Web");
        host.settle(0);
        assertEquals("https://www.emisora.example", host.startedActivities.get(0).getDataString());
    }

    @Test
    public void whatsappOpensTheChat() {
        open();
        host.tap("iv_Whatsapp");
        host.settle(0);
        assertEquals("https://api.whatsapp.com/send?phone=520000000000&text=", host.startedActivities.get(0).getDataString());
    }

    @Test
    public void shareOffersTheSongAndStation() {
        open();
        host.tap("iv_Compartir");
        host.settle(0);
        Intent chooser = host.startedActivities.get(0);
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT. The shared text opens
        // with the song and station read from the status page.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Estoy escuchando Los Andes - Cumbia del Sol en Emisora Demo FM "));
    }

    @Test
    public void theBannerLoadsAnAd() {
        MainActivity main = open();
        AdView ad = main.findViewById(R.id.adView);
        assertTrue(ad.isLoading());
        assertNotNull(MobileAds.getInitializationStatus());
    }

    @Test
    public void firebaseIsInitializedOnce() {
        // Clearing Firebase first makes the count start at zero, so two opens leaving one app
        // prove the second open reuses the first instance.
        FirebaseApp.clearInstancesForTest();
        open();
        FirebaseApp first = FirebaseApp.getInstance();
        open();
        assertEquals(first, FirebaseApp.getInstance());
        assertEquals(1, FirebaseApp.getApps(host.app).size());
    }

    @Test
    public void theServiceStateSetsTheIconAndNotification() {
        MainActivity main = open();
        // Cancelling first means any notification checked below was posted in answer to the
        // broadcast.
        host.notifications().cancelAll();

        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("CAMBIO_ESTADO").putExtra("Broadcast_ESTADO_EMISORA", 1));
        host.settle(300);
        assertEquals("botonpause", loaded(main.iv_BotonPlay));
        assertEquals("Los Andes - Cumbia del Sol", text(nowPlaying()));

        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("CAMBIO_ESTADO").putExtra("Broadcast_ESTADO_EMISORA", 0));
        host.settle(300);
        assertEquals("botonplay", loaded(main.iv_BotonPlay));

        // With no service running, calling configurarReproductor directly leaves the play icon.
        main.configurarReproductor();
        host.settle(300);
        assertEquals("botonplay", loaded(main.iv_BotonPlay));

        main.finish();
        host.settle(0);
        assertNull(nowPlaying());
        // After finish, a state-1 broadcast posts no notification, showing that the receiver was
        // unregistered.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("CAMBIO_ESTADO").putExtra("Broadcast_ESTADO_EMISORA", 1));
        host.settle(300);
        assertNull("the destroyed screen no longer listens", nowPlaying());
    }
}
