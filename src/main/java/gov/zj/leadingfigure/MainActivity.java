/*
 * Shows a catalog of maps grouped by type, downloads them with live progress, and displays the
 * chosen map. A map can appear as a local tiled layer in a MapView or as a large image, or it is
 * opened in PDFActivity. onResume, pull to refresh and the broadcast receiver each call
 * presenter.type(); onTypeSucceed stores the groups and calls list(), and onListSucceed builds the
 * rows, merges in the download state kept in mDownloadSource, adds the local group and, on first
 * load, reopens the last map. Download chunks arrive in mProgressListener, completion arrives in
 * onMapDownloaded, and both post to mHandler, which updates the rows on the UI thread. BrushView
 * strokes come back through the DrawHelper methods and go to the map or the picture helper
 * according to mode, while gc saves the last map and removes partial downloads when the activity
 * ends.
 */
package gov.zj.leadingfigure;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.shizhefei.view.largeimage.BlockImageLoader;
import com.shizhefei.view.largeimage.LargeImageView;
import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;

import gov.zj.leadingfigure.contract.MainContract;
import gov.zj.leadingfigure.data.MapData;
import gov.zj.leadingfigure.data.TypeData;
import gov.zj.leadingfigure.network.DownLoadStatus;
import gov.zj.leadingfigure.network.DownloadManager;
import gov.zj.leadingfigure.network.ProgressInterceptor;
import gov.zj.leadingfigure.network.ProgressListener;
import gov.zj.leadingfigure.presenter.MainPresenter;
import gov.zj.leadingfigure.util.DrawHelper;
import gov.zj.leadingfigure.util.Local;
import gov.zj.leadingfigure.util.MapDrawHelper;
import gov.zj.leadingfigure.util.PicDrawHelper;
import gov.zj.leadingfigure.util.UnZipManager;
import gov.zj.leadingfigure.util.Utils;
import gov.zj.leadingfigure.util.adpter.CatalogAdapter;
import gov.zj.leadingfigure.widget.BrushView;
import gov.zj.leadingfigure.widget.ViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;

public class MainActivity extends FullScreenActivity implements MainContract.View, View.OnClickListener, DrawHelper {

    private static final String TAG = "MainActivity";
    /**
     * Broadcast action that makes MessageReceiver reload the catalog; the receiver is registered
     * in onCreate and unregistered in onDestroy.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "gov.zj.leadingfigure.MESSAGE_RECEIVED_ACTION";
    /**
     * Extra holding a catalog group name to expand; it is read both from broadcasts and, on the
     * first restored load, from the launching intent.
     */
    public static final String KEY_TYPE = "type";

    private ImageView mSwitchBtn;
    private ImageView mDrawBtn;
    private TextView mContrastBtn;
    private TextView mTitle;
    private LinearLayout mMenuSection;
    private View mDrawSection;
    private LinearLayout mViewGroup;
    private BrushView mBrushView;
    private ProgressBar mProgressBar;

    private ExpandableListView mCatalogLsv;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CatalogAdapter mCatalogAdapter;

    private MapView mMapView;
    private LargeImageView mImageView;

    private TextView mLogout;

    private MessageReceiver mMessageReceiver;
    /**
     * Installed on the ProgressInterceptor singleton in onCreate; its onSave writes each
     * downloaded chunk to disk and reports progress through mHandler.
     */
    ProgressListener mProgressListener;

    /**
     * Tiled layer currently in mMapView, named with its mapid. handleDownload compares that name
     * to avoid deleting the map on screen, and the status listener fits the view to this layer's
     * extent.
     */
    private Layer mImageLayer;

    private SharedPreferences pref;

    private MainContract.Presenter mPresenter;

    /**
     * Holds only the server's group names between onTypeSucceed and onListSucceed; onListSucceed
     * then replaces it with a copy that has the local group appended.
     */
    private String[] mTypes;

    /**
     * Group name to rows, handed to the adapter; rebuilt on each successful list.
     */
    private Map<String, List<MapData.Data>> mLsvSource = new ArrayMap<>();
    /**
     * mapid to the Data object that carries download state across refreshes. The first object seen
     * for a mapid is kept, and later lists copy status and progress from it, so downloads started
     * earlier keep updating this same object.
     */
    private Map<String, MapData.Data> mDownloadSource = new HashMap<>();

    /**
     * Time of the last back press that showed the exit toast; 0 until then.
     */
    long lastPressTime;

    /**
     * True while the second pane from layout_contrast sits as child 2 of mViewGroup.
     */
    boolean isContrast;
    /**
     * Login name from the launching intent; it prefixes the per-user last-map preference key, and
     * if the extra is absent, concatenation makes that prefix "null".
     */
    String user;

    /**
     * Stays true until a last map has actually been restored, so later refreshes may still restore
     * one if the first list had none.
     */
    boolean isFirstLoad;


    private MapDrawHelper mMapDrawHelper;
    private PicDrawHelper mPicDrawHelper;

    private static final int mode_bundle = 1;
    private static final int mode_pic = 2;
    /**
     * Selects which draw helper receives strokes and which view gc reads the shown map's name
     * from; -1 until the first map or picture is shown, and then DrawHelper calls are ignored.
     */
    private int mode = -1;

