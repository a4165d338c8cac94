package com.galtenor.open;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownloadService extends FakeServiceHelper {
	
    public static final String TAG="DownloadService";
    
	public static final String ERROR="error";
	public static final String RESULT="result";
	public static final String PROGRESS="progress";
    public static final String URL="urlpath";
    public static final String FILEPATH="filepath";
    public static final String FILENAME="filename";
    public static final String MD5="md5";
    public static final String TYPE="type";
    public static final String VERSION="version";
    public static final String SIZE="size";
    public static final String FORCE="force";
    
    public static final String FINISH_INTENT="com.galtenor.open.download.finished";
    public static final String PROGRESS_INTENT="com.galtenor.open.download.progress";
    public static final String ERROR_INTENT="com.galtenor.open.download.error";
    
    public static final String ACTION_DLOADSVC=".action.apkverchk";
	
    public static final int BUFFER_SIZE=1024;
    
    private BusyManager bm;
    
    private Context mContext;
    
    // fileName -> OTAUpdateInfo
    private static final Map<String, OTAUpdateInfo> downloadMap=new HashMap<String, OTAUpdateInfo>();
    
    public DownloadService(BusyManager bm,Context context) {
    	super(context);
    	mContext=context;
    	this.bm=bm;
    }
    
    public void onHandleIntent(Intent intent) {
		String url=intent.getStringExtra(URL);
		String fileName=intent.getStringExtra(FILENAME);
        String dir = intent.getStringExtra(FILEPATH);
        String md5=intent.getStringExtra(MD5);
        final String savePathOrigin = dir + File.separator + fileName;
        final String type=intent.getStringExtra(TYPE);
        final String version=intent.getStringExtra(VERSION);
        final boolean force=intent.getBooleanExtra(FORCE, false);
        String size=intent.getStringExtra(SIZE);
        Log.d(TAG, "url:"+url+" fileName:"+fileName+"  dir:"+dir);
        //如果下载列表不存在，则添加进下载列表，否则直接返回
        synchronized(downloadMap){
           if(downloadMap.containsKey(fileName)){
            	 Log.d(TAG,"already in map "+fileName);
        	     return;	
           }else{
               OTAUpdateInfo otaupdate=new OTAUpdateInfo(type, force, url, version, size, md5);
               downloadMap.put(fileName,otaupdate);
               Log.d(TAG,"put into downloadMap "+fileName);
           }
        }
		Thread thread=new Thread(new Runnable(){
            @Override
            public void run(){
            	bm.add(this);
            	int total = 0;
            	byte[] buffer=null;
            	if (type == null || type.equals("apk")) {
            	    getSharedPreferences("kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "downloading").commit();
            	}
            	buffer=new byte[BUFFER_SIZE];
                String packageName = getPackageName();
              try{
                HttpURLConnection conn = null;
                BufferedInputStream reader = null;
                RandomAccessFile writer = null;
                try {
                    File localFile = new File(dir);
                    localFile.mkdirs();
                    if (!localFile.isDirectory()) {
                    	if (type==null||type.equals("apk")) {
                        	int id = getResources().getIdentifier("ds_error_create_dir_failed", "string", packageName);
                            publishError(getResources().getString(id));
                    	}
                        return;
                    }
                    
                    try {
                    	String cmd = "chmod 755 " + dir;
						Runtime.getRuntime().exec(cmd);
					} catch (IOException e1) {
						e1.printStackTrace();
						
						if (type==null||type.equals("apk")) {
	                    	int id = getResources().getIdentifier("ds_error_create_dir_failed", "string", packageName);
	                        publishError(getResources().getString(id));
	                	}
	                    return;
					}

                    String savePath=savePathOrigin;
                    if(type!=null && type.equals("shell")){
                    	savePath = dir + File.separator + "shell.zip.dload";
                    }
                    File saveFile = new File(savePath);
                    
                    URL dest = new URL(url);
                    conn = (HttpURLConnection) dest.openConnection();
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000); // 缓冲超时
                    
                    //禁用使用gzip压缩
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    // 断点续传
                    if (saveFile.exists()) {
                        total += (int) (saveFile.length());
                        conn.setRequestProperty("Range", "bytes=" + total + "-");
                        if (conn.getResponseCode() != 206) {
                        	conn.disconnect();
                            conn = (HttpURLConnection) dest.openConnection();
                            conn.setConnectTimeout(60000);
                            conn.setReadTimeout(60000);
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            if (total == conn.getContentLength()) {
                            	if(type==null || type.equals("apk")){
                            	    publishResults(dir, fileName, url, md5, type, version);
                            	}
                            	conn.disconnect();
                            	return;
                            } else if (total > conn.getContentLength()) {
                                saveFile.delete();
                                total = 0;
                            } else {
                                // 网络异常
                            	if (type==null||type.equals("apk")) {
                                	int id = getResources().getIdentifier("network_error", "string",packageName);
                                    publishError(getResources().getString(id));
                            	}
                            	conn.disconnect();
                                return;
                            }
                        }
                    }

                    int size = conn.getContentLength() + total;
                    reader = new BufferedInputStream(conn.getInputStream());
                    writer = new RandomAccessFile(saveFile, "rw");
                    writer.seek(total);
                    
                    //发送percentage分多次而不是每次读都发，集中在百分点改变时才发
                    int percentage=0;
                    while (true) {
                        int lenRead = reader.read(buffer);
                        if (lenRead == -1) {
                            // 下载完成
                        	conn.disconnect();
                            reader.close();
                            writer.close();
                            String command = "chmod 644 " + savePath; 
   						    Runtime.getRuntime().exec(command); 
   						    
   						    if(type!=null && type.equals("shell")){
   						    	if(md5!=null && md5.length()>0 && !md5.equals(GameUtil.getIntance().computeFileMd5(savePath))){
   						    		new File(savePath).delete();
   						    		return;
   						    	}
   						        //如果是shell，则解压到 data/data/包名/.platformcache/tmp/shell
   						    	String shellPath = "/data/data/" + DownloadService.this.getPackageName() + "/.platformcache";
   							    File file=new File(shellPath);
   							    if(!file.exists()||!file.isDirectory()){
   							    	file.mkdir();
   							    }
    					    	shellPath += "/tmp/shell";
    					    	file=new File(shellPath);
    					    	if(file.exists() && file.isDirectory()){
    					    		File[] allFiles = file.listFiles();
    					    		for(File tempFile : allFiles){
    					    			if(tempFile.exists() && !tempFile.isDirectory()){
    					    				tempFile.delete();//删除目录下的所有文件
    					    			}
    					    		}
    					    	}else{
    					    		file.mkdir();
    					    	}
    					    	try{
    					    	    unZipFile(new File(savePath), shellPath+"/");
    					    	}catch(ZipException e){
    					    		new File(savePath).delete();
    					    		return;
    					    	}catch(IOException e){
    					    		new File(savePath).delete();
    					    		return;
    					    	}
    				    	    //文件复制
    				    	    File srcDir = new File(shellPath);
    				    	    if(srcDir.exists() && srcDir.isDirectory()){
    				    	    	File[] allFiles = srcDir.listFiles();
    				    	    	int fileNumber = allFiles.length;
    				    	    	String dstDir = "/data/data/" + DownloadService.this.getPackageName() + "/.platformcache/";
    				    	    	for(int i = 0; i < fileNumber; i++){
    				    	    		File dstFile = new File(dstDir + allFiles[i].getName());
    				    	    		if(!allFiles[i].getName().endsWith(".dex")){
    				    	    			String cmd = "chmod 755 " + allFiles[i].getAbsolutePath();
    				    	    			Runtime.getRuntime().exec(cmd);
    				    	    		}
    				    	    		if(!allFiles[i].isDirectory() && !allFiles[i].getName().endsWith(".dex") && !allFiles[i].getName().endsWith(".jar")){
    				    	    			if(dstFile.exists()){
    				    	    				dstFile.delete();
    				    	    			}
    				    	    			GameUtil.getIntance().copyFile(allFiles[i].getAbsoluteFile(), dstFile);
    				    	    			String cmd = "chmod 755 " + dstDir + allFiles[i].getName();
    				    	    			Runtime.getRuntime().exec(cmd);
    				    	    		}
    				    	    	}
    				    	    }
    				    	    GameUtil.getIntance().setContext(DownloadService.this.mContext);
    				    	    GameUtil.getIntance().saveShellVersionToFile(version);
    				    	    new File(savePath).delete();
    				    	    
    				    	    SharedPreferences shellPref = getSharedPreferences("shell",Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = shellPref.edit();
                                editor.putBoolean("updating", true);
                                editor.commit();
   						    }
   						    if(type==null || !type.equals("shell")){
                    	        publishResults(dir, fileName, url, md5,type, version);
                    	        notificationUpdateApk(savePath);
   						    }
                            return;
                        }
                        total += lenRead;
                        writer.write(buffer, 0, lenRead);
                        int percent=(int)(((float)total/size)*100);
                        if(percentage!=percent){
                            percentage=percent;
                            if(percentage!=100 && (type!=null&&!type.equals("apk"))==false){
                        	    publishProgress(percentage);
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        if (reader != null) reader.close();
                        if (writer != null) writer.close();
                    } catch (IOException e1) {
                    }
                    if (conn != null) conn.disconnect();
                    if(type==null||type.equals("apk")) {
                	    int id = getResources().getIdentifier("ds_error_dload_failed", "string", packageName);
                        publishError(getResources().getString(id));
                    }
                }
              }finally{
            	synchronized(downloadMap){
            	  downloadMap.remove(fileName);//下载完毕之后，清除下载进程中的元素
            	}
            	bm.remove(this);
              }
            }
		});
		thread.start();
	}
    
    
    
    private void unZipFile(File zipFile, String outPathString) throws ZipException, IOException {
		if(!outPathString.endsWith(File.separator)){
			outPathString += (File.separator);
		}
		
     	ZipFile zfile= new ZipFile(zipFile);
     	Enumeration zList=zfile.entries();
     	ZipEntry ze=null;
     	byte[] buf=new byte[1024];
     	OutputStream os=null;
     	InputStream is=null;
     	try{
     	while(zList.hasMoreElements()){
     	    ze=(ZipEntry)zList.nextElement();
     	    if(ze.isDirectory()){
     		    File f=entryFile(outPathString, ze);
     		    f.mkdir();
     		    continue;
     	    }
     	    File target = entryFile(outPathString, ze);
     	    File parentDir = target.getParentFile();
     	    parentDir.mkdirs();
     	    os=new BufferedOutputStream(new FileOutputStream(target));
     	    is=new BufferedInputStream(zfile.getInputStream(ze));
     	    int readLen=0;
     	    while ((readLen=is.read(buf, 0, 1024))!=-1) {
     		    os.write(buf, 0, readLen);
     	    }
     	    os.flush();
     	    os.close();
     	    is.close();
     	}
     	}finally{
     	    if(is!=null) is.close();
     	    if(os!=null) os.close();
     	    zfile.close();
     	}
	}

    private File entryFile(String outPathString, ZipEntry ze) throws IOException {
        File base = new File(outPathString).getCanonicalFile();
        File target = new File(outPathString + ze.getName()).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new ZipException("Invalid entry name: " + ze.getName());
        }
        return target;
    }
 
    private void publishResults(String filePath, String fileName, String url, String md5, String type, String version) {
    	getSharedPreferences("kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "finished").commit();
        Intent intent = new Intent(FINISH_INTENT);
        intent.putExtra(FILEPATH, filePath);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(URL, url);
        intent.putExtra(MD5, md5);
        intent.putExtra(TYPE, type);
        intent.putExtra(VERSION, version);
        sendBroadcast(intent);
    }
    
    private void publishProgress(int percentage) {
    	Log.d(TAG,"publishProgress entered progress:"+percentage);
        Intent intent = new Intent(PROGRESS_INTENT);
        intent.putExtra(PROGRESS, percentage);
        sendBroadcast(intent);
    }

    private void publishError(String error) {
        Intent intent = new Intent(ERROR_INTENT);
        intent.putExtra(ERROR, error);
        sendBroadcast(intent);
    }
    
    private void notificationUpdateApk(String filePath) {
    	Uri uri = Uri.fromFile(new File(filePath));
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(uri, "application/vnd.android.package-archive");
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);
    	int resIdFinish = getResources().getIdentifier("download_finished", "string", getPackageName());
    	int resId = getResources().getIdentifier("app_name", "string", getPackageName());
		int resIdIcon = getResources().getIdentifier("icon", "drawable", getPackageName());
		notificationBuilder.setContentIntent(pendingIntent)
		.setContentText(getString(resIdFinish))
		.setContentTitle(getString(resId))
		.setSmallIcon(resIdIcon)
		.setAutoCancel(true);
    	notificationManager.notify(2, notificationBuilder.build());
    }
}
