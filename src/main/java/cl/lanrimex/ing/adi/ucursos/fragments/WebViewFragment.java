/*
 * Hosts a WebView that shows server pages inside the app and links them to native UI. onCreateView
 * configures the WebView, renews the access token and then loads the page. When a load finishes,
 * injected script sends the page's ucursos object back through the UcursosMobile JavaScript
 * interface, which updates the activity's module menu, the options menu built from page actions
 * and the floating action button. Links that leave the server host open in other apps. Downloads
 * are limited to the server host and handed to DownloadManager. File inputs go through a system
 * picker whose result comes back in onActivityResult. The menu item list is shared between the
 * JavaScript thread and the UI thread under one lock.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.ucursos.BuildConfig;
import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.enums.ScrollState;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.ObservableScrollViewCallbacks;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SnackbarUtils;
import cl.lanrimex.ing.adi.ucursos.webviews.ObservableWebView;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.UcursosErrorCodes;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the pull-to-refresh listener: onRefresh reloads the WebView.
 */
public class WebViewFragment extends Fragment implements FragmentTitleInterface, CustomSwipeToRefreshLayout.OnRefreshListener {

    /**
     * Holds the URL given to setAttributes or restored from saved state. Navigation inside the
     * WebView never updates it, so it is the start page for the token callback and for
     * onSaveInstanceState.
     */
    private String currentUrl;
    /**
     * Created lazily in onResume and set back to null in onPause, so each resume registers a fresh
     * receiver and each pause unregisters it.
     */
    private BroadcastReceiver finishedDownloadReceiver;
    private CustomWebViewClient webviewclient;
    private ObservableWebView webview;
    private CustomDownloadListener downloadListener;
    /**
     * Page-supplied action items, except the ones marked primary. Written by processActions, which
     * can run on the JavaScript bridge thread, and read on the UI thread, so every access goes
     * through webViewMenuItemsLock.
     */
    private List<JSONObject> webViewMenuItems;
    /**
     * Counts the successful token renewals that processPostLoading starts when a page reports it
     * is not logged in. The first two renewals reload the page, and later ones show a connection
     * error instead.
     */
    private int loading;
    private CustomSwipeToRefreshLayout swipe;
    /**
     * Set whenever a load is started. onPageFinished clears it and runs the bridge script only
     * while it is set, so the script is injected once per started load.
     */
    private boolean page_started = false;
    /**
     * Single-URI callback from the legacy file chooser hooks and from upload(). onActivityResult
     * clears it after every result.
     */
    private ValueCallback<Uri> inputFile;
    /**
     * Multi-URI callback from onShowFileChooser. It is cleared together with inputFile once a
     * picker result arrives.
     */
    private ValueCallback<Uri[]> inputFiles;
    private WebSettings webSettings;
    /**
     * Offline page read from assets in onCreate. It is shown by onReceivedError and stays empty if
     * the asset cannot be read.
     */
    private String error_page = "";
    /**
     * Channel id of the page shown last, taken from the "c" field of the page's ucursos object.
     * The favorite, subscription and mark-as-seen actions need it and do nothing while it is
     * empty.
     */
    private String lastChannelId = "";
    private boolean lightweight = false;
    private FloatingActionButton scrollUpButton;

    private Animation animateInTop;
    private Animation animateOutTop;

    /**
     * Pending actions for a runtime permission request. onRequestPermissionsResult runs one of
     * them and then clears both, so only the latest request's pair can run.
     */
    private Runnable pendingRunnableGrant;
    private Runnable pendingRunnableDeny;
    private final Object webViewMenuItemsLock = new Object();

    /**
     * Returns this so a caller can create and configure the fragment in one expression. It must be
     * called before onCreateView, which reads lightweight and loads currentUrl.
     */
    public WebViewFragment setAttributes(String url, String lastChannelId, boolean lightweight) {
        this.currentUrl = url;
        this.lastChannelId = lastChannelId;
        this.lightweight = lightweight;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across configuration changes, so the WebView setup,
        // menu items and callbacks survive a rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        animateInTop = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_top);
        animateOutTop = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_top);

