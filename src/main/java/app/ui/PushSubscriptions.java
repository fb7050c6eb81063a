/*
 * Manages the device's subscription to server push notifications and keeps the state in the "push"
 * SharedPreferences. That state holds the opt-in flag, a pending-removal flag, the last sync time,
 * the chosen backend root, a status message and a generated install id and secret. optIn, optOut,
 * refresh and syncIfDue change that state and queue PushSyncTask jobs on one shared single-thread
 * executor, so jobs run one at a time in submission order. register and unregister do the network
 * work through postJson. register checks the server's config first and rechecks the opt-in flag
 * around the network call, so an opt-out made meanwhile is honoured.
 */
package app.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public abstract class PushSubscriptions {
    /**
     * A single worker thread keeps registration and removal jobs from running at the same time.
     */
    public static final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();

    public static void optOut(Context c){
        c=c.getApplicationContext();
        // Resetting last_sync to 0 means the next syncIfDue after opting back in is never skipped
        // as too recent.
        prefs(c).edit().putBoolean("opted",false).putBoolean("pending_remove",true).putLong("last_sync",0).apply();
        setStatus(c,"Notifications stopped locally. Removing server subscription…");
        try{FirebaseMessaging.getInstance().setAutoInitEnabled(false);}catch(Exception ignored){}
        // The local flags are written before the job is queued, so the job sees the opted-out
        // state.
        executor.execute(new PushSyncTask(c,0));
    }

    public static void optIn(Context c){
        c=c.getApplicationContext();
        // The install id and secret must exist before register sends them.
        ensureInstallIdentity(c);
        prefs(c).edit().putBoolean("opted",true).putBoolean("pending_remove",false).apply();
        setStatus(c,"Permission granted. Connecting to Firebase and your books server…");
        // If Firebase cannot be enabled, the status explains why and no sync is queued, but the
        // opted flag stays true.
        try{FirebaseMessaging.getInstance().setAutoInitEnabled(true);}catch(Exception e){
            setStatus(c,"Firebase could not initialise. Check Google Play services and try again.");
            return;
        }
        // force=true skips the six-hour interval check, so opting in always queues a registration,
        // provided notifications are allowed.
        syncIfDue(c,true);
    }

    public static boolean isOptedIn(Context c){return prefs(c).getBoolean("opted",false);}    
    public static boolean areNotificationsAllowed(Context c){
        // On API 33 and above the runtime POST_NOTIFICATIONS grant is needed first; after that the
        // app-level notification toggle decides.
        if(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return false;
        return ((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    /**
     * Sends body as a fixed-length UTF-8 JSON POST to an HTTPS URL without following redirects. It
     * returns the parsed reply only for a 2xx status with "ok": true. Otherwise it throws an
     * IOException using the server's "error" text or "Server HTTP " plus the code; for example, a
     * 500 with an empty JSON body gives "Server HTTP 500".
     */
    public static JSONObject postJson(String endpoint, JSONObject body)throws Exception{
        java.net.URL u=new java.net.URL(endpoint);if(!"https".equals(u.getProtocol()))throw new java.io.IOException("HTTPS required");
        java.net.HttpURLConnection c=(java.net.HttpURLConnection)u.openConnection();
        try{
            c.setConnectTimeout(12000);c.setReadTimeout(18000);c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");c.setDoOutput(true);
            c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("User-Agent","SampleApp-Android/1.6.3");
            // The byte length is set before the stream is opened, so the body is sent without
            // chunking.
            byte[] data=body.toString().getBytes("UTF-8");c.setFixedLengthStreamingMode(data.length);
            try(java.io.OutputStream o=c.getOutputStream()){o.write(data);}
            // Non-2xx replies are read from the error stream, and a missing stream parses as "{}".
            // A body that is not JSON throws JSONException before the status is checked.
            int r=c.getResponseCode();java.io.InputStream in=r>=200&&r<300?c.getInputStream():c.getErrorStream();JSONObject j=new JSONObject(in==null?"{}":BookDatabase.readStream(in));
            if(r<200||r>=300||!j.optBoolean("ok"))throw new java.io.IOException(j.optString("error","Server HTTP "+r));return j;
        }finally{c.disconnect();}
    }

    public static SharedPreferences prefs(Context c){return c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE);}    
    /**
     * Creates the identity once: a random UUID install id, and a secret made from 32 SecureRandom
     * bytes written as 64 lowercase hex characters. commit writes synchronously, so a read
     * straight after sees both values.
     */
    public static void ensureInstallIdentity(Context c){
        SharedPreferences p=prefs(c);
        if(!p.contains("install")){byte[] b=new byte[32];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(int i=0;i<b.length;i++)s.append(String.format(Locale.US,"%02x",b[i]));p.edit().putString("install",UUID.randomUUID().toString()).putString("secret",s.toString()).commit();}
    }

    /**
     * Returns without doing anything unless the user is opted in and notifications are allowed.
     * Otherwise it tries each backend root in turn and stops at the first one that accepts. If
     * every root fails, it sets an error status and rethrows the last failure.
     */
    public static void register(Context c,String token)throws Exception{
        if(!isOptedIn(c)||!areNotificationsAllowed(c))return;
        ensureInstallIdentity(c);
        SharedPreferences p=c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE);
        String configured=c.getSharedPreferences("settings",Context.MODE_PRIVATE).getString("backend","https://backend.example/");
        // Only the default backend setting gets a second candidate, with "books/" appended; a
        // custom URL is tried alone.
        String[] roots=configured.equals("https://backend.example/")
                ?new String[]{configured,configured+"books/"}
                :new String[]{configured};
        Exception lastFailure=null;
        // Try each candidate backend root until one accepts the registration.
        for(String root:roots){
            try{
                JSONObject config=new JSONObject(BookApi.fetchText(root+"native.php?action=config"));
                // The server's config must report the same Firebase project and say registration
                // is ready. Either failure counts as a failed root, and the loop moves on.
                if(!"YOUR_FIREBASE_PROJECT_ID".equals(config.optString("projectId")))throw new java.io.IOException("Different Firebase project");
                if(!config.optBoolean("registrationReady"))throw new java.io.IOException("Owner must finish website setup");
                // Rechecked after the config fetch, so an opt-out during that request stops the
                // registration.
                if(!c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE).getBoolean("opted",false))return;
                JSONObject body=new JSONObject().put("installId",p.getString("install","")).put("secret",p.getString("secret","")).put("token",token)
                        .put("version","1.6.3");
                JSONObject result=postJson(root+"native.php?action=register",body);
                // If the user opted out while the register request was in flight, the new server
                // entry is removed from that same root at once.
                if(!c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE).getBoolean("opted",false)){unregister(c,root);return;}
                // Saving the root tells a later removal where to send the request. last_sync
                // starts the six-hour interval.
                p.edit().putString("root",root).putLong("last_sync",System.currentTimeMillis()).putBoolean("pending_remove",false).apply();
                setStatus(c,result.optBoolean("fcmReady")?"Registered for Android notifications. Book reminders are about every 4 hours; admin announcements may also arrive.":"Device registered. The owner still needs to upload Firebase server credentials in /admin.");
                return;
            }catch(Exception e){lastFailure=e;}
        }
        setStatus(c,"Could not register with the books backend. Upload the new Hostinger package, complete setup and check Settings → backend URL, then Refresh connection.");
        throw lastFailure==null?new java.io.IOException("No backend"):lastFailure;
    }

    /**
     * An empty root means no registration was recorded, so no request is sent. Otherwise it proves
     * ownership with the stored install id and secret.
     */
    public static void unregister(Context c,String root)throws Exception{
        if(root.isEmpty())return;JSONObject body=new JSONObject().put("installId",c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE).getString("install","")).put("secret",c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE).getString("secret",""));postJson(root+"native.php?action=remove",body);
    }

    /**
     * The off and blocked messages take precedence over the stored status, which is shown only
     * while opted in and allowed.
     */
    public static String getStatusText(Context c){
        if(!isOptedIn(c))return "App book notifications are off. Download progress notifications are separate.";
        if(!areNotificationsAllowed(c))return "Blocked by Android settings. Allow app notifications or turn off this subscription.";
        return c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE).getString("status","Waiting to connect to the notification server…");
    }
    public static void setStatus(Context c,String text){c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE).edit().putString("status",text).apply();}    
    public static boolean hasToken(Context c){return FirebaseMessaging.getInstance().getCurrentToken()!=null;}
    /** Runs the job the current state asks for at once: registration while opted in, otherwise the pending removal. */
    public static void refresh(Context c){executor.execute(new PushSyncTask(c.getApplicationContext(),isOptedIn(c)?1:0));}
    /**
     * The check compares last_sync with now minus 21,600,000 ms, which is six hours. A sync made
     * five hours ago is skipped unless force is set, and last_sync 0 always passes.
     */
    public static void syncIfDue(Context c,boolean force){
        c=c.getApplicationContext();if(!isOptedIn(c)||!areNotificationsAllowed(c))return;
        // Resync at most every six hours unless forced.
        long age=c.getApplicationContext().getSharedPreferences("push",Context.MODE_PRIVATE).getLong("last_sync",0);if(!force&&age>System.currentTimeMillis()-21600000L)return;
        executor.execute(new PushSyncTask(c,1));
    }
}