    /**
     * Set in onResume and cleared only in onDestroy, not in onPause.
     */
    public static boolean isForeground = false;

    /**
     * Created on the main thread, so handleMessage updates views on the UI thread. what 0 carries
     * a progress percent in arg1, and what 1 signals the end of a download, with the ordinal of its
     * status in arg1: COMPLETE or, for a zip that could not be unpacked, IDLE. In both, obj is the
     * mapid. Ids with no row holder in the adapter are dropped.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Progress tick: the row's bar and its target are updated directly, without
                    // redrawing the whole list for every percent.
                    String id = (String) msg.obj;
                    if (mCatalogAdapter.getChildHold(id) != null) {
                        // Status is set to DOWNLOADING on every tick, so a row that was rebuilt
                        // with another status shows as downloading again once progress arrives.
                        mCatalogAdapter.getChildHold(id).target.status = DownLoadStatus.DOWNLOADING;
                        int p = msg.arg1;
                        mCatalogAdapter.getChildHold(id).target.progress = p;
                        mCatalogAdapter.getChildHold(id).downloadBar.setProgress(p);
                    }
                    break;
                case 1:
                    String did = (String) msg.obj;
                    if (mCatalogAdapter.getChildHold(did) != null) {
                        mCatalogAdapter.getChildHold(did).target.status = DownLoadStatus.values()[msg.arg1];
                        // All rows are redrawn so the new status shows, not only the progress
                        // bar.
                        mCatalogAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reloads the catalog like a pull to refresh, then expands the group named in the broadcast if
     * the adapter currently has it; getGroupPosition returns -1 for an unknown name and the
     * expansion is skipped.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                mSwipeRefreshLayout.setRefreshing(true);
                mPresenter.type();
                String type = intent.getStringExtra(KEY_TYPE);
                if (mCatalogAdapter.getGroupPosition(type) != -1) {
                    mCatalogLsv.expandGroup(mCatalogAdapter.getGroupPosition(type));
                }
            }
        }
    }

    /**
     * Registers a context receiver for MESSAGE_RECEIVED_ACTION only; onDestroy unregisters this
     * same instance, so it must be called once per activity.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sizes the placeholder view to the status bar height so content starts below the status
        // bar.
        findViewById(R.id.fake_status_bar).getLayoutParams().height = Utils.getStatusBarHeight(this);

        user = getIntent().getStringExtra("user");
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        //init
        mCatalogAdapter = new CatalogAdapter(this, new String[0], new ArrayMap<String, List<MapData.Data>>());
        mCatalogAdapter.setOnMapItemTapListener(new CatalogAdapter.OnMapItemTapListener() {
            // Tapping a row clears drawings on the brush and both helpers before showing the map.
            // The title is only changed outside contrast mode, because in that mode the map goes
            // to the second pane.
            @Override
            public void onMapTap(MapData.Data data) {
                if (!isContrast) {
                    mTitle.setText(data.name);
                }
                mProgressBar.setVisibility(View.GONE);
                mBrushView.clearAll();
                mMapDrawHelper.clearAll();
                mPicDrawHelper.clearAll();

                showMap(data);
            }

            @Override
            public void onMapStatus(MapData.Data data) {
                handleDownload(data);
            }
        });

        mLogout = findViewById(R.id.logout);
        mTitle = findViewById(R.id.main_title);
        mProgressBar = findViewById(R.id.progress_bar);
        mMenuSection = findViewById(R.id.menu_section);
        mDrawSection = findViewById(R.id.draw_section);
        mDrawBtn = findViewById(R.id.draw);
        mContrastBtn = findViewById(R.id.contrast);
        mViewGroup = findViewById(R.id.view_group);
        mBrushView = findViewById(R.id.brush_view);
        mSwitchBtn = findViewById(R.id.switch_btn);
        mCatalogLsv = findViewById(R.id.catalog_lsv);
        mSwipeRefreshLayout = findViewById(R.id.swipe_to_load);
        mMapView = findViewById(R.id.map_view);
        // Same background as the second-pane map and recycleMap, so every map view looks alike.
        mMapView.setMapBackground(Color.parseColor("#AD6B42"), Color.TRANSPARENT, 0, 0);
        mMapView.setOnPanListener(new OnPanListener() {
            @Override
            public void prePointerMove(float v, float v1, float v2, float v3) {

            }

            @Override
            public void postPointerMove(float v, float v1, float v2, float v3) {
                final ViewWrapper wrapper = new ViewWrapper(mMenuSection);
                // A margin of 0 means the menu is fully shown; only then is it slid out to minus
                // its width, and the switch icon changes when the slide ends. A hidden menu is
                // left alone.
                if (wrapper.getMarginEnd() == 0) {
                    ObjectAnimator objectAnimator = collapse(wrapper, "marginEnd", 0, -wrapper.getWidth());
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            wrapper.setMarginEnd(-wrapper.getWidth());
                            mSwitchBtn.setImageResource(R.drawable.icon_panel_collapse);
                        }
                    });
                    objectAnimator.start();
                }
            }

            @Override
            public void prePointerUp(float v, float v1, float v2, float v3) {

            }

            @Override
            public void postPointerUp(float v, float v1, float v2, float v3) {

            }
        });
        mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {
            @Override
            public void onStatusChanged(Object o, STATUS status) {
                // On status value 1, with a layer set, the view centres on the layer at its own
                // resolution and limits panning and extent to the layer's full extent.
                if (status.getValue() == 1 && mImageLayer != null) {
                    mMapView.zoomToResolution(mImageLayer.getFullExtent().getCenter(), mImageLayer.getResolution());
                    mMapView.setMaxExtent(mImageLayer.getFullExtent());
                    mMapView.setExtent(mImageLayer.getFullExtent());
                }

            }
        });
        mImageView = findViewById(R.id.image_view);
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final ViewWrapper wrapper = new ViewWrapper(mMenuSection);
                if (wrapper.getMarginEnd() == 0) {
                    ObjectAnimator objectAnimator = collapse(wrapper, "marginEnd", 0, -wrapper.getWidth());
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            wrapper.setMarginEnd(-wrapper.getWidth());
                            mSwitchBtn.setImageResource(R.drawable.icon_panel_collapse);
                        }
                    });
                    objectAnimator.start();
                }
                // Returning false leaves the touch to LargeImageView, so panning and zooming the
                // picture still work while the menu slides away.
                return false;
            }
        });

        mDrawBtn.setOnClickListener(this);
        mContrastBtn.setOnClickListener(this);
        mSwitchBtn.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        setOtherListener();
        // BrushView calls back into this activity's startDraw, draw, finishDraw and undo, which
        // route by mode.
        mBrushView.setDrawHelper(this);

        mCatalogLsv.setAdapter(mCatalogAdapter);
        // The presenter is not kept here; mPresenter is assigned only in setPresenter, which must
        // have run before onResume calls mPresenter.type().
        new MainPresenter(Injection.provideRepository(), this, Injection.provideSchedulerProvider());

        // Each helper is bound to its view; recycleMap rebuilds mMapDrawHelper whenever it
        // replaces mMapView.
        mMapDrawHelper = new MapDrawHelper(mMapView);
        mPicDrawHelper = new PicDrawHelper(mImageView);

        setupDrawTool();

        isFirstLoad = true;

        mProgressListener = new ProgressListener(this) {
            @Override
            public void onProgress(long progress, long total, boolean done, String id) {
                super.onProgress(progress, total, done, id);
            }

            @Override
            public void onSave(Buffer buffer,long contentLength,String id) {
                super.onSave(buffer,contentLength,id);
                // The id is "mapid.ext". For "m7.zip", mapid is "m7" and type is "zip"; with more
                // dots only the first two parts are used, so "a.b.zip" gives mapid "a" and type
                // "b".
                String mapid = id.split("\\.")[0];
                String type = id.split("\\.")[1].toLowerCase();
                MapData.Data d = mDownloadSource.get(mapid);
                DownloadManager.writeResponseBodyToDisk(MainActivity.this,buffer,d,contentLength,type);
                // Percent comes from the sizes on d after the write; dividing as a double avoids
                // integer truncation. With completeSize 3,500,000 and fileSize 10,000,000, p is
                // 35.
                int p = (int) ((d.completeSize / (double) d.fileSize) * 100);
                // A message is posted only when the whole percent grows, so each download sends at
                // most about a hundred progress messages, however many chunks arrive.
                if (p > d.progress) {
                    d.progress = p;
                    Message message = new Message();
                    message.what = 0;
                    message.obj = mapid;
                    message.arg1 = p;
                    mHandler.sendMessage(message);
                }
            }
        };

        // The interceptor is a singleton, so this listener receives chunks for every intercepted
        // download until another listener replaces it.
        ProgressInterceptor.getInstance().setListener(mProgressListener);

        registerMessageReceiver();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.unpause();
        // The catalog is reloaded on every resume, including the first one after onCreate.
        mSwipeRefreshLayout.setRefreshing(true);
        mPresenter.type();
        isForeground = true;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The map view is paused with the activity and unpaused in onResume.
        mMapView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Order matters: requests are unsubscribed first, then gc saves the last map and deletes
        // partial downloads, then the receiver is unregistered.
        mPresenter.disSubscribe();
        gc();
        unregisterReceiver(mMessageReceiver);
        isForeground = false;
    }

    @Override
    public void onBackPressed() {
        long c = System.currentTimeMillis();
        // Two presses within 2000 ms exit. A press at 10,000 ms shows the toast; one at 11,500 ms
        // (1,500 later) exits, while one at 12,100 ms (2,100 later) shows the toast again and
        // restarts the window. Because lastPressTime starts at 0, the first press always shows the
        // toast.
        if ((c - lastPressTime) > 2000) {
            lastPressTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setPresenter(MainContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onTypeSucceed(TypeData data) {
        // The type list must arrive before the map list, because onListSucceed groups rows by
        // mTypes.
        mTypes = data.data;
        mPresenter.list();
    }

    @Override
    public void onTypeFailed() {
        // Failure only stops the spinner; the catalog keeps its previous rows.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onListSucceed(MapData data) {
        // Each row is placed under the group equal to its type; a row whose type matches no group
        // appears in no group. A duplicated type name replaces the earlier list under that key.
        for (String type : mTypes) {
            ArrayList<MapData.Data> l = new ArrayList<>();
            for (MapData.Data d : data.data) {
                if (d.type.equals(type)) {
                    // After the first list, mDownloadSource entries already carry a status, so
                    // known mapids take status and progress from memory; only mapids not seen
                    // before are checked on disk for COMPLETE or IDLE.
                    if (mDownloadSource.get(d.mapid) != null && mDownloadSource.get(d.mapid).status != null) {
                        d.status = mDownloadSource.get(d.mapid).status;
                        d.progress = mDownloadSource.get(d.mapid).progress;
                        l.add(d);
                    } else {
                        boolean isDownloaded = DownloadManager.isDownLoaded(this,d.mapid);
                        if(isDownloaded){
                            d.status = DownLoadStatus.COMPLETE;
                        }else{
                            d.status = DownLoadStatus.IDLE;
                        }
                        l.add(d);
                    }

                }
            }
            mLsvSource.put(type, l);
        }

        // Preference key is the user plus "last_map"; the default empty string matches no mapid.
        String lastMap = pref.getString(user + "last_map", "");
        // ld stays empty unless the last map is among the listed maps and is downloaded.
        MapData.Data ld = new MapData.Data();
        for (MapData.Data d : data.data) {
            // Only the first object for a mapid is stored, so a download in progress keeps writing
            // into the object the presenter already holds.
            if (mDownloadSource.get(d.mapid) == null) {
                mDownloadSource.put(d.mapid, d);
            }
            if (d.mapid.equals(lastMap)) {
                boolean isDownloaded = DownloadManager.isDownLoaded(this,d.mapid);
                if(isDownloaded){
                    ld.mapid = d.mapid;
                    ld.name = d.name;
                }
            }
        }

        // The local group name is appended after the server groups, so it always comes last.
        ArrayList<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(mTypes));
        list.add("本地地图");

        mTypes = list.toArray(new String[list.size()]);

        List<MapData.Data> localMaps = Local.getLocalDatas();
        // If the last map is not a downloaded server map, the local maps are searched for it.
        if(ld.mapid == null) {
            for (MapData.Data local : localMaps) {
                if (local.mapid.equals(lastMap)) {
                    ld = local;
                    break;
                }
            }
        }
        // Rows of the local group come from a separate call to Local.getLocalDatas.
        mLsvSource.put("本地地图",Local.getLocalDatas());
        mCatalogAdapter.replaceData(mTypes, mLsvSource);
        // The last map is restored only once, on the first load that finds one, and the group from
        // the launching intent is expanded at the same moment.
        if (!TextUtils.isEmpty(ld.mapid) && isFirstLoad) {
            mTitle.setText(ld.name);
            showMap(ld);
            String type = getIntent().getStringExtra(KEY_TYPE);
            if (type != null) {
                if (mCatalogAdapter.getGroupPosition(type) != -1) {
                    mCatalogLsv.expandGroup(mCatalogAdapter.getGroupPosition(type));
                }
            }
            isFirstLoad = false;
        }


        // The spinner stops on success as well as on failure, so a refresh always ends.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onListFailed() {
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onMapDownloaded(ResponseBody body,MapData.Data data ) {
        // Acts only once the byte counts match, for example 10,000,000 of 10,000,000; with any
        // shortfall no status changes and no message is sent.
        if (data.completeSize == data.fileSize) {
            // Zips are unpacked now. If unpacking fails, the sizes and progress are reset with
            // IDLE status so a new download starts from zero; any other file type counts as
            // complete.
            if (data.filetype.equalsIgnoreCase(DownloadManager.ZIP_CONTENTTYPE) && !UnZipManager.unMapZip(MainActivity.this, data)) {
                // a zip that can't be unpacked goes back to IDLE, to be downloaded anew
                data.status = DownLoadStatus.IDLE;
                data.completeSize = 0;
                data.progress = 0;
            } else {
                data.status = DownLoadStatus.COMPLETE;
            }
            Message message = new Message();
            message.what = 1;
            message.obj = data.mapid;
            // The status travels as its ordinal; mHandler maps it back with values() and redraws
            // the list.
            message.arg1 = data.status.ordinal();
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.contrast: {
                // Entering contrast mode hides the draw button, adds the second pane with weight 1
                // beside the main view, and clears whichever drawing layer the visible view uses.
                if (!isContrast) {
                    mDrawBtn.setVisibility(View.GONE);
                    mContrastBtn.setText("退出双屏");
                    FrameLayout layout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.layout_contrast, mViewGroup, false);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    params.weight = 1;
                    layout.setLayoutParams(params);
                    mViewGroup.addView(layout);
                    if (mImageView.getVisibility() == View.VISIBLE) {
                        mPicDrawHelper.clearAll();
                    } else {
                        mMapDrawHelper.recycle();
                    }

                    // performClick runs the switch case below, which collapses the menu if it is
                    // shown and expands it otherwise.
                    mSwitchBtn.performClick();
                    isContrast = true;
                } else {
                    mDrawBtn.setVisibility(View.VISIBLE);
                    mContrastBtn.setText("双屏");
                    // The second pane is removed by index 2, the same index showMap reads it from,
                    // so mViewGroup must keep exactly two children before it.
                    mViewGroup.removeViewAt(2);
                    // In contrast mode a zip chosen while mode is pic is shown in mMapView in
                    // place of the pane; on exit that map is hidden so the picture that mode
                    // refers to remains.
                    if (mode == mode_pic && mMapView.getVisibility() == View.VISIBLE) {
                        mMapView.setVisibility(View.GONE);
                    }
                    isContrast = false;
                }
            }
            break;
            case R.id.draw: {
                final ViewWrapper wrapper = new ViewWrapper(mDrawSection);
                // Width 0 means the draw section is closed; it opens to 80 dp and the end listener
                // fixes the final width. The brush is shown and cleared on every tap, open or not.
                if (wrapper.getWidth() == 0) {
                    ObjectAnimator objectAnimator = expand(wrapper, "width", 0, Utils.dip2px(this, 80));
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            wrapper.setWidth(Utils.dip2px(MainActivity.this, 80));
                        }
                    });
                    objectAnimator.start();
                    mDrawBtn.setVisibility(View.GONE);
                }
                mBrushView.setVisibility(View.VISIBLE);
                mBrushView.clearAll();
            }
            break;
            case R.id.logout: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.sign_out_warn)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The login flag is cleared before LoginActivity starts; gc then
                                // saves the last map and removes partial downloads before finish.
                                pref.edit().putBoolean("login", false).apply();
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                mPresenter.disSubscribe();
                                gc();
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            break;
            case R.id.switch_btn:
                final ViewWrapper wrapper = new ViewWrapper(mMenuSection);
                // The menu's end margin toggles between 0 (shown) and minus its width (hidden);
                // each end listener sets the final margin and the matching icon.
                if (wrapper.getMarginEnd() == 0) {

                    ObjectAnimator objectAnimator = collapse(wrapper, "marginEnd", 0, -wrapper.getWidth());
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            wrapper.setMarginEnd(-wrapper.getWidth());
                            mSwitchBtn.setImageResource(R.drawable.icon_panel_collapse);
                        }
                    });
                    objectAnimator.start();
                } else {
                    ObjectAnimator objectAnimator = expand(wrapper, "marginEnd", -wrapper.getWidth(), 0);
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            wrapper.setMarginEnd(0);
                            mSwitchBtn.setImageResource(R.drawable.icon_panel_expand);
                        }
                    });
                    objectAnimator.start();
                }
                break;
        }
    }

    @Override
    public void clearAll() {

    }

    @Override
    public void startDraw(float x, float y) {
        // Strokes from BrushView go to the helper for the current mode; with mode -1 they are
        // ignored.
        if (mode == mode_bundle) {
            mMapDrawHelper.startDraw(x, y);
        } else if (mode == mode_pic) {
            mPicDrawHelper.startDraw(x, y);
        }

    }

    @Override
    public void draw(float x, float y) {
        if (mode == mode_bundle) {
            mMapDrawHelper.draw(x, y);
        } else if (mode == mode_pic) {
            mPicDrawHelper.draw(x, y);
        }
    }

    @Override
    public void finishDraw() {
        if (mode == mode_bundle) {
            mMapDrawHelper.finishDraw();
        } else if (mode == mode_pic) {
            mPicDrawHelper.finishDraw();
        }
    }

    @Override
    public void undo() {
        if (mode == mode_bundle) {
            mMapDrawHelper.undo();
        } else if (mode == mode_pic) {
            mPicDrawHelper.undo();
        }
    }

    private void handleDownload(MapData.Data data) {
        // Interception is turned on before any download starts, so mProgressListener receives the
        // chunks; gc turns it off again.
        ProgressInterceptor.getInstance().setIntercept(true);
        switch (data.status) {
            case IDLE: {
                // Both the row object and the stored object in mDownloadSource change, because the
                // row may be a newer copy; the presenter is always given the stored one, which
                // onSave also updates.
                data.status = DownLoadStatus.DOWNLOADING;
                mDownloadSource.get(data.mapid).status = DownLoadStatus.DOWNLOADING;
                mCatalogAdapter.notifyDataSetChanged();
                mPresenter.download(mDownloadSource.get(data.mapid));
            }
            break;
            case DOWNLOADING: {
                // A running download is paused; a tap on a STOPPED row resumes it through the same
                // download call.
                data.status = DownLoadStatus.STOPPED;
                mDownloadSource.get(data.mapid).status = DownLoadStatus.STOPPED;
                mCatalogAdapter.notifyDataSetChanged();
                mPresenter.stopDownload(mDownloadSource.get(data.mapid));
            }
            break;
            case STOPPED: {
                data.status = DownLoadStatus.DOWNLOADING;
                mDownloadSource.get(data.mapid).status = DownLoadStatus.DOWNLOADING;
                mCatalogAdapter.notifyDataSetChanged();
                mPresenter.download(mDownloadSource.get(data.mapid));
            }
            break;
            case COMPLETE: {
                // A map shown in the main view is never deleted; the layer and image names hold
                // the mapid set in showMap.
                if (this.mMapView.getVisibility() == View.VISIBLE && mImageLayer != null && mImageLayer.getName().equals(data.mapid)) {
                    return;
                }
                if (this.mImageView.getVisibility() == View.VISIBLE && mImageView.getName().equals(data.mapid)) {
                    return;
                }
                // State is reset only if the folder was deleted; otherwise the row stays COMPLETE.
                if (UnZipManager.deleteDir(new File(FigureApplication.Folder, data.mapid))) {
                    data.status = DownLoadStatus.IDLE;
                    data.completeSize = 0;
                    data.fileSize = 0;
                    data.progress = 0;
                    MapData.Data tmp = mDownloadSource.get(data.mapid);
                    tmp.status = DownLoadStatus.IDLE;
                    tmp.completeSize = 0;
                    tmp.fileSize = 0;
                    tmp.progress = 0;
                    mCatalogAdapter.notifyDataSetChanged();
                }
            }
            break;
        }
    }

    private void showMap(final MapData.Data data) {
        File dir;
        // Local maps are looked up beside the download folder, in its parent, while downloaded
        // maps are inside it.
        if(data.status == DownLoadStatus.LOCAL){
            dir = new File(FigureApplication.Folder.getParentFile(),data.mapid);
        }else{
            dir = new File(FigureApplication.Folder, data.mapid);
        }
        // The file type comes from the folder listing, and whichever entry matches first decides.
        // ".pdf" does not stop the loop, so a later ".png", ".img", ".tiff" or ".tif" entry
        // overrides it. ".tiff" is tested before ".tif" because "x.tiff" also contains ".tif". The
        // order of File.list is not specified.
        if (dir.exists() && dir.list() != null) {
            data.filetype = "";
            for (String s : dir.list()) {
                if (s.equals("Layers")) {
                    data.filetype = DownloadManager.ZIP_CONTENTTYPE;
                    break;
                } else if (s.contains(".jpg")) {
                    data.filetype = DownloadManager.JPG_CONTENTTYPE;
                    break;
                } else if (s.contains(".pdf")) {
                    data.filetype = DownloadManager.PDF_CONTENTTYPE;
                }
                if (s.contains(".png")) {
                    data.filetype = DownloadManager.PNG_CONTENTTYPE;
                    break;
                }else if (s.contains(".img")) {
                    data.filetype = DownloadManager.IMG_CONTENTTYPE;
                    break;
                }else if (s.contains(".tiff")) {
                    data.filetype = DownloadManager.TIFF_CONTENTTYPE;
                    break;
                }else if (s.contains(".tif")) {
                    data.filetype = DownloadManager.TIF_CONTENTTYPE;
                    break;
                }
            }
            // Types other than zip, jpg, png and pdf match no branch below and change no view.
            if (data.filetype.equalsIgnoreCase(DownloadManager.ZIP_CONTENTTYPE)) {
                if (!mContrastBtn.isShown()) {
                    mContrastBtn.setVisibility(View.VISIBLE);
                }
                if (!isContrast) {
                    mode = mode_bundle;
                    // The old layer is removed and recycled together with its drawings before the
                    // new one is added at index 0, where gc reads the shown map's name.
                    if (mImageLayer != null) {
                        mMapView.removeLayer(mImageLayer);
                        mImageLayer.recycle();
                        mMapDrawHelper.recycle();
                        mImageLayer = null;
                    }
                    mImageLayer = new ArcGISLocalTiledLayer(dir.getAbsolutePath() + File.separator
                        + "Layers");
                    mImageLayer.setName(data.mapid);
                    mMapView.addLayer(mImageLayer, 0);
                    mImageView.setVisibility(View.GONE);
                    mMapView.setVisibility(View.VISIBLE);
                    mDrawBtn.setVisibility(View.VISIBLE);
                }else{
                    // While the main view shows a picture, the pane is hidden and the map takes
                    // its place in mMapView; mode stays pic, so drawing still targets the picture.
                    if(mode == mode_pic){
                        ViewGroup layout = (ViewGroup) mViewGroup.getChildAt(2);
                        layout.setVisibility(View.GONE);
                        mMapView.setVisibility(View.VISIBLE);
                        if (mImageLayer != null) {
                            mMapView.removeLayer(mImageLayer);
                            mImageLayer.recycle();
                            mMapDrawHelper.recycle();
                            mImageLayer = null;
                        }
                        mImageLayer = new ArcGISLocalTiledLayer(dir.getAbsolutePath() + File.separator
                                + "Layers");
                        mImageLayer.setName(data.mapid);
                        mMapView.addLayer(mImageLayer, 0);
                    }else{
                        // Otherwise a new MapView fills the pane with its own menu-hiding pan
                        // listener. It has no status listener and is kept in no field, so extent
                        // fitting, gc and handleDownload never see it.
                        final MapView view = new MapView(this);
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        final ViewGroup layout = (ViewGroup) mViewGroup.getChildAt(2);
                        layout.removeAllViews();
                        layout.addView(view);
                        view.setMapBackground(Color.parseColor("#AD6B42"), Color.TRANSPARENT, 0, 0);
                        view.setOnPanListener(new OnPanListener() {
                            @Override
                            public void prePointerMove(float v, float v1, float v2, float v3) {

                            }

                            @Override
                            public void postPointerMove(float v, float v1, float v2, float v3) {
                                final ViewWrapper wrapper = new ViewWrapper(mMenuSection);
                                if (wrapper.getMarginEnd() == 0) {
                                    ObjectAnimator objectAnimator = collapse(wrapper, "marginEnd", 0, -wrapper.getWidth());
                                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            wrapper.setMarginEnd(-wrapper.getWidth());
                                            mSwitchBtn.setImageResource(R.drawable.icon_panel_collapse);
                                        }
                                    });
                                    objectAnimator.start();
                                }
                            }

                            @Override
                            public void prePointerUp(float v, float v1, float v2, float v3) {

                            }

                            @Override
                            public void postPointerUp(float v, float v1, float v2, float v3) {

                            }
                        });
                        view.addLayer(new ArcGISLocalTiledLayer(dir.getAbsolutePath() + File.separator
                                + "Layers"));
                    }

                }
            }else if(data.filetype.equalsIgnoreCase(DownloadManager.JPG_CONTENTTYPE) || data.filetype.equalsIgnoreCase(DownloadManager.PNG_CONTENTTYPE)){
                if (!mContrastBtn.isShown()) {
                    mContrastBtn.setVisibility(View.VISIBLE);
                }
                if (!isContrast) {
                    mode = mode_pic;
                    // The picture is decoded from the first entry that listFiles returns; the
                    // progress bar stays up until onUIVisiable or onLoadFail hides it.
                    mImageView.setImage(new FileBitmapDecoderFactory(dir.listFiles()[0]));
                    mImageView.setName(data.mapid);
                    mDrawBtn.setVisibility(View.VISIBLE);
                    mMapView.setVisibility(View.GONE);
                    mImageView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }else{
                    if(mode == mode_pic){
                        mMapView.setVisibility(View.GONE);
                    }
                    // In contrast mode a fresh LargeImageView replaces whatever the pane held, and
                    // the main view is left as it is apart from hiding mMapView when mode is pic.
                    mViewGroup.getChildAt(2).setVisibility(View.VISIBLE);
                    final LargeImageView view = new LargeImageView(this);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ViewGroup layout = (ViewGroup) mViewGroup.getChildAt(2);
                    layout.removeAllViews();
                    layout.addView(view);
                    view.setImage(new FileBitmapDecoderFactory(dir.listFiles()[0]));
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            final ViewWrapper wrapper = new ViewWrapper(mMenuSection);
                            if (wrapper.getMarginEnd() == 0) {
                                ObjectAnimator objectAnimator = collapse(wrapper, "marginEnd", 0, -wrapper.getWidth());
                                objectAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        wrapper.setMarginEnd(-wrapper.getWidth());
                                        mSwitchBtn.setImageResource(R.drawable.icon_panel_collapse);
                                    }
                                });
                                objectAnimator.start();
                            }
                            return false;
                        }
                    });
                }
            }else if(data.filetype.equalsIgnoreCase(DownloadManager.PDF_CONTENTTYPE)){
                Intent intent = new Intent(this,PDFActivity.class);
                intent.putExtra("filename",data.name);
                // The PDF path is the folder plus a file named after the folder, so mapid "m1"
                // opens ".../m1/m1.pdf".
                intent.putExtra("filepath",dir.getAbsolutePath() + File.separator
                        + dir.getName() + ".pdf");
                startActivity(intent);
            }
        } else {
            // Shown when the folder is missing or cannot be listed.
            Toast.makeText(this, getString(R.string.no_map_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both helpers build the same 200 ms int animator; ObjectAnimator sets the named property
     * through the wrapper's matching setter, for example "marginEnd" through setMarginEnd.
     */
    private ObjectAnimator expand(ViewWrapper target, String property, int from, int to) {

        return ObjectAnimator.ofInt(target, property, from, to).setDuration(200);
    }