        // Reads the offline page once. In night mode its image reference is renamed to the dark
        // variant, so the page matches the theme.
        try {
            InputStream is = getActivity().getAssets().open("webview_views/noconnection.html");
            error_page = IOUtils.toString(is, "UTF-8");
            is.close();
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES) {
                error_page = error_page.replace("noconnection.png", "noconnection_dark.png");
            }
        } catch (IOException e) {
            CrashUtilities.report(e);
        }
    }

    /**
     * Starts the system picker for any openable content with request code 1, which
     * onActivityResult checks. The callback is kept in inputFile until the result arrives.
     */
    public void fileChooser(ValueCallback<Uri> uploadFile) {
        inputFile = uploadFile;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, getActivity().getString(R.string.webview_file_chooser)), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri[] results = null;
        // A successful pick goes to whichever callbacks are set: the single URI to inputFile and a
        // one-element array to inputFiles. A cancel gives null to both so the page can reset its
        // input.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            Uri dataUri = intent.getData();
            results = new Uri[]{dataUri};

            if (inputFile != null) {
                inputFile.onReceiveValue(dataUri);
            }

            if (inputFiles != null) {
                inputFiles.onReceiveValue(results);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (inputFile != null) {
                inputFile.onReceiveValue(null);
            }
            if (inputFiles != null) {
                inputFiles.onReceiveValue(null);
            }
        }
        // Both callbacks are cleared after any result, so a later result can never reach a stale
        // callback.
        inputFile = null;
        inputFiles = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        // Lightweight mode uses its own layout, a transparent background and disables
        // pull-to-refresh. All other setup is shared.
        if (lightweight) {
            view = inflater.inflate(R.layout.fragment_webview_lightweight, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_webview, container, false);
        }

        webview = view.findViewById(R.id.inner_webview);
        webSettings = webview.getSettings();
        webSettings.setUserAgentString(ApplicationUtilities.getUserAgent(webSettings, getActivity()));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMinimumFontSize(13);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        setWebViewCacheMode();
        webview.setLongClickable(true);

        // Registers the bridge under the name "UcursosMobile". The script injected in
        // onPageFinished calls UcursosMobile.process, so both names must match.
        webview.addJavascriptInterface(new UcursosJavaScriptInterface(), "UcursosMobile");
        downloadListener = new CustomDownloadListener();
        webview.setDownloadListener(downloadListener);
        webview.setWebChromeClient(new CustomWebChromeClient());
        if (lightweight) {
            // Lightweight views are transparent and have pull-to-refresh disabled.
            webview.setBackgroundColor(Color.TRANSPARENT);
        } else {
            webview.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.general_background));
        }
        webviewclient = new CustomWebViewClient();
        webview.setWebViewClient(webviewclient);

        webViewMenuItems = new LinkedList<>();

        scrollUpButton = view.findViewById(R.id.button_scroll_up);
        // Scrolls to the top twice: once through page script and once through the WebView itself,
        // for pages where one of the two has no effect.
        scrollUpButton.setOnClickListener(v -> {
            webview.loadUrl("javascript:window.scrollTo(0,0);");
            webview.pageUp(true);
        });

        swipe = view.findViewById(R.id.webview_swipe_container);
        swipe.setEnabled(!lightweight);
        swipe.setOnRefreshListener(this);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webview, true);
        String ucampusCookies = cookieManager.getCookie(BuildConfig.SERV);

        // Keeps the server's theme cookie in line with the system night mode, but only when
        // cookies for the server already exist. Example: cookies "theme=dark; x=1" in light mode
        // give the group "dark", which differs from "", so "theme=" is written. The pattern needs
        // a trailing semicolon, so a last cookie "theme=dark" does not match and is written again.
        if (!TextUtils.isEmpty(ucampusCookies)) {
            String theme = "";
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES) {
                theme = "dark";
            }
            Matcher matcher = Pattern.compile("theme=(\\w+);").matcher(ucampusCookies);
            if (matcher.find()) {
                String ucampusTheme = matcher.group(1);
                if (!theme.equals(ucampusTheme)) {
                    cookieManager.setCookie(BuildConfig.SERV, "theme=" + theme);
                    cookieManager.flush();
                }
            } else {
                cookieManager.setCookie(BuildConfig.SERV, "theme=" + theme);
                cookieManager.flush();
            }
        }

        long lastRenewal = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("lastRenewal", 0);
        // 1000 * 60 * 15 = 900000 ms. Cookies are sent for renewal only when more than 15 minutes
        // have passed since lastRenewal. Otherwise currentCookies stays null for the token
        // request.
        long cookieExpirationMilliseconds = 1000 * 60 * 15; // fuerza un renewal si los cookies tienen mas de 15 min de vigencia
        String currentCookies = null;

        if ((new Date().getTime() - lastRenewal) > cookieExpirationMilliseconds) {
            currentCookies = UcursosApi.getInstance(getActivity()).getCurrentCookiesAccessToken();
        }

        // The page loads only after the token request ends. With no network it still loads, so the
        // cache modes set by setWebViewCacheMode can serve stored pages. Other errors show a
        // snackbar and nothing is loaded.
        UcursosApi.getInstance(getActivity()).asyncGetAccessToken(new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String accessToken) {
                loadUrl(currentUrl);
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
                if (error.getErrorCode() == UcursosErrorCodes.UcursosNoNetworkConnectionError) {
                    loadUrl(currentUrl);
                } else {
                    if (!isAdded()) {
                        return;
                    }
                    SnackbarUtils.snackbar(error.getDescription(),
                            SnackbarUtils.Type.ERROR, WebViewFragment.this);
                }
            }
        }, currentCookies);

        return view;
    }

    /**
     * Picks the cache policy by connection type: Wi-Fi uses normal caching, other connections
     * prefer the cache, and with no connection only the cache is used. It runs in onCreateView and
     * again in onResume, so the policy follows connection changes.
     */
    private void setWebViewCacheMode() {
        int cacheMode;

        if (NetworkUtilities.isWifiConnected(getActivity())) {
            cacheMode = WebSettings.LOAD_DEFAULT;
        } else if (NetworkUtilities.isConnected(getActivity())) {
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
        } else {
            cacheMode = WebSettings.LOAD_CACHE_ONLY;
        }

        if (webSettings != null) {
            webSettings.setCacheMode(cacheMode);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the saved URL replaces currentUrl only if it is non-empty. The WebView
        // history is then restored from the same bundle.
        if (savedInstanceState != null) {
            String tmpUrl = savedInstanceState.getString("currentUrl", "");
            if (!TextUtils.isEmpty(tmpUrl)) {
                currentUrl = tmpUrl;
            }
            webview.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onKeyDownMenu() {
        if (!isAdded()) {
            return false;
        }
        return ((MainActivityInterface) getActivity()).onKeyDownMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        if (!isAdded()) {
            return;
        }

        if (webview != null) {
            webview.setScrollViewCallbacks(new CustomObservableScrollViewCallbacks());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        synchronized (webViewMenuItemsLock) {
            if (webViewMenuItems == null) {
                return;
            }

            for (JSONObject menuItem : webViewMenuItems) {
                String url;
                MenuItem item;

                item = menu.add(menuItem.optString("t"));

                url = menuItem.optString("u");

                switch (url) {
                    case "share":
                        final String content = menuItem.optString("x");
                        item.setOnMenuItemClickListener(clickedItem -> {
                            processShare(content);
                            return true;
                        });
                        break;

                    case "fav":
                        item.setCheckable(true);
                        item.setChecked(menuItem.optBoolean("x"));
                        item.setOnMenuItemClickListener(new FavoriteHandler());
                        break;

                    case "sub":
                        item.setCheckable(true);
                        item.setChecked(menuItem.optBoolean("x"));
                        item.setOnMenuItemClickListener(new SuscriptionHandler());
                        break;

                    default:
                        item.setOnMenuItemClickListener(clickedItem -> {
                            loadUrl(url);
                            return true;
                        });
                        break;
                }
            }
        }
    }

    /**
     * Sets page_started before loading so that onPageFinished runs the bridge script for this
     * load.
     */
    public void loadUrl(String url) {
        page_started = true;
        webview.loadUrl(url);
    }

    public String getUrl() {
        return webview.getUrl();
    }

    /**
     * Converts a file URI reported by DownloadManager into a FileProvider content URI under the
     * authority "<package>.fileprovider", with temporary read permission. If no app can view the
     * type, the system downloads screen opens. getUriForFile throws IllegalArgumentException for
     * files outside the provider's paths, which is shown as an error snackbar.
     */
    public void openFile(String downloadedUri, String mimetype) {
        PackageManager pm = getActivity().getPackageManager();

        if (downloadedUri == null) {
            return;
        }

        try {
            // Create custom intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(Uri.parse(downloadedUri).getPath());
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, mimetype);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivity(intent);
            } else {
                // Llevar a la vista de descargas
                startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            }
        } catch (IllegalArgumentException e) {
            SnackbarUtils.snackbar(R.string.error_file_open_generic,
                    SnackbarUtils.Type.ERROR, WebViewFragment.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finishedDownloadReceiver == null) {
            // Runs when any DownloadManager download completes. It clears the listener's
            // in-progress state, then looks up the finished download's status. Only a successful
            // download with a local URI is opened.
            finishedDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (downloadListener != null) {
                        downloadListener.resetDownloading();
                        SnackbarUtils.snackbar(R.string.file_downloaded, SnackbarUtils.Type.SUCCESS,
                                WebViewFragment.this);
                    }

                    String localFilename = null;
                    String mimetype = null;
                    // A missing download id reads as 0, and the lookup is skipped for it.
                    long enqueued = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    if (enqueued > 0) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(enqueued);

                        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = downloadManager.query(query);
                        if (cursor.moveToFirst()) {
                            try {
                                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    localFilename = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                    mimetype = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                                }
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            }
                        }
                        cursor.close();
                    }

                    if (localFilename != null) {
                        openFile(localFilename, mimetype);
                    }
                }
            };
        }
        // Paired with the unregisterReceiver call in onPause, so the receiver is active only while
        // the fragment is resumed.
        getActivity().registerReceiver(finishedDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        setWebViewCacheMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (finishedDownloadReceiver != null) {
            getActivity().unregisterReceiver(finishedDownloadReceiver);
            finishedDownloadReceiver = null;
        }
    }

    @Override
    public boolean customBackPressed() {
        if (swipe != null) {
            swipe.setRefreshing(false);
        }

        if (webview == null) {
            return false;
        }

        String previousUrl = null;
        int numNotDuplicateUrls = 0;
        webview.stopLoading();
        if (webview.canGoBack()) {
            WebBackForwardList list = webview.copyBackForwardList();
            int currentIndex = list.getCurrentIndex();
            // Counts the runs of distinct URLs from the current entry back to the first one.
            // Example: history [A, B, B] with current index 2 counts B once and A once, which
            // gives 2, so it goes back. History [A, A] gives 1, so the activity handles the press.
            for (int i = currentIndex; i >= 0; i--) {
                if (previousUrl == null || !(list.getItemAtIndex(i).getUrl()).equals(previousUrl)) {
                    numNotDuplicateUrls++;
                }
                previousUrl = list.getItemAtIndex(i).getUrl();
            }
            if (numNotDuplicateUrls > 1) {
                page_started = true;
                webview.goBack();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Handles the page's ucursos object. If "login" is 0 or missing, the session token is renewed
     * and the page reloaded, at most twice as tracked by loading. Otherwise the module list,
     * channel id "c" and name go to the activity menu, and the channel's feeds are marked as seen.
     */
    private void processPostLoading(final String data) {
        if (data == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        try {
            final JSONObject json = new JSONObject(data);
            if (json.optInt("login", 0) == 0) {
                String currentCookieAccessToken = UcursosApi.getInstance(getActivity()).getCurrentCookiesAccessToken();
                UcursosApi.getInstance(getActivity()).asyncGetAccessToken(new UpasaporteAccessTokenCallback() {
                                                                              @Override
                                                                              public void onUpasaporteAccessToken(String accessToken) {
                                                                                  // Trace of loading starting at 0: the first renewal
                                                                                  // reloads and sets loading to 1, the second reloads
                                                                                  // and sets it to 2, and any later renewal stops the
                                                                                  // spinner and shows a connection error.
                                                                                  if (loading <= 1) {
                                                                                      loadUrl(webview.getUrl());
                                                                                  } else {
                                                                                      swipe.setRefreshing(false);
                                                                                      if (!isAdded()) {
                                                                                          return;
                                                                                      }
                                                                                      SnackbarUtils.snackbar(R.string.error_server_cant_connect,
                                                                                              SnackbarUtils.Type.ERROR, WebViewFragment.this);
                                                                                  }
                                                                                  loading++;
                                                                              }

                                                                              @Override
                                                                              public void onUpasaporteError(UcursosError error) {
                                                                                  if (!isAdded()) {
                                                                                      return;
                                                                                  }
                                                                                  SnackbarUtils.snackbar(error.getDescription(),
                                                                                          SnackbarUtils.Type.ERROR, WebViewFragment.this);
                                                                              }
                                                                          }, currentCookieAccessToken
                );

            } else {
                if (swipe != null) {
                    swipe.setRefreshing(false);
                }
                // json.getString throws JSONException when "hash", "c" or "nombre" is missing. The
                // catch below then skips the menu update and lastChannelId is not changed.
                UcursosApi.getInstance(getActivity()).checkHash(json.getString("hash"));
                ((MainActivityInterface) getActivity()).menu(json.optJSONArray("modulos"),
                        json.getString("c"), json.getString("nombre"));
                markChannelFeedsAsSeen();
                // Updated after markChannelFeedsAsSeen, so the feeds marked are those of the
                // channel stored before this page.
                lastChannelId = json.optString("c", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void markChannelFeedsAsSeen() {
        if (!isAdded() || TextUtils.isEmpty(lastChannelId)) {
            return;
        }

        Feed.markAsSeenFromChannel(getActivity(), lastChannelId);
    }

    @Override
    public void onDestroyView() {
        if (swipe != null) {
            swipe.clearAnimation();
        }
        super.onDestroyView();
    }

    /**
     * Replaces the stored page actions with the ones in a JSON array. An entry with "primary" set
     * becomes the activity's floating button for its "u" URL, and every other entry is kept for
     * the options menu. invalidateOptionsMenu then makes onPrepareOptionsMenu rebuild the menu.
     */
    private void processActions(final String data) {
        try {
            JSONArray array = new JSONArray(data);

            synchronized (webViewMenuItemsLock) {
                if (webViewMenuItems == null) {
                    webViewMenuItems = new LinkedList<>();
                } else {
                    webViewMenuItems.clear();
                }

                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);

                    // When the fragment is detached, entries are skipped rather than stored, so
                    // the list is left empty.
                    if (!isAdded()) {
                        continue;
                    }

                    if (json.optBoolean("primary")) {
                        ((MainActivityInterface) getActivity()).setupFAB(json.getString("u"));
                    } else {
                        webViewMenuItems.add(json);
                    }
                }

                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Shares a message link in a shorter form. Example:
     * ".../foro/?offset=20&id_mensaje=345#mensaje_345" becomes ".../foro/o/345". Links that don't
     * end in that shape are shared unchanged.
     */
    private void processShare(final String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        String urlToShare = content.replaceAll("/\\?offset=\\d+&id_mensaje=(\\d+)#mensaje_\\d+$", "/o/$1");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
    }

    @Override
    public void onRefresh() {
        webview.reload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only currentUrl. The WebView history saved by the base class bundle is restored
        // through webview.restoreState in onActivityCreated.
        outState.putString("currentUrl", currentUrl);
    }

    /**
     * Returns the first stored action whose "u" equals the given value, or null when none matches
     * or no list exists. The returned object is the stored one, so changes to it show up in the
     * next menu rebuild.
     */
    protected JSONObject findMenuItem(String url) {
        synchronized (webViewMenuItemsLock) {
            if (webViewMenuItems == null) {
                return null;
            }

            JSONObject found = null;

            for (JSONObject menuItem : webViewMenuItems) {
                if (menuItem.optString("u") != null && menuItem.optString("u").equals(url)) {
                    found = menuItem;
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Toggles the current channel as a favorite through a GET request. The current state comes
     * from the stored "fav" item's "x", not from the MenuItem.
     */
    private class FavoriteHandler implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            if (!isAdded()) {
                return true;
            }

            if (TextUtils.isEmpty(lastChannelId)) {
                return true;
            }

            final JSONObject menuItem = findMenuItem("fav");

            if (menuItem == null) {
                if (!isAdded()) {
                    return true;
                }
                SnackbarUtils.snackbar(R.string.suscription_error, SnackbarUtils.Type.ERROR, WebViewFragment.this);
                return true;
            }

            // Example: with "x" true and channel 77 the path is
            // "/usuario/_/favoritos/desfavoritear?can_id=77"; with "x" false it uses "favoritear".
            String path = String.format("/usuario/_/favoritos/%s?can_id=%s", menuItem.optBoolean("x") ? "desfavoritear" : "favoritear", lastChannelId);

            UcursosApi.getInstance(getActivity()).makeGetRequest(path)
                    .asyncExecute(new UcursosApiJsonCallback(getActivity()) {
                        @Override
                        public void onUcursosApiSuccess(Object response) {
                            if (!isAdded()) {
                                return;
                            }

                            int stringId;
                            SnackbarUtils.Type type;

                            JSONObject json = (JSONObject) response;

                            // Only status 1 counts as success. On success "x" is flipped in the
                            // stored item, so the next menu rebuild shows the new checked state.
                            if (json.optInt("status", 0) == 1) {
                                stringId = R.string.favorite_updated;
                                type = SnackbarUtils.Type.SUCCESS;
                                try {
                                    menuItem.put("x", !menuItem.optBoolean("x"));
                                } catch (Exception e) {
                                    // Pasar silenciosamente
                                }
                            } else {
                                stringId = R.string.favorite_error;
                                type = SnackbarUtils.Type.ERROR;
                            }

                            SnackbarUtils.snackbar(stringId, type, WebViewFragment.this);
                        }

                        @Override
                        public void onUcursosApiError(UcursosError error) {
                            SnackbarUtils.snackbar(R.string.favorite_error,
                                    SnackbarUtils.Type.ERROR, WebViewFragment.this);
                        }
                    });

            return true;
        }
    }

    /**
     * Toggles push notifications for the current channel through a POST request. "estado" is "0"
     * when the stored "sub" item says subscribed and "1" otherwise.
     */
    private class SuscriptionHandler implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            if (!isAdded()) {
                return true;
            }

            if (TextUtils.isEmpty(lastChannelId)) {
                return true;
            }

            final JSONObject menuItem = findMenuItem("sub");

            if (menuItem == null) {
                if (!isAdded()) {
                    return true;
                }
                SnackbarUtils.snackbar(R.string.suscription_error, SnackbarUtils.Type.ERROR, WebViewFragment.this);
                return true;
            }

            final Map<String, String> params = new HashMap<>();
            params.put("not_id", "PUSH");
            params.put("can_id", lastChannelId);
            params.put("estado", menuItem.optBoolean("x") ? "0" : "1");

            UcursosApi.getInstance(getActivity()).makePostRequest(
                    "/usuario/_/mis_canales/suscribir", params
            ).asyncExecute(new UcursosApiJsonCallback(getActivity()) {
                @Override
                public void onUcursosApiSuccess(Object response) {
                    int stringId;
                    SnackbarUtils.Type type;

                    JSONObject json = (JSONObject) response;

                    // As with favorites, only status 1 flips the stored "x" flag. Any other
                    // status, or a request error, leaves it unchanged and shows the subscription
                    // error.
                    if (json.optInt("status", 0) == 1) {
                        stringId = R.string.suscription_updated;
                        type = SnackbarUtils.Type.SUCCESS;
                        try {
                            menuItem.put("x", !menuItem.optBoolean("x", false));
                        } catch (Exception e) {
                            // Pasar silenciosamente
                        }
                    } else {
                        stringId = R.string.suscription_error;
                        type = SnackbarUtils.Type.ERROR;
                    }

                    SnackbarUtils.snackbar(stringId, type, WebViewFragment.this);
                }

                @Override
                public void onUcursosApiError(UcursosError error) {
                    SnackbarUtils.snackbar(R.string.suscription_error,
                            SnackbarUtils.Type.ERROR, WebViewFragment.this);
                }

            });
            return true;
        }
    }

    /**
     * Stores both actions before asking the activity. If no permission request is needed, grant
     * runs at once. Otherwise onRequestPermissionsResult later runs one of the stored actions.
     */
    private void checkCameraPermissions(Runnable grant, Runnable deny) {
        MainActivityInterface activity = (MainActivityInterface) getActivity();
        if (activity == null) return;

        pendingRunnableGrant = grant;
        pendingRunnableDeny = deny;

        if (!activity.hasToRequestPermission(Constants.CAMERA_PERMISSIONS_REQUEST,
                new String[]{Manifest.permission.CAMERA})) {
            grant.run();
        }
    }

    /**
     * Same flow as checkCameraPermissions but for storage writes. When no request is needed, grant
     * runs immediately and the pending actions are cleared.
     */
    private void checkPermissionsAndDownload(Runnable grant, Runnable deny) {
        MainActivityInterface activity = (MainActivityInterface) getActivity();
        if (activity == null) return;

        pendingRunnableGrant = grant;
        pendingRunnableDeny = deny;

        if (!activity.hasToRequestPermission(
                Constants.EXTERNAL_STORAGE_PERMISSIONS_REQUEST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            grant.run();
            pendingRunnableGrant = null;
            pendingRunnableDeny = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, because each request here asks for a single
        // permission. An empty result array counts as denied.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingRunnableGrant != null) pendingRunnableGrant.run();
        } else {
            if (pendingRunnableDeny != null) pendingRunnableDeny.run();
        }
        pendingRunnableGrant = null;
        pendingRunnableDeny = null;
    }

    @Override
    public boolean onTop() {
        // Allows up to 5 pixels of scroll so that a page only slightly off the top still counts as
        // at the top.
        return (webview.getScrollY() <= 5);
    }

    static class Constants {
        /**
         * Codigo para el request de permisos de escritura
         */
        final static int EXTERNAL_STORAGE_PERMISSIONS_REQUEST = 100;

        /**
         * Codigo para el request de permisos de la camara
         */
        final static int CAMERA_PERMISSIONS_REQUEST = 200;
    }

    @Override
    public String getCurrentTag() {
        return "webview";
    }

    /**
     * Tracks the vertical scroll to show or hide the scroll-to-top button and the activity's
     * floating button. dy is the change since the previous callback, where negative means moving
     * toward the top.
     */
    private class CustomObservableScrollViewCallbacks implements ObservableScrollViewCallbacks {

        /**
         * Upward threshold: the scroll-to-top button appears only after an upward step of more
         * than 5 pixels.
         */
        private static final float MARGIN = -5f;

        private int lastY = 0;
        private float dy = 0;
        private boolean firstScroll = false;

        @Override
        public void onScrollChanged(int y, boolean firstScroll, boolean dragging) {
            dy = y - lastY;
            this.lastY = y;
            this.firstScroll = firstScroll;

            if (scrollUpButton.getVisibility() == View.VISIBLE && lastY == 0) {
                scrollUpButton.startAnimation(animateOutTop);
                scrollUpButton.hide();
            }

            // Content height in pixels is the CSS content height times the scale. Example: content
            // 2000 at scale 1.5 gives 3000. With an 800-pixel view, scrollY 2195 gives 2195 + 800
            // + 10 = 3005, which is at least 3000, so the floating button hides.
            int currentHeight = (int) Math.floor(webview.getContentHeight() * webview.getScale());
            int webviewHeight = webview.getMeasuredHeight();

            if (!isAdded()) {
                return;
            }

            if (webview.getScrollY() + webviewHeight + 10 >= currentHeight) {
                // Llego al final
                ((MainActivityInterface) getActivity()).hideFAB();
            } else {
                // Debe mostrarse abajo
                ((MainActivityInterface) getActivity()).showFAB();
            }
        }

        @Override
        public void onDownMotionEvent() {
        }

        @Override
        public void onUpOrCancelMotionEvent(ScrollState scrollState) {
            // Example: scrolling up from y 400 to 388 leaves dy at -12, which is below -5, so a
            // hidden button slides in. Scrolling down, or reaching y 0, hides it.
            if (lastY != 0 && dy < MARGIN) {
                if (scrollUpButton.getVisibility() == View.GONE && !firstScroll) {
                    scrollUpButton.startAnimation(animateInTop);
                    scrollUpButton.show();
                }
            } else {
                if (scrollUpButton.getVisibility() == View.VISIBLE) {
                    scrollUpButton.startAnimation(animateOutTop);
                    scrollUpButton.hide();
                }
            }
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        // Sin efecto: los archivos subidos no se interceptan
        public void putFile(String fieldName, Uri uri) {
        }

        /**
         * Returns false to let the WebView load a URL in place, and true after sending it
         * elsewhere. A URL leaves the WebView when its scheme or host differs from
         * BuildConfig.OLD_HOST, when it has no host, or when its query contains externo=1.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView wview, String url) {
            try {
                URI urlobj = new URI(url);
                URI old_urlobj = new URI(BuildConfig.OLD_HOST);
                String query = urlobj.getQuery();
                boolean force_external = query != null && query.contains("externo=1");
                String old_scheme = old_urlobj.getScheme();
                String old_host = old_urlobj.getHost();
                // The non-short-circuit | evaluates all three checks. A URL without a host already
                // forces leaving through the middle check.
                boolean must_exit = !urlobj.getScheme().equals(old_scheme) | (urlobj.getHost() == null || !urlobj.getHost().equals(old_host)) | force_external;
                if (must_exit) {
                    Intent i;
                    // A URL on a different host opens with a plain view intent. A same-host URL
                    // flagged externo=1 goes to the else branch.
                    if (urlobj.getHost() != null && !urlobj.getHost().equals(old_host)) {
                        i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                    } else {
                        // Removes the flag before handing the URL on. Example: "?a=1&externo=1"
                        // becomes "?a=1", and "?externo=1" becomes "?", after which the trailing
                        // "?" is dropped.
                        url = url.replace("&externo=1", "");
                        url = url.replace("externo=1", "");
                        url = url.replaceAll("\\?$", "");

                        // The selector makes the system choose among apps that can browse a
                        // generic https URL, while the intent still carries the real link.
                        Intent selectorIntent = new Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.fromParts("https", "", null));
                        i = new Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(url));
                        i.setSelector(selectorIntent);
                    }
                    try {
                        startActivity(i);
                        markChannelFeedsAsSeen();
                    } catch (Exception e) {

                        // FIXME ver si es mejor usar snackbar o un dialog
                        if (!isAdded()) {
                            return true;
                        }

                        MessageUtilities.showDialog((ActivityRunningInterface) getActivity(), R
                                .string
                                .webview_no_action_for_intent);
                    }

                } else {
                    // false lets the WebView load campus URLs in place. A URL that cannot be
                    // parsed is also left to the WebView.
                    return false;
                }
            } catch (URISyntaxException e) {
                return false;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the refresh spinner for every load and resets the activity's floating button,
            // which the new page may set up again through actions().
            if (swipe != null) {
                swipe.setRefreshing(true);
            }

            page_started = true;

            if (isAdded()) {
                ((MainActivityInterface) getActivity()).cleanFAB();
                ((MainActivityInterface) getActivity()).hideFAB();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (swipe != null) {
                swipe.setRefreshing(false);
            }

            if (!page_started) {
                return;
            }

            page_started = false;
            // Runs only if the page defines a global ucursos. Its JSON comes back through the
            // "UcursosMobile" interface registered in onCreateView into process(), so the two
            // names must stay in step.
            view.loadUrl("javascript:if(typeof(ucursos) !== 'undefined'){UcursosMobile.process(JSON.stringify(ucursos))};");

            if (isAdded()) {
                AnalyticsTracker.getInstance(getActivity().getApplicationContext()).sendScreenView(WebViewFragment.this);
            }
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            webview.setVisibility(View.GONE);
            if (swipe != null) {
                swipe.setRefreshing(false);
            }
            WebViewFragment.this.webview.loadDataWithBaseURL("file:///android_asset/webview_views/", error_page, "text/html", "UTF-8", failingUrl);
            webview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Methods exposed to page script as UcursosMobile. WebView calls them on a background thread,
     * not the UI thread, so each UI change is posted to the main thread or handed to code that
     * does so.
     */
    private class UcursosJavaScriptInterface {
        UcursosJavaScriptInterface() {
        }

        // Process the javascript object variable
        @JavascriptInterface
        public void process(final String data) {

            if (!isAdded()) {
                return;
            }

            // processPostLoading touches views and the activity, so it is posted to the UI thread.
            getActivity().runOnUiThread(() -> processPostLoading(data));
        }

        // Shares a link
        @JavascriptInterface
        public void share(final String data) {
            // FIXME comprobar que no deberia estar envuelto siempre en un postOnMainThread
            processShare(data);
        }

        // Setup the actions menu
        @JavascriptInterface
        public void actions(final String data) {
            // FIXME comprobar que no deberia estar envuelto siempre en un postOnMainThread
            processActions(data);
        }

        // Sin acción
        @JavascriptInterface
        public void attendance_ok() {
            if (!isAdded()) {
                return;
            }
        }

        // Sin acción
        @JavascriptInterface
        public void attendance_wrong() {
            if (!isAdded()) {
                return;
            }
        }

        // Carga la URL de toma de asistencia
        @JavascriptInterface
        public void attendance_take(final String url) {
            if (!isAdded()) {
                return;
            }
            if (!(getActivity() instanceof MainActivity)) {
                return;
            }

            try {
                URI urlobj = new URI(url);
                if (!url.startsWith("https://campus.example/")) {
                    return;
                }
                if (!urlobj.getPath().endsWith("/attendance_take")) {
                    return;
                }

                // WebView methods must be called on the UI thread, which this bridge call is not
                // on.
                ApplicationUtilities.postOnMainThread(() -> webview.loadUrl(url));

            } catch (URISyntaxException ignored) {
                return;
            }

        }

        @JavascriptInterface
        public void upload(String selector, final String fieldName) {
            if (!isAdded()) {
                return;
            }

            fileChooser(uploadedFile -> {
                if (uploadedFile == null || TextUtils.isEmpty(
                        uploadedFile.toString())) {
                    return;
                }
                webviewclient.putFile(fieldName, uploadedFile);
                String uri = ApplicationUtilities.getFileNameFromUri(getActivity(),
                        uploadedFile);
                webview.loadUrl("javascript:$(" + JSONObject.quote(String.valueOf(selector)) + ").value = "
                        + JSONObject.quote(String.valueOf(uri)) + "; void(0);");
            });
        }

        /**
         * Shows a page message as a snackbar. If it contains an anchor, the href of the first
         * anchor becomes the action's URL and its rel value, or an empty string, is passed along.
         * Text without an anchor is shown with no action.
         */
        @JavascriptInterface
        public void mensaje(final String data) {
            if (!isAdded()) {
                return;
            }
            String url;
            // Accepts either quote style, and the backreference \1 makes the closing quote match
            // the opening one. Example: <a class="x" href='/c/5'> gives "/c/5".
            Pattern hrefPattern = Pattern.compile("<a\\s+(?:[^>]*?\\s+)?href=([\"'])(.*?)\\1");
            Matcher hrefMatcher = hrefPattern.matcher(data);
            if (hrefMatcher.find()) {
                url = hrefMatcher.group(2);
            } else {
                SnackbarUtils.snackbar(data, WebViewFragment.this);
                return;
            }
            String rel = "";
            Pattern relPattern = Pattern.compile("<a\\s+(?:[^>]*?\\s+)?rel=([\"'])(.*?)\\1");
            Matcher relMatcher = relPattern.matcher(data);
            if (relMatcher.find()) {
                rel = relMatcher.group(2);
            }
            SnackbarUtils.snackbar(data, WebViewFragment.this, view -> loadUrl(url), rel);
        }
    }

    /**
     * Starts downloads for the WebView and remembers the URL and id of the last download it
     * queued. The completion receiver calls resetDownloading to clear them.
     */
    private class CustomDownloadListener implements DownloadListener {
        private String downloading;
        private long downloadId = 0;

        public void resetDownloading() {
            downloading = null;
            downloadId = 0;
        }

        /**
         * Reports true only for the same URL, ignoring case, whose DownloadManager entry is
         * pending, running or paused. An entry found in any other state clears the stored
         * download.
         */
        public boolean isDownloading(String url) {
            if (downloading == null) {
                return false;
            } else if (downloading.compareToIgnoreCase(url) != 0) {
                return false;

            }
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = dm.query(query);
            if (cursor.moveToFirst()) {
                try {
                    int index = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(index);
                    boolean isDownloading = status == DownloadManager.STATUS_PENDING
                            || status == DownloadManager.STATUS_RUNNING
                            || status == DownloadManager.STATUS_PAUSED;
                    if (isDownloading) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // pasar silenciosamente
                }
                resetDownloading();
            }
            return false;
        }

        /**
         * Builds a file name from the Content-Disposition filename, then the URL's last path
         * segment, then "downloadfile". Its extension is taken from the text after the first dot
         * unless the MIME type disagrees with it. With no dot, the extension comes from the MIME
         * type, or ".html", ".txt" or ".bin".
         */
        public String guessFileName(String url, String contentDisposition, String mimetype) {
            String result = null;
            String extension = null;
            // Matches only a filename parameter at the end of the header, with optional quotes.
            // Example: attachment; filename="notas.pdf" gives notas.pdf. With application/pdf the
            // extension agrees, so the result is notas.pdf.
            Matcher dispositionMatcher = Pattern.compile("\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE).matcher(contentDisposition);
            if (dispositionMatcher.find()) {
                result = dispositionMatcher.group(2);
            }

            if (result == null) {
                result = Uri.parse(url).getLastPathSegment();
            }

            if (result == null) {
                result = "downloadfile";
            }

            // The first dot is used, so a name like "a.tar.gz" keeps ".tar.gz" as its extension
            // when the MIME type does not override it.
            int dotIndex = result.indexOf('.');
            if (dotIndex < 0) {
                if (mimetype != null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                    if (extension != null) {
                        extension = ".".concat(extension);
                    }
                }

                if (extension == null) {
                    if (mimetype != null && mimetype.toLowerCase(Locale.ROOT).startsWith("text/")) {
                        if (mimetype.equalsIgnoreCase("text/html")) {
                            extension = ".html";
                        } else {
                            extension = ".txt";
                        }
                    } else {
                        extension = ".bin";
                    }
                }
            } else {
                if (mimetype != null) {
                    int lastDotIndex = result.lastIndexOf('.');
                    String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(result.substring(lastDotIndex + 1));
                    if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimetype)) {
                        String extFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                        if (extFromMimeType != null) {
                            extension = ".".concat(extFromMimeType);
                        }
                    }
                }
                if (extension == null) {
                    extension = result.substring(dotIndex);
                }
                result = result.substring(0, dotIndex);
            }
            String dst = result + extension;
            // Collapses runs of dots. Example: "a..pdf" becomes "a.pdf".
            while (dst.contains("..")) {
                dst = dst.replace("..", ".");
            }

            return dst;
        }

        /**
         * Works like the fragment's openFile, but also logs the URIs and type to Crashlytics when
         * no app can open the file, and ignores an IllegalArgumentException without a snackbar.
         */
        public void openFile(String downloadedUri, String mimetype) {
            PackageManager pm = getActivity().getPackageManager();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri shareableUri = FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".fileprovider",
                        new File(Uri.parse(downloadedUri).getPath()));
                intent.setDataAndType(shareableUri, mimetype);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("No se pudo abrir un archivo");
                    crashlytics.log("URI Local: " + downloadedUri);
                    crashlytics.log("Shareable URI: " + shareableUri.toString());
                    crashlytics.log("MimeType: " + mimetype);
                    crashlytics.recordException(new Exception("File Opening Exception"));
                    startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                }
            } catch (IllegalArgumentException e) {
                // Pasar silenciosamente
            }
        }

        /**
         * Downloads only from the server host or its subdomains. ownHost is the part of
         * BuildConfig.SERV after "://", so a URL host of h or x.h passes when that part is h. URLs
         * with no host are dropped. The request is queued only once write permission is available.
         */
        public void downloadFile(final String url, final String userAgent,
                                 final String contentDisposition,
                                 final String mimetype) {

            // Solo descarga desde el servidor propio
            String ownHost = BuildConfig.SERV.split("\\:\\/\\/")[1].toLowerCase(Locale.ROOT);
            String urlHost = Uri.parse(url).getHost();
            if (urlHost == null) {
                return;
            }
            urlHost = urlHost.toLowerCase(Locale.ROOT);
            if (!urlHost.equals(ownHost) && !urlHost.endsWith("." + ownHost)) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            checkPermissionsAndDownload(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    String currentCookieAccessToken = UcursosApi.getInstance(getActivity()).getCurrentCookiesAccessToken();
                    String filename = guessFileName(url, contentDisposition, mimetype);

                    // The session cookie is attached only to URLs on the fixed server prefix, so
                    // DownloadManager can fetch files that need a login.
                    if (url.startsWith("https://campus.example/")) {
                        String cookie = "_ucampus=" + currentCookieAccessToken;
                        request.addRequestHeader("Cookie", cookie);
                    }

                    request.addRequestHeader("User-Agent", userAgent);

                    try {
                        String extStorageState = Environment.getExternalStorageState();
                        // Saves to the public Downloads folder only when external storage is
                        // mounted. Otherwise no request is queued and an error is shown.
                        if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                            request.setTitle(filename);
                            request.setMimeType(mimetype);
                            request.setDescription("Ucampus");
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Recorded so that isDownloading can report this URL as in progress
                            // until the completion receiver calls resetDownloading.
                            downloading = url;
                            downloadId = dm.enqueue(request);

                            SnackbarUtils.snackbar(R.string.file_downloading,
                                    SnackbarUtils.Type.NORMAL,
                                    WebViewFragment.this);

                        } else {
                            SnackbarUtils.snackbar(R.string.error_download,
                                    SnackbarUtils.Type.ERROR, WebViewFragment.this);
                        }
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.log("No se pudo descargar archivo");
                        crashlytics.log("URL: " + url);
                        crashlytics.log("Filename Local: " + filename);
                        crashlytics.recordException(e);
                        SnackbarUtils.snackbar(R.string.error_download,
                                SnackbarUtils.Type.ERROR, WebViewFragment.this);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    SnackbarUtils.snackbar(R.string.permissions_write_denied,
                            SnackbarUtils.Type.ERROR, WebViewFragment.this);
                }
            });

        }

        /**
         * Variant that checks for a running download of the same URL, then fetches the URL's
         * headers as a JSON object before downloading. Missing Content-Disposition or Content-Type
         * headers become empty strings.
         */
        public void downloadFile(Context context, final String url) {
            if (isDownloading(url)) {
                SnackbarUtils.snackbar(R.string.file_downloading,
                        SnackbarUtils.Type.NORMAL, WebViewFragment.this);
                return;
            }

            UcursosApi.getInstance(context).getHeadersRequest(url)
                    .asyncExecute(new UcursosApiCallback() {
                        @Override
                        public void onUcursosApiSuccess(byte[] data) {
                            String response = new String(data);
                            String contentDisposition, contentType;


                            try {
                                JSONObject headers = new JSONObject(response);
                                contentDisposition = headers.optString("Content-Disposition", "");
                                contentType = headers.optString("Content-Type", "");
                                String userAgent = ApplicationUtilities.getUserAgentApi(getContext());
                                CustomDownloadListener.this.downloadFile(url, userAgent, contentDisposition, contentType);
                            } catch (JSONException e) {
                                SnackbarUtils.snackbar(R.string.error_download,
                                        SnackbarUtils.Type.ERROR, WebViewFragment.this);
                            }
                        }

                        @Override
                        public void onUcursosApiPostExecution() {

                        }

                        @Override
                        public void onUcursosApiError(UcursosError error) {
                            SnackbarUtils.snackbar(R.string.error_download,
                                    SnackbarUtils.Type.ERROR, WebViewFragment.this);
                        }
                    });
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // contentLength is not used. The WebView's own user agent and headers go straight to
            // the host-checked downloadFile.
            downloadFile(url, userAgent, contentDisposition, mimetype);
        }
    }

    /**
     * Routes file-chooser requests into fileChooser, handles page permission requests for the
     * camera, and consumes console messages.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            fileChooser(uploadMsg);
        }


        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            // The array callback is stored before fileChooser(null) runs, which sets inputFile to
            // null, so only the multi-file callback receives the result.
            inputFiles = uploadMsg;
            fileChooser(null);
            return true;
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            fileChooser(uploadMsg);
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileChooser(uploadMsg);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if ("https://campus.example/".startsWith(String.valueOf(request.getOrigin()))) {
                checkCameraPermissions(new Runnable() {
                    @Override
                    public void run() {
                        request.grant(request.getResources());
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        request.deny();
                    }
                });
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            // Returning true marks each console message as handled, so the default handler does
            // not log page console output.
            return true;
        }
    }

}
