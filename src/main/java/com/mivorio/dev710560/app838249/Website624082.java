/*
 * Shows one web page in a WebView screen with a toolbar, a refresh menu item and a content ad, and
 * decides where each link the page opens should go. onCreate sets up the WebView and picks the
 * first page from an intent extra, saved state or a string resource. PageClient chooses for each
 * link whether the WebView loads it or another app gets an intent, and remembers the last handled
 * link in lastUrl. ChromeClient answers storage quota and geolocation prompts. The loading flag
 * and refreshItem are shared by the page callbacks and menu creation, so the refresh item matches
 * the load state whichever of the two happens first. A geolocation prompt that needs the user is
 * parked in geoCallback and geoOrigin until onRequestPermissionsResult answers it for request code
 * 1.
 */
package com.mivorio.dev710560.app838249;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website624082 extends MivorioActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult grants the parked prompt
     * only when every returned result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 marks "not yet set"; onCreate asks AppConfig only while the value is still -1.
     */
    int appConfigId = -1;
    WebView webView;
    MenuItem refreshItem;
    private int menuState = -1;
    /**
     * When true, non-local links go to an external browser instead of the WebView, and sms/smsto
     * links skip launchSms and take that external path too.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still shows the refresh item expanded.
     */
    private boolean loading = false;
    /**
     * Read by onCreate and ChromeClient; while false, WebView geolocation stays off and every page
     * prompt is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending geolocation answer while the system permission dialog or the
     * rationale dialog is open; geoOrigin is the origin it must be answered for.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.appConfigId == -1) {
            this.appConfigId = AppConfig.getId(this);
        }
        setToolbarTitle(R.string.Website624082_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, compatibility mode lets HTTPS pages load some HTTP resources, and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download goes to any app that can view the URL with its MIME type; when no such app
        // exists, the URL goes to the browser helper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website624082.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(Website624082.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
        }
        // A null or empty extra falls through; a non-empty extra wins even when saved state
        // exists.
        if (page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Website624082" + page);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Website624082_webview_content));
        }
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView onResume and onPause are reached through the reflection helper. Cookie syncing
        // runs only while the screen is in the foreground.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the back/forward history so onCreate can restore it when no navigation extra
        // arrives.
        this.webView.saveState(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks the WebView history first; only on the first page does the key reach the
        // activity's normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    // Calls a no-argument WebView method by reflection, ignoring it where unavailable.
    private void invokeWebViewMethod(String methodName) {
        // Does nothing before onCreate sets webView. Every reflection failure is swallowed,
        // including an exception thrown inside the called method.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse it; null until the menu is first
        // built.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu existed, so the current load state is
        // applied here.
        if (this.loading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected final void animateRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // An empty result counts as denied; otherwise every entry must be granted. Example:
            // results {GRANTED, DENIED} give false.
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                allGranted = allGranted && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            // The last argument false means the answer is not remembered for the origin, so the
            // page is asked again next time.
            this.geoCallback.invoke(this.geoOrigin, allGranted, false);
            // After clearing, a later code-1 result with no new prompt goes to the superclass.
            this.geoCallback = null;
            this.geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website624082_activity_title);
    }

    /**
     * Returning false lets the WebView load the link; returning true means it was handled here.
     * lastUrl records the last handled link so a following about:blank can be resolved.
     */
    private final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Checks run in a fixed order: app links, tel, sms (only when not opening externally),
         * mailto, geo, market, vnd.youtube, then the external-browser path or the in-WebView path.
         */
        private boolean handleUrlLoading(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Whether the app link opens or fails, it is marked handled and recorded.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website624082.this, uri)) {
                    Toast.makeText(Website624082.this.getApplicationContext(), Website624082.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links always go to the dialer, even when openExternally is set.
                launchIntent("android.intent.action.DIAL", UriFormatter.format(UriChecks.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Website624082.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchSms(UriFormatter.format(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Website624082.this.openExternally) {
                    Uri externalUri = null;
                    String externalUrl = null;
                    try {
                        if (UriChecks.isLocalUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = UriFormatter.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        // A missing browser shows a toast but still counts as handled. Any other
                        // exception from the conversion or the launch falls through to the failure
                        // toasts below.
                        try {
                            try {
                                IntentHelper.openInBrowser(webView.getContext(), externalUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Website624082.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastUrl = externalUrl;
                            return true;
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                    // The failure toast uses the best name available: the shortened local URI,
                    // else the converted URI if conversion worked, else the original. Every branch
                    // returns true, so the WebView never loads the link.
                    if (UriChecks.isLocalUri(uri)) {
                        Toast.makeText(Website624082.this.getApplicationContext(), Website624082.this.getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(Website624082.this.getApplicationContext(), Website624082.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Website624082.this.getApplicationContext(), Website624082.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                } else {
                    // A blank page after a handed-off link: repeat the previous link or reload it.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        // Example: after a tel link has gone to the dialer, lastUrl holds that tel
                        // URI, so an about:blank load sends it to the dialer again. If lastUrl
                        // holds an http link, the WebView reloads it.
                        Uri previousUri = Uri.parse(this.lastUrl);
                        boolean isIntentScheme = false;
                        if (previousUri != null) {
                            String previousScheme = previousUri.getScheme();
                            // These are the schemes handled above, plus one more custom scheme.
                            isIntentScheme = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                        }
                        if (isIntentScheme) {
                            handleUrlLoading(webView, previousUri);
                            return true;
                        }
                        webView.loadUrl(this.lastUrl);
                        return true;
                    } else if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    } else {
                        // Ordinary links load in the WebView and become the target an about:blank
                        // returns to.
                        this.lastUrl = url;
                        return false;
                    }
                }
            }
        }

        /**
         * Records the URI even if the launch fails. When no activity accepts the intent, it
         * returns false and shows the toast; an errorMessageId of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Website624082.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Website624082.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return false;
            }
        }

        /**
         * Records the URI before launching. The intent is built by IntentHelper from the URI and
         * its sms/smsto scheme, and any launch failure shows a generic toast.
         */
        private boolean launchSms(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Website624082.this.startActivity(IntentHelper.createSmsIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Website624082.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private PageClient() {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Null or empty URLs are recorded and blocked, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlLoading(webView, Uri.parse(url));
        }

        /**
         * The request-based overload (API 24+) passes the parsed URI straight to the same handler
         * as the string overload.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrlLoading(webView, webResourceRequest.getUrl());
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Sets loading first, so a menu built during the load also expands the refresh item.
            Website624082.this.loading = true;
            Website624082.this.animateRefresh();
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clearing the flag and collapsing the item end the refresh indication. The cookie
            // sync writes cookies set by the page to storage.
            Website624082.this.loading = false;
            if (Website624082.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website624082.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the other quota values. Example: an
            // estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Three outcomes: deny at once when geolocation is disabled, grant at once when both
            // location permissions are held, otherwise park the prompt and ask the user.
            if (!Website624082.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Website624082.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website624082.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Website624082.this.geoCallback = callback;
                Website624082.this.geoOrigin = origin;
                // With no rationale to show, the permissions are requested straight away.
                // Otherwise a dialog explains first: OK requests them, while Cancel or dismissing
                // the dialog denies the parked prompt.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website624082.this, "android.permission.ACCESS_FINE_LOCATION")
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Website624082.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Website624082.this, Website624082.LOCATION_PERMISSIONS, 1);
                    return;
                }
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Website624082.this.geoCallback.invoke(Website624082.this.geoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website624082.this, Website624082.LOCATION_PERMISSIONS, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Website624082.this.geoCallback.invoke(Website624082.this.geoOrigin, false, false);
                    }
                };
                // Both buttons share one listener that switches on the button pressed; back-press
                // dismissal goes to the cancel listener.
                new android.support.v7.app.AlertDialog.Builder(Website624082.this).setMessage(Website624082.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
            }
        }
    }
}