    private ObjectAnimator collapse(ViewWrapper target, String property, int from, int to) {

        return ObjectAnimator.ofInt(target, property, from, to).setDuration(200);
    }

    private void setOtherListener() {
        // The progress bar shown by showMap is hidden once the picture is first visible or when
        // loading fails.
        mImageView.setOnImageLoadListener(new BlockImageLoader.OnImageLoadListener() {
            @Override
            public void onLoadImageSize(int i, int i1) {

            }

            @Override
            public void onUIVisiable() {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadFail(Exception e) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.load_fail), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBlockImageLoadFinished() {

            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads types first; the list follows from onTypeSucceed.
                mSwipeRefreshLayout.setRefreshing(true);
                mPresenter.type();
            }
        });
    }

    private void setupDrawTool() {
        RadioGroup group = findViewById(R.id.radio_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.radio_blue:
                        // Each color is set on both helpers, so it carries over when the mode
                        // switches between map and picture.
                        mMapDrawHelper.setLineColor(ContextCompat.getColor(getBaseContext(), R.color.blue));
                        mPicDrawHelper.setColor(ContextCompat.getColor(getBaseContext(),R.color.blue));
                        break;
                    case R.id.radio_green:
                        mMapDrawHelper.setLineColor(ContextCompat.getColor(getBaseContext(), R.color.green));
                        mPicDrawHelper.setColor(ContextCompat.getColor(getBaseContext(),R.color.green));
                        break;
                    case R.id.radio_orange:
                        mMapDrawHelper.setLineColor(ContextCompat.getColor(getBaseContext(), R.color.orange));
                        mPicDrawHelper.setColor(ContextCompat.getColor(getBaseContext(),R.color.orange));
                        break;
                }
            }
        });
        final View undo = findViewById(R.id.undo);
        final View exit = findViewById(R.id.exit);

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo first removes strokes still held by BrushView; only when it has none does
                // it undo a finished drawing. Any mode other than bundle, including -1, goes to
                // the picture helper.
                if (mBrushView.hasPaths()) {
                    mBrushView.undo();
                } else {
                    if (mode == mode_bundle) {
                        mMapDrawHelper.undo();
                    } else {
                        mPicDrawHelper.undo();
                    }
                }
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The brush is hidden at once; the draw section shrinks to width 0 and the draw
                // button returns when the animation ends, matching the width 0 test in onClick.
                mBrushView.setVisibility(View.GONE);
                final ViewWrapper wrapper = new ViewWrapper(mDrawSection);
                ObjectAnimator objectAnimator = collapse(wrapper, "width", wrapper.getWidth(), 0);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mDrawBtn.setVisibility(View.VISIBLE);
                    }
                });
                objectAnimator.start();
            }
        });
    }

    /**
     * Replaces mMapView with a new view inserted at index 2 of the old view's parent. Listeners
     * are set up like those in onCreate, and the draw helper is rebuilt for the new view.
     */
    private void recycleMap(){
        mMapView.pause();
        mMapView.setVisibility(View.GONE);
        mMapView.removeAll();
        mMapView.recycle();
        final ViewGroup group = (ViewGroup) mMapView.getParent();
        mMapView = new MapView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mMapView.setLayoutParams(params);
        group.addView(mMapView,2);
        mMapView.setMapBackground(Color.parseColor("#AD6B42"), Color.TRANSPARENT, 0, 0);
        mMapView.setOnPanListener(new OnPanListener() {
            @Override
            public void prePointerMove(float v, float v1, float v2, float v3) {

            }

            @Override
            public void postPointerMove(float v, float v1, float v2, float v3) {
                final ViewWrapper wrapper = new ViewWrapper(mMenuSection);
                if (wrapper.getMarginEnd() == 0) {
                    ObjectAnimator objectAnimator = collapse(wrapper, "marginEnd", 0, -wrapper.getWidth());
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            wrapper.setMarginEnd(-wrapper.getWidth());
                            mSwitchBtn.setImageResource(R.drawable.icon_panel_collapse);
                        }
                    });
                    objectAnimator.start();
                }
            }

            @Override
            public void prePointerUp(float v, float v1, float v2, float v3) {

            }

            @Override
            public void postPointerUp(float v, float v1, float v2, float v3) {

            }
        });
        mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {
            @Override
            public void onStatusChanged(Object o, STATUS status) {
                // On status value 0 the child at index 1 of that parent is removed.
                if (status.getValue() == 0) {
                    group.removeViewAt(1);
                }
                if (status.getValue() == 1 && mImageLayer != null) {
                    mMapView.zoomToResolution(mImageLayer.getFullExtent().getCenter(), mImageLayer.getResolution());
                    mMapView.setMaxExtent(mImageLayer.getFullExtent());
                    mMapView.setExtent(mImageLayer.getFullExtent());
                }

            }
        });
        mMapDrawHelper.recycle();
        mMapDrawHelper = new MapDrawHelper(mMapView);
    }

    private void gc() {
        // Turning interception off stops progress reporting through mProgressListener after this
        // activity ends.
        ProgressInterceptor.getInstance().setIntercept(false);
        SharedPreferences.Editor editor = pref.edit();
        String map = "";
        // The shown map's name is saved per user: layer 0 for bundles, the image's name for
        // pictures, or "" when mode is still -1, which restores nothing on the next start.
        if (mode == mode_bundle) {
            map = mMapView.getLayer(0).getName();
        } else if (mode == mode_pic) {
            map = mImageView.getName();
        }
        editor.putString(user + "last_map",map);
        editor.apply();
        for (MapData.Data d : mDownloadSource.values()) {
            // Downloads that are running or paused lose their zip and folder, so nothing partial
            // stays on disk for the next start.
            if(d.status == DownLoadStatus.DOWNLOADING || d.status == DownLoadStatus.STOPPED){
                File zip = new File(FigureApplication.Folder,d.mapid + ".zip" );
                if(zip.exists()){
                    zip.delete();
                }
                File dir = new File(FigureApplication.Folder,d.mapid);
                if(dir.exists()){
                   UnZipManager.deleteDir(dir);
                }
            }
        }
    }
}
