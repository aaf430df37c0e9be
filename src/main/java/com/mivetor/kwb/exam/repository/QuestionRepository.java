/*
 * Fetches a book's question archive and turns it into Question objects. getQuestionList starts an
 * asynchronous chain and returns an empty list at once, and the real list arrives through the
 * DownloadCallback. HttpHelper first resolves the exam URL, then an exam record is inserted or
 * updated. HttpUtils downloads a zip into the question home, which is unzipped into a folder named
 * after the lowercased fileId. The mapper then reads questions from that folder. A failure at any
 * step is reported to the callback as a message, if a callback was given.
 */
package com.mivetor.kwb.exam.repository;

import android.content.Context;

import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.dbadapter.ExamDbAdapter;
import com.mivetor.kwb.exam.model.Examination;
import com.mivetor.kwb.exam.model.QuesionDataMapper;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.KLog;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository for getting question related data.
 */
public class QuestionRepository implements IQuestionRepository {
    private QuesionDataMapper mapper;

    public QuestionRepository(QuesionDataMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public boolean isQuestionArchieveDownloaded(Context context, String fileId) {
        File questionFile = null;
        File folder = Question.getQuestionHome(context);
        // fileId is lowercased here and where the folder is created, so the names match: "ABC"
        // maps to folder "abc".
        questionFile = new File(folder, fileId.toLowerCase());

        // Only a directory counts; a plain file with the same name returns false.
        return questionFile.exists() && questionFile.isDirectory();
    }

    @Override
    public List<Question> getQuestionList(Context context, String fileId, long bookId, String bookName, DownloadCallback callback) {
        downloadQuestionArchieve(context, fileId, bookId, bookName, callback);
        // Callers get an empty list; the questions arrive only through the callback.
        return new ArrayList<>();
    }

    private List<Question> loadLocalQuestions(Context context, String fileId) {
        return mapper.transform(context, fileId);
    }

    private void downloadQuestionArchieve(final Context context, final String fileId, final long bookId, final String bookName, final DownloadCallback callback) {
        HttpHelper.requestExamUrl(context, bookId, new HttpHelper.RequstCallback<Examination>() {
            @Override
            public void onCompleted(Examination examination) {
                String url = examination.getUrl();
                KLog.d("Exam", "Url: " + url);

                ExamModel model = new ExamModel();
                // The cast narrows the exam id to int.
                model.mExamId = (int) examination.getExamId();
                model.mBookId = bookId;
                model.mBookTitle = bookName;
                model.mFileId = fileId;
                model.mScore = "0";

                // The record is written before the archive download, so it exists even when the
                // download later fails.
                ExamDbAdapter.getInstance(context).insertOrUpdateExam(model);

                // The archive is saved beside its target folder as the lowercased fileId plus
                // ".zip".
                final File destFile = new File(Question.getQuestionHome(context), fileId.toLowerCase() + ".zip");

                HttpUtils http = new HttpUtils();
                // The two true arguments are xUtils' autoResume and autoRename flags.
                http.download(url, destFile.getAbsolutePath(), true, true, new RequestCallBack<File>() {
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
                            File dataFolder = new File(Question.getQuestionHome(context), fileId.toLowerCase());
                            // The folder is created on first download and reused after that.
                            if (!dataFolder.exists()) {
                                dataFolder.delete();
                                dataFolder.mkdirs();
                            }

                            String questionPath = dataFolder.getAbsolutePath();
                            // An empty .nomedia file stops the Android media scanner from indexing
                            // files in this folder.
                            File nomediaFile = new File(questionPath, ".nomedia");
                            if (!nomediaFile.exists()) {
                                nomediaFile.createNewFile();
                            }

                            LeadUtils.unZipToFolder(destFile.getAbsolutePath(), questionPath);
                            // The zip is deleted only after extraction succeeds; if unZipToFolder
                            // throws, this line is skipped and the zip remains.
                            destFile.delete();

                            List<Question> questionList = new ArrayList<>();
                            // The folder is checked again after unzipping, and the list stays
                            // empty if it is not a directory.
                            if (isQuestionArchieveDownloaded(context, fileId)) {
                                questionList = loadLocalQuestions(context, fileId);
                            }

                            if (callback != null) {
                                callback.onComplete(questionList);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure reports the xUtils message string; nothing is
                        // unzipped.
                        KLog.d("Exam", "onFailure: " + msg);
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                // If the exam URL cannot be resolved, this runs before any database write or
                // download.
                KLog.d("Exam", "error: " + errorMessage);

                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }
}
