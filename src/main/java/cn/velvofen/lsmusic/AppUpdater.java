/*
 * Checks a server update policy, keeps the app behind a full-screen overlay while an update is
 * mandatory, downloads the new APK with DownloadManager, verifies it and hands it to the system
 * installer. check() fetches JSON on a worker thread, vets its "apk" entry, caches the policy in
 * SharedPreferences, then either calls allow() or blocks through showRequired(). beginDownload()
 * enqueues a download whose id and package id persist in prefs. The ticker and the completion
 * receiver both funnel into checkDownload(), which starts verifyDownloaded() and then install().
 * Worker threads report back through runOnUiThread and give up once destroy() sets destroyed; the
 * host must call onResume() and destroy().
 */
package cn.velvofen.lsmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All mutable fields are read and written on the main thread only; the two worker threads touch
 * nothing but local copies until they post back.
 */
final class AppUpdater {
    private final Activity activity;
    /**
     * Main-looper handler that schedules the ticker, so download polling runs on the UI thread
     * alongside the other state changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * Overlay covering the host content; being clickable and focusable, it swallows touches meant
     * for the views beneath while visible.
     */
    private final LinearLayout gate;
    private final TextView title, detail;
    private final Button action, retry;
    private final Runnable allowed, blocked;
    /**
     * policy is the last full server response and apk its "apk" object; verifyDownloaded compares
     * apk by reference to detect that a newer check replaced it mid-verification.
     */
    private JSONObject policy, apk;
    /**
     * Set only after a download passes every verification step; cleared when a check reports a
     * different package id.
     */
    private File verifiedFile;
    private long lastCheck;
    /**
     * blocking starts true so the app stays gated until the first check resolves; checking and
     * verifying stop overlapping worker threads; waitingPermission marks that the user was sent to
     * the install-permission settings.
     */
    private boolean blocking = true, checking, verifying, waitingPermission, destroyed;

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            // Reschedules itself every 700 ms for as long as checkDownload reports the download
            // still running.
            if (checkDownload()) handler.postDelayed(this, 700);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            // The default of -2 differs from the -1 default of the stored id, so a broadcast
            // without an id never matches when nothing is stored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2);
            // Only the download this updater enqueued is handled; other apps' completions are
            // ignored.
            if (id == prefs.getLong("download_id", -1)) checkDownload();
        }
    };

    AppUpdater(Activity activity, FrameLayout root, Runnable allowed, Runnable blocked) {
        this.activity = activity;
        this.allowed = allowed;
        this.blocked = blocked;
        prefs = activity.getSharedPreferences("app_updates", Activity.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        gate = new LinearLayout(activity);
        gate.setOrientation(LinearLayout.VERTICAL);
        gate.setGravity(Gravity.CENTER);
        gate.setClickable(true);
        gate.setFocusableInTouchMode(true);
        gate.setPadding(dp(30), dp(24), dp(30), dp(24));
        gate.setBackgroundColor(Color.rgb(20, 18, 27));
        title = text(24, Color.WHITE);
        detail = text(15, Color.rgb(176, 168, 193));
        action = new Button(activity);
        retry = new Button(activity);
        retry.setText("重新检查");
        gate.addView(title);
        gate.addView(detail);
        gate.addView(action);
        gate.addView(retry);
        // Added with MATCH_PARENT on both axes so the overlay fills the root and sits above the
        // views added before it.
        root.addView(gate, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        retry.setOnClickListener(v -> check(true));

        // Starts visible with no action button, so the user sees a waiting screen until the first
        // check finishes.
        show("正在检查更新", "连接 LS Music…", null, null);
        try {
            // Restores the cached policy so an offline start can still decide; the default "{}"
            // yields an empty policy with a null apk, and malformed JSON leaves policy null.
            policy = new JSONObject(prefs.getString("policy", "{}"));
            apk = policy.optJSONObject("apk");
        } catch (Exception ignored) {}
        // Registered for the lifetime of the updater; destroy() unregisters it.
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED);
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 30 dp at density 2.75 gives 82.5, rounded to 83.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(10), 0, dp(14));
        return view;
    }

    boolean isBlocking() { return blocking; }

    /**
     * An update is mandatory only when forced, the installed code is below the minimum and the
     * offered package is newer. With VERSION_CODE 12, minimum 13 and candidate 14 this is true; a
     * missing minimum defaults to 1, which never blocks.
     */
    private boolean required(JSONObject value) {
        JSONObject candidate = value == null ? null : value.optJSONObject("apk");
        return candidate != null && value.optBoolean("force_update")
                && BuildConfig.VERSION_CODE < value.optInt("minimum_version_code", 1)
                && candidate.optInt("version_code") > BuildConfig.VERSION_CODE;
    }

    private void show(String titleText, String detailText, String buttonText, Runnable onButton) {
        // The overlay shows only while the app is blocked, so an optional update downloads and
        // verifies behind the app.
        gate.setVisibility(blocking ? View.VISIBLE : View.GONE);
        gate.requestFocus();
        title.setText(titleText);
        detail.setText(detailText);
        // A null buttonText hides the action button; the listener is replaced on every call, so
        // only the most recent onButton runs.
        action.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
        if (buttonText != null) {
            action.setText(buttonText);
            action.setOnClickListener(v -> onButton.run());
        }
    }

    /**
     * Order matters: the overlay is hidden before the host's allowed callback runs.
     */
    private void allow() { blocking = false; gate.setVisibility(View.GONE); allowed.run(); }

    // Only HTTPS packages from the update host with a well-formed id, hash and size are accepted.
    private boolean trusted(JSONObject value) {
        if (value == null) return false;
        // The path must equal exactly "/install/apks/<id>.apk", and the id and hash must be
        // lowercase hex, so "ABC…" is rejected. The size bound is 134,217,728 bytes.
        Uri url = Uri.parse(value.optString("url"));
        String id = value.optString("id");
        return "https".equals(url.getScheme())
                && "app-host.example".equals(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443)
                && id.matches("[a-f0-9]{32}")
                && ("/install/apks/" + id + ".apk").equals(url.getPath())
                && value.optString("sha256").matches("[a-f0-9]{64}")
                && value.optLong("size") > 0
                && value.optLong("size") <= 128L * 1024 * 1024;
    }

    void check(boolean user) {
        // Automatic checks are throttled to one per 60 seconds; a user check skips the throttle
        // but never runs while another check is in flight.
        if (destroyed || checking || !user && System.currentTimeMillis() - lastCheck < 60000) return;
        // lastCheck is stamped before the request, so a failed automatic check is throttled too.
        checking = true; lastCheck = System.currentTimeMillis(); retry.setEnabled(false);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        BuildConfig.SERVER_URL + "api/app-update?version_code=" + BuildConfig.VERSION_CODE)
                        .openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Redirects are not followed, so any 3xx reply fails the non-200 test below.
                connection.setInstanceFollowRedirects(false);
                JSONObject value;
                try {
                    if (connection.getResponseCode() != 200) throw new Exception("HTTP error");
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] data = new byte[4096];
                        for (int read; (read = input.read(data)) != -1; ) {
                            buffer.write(data, 0, read);
                            // The body is capped at 64 KiB; a larger reply throws and takes the
                            // failure path.
                            if (buffer.size() > 64 * 1024) throw new Exception("Response too large");
                        }
                    }
                    value = new JSONObject(buffer.toString("UTF-8"));
                } finally { connection.disconnect(); }
                JSONObject candidate = value.optJSONObject("apk");
                // A reply without an "apk" entry is accepted as "no update", but an entry that
                // fails trusted() fails the whole check.
                if (candidate != null && !trusted(candidate)) throw new Exception("Untrusted release");
                activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    checking = false; retry.setEnabled(true);
                    // When the offered package differs from the known one, or disappears, any
                    // earlier download and verified file are discarded so they are never installed
                    // against the new policy.
                    if (this.apk != null && (candidate == null || !this.apk.optString("id").equals(
                            candidate.optString("id")))) {
                        verifiedFile = null; waitingPermission = false;
                        long old = prefs.getLong("download_id", -1);
                        if (old > 0) downloads.remove(old);
                        prefs.edit().remove("download_id").remove("download_apk").apply();
                    }
                    policy = value; apk = candidate;
                    prefs.edit().putString("policy", value.toString()).apply();
                    // blocked runs before the required screen so the host can stop its own
                    // activity first.
                    if (required(value)) {
                        blocking = true; blocked.run(); showRequired();
                    } else {
                        allow();
                        // Prompts when the package is newer and either the user asked or that
                        // version code is not the one stored under "skipped"; postponing version
                        // 14 still prompts for 15.
                        if (candidate != null && candidate.optInt("version_code") > BuildConfig.VERSION_CODE
                                && (user || prefs.getInt("skipped", 0) != candidate.optInt("version_code"))) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("发现新版本 " + candidate.optString("version_name"))
                                    .setMessage(value.optString("message", "更新 LS Music，体验新功能。"))
                                    .setPositiveButton("下载更新", (dialog, button) -> beginDownload())
                                    .setNegativeButton("稍后", (dialog, button) -> prefs.edit()
                                            .putInt("skipped", candidate.optInt("version_code")).apply()).show();
                        } else if (user) Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception error) {
                // Failure path: a cached mandatory policy keeps the app blocked; a cached policy
                // carrying "updated_at" lets it through offline; otherwise a retry screen stays
                // up, which is the case on a first launch with nothing cached.
                activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    checking = false; retry.setEnabled(true);
                    if (required(policy)) {
                        blocking = true; blocked.run(); showRequired();
                        detail.append("\n暂时无法连接服务器，可重试检查或下载更新。");
                    } else if (policy != null && policy.has("updated_at")) allow();
                    else show("暂时无法检查更新", "请检查网络后重试。", "重新连接", () -> check(true));
                });
            }
        }, "LSMusic-update-check").start();
    }

    /**
     * Called only after required() has confirmed apk is non-null. A verified file offers install
     * directly; otherwise the download button is shown and an existing download's status is
     * refreshed onto the screen.
     */
    private void showRequired() {
        if (verifiedFile != null) {
            show("安装更新后继续", "新版本 " + apk.optString("version_name"), "安装更新", this::install);
            return;
        }
        show("需要更新才能继续", "新版本 " + apk.optString("version_name") + "\n"
                + policy.optString("message"), "下载并更新", this::beginDownload);
        if (prefs.getLong("download_id", -1) > 0) { handler.removeCallbacks(ticker); handler.post(ticker); }
    }

    private File destination() {
        return destination(apk);
    }

    /**
     * Resolves app-specific external Downloads/updates/<id>.apk, the same relative path the
     * request uses, so verification reads exactly what DownloadManager wrote; throws when external
     * storage is unavailable.
     */
    private File destination(JSONObject value) {
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) throw new IllegalStateException("Storage unavailable");
        return new File(folder, "updates/" + value.optString("id") + ".apk");
    }

    private void beginDownload() {
        // Re-validates the package before use, since apk may have come from the cached policy.
        if (!trusted(apk)) {
            show("安装包暂不可用", "请重新检查更新。", "重新检查", () -> check(true));
            return;
        }
        // A package already verified opens the installer again instead of waiting on the
        // finished download.
        if (verifiedFile != null) { install(); return; }
        // When this same package is already downloading, the status is refreshed instead of
        // enqueuing a duplicate.
        if (prefs.getLong("download_id", -1) > 0
                && apk.optString("id").equals(prefs.getString("download_apk", ""))) {
            checkDownload(); return;
        }
        try {
            long old = prefs.getLong("download_id", -1);
            if (old > 0) downloads.remove(old);
            File destination = destination();
            // A leftover file at the target path is deleted first; if that fails, nothing is
            // enqueued and the retry screen appears.
            if (destination.exists() && !destination.delete()) throw new Exception("Cannot replace file");
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(apk.getString("url")));
            request.setTitle("LS Music " + apk.optString("version_name"));
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    "updates/" + apk.getString("id") + ".apk");
            long id = downloads.enqueue(request);
            // Id and package id persist so a restarted app can resume polling and tie the download
            // to the right package.
            prefs.edit().putLong("download_id", id)
                    .putString("download_apk", apk.getString("id")).apply();
            show("正在下载更新", "下载完成后将校验安装包。", null, null);
            handler.post(ticker);
        } catch (Exception error) {
            show("更新下载失败", "请检查网络和手机存储空间后重试。", "重试下载",
                    this::beginDownload);
        }
    }

    // Returns true while the download is still running and should be polled again.
    private boolean checkDownload() {
        // Returns false when there is nothing to poll: no stored id, no package, or the download
        // settled.
        long id = prefs.getLong("download_id", -1);
        if (id < 0 || apk == null) return false;
        // Once the installed version has caught up, e.g. VERSION_CODE 14 against an apk of 14, the
        // leftover download is removed.
        if (apk.optInt("version_code") <= BuildConfig.VERSION_CODE) {
            downloads.remove(id);
            prefs.edit().remove("download_id").remove("download_apk").apply();
            return false;
        }
        // A download started for another package is left alone.
        if (!apk.optString("id").equals(prefs.getString("download_apk", ""))) return false;
        try (Cursor cursor = downloads.query(
                new DownloadManager.Query().setFilterById(id))) {
            // The row no longer exists in DownloadManager, so the stored id is forgotten.
            if (!cursor.moveToFirst()) {
                prefs.edit().remove("download_id").apply(); return false;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Success hands off to verification and returns false, which stops the ticker.
            if (status == DownloadManager.STATUS_SUCCESSFUL) verifyDownloaded();
            else if (status == DownloadManager.STATUS_FAILED) {
                downloads.remove(id); prefs.edit().remove("download_id").apply();
                show("更新下载失败", "请重试，或重新检查更新策略。", "重试下载", this::beginDownload);
            } else {
                long done = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Percent uses long arithmetic, e.g. 3,000,000 of 12,000,000 bytes gives 25%; an
                // unknown total of -1 shows the preparing text.
                show("正在下载更新", total > 0 ? "已下载 " + done * 100 / total + "%"
                        : "下载准备中…", null, null);
                return true;
            }
        } catch (Exception error) {
            show("暂时无法读取更新", "请重试下载。", "重试", () -> {
                // Clearing the id first makes beginDownload enqueue fresh instead of returning at
                // the same-package check.
                prefs.edit().remove("download_id").apply(); beginDownload();
            });
        }
        return false;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 255 turns negative bytes into 0–255, so -1 prints as "ff"; output is
        // lowercase to match the sha256 pattern in trusted().
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    // SHA-256 of the single signing certificate; multiple signers are rejected.
    private String signer(PackageInfo info) throws Exception {
        Signature[] signatures;
        // From API 28 the signer comes from signingInfo, earlier from the legacy signatures array;
        // a null or empty array also throws.
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null)
            signatures = info.signingInfo.getApkContentsSigners();
        else signatures = info.signatures;
        if (signatures == null || signatures.length != 1) throw new Exception("Invalid signer");
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    private void verifyDownloaded() {
        // Guarded so the completion broadcast and the ticker cannot start two verifications, and a
        // verified file is not rechecked.
        if (verifying || verifiedFile != null) return;
        verifying = true; show("正在校验更新", "核对文件完整性、包名、版本和签名…", null, null);
        // Snapshot of the package being verified; the worker thread reads only this copy.
        JSONObject expected = apk;
        new Thread(() -> {
            try {
                File file = destination(expected);
                // The cheap size comparison runs before hashing the whole file.
                if (file.length() != expected.getLong("size")) throw new Exception("Size mismatch");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(file)) {
                    byte[] data = new byte[65536];
                    for (int read; (read = input.read(data)) != -1; ) digest.update(data, 0, read);
                }
                if (!hex(digest.digest()).equals(expected.getString("sha256")))
                    throw new Exception("Hash mismatch");
                PackageManager pm = activity.getPackageManager();
                int flags = Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
                // The archive must carry this app's package name, the advertised version code and
                // the same signing certificate as the installed app.
                PackageInfo downloaded = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
                PackageInfo current = pm.getPackageInfo(activity.getPackageName(), flags);
                if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName))
                    throw new Exception("Package mismatch");
                long code = Build.VERSION.SDK_INT >= 28 ? downloaded.getLongVersionCode()
                        : downloaded.versionCode;
                if (code != expected.getInt("version_code")
                        || !signer(downloaded).equals(signer(current)))
                    throw new Exception("Version or signer mismatch");
                activity.runOnUiThread(() -> {
                    if (destroyed) return; verifying = false;
                    // If a check replaced apk during verification the result is discarded and the
                    // current download is re-evaluated.
                    if (apk != expected) { checkDownload(); return; }
                    verifiedFile = file;
                    // The install button stays on a blocking screen, and 下载更新 offers the
                    // installer again, so it can be reopened if the user backs out.
                    show("更新已准备好", "安装 LS Music " + expected.optString("version_name"),
                            "安装更新", this::install); install();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (destroyed) return; verifying = false;
                    if (apk != expected) { checkDownload(); return; }
                    // The download record is dropped so the retry button enqueues a new download;
                    // beginDownload deletes the stale file first.
                    long id = prefs.getLong("download_id", -1);
                    if (id > 0) downloads.remove(id);
                    prefs.edit().remove("download_id").apply();
                    show("安装包校验失败", "请重新下载官方更新包。", "重新下载",
                            this::beginDownload);
                });
            }
        }, "LSMusic-update-verify").start();
    }

    /**
     * Does nothing without a verified file. Without install permission it asks the user to grant
     * it and sets waitingPermission so onResume retries.
     */
    private void install() {
        if (verifiedFile == null) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            waitingPermission = true;
            new AlertDialog.Builder(activity).setTitle("允许安装 LS Music 更新")
                    .setMessage("请在系统页面允许 LS Music 安装应用，然后返回继续安装。")
                    .setPositiveButton("前往设置", (dialog, button) ->
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("稍后", (dialog, button) -> waitingPermission = false)
                    .show();
            return;
        }
        waitingPermission = false;
        try {
            // The authority must match a FileProvider declared for the app; the read grant lets
            // the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".files",
                    verifiedFile);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception error) {
            Toast.makeText(activity, "暂时无法打开系统安装器，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returning from settings with permission granted resumes the install; otherwise a throttled
     * check runs and the download status is refreshed.
     */
    void onResume() {
        if (waitingPermission && verifiedFile != null
                && activity.getPackageManager().canRequestPackageInstalls()) install();
        else { check(false); checkDownload(); }
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        // Unregistering is wrapped because a second destroy() would fail on an already
        // unregistered receiver.
        try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
    }
}
