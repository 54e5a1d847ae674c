/*
 * Runs in the background, gathers .TDF files and names containing .TDF.DUP into the _lvdiags
 * folder on external storage, loads them into DiagnosticsStore and posts a notification per
 * record. On API 23 and 24, onStartCommand registers a MediaStore observer and starts a 30-second
 * rescan poll. On other versions a RootObserver watches the base folder, and DirectoryObservers
 * watch the WATCH_PATHS folders and move new TDF files into it. Observer callbacks post tasks to a
 * handler with a 100 ms delay. There FileEventTask loads the file, notifies and vibrates, and for
 * MediaStore events it saves the modification time so later queries start after it. scanFiles
 * moves and loads files on an AsyncTask thread, which is why moveToDirectory is synchronized.
 */
package com.lenovo.diagnostics.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.lenovo.diagnostics.DiagnosticsDetailByDateActivity;
import com.lenovo.diagnostics.DiagnosticsDetailBySeverityActivity;
import com.lenovo.diagnostics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiagnosticsFileMonitorService extends Service {

  /**
   * Watches one WATCH_PATHS folder for created or moved-in files and hands each one to a
   * DirectoryEventTask. That task moves TDF files into destination, the base folder.
   */
  public class DirectoryObserver extends FileObserver {
    private Handler handler;
    private File directory;
    private File destination;


    /**
     * Runs on the main looper. For any CREATE or MOVED_TO, TDF or not, it calls watchDirectories
     * again, which resumes watching and adds observers for WATCH_PATHS folders that have appeared
     * since.
     */
    public class DirectoryEventTask implements Runnable {
      private File file;
      private int event;
      private File destination;

      public DirectoryEventTask(int event, File file, File destination) {
        this.file = file;
        this.destination = destination;
        this.event = event;
      }

      @Override
      public void run() {
        if (event == FileObserver.CREATE || event == FileObserver.MOVED_TO) {
          // Case-insensitive test: the name ends in .TDF, or contains .TDF.DUP after its first
          // character. For example "diag0001.tdf.dup2" qualifies.
          if (file.getName().toUpperCase().endsWith(".TDF") || file.getName().toUpperCase().indexOf(".TDF.DUP") > 0) {
            moveToDirectory(file, destination);
          }
          watchDirectories();
        }
      }
    }

    public DirectoryObserver(File directory, File destination, int flags) {
      super(directory.getAbsolutePath(), flags);
      this.directory = directory;
      this.destination = destination;
      // FileObserver calls onEvent on its own thread; this handler moves the work onto the main
      // looper.
      handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onEvent(int event, String item){
      try {
        // item is a name relative to the watched folder, so it is joined to directory before the
        // delayed post.
        handler.postDelayed(new DirectoryEventTask(event, new File(directory, item), destination), 100);
      } catch (Exception ex) {
        Log.e(getClass().getSimpleName(), ex.getMessage());
      }
    }
  }
  
  /**
   * Watches the base folder itself, deletions included. Its events reach FileEventTask with
   * timestamp -111, so they never change the saved last-update time.
   */
  public class RootObserver extends FileObserver {

    private Handler handler;

    private File directory;

    public RootObserver(File directory, int flags) {
      super(directory.getAbsolutePath(), flags);
      this.directory = directory;
      handler = new Handler(Looper.getMainLooper());
    }

    public File getDirectory() {
      return directory;
    }

    @Override
    public void onEvent(int event, String item) {
      try {
        handler.postDelayed(new FileEventTask(event, new File(directory, item), -111), 100);
      } catch (Exception ex) {
        Log.e(getClass().getSimpleName(), ex.getMessage());
      }
    }
  }

  /**
   * Used on API 23 and 24 in place of file observers. On any change under the external files URI,
   * it queries MediaStore for non-media files modified after the saved last-update time and queues
   * each TDF path as a CREATE event.
   */
  class MediaObserver extends ContentObserver {
    private final Handler handler;

    public MediaObserver(Handler handler) {
      super(handler);
      this.handler = handler;
    }

    private boolean isTdfFile(String path) {
      return path.toUpperCase().endsWith(".TDF") || path.toUpperCase().indexOf(".TDF.DUP") > 0;
    }

    @Override
    public void onChange(boolean selfChange) {
      // Forwards to the two-argument form, which ignores the uri.
      this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      ContentResolver resolver = getContentResolver();
      // MediaStore keeps DATE_MODIFIED in seconds, and the saved value comes from an earlier row,
      // so the comparison uses one unit.
      String[] args = new String[]{String.valueOf(getLastUpdate())};
      // Rows come oldest first and are posted in that order with the same delay, so each
      // successful load moves the saved time forward.
      Cursor cursor = resolver.query(MEDIA_FILES_URI, PROJECTION, MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE + " and " + MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?", args, MediaStore.Files.FileColumns.DATE_MODIFIED + " ASC");
      while(cursor.moveToNext()) {
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        long lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
        if (isTdfFile(path)) {
          try {
            // This handler is the one given to the constructor, created on the thread that ran
            // onStartCommand.
            handler.postDelayed(new FileEventTask(FileObserver.CREATE, new File(path), lastModified), 100);
          } catch (Exception ex) {
            Log.e("FileMonitorService", ex.getMessage());
          }
        }
      }
      cursor.close();
    }
  }

  /**
   * Handles one file event on the looper it was posted to. CREATE and MOVED_TO load the file
   * through DiagnosticsStore. The exception is names containing .TDF.DUP, which are moved within
   * their own folder and so renamed to a free DIAG name. DELETE removes the file's records from
   * the store.
   */
  public class FileEventTask implements Runnable {
    private File file;
    private int event;
    /**
     * Seconds-based DATE_MODIFIED from MediaStore, or -111 for RootObserver events, which are not
     * saved.
     */
    private long timestamp;

    public FileEventTask(int event, File file, long timestamp) {
      this.file = file;
      this.event = event;
      this.timestamp = timestamp;
    }

    @Override
    public void run() {
      if (event == FileObserver.CREATE || event == FileObserver.MOVED_TO) {
        if (file.getName().toUpperCase().indexOf(".TDF.DUP") > 0) {
          moveToDirectory(file, file.getParentFile());
        } else {

          // loadFile returns null for names it rejects or cannot parse, and then nothing is
          // notified, vibrated or saved.
          DiagnosticsFile diagnosticsFile = DiagnosticsStore.getInstance().loadFile(file);
          if (diagnosticsFile != null) {


            Resources resources = getResources();
            String title = resources.getString(R.string.diag_notification);
            for(DiagnosticRecord record : diagnosticsFile.getRecords())  {
              String content = String.format(resources.getString(record.getTitleResId(true)), record.getSerial());

              Intent intent;
              Notification.Builder builder = new Notification.Builder(DiagnosticsFileMonitorService.this).setSmallIcon(R.drawable.lmd).setAutoCancel(true).setContentTitle(title).setContentText(content);
              // The details_sort_order preference is stored as a string. Values below 2 open the
              // by-severity screen; anything else, including the default "3", opens the by-date
              // screen.
              int sort = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DiagnosticsFileMonitorService.this).getString("details_sort_order", "3"));
              boolean bySeverity = sort < 2;
              if (bySeverity) {
                intent = new Intent(DiagnosticsFileMonitorService.this, DiagnosticsDetailBySeverityActivity.class);
              } else {
                intent = new Intent(DiagnosticsFileMonitorService.this, DiagnosticsDetailByDateActivity.class);
              }
              // DiagnosticsStore.findRecordByHash looks records up by this same hashCode value.
              intent.putExtra("_id", record.hashCode());
              TaskStackBuilder stackBuilder = TaskStackBuilder.create(DiagnosticsFileMonitorService.this);
              stackBuilder.addParentStack(bySeverity ? DiagnosticsDetailBySeverityActivity.class : DiagnosticsDetailByDateActivity.class);
              stackBuilder.addNextIntent(intent);
              // Every record is posted with NOTIFICATION_ID and request code 0. Each notify
              // therefore replaces the previous notification, and FLAG_UPDATE_CURRENT rewrites the
              // one pending intent's extras, so only the last record posted stays shown.
              PendingIntent resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
              builder.setContentIntent(resultPending);

              NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
              notificationManager.notify(NOTIFICATION_ID, builder.build());
            }

            // vibrate the device
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates once per loaded file for 200 ms, after all of its notifications.
            v.vibrate(200L);

            if (timestamp != -111) {
              saveLastUpdate(timestamp);
            }
          }
        }
      } else if (event == FileObserver.DELETE) {
        DiagnosticsStore.getInstance().removeFile(file.getAbsolutePath());
      }
    }
  }

  /**
   * Zero-padded four-digit fallback name: attempt 0 gives DIAG0000.TDF, attempt 12 gives
   * DIAG0012.TDF.
   */
  private static String FILE_NAME_PATTERN = "DIAG%04d.TDF";

  private RootObserver rootObserver;
  /**
   * Indexed like WATCH_PATHS; an entry is null while its folder does not exist.
   */
  private DirectoryObserver directoryObservers[];
  /**
   * Folders under external storage that are scanned or watched for new TDF files. The base folder
   * _lvdiags is not among them.
   */
  public static final String WATCH_PATHS[] = {"/", "lenovo/"};
  private MediaObserver mediaObserver;
  public static int NOTIFICATION_ID = 51;
  private Handler handler;
  /**
   * Reposts itself every pollIntervalMs while handler is set; onDestroy removes it from that
   * handler.
   */
  private Runnable pollRunnable = new Runnable() {
    @Override
    public void run() {
      scanFiles();
      if (handler != null) {
        handler.postDelayed(pollRunnable, pollIntervalMs);
      }
    }
  };
  private int pollIntervalMs = 30000;
  private SharedPreferences preferences;

  /**
   * MediaObserver reads DATA for the path and DATE_MODIFIED for the time to save.
   */
  private static final String[] PROJECTION = new String[]{
    MediaStore.Files.FileColumns._ID,
    MediaStore.Files.FileColumns.DATA,
    MediaStore.Files.FileColumns.DATE_MODIFIED
  };
  public static final Uri MEDIA_FILES_URI = MediaStore.Files.getContentUri("external");


  /**
   * Writes into _lvdiags, made here when ensureBaseDirectory has not. A taken name falls back to the first
   * free DIAG%04d.TDF name. Returns null on any exception, and deletes the partial copy. The input
   * stream is left to the caller.
   */
  public static File saveStreamToFile(InputStream input, String name) {
    File file = null;
    try {
      int attempt = 0;
      File root = Environment.getExternalStorageDirectory();
      File directory = new File(root, "_lvdiags/");
      directory.mkdirs();
      file = new File(directory, name);
      while (file.exists()) {
        name = String.format(FILE_NAME_PATTERN, attempt);
        file = new File(directory, name);
        attempt++;
      }

      OutputStream output = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[1024]; // or other buffer size
        int read;
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
      } finally {
        output.close();
      }

    } catch (Exception ex) {
      Log.e("FileMonitorService", "InputStreamToFile exception: " + ex.getMessage());
      if (file != null) {
        // the name was free, so what stands there now is this call's partial copy
        file.delete();
      }
      file = null;
    }
    return file;
  }

  /**
   * Kept under a fixed key in the default shared preferences; apply writes asynchronously.
   */
  private void saveLastUpdate(long lastUpdate) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("com.lenovo.diagnostics.data.last_file_update_pref", lastUpdate);
    editor.apply();
  }

  private long getLastUpdate() {
    return preferences.getLong("com.lenovo.diagnostics.data.last_file_update_pref", 0L);
  }

  /**
   * Needs rootObserver, whose directory is the move destination. It is called only from
   * onStartCommand's branch for versions other than API 23 and 24, after rootObserver is set, and
   * from tasks of the observers it creates.
   */
  public void watchDirectories() {
    if (directoryObservers == null) {
      directoryObservers = new DirectoryObserver[WATCH_PATHS.length];
    }
    for (int i = 0; i < directoryObservers.length; i++) {
      File file = new File(Environment.getExternalStorageDirectory(), WATCH_PATHS[i]);
      if (file.exists()) {
        if (directoryObservers[i] == null) {
          directoryObservers[i] = new DirectoryObserver(file, rootObserver.getDirectory(), FileObserver.CREATE | FileObserver.MOVED_TO);
        }
        // Existing observers are started again too, so a repeated call resumes any that were
        // stopped.
        directoryObservers[i].startWatching();
      } else {
        if (directoryObservers[i] != null) {
          directoryObservers[i].stopWatching();
        }
        // A folder that has disappeared loses its observer and gets a new one once it exists
        // again.
        directoryObservers[i] = null;
      }
    }
  }

  /**
   * When the name is taken in the destination, tries DIAG0000.TDF upward. Moving a file within its
   * own directory therefore always renames it. The renameTo result is not checked. Synchronized,
   * so the scan's thread and the main thread never pick the same free name.
   */
  public synchronized void moveToDirectory(File file, File directory) {
    String name = file.getName();
    File target = new File(directory, name);
    int attempt = 0;
    while (target.exists()) {
      name = String.format(FILE_NAME_PATTERN, attempt);
      target = new File(directory, name);
      attempt++;
    }
    file.renameTo(target);
  }


  /**
   * Works on an AsyncTask worker. It first ensures the base folder, which is the only place it is
   * created on API 23 and 24. It then moves TDF files from each existing WATCH_PATHS folder into
   * the base folder and hands every file in the base folder to DiagnosticsStore, which ignores
   * other names and paths it already holds.
   */
  public void scanFiles() {
    new AsyncTask<String, String, Void>() {
      @Override
      protected Void doInBackground(String... params) {
        // check base directory
        File baseDirectory = ensureBaseDirectory();

        // check directories
        for (int i = 0; i < WATCH_PATHS.length; i++) {
          File watchedDirectory = new File(Environment.getExternalStorageDirectory(), WATCH_PATHS[i]);
          if (!watchedDirectory.exists()) {
            continue;
          }
          File children[] = watchedDirectory.listFiles();
          if (children == null) {
            // something is broken, ignore for now
            continue;
          }
          for (File child : children) {
            if (child.getName().toUpperCase().endsWith(".TDF") || child.getName().toUpperCase().indexOf(".TDF.DUP") > 0) {
              moveToDirectory(child, baseDirectory);
            }
          }
        }

        DiagnosticsStore store = DiagnosticsStore.getInstance();

        // load all files in base directory
        File files[] = baseDirectory.listFiles();
        if (files != null) {
          for (File file : files) {
            // Store changes made on this worker reach observers on the main thread through
            // notifyChanged.
            store.loadFile(file);
          }
        }
        return null;
      }
    }.execute();
  }

  /**
   * Creates _lvdiags when missing, then creates an empty marker file in it and sends a media scan
   * broadcast for that file. The folder is returned even when it could not be created.
   */
  public File ensureBaseDirectory() {
    File baseDirectory = new File(Environment.getExternalStorageDirectory(), "_lvdiags/");
    if (!baseDirectory.exists() && !baseDirectory.mkdir()) {
      Log.e(getClass().getSimpleName(), "Failed to create Base Directory: " + baseDirectory);
    } else {
      File temp = new File(baseDirectory, "/lenovo.txt");
      try {
        temp.createNewFile();
      } catch (IOException ex) {
        Log.e(getClass().getSimpleName(), "Failed to create temp file.");
      }
      // tell Android about the new folder
      Uri uri = Uri.withAppendedPath(Uri.fromFile(baseDirectory), "/lenovo.txt");
      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    return baseDirectory;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    // The first scan starts before onStartCommand sets up observers or preferences.
    scanFiles();
  }
  /**
   * Stops whichever observers and poll onStartCommand started; the null checks cover the branch
   * that did not run.
   */
  @Override
  public void onDestroy() {
    if (mediaObserver != null) {
      getContentResolver().unregisterContentObserver(mediaObserver);
    }
    if (rootObserver != null) {
      rootObserver.stopWatching();
    }
    if (directoryObservers != null) {
      for (int i = 0; i < directoryObservers.length; i++) {
        if (directoryObservers[i] != null) {
          directoryObservers[i].stopWatching();
        }
      }
    }
    if (handler != null) {
      handler.removeCallbacks(pollRunnable);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only API 23 and 24 use MediaStore and polling; every other version relies on FileObserver.
    boolean useMediaStore = Build.VERSION.SDK_INT == Build.VERSION_CODES.M || Build.VERSION.SDK_INT == Build.VERSION_CODES.N;
    if (useMediaStore) {
      // A repeated start keeps the observer and poll it already has, so onDestroy ends them all.
      if (mediaObserver == null) {
        mediaObserver = new MediaObserver(new Handler());
        getContentResolver().registerContentObserver(MEDIA_FILES_URI, true, mediaObserver);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(pollRunnable, pollIntervalMs);
      }
    } else {
      if (rootObserver == null) {
        rootObserver = new RootObserver(ensureBaseDirectory(), FileObserver.DELETE | FileObserver.CREATE | FileObserver.MOVED_TO);

      }
      // Runs on every start, so a repeated start resumes watching with the existing observer.
      rootObserver.startWatching();
      watchDirectories();
    }
    // The source that saveLastUpdate and getLastUpdate read and write.
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // START_STICKY asks the system to recreate the service after it is killed, and onStartCommand
    // then runs again with a null intent.
    return START_STICKY;
  }
}
