/*
 * Downloads the files listed in a remote manifest into a local directory, can resume from a saved
 * break point, and shows progress in a status-bar notification. onStart reads the server paths and
 * the target directory from the intent, then starts one thread that fetches and parses the
 * manifest and another that calls update() every 50 ms. The two threads share the volatile status
 * and isRunning fields with the main-thread Handler. The manifest thread moves status from
 * STATUS_START to STATUS_REQ_FILE. The polling thread then takes each file through request,
 * chunked copy and end-of-file handling until the last index, and then posts a success message.
 */
package com.dalvarel.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorlemex.sanguo2.mi.R;
import com.dorlemex.sanguo2.mi.SanGuoActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class DownloadService extends Service
{
	/**
	 * Set to false on success, on failure or in onDestroy. The polling thread leaves its loop once
	 * it reads false, and onStart ignores new starts while it is true.
	 */
	private volatile boolean isRunning;
	private static String TAG = "DownloadService";
	/**
	 * Each read from the HTTP stream copies at most this many bytes (256 KiB) into fileDataBuffer.
	 */
	private static int MAX_BYTE = 1024 * 256;
	private String fileUrl; // 文件url
	private String serverFileListDir;
	private String serverFileDir;
	private String fileDir; // 文件路径
	private InputStream httpInputStream;
	private FileOutputStream currentFileStream;
	private byte[] fileDataBuffer = new byte[MAX_BYTE];

	/**
	 * The manifest thread, the polling thread and handlerError all write this field, so it is
	 * volatile and each thread sees the others' writes.
	 */
	private volatile int status; // 下载状态
	private static int STATUS_START = 1;
	private static int STATUS_REQ_FILE = 2;
	private static int STATUS_SEND_FILE = 3;
	private static int STATUS_SEND_FINISH = 4;
	private static int STATUS_COMPLETE = 5;
	/**
	 * handlerError sets this state. update() has no branch for it or for STATUS_COMPLETE, so the
	 * poller does no more work once either is set.
	 */
	private static int STATUS_NULL = 7;

	private FileListInfo[] fileList;
	private String fileNumber;
	/**
	 * Total bytes across all files, taken from the manifest's second line. It is the denominator
	 * of the progress percentage.
	 */
	private int totalSendSize;
	/**
	 * Bytes written so far across all files. It starts from the value restored from the break
	 * point, if there is one.
	 */
	private int currentSendSize;
	private int currentFileIndex;
	private String currentSendFileName;
	/**
	 * Set when a finished file's length differs from the manifest. It makes handlerEndSendFile
	 * request the same index again instead of moving on.
	 */
	private boolean isDownloadAgain;
	/**
	 * Bytes written for the current file only. It goes back to 0 at the end of each file.
	 */
	private int currentFileSize;
	private String buildTime;
	
	/** 通知栏通知 */
	private Intent updateIntent;
	private NotificationManager updateNotificationMgr;
	private Notification updateNotification;
	private PendingIntent updatePendingIntent;
	/**
	 * startTime limits progress messages to one per second, and saveTime limits break-point saves
	 * to one per ten seconds.
	 */
	private long startTime = System.currentTimeMillis();
	private long saveTime = System.currentTimeMillis();
	private String downloadTitle = "玉契OL---安装游戏资源";
	private String failTitle = "玉契OL---安裝失败";

	private final int DOWNLOAD_RUNNING = 1;
	private final int DOWNLOAD_FAIL = 2;
	private final int DOWNLOAD_SUCCESS = 3;
	
	/**
	 * Created during service construction, so it runs on that thread's looper. Notification and
	 * Toast calls happen there, and the worker threads reach it only through sendMessage.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case DOWNLOAD_RUNNING:
				// 更新通知栏
				int currentSize = currentSendSize/(1024 * 1024);
				int totalSize = totalSendSize/(1024 * 1024);
				updateNotification.setLatestEventInfo(DownloadService.this, downloadTitle,
						"正在下载: " + msg.arg1 + "%" + "    " + currentSize + "M" + "/" + totalSize + "M", updatePendingIntent);
				updateNotificationMgr.notify(1, updateNotification);
				break;
				
			case DOWNLOAD_FAIL:
				// 更新通知栏
				updateNotification.setLatestEventInfo(DownloadService.this, failTitle,
						"请检查网络或者储存卡的容量！", updatePendingIntent);
				updateNotificationMgr.notify(1, updateNotification);
				
				// 弹出下载失败信息
				String displayMsg = "玉契OL安装失败！";
				Toast failToast = Toast.makeText(DownloadService.this, displayMsg, Toast.LENGTH_SHORT);
				failToast.show();
				
				isRunning = false;
				stopSelf();
				break;
			case DOWNLOAD_SUCCESS:
				// Writes the local marker files before the completion notification is shown.
				handlerFinish();
				// 点击跳转到游戏界面
				updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				updatePendingIntent = PendingIntent.getActivity(DownloadService.this, 0, updateIntent, 0);
				updateNotification.setLatestEventInfo(DownloadService.this, downloadTitle,
						"完成下载: 100%", updatePendingIntent);
				updateNotificationMgr.notify(1, updateNotification);
				
				// 弹出下载成功信息
				String successMsg = "安裝完成！欢迎进入玉契OL的游戏世界！";
				Toast successToast = Toast.makeText(DownloadService.this, successMsg, Toast.LENGTH_SHORT);
				successToast.show();
				
				isRunning = false;
				stopSelf();
				break;

			// Any other message code just stops the service.
			default:
				stopSelf();
				break;
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		createNotification();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		isRunning = false;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// A second start while a download is running is ignored, and so is a null intent.
		if(!isRunning && intent != null)
		{
			isRunning = true;
			fileUrl = intent.getStringExtra("URL");
			serverFileListDir = intent.getStringExtra("ServerFileListDir");
			serverFileDir = intent.getStringExtra("ServerFileDir");
			fileDir = intent.getStringExtra("SDDir");
			buildTime = intent.getStringExtra("BuildTime");
			Log.d(TAG, "fileUrl=" + fileUrl);
			Log.d(TAG, "serverFileListDir=" + serverFileListDir);
			Log.d(TAG, "serverFileDir=" + serverFileDir);
			Log.d(TAG, "fileDir=" + fileDir);
			Log.d(TAG, "buildTime=" + buildTime);
			
			// While status is STATUS_START, update() does nothing, so both threads can start at
			// once.
			status = STATUS_START;
			
			// 请求文件列表
			new Thread(new Runnable()
			{
				public void run()
				{
					reqFileList();
				}
			}).start();
			
			// 下载线程
			new Thread(new Runnable()
			{
				public void run()
				{
					while(true)
					{
						if(isRunning)
						{
							update();
							try
							{
								Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							break;
						}
					}
				}
			}).start();
		}
	}
	
	private void update()
	{
		if(status != STATUS_START)
		{
			if(status == STATUS_REQ_FILE)
			{
				handlerReqSendFile();
			}
			else if(status == STATUS_SEND_FILE)
			{
				handlerSendFileData();
			}
			else if(status == STATUS_SEND_FINISH)
			{
				handlerEndSendFile();
			}
		}
	}
	
	private void reqFileList()
	{
		try
		{
			String FileListName = fileUrl + serverFileListDir + "file_list.txt";
			Log.d(TAG, "FileListName=" + FileListName);
			URL url=new URL(FileListName);
			HttpURLConnection conn =(HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is=conn.getInputStream();
			
			// read
			String s;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			Vector<String> fileListVector = new Vector<String>();
			while((s=br.readLine()) != null)
			{
				fileListVector.add(s); // 读取一行
			}
			
			// 解析文件列表
			fileNumber = fileListVector.elementAt(0);
			Log.d(TAG, "fileNumber=" + fileNumber);
			totalSendSize = Integer.valueOf(fileListVector.elementAt(1));
			Log.d(TAG, "totalSendSize=" + totalSendSize);
			int index = 2;
			// The count and size lines must be numeric. A parse error, a short manifest or a
			// rejected name lands in the catch, which fails the download without saving a break
			// point.
			fileList = new FileListInfo[Integer.parseInt(fileNumber)];
			for(int i = 0; i < fileList.length; i++)
			{
				fileList[i] = new FileListInfo();
				fileList[i].name = fileListVector.elementAt(index);
				// Any name that would resolve outside fileDir ends the parse with an exception.
				if(!isInsideFileDir(fileList[i].name))
				{
					throw new IOException("invalid file name: " + fileList[i].name);
				}
				fileList[i].md5 = fileListVector.elementAt(index + 1);
				fileList[i].size = fileListVector.elementAt(index + 2);
				index += 3;
			}
			conn.disconnect();
			is.close();
			br.close();
			
			// These are reset before readBreakPoint, so with no bp.dat, or an unreadable one, the
			// download starts at the first file.
			currentSendSize = 0;
			currentFileIndex = 0;
			currentFileSize = 0;
			
			// read break point
			readBreakPoint();
			// Set last, so the poller starts only after fileList and the counters are ready.
			status = STATUS_REQ_FILE;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handlerError(false);
		}
	}
	
	private boolean isInsideFileDir(String name) throws IOException
	{
		// Compares canonical paths, which resolve ".." segments. The added trailing separator
		// stops a sibling such as "dl2" from matching the base "dl". For example, fileDir
		// "/sdcard/dl/" with the name "../x" resolves to "/sdcard/x" and returns false.
		String basePath = new File(fileDir).getCanonicalPath();
		if(!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		// Here and elsewhere, fileDir is joined to names with no separator added, so fileDir must
		// end with one.
		String targetPath = new File(fileDir + name).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}
	
	private void handlerReqSendFile()
	{
		currentSendFileName = fileList[currentFileIndex].name;
		String path = fileDir + currentSendFileName;
		// The local file is deleted and reopened on every request. A resumed or retried file
		// therefore restarts at byte 0, and only the file index carries over from a break point.
		newFile(path);
		
		String Url = fileUrl + serverFileDir + currentSendFileName;
		httpInputStream = requestFile(Url);
		
		// newFile and requestFile call handlerError on failure, which sets STATUS_NULL. This check
		// keeps that state from being overwritten.
		if(status != STATUS_NULL)
		{
			status = STATUS_SEND_FILE;
		}
	}
	
	private void handlerSendFileData()
	{
		int count;
		boolean isend = true;
		try
		{
			// read returns -1 at end of stream, so a count of 0 or less marks the file finished.
			count = httpInputStream.read(fileDataBuffer);
			if(count > 0)
			{
				isend = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handlerError(true);
			return;
		}
		// Called even when count is -1. updateFile skips the write for lengths that are not
		// positive, but still handles the end of the file.
		updateFile(fileDataBuffer, count, isend);
		if(!isend)
		{
			status = STATUS_SEND_FILE;
		}
		else
		{
			status = STATUS_SEND_FINISH;
		}
	}
	
	private void handlerEndSendFile()
	{
		// After a length mismatch, the same index is requested again and the file is downloaded
		// from the start.
		if(isDownloadAgain)
		{
			isDownloadAgain = false;
			status = STATUS_REQ_FILE;
		}
		else
		{
			currentFileIndex++;
			status = STATUS_REQ_FILE;
			// Once the index passes the last entry, success is posted, and handlerFinish runs
			// later on the Handler's thread.
			if(currentFileIndex >= fileList.length)
			{
				status = STATUS_COMPLETE;
				isRunning = false;
				sendMessage(DOWNLOAD_SUCCESS, 0);
			}
		}
	}
	
	/**
	 * Writes buildTime to build.dat, writes the manifest as received to fl.dat, and deletes
	 * bp.dat. Any exception is swallowed, so the success notification is still shown.
	 */
	private void handlerFinish()
	{
		try
		{
			String fileName = fileDir + "client/build.dat";
			File file = new File(fileName);
			if(file.exists())
			{
				file.delete();
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(fileName);
			fw.write(buildTime);
			fw.flush();
			fw.close();
			
			Vector<String> fileListVector = new Vector<String>();
			fileListVector.add(fileNumber);
			fileListVector.add(String.valueOf(totalSendSize));
			// Rebuilds the same line layout that reqFileList parsed.
			for(int i = 0; i < fileList.length; i++)
			{
				fileListVector.add(fileList[i].name);
				fileListVector.add(fileList[i].md5);
				fileListVector.add(fileList[i].size);
			}
			fileName = fileDir + "client/fl.dat";
			file = new File(fileName);
			if(file.exists())
			{
				file.delete();
				file.createNewFile();
			}
			fw = new FileWriter(fileName);
			int len = fileListVector.size();
			for(int i = 0; i < len; i++)
			{
				fw.write(fileListVector.elementAt(i));
				fw.write("\n");
			}
			fw.flush();
			fw.close();
			
			// delete break point file
			fileName = fileDir + "client/bp.dat";
			file = new File(fileName);
			if(file.exists())
			{
				file.delete();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	// saves the break point only if isbreak
	private void handlerError(boolean isbreak)
	{
		status = STATUS_NULL;
		if(isbreak)
		{
			saveBreakPoint();
		}
		sendMessage(DOWNLOAD_FAIL, 0);
	}
	
	/**
	 * bp.dat holds three lines: the current file name, its index, and the cumulative byte count.
	 */
	private void saveBreakPoint()
	{
		try
		{
			String fileName = fileDir + "client/bp.dat";
			File file = new File(fileName);
			if(file.exists())
			{
				file.delete();
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(fileName);
			fw.write(currentSendFileName);
			fw.write("\n");
			fw.write(String.valueOf(currentFileIndex));
			fw.write("\n");
			fw.write(String.valueOf(currentSendSize));
			fw.flush();
			fw.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Restores the saved position. If the saved name is in the new fileList, its position there
	 * becomes the index, so a reordered manifest still resumes at the right file. If the name is
	 * absent, the stored index is kept. Any read or parse error resets both the index and the byte
	 * count to 0.
	 */
	private void readBreakPoint()
	{
		try
		{
			String fileName = fileDir + "client/bp.dat";
			File file = new File(fileName);
			if(file.exists())
			{
				FileReader fr = new FileReader(fileName);
				BufferedReader br = new BufferedReader(fr);
				
				currentSendFileName = br.readLine();
				currentFileIndex = Integer.parseInt(br.readLine());
				currentSendSize = Integer.parseInt(br.readLine());
				// checkout fileList
				for(int i = 0; i < fileList.length; i++)
				{
					if(fileList[i].name.equals(currentSendFileName))
					{
						if(currentFileIndex != i)
						{
							currentFileIndex = i;
						}
						break;
					}
				}
				
				br.close();
				fr.close();
			}
		}
		catch(Exception e)
		{
			currentFileIndex = 0;
			currentSendSize = 0;
		}
	}

	/**
	 * Returns null after reporting the failure if the connection cannot be opened. The connection
	 * object is not kept.
	 */
	private InputStream requestFile(String filename)
	{
		InputStream is = null;
		try
		{
			URL url=new URL(filename);
			HttpURLConnection conn =(HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			is=conn.getInputStream();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			handlerError(true);
		}
		
		return is;
	}
	
	private void newFile(String filename)
	{
		try
		{
			File file = new File(filename);
			if(file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			currentFileStream = new FileOutputStream(filename);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handlerError(true);
		}
	}
	
	private void updateFile(byte[] buffer, int len, boolean isend)
	{
		if(len > 0)
		{
			try
			{
				currentFileStream.write(buffer, 0, len);
				currentSendSize = currentSendSize + len;
				currentFileSize = currentFileSize + len;
				
				// 通知栏
				int percent = (int)(((float)currentSendSize / totalSendSize) * 100);
				if(percent > 100)
				{
					percent = 100;
				}
				if(System.currentTimeMillis() - startTime > 1000)
				{
					startTime = System.currentTimeMillis();
					sendMessage(DOWNLOAD_RUNNING, percent);
				}
				if(System.currentTimeMillis() - saveTime > 10000)
				{
					saveTime = System.currentTimeMillis();
					saveBreakPoint();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				closeFile(true);
			}
		}
		
		if(isend)
		{
			// Compares the bytes written with the manifest size. For example, if the manifest says
			// 1000 and 900 arrived, the 900 bytes are taken back off the cumulative count and the
			// file is flagged for another download.
			if(currentFileSize != Integer.parseInt(fileList[currentFileIndex].size))
			{
				currentSendSize = currentSendSize - currentFileSize;
				isDownloadAgain = true;
			}
			currentFileSize = 0;
			
			closeFile(false);
		}
	}
	
	// reports an error after closing if iserror
	private void closeFile(boolean iserror)
	{
		try
		{
			currentFileStream.flush();
			currentFileStream.close();
			currentFileStream = null;
			if(iserror)
			{
				handlerError(true);
			}
		}
		catch (Exception e)
		{
			handlerError(true);
		}
	}
	
	/**
	 * arg1 carries a percentage only for DOWNLOAD_RUNNING messages.
	 */
	private void sendMessage(int messageType, int percent)
	{
		Message msg = handler.obtainMessage();
		msg.what = messageType;
		msg.arg1 = percent;
		handler.sendMessage(msg);
	}
	
	/**
	 * Called from onCreate while isRunning is still false, so the initial 0% notification is
	 * always posted. Every later update reuses notification id 1 and replaces it.
	 */
	private void createNotification()
	{
		// 创建通知
		updateNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);    
		updateNotification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
		updateIntent = new Intent(this, SanGuoActivity.class);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		updateNotification.setLatestEventInfo(this, downloadTitle, "正在下载: 0%", updatePendingIntent);
		// 发出通知
		if(!isRunning)
			updateNotificationMgr.notify(1, updateNotification); 
	}
	
	/**
	 * size stays a string and is parsed only when compared in updateFile.
	 */
	public class FileListInfo
	{
		public String name;
		public String md5;
		public String size;
	}
}
