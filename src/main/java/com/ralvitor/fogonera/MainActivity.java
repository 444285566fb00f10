/*
 * Plays a radio stream through ExoPlayerService and shows what is on air. onCreate binds the views
 * and registers a local receiver for playback state. It then starts the service and schedules a
 * poll every 10 s; each poll scrapes the stream's status page on a background thread, then updates
 * the title, song and ongoing notification on the UI thread. When the song text changes,
 * getTokenSpotify fetches a token and hands off to getImagen, which searches for cover art; the
 * steps share tokenSpot and cancionTransmision. playOPause mirrors the play state and is flipped
 * by both the button and the receiver.
 */
package com.ralvitor.fogonera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;

import ir.zadak.zadaknotify.notification.ZadakNotification;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {
    /**
     * Base address for url and LinkDelStreaming; field initializers run in declaration order, so
     * it must stay declared above them.
     */
    String host = "https://stream.example";

    /**
     * Station name shown until a poll finds one; also used as the notification title and in the
     * share text.
     */
    String tituloTransmision = "Emisora Demo";
    String Usuario_Facebook = "100000000000000";
    String urlWeb = "https://www.emisora.example";
    String telefonoWhatsapp = "520000000000";

    ImageView iv_Borrosa;
    ImageView iv_BotonPlay;
    ImageView iv_Centro;
    TextView tv_Cancion;
    TextView tv_Titulo;
    TextView tv_Titulo2;
    ImageView iv_Whatsapp;
    ImageView iv_Web;
    ImageView iv_Facebook;
    ImageView iv_Compartir;

    private AdView mAdView;

    /**
     * Status page scraped by getTituloYCancion: host followed by "/stream".
     */
    String url=host+"/stream";
    String LinkDelStreaming=""+host;

    BroadcastReceiver receiverEmisora;

    /**
     * Current song text; written on the UI thread by each poll and read later by getImagen's
     * background thread.
     */
    String cancionTransmision="En Vivo";
    /**
     * Written on the UI thread by getTokenSpotify, then stripped of newlines and spaces in
     * getImagen before it goes into the search URL.
     */
    String tokenSpot="";

    /**
     * False means idle: the button then sends ACTION_NEW_AUDIO; when true it sends
     * ACTION_ACTIVITY_DESTROY. The receiver overwrites it from the service's broadcasts.
     */
    Boolean playOPause=false;

    /**
     * Last song text acted upon; the initial "Test" differs from "En Vivo", so the first poll
     * result always counts as a change.
     */
    String cancionVieja="Test";

    /**
     * Drives the 10-second poll; cancelled in onDestroy.
     */
    Timer tiempo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lets the layout draw under the status and navigation bars on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        iv_Borrosa=findViewById(R.id.iv_borrosa);
        iv_Centro=findViewById(R.id.iv_ImagenCentro);
        iv_BotonPlay=findViewById(R.id.iv_botonPlay);
        iv_Whatsapp=findViewById(R.id.iv_Whatsapp);
        iv_Web=findViewById(R.id.iv_Web);
        iv_Facebook=findViewById(R.id.iv_Facebook);
        tv_Cancion=findViewById(R.id.tv_Cancion);
        tv_Titulo=findViewById(R.id.tv_Titulo);
        tv_Titulo2=findViewById(R.id.tv_Titulo2);
        iv_Compartir=findViewById(R.id.iv_Compartir);

        // Registered before the service is started below, so state broadcasts sent in reply to
        // ACTION_ACTIVITY_STARTED reach the button.
        iniciarBroadcastReceiver();

        Glide.with(this)
                .load(R.drawable.logodefecto)
                .placeholder(R.drawable.logodefecto)
                .error(R.drawable.logodefecto)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                .into(iv_Centro);
        // Starts on the play icon to match playOPause being false.
        Glide.with(this)
                .load(R.drawable.botonplay)
                .placeholder(R.drawable.botonpause)
                .error(R.drawable.botonpause)
                .into(iv_BotonPlay);

        // getInstance throws IllegalStateException when no default app exists, so initialization
        // happens only in that case.
        try {
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(this);
        }

        cargarAnuncio();

        // Polls once now; the timer's first tick comes only after 10 s.
        getTituloYCancion();

        Intent nuevoIntent = new Intent(MainActivity.this, ExoPlayerService.class);
        nuevoIntent.setAction("ACTION_ACTIVITY_STARTED");
        startService(nuevoIntent);

        iv_BotonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG","1");
                // Start path: request audio, switch to the pause icon, and post the ongoing
                // notification. Id 987872 is used by every build and cancel call, so each new
                // build replaces the previous notification.
                if(playOPause==false) {
                    Log.i("TAG","2");
                    Intent nuevoIntent = new Intent(MainActivity.this, ExoPlayerService.class);
                    nuevoIntent.setAction("ACTION_NEW_AUDIO");
                    startService(nuevoIntent);

                    Glide.with(MainActivity.this)
                            .load(R.drawable.botonpause)
                            .placeholder(R.drawable.botonplay)
                            .error(R.drawable.botonplay)
                            .into(iv_BotonPlay);
                    playOPause=true;

                    ZadakNotification.with(MainActivity.this).load().notificationChannelId("miscellaneous").identifier(987872).title(tituloTransmision).message(cancionTransmision).bigTextStyle(cancionTransmision).smallIcon(R.drawable.logodefecto).largeIcon(R.drawable.logodefecto).ongoing(true).flags(-1).simple().build();
                }else{
                    // Stop path: remove the notification, tell the service with
                    // ACTION_ACTIVITY_DESTROY, and return to the play icon.
                    ZadakNotification.with(MainActivity.this).cancel(987872);
                    Intent nuevoIntent = new Intent(MainActivity.this, ExoPlayerService.class);
                    nuevoIntent.setAction("ACTION_ACTIVITY_DESTROY");
                    startService(nuevoIntent);

                    Glide.with(MainActivity.this)
                            .load(R.drawable.botonplay)
                            .placeholder(R.drawable.botonpause)
                            .error(R.drawable.botonpause)
                            .into(iv_BotonPlay);
                    playOPause=false;
                }
            }
        });

        iv_Facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the package checked by isAppInstalled is absent, the tap does nothing.
                if (isAppInstalled()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getFacebookPageURL(getApplicationContext())));
                    startActivity(intent);
                }

            }
        });

        iv_Web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb));
                startActivity(i);
            }
        });

        iv_Whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Puts the phone number in the query with an empty message; any exception,
                    // such as no activity to handle the view, is swallowed, so the tap then does
                    // nothing.
                    String url = "https://api.whatsapp.com/send?phone="+ telefonoWhatsapp +"&text=";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        iv_Compartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Uses the song and station text current at the moment of the tap.
                String shareBody = "Estoy escuchando "+cancionTransmision+" en "+tituloTransmision+" a través de la app https://play.google.com/store/apps/details?id=com.ralvitor.fogonera";
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Comparte la aplicación con familiares y amigos."));
            }
        });

        // TimerTask runs on the timer's own thread; getTituloYCancion only starts another thread,
        // and all view changes go through runOnUiThread.
        tiempo = new Timer();
        tiempo.schedule(new TimerTask() {
            @Override
            public void run() {
                getTituloYCancion();
            }
        },  10000,10000);
    }

    /**
     * Builds one text block: the page title, then for each anchor a blank line, its href and its
     * text on separate lines. The UI step then takes the line after a marker href as that value.
     * Example: an anchor whose href contains "currentsong?sid=1" with text "ARTIST - SONG" yields
     * lines "", the href, "ARTIST - SONG", so cancionTransmision becomes "ARTIST - SONG".
     */
    private void getTituloYCancion(){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                try{
                    Document doc  = Jsoup.connect(url).get();
                    String title    = doc.title();
                    Elements links = doc.select("a[href]");
                    stringBuilder.append(title);
                    stringBuilder.append("\n");
                    for(Element element: links){
                        stringBuilder.append("\n")
                                .append(element.attr("href"))
                                .append("\n")
                                .append(element.text());
                        System.out.println(element.text());
                    }
                } catch (IOException e){
                    // On failure the block holds only this error line. No marker matches, so both
                    // fields keep their previous values and the labels show them again.
                    stringBuilder.append("Error : ").append(e.getMessage()).append("\n");
                }
                MainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Each link's text follows its href on the next line
                        String info[] = stringBuilder.toString().split("\\r?\\n", -1);
                        for(int i=0;i<info.length;i++){
                            // An href holding this search query marks the link whose text is the
                            // station name.
                            if(info[i].contains("shoutcast.com/Search?query=")){
                                tituloTransmision=info[i+1];
                            }
                            if(info[i].contains("currentsong?sid=1")){
                                cancionTransmision=info[i+1];
                            }
                        }

                        // Both title views always show the same text.
                        tv_Titulo.setText(tituloTransmision);
                        tv_Titulo2.setText(tituloTransmision);

                        // These two texts are treated as "no song known": a fixed label plus the
                        // default background, cover and notification. The images and notification
                        // are redone only when the text differs from cancionVieja, so repeated
                        // polls of the same text do no extra work.
                        if(cancionTransmision.contains("Espectacular FM")||cancionTransmision.contains("Be Right Back! - ADWTAG_122000")){
                            tv_Cancion.setText("Canción desconocida");
                            if(!cancionTransmision.equals(cancionVieja)) {
                                ZadakNotification.with(MainActivity.this).load().notificationChannelId("miscellaneous").identifier(987872).title(tituloTransmision).message("Canción desconocida").bigTextStyle("Canción desconocida").smallIcon(R.drawable.logodefecto).largeIcon(R.drawable.logodefecto).ongoing(true).flags(-1).simple().build();
                                Glide.with(MainActivity.this)
                                        .load(R.drawable.fondoborroso)
                                        .placeholder(R.drawable.fondoborroso)
                                        .error(R.drawable.fondoborroso)
                                        .centerCrop()
                                        .into(iv_Borrosa);
                                Glide.with(MainActivity.this)
                                        .load(R.drawable.logodefecto)
                                        .placeholder(R.drawable.logodefecto)
                                        .error(R.drawable.logodefecto)
                                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                                        .into(iv_Centro);
                                cancionVieja=cancionTransmision;
                            }
                        }else {
                            tv_Cancion.setText(cancionTransmision);
                            // For a new real song, start the token-then-image chain, record the
                            // text, and refresh the notification message.
                            if(!cancionTransmision.equals(cancionVieja)) {
                                getTokenSpotify();
                                cancionVieja=cancionTransmision;

                                ZadakNotification.with(MainActivity.this).load().notificationChannelId("miscellaneous").identifier(987872).title(tituloTransmision).message(cancionTransmision).bigTextStyle(cancionTransmision).smallIcon(R.drawable.logodefecto).largeIcon(R.drawable.logodefecto).ongoing(true).flags(-1).simple().build();
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Fetches a page and keeps its body HTML, with the body tags removed, as the token; on failure
     * the token becomes the error text. getImagen is called from the UI-thread step, so it always
     * runs after tokenSpot has been assigned.
     */
    private void getTokenSpotify(){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                try{
                    Document doc  = Jsoup.connect("https://tokens.example/varios/conseguirToken.php").get();
                    String datos=doc.body().toString().replaceAll("<body>","").replaceAll("</body>","");
                    stringBuilder.append(datos);
                } catch (IOException e){
                    stringBuilder.append("Error : ").append(e.getMessage()).append("\n");
                }
                MainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        tokenSpot=stringBuilder.toString();
                        getImagen();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Turns the song text into a search query. Example: "ARTIST - SONG FT. X" is split at the
     * regex "FT." (FT plus any character), giving "ARTIST - SONG ". Dashes become commas, giving
     * "ARTIST , SONG ", and URL encoding then gives "ARTIST+%2C+SONG+".
     */
    private void getImagen(){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                try{
                    String nombre=cancionTransmision;
                    nombre=nombre.split("FT.")[0];
                    nombre=nombre.replaceAll("-",",");
                    nombre=nombre.replaceAll("_",",");
                    nombre=URLEncoder.encode(nombre,"utf-8");
                    // After encoding, spaces are "+", so this drops everything from the first " Y
                    // " in the original text.
                    nombre=nombre.split("\\+Y\\+")[0];
                    tokenSpot=tokenSpot.replaceAll("\n","");
                    tokenSpot=tokenSpot.replaceAll(" ","");
                    String url="https://api.spotify.com/v1/search?q="+nombre+"&type=track%2Cartist&market=US&access_token="+tokenSpot;
                    System.out.println("https://api.spotify.com/v1/search?q="+nombre);
                    // ignoreContentType lets Jsoup accept a non-HTML response; Jsoup places the
                    // text inside a body element, which is unwrapped on the next line.
                    Document doc  = Jsoup.connect(url).ignoreContentType(true).get();
                    String datos=doc.body().toString().replaceAll("<body>","").replaceAll("</body>","");
                    stringBuilder.append(datos).append("\n");
                } catch (IOException e){
                    stringBuilder.append("Error : ").append(e.getMessage()).append("\n");
                }
                MainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Collects every URL in the response and uses the first one with the image
                        // host prefix. It loads as a blurred, center-cropped background and as a
                        // rounded center cover. If none matches, both images stay as they were.
                        String datos[]=extractLinks(stringBuilder.toString());
                        for(int i=0;i<datos.length;i++){
                            if(datos[i].contains("https://i.scdn.co/image/")){
                                String URL_DE_LA_IMAGEN=datos[i];

                                Glide.with(MainActivity.this)
                                        .load(URL_DE_LA_IMAGEN)
                                        .placeholder(R.drawable.fondoborroso)
                                        .error(R.drawable.fondoborroso)
                                        .centerCrop()
                                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(25,15)))
                                        .into(iv_Borrosa);
                                Glide.with(MainActivity.this)
                                        .load(URL_DE_LA_IMAGEN)
                                        .placeholder(R.drawable.logodefecto)
                                        .error(R.drawable.logodefecto)
                                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(40)))
                                        .into(iv_Centro);
                                break;
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Returns each match of the platform's WEB_URL pattern in the order found; the array is empty
     * when there is none.
     */
    public static String[] extractLinks(String text) {
        List<String> links = new ArrayList<String>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links.toArray(new String[links.size()]);
    }

    /**
     * Picks a link by the version code of an installed package: codes of 3002850 and up get the
     * facewebmodal form, and lower codes get the page-id form. When that package is not found, it
     * returns the plain web page URL.
     */
    public String getFacebookPageURL(Context context) {
        final String FACEBOOK_URL = "https://www.facebook.com/"+Usuario_Facebook;
        String FACEBOOK_PAGE_ID = Usuario_Facebook;
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.orca", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }

    /**
     * Switches to the UI thread, clears any animation on the button and shows the play icon;
     * playOPause is left unchanged.
     */
    public void configurarReproductor(){
        Thread thread = new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iv_BotonPlay.clearAnimation();
                        Glide.with(MainActivity.this)
                                .load(R.drawable.botonplay)
                                .placeholder(R.drawable.refrescar)
                                .error(R.drawable.refrescar)
                                .into(iv_BotonPlay);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * True only when the application-info lookup for the package succeeds.
     */
    public boolean isAppInstalled() {
        final String packageName = "com.facebook.katana";
        boolean installed = false;
        try {
            getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        }catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Must run after setContentView, since it looks up the banner view in the layout and loads an
     * ad request into it.
     */
    public void cargarAnuncio(){
        MobileAds.initialize(this, "");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Stops the polling, cancels the notification and unregisters the receiver registered in
     * iniciarBroadcastReceiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tiempo.cancel();
        ZadakNotification.with(MainActivity.this).cancel(987872);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverEmisora);
    }

    /**
     * Listens for local "CAMBIO_ESTADO" broadcasts whose "Broadcast_ESTADO_EMISORA" extra is an
     * Integer. 0 sets the play icon and playOPause false; any other value sets the pause icon,
     * playOPause true, and re-posts the notification.
     */
    private void iniciarBroadcastReceiver() {
        receiverEmisora = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int estado = (Integer) intent.getSerializableExtra("Broadcast_ESTADO_EMISORA");
                if(estado==0){
                    Glide.with(MainActivity.this)
                            .load(R.drawable.botonplay)
                            .placeholder(R.drawable.botonpause)
                            .error(R.drawable.botonpause)
                            .into(iv_BotonPlay);
                    playOPause=false;
                }else{
                    Glide.with(MainActivity.this)
                            .load(R.drawable.botonpause)
                            .placeholder(R.drawable.botonplay)
                            .error(R.drawable.botonplay)
                            .into(iv_BotonPlay);
                    playOPause=true;
                    ZadakNotification.with(MainActivity.this).load().notificationChannelId("miscellaneous").identifier(987872).title(tituloTransmision).message(cancionTransmision).bigTextStyle(cancionTransmision).smallIcon(R.drawable.logodefecto).largeIcon(R.drawable.logodefecto).ongoing(true).flags(-1).simple().build();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverEmisora, new IntentFilter("CAMBIO_ESTADO"));
    }
}
