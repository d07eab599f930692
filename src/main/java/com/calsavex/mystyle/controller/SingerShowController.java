/*
 * Drives a full-height WebView that shows a singer's photos through a bundled local page. init
 * binds and configures the view and fetches default photo URLs in the background. setSingerPhoto
 * then takes a singer's photos from a per-uid in-memory cache or a background task, drops entries
 * whose audit status is "0", and pads the list up to MIN_PHOTOS with random defaults. The page is
 * loaded first and the ";"-joined list is passed to it a second later through a JavaScript call. A
 * WebViewClient serves http and ftp requests from locally cached or downloaded files.
 */
package com.calsavex.mystyle.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.Photo;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.CarouselEntity;
import com.calsavex.mystyle.family.R;
import com.calsavex.mystyle.family.task.GetCarouselPicsTask;
import com.calsavex.mystyle.family.task.PhotoListByPlayerTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 歌手秀主题控制器
 */
public class SingerShowController {
    public static final String TAG = "SingerShowController";
    /**
     * Target photo count for the page; shorter lists are topped up with default photos.
     */
    public static final int MIN_PHOTOS = 10;
    /**
     * Stays null until the carousel task completes, and padding is skipped while it is null or
     * empty, so lists built before then get no defaults.
     */
    public List<String> singerDefaultPhotos;
    private WebView vwSingerShow;
    private Activity activity;
    /**
     * Keyed by uid and filled only when a photo task completes; entries are never removed and hold
     * the unfiltered list, so filtering runs again on each reuse.
     */
    private HashMap<String, ArrayList<Photo>> singerPhotosMap;  //缓存的歌手秀照片

    @SuppressLint("SetJavaScriptEnabled")
    public void init(final Activity activity) {
        this.activity = activity;
        vwSingerShow = activity.findViewById(R.id.wv_singer_show);
        initWebView();
        initDefaultPhotos();
    }

    private void initDefaultPhotos() {
        GetCarouselPicsTask.GetCarouselPicsRequest carouselPicsRequest = new GetCarouselPicsTask.GetCarouselPicsRequest(1);
        new GetCarouselPicsTask(activity, carouselPicsRequest, new OnTaskCompleteListener<BaseBoxModel<CarouselEntity>>() {
            @Override
            public void onTaskLoadMoreComplete(BaseBoxModel<CarouselEntity> advEntityBaseBoxModel) {

            }

            @Override
            public void onTaskComplete(BaseBoxModel<CarouselEntity> advEntityBaseBoxModel) {
                // Failure and cancel leave singerDefaultPhotos null, so no padding happens.
                singerDefaultPhotos = advEntityBaseBoxModel.getItems().getPicUrl();
            }

            @Override
            public void onTaskFailed(String message, int errorCode) {

            }

            @Override
            public void onTaskCancel() {

            }
        }).start();
    }

    private void initWebView() {
        ViewGroup.LayoutParams web_params = vwSingerShow.getLayoutParams();
        // The height adds the navigation bar to the screen height, and the width leaves room for
        // the song list that RequestMusicController reports.
        web_params.height = DipUtil.getScreenHeight() + DipUtil.getNavigationBarHeight();
        web_params.width = DipUtil.getScreenWidth() - RequestMusicController.getSongListWidth();
        vwSingerShow.getSettings().setSupportZoom(false);
        vwSingerShow.getSettings().setJavaScriptEnabled(true);
        vwSingerShow.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
        vwSingerShow.setHorizontalScrollBarEnabled(false);
        vwSingerShow.setVerticalScrollBarEnabled(false);
        // Whatever lies behind the page shows through.
        vwSingerShow.setBackgroundColor(Color.TRANSPARENT);
        vwSingerShow.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                if (url.startsWith("http://") || url.startsWith("ftp://")) {//拦截图片请求,导向缓存图片
                    File file = new File(FileUtil.urlToFilename(url));
                    if (!file.exists()) {
                        file = FileDownLoadManager.download(url);
                    }
                    if (file != null) {
                        try {
                            return new WebResourceResponse("image/" + FileUtil.getSuffix(file), "UTF-8", new FileInputStream(file));
                        } catch (FileNotFoundException e) {
                        }
                    }

                }
                return null;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // After a load error the local page is reloaded with an empty name, so no photo
                // list is pushed to it.
                view.stopLoading();
                view.clearView();
                //异常时重新加载本地页面
                loadLocalUrl("", "");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * A cached uid is shown at once. Otherwise a task is started. Failure or cancel leaves the
     * page unchanged and the uid uncached, so the next call retries. Two calls for the same
     * uncached uid both start tasks, and the later result replaces the earlier cache entry.
     */
    public void setSingerPhoto(final String uid) {
        if (singerPhotosMap != null && singerPhotosMap.containsKey(uid)) { //优先从缓存中获取照片
            setPhotoListForWebView(singerPhotosMap.get(uid));
        } else {
            OnTaskCompleteListener<ArrayList<Photo>> onPhotoTaskCompleteListener = new OnTaskCompleteListener<ArrayList<Photo>>() {

                @Override
                public void onTaskLoadMoreComplete(ArrayList<Photo> result) {

                }

                @Override
                public void onTaskFailed(String message, int errorCode) {

                }

                @Override
                public void onTaskComplete(ArrayList<Photo> result) {
                    // The map is created lazily on the first completed task.
                    if (singerPhotosMap == null) {
                        singerPhotosMap = new HashMap<>();
                    }
                    singerPhotosMap.put(uid, result);
                    setPhotoListForWebView(result);
                }

                @Override
                public void onTaskCancel() {

                }
            };
            PhotoListByPlayerTask.PhotoListByPlayerRequest photoListByPlayerRequest = new PhotoListByPlayerTask.PhotoListByPlayerRequest(uid, 100);
            PhotoListByPlayerTask photoListTask = new PhotoListByPlayerTask(activity, photoListByPlayerRequest, onPhotoTaskCompleteListener);
            photoListTask.start();
        }
    }

    public void clearSingerPhoto() {
        if (vwSingerShow != null) {
            // Posting queues the blank load behind any page load that loadLocalUrl has already
            // posted.
            vwSingerShow.post(new Runnable() {
                @Override
                public void run() {
                    vwSingerShow.loadUrl("about:blank");
                }
            });
        }
    }

    public void showSingerPhoto() {
        vwSingerShow.setVisibility(View.VISIBLE);
    }

    public void hideSingerPhoto() {
        vwSingerShow.setVisibility(View.GONE);
    }

    /**
     * Each kept path is appended after a ";", and the leading one is stripped later. For two
     * approved photos a and b, the string is ";a;b", which becomes "a;b". A path that
     * getWebMediaUrl turns into "" still adds an empty segment and counts toward shownCount.
     */
    private void setPhotoListForWebView(List<Photo> list) {
        String allPhotoPath = "";
        int shownCount = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Photo photo = list.get(i);
                if (!photo.auditStatus.equals("0")) { //不要审核失败的秀照
                    String imagepath = photo.photoPath;
                    imagepath = getWebMediaUrl(imagepath);
                    allPhotoPath = allPhotoPath + ";" + imagepath;
                    shownCount++;
                }
            }
        }

