/*
 * Records the live publisher's output to files under the app's records directory, keeps one
 * database row per recording, and uploads finished recordings in the background. startSaveToFile
 * and stopSaveToFile bracket one recording and share the static isSavingToFile flag and
 * currentRecord. stopSaveToFile may start a background-music mix, and it then always runs
 * checkRecords. checkRecords, the static initializer and the row insert in startSaveToFile all
 * lock on the DIR string, so an upload pass, the start-up reset and a new row never interleave.
 * Each row's isSending and isMixing flags keep checkRecords from sending a file twice or sending
 * it during a mix.
 */
package com.calsavex.mystyle.controller;

import android.text.format.Formatter;
import android.util.Log;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.dbhelper.RecordDbHelper;
import com.calsavex.mystyle.family.task.ReceiveBoxVideoTask;
import com.calsavex.mystyle.utils.FileUtils;
import com.calsavex.mystyle.utils.Utils;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.DateUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.StringUtil;
import com.lorvalio.ysmplayer.IFlyMediaCallback;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class RecordController {
    public static final String TAG = "RecordController";

    /**
     * Free-space threshold in bytes (500 MiB). Below it, startSaveToFile begins deleting old
     * recordings.
     */
    private static final int minSize = 500 * 1024 * 1024;
    /**
     * checkFreeSpace stops deleting once the sizes of the files it has deleted add up past this
     * many bytes (800 MiB).
     */
    private static final int spaceSize = 800 * 1024 * 1024;

    /**
     * Name of the records subdirectory. The same string constant is also the lock shared by
     * checkRecords, startSaveToFile and the static initializer.
     */
    private static final String DIR = "records";
    private static final String AUDIO_FILE_SUFFIXES = ".m4a";
    private static final String VIDEO_FILE_SUFFIXES = ".mp4";

    /**
     * Read and written inside the two synchronized methods, so a second start during a recording,
     * or a stop with none running, is ignored.
     */
    private static boolean isSavingToFile;
    /**
     * The recording in progress, or null when none is running; checkRecords reads it so it leaves
     * that row alone.
     */
    private static Record currentRecord;
    private List<Record> needMixList;

    static {
        // Runs once when the class loads and passes isSending=false to the helper's update, so
        // rows left flagged from an earlier run become eligible for checkRecords again.
        synchronized (DIR) {
            RecordDbHelper dbHelper = new RecordDbHelper();
            dbHelper.update("isSending", false);
            dbHelper.close();
        }
    }

    /**
     * Only the first call of a start/stop pair has effect, since later calls return while
     * isSavingToFile is set. The file on disk is named by the current time in milliseconds plus
     * .m4a in audio-only mode or .mp4 otherwise, e.g. <millis>.mp4. record.name is the display
     * name sent with the upload.
     */
    public static synchronized void startSaveToFile(SongsEntity songsEntity) {
        if (isSavingToFile) {
            return;
        }

        isSavingToFile = true;
        Record record = new Record();

        File dir = getRecordsDir();
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        //判断当前存储空间是否已满
        checkFreeSpace(dir);

        // Without a song, the recording is a plain one with an empty author and the name 录像. The
        // block below extends that name to 录像-<formatted date>-<suffix>, and checkRecords relies
        // on the empty author and the 录像- prefix to number it.
        if (songsEntity == null) {
            record.author = "";
            record.name = "录像";
        } else {
            record.author = songsEntity.getNickName();
            record.name = songsEntity.getSongName();
        }

        Date date = new Date();

        if (songsEntity == null) {
            StringBuilder buf = new StringBuilder(128);
            buf.append(record.name).append("-")
                    .append(DateUtil.sdf5.format(date))
                    .append("-")
                    .append(LivePublisherViewController.isAudioOnlyMode() ? AUDIO_FILE_SUFFIXES : VIDEO_FILE_SUFFIXES);
            record.name = buf.toString();
        }

        // The file name uses getTime of the same Date as the display name, so both carry one
        // instant.
        File toFile = new File(dir, date.getTime() + (LivePublisherViewController.isAudioOnlyMode() ? AUDIO_FILE_SUFFIXES : VIDEO_FILE_SUFFIXES));
        Log.e("devlog", "startSaveToFile:" + record.name);
        // The assignment stores the path in the record and passes it to the publisher in one step.
        LivePublisherViewController.startSaveToFile(record.path = toFile.getPath());//保存到本地文件

        // Only song recordings can be mixed. needMix comes from the publisher, and bgMusicFile is
        // the local file name derived from the song's URL, which songMix later passes to the
        // mixer.
        if (songsEntity != null) {
            record.needMix = LivePublisherViewController.isNeedMix();
            record.bgMusicFile = FileUtils.urlToFilename(songsEntity.getFilePath());
        }

        // The id returned by saveDBModel becomes uid, which checkRecords compares against to skip
        // the recording still being written. Both happen under the lock of checkRecords, so a pass
        // never sees the new row without currentRecord.
        synchronized (DIR) {
            record.uid = String.valueOf(AbsDbHelper.saveDBModel(record, true));
            currentRecord = record;
        }
    }

    /**
     * Stops the publisher's file output first, so the file is complete before a mix reads it. The
     * mix only starts here, and its result lands later in the callbacks. currentRecord is cleared
     * before checkRecords, so the pass no longer skips this row by uid. A row that is being mixed
     * is still skipped through its isMixing flag.
     */
    public static synchronized void stopSaveToFile() {
        if (!isSavingToFile) {
            return;
        }

        Log.e("devlog", "stopSaveToFile");
        LivePublisherViewController.stopSaveToFile();

        // currentRecord is non-null here because startSaveToFile sets it before returning, and
        // both methods hold the class lock.
        if (currentRecord.needMix) {
            try {
                songMix(currentRecord);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        currentRecord = null;
        isSavingToFile = false;
        checkRecords();
    }

    /**
     * Works on a clone, so the callbacks keep their own copy after stopSaveToFile nulls
     * currentRecord. The mixed output goes beside the source with a mixed_ prefix, e.g.
     * .../records/123.mp4 gives .../records/mixed_123.mp4. isMixing is saved before the mixer
     * starts, so the checkRecords pass started right afterwards skips the row until engineStop or
     * engineError clears the flag.
     */
    private static void songMix(Record currentRecord) throws CloneNotSupportedException {
        final Record record = (Record) currentRecord.clone();

        if (record != null) {
            record.isMixing = true;
            String filename = FileUtil.getFilename(record.path);
            record.mixedFile = record.path.replace(filename, "") + "mixed_" + filename;
            AbsDbHelper.updateDBModel(record, true);
            LivePublisherViewController.setAudioMixerCallBack(new IFlyMediaCallback() {
                @Override
                public void engineStart() {
                    Log.i(TAG, "engineStart");
                }

                @Override
                public void engineStop() {
                    Log.i(TAG, "engineStop");
                    // On a separate thread, the source is deleted and the mixed file takes its
                    // path, so the row's path stays valid and now points to the mixed result. Only
                    // then is isMixing cleared and saved, which lets a later checkRecords pass
                    // upload the file.
                    new Thread() {
                        @Override
                        public void run() {
                            FileUtil.deleteFile(new File(record.path));
                            FileUtil.renameTo(new File(record.mixedFile), new File(record.path));
                            record.isMixing = false;
                            AbsDbHelper.updateDBModel(record, true);
                        }
                    }.start();
                }

                @Override
                public void enginePause() {
                    Log.i(TAG, "enginePause");
                }

                @Override
                public void engineResume() {
                    Log.i(TAG, "engineResume");
                }

                @Override
                public void engineFirstDataArrived() {
                    Log.i(TAG, "engineFirstDataArrived");
                }

                @Override
                public void engineError(int code, String message) {
                    Log.i(TAG, "engineError");
                    // The recording stays unmixed and is left to the next upload pass.
                    record.isMixing = false;
                    AbsDbHelper.updateDBModel(record, true);
                }
            });
            Log.i(TAG, "startAudioMix  ------" +
                    "\nrecord.path :" + record.path +
                    "\nrecord.bgMusicFile:" + record.bgMusicFile +
                    "\nrecord.mixedFile:" + record.mixedFile);
            LivePublisherViewController.startAudioMix(record.path, record.bgMusicFile, record.mixedFile);
        }
    }

    /**
     * Checks the free space of the file system that holds the records directory. Below minSize it
     * warns the user and frees space on a background thread, so the caller goes on to start
     * recording without waiting for that.
     */
    private static void checkFreeSpace(final File file) {
        long freeSpace = file.getFreeSpace();
        Log.i(TAG, "FreeSpace is " + freeSpace);

        //当当前存储空间小于minSize的时候开始删除部分文件
        if (freeSpace < minSize) {
            Utils.showBigToast(MApplication.getInstance(), "磁盘空间已满，录制作品将覆盖之前作品");
            new Thread() {
                @Override
                public void run() {
                    // The cache directory is emptied in full first, and its contents are not
                    // counted toward spaceSize.
                    FileUtil.cleanDirectory(MApplication.getInstance().getCacheDir());
                    File[] files = file.listFiles();
                    //文件按修改时间从旧到新排序
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return Long.compare(lhs.lastModified(), rhs.lastModified());
                        }
                    });
                    //从最旧的文件开始删除，直到已删除的总大小超过spaceSize为止
                    long totleSize = 0;
                    // Deletion stops only after the running total passes spaceSize, so the file
                    // that crosses the limit is also deleted. E.g. oldest first 300, 400, 200, 100
                    // MiB: the totals go 300, 700, 900, and then the 100 MiB file is kept.
                    for (File f : files) {
                        if (totleSize > spaceSize) {
                            break;
                        } else {
                            totleSize += f.length();
                            FileUtil.deleteFile(f);
                        }
                    }
                }
            }.start();
        }
    }

    //视频异步上传，成功后删除记录
    public static void checkRecords() {
        // Runs on its own thread and holds the DIR lock for the whole pass. A row is skipped if it
        // is uploading, being recorded or being mixed. A file of at least 30 seconds starts one
        // upload and ends the pass, so records go out one per pass. A missing file, or one shorter
        // than 30 seconds, has its file and row deleted.
        new Thread() {
            @Override
            public void run() {
                synchronized (DIR) {
                    RecordDbHelper dbHelper = new RecordDbHelper();
                    // The rows are read once and the helper is closed before the loop, so the loop
                    // works on this snapshot list.
                    List<Record> records = dbHelper.query();
                    dbHelper.close();
                    for (final Record record : records) {
                        if (record.isSending != null && record.isSending) {
                            continue;
                        }

                        if (currentRecord != null && currentRecord.uid.equals(record.uid)) {
                            continue;
                        }

                        if (record.isMixing) {
                            continue;
                        }

                        File file = new File(record.path);
                        if (file.exists()) {
                            // The duration is compared with 30 * 1000 below, so it is taken in
                            // milliseconds.
                            long time = FileUtils.getMediaDuration(file);
                            long size = file.length();
                            Log.i("devlog", record.path);
                            Log.i("devlog", "author:" + record.author);
                            Log.i("devlog", "duration:" + time);
                            Log.i("devlog", "size:" + Formatter.formatFileSize(MApplication.getInstance(), size));
                            if (time >= 30 * 1000) {
                                // An empty author marks a plain recording. Its name gets a running
                                // number kept in preferences, so the third one becomes "录像3-...".
                                // A retry after a failed upload keeps the number it has. clearDir
                                // resets this counter.
                                if (StringUtil.isEmpty(record.author) && record.name.startsWith("录像-")) {
                                    int vodCount = PreferencesUtil.readInt("vodCount", 0);
                                    vodCount++;
                                    PreferencesUtil.writeInt("vodCount", vodCount);
                                    record.name = record.name.replace("录像", "录像" + vodCount);
                                }

                                ReceiveBoxVideoTask.ReceiveBoxVideoRequest request = new ReceiveBoxVideoTask.ReceiveBoxVideoRequest();
                                request.deviceId = MApplication.getDeviceId_2();
                                request.name = record.name;
                                // The request carries only the file name with a leading slash,
                                // e.g. /123.mp4, not the full local path.
                                request.path = "/" + file.getName();
                                request.size = size;
                                request.time = time;
                                request.author = record.author;

                                if (request.author == null) {
                                    request.author = "";
                                }

                                // isSending is saved before the task starts, so a pass that runs
                                // while the upload is in flight skips this row.
                                record.isSending = true;
                                AbsDbHelper.updateDBModel(record, true);
                                // On success the row is deleted but the local file stays. On
                                // failure isSending is cleared, so a later pass retries with the
                                // same row and name. A cancel changes nothing, so the row stays
                                // flagged until the static initializer resets it.
                                ReceiveBoxVideoTask task = new ReceiveBoxVideoTask(MApplication.getInstance(), request, new OnTaskCompleteListener<Boolean>() {
                                    @Override
                                    public void onTaskComplete(Boolean result) {
                                        AbsDbHelper.deleteDBModel(record);
                                    }

                                    @Override
                                    public void onTaskLoadMoreComplete(Boolean result) {
                                    }

                                    @Override
                                    public void onTaskFailed(String errorMsg, int code) {
                                        record.isSending = false;
                                        AbsDbHelper.updateDBModel(record, true);
                                    }

                                    @Override
                                    public void onTaskCancel() {
                                    }
                                });
                                task.start();
                                // Returning here ends the whole pass, not just this row.
                                return;
                            }
                        }
                        // Reached when the file is missing or shorter than 30 seconds.
                        deleteRecord(record, file);
                    }
                }
            }
        }.start();
    }

    private static void deleteRecord(Record record, File file) {
        FileUtil.deleteFile(file);
        Log.i("devlog", "删除:" + record.name);
        AbsDbHelper.deleteDBModel(record);
    }

    /**
     * This and the four methods below pass straight through to LivePublisherViewController; only
     * isSavingToFile answers from this class's own flag.
     */
    public static boolean recorderIsRunning() {
        return LivePublisherViewController.isEngineRunning();
    }

    public static boolean isSavingToFile() {
        return isSavingToFile;
    }

    public static boolean isSaveToFilePaused() {
        return LivePublisherViewController.isSaveToFilePaused();
    }

    public static boolean pauseSaveToFile() {
        return LivePublisherViewController.pauseSaveToFile();
    }

    public static boolean resumeSaveToFile() {
        return LivePublisherViewController.resumeSaveToFile();
    }

    /**
     * The path is rebuilt on each call and not created here; startSaveToFile makes the directory
     * when it is absent.
     */
    public static File getRecordsDir() {
        return new File(MApplication.getInstance().getFileDirPath(), DIR);
    }

    /**
     * Removes vodCount, so the numbering of plain recordings restarts at 1. It deletes every row
     * and recording on the calling thread without taking the DIR lock, then empties the cache
     * directory in the background.
     */
    public static void clearDir() {
        PreferencesUtil.delete("vodCount");
        RecordDbHelper dbHelper = new RecordDbHelper();
        dbHelper.deleteAll();
        dbHelper.close();
        FileUtil.cleanDirectory(getRecordsDir());
        new Thread() {
            @Override
            public void run() {
                FileUtil.cleanDirectory(MApplication.getInstance().getCacheDir());
            }
        }.start();
    }
}
