/*
 * Shows a splash image for three seconds while, in parallel, it registers this terminal with the
 * server and checks for a newer app version, then opens MainActivity. Three flags, isTerminalOver,
 * isVersionOver and isSplashOver, are set by the network callbacks and by the end of the fade-in
 * animation. Each setter then posts message 1, so mHandler can test whether all three are done.
 * Registration is sent only when a network is connected and the "terminal" preference is not yet
 * true; otherwise isTerminalOver keeps its initial true. A newer version opens a dialog, and the
 * version step then ends with the user's No or with the end of the download. onDestroy nulls the
 * handler, and the network callbacks check it before posting.
 */
package com.sylatia.switcher.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.sylatia.switcher.R;
import com.sylatia.switcher.domain.ServerResponse;
import com.sylatia.switcher.domain.VersionInfo;
import com.sylatia.switcher.util.ServerUtil;
import com.sylatia.switcher.util.SharedPrefsUtil;
import com.sylatia.switcher.util.TerminalUtil;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class StartActivity extends Activity {

    private final long      SPLASH_DURATION  = 3 * 1000;   // 图片显示时长，（单位：毫秒）
    private boolean         isTerminalOver   = true;       // 终端注册是否已完成，默认为true
    private boolean         isVersionOver    = false;        // 版本检查是否已完成
    private boolean         isSplashOver     = false;       // 启动图显示是否已完成
    private boolean         isUpgradeAsked   = false;       // 新版本对话框已弹出，由其回答结束版本检查

    private Handler         mHandler         = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Message 1 is only a re-check: whichever step finishes last opens MainActivity, and
            // earlier ones, or any after the splash has moved on, do nothing.
            if (msg.what == 1) {
                if (isTerminalOver && isVersionOver && isSplashOver && !isFinishing()) {
                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                    finish();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏
        // init ends with setContentView, which must come after requestWindowFeature, or the window
        // rejects the feature request.
        init();
    }

    /**
     * 初始化
     *
     */
    private void init() {

        // 图片类型，默认为0，暂未实现
        int splashType = 0; // 0本地 1远程
        String splashUri = null; // 图片路径，暂未实现

        // 取网络信息
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // 终端注册
        if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            // The preference is written only after a "Y" reply, so a failed or rejected
            // registration is sent again on the next launch.
            boolean isTerminalSent = SharedPrefsUtil.getValue(this, "terminal", false);
            if (!isTerminalSent) {
                // 开锁，防止mHandler误认为注册过程已结束
                isTerminalOver = false;

                // The query carries the device uuid, OS, brand and model, and signRequest is
                // applied to the whole set before the post.
                RequestParams params = new RequestParams(ServerUtil.getServerUrl("/terminal/save"));
                params.addQueryStringParameter("uuid", TerminalUtil.getDeviceUuid(this));
                params.addQueryStringParameter("os", TerminalUtil.getOS());
                params.addQueryStringParameter("brand", TerminalUtil.getTerminalBrand());
                params.addQueryStringParameter("model", TerminalUtil.getTerminalModel());
                // 对请求进行签名
                x.http().post(ServerUtil.signRequest(params), new Callback.CommonCallback<ServerResponse>() {
                    @Override
                    public void onSuccess(ServerResponse result) {
                        if (result != null) {
                            String flag = result.getFlag();
                            if ("Y".equals(flag)) {
                                SharedPrefsUtil.putValue(StartActivity.this, "terminal", true);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ex.printStackTrace();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    // xUtils calls this after success, error or cancel alike, so a failed
                    // registration does not hold back the splash.
                    @Override
                    public void onFinished() {
                        // 注册过程完成，解锁
                        isTerminalOver = true;
                        if (mHandler != null) { // null once the splash is destroyed
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                });
            }
        }

        // 加载启动图
        View splashView = getLayoutInflater().inflate(R.layout.activity_start, null);
        ImageView ivSplash = (ImageView) splashView.findViewById(R.id.ivSplash);
        if (splashType == 0) {
            // 从资源加载
            ivSplash.setBackgroundResource(R.mipmap.startup);
        } else {
            // 从缓存加载
            ivSplash.setImageURI(Uri.parse(splashUri));
        }

        // 查询最新版本
        checkVersion();
        // 加载动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation.setDuration(SPLASH_DURATION);
        alphaAnimation.setAnimationListener(new AnimationListener());
        splashView.setAnimation(alphaAnimation);
        // 显示启动图
        setContentView(splashView);
    }

    /**
     * 查询是否有最新版本
     * 有新版本时弹对话框询问，选是则下载并安装新版本
     */
    private void checkVersion() {

        RequestParams params = new RequestParams(ServerUtil.getServerUrl("/version/getLatest"));
        params.addQueryStringParameter("platform", "A");
        x.http().post(ServerUtil.signRequest(params), new Callback.CommonCallback<ServerResponse>() {
            @Override
            public void onSuccess(ServerResponse result) {
                Log.d("StartActivity", "checkVersion onSuccess");

                // Only a "Y" reply with data is parsed; a field missing from the JSON throws
                // JSONException and ends the check without a dialog.
                if ("Y".equals(result.getFlag()) && result.getData() != null) {
                    VersionInfo newestVersion = new VersionInfo();
                    try {
                        JSONObject json = new JSONObject(result.getData());
                        newestVersion.setVersionNo(json.getString("versionNo"));
                        newestVersion.setRemark(json.getString("remark"));
                        newestVersion.setUrl(json.getString("fileUrl"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // 获取本地版本号
                    String curVersion;
                    try {
                        // The local version is the versionName from the package manager, which is
                        // then compared with the server's versionNo.
                        curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (curVersion != null && !TextUtils.isEmpty(newestVersion.getVersionNo())) {
                        // 比较版本号，最新版本更大时弹窗询问
                        VersionInfo currentVersion = new VersionInfo(curVersion);
                        // A positive result means VersionInfo.compareTo orders the server version
                        // after the installed one.
                        int compVersion = newestVersion.compareTo(currentVersion);
                        if (compVersion > 0) {
                            // The dialog holds the move to MainActivity: its answer ends the
                            // version step, not onFinished.
                            isUpgradeAsked = true;
                            confirmNewVersion(newestVersion);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // With no newer version, or after a parse or network error, this ends the version
                // step; once the dialog is open it stays false until No is pressed or the download
                // finishes.
                isVersionOver = !isUpgradeAsked;
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1);
                }
            }

        });
    }

    /**
     * 弹窗显示新的版本
     *
     * @param newVersion 最新版本信息
     */
    private void confirmNewVersion(final VersionInfo newVersion) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(StartActivity.this);
        // Not cancelable, so only Yes or No can close it, and each of them ends the version step.
        dialog.setTitle("new version found")
                .setMessage(newVersion.getVersionNo() + "\n" + newVersion.getRemark() + "\n\nDo you want to upgrade now?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // 下载新版，弹出安装窗口
                        doUpgrade(newVersion.getUrl());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Declining ends the version step at once and asks the handler to re-check
                        // all three flags.
                        isVersionOver = true;
                        mHandler.sendEmptyMessage(1);
                    }
                });

        dialog.show();
    }

    /**
     * 下载新版，弹出安装窗口
     *
     * @param pUrl 最新安装包的网络路径，从查询时获取
     */
    private void doUpgrade(final String pUrl) {
        Log.d("StartActivity", "----------- checkVersion doUpgrade");

        // Takes the text after the last "/", so ".../files/app.apk" gives "app.apk"; with no "/"
        // at all, lastIndexOf gives −1 and the whole string is used.
        String filename = pUrl.substring(pUrl.lastIndexOf("/")+1);
        final String fName = new File(Environment.getExternalStorageDirectory(), filename).getAbsolutePath();
        RequestParams params = new RequestParams(pUrl);
        // With auto-resume a partly downloaded file at the same path is continued rather than
        // fetched again.
        params.setAutoResume(true); // 从断点续传
        params.setSaveFilePath(fName);
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // 安装包须与本应用包名及签名一致
                if (!hasSameSignature(result)) {
                    // A package whose name or signatures do not match is deleted and no installer
                    // is opened.
                    result.delete();
                    return;
                }
                // 跳转到安装界面
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The installer is opened with a file URI to the downloaded package in external
                // storage.
                intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                startActivity(intent);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Set after success, error or cancel alike, so the app moves on to MainActivity
                // once the download ends; on success the installer was started just before.
                isVersionOver = true;
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * True only when the archive parses, declares this app's package name and has a signature
     * array equal, element by element, to the installed app's; a null file, a null array or a
     * failed lookup gives false.
     */
    private boolean hasSameSignature(File apk) {
        if (apk == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 动画监听器，用于监听启动图显示动画的动作，从而进行后续操作
     */
    class AnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Marks the splash step done; on its own this opens MainActivity only if registration
            // and the version check have already finished.
            isSplashOver = true;
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued messages are dropped and the handler is nulled, so a network reply arriving after
        // the splash has closed posts nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }
}
