/*
 * Application subclass that keeps in-memory class, student and open-activity lists and turns the
 * reader library's local broadcasts into stored reading records. onCreate starts one worker
 * HandlerThread and registers mReadReceiver. The receiver runs on the main thread, skips directors
 * and teachers, and passes open, close and progress events to private methods that post their
 * database and network work to that worker, so record updates run one at a time in the order they
 * were posted. Closing a book uploads its progress, reports read status and then broadcasts
 * ACTION_BOOK_READ_UPDATE. Reading to the last page marks the book finished and, if no exam is
 * stored, fetches and unpacks one. restartApp finishes the tracked activities and relaunches the
 * process through an alarm.
 */
package com.mivetor.kwb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.auth.Student;
import com.mivetor.kwb.auth.User;
import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.BookReadDbAdapter;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.exam.model.Examination;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.service.UpgradeService;
import com.mivetor.kwb.util.KLog;
import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XWBApplication extends Application {
    private static final String TAG =   XWBApplication.class.getSimpleName();
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static XWBApplication sInstance;

    /**
     * Local broadcast sent after a closed book's progress upload succeeds, whether the status
     * report that follows succeeds or fails.
     */
    public static final String ACTION_BOOK_READ_UPDATE = "com.mivetor.kwb.ACTION_BOOK_READ_UPDATE";

    /**
     * Message code that makes the worker handler show the open-book error toast.
     */
    private static final int MSG_SHOW_ERROR_OPENBOOK = 1;

    /**
     * Single background thread whose looper runs every posted database, download-start and restart
     * task, so those tasks never overlap.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private List<Student> mStudents = new ArrayList<Student>();
    private List<ClassInfo> mClasses = new ArrayList<ClassInfo>();
    /**
     * Activities registered through addActivities; restartApp finishes each one still in the list.
     */
    private List<Activity> mActivities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        Lead21.init(this);
        // The server address comes from the lead21.server system property, so it is null when that
        // property is not set.
        Lead21.setServerUrl(System.getProperty("lead21.server"));
        sInstance = this;

        // The thread must be started before its looper is handed to mHandler; getLooper waits
        // until the thread's looper exists.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_SHOW_ERROR_OPENBOOK:

                        // Runs on the worker thread, which has its own looper, so the toast can be
                        // created there rather than on the main thread.
                        Toast.makeText(XWBApplication.this.getApplicationContext(), R.string.open_book_error, Toast.LENGTH_SHORT).show();

                        break;
                }
            };
        };

        // The receiver is registered last, after mHandler exists, because every branch of it posts
        // to that handler.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivetor.lead21.ACTION_OPEN_BOOK");
        intentFilter.addAction("com.mivetor.lead21.ACTION_CLOSE_BOOK");
        intentFilter.addAction("com.mivetor.lead21.ACTION_READ_PROGRESS");

        LocalBroadcastManager.getInstance(this).registerReceiver(mReadReceiver,
                intentFilter);
    }

    public static XWBApplication getInstance() {
        return sInstance;
    }

    public void addActivities(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivities(Activity activity) {
        mActivities.remove(activity);
    }

    public List<ClassInfo> getClasses() {
        return mClasses;
    }

    /**
     * Copies into the existing list instead of replacing it, so a list already returned by
     * getClasses sees the new contents.
     */
    public void setClasses(List<ClassInfo> classes) {
        mClasses.clear();
        mClasses.addAll(classes);
    }

    /**
     * Linear scan that returns the first class with a matching id, or null when none matches or
     * the list is empty.
     */
    public ClassInfo findClassById(long classId) {
        for (ClassInfo classInfo : mClasses) {
            if (classInfo.classId == classId) {
                return classInfo;
            }
        }
        return null;
    }

    public List<Student> getStudents() {
        return mStudents;
    }

    /**
     * Finishes the tracked activities right away, then waits one second before scheduling the
     * relaunch and exiting, so the exit tip toast has time to appear.
     */
    public void restartApp(boolean isExitTips) {
        for (int i = 0; i < mActivities.size(); i++) {
            Activity activity = mActivities.get(i);
            activity.finish();
        }
        if ( isExitTips )
        Toast.makeText(getInstance().getApplicationContext(), R.string.accout_exit, Toast.LENGTH_SHORT).show();

        Intent startIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                getBaseContext().getPackageName());
        // Request code 0 identifies this launch PendingIntent.
        final int pendingIntentId = 0;
        final PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), pendingIntentId, startIntent,
                startIntent.getFlags());
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // On the worker thread after one second: an RTC alarm is set to fire the launch intent 500
        // ms later, the upgrade service is stopped, analytics is told the process is ending, and
        // the process exits. The alarm then starts the app in a new process.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);

                stopService(new Intent(XWBApplication.this,UpgradeService.class));

                MobclickAgent.onKillProcess(XWBApplication.this);

                System.exit(0);
            }
        }, 1000);

    }

    /**
     * Same copy-into semantics as setClasses: callers holding the list from getStudents see the
     * replacement.
     */
    public void setStudents(List<Student> students) {
        mStudents.clear();
        mStudents.addAll(students);
    }

    /**
     * Looks the record up by file id and writes nothing if no record exists. Progress and end page
     * are only ever raised, so moving back through the book never lowers them. For example, stored
     * 40% and page 20 with an event of 30% and page 25 keeps 40% and stores page 25. synchronized
     * only covers the post; the worker queue orders the actual updates.
     */
    private synchronized void updateProgress(ProfileModel user, final String fileId, final int progress, final int page) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BookReadModel book = BookReadDbAdapter.getInstance(getApplicationContext()).getBookReadByFileId(fileId);
                if ( book == null ) {
                   return;
                }

                if ( progress > book.mProgress ) {
                    book.mProgress = progress;
                }

                if ( page > book.mEndPage ) {
                    book.mEndPage = page;
                }

                BookReadDbAdapter.getInstance(getApplicationContext()).insertOrUpdateBook(book);
            }
        });
    }

    /**
     * Creates or refreshes the record keyed by book id. Start and end page both become the
     * reported page plus one, so a reported 4 stores 5 for both and restarts the session range.
     * Stored progress and an existing end time are kept, while a new record starts with an empty
     * end time.
     */
    private synchronized void onOpenBook(final String user, final long bookId, final String fileId, final String bookName, final long openTime, final int currentPage, final int totalPage) {
        KLog.d(TAG, "Open: " + bookId + " at " + openTime + "  currentPage " + currentPage);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BookReadModel book = BookReadDbAdapter.getInstance(getApplicationContext()).getBookReadByBookId(bookId);
                if ( book == null ) {
                    book = new BookReadModel();
                    book.mEndTime = "";
                }
                book.mBookId = bookId;
                book.mFileId = fileId;
                book.mBookTitle = bookName;
                book.mFromTime = String.valueOf(openTime);
                book.mStartPage = currentPage+1;
                book.mEndPage = currentPage +1;
                book.mTotalPage = totalPage;
                BookReadDbAdapter.getInstance(getApplicationContext()).insertOrUpdateBook(book);
                KLog.d(TAG, "update read " + bookId);
            }
        });
    }

    private synchronized void onCloseBook(String user, final long bookId, final long closeTime) {
        KLog.d(TAG, "Close: " + bookId + " at " + closeTime);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Close events without a positive book id and timestamp are ignored entirely, and
                // so are those of a book with no read record (its open reported an error).
                if ( bookId > 0 && closeTime > 0 ) {
                    final BookReadDbAdapter dbAdapter = BookReadDbAdapter.getInstance(getApplicationContext());
                    final BookReadModel book = dbAdapter.getBookReadByBookId(bookId);
                    if ( book == null ) {
                        return;
                    }
                    // Uploads the progress collected by earlier progress events. Only a successful
                    // upload stores the close time as the end time.
                    HttpHelper.uploadReadProgress(getApplicationContext(), bookId, book.mProgress, new HttpHelper.UploadReadProgressCallBack() {
                        @Override
                        public void onSuccess(long bookid, int progress, boolean exam_assigned) {
                            book.mEndTime = String.valueOf(closeTime);
                            dbAdapter.insertOrUpdateBook(book);
                            // The status report runs only after a successful upload, and both of
                            // its outcomes broadcast ACTION_BOOK_READ_UPDATE so listeners refresh
                            // either way.
                            HttpHelper.reportReadStatus(getApplicationContext(), book, new HttpHelper.CreateClassCallback() {
                                @Override
                                public void onSuccess() {
                                    Intent sendStatus = new Intent(ACTION_BOOK_READ_UPDATE);
                                    KLog.d(TAG, sendStatus.getAction());
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sendStatus);
                                    KLog.d(TAG, "reportReadStatus success ");
                                }

                                @Override
                                public void onFailed() {
                                    Intent sendStatus = new Intent(ACTION_BOOK_READ_UPDATE);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sendStatus);
                                    KLog.d(TAG, "reportReadStatus failed ");
                                }
                            });
                        }

                        @Override
                        public void onFailed(String msg) {
                            // On upload failure the session range collapses to its start page and
                            // progress is recomputed from it. For example, start page 5 of 40
                            // gives 5*100/40 = 12, and a zero total gives 0 instead of dividing by
                            // zero. The end time is not updated.
                            book.mEndPage = book.mStartPage;
                            book.mProgress = book.mTotalPage > 0 ? book.mEndPage * 100 / book.mTotalPage : 0;
                            dbAdapter.insertOrUpdateBook(book);
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks the book as read through and makes sure its exam is stored locally, downloading and
     * unpacking it when missing.
     */
    private void onReadToEnd(String user, final long bookId, final String bookName, final String fileId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ( bookId > 0 ) {
                    BookReadDbAdapter dbAdapter = BookReadDbAdapter.getInstance(getApplicationContext());
                    BookReadModel book = dbAdapter.getBookReadByBookId(bookId);
                    // Reaching the end marks the whole book as read by setting the end page to the
                    // total. A book with no read record has nothing to mark.
                    if ( book != null ) {
                        book.mEndPage = book.mTotalPage;

                        dbAdapter.insertOrUpdateBook(book);
                    }
                }

                // The exam lookup casts the book id to int and runs even when bookId is not
                // positive. An exam is requested only when none is stored for that id.
                ExamModel exam = ExamDbAdapter.getInstance(XWBApplication.this.getApplicationContext()).getExamByBookId((int)bookId);
                if ( null == exam ) {
                    HttpHelper.requestExamUrl(XWBApplication.this, bookId, new HttpHelper.RequstCallback<Examination>() {
                        @Override
                        public void onCompleted(Examination item) {
                            String url = item.getUrl();
                            KLog.d("Exam", "Url: " + url);

                            // The exam row, with score "0", is saved before the download starts.
                            // Later read-to-end events therefore find it and do not request the
                            // exam again, whatever the download's outcome.
                            final ExamModel exam = new ExamModel();
                            exam.mExamId = (int)item.getExamId();
                            exam.mBookId = bookId;
                            exam.mBookTitle = bookName;
                            exam.mFileId = fileId;
                            exam.mScore = "0";
                            ExamDbAdapter.getInstance(XWBApplication.this.getApplicationContext()).insertOrUpdateExam(exam);

                            // The archive is named after the lowercased file id in the question
                            // home directory, and it is unpacked into a folder with the same name.
                            final File dest = new File(Question.getQuestionHome(XWBApplication.this), fileId.toLowerCase() + ".zip");

                            HttpUtils http = new HttpUtils();

                            http.download(url, dest.getAbsolutePath(), true, true, new RequestCallBack<File>() {

                                @Override
                                public void onStart() {
                                    KLog.d("Exam", "onStart");
                                }

                                @Override
                                public void onLoading(long total, long current, boolean isUploading) {
                                    KLog.d("Exam", "onLoading: " + total + " .. " + current);
                                }

                                @Override
                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                    KLog.d("Exam", "onSuccess");
                                    try {
                                        File examFolder = new File(Question.getQuestionHome(XWBApplication.this), fileId.toLowerCase());
                                        if ( !examFolder.exists() ) {
                                            examFolder.mkdirs();
                                        }

                                        String examFolderPath = examFolder.getAbsolutePath();
                                        // The .nomedia marker keeps Android's media scanner from
                                        // indexing the extracted exam files.
                                        File noMedia = new File(examFolderPath, ".nomedia");
                                        if ( !noMedia.exists() ) {
                                            noMedia.createNewFile();
                                        }

                                        LeadUtils.unZipToFolder(dest.getAbsolutePath(), examFolderPath);

                                        // The zip is deleted only after unpacking finishes; an
                                        // IOException thrown before this line skips the delete and
                                        // leaves the zip in place.
                                        dest.delete();

                                    } catch ( IOException ioe ) {
                                        ioe.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(HttpException error, String msg) {
                                    KLog.d("Exam", "onFailure: " + msg);
                                }
                            });
                        }

                        @Override
                        public void onError(String errorMessage) {
                            KLog.d("Exam", "error: " + errorMessage);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the main thread for each reader broadcast. It reads the active profile, then routes
     * the event to the handler methods, which do their storage and network work on the worker
     * thread.
     */
    private BroadcastReceiver mReadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //用户类型为 10 或 20 时不记录阅读数据
            ProfileModel user = ProfileDbAdapter.getInstance( getApplicationContext() ).getActiveProfile();
            // With no active profile, no event of any kind is recorded.
            if ( null == user ){
                return;
            }
            if ("com.mivetor.lead21.ACTION_OPEN_BOOK".equals(action)) {
                // Director and teacher accounts are skipped here and in the two branches below, so
                // only other user types produce reading records.
                if(user == null || user.mUserType == User.DIRECTOR
                        || user.mUserType == User.TEACHER)
                    return;
                long bookId = intent.getLongExtra("extra_book_id", 0);
                String fileId = intent.getStringExtra("extra_file_id");
                String bookName = intent.getStringExtra("extra_book_name");
                long timestamp = intent.getLongExtra("extra_timestamp", 0);
                int readPages = intent.getIntExtra("extra_read_pages", 0);
                int totalPages = intent.getIntExtra("extra_total_pages", 0);
                int errorStatus = intent.getIntExtra("extra_error_status", 0);

                //如果添加书籍不为错误书籍则执行添加，否则弹出错误信息
                if ( errorStatus == 0 ) {
                    onOpenBook(user.mLoginName, bookId, fileId, bookName, timestamp, readPages, totalPages);
                } else {
                    // A non-zero error status writes no record and only shows the error toast
                    // through the worker handler, so a later close for that book finds no record.
                    mHandler.sendEmptyMessage(MSG_SHOW_ERROR_OPENBOOK);
                }
            } else if ("com.mivetor.lead21.ACTION_CLOSE_BOOK".equals(action)) {
                if(user != null && (user.mUserType == User.DIRECTOR
                        ||user.mUserType == User.TEACHER))
                    return;
                // Missing extras default to 0, and onCloseBook then ignores the event.
                long bookId = intent.getLongExtra("extra_book_id", 0);
                long timestamp = intent.getLongExtra("extra_timestamp", 0);
                onCloseBook(user.mLoginName, bookId, timestamp);
            } else if ("com.mivetor.lead21.ACTION_READ_PROGRESS".equals(action)) {
                if(user != null && (user.mUserType == User.DIRECTOR
                        || user.mUserType == User.TEACHER))
                
                    return;
                long bookId = intent.getLongExtra("extra_book_id", 0);
                String fileId = intent.getStringExtra("extra_file_id");
                int readPages = intent.getIntExtra("extra_read_pages", 0);
                int totalPages = intent.getIntExtra("extra_total_pages", 0);
                // Percent uses integer division, so 30 of 120 pages gives 25. A zero total skips
                // the update.
                if ( totalPages > 0 ) {
                    updateProgress(user, fileId, readPages * 100 / totalPages, readPages);
                }

                String bookName = intent.getStringExtra("extra_book_name");
                // When both page extras are missing they default to 0 and compare equal, so
                // onReadToEnd still runs for that book id.
                if ( readPages == totalPages ) {
                    onReadToEnd(user.mLoginName, bookId, bookName, fileId);
                }

                KLog.d(TAG, "Reading: " + bookId + ", " + readPages + ", " + totalPages);
            }
        }
    };
}
