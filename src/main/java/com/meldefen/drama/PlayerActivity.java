/*
 * Plays one episode of a series in a full-screen ExoPlayer, from a complete local file, from a
 * connected LAN or nearby peer, or from an online source resolved on a background thread. onStart
 * calls prepare, which picks the path and calls startPlayer directly or through resolveNext.
 * onStop clears started and bumps generation so late background results are dropped. Progress is
 * saved every four seconds, on pause and at the end. At the end an optional five-second countdown
 * moves to the next episode through next, which runs prepare again.
 */
package com.meldefen.drama;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    private PlayerView view;
    private TextView title,status;
    private LinearLayout toolbar,bottom;
    private Button cancel,zoom;
    private FrameLayout root;
    /**
     * nextCancelled starts true, so no countdown runs until an episode ends. started is true only
     * between onStart and onStop, and it gates startPlayer, resolveNext and their posted
     * callbacks.
     */
    private boolean controllerVisible=true,zoomed,nextCancelled=true,started;
    private Store store;
    private String slug,watchOwner;
    /**
     * generation is bumped by each online resolution, by next and by onStop. A background result
     * is applied only if the generation it captured still matches. countdown holds the seconds
     * left before auto-next.
     */
    private int episode,generation,countdown;
    /**
     * resumePosition is loaded from the watch record, or 0 for a completed episode. On an online
     * playback error it is raised to the current position, so the next source resumes there.
     */
    private long resumePosition;
    private boolean online,nearby,lan;
    private boolean immersive;
    private ExoPlayer player;
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Holds the indexes of this episode's sources already attempted by resolveNext. prepare clears
     * it for each episode.
     */
    private final Set<Integer> tried=new HashSet<>();
    private final Handler handler=new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle state){
        // The saved owner wins over the current account, so a recreated activity keeps writing
        // progress to the account it started with.
        super.onCreate(state);store=Store.get(this);String owner=store.accounts.owner();watchOwner=state!=null?state.getString("watchOwner",owner):owner;slug=getIntent().getStringExtra("slug");
        // The saved episode takes precedence over the intent, so recreation keeps an episode
        // reached through next.
        episode=state==null?getIntent().getIntExtra("episode",1):state.getInt("episode");
        online=getIntent().getBooleanExtra("online",false);nearby=getIntent().getBooleanExtra("nearby",false);lan=getIntent().getBooleanExtra("lan",false);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root=new FrameLayout(this);root.setBackgroundColor(Color.BLACK);view=new PlayerView(this);view.setShowSubtitleButton(true);view.setControllerShowTimeoutMs(3000);root.addView(view,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        toolbar=new LinearLayout(this);toolbar.setGravity(Gravity.CENTER_VERTICAL);toolbar.setBackgroundColor(0xaa000000);Button back=new Button(this);back.setText("חזרה");back.setOnClickListener(v->finish());toolbar.addView(back);title=new TextView(this);title.setTextColor(Color.WHITE);title.setTextSize(14);title.setMaxLines(2);toolbar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button full=new Button(this);full.setText("מסך מלא");
        // The button only requests an orientation. immersive is recomputed from the resulting
        // configuration in applyScreen, so the button toggles between portrait and sensor
        // landscape.
        full.setOnClickListener(v->setRequestedOrientation(immersive?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));toolbar.addView(full);
        root.addView(toolbar,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP));
        bottom=new LinearLayout(this);bottom.setGravity(Gravity.CENTER_VERTICAL);bottom.setBackgroundColor(0xaa000000);status=new TextView(this);status.setTextColor(Color.WHITE);status.setTextSize(12);status.setPadding(12,8,12,8);bottom.addView(status,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        cancel=new Button(this);cancel.setText("ביטול");cancel.setVisibility(View.GONE);cancel.setOnClickListener(v->{cancelNext();status.setText("הפרק הסתיים");});bottom.addView(cancel);
        zoom=new Button(this);zoom.setText("מילוי מסך");zoom.setOnClickListener(v->{zoomed=!zoomed;view.setResizeMode(zoomed?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:AspectRatioFrameLayout.RESIZE_MODE_FIT);zoom.setText(zoomed?"תמונה מלאה":"מילוי מסך");});bottom.addView(zoom);
        Button next=new Button(this);next.setText("הבא");next.setOnClickListener(v->next());bottom.addView(next);root.addView(bottom,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
        // Controller visibility drives chrome, so the custom top and bottom bars appear and hide
        // together with the player controls.
        setContentView(root);view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)v->{controllerVisible=v==View.VISIBLE;chrome();});
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::finish);
        // When the bottom bar changes size, controllerPadding re-insets the controller so its
        // controls stay clear of both bars.
        bottom.addOnLayoutChangeListener((a,b,c,d,e,f,g,h,i)->controllerPadding());applyScreen();
    }
    // The bars stay visible while the controller is shown or an auto-next countdown is running
    private void chrome(){if(toolbar==null)return;int v=controllerVisible||!nextCancelled?View.VISIBLE:View.GONE;toolbar.setVisibility(v);bottom.setVisibility(v);}
    /**
     * In landscape (immersive), system bars are hidden but can be swiped back, and content draws
     * into short-edge cutouts on API 28+. Root padding is then zero, and only the bars get
     * horizontal cutout padding. In portrait, root is padded by the bar and cutout insets.
     * Returning CONSUMED stops children from applying the insets again.
     */
    void applyScreen(){immersive=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){WindowManager.LayoutParams p=getWindow().getAttributes();p.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;getWindow().setAttributes(p);}
        WindowInsetsControllerCompat c=WindowCompat.getInsetsController(getWindow(),root);c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);if(immersive)c.hide(WindowInsetsCompat.Type.systemBars());else c.show(WindowInsetsCompat.Type.systemBars());
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,i)->{Insets s=i.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());v.setPadding(immersive?0:s.left,immersive?0:s.top,immersive?0:s.right,immersive?0:s.bottom);s=i.getInsets(WindowInsetsCompat.Type.displayCutout());
        toolbar.setPadding(immersive?s.left:0,0,immersive?s.right:0,0);bottom.setPadding(immersive?s.left:0,0,immersive?s.right:0,0);controllerPadding();return WindowInsetsCompat.CONSUMED;});ViewCompat.requestApplyInsets(root);}
    /**
     * The controller's top and bottom padding equal the bar heights, and its side padding mirrors
     * the toolbar's cutout padding. Nothing happens if the controller view is not found.
     */
    private void controllerPadding(){View controller=view.findViewById(androidx.media3.ui.R.id.exo_controller);if(controller!=null)controller.setPadding(toolbar.getPaddingLeft(),toolbar.getHeight(),toolbar.getPaddingRight(),bottom.getHeight());}
    @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);applyScreen();}
    /**
     * Regaining focus reapplies the window mode, restoring the immersive state once the window is
     * focused again.
     */
    @Override public void onWindowFocusChanged(boolean f){super.onWindowFocusChanged(f);if(f&&root!=null)applyScreen();}

    /**
     * An episode counts as local only if its store record's state is "complete" and its file
     * exists. A missing record returns false.
     */
    private boolean available(int id)throws Exception{JSONObject r=store.get(Store.key(slug,id));return r!=null&&r.optString("state").equals("complete")&&store.file(slug,id,false).exists();}
    /**
     * Preference order is the local file, then a peer (LAN wins when both flags are set), then
     * online. Otherwise it throws, and any exception becomes a toast and finishes the activity.
     * The peer URL carries the entry id as its host, which startPlayer reads back to get the peer
     * resolver.
     */
    private void prepare(){try{title.setText(Catalog.get(this).drama(slug).getString("title")+" · "+Catalog.get(this).episode(slug,episode).getString("title"));JSONObject w=store.accounts.watch(watchOwner,Store.key(slug,episode));resumePosition=w.optBoolean("completed")?0:w.optLong("position");tried.clear();cancelNext();if(available(episode)){online=getIntent().getBooleanExtra("online",false);startPlayer(null,-1);}else if(nearby||lan){JSONObject e=lan?(LanShareService.current==null?null:LanShareService.current.entry(slug,episode)):(NearbyShareService.current()==null?null:NearbyShareService.current().entry(slug,episode));if(e==null)throw new IOException("הפרק אינו זמין במכשיר המחובר");startPlayer(new MediaResolver.Media("nearby://"+e.getString("id"),e.getLong("size"),null,"episode.mp4"),-2);}else if(online)resolveNext();else throw new IOException("הפרק אינו שמור במכשיר");}catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();finish();}}
    // First pass skips mega sources, second pass allows them
    private void resolveNext(){if(!started)return;final int gen=++generation;status.setText("מתחבר לצפייה אונליין…");view.showController();try{JSONArray s=Catalog.get(this).episode(slug,episode).getJSONArray("sources");int pick=-1;
        // Example: source 0 is downloadable "mega" and source 1 is another downloadable source.
        // Pass 0 picks 1. If 1 then fails, tried is {1}, pass 0 finds nothing, and pass 1 picks 0.
        for(int pass=0;pass<2&&pick<0;pass++)for(int i=0;i<s.length()&&pick<0;i++)if(!tried.contains(i)&&Catalog.downloadable(s.getJSONObject(i))&&(pass==1||!"mega".equals(s.getJSONObject(i).optString("provider"))))pick=i;
        // With no candidate left, the user gets a dialog to open a source's own player. The pick
        // joins tried before resolving, so a failure moves on to the next candidate.
        if(pick<0){showSources("לא נמצא מקור לצפייה ישירה. אפשר לפתוח את נגן המקור בתוך האפליקציה.");return;}tried.add(pick);final JSONObject src=s.getJSONObject(pick);final int chosen=pick;
        // Resolution runs on the single worker thread and posts back to the main thread. The
        // result is dropped if the activity stopped or generation moved on. A failure retries
        // resolveNext with the next untried source.
        worker.execute(()->{try{MediaResolver.Media m=new MediaResolver().resolve(src);handler.post(()->{if(started&&gen==generation)startPlayer(m,chosen);});}catch(Exception e){handler.post(()->{if(started&&gen==generation)resolveNext();});}});}catch(Exception e){status.setText("לא ניתן לפתוח את הפרק");}}
    // source: -1 for the local file, -2 for a nearby/LAN peer, otherwise the index into the episode's sources
    private void startPlayer(MediaResolver.Media media,int source){if(!started)return;try{player=new ExoPlayer.Builder(this).build();view.setPlayer(player);player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);player.setHandleAudioBecomingNoisy(true);if(media==null){player.setMediaItem(MediaItem.fromUri(Uri.fromFile(store.file(slug,episode,false))));status.setText("נשמר במכשיר · ללא אינטרנט");}else if(source==-2){MediaResolver r=lan?LanShareService.current.resolver(Uri.parse(media.url()).getHost()):NearbyShareService.current().resolver(Uri.parse(media.url()).getHost());ProgressiveMediaSource.Factory f=new ProgressiveMediaSource.Factory(()->new StreamingDataSource(r,media));player.setMediaSource(f.createMediaSource(MediaItem.fromUri(media.url())));status.setText("צפייה מהמכשיר הקרוב · ללא אינטרנט");}else{ProgressiveMediaSource.Factory f=new ProgressiveMediaSource.Factory(()->new StreamingDataSource(new MediaResolver(),media));player.setMediaSource(f.createMediaSource(MediaItem.fromUri(media.url())));status.setText("צפייה אונליין · "+Catalog.get(this).episode(slug,episode).getJSONArray("sources").getJSONObject(source).optString("provider").toUpperCase(Locale.ROOT));}
        // The seek is issued before prepare, so playback starts at the resume position. Every
        // pause saves progress.
        player.seekTo(resumePosition);player.addListener(new Player.Listener(){@Override public void onIsPlayingChanged(boolean p){if(!p)save();}
            // The countdown starts only if autonext is on (default true) and a next episode exists
            // and is playable online, locally or from a peer. A timeout of 0 keeps the controller,
            // and so the bars, visible throughout. Exceptions here are ignored.
            @Override public void onPlaybackStateChanged(int s){if(s==Player.STATE_ENDED){save();int n=nextId();try{if(store.settings.getBoolean("autonext",true)&&n>0&&(online||available(n)||peerHas(n))){nextCancelled=false;countdown=5;cancel.setVisibility(View.VISIBLE);view.setControllerShowTimeoutMs(0);view.showController();handler.post(nextTick);
        }else status.setText(n>0?"הפרק הסתיים · הפרק הבא אינו שמור במכשיר":"סיימתם את הסדרה ✓");}catch(Exception e){}}}
            // A lost peer stream releases the player and offers a return. An online error keeps
            // the furthest position and tries the next source; for example, failing at 120 s with
            // resumePosition 30 s resumes the next source at 120 s. A local error shows a dialog.
            @Override public void onPlayerError(PlaybackException e){if(source==-2){releasePlayer();new AlertDialog.Builder(PlayerActivity.this).setTitle("החיבור למכשיר הופסק").setMessage("חברו שוב דרך קרבת מקום. נקודת העצירה נשמרה.").setPositiveButton("חזרה",(d,w)->finish()).show();return;}if(media!=null){resumePosition=Math.max(resumePosition,player.getCurrentPosition());releasePlayer();resolveNext();}else{cancelNext();new AlertDialog.Builder(PlayerActivity.this).setTitle("לא ניתן לנגן את הפרק").setMessage("אפשר לפתוח את הקובץ בנגן אחר ממסך ההורדות.").setPositiveButton("חזרה",(d,w)->finish()).show();}}});
        // saveTick is removed before posting so only one save loop runs. A build failure online
        // retries another source; a peer or local failure finishes, with a toast for peers.
        player.prepare();player.play();handler.removeCallbacks(saveTick);handler.post(saveTick);}catch(Exception e){if(source==-2)Toast.makeText(this,"לא ניתן לצפות מהמכשיר הקרוב כרגע",Toast.LENGTH_LONG).show();else if(media!=null){releasePlayer();resolveNext();return;}finish();}}
    private void showSources(String message){try{JSONArray s=Catalog.get(this).episode(slug,episode).getJSONArray("sources");String[] names=new String[s.length()];for(int i=0;i<names.length;i++)names[i]=s.getJSONObject(i).optString("label",s.getJSONObject(i).optString("provider").toUpperCase(Locale.ROOT));
        // Picking an item opens SourcePlayerActivity with the chosen index. The negative button
        // finishes.
        new AlertDialog.Builder(this).setTitle(message).setItems(names,(d,w)->startActivity(new Intent(this,SourcePlayerActivity.class).putExtra("slug",slug).putExtra("episode",episode).putExtra("source",w))).setNegativeButton("חזרה",(d,w)->finish()).show();status.setText(message);}catch(Exception e){finish();}}
    /**
     * The LAN service is checked when lan is set. The nearby service counts only when nearby is
     * set.
     */
    private boolean peerHas(int id){if(lan)return LanShareService.current!=null&&LanShareService.current.entry(slug,id)!=null;NearbyShareService s=NearbyShareService.current();return nearby&&s!=null&&s.entry(slug,id)!=null;}
    /**
     * Returns the id following the current one in catalog order. Example: with ids [3,5,8], 5
     * gives 8, while 8, an unknown id or an error gives -1.
     */
    private int nextId(){try{JSONArray e=Catalog.get(this).drama(slug).getJSONArray("episodes");for(int i=0;i<e.length()-1;i++)if(e.getJSONObject(i).getInt("id")==episode)return e.getJSONObject(i+1).getInt("id");}catch(Exception ignored){}return-1;}
    /**
     * Releasing first saves progress and stops any countdown. The generation bump drops any
     * pending online resolution for the old episode.
     */
    private void next(){int n=nextId();try{if(n<0||!(online||available(n)||peerHas(n)))Toast.makeText(this,n<0?"זהו הפרק האחרון":"יש להוריד את הפרק הבא תחילה",Toast.LENGTH_LONG).show();else{releasePlayer();generation++;episode=n;prepare();}}catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}}
    /**
     * Skipped while the duration is unknown or not positive. The completed flag makes the next
     * prepare start at 0.
     */
    private void save(){if(player!=null&&player.getDuration()>0)store.accounts.watch(watchOwner,Store.key(slug,episode),player.getCurrentPosition(),player.getDuration(),player.getPlaybackState()==Player.STATE_ENDED);}
    private final Runnable saveTick=new Runnable(){@Override public void run(){save();handler.postDelayed(this,4000);}};
    /**
     * With countdown 5, the status shows 5, 4, 3, 2 and 1 a second apart, and the sixth run calls
     * next. It stops quietly if cancelled or if the player was released.
     */
    private final Runnable nextTick=new Runnable(){@Override public void run(){if(nextCancelled||player==null)return;if(countdown<=0){next();return;}status.setText("הפרק הבא יתחיל בעוד "+countdown+" שניות");countdown--;handler.postDelayed(this,1000);}};
    /**
     * Restores the normal 3-second controller timeout and hides the cancel button.
     */
    private void cancelNext(){nextCancelled=true;handler.removeCallbacks(nextTick);if(cancel!=null)cancel.setVisibility(View.GONE);if(view!=null)view.setControllerShowTimeoutMs(3000);chrome();}
    private void releasePlayer(){save();cancelNext();handler.removeCallbacks(saveTick);if(player!=null){view.setPlayer(null);player.release();player=null;}}
    @Override protected void onStart(){super.onStart();started=true;prepare();}
    /**
     * generation is bumped before release, so in-flight resolutions are discarded. onStart later
     * runs prepare again from the saved position.
     */
    @Override protected void onStop(){started=false;generation++;releasePlayer();super.onStop();}
    /**
     * shutdownNow interrupts any resolution still running on the worker.
     */
    @Override protected void onDestroy(){worker.shutdownNow();super.onDestroy();}
    /**
     * Stores the episode and owner that onCreate prefers over the intent and the current account.
     */
    @Override public void onSaveInstanceState(Bundle b){b.putInt("episode",episode);b.putString("watchOwner",watchOwner);super.onSaveInstanceState(b);}
}
