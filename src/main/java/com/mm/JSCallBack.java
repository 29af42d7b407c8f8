/*
 * Bridges a WebView page to native Android work: page script calls the @JavascriptInterface
 * methods to list, copy, delete and unpack files on external storage, start and stop OBSService
 * downloads, install or launch apps, and switch screen orientation. Slow work runs on new threads.
 * Progress and results go back to the page by loading javascript: URLs on the UI thread, which
 * call page functions such as downloadCallBack, un7zCall, installCallBack and operCallBack. Each
 * download's ObsClient is stored in dObsMap under the page's id, so stopZzDownload can close it
 * later. Most paths are the external storage root plus a page-supplied relative path, and
 * downloaded content lives in the 567游戏 folder there.
 */
package com.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.mm.config.DuobConfig;
import com.mm.model.DBFile;
import com.obs.services.ObsClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JSCallBack {


   /**
    * Hook into the host. runApk calls it with "yx" just before it loads a game page; what happens
    * then is up to the implementation passed to the constructor.
    */
   public static interface Callback{
        void call(String name) throws InterruptedException;
    }
    /**
     * Set once by the constructor; runApk is its only reader.
     */
    private Callback callback;

    /**
     * Used for runOnUiThread, dialogs, starting intents and orientation changes; many methods
     * dereference it without a null check, so the constructor must receive a live activity.
     */
    private AppCompatActivity mContext  =  null;
    /**
     * Target of every javascript: callback and of page navigation; WebView calls are always posted
     * through mContext.runOnUiThread.
     */
    private WebView mWebView = null;
    /**
     * Source of the API url, host url and IP values handed back to the page.
     */
    private DuobConfig mApp = null;
    private String ApiUrl =  GVal.ApiUrl;
    /**
     * Hard-coded version text that getVersion returns to the page.
     */
    private String apkVersion = "1.5";
    /**
     * Counter shared by every loop that test() starts; each loop increments it.
     */
    private int count = 0;

    /**
     * Synchronized because download threads put clients here from their connect callbacks while
     * stopZzDownload removes them from the bridge thread. A second download with the same id
     * replaces the earlier entry, so only the newest client stays reachable.
     */
    private Map<Integer,ObsClient> dObsMap  = Collections.synchronizedMap(new HashMap<>());








    /**
     * Stores the references as given; nothing is copied or validated.
     */
    public JSCallBack(AppCompatActivity mContext,WebView webView,DuobConfig application,Callback callback){
        this.mContext = mContext;
        this.mWebView = webView;
        this.mApp = application;
        this.callback = callback;
    }


    /**
     * Builds one DBFile per visible child of a document-tree directory; a non-directory argument
     * gives an empty list. Type and icon come from the name's ending, checked in the order zip,
     * 7z, rar, exe, apk, with everything else typed txt. Sizes use decimal megabytes (bytes times
     * 0.000001). A 2,000,000,000-byte file is about 2000 MB, over 1024, so it is shown as
     * 2000/1024 formatted to "1.95GB". A 2,500,000-byte file prints as roughly 2.5 followed by MB,
     * with full double digits because that branch has no format. Under 1000 bytes the text is
     * 小于MB.
     */
    private List<DBFile> getFiles(DocumentFile documentFile){

                Log.d("文件:",documentFile.getName());
                List<DBFile> strings  = new ArrayList<>();
                if(documentFile.isDirectory()){
                    //列出所有的子文件
                    DocumentFile[] childrenTreeUri =  documentFile.listFiles();
                    for (DocumentFile item : childrenTreeUri){
                        Log.d("子文件",item.getName());
                        System.out.println("文     件："+item.getName());
                        DBFile dbFile = new DBFile();
                        // Every entry gets the same fixed from tag, whatever its type.
                        dbFile.setFrom("qq");
                        if(item.isDirectory()){
                            // Names starting with a dot are skipped for directories and files
                            // alike, so they never reach the list.
                            if(item.getName().startsWith(".")){
                                continue;
                            }
                            else{

                                dbFile.setName(item.getName());
                                dbFile.setType("directory");
                                dbFile.setIcon("wenjianjia");
                            }

                        }else{
                            if(item.getName().startsWith(".")){
                                continue;
                            }
                            else{

                                // The endings are checked without a dot, so any name ending in
                                // those letters matches, not only real extensions.
                                if(item.getName().endsWith("zip")){
                                    dbFile.setName(item.getName());
                                    dbFile.setType("zip");
                                    dbFile.setIcon("ZIP");
                                    // Dividing megabytes by 1024 gives the GB figure, so the GB
                                    // switch happens above 1024 MB (about 1.07 billion bytes).
                                    if(item.length()*0.000001 > 1024){
                                        dbFile.setFileSize( String.format("%.2f", (item.length()*0.000001)/1024)+"GB");
                                    }else{
                                        if(item.length()*0.000001 < 0.001){
                                            dbFile.setFileSize( "小于MB");
                                        }else{
                                            dbFile.setFileSize( item.length()*0.000001+"MB");
                                        }
                                    }
                                }
                                else{
                                    if(item.getName().endsWith("7z")){
                                        dbFile.setName(item.getName());
                                        dbFile.setType("7z");
                                        dbFile.setIcon("z");
                                        if(item.length()*0.000001 > 1024){
                                            dbFile.setFileSize( String.format("%.2f", (item.length()*0.000001)/1024)+"GB");
                                        }else{
                                            if(item.length()*0.000001 < 0.001){
                                                dbFile.setFileSize( "小于MB");
                                            }else{
                                                dbFile.setFileSize( item.length()*0.000001+"MB");
                                            }
                                        }
                                    }
                                    else {
                                        if(item.getName().endsWith("rar")){
                                            dbFile.setName(item.getName());
                                            dbFile.setType("rar");
                                            dbFile.setIcon("RAR");
                                        }
                                        else{
                                            if(item.getName().endsWith("exe")){
                                                dbFile.setName(item.getName());
                                                dbFile.setType("exe");
                                                dbFile.setIcon("exe");
                                                if(item.length()*0.000001 > 1024){
                                                    dbFile.setFileSize( String.format("%.2f", (item.length()*0.000001)/1024)+"GB");
                                                }else{
                                                    if(item.length()*0.000001 < 0.001){
                                                        dbFile.setFileSize( "小于MB");
                                                    }else{
                                                        dbFile.setFileSize( item.length()*0.000001+"MB");
                                                    }
                                                }
                                            }
                                            else{
                                                if(item.getName().endsWith("apk")){
                                                    dbFile.setName(item.getName());
                                                    dbFile.setType("apk");
                                                    dbFile.setIcon("apk");
                                                    if(item.length()*0.000001 > 1024){
                                                        dbFile.setFileSize( String.format("%.2f", (item.length()*0.000001)/1024)+"GB");
                                                    }else{
                                                        if(item.length()*0.000001 < 0.001){
                                                            dbFile.setFileSize( "小于MB");
                                                        }else{
                                                            dbFile.setFileSize( item.length()*0.000001+"MB");
                                                        }
                                                    }
                                                }
                                                else{
                                                    // Fallback for every other file name, including
                                                    // names with no extension.
                                                    dbFile.setName(item.getName());
                                                    dbFile.setType("txt");
                                                    dbFile.setIcon("wenben");
                                                    if(item.length()*0.000001 > 1024){
                                                        dbFile.setFileSize( String.format("%.2f", (item.length()*0.000001)/1024)+"GB");
                                                    }else{
                                                        if(item.length()*0.000001 < 0.001){
                                                            dbFile.setFileSize( "小于MB");
                                                        }else{
                                                            dbFile.setFileSize( item.length()*0.000001+"MB");
                                                        }
                                                    }
                                                }

                                            }
                                        }

                                    }
                                }
                            }

                        }
                        // Only reached by entries that passed the hidden-name checks above.
                        strings.add(dbFile) ;
                    }
                }
                return strings;


    }


    /**
     * Returns the first direct child whose name equals the trimmed filename, ignoring case, or
     * null when the argument is not a directory or nothing matches. Each call lists the directory
     * again through the document provider, so the cost grows with the directory size.
     */
    private    DocumentFile getFile(DocumentFile documentFile, String filename){
        Log.d("文件:",documentFile.getName());

        if(documentFile.isDirectory()){
            //列出所有的子文件
            DocumentFile[] childrenTreeUri =  documentFile.listFiles();
            for (DocumentFile item : childrenTreeUri){
                Log.d("子文件",item.getName());
                if(item.getName().equalsIgnoreCase(filename.trim())){
                    return item;
                }

            }
        }
        return null;
    }

    /**
     * Deletes a tree depth-first, so every directory is emptied before its own delete is tried. A
     * null, missing or non-directory argument does nothing. Any directory named 567游戏 (any case)
     * is emptied but kept, which is why clearCache, passing that folder, leaves an empty folder
     * behind.
     */
    private static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete(); // 删除所有文件
            } else if (file.isDirectory()) {
                deleteDirWihtFile(file); // 递规的方式删除文件夹
            }
        }
        if(!dir.getName().equalsIgnoreCase("567游戏")){
            dir.delete();// 删除目录本身
        }

    }


    /**
     * Copies one document's bytes into a regular file of the same display name inside the
     * directory filePath, overwriting any existing file there. Returns true after a full copy and
     * false on any exception, for example when the destination directory does not exist or the
     * input stream cannot be opened. The try-with-resources block closes both streams even when
     * the copy fails midway.
     */
    public static Boolean documentFileToFile(Context context, DocumentFile documentFile, String filePath) {
        List<File> list = new ArrayList<>();
        Uri directoryFile = Uri.parse(filePath);
        DocumentFile[] files = documentFile.listFiles();
        String name = documentFile.getName();
        Uri uri = documentFile.getUri();
        try {
            File DestFile = new File(filePath, name);
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 OutputStream outputStream = new FileOutputStream(DestFile)) {
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                // Stops when read returns 0 or -1; each pass writes only the bytes actually read,
                // so a short final chunk is not padded.
                while ((byteCount = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, byteCount);
                }
            }
            list.add(DestFile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the system folder picker, asking for read, write, persistable and prefix grants. The
     * starting folder comes from fileUriUtils.changeToUri(absPath) and is only set on API 26+,
     * where EXTRA_INITIAL_URI exists. The chosen tree comes back through the activity's
     * onActivityResult with the given request code; gotoQQ uses 811.
     */
    public static void startFor(String absPath,Activity mContext,int code) {
        Uri uri = Uri.parse(fileUriUtils.changeToUri(absPath));
        Intent mIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        mContext.startActivityForResult(mIntent, code);
    }

    /**
     * Same folder picker as startFor, but the starting location is a fixed tree URI for the
     * Android data folder on primary storage, wrapped as a DocumentFile to get its Uri.
     */
    public static void startForRoot(Activity mContext,int code){

        String strUri="content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
        Uri uri=Uri.parse(strUri);
        String path = fileUriUtils.changeToUri(Environment.getExternalStorageDirectory().getPath()); //获得外置 sd卡根目录
        path += "/document/primary%3A"+Environment.getExternalStorageDirectory().getPath().replace("/storage/emulated/0/", "").replace("/","%2F"); //构造目标目录

        DocumentFile pickedDir = DocumentFile.fromTreeUri(mContext, uri);
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                |Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,pickedDir.getUri());
        mContext.startActivityForResult(intent,code);
    }

   /**
    * Only "h", in either case, selects landscape; any other value, including an empty string,
    * selects portrait.
    */
   @JavascriptInterface
    public  void setPmDirection(String direction) throws IOException{
       if(direction.equalsIgnoreCase("h")){
           mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       }else{
           mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       }
   }


    /**
     * Copies a directory tree, with both paths given relative to the external storage root. Before
     * each file is copied the page gets copyDirTo567CallBack with that file's name, after a level
     * finishes it gets '100', and on an exception it gets '-1' and false is returned. Because each
     * subfolder is copied by a nested call with its own catch, the page sees '100' once per
     * subfolder plus once at the end, and a failing subfolder sends '-1' without stopping its
     * parent.
     */
    @JavascriptInterface
    public  boolean copyFolder(String src,String des)  {

        try {
            String sdate1 = src;
            String sdate2 = des;
            String dirPath1 =   Environment.getExternalStorageDirectory().getAbsolutePath()+sdate1;
            String dirPath2 =   Environment.getExternalStorageDirectory().getAbsolutePath()+sdate2;
            File targetFile = new File(dirPath2);
            // If the destination chain cannot be created the method returns false without sending
            // any callback to the page.
            if(!targetFile.exists()){
                boolean a = targetFile.mkdirs();
                if(!a){
                    return false;
                }
            }
            File file = new File(dirPath1);
            // A missing or unreadable source makes list() return null, so the loop below throws
            // and the catch reports '-1'.
            String[] filePath = file.list();
            for (int i = 0;i < filePath.length;i++){
                String path;
                // Joins the child name correctly whether or not the source path already ends with
                // a separator.
                if (dirPath1.endsWith(File.separator)){
                    path = new File(dirPath1 + filePath[i]).getPath();
                } else {
                    path = new File(dirPath1 + File.separator + filePath[i]).getPath();
                }
                File file1 = new File(path);
                if(!file1.isDirectory()){
                    // A final copy of the name is needed because the anonymous Runnable captures
                    // it; the page is told before the copy starts, not after.
                    final String tempName = file1.getName();
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:copyDirTo567CallBack('"+jsEscape(tempName)+"')");
                        }
                    });
                    // The destination name is the source name under the target folder;
                    // FileOutputStream truncates an existing file of that name.
                    try (FileInputStream fis = new FileInputStream(file1);
                         FileOutputStream fos = new FileOutputStream(dirPath2 +"/"+ file1.getName())) {
                        byte[] bs = new byte[1024];
                        int temp = 0;
                        while ((temp = fis.read(bs))!= -1){
                            fos.write(bs, 0, temp);
                        }
                        fos.flush();
                    }
                }else{
                    // Recurses with relative paths, since the nested call adds the storage root
                    // again itself; its boolean result is not used here.
                    copyFolder(sdate1+"/"+filePath[i],sdate2+"/"+filePath[i]);
                }
            }
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:copyDirTo567CallBack('100')");
                }
            });
            return true;

        } catch (Exception e) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:copyDirTo567CallBack('-1')");
                }
            });
            e.printStackTrace();
            return false;
        }
    }
          @JavascriptInterface
          public  void delFolder(String src) {
                // The path is relative to the storage root; the page gets no result or callback.
                String dirPath1 =   Environment.getExternalStorageDirectory().getAbsolutePath()+src;
                File file1 = new File(dirPath1);
                deleteDirWihtFile(file1);
            }
    @JavascriptInterface
    public void clearWebCache(){
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.clearCache(true);
            }
        });
    }
    @JavascriptInterface
    public void gotoQQ(String sdate1){

            if(Build.VERSION.SDK_INT <= 29){
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:goQQCall(2)");
                    }
                });
            }else{
                startFor(Environment.getExternalStorageDirectory().getAbsolutePath()+sdate1,mContext,811);
            }


    }
    @JavascriptInterface
    public String getDirAndFile(String path){
        List<DBFile> files  = new ArrayList<>();
        if(path.equalsIgnoreCase("root")){
           files  = _7ZService.getAllDataFileName(Environment.getExternalStorageDirectory().getAbsolutePath());
        }else if(path.equalsIgnoreCase("QQ")){
            DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, Uri.parse(fileUriUtils.changeToUri3(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv")));
            files = getFiles(documentFile);
        }else{
            files  = _7ZService.getAllDataFileName(Environment.getExternalStorageDirectory().getAbsolutePath()+path);
        }


                //排序
                Collator collator = Collator.getInstance(Locale.CHINA);
                // A collator for Locale.CHINA orders Chinese names by locale rules instead of raw
                // UTF-16 code units.
                Collections.sort(files,(a,b)->collator.compare(a.getName(),b.getName()));

        return new Gson().toJson(files);
    }

    @JavascriptInterface
    public String getApiUrl(){
        return  mApp.getApiUrl();
    }

    @JavascriptInterface
    public String getIp(){
        return  mApp.getIp();
    }
    @JavascriptInterface
    public String getIpList(){
        // Gson turns the list into a JSON array string for the page.
        return  new Gson().toJson(mApp.getIpList());
    }

    @JavascriptInterface
    public String getHostUrl(){
        return  mApp.getHostUrl();
    }


    @JavascriptInterface
    public void goUpdate(String url){
        Uri uri = Uri.parse(url);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public String getVersion(){
        return  apkVersion;
    }




    /**
     * Unpacks an archive found at storage root + baseDir + "/" + filename into that same folder,
     * on a new thread. The suffix picks the tool: zip uses ZipUtil with the password and streams
     * progress strings to un7zCall; rar uses RarUtil without a password and reports '100' or '-1';
     * 7z uses _7ZService with password and filter and streams its progress. Any other suffix does
     * nothing and sends no callback.
     */
    @JavascriptInterface
    public void un7Zip(String baseDir,String filename,String password,String filter) throws IOException{

        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+baseDir;
        int SlashIndex = filename.lastIndexOf('.');

        new Thread(new Runnable() {
            @Override
            public void run() {

                    try {
                        // Suffixes are tested without a dot and in the order zip, rar, 7z.
                        if (filename.endsWith("zip")) {
                            try {
                                // Each progress string is escaped with jsEscape because it is
                                // placed inside a single-quoted JavaScript string.
                                ZipUtil.unzip(new File(path + "/" + filename), path + "/", password, new ZipUtil.Callback() {
                                    @Override
                                    public void call(String complete) throws InterruptedException {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.out.println(complete);
                                                mWebView.loadUrl("javascript:un7zCall('" + jsEscape(complete) + "')");
                                            }
                                        });

                                    }
                                });
                            }catch(Exception  e){
                                // Zip failures are reported as '-1' here without a stack trace;
                                // the outer catch is not reached for them.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.loadUrl("javascript:un7zCall('-1')");
                                    }
                                });
                            }
                        } else{
                            if (filename.endsWith("rar")) {
                                try {
                                    RarUtil.unrar(path + "/" + filename, path + "/");
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.loadUrl("javascript:un7zCall('100')");
                                        }
                                    });
                                }catch(Exception  ex){
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.loadUrl("javascript:un7zCall('-1')");
                                        }
                                    });
                                }

                            }else {
                                if (filename.endsWith("7z")) {
                                    // Exceptions thrown by unCompress are not caught locally, so
                                    // they reach the outer catch, which reports '-1'.
                                    _7ZService.unCompress(new File(path + "/" + filename), password, new File(path + "/"), filter, new _7ZService.Callback() {
                                        @Override
                                        public void call(String complete) throws InterruptedException {
                                            mContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    System.out.println(complete);
                                                    mWebView.loadUrl("javascript:un7zCall('" + jsEscape(complete) + "')");
                                                }
                                            });

                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:un7zCall('-1')");
                            }
                        });
                        e.printStackTrace();
                    }
                }
        }).start();

    }


    @JavascriptInterface
    public  boolean checkFileExist(int id,String url,String filename) throws IOException{
        boolean falg = false;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";

        if(filename.endsWith("duob")){
            String apkpath = filename.replace("duob","apk");
            File  file = new File(path+"/"+apkpath);
            if(file.exists()){
                falg = true;
            }
        }else{
            if(filename.endsWith("duob7z")){
                File  file = new File(path+"/"+filename);
                if(file.exists()){
                    falg = true;
                }
            }else{
                //mp4
                if(filename.endsWith("duobv")){
                    String mp4 = filename.replace("duobv","mp4");
                    File  file = new File(path+"/video"+id+"/"+mp4);
                    if(file.exists()){
                        falg = true;
                    }
                }else{
                    //jm7z
                    if(filename.endsWith("jm7z")){
                        File  file = new File(path+"/jm/"+id+"/"+filename);
                        if(file.exists()){
                            falg = true;
                        }
                    }
                }
            }
        }

        return falg;
    }



    /**
     * Returns true when the path exists, even if it is a file. Otherwise it tries to create that
     * single directory, without parents, and returns the mkdir result, so calling it has the side
     * effect of creating the folder.
     */
    boolean isFolderExists(String strFolder)
    {
        File file = new File(strFolder);

        if (!file.exists())
        {
            if (file.mkdir())
            {
                return true;
            }
            else
                return false;
        }
        return true;
    }

    /**
     * Unpacks 567游戏/jm/<id>/<filename> on a new thread into a sibling folder named without
     * ".jm7z"; for id 5 and "book.jm7z" that is 567游戏/jm/5/book. Progress "100" becomes
     * operCallBack('jyend'), any other value is forwarded to unZipCallBack. IO and interrupt
     * failures are only printed, so the page hears nothing in that case.
     */
    private void jyJm(int id,String url,String filename){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        String fl = "/jm/"+id+"/"+filename;
                    String filename2 = path+fl;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                _7ZService.InstallJoiNew(new File(filename2), "xinqi", new File(path+"/jm/"+id+"/"+filename.replace(".jm7z","")), path+"/jm/"+id+"/"+filename.replace(".jm7z",""), "", new _7ZService.Callback() {
                                    @Override
                                    public void call(String complete) throws InterruptedException {
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.out.println(complete);
                                               if("100".equals(complete)){
                                                   mWebView.loadUrl("javascript:operCallBack('jyend')");
                                               }else{
                                                   mWebView.loadUrl("javascript:unZipCallBack('" + jsEscape(complete) + "')");
                                               }


                                            }
                                        });

                                    }
                                });
                            } catch (IOException | InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();


    }

    @JavascriptInterface
    public  boolean checkDowning(int id,String url,String filename) throws IOException{
        boolean falg = false;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        if(filename.endsWith("duob")){

            String apkpath = filename.replace("duob","apk.tmp");
            File  file = new File(path+"/"+apkpath);
            if(file.exists()){
                falg = true;
            }
        }

        if(filename.endsWith("duobv")){

            String mp4 = filename.replace("duobv","mp4.tmp");
            File  file = new File(path+"/video"+id+"/"+mp4);
            if(file.exists()){
                falg = true;
            }
        }

        return falg;
    }


    @JavascriptInterface
    public  String getJmDir(int id,String url,String filename) throws IOException{
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";

        if(filename.endsWith("jm7z")){
            String filename2 = filename.replace(".jm7z","");
            File  file = new File(path+"/jm/"+id+"/"+filename2);
            if(file.exists()){
                File[] all = file.listFiles();
                // Arrays.asList gives a fixed-size list backed by the array, which
                // Collections.sort can still reorder in place.
                List<File> strings = Arrays.asList(all);
                try{
                    Collections.sort(strings, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            // 数字命名的文件夹按数值升序排在前，其余按名称排在后
                            boolean n1 = o1.isDirectory() && o1.getName().matches("\\d{1,9}");
                            // The 9-digit cap keeps parseInt within int range, since 999,999,999
                            // is below Integer.MAX_VALUE.
                            boolean n2 = o2.isDirectory() && o2.getName().matches("\\d{1,9}");
                            if(n1 && n2) {
                                return Integer.compare(Integer.parseInt(o1.getName()), Integer.parseInt(o2.getName()));
                            }else if(n1 != n2){
                                return n1 ? -1 : 1;
                            }else{
                                return o1.getName().compareTo(o2.getName());
                            }
                        }
                    });}catch(Exception es){
                    // A failing sort is only printed; the join below still runs on whatever order
                    // the list holds.
                    System.out.println(es.toString());
                }

                String alltext = "";
                for(int ii=0;ii<strings.size();ii++){
                    if(strings.get(ii).isDirectory()){
                        // The separator is added only between names, so one folder gives its bare
                        // name with no '|'.
                        if(alltext.equalsIgnoreCase("")){
                            alltext  = alltext + strings.get(ii).getName();}
                        else{
                            alltext  = alltext + "|" + strings.get(ii).getName();
                        }
                    }
                }
                return  alltext;
            }
        }

        return "";
    }
    @JavascriptInterface
    public  String getJmPics(int id,String url,String filename,String foldername) throws IOException{
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        if(filename.endsWith("jm7z")){
            String filename2 = filename.replace(".jm7z","");
            File  file = new File(path+"/jm/"+id+"/"+filename2+"/"+foldername);
            if(file.exists()){
                File[] all = file.listFiles();
                String alltext = "";
                for(int ii=0;ii<all.length;ii++){
                    if(!all[ii].getName().endsWith(".db")){
                        if(alltext.equalsIgnoreCase("")){
                            alltext  = alltext+"/jm/"+id+"/"+filename2+"/"+foldername+"/"+  all[ii].getName();
                        }else{
                            alltext  = alltext + "|" + "/jm/"+id+"/"+filename2+"/"+foldername+"/"+  all[ii].getName();
                        }

                    }


                }
                return  alltext;
            }

        }

        return "";
    }

    @JavascriptInterface
    public  boolean checkJyEnd(int id,String url,String filename) throws IOException{
        boolean falg = false;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        if(filename.endsWith("jm7z")){
            String filename2 = filename.replace(".jm7z","");
            File  file = new File(path+"/jm/"+id+"/"+filename2+"/end.duob");
            if(file.exists()){
                falg = true;
            }
        }
        return falg;
    }
    @JavascriptInterface
    public  String getVideo(int id,String url,String filename) throws IOException{
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String vv = "";
        if(url.equalsIgnoreCase("mp4")){
            vv = "/video"+id+"/"+filename.replace("duobv","mp4");
        }
        return vv;
    }

    @JavascriptInterface
    public  void jyJM(int id,String url,String filename) throws IOException{
        // Exposes the private jyJm to the page; Java names are case-sensitive, so jyJM and jyJm
        // are separate methods.
        jyJm(id,url,filename);
    }

    @JavascriptInterface
    public  void downloadVideo(int id,String url,String filename) throws IOException{



        // For url "mp4" the object is duob/video/<filename> and the local file is
        // 567游戏/video<id>/<name with duobv replaced by mp4>. The download runs on a new thread,
        // its client is stored in dObsMap under id, and every progress report goes to
        // downloadCallBack(id, progress, done). Failures before or during the download are only
        // printed.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        String objectName = "";
        String fl = "";
        if(url.equalsIgnoreCase("mp4")){
            objectName = "duob/video/"+filename;
            fl = "/video"+id+"/"+filename.replace("duobv","mp4");
        }
        String filename2 = path+fl;
        // Effectively final copies so the anonymous classes can capture values that were
        // reassigned above.
        String objectName2 = objectName;



        new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    OBSService.Download("lnnnli",objectName2,filename2,new  OBSService.ConnetBack(){


                        @Override
                        public void call(ObsClient client) throws InterruptedException {
                            //记录这个下载器
                            dObsMap.put(id,client);
                        }
                    },new OBSService.Callback() {

                        @Override
                        public void call(double progressResult, int done) throws InterruptedException {

                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    try {
                                        // The double is concatenated as Java text, for example
                                        // 12.5, which JavaScript reads as a number; errors from
                                        // loadUrl are swallowed.
                                        mWebView.loadUrl("javascript:downloadCallBack("+id+","+progressResult+","+done+")");
                                    }catch (Exception  es){

                                    }
                                }
                            });


                        }


                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @JavascriptInterface
    public  void downloadJm(int id,String url,String filename) throws IOException{
        // Downloads duob/jm/<id>/<filename> to 567游戏/jm/<id>/<filename> on a new thread, storing
        // its client in dObsMap under id.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        String objectName = "duob/jm/"+id+"/"+filename;
        String fl = "/jm/"+id+"/"+filename;
        String filename2 = path+fl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    OBSService.Download("lnnnli",objectName,filename2,new  OBSService.ConnetBack(){


                        @Override
                        public void call(ObsClient client) throws InterruptedException {
                            //记录这个下载器
                            dObsMap.put(id,client);
                        }
                    },new OBSService.Callback() {

                        @Override
                        public void call(double progressResult, int done) throws InterruptedException {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // When done reaches 100 the page gets
                                        // operCallBack('jystart') and unpacking starts, before the
                                        // matching downloadCallBack; jyJm runs on its own thread,
                                        // so the UI thread is not held.
                                        if (done == 100) {
                                                //下载成功开始解压
                                                mWebView.loadUrl("javascript:operCallBack('jystart')");

                                            jyJm(id, url, filename);

                                        }

                                        mWebView.loadUrl("javascript:downloadCallBack(" + id + "," + progressResult + "," + done + ")");
                                    } catch (Exception es) {

                                    }
                                }
                            });


                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }




    @JavascriptInterface
    public  boolean checkApkInstalled(int id,String url,String filename,String packname) throws IOException{
        boolean falg=false;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        if(filename.endsWith("duob")){
            String apkpath = filename.replace("duob","apk");
            //使用packageName判断app是否存在
            if(TextUtils.isEmpty(packname))
                return false ;
            try {
               // getPackageInfo throws when the package is unknown, so reaching the next line
               // means it was found.
               PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packname, 0);
                return true;
            } catch(Exception ex) {
                return false;
                //PackageManager.NameNotFoundException 当找不到包名的时候，就抛异常 返回false
            }
        }else{
            if(filename.endsWith("duob7z")){
                //判断有没有解压 写个end.duob
                String filename2 = filename.replace(".duob7z","");
                if(isFolderExists(path+"/"+filename2)){
                    File  endfile = new File(path+"/"+filename2+"/end.duob");
                    if(endfile.exists()){
                        falg = true;
                    }
                }

            }


        }
        return falg;
    }

    @JavascriptInterface
    public  boolean checkQx() throws IOException{
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if (!Environment.isExternalStorageManager()){
                new AlertDialog.Builder(mContext)
                        .setTitle("系统提示：")
                        .setMessage("你尚未开通文件管理权限， 是否跳转设置开放文件权限？（设置方法-跳转过去，列表中找到应用 duob ，点进去，打开授予所有文件管理权限，然后回到下载界面就可下载了）")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                mContext.startActivity(intent);
                            }
                        }).create().show();
                return false;
            }else{
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                return true;
            }
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        return true;
    }

    @JavascriptInterface
    public  void test() throws IOException{

        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    while (true) {
                       mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    mWebView.loadUrl("javascript:testBack("+count+")");
                            }
                        });
                        count++;
                        Thread.sleep(1500);
                    }
                }catch(Exception es){
                    es.printStackTrace();
                }
            }
        }).start();
    }

    @JavascriptInterface
    public  void navTo(String url) throws IOException{
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(url);
                        }
                    });

                }catch(Exception es){
                    es.printStackTrace();
                }
            }
        }).start();
    }

    @JavascriptInterface
    public  void goToKufu() throws IOException{
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("file:///android_asset/kf.html");
                        }
                    });

                }catch(Exception es){
                    es.printStackTrace();
                }
            }
        }).start();
    }

    //downloadZz 下载apk 7z
    @JavascriptInterface
    public  void downloadZz(int id,String url,String filename) throws IOException{
        // For url "apk" the object is duob/apk/<filename> and the local file gets duob replaced by
        // apk, so "game.duob" is saved as 567游戏/game.apk. Any other url uses duob/7z/<filename>
        // and keeps the name. Progress goes to downloadCallBack, and the client is stored in
        // dObsMap under id for stopZzDownload.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";

        String filename2  = filename ;

        if(url.equalsIgnoreCase("apk")){
            filename2 = filename.replace("duob","apk");
        }

        // Effectively final copy for capture by the anonymous Runnable.
        String filename3 = filename2;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String objectName = "";
                    if(url.equalsIgnoreCase("apk")){
                        objectName = "duob/apk/"+filename;
                    }else{
                        objectName = "duob/7z/"+filename;
                    }
                    OBSService.Download("lnnnli",objectName,path+"/"+filename3,new  OBSService.ConnetBack(){


                        @Override
                        public void call(ObsClient client) throws InterruptedException {
                            //记录这个下载器
                            dObsMap.put(id,client);
                        }
                    },new OBSService.Callback() {
                        @Override
                        public void call(double progressResult, int done) throws InterruptedException {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mWebView.loadUrl("javascript:downloadCallBack(" + id + "," + progressResult + "," + done + ")");
                                    }catch(Exception  es){

                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @JavascriptInterface
    public  void stopZzDownload(int id) throws IOException{
        // Removing before closing means a second call for the same id finds nothing and does
        // nothing; closing the client is the only stop signal sent, and the page gets no callback
        // here.
        ObsClient client =  dObsMap.remove(id);
        if(client != null){
            client.close();
        }
    }

    @JavascriptInterface
    public  void installApk(int id,String url,String filename) throws IOException{
        // For url "apk" it hands 567游戏/<name with duob replaced by apk> to _7ZService.installApk
        // on the calling thread. Otherwise it unpacks the .duob7z archive on a new thread into
        // 567游戏, targeting the folder named without ".duob7z" (for example "game.duob7z" gives
        // 567游戏/game), and forwards each progress string to installCallBack(id, progress).
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏";
        if(url.equalsIgnoreCase("apk")){
            String apkname = filename.replace("duob","apk");
            File file = new File(Uri.parse(path+"/" +apkname).getPath());
            _7ZService.installApk(mContext,file);
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        _7ZService.InstallJoiNew(new File(path+"/" + filename), "xinqi", new File(path+"/"),  path+"/"+filename.replace(".duob7z",""), "", new _7ZService.Callback() {
                            @Override
                            public void call(String complete) throws InterruptedException {

                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        System.out.println(complete);
                                        mWebView.loadUrl("javascript:installCallBack("+id+",'"+jsEscape(complete)+"')");
                                    }
                                });

                            }
                        });
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    @JavascriptInterface
    public  void runApk(int id,String aimpath,String filename,String packname) throws IOException{
        try{
            if(aimpath.equalsIgnoreCase("apk")){

                Intent launchIntent =  mContext.getPackageManager().getLaunchIntentForPackage(packname);
                mContext.startActivity(launchIntent);
            }else if(aimpath.equalsIgnoreCase("joi")){
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏/"+filename.replace(".duob7z","")+"/kf.html";
                // 游戏开启
                // 启动游戏后横屏全屏显示
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            // An InterruptedException from the host callback is only printed, so
                            // the game page below still loads.
                            callback.call("yx");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mWebView.loadUrl("file://"+path);
                    }
                });




            }
        }catch (Exception  es){
            System.out.println(es.toString());
        }
    }



    @JavascriptInterface
    public  void copyTo567(String str_path,String filename) throws IOException{

        // Copies a file from a folder under the storage root into 567游戏 under the same name. Up to
        // API 29, and from API 30 for paths outside the other app's package folder, a plain file
        // copy is used. Paths containing com.tencent.mobileqq go through the document tree:
        // getFile finds the entry ignoring case, documentFileToFile writes it, and if no entry
        // matches nothing is copied. No result reaches the page.
        String dirPath1 =   Environment.getExternalStorageDirectory().getAbsolutePath()+str_path;
        if(Build.VERSION.SDK_INT <= 29){
            _7ZService.copyFile(dirPath1+"/"+filename,Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏"+"/"+filename);
        }else{
            if(dirPath1.indexOf("com.tencent.mobileqq") > -1){
                DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, Uri.parse(fileUriUtils.changeToUri3(dirPath1)));
                DocumentFile   curfile   =  getFile(documentFile, filename);
                if(curfile != null){
                    Boolean tt =   documentFileToFile(mContext,curfile,Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏");
                }
            }else {
                _7ZService.copyFile(dirPath1 + "/" + filename, Environment.getExternalStorageDirectory().getAbsolutePath()+ "/567游戏" + "/" + filename);
            }
        }

    }

    //jili.apk
    @JavascriptInterface
    public  void installJili(String apkurl) throws IOException{
        // Downloads apkurl with FileDownloader, only over Wi-Fi, to 567游戏/jili.apk and hands the
        // finished file to _7ZService.installApk. Progress is posted to installJiliStatus as a
        // whole percent, and completion posts '99' after the install call. Download errors are
        // only printed.
        try{
            FileDownloader.getImpl().create(apkurl)
                    .setWifiRequired(true)
                    .setPath(Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏/jili.apk")
                    .setListener(new FileDownloadListener() {

                        @Override
                        protected void warn(BaseDownloadTask task) {

                        }

                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                        }

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                          // Truncated percent: 512 of 2048 bytes gives 0.25 * 100 = 25.
                          final int min =  (int)(((double)soFarBytes / (double)totalBytes) * 100);
                          System.out.println(min);
                          mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:installJiliStatus('"+min+"')");
                                }
                            });

                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                        }

                        @Override
                        protected void blockComplete(BaseDownloadTask task) {
                            System.out.println("blockComplete");
                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏/jili.apk";
                            File file = new File(apkPath);
                            _7ZService.installApk(mContext,file);
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:installJiliStatus('99')");
                                }
                            });
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {


                            System.out.println(e.toString());
                        }
                    }).start();
        }catch(Exception  es){
            System.out.println(es.toString());
        }
    }

    @JavascriptInterface
    public  void deleteFile(String str_path,String filename) throws IOException{
        // The whole joined path is URL-decoded, so "%20" and "+" both become spaces:
        // "/a/b%20c.txt" becomes "/a/b c.txt". File.delete removes a file or an empty directory
        // only, and its result is not checked.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+str_path+"/"+filename;
        path = URLDecoder.decode(path,"UTF-8");
                File file = new File(path);
        if(file.exists()){
            file.delete();
        }

    }

    @JavascriptInterface
    public  void clearCache() throws IOException{
          // Empties 567游戏 and everything below it; the folder itself remains because
          // deleteDirWihtFile skips deleting any directory with that name.
          deleteDirWihtFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/567游戏"));
    }


    @JavascriptInterface
    public  void hasCallBack(String str)
    {
        // The argument is not used; the page's $method always receives the fixed text '22222'.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:$method('22222')");
            }
        });

    }

    @JavascriptInterface
    public  void SendMessage(String phone,String message)
    {
    }

    // 转义后放进 javascript 单引号字符串中
    private static String jsEscape(String value){
        // A null value becomes the bare text null, which inside the caller's quotes reaches the
        // page as the string 'null'.
        if(value == null){
            return "null";
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; "it's" becomes it\'s and a newline becomes \n.
        return value.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
    }



}