        // Pads the shown photos with random default photos up to MIN_PHOTOS. With 4 photos, 6 are
        // drawn.
        if (shownCount < MIN_PHOTOS && singerDefaultPhotos != null && !singerDefaultPhotos.isEmpty()) { //补充默认照片
            int needPickCount = MIN_PHOTOS - shownCount;
            Log.d(TAG, "needPickCount :" + needPickCount);
            // Drawing from a copy avoids repeats and leaves singerDefaultPhotos unchanged. If only
            // 3 defaults exist and 6 are needed, the loop stops after 3.
            List<String> cloneList = new ArrayList<>();
            cloneList.addAll(singerDefaultPhotos);
            for (int i = 0; i < needPickCount && !cloneList.isEmpty(); i++) {
                allPhotoPath = allPhotoPath + ";" + getWebMediaUrl(cloneList.remove(new Random().nextInt(cloneList.size())));
            }
        }

        // Strips the leading ";". If nothing was added the string stays "", and loadLocalUrl then
        // loads the page without sending a list.
        if (allPhotoPath.length() > 1) {
            allPhotoPath = allPhotoPath.substring(1);
        }
        Log.d("allPhotoPath", allPhotoPath);
        // Type "1" selects the branch in loadLocalUrl that sends the list.
        loadLocalUrl(allPhotoPath, "1");

    }

    /**
     * Posts the asset page load. For a non-empty name, it also posts a call to javacalljs 1000 ms
     * later, with the media URL, "@@" and the name escaped into one string. The page therefore has
     * that fixed second to define javacalljs. Any type other than "1" sends an empty string.
     */
    private void loadLocalUrl(final String name, final String type) {
        if (vwSingerShow != null) {
            vwSingerShow.post(new Runnable() {
                @Override
                public void run() {
                    vwSingerShow.loadUrl("file:///android_asset/defualt/photo.html");
                }
            });
            if (name != null && !name.equals("")) {
                vwSingerShow.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (vwSingerShow != null) {
                            if (type.equals("1")) {
                                vwSingerShow.loadUrl("javascript:javacalljs('" + escapeJsString(Constants.SERVER_URLS.get("mediaUrl") + "@@" + name) + "')");
                            } else {
                                vwSingerShow.loadUrl("javascript:javacalljs('" + "" + "')");
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '%' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Null, "null", "<null>" and empty paths give "".
     */
    private String getWebMediaUrl(String path) {
        if (path == null || path.equals("null") || path.equals("<null>") || path.length() == 0) {
            return "";
        }

        String imageCutCmd = Constants.SERVER_URLS.get("imageCutCmd");
        // A full URL gets the cut command as its query, or stays as it is when there is none.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            if (imageCutCmd.length() > 0) {
                path = path + "?" + imageCutCmd + "640x480";
            }
        } else {
            path = path.substring(0, path.lastIndexOf("/") + 1) + "640_" + path.substring(path.lastIndexOf("/") + 1);
        }
        return path;
    }

}
