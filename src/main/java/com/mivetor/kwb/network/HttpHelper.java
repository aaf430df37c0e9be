/*
 * Exposes each server endpoint the app uses as one static method. Each method picks GET or POST
 * and a path, lists its key/value pairs, and passes a Reply adapter to send, which queues a Volley
 * StringRequest. A successful body is parsed into a JSONObject and handed to the adapter, which
 * reads fields with opt getters and calls the typed callback; missing fields become 0, false or an
 * empty string. Failures are reported through fail. Small shared adapters serve the calls whose
 * callbacks have the same shape, and no state is kept between calls.
 */
package com.mivetor.kwb.network;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.mivetor.kwb.HomeworkStatisticsActivity;
import com.mivetor.kwb.PayActivity;
import com.mivetor.kwb.RankingActivity;
import com.mivetor.kwb.WeekHomeworkActivity;
import com.mivetor.kwb.auth.BillHistoryList;
import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.auth.ExamStat;
import com.mivetor.kwb.auth.Order;
import com.mivetor.kwb.auth.Student;
import com.mivetor.kwb.auth.Teacher;
import com.mivetor.kwb.auth.TeacherExamList;
import com.mivetor.kwb.common.Constants;
import com.mivetor.kwb.datamodel.BookReadModel;
import com.mivetor.kwb.datamodel.BookShelfModel;
import com.mivetor.kwb.datamodel.ExamModel;
import com.mivetor.kwb.datamodel.NotificationModel;
import com.mivetor.kwb.datamodel.ProfileModel;
import com.mivetor.kwb.dbadapter.ProfileDbAdapter;
import com.mivetor.kwb.exam.model.Examination;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls to the app's server (Constants.getServerAddress()); the API is described in the stub
 * server. Every request carries the active profile's token in the "token" header. Replies and
 * errors come back through Volley, so every callback runs on the main thread.
 */
public class HttpHelper {

    /**
     * Receives the profile values that JsonParser.parseProfile builds from the reply; onFailed
     * gets the error text built by send or fail.
     */
    public interface LoginCallback {
        void onSuccess(ContentValues user);
        void onFailed(String msg);
    }

    /**
     * Unlike most callbacks, onFailed gets the numeric status as well as the text, or the
     * no-response code when no HTTP answer arrived.
     */
    public interface RequestUserInfoCallback {
        void onSuccess(ContentValues cv);
        void onFailed(String errorStr, int errorCode);
    }

    /**
     * Only the status reaches onFailed and the message is dropped; smsCode and codeId come from
     * the reply's code and code_id fields, the same kind of values that register and
     * forgetPassword take.
     */
    public interface RequestSmsCodeCallback {
        void onSuccess(String smsCode, int codeId);
        void onFailed(int statusCode);
    }

    public interface RegisterCallback {
        void onSucess();
        void onFailed(String error);
    }

    public interface changeCallback {
        void onSuccess();
        void onFailed(String msg);
    }

    /**
     * Shared by submitName and submitPhone: the first value is the reply's name, and the second is
     * its display_name or its phone.
     */
    public interface SubmitNameCallback {
        void onSuccess(String result, String name);
        void onFailed();
    }

    public interface UpdateImageCallback {
        void onSucess();
        void onFailed(String errMsg);
    }

    public interface GetImageCallback {
        void onSucess(Bitmap bitmap);
        void onFailed(String errMsg);
    }

    public interface LogoutCallback {
        void onSuccess();
        void onFailed(String msg);
    }

    public interface CheckUpdateCallback {
        void onSuccess(String latestVersion, String versionName, String url);
        void onFailed(String errorMessage);
    }

    /**
     * The three values are read back from the reply, not copied from the request; a missing
     * book_id gives 0 and a missing exam_assigned gives false.
     */
    public interface UploadReadProgressCallBack {
        void onSuccess(long bookid, int progress, boolean exam_assigned);
        void onFailed(String msg);
    }

    /**
     * Through done, this shape also serves deleteClass and reportReadStatus; onFailed carries no
     * detail about the error.
     */
    public interface CreateClassCallback {
        void onSuccess();
        void onFailed();
    }

    /**
     * requestExamUrl completes with an Examination, while reportScore uses Void and always
     * completes with null.
     */
    public interface RequstCallback<T> {
        void onCompleted(T result);
        void onError(String errorMessage);
    }

    public interface GetExamListCallbackByStudent {
        void onSuccess(List<ExamModel> examList);
        void onFailed(String error);
    }

    public interface RequestBookSetCallback {
        void onSuccess(List<BookShelfModel> bookSets);
        void onFailed(String error);
    }

    public interface GetBooksetReadProgressCallBack {
        void onSuccess(List<BookReadModel> books);
        void onFailed(String error);
    }

    public interface RequestMessageCallback {
        void onSuccess(List<NotificationModel> messages);
        void onFailed(String msg);
    }

    /**
     * onFailed gets the HTTP status, or the no-response code when no answer arrived.
     */
    public interface SubcribeCallback {
        void onSuccess();
        void onFailed(int http);
    }

    public interface RequestMyBookSetCallback {
        void onSuccess(int id, String name);
        void onFailed(String error);
    }

    public interface RequestPricesCallback {
        void onSuccess(List<PayActivity.PricesInfo> priceList);
        void onFailed();
    }

    public interface VIPcodePayCallback {
        void onSuccess();
        void onFailed();
    }

    public interface CreateOrderCallback {
        void onSuccess(Order order);
        void onFailed(String error);
    }

    public interface GetBillHistoryCallBack {
        void onSuccess(BillHistoryList bills);
        void onFailed(String error);
    }

    public interface RequestRankingCallback {
        void onSuccess(List<RankingActivity.RankBook> rankList);
        void onFailed(String errMsg);
    }

    public interface RequestClassesCallback {
        void onSuccess(List<ClassInfo> classes);
        void onFailed();
    }

    public interface RequestStudentsCallback {
        void onSuccess(List<Student> students);
        void onFailed();
    }

    public interface JoinClassCallback {
        void onSuccess();
        void onFailed(String error);
    }

    public interface QuitClassCallback {
        void onSuccess();
        void onFailed();
    }

    /**
     * Through bound, shared by unbindStudent, bindTeacher and unbindTeacher, none of which report
     * error detail.
     */
    public interface BindTeacherCallback {
        void onSuccess();
        void onFailed();
    }

    /**
     * Each Director holds one entry of the reply's directors array: its name and display_name
     * strings.
     */
    public interface RequestDirectorsCallback {
        class Director {
            public String mName;
            public String mDisplayName;
        }

        void onSuccess(ArrayList<Director> directors);
        void onFailed();
    }

    /**
     * bindDirector and unbindDirector both report the reply's id, name and display_name; missing
     * fields arrive as 0 and empty strings.
     */
    public interface BindDirectorCallback {
        void onSuccess(int id, String name, String displayName);
        void onFailed();
    }

    public interface RequestTeachersCallback {
        void onSuccess(List<Teacher> teachers);
        void onFailed(String error);
    }

    public interface DirectorUnbindTeacherCallback {
        void onSuccess();
        void onFailed(String error);
    }

    public interface GetHomeworkListCallbackByTeacher {
        void onSuccess(ExamStat stat);
        void onFailed();
    }

    public interface GetExamDetailByExamIDCallBack {
        void onSuccess(TeacherExamList list);
        void onFailed(String error);
    }

    public interface AssignHomeworkCallback {
        void onSuccess();
        void onFailed();
    }

    public interface HomeworkStatCallback {
        void onSuccess(List<HomeworkStatisticsActivity.DataCollect> data);
        void onFailed(String error);
    }

    public interface WeekTeacherHomeworkCallback {
        void onSuccess(List<WeekHomeworkActivity.TeacherHomeworkInfo> list);
        void onFailed(String error);
    }

    /**
     * The meaning of the two numbers depends on the call: requestReadCount gives count then books,
     * and requestReadHour gives seconds and a fixed 0.
     */
    public interface ReadCallback {
        void onSuccess(long first, long second);
        void onFailed(String code);
    }

    /**
     * requestStudentRate fills this from the reply's read and total fields, e.g. 18 students who
     * read out of 30.
     */
    public interface ReadStudentCallback {
        void onSuccess(int readStudent, int totalStudent);
        void onFailed(String code);
    }

    /** What send hands back: the reply's JSON, or the HTTP status (-100 without one) and a message. */
    private interface Reply {
        /**
         * May throw; send turns a JSONException from either parsing or this handler into onError
         * with the unknown-error code.
         */
        void onReply(JSONObject jo) throws JSONException;
        /**
         * status is the HTTP status code, or NETWORK_ERROR_UNKNOWN when no response arrived or the
         * body was not a JSON object.
         */
        void onError(int status, String msg);
    }

    /**
     * Queues a request to path with the given key/value pairs (query for GET, form for POST) or a
     * raw body, and the active profile's token.
     */
    private static void send(Context ctx, int method, String path, final byte[] body, final Reply reply,
                             String... params) {
        // The token is read once, when the request is queued, so switching profiles before the
        // reply does not change the header. With no active profile, no token is sent.
        ProfileModel profile = ProfileDbAdapter.getInstance(ctx).getActiveProfile();
        final String token = profile == null ? null : profile.mToken;
        // Pairs go into form for both methods, but Volley sends getParams as a body only for
        // methods that have one, so on GET they reach the server through the query string alone.
        final Map<String, String> form = new HashMap<String, String>();
        Uri.Builder url = Uri.parse(Constants.getServerAddress() + path).buildUpon();
        // params must alternate key and value; an odd count makes params[i + 1] throw before
        // anything is queued. Example: ("from", "0", "count", "20") gives two pairs, and on GET
        // the URL gains ?from=0&count=20.
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
            if (method == Method.GET) {
                url.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        MyVolley.getInstance(ctx).addToRequestQueue(new StringRequest(method, url.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty body becomes "{}" so endpoints that answer with nothing
                            // still reach onReply, where the opt getters yield their defaults.
                            reply.onReply(new JSONObject(response.isEmpty() ? "{}" : response));
                        } catch (JSONException e) {
                            // Covers both a body that is not a JSON object and a JSONException
                            // thrown by the handler itself.
                            reply.onError(NetworkErrorCode.NETWORK_ERROR_UNKNOWN, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this for error statuses as well as for timeouts and missing
                        // connections; fail tells these apart by whether a response exists.
                        fail(error, reply);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // A missing token sends no header at all rather than an empty one.
                if (token != null) {
                    headers.put("token", token);
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // For POST, Volley URL-encodes this map into the body unless a raw body overrides
                // getBody below.
                return form;
            }

            @Override
            public String getBodyContentType() {
                // With a raw body, the bytes go out as application/octet-stream and the form is
                // ignored; otherwise Volley's default form content type applies.
                return body != null ? "application/octet-stream" : super.getBodyContentType();
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                // Returning body here replaces the form encoding that Volley would build from
                // getParams.
                return body != null ? body : super.getBody();
            }
        });
    }

    /** Passes on the HTTP status and "status error-text", e.g. "409 old password does not match". */
    private static void fail(VolleyError error, Reply reply) {
        // networkResponse is null when no HTTP answer arrived, such as on a timeout or with no
        // connection, so only the error's string form can be passed on.
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            reply.onError(NetworkErrorCode.NETWORK_ERROR_UNKNOWN, String.valueOf(error));
            return;
        }
        String msg = String.valueOf(response.statusCode);
        try {
            // A JSON body without an error field gives the status plus a trailing space, e.g. "500
            // ". A body that is not JSON, or null data, lands in the catch and leaves just "500".
            msg += " " + new JSONObject(new String(response.data, "UTF-8")).optString("error");
        } catch (Exception e) {
            // the status alone
        }
        // The numeric status goes separately, so callbacks such as requestSmsCode's can branch on
        // it without parsing msg.
        reply.onError(response.statusCode, msg);
    }

    /**
     * The file name is appended as is, while getImage encodes its name first; e.g. "a b.jpg" stays
     * "a b.jpg" here but becomes "a%20b.jpg" there.
     */
    public static String generateImageUrl(String imageFileName) {
        return Constants.getServerAddress() + "/v1/cover/" + imageFileName;
    }

    // Account

    public static void login(Context ctx, String username, String password, final LoginCallback cb) {
        // The credentials go as the form fields name and password; the reply is turned into
        // profile values by JsonParser.
        send(ctx, Method.POST, "/v1/login", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(JsonParser.parseProfile(jo)); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "name", username, "password", password);
    }

    public static void requestUserInfo(Context ctx, final RequestUserInfoCallback cb) {
        // A GET with no pairs, so the user is identified only by the token header.
        send(ctx, Method.GET, "/v1/user", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(JsonParser.parseProfile(jo)); }
            public void onError(int status, String msg) { cb.onFailed(msg, status); }
        });
    }

    public static void requestSmsCode(Context ctx, String phone, int type, final RequestSmsCodeCallback cb) {
        send(ctx, Method.POST, "/v1/sms", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(jo.optString("code"), jo.optInt("code_id")); }
            public void onError(int status, String msg) { cb.onFailed(status); }
        }, "phone", phone, "type", String.valueOf(type));
    }

    public static void register(Context ctx, String phone, String password, int userType, String smsCode,
                                int codeId, final RegisterCallback cb) {
        // All five values go as form fields; codeId is converted with String.valueOf, while
        // forgetPassword already takes it as a string.
        send(ctx, Method.POST, "/v1/register", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSucess(); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "phone", phone, "password", password, "type", String.valueOf(userType), "sms_code", smsCode,
                "code_id", String.valueOf(codeId));
    }

    public static void forgetPassword(Context ctx, String phone, String newPassword, String codeId,
                                      String smsCode, changeCallback cb) {
        // Uses the same changed adapter as changePassword, so both report only success or the
        // error message.
        send(ctx, Method.POST, "/v1/password/reset", null, changed(cb), "phone", phone, "password", newPassword,
                "code_id", codeId, "sms_code", smsCode);
    }

    public static void changePassword(Context ctx, String oldPassword, String newPassword, changeCallback cb) {
        send(ctx, Method.POST, "/v1/password", null, changed(cb), "old_password", oldPassword,
                "password", newPassword);
    }

    /**
     * Adapts changeCallback for the two password calls, passing the error text and dropping the
     * status.
     */
    private static Reply changed(final changeCallback cb) {
        return new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        };
    }

    public static void submitName(Context ctx, String displayName, final SubmitNameCallback cb) {
        // The callback gets the reply's name and display_name, not the value that was sent.
        send(ctx, Method.POST, "/v1/user/name", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(jo.optString("name"), jo.optString("display_name")); }
            public void onError(int status, String msg) { cb.onFailed(); }
        }, "display_name", displayName);
    }

    public static void submitPhone(Context ctx, String phone, String codeId, String smsCode,
                                   final SubmitNameCallback cb) {
        send(ctx, Method.POST, "/v1/user/phone", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(jo.optString("name"), jo.optString("phone")); }
            public void onError(int status, String msg) { cb.onFailed(); }
        }, "phone", phone, "code_id", codeId, "sms_code", smsCode);
    }

    public static void updateImage(Context ctx, String filePath, final UpdateImageCallback cb) {
        byte[] data;
        try {
            // The whole file is read into memory on the calling thread before anything is queued.
            // A read failure calls onFailed at once and synchronously, and no request is made.
            data = FileUtils.readFileToByteArray(new File(filePath));
        } catch (IOException e) {
            cb.onFailed(e.toString());
            return;
        }
        // The bytes become the raw request body; with no pairs, the form stays empty.
        send(ctx, Method.POST, "/v1/avatar", data, new Reply() {
            public void onReply(JSONObject jo) { cb.onSucess(); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        });
    }

    public static void getImage(Context ctx, String picName, final GetImageCallback cb) {
        // The request is built here rather than through send, so it gets neither send's token
        // header nor fail's status formatting. Width and height 0 ask Volley to decode the
        // full-size image with ARGB_8888 pixels.
        MyVolley.getInstance(ctx).addToRequestQueue(new ImageRequest(
                Constants.getServerAddress() + "/v1/avatar/" + Uri.encode(picName),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        cb.onSucess(bitmap);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFailed(String.valueOf(error));
                    }
                }));
    }

    public static void logout(Context ctx, final LogoutCallback cb) {
        // Only the server call is made here; the callback decides what happens locally afterwards.
        send(ctx, Method.POST, "/v1/logout", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        });
    }

    public static void checkUpdate(Context ctx, String platform, String versionCode, final CheckUpdateCallback cb) {
        // A GET, so platform and version_code travel in the query string. The reply's
        // version_code, version_name and url are passed on in that order as latestVersion,
        // versionName and url.
        send(ctx, Method.GET, "/v1/version", null, new Reply() {
            public void onReply(JSONObject jo) {
                cb.onSuccess(jo.optString("version_code"), jo.optString("version_name"), jo.optString("url"));
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "platform", platform, "version_code", versionCode);
    }

    // Book sets and reading

    public static void requestBookSet(Context ctx, final RequestBookSetCallback cb) {
        send(ctx, Method.GET, "/v1/booksets", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<BookShelfModel> list = new ArrayList<BookShelfModel>();
                // array gives an empty array when booksets is missing, so the callback then gets
                // an empty list rather than null.
                JSONArray ary = array(jo, "booksets");
                for (int i = 0; i < ary.length(); i++) {
                    list.add(JsonParser.parserBookShelf(ary.optJSONObject(i)));
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        });
    }

    public static void getBooksetReadProgress(Context ctx, final int booksetId, final GetBooksetReadProgressCallBack cb) {
        send(ctx, Method.GET, "/v1/booksets/progress", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<BookReadModel> list = new ArrayList<BookReadModel>();
                JSONArray ary = array(jo, "books");
                for (int i = 0; i < ary.length(); i++) {
                    // booksetId comes from the request, not the reply, and is passed to the parser
                    // for each book.
                    list.add(JsonParser.parserBookRead(booksetId, ary.optJSONObject(i)));
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "bookset_id", String.valueOf(booksetId));
    }

    public static void requestMyBookSet(Context ctx, final RequestMyBookSetCallback cb) {
        send(ctx, Method.GET, "/v1/booksets/mine", null, new Reply() {
            // Missing fields arrive as 0 and an empty name.
            public void onReply(JSONObject jo) { cb.onSuccess(jo.optInt("id"), jo.optString("name")); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        });
    }

    public static void subscribe(Context ctx, BookShelfModel bookSet, int type, final SubcribeCallback cb) {
        // bookSet must be non-null, because its mBooksetId is read before the request is queued.
        send(ctx, Method.POST, "/v1/subscribe", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(status); }
        }, "bookset_id", String.valueOf(bookSet.mBooksetId), "type", String.valueOf(type));
    }

    public static void uploadReadProgress(Context ctx, long bookId, int progress, final UploadReadProgressCallBack cb) {
        send(ctx, Method.POST, "/v1/read/progress", null, new Reply() {
            public void onReply(JSONObject jo) {
                cb.onSuccess(jo.optLong("book_id"), jo.optInt("progress"), jo.optBoolean("exam_assigned"));
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "book_id", String.valueOf(bookId), "progress", String.valueOf(progress));
    }

    public static void reportReadStatus(Context ctx, BookReadModel book, CreateClassCallback cb) {
        // Shares done with the class calls; mFileId, mFromTime and mEndTime go out as they are,
        // and the page numbers and progress as decimal strings.
        send(ctx, Method.POST, "/v1/read/report", null, done(cb), "book_id", String.valueOf(book.mBookId),
                "file_id", book.mFileId, "from_time", book.mFromTime, "end_time", book.mEndTime,
                "start_page", String.valueOf(book.mStartPage), "end_page", String.valueOf(book.mEndPage),
                "total_page", String.valueOf(book.mTotalPage), "progress", String.valueOf(book.mProgress));
    }

    // Exams

    public static void getExamListByStudent(Context ctx, long from, int count, final GetExamListCallbackByStudent cb) {
        // from and count page the list; the whole reply object goes to JsonParser.parserExam.
        send(ctx, Method.GET, "/v1/exams", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(JsonParser.parserExam(jo)); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "from", String.valueOf(from), "count", String.valueOf(count));
    }

    public static void requestExamUrl(Context ctx, long bookId, final RequstCallback<Examination> cb) {
        send(ctx, Method.GET, "/v1/exam/url", null, new Reply() {
            // Examination.fromJson reads exam_id and url; missing ones give 0 and an empty string.
            public void onReply(JSONObject jo) { cb.onCompleted(Examination.fromJson(jo)); }
            public void onError(int status, String msg) { cb.onError(msg); }
        }, "book_id", String.valueOf(bookId));
    }

    public static void reportScore(Context ctx, int booksetId, long bookId, int examId, int score, int type,
                                   long startTime, long endTime, String statistics, final RequstCallback<Void> cb) {
        // All eight values go as form fields; statistics is sent as given.
        send(ctx, Method.POST, "/v1/exam/score", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onCompleted(null); }
            public void onError(int status, String msg) { cb.onError(msg); }
        }, "bookset_id", String.valueOf(booksetId), "book_id", String.valueOf(bookId), "exam_id", String.valueOf(examId),
                "score", String.valueOf(score), "type", String.valueOf(type), "start_time", String.valueOf(startTime),
                "end_time", String.valueOf(endTime), "statistics", statistics);
    }

    // Classes and relations

    public static void requestClasses(Context ctx, final RequestClassesCallback cb) {
        send(ctx, Method.GET, "/v1/classes", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<ClassInfo> list = new ArrayList<ClassInfo>();
                // Each array entry becomes a ClassInfo through its fromJson; a missing classes key
                // gives an empty list.
                JSONArray ary = array(jo, "classes");
                for (int i = 0; i < ary.length(); i++) {
                    list.add(ClassInfo.fromJson(ary.optJSONObject(i)));
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(); }
        });
    }

    public static void requestStudents(Context ctx, final RequestStudentsCallback cb) {
        // Same pattern as requestClasses, but reading the students array through Student.fromJson.
        send(ctx, Method.GET, "/v1/students", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<Student> list = new ArrayList<Student>();
                JSONArray ary = array(jo, "students");
                for (int i = 0; i < ary.length(); i++) {
                    list.add(Student.fromJson(ary.optJSONObject(i)));
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(); }
        });
    }

    public static void createClass(Context ctx, String name, long booksetId, CreateClassCallback cb) {
        // The booksetId is sent as a decimal string next to the class name.
        send(ctx, Method.POST, "/v1/classes/create", null, done(cb), "name", name,
                "bookset_id", String.valueOf(booksetId));
    }

    public static void deleteClass(Context ctx, long classId, CreateClassCallback cb) {
        send(ctx, Method.POST, "/v1/classes/delete", null, done(cb), "class_id", String.valueOf(classId));
    }

    /** Shared by the calls whose callback has only onSuccess() and onFailed(). */
    private static Reply done(final CreateClassCallback cb) {
        return new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(); }
        };
    }

    public static void joinClass(Context ctx, long classId, List<Long> studentIds, final JoinClassCallback cb) {
        // studentIds are joined with commas, e.g. [3, 7, 12] becomes "3,7,12"; an empty list sends
        // an empty string.
        send(ctx, Method.POST, "/v1/classes/join", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "class_id", String.valueOf(classId), "student_ids", TextUtils.join(",", studentIds));
    }

    public static void quitClass(Context ctx, long classId, List<Long> studentIds, final QuitClassCallback cb) {
        send(ctx, Method.POST, "/v1/classes/quit", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(); }
        }, "class_id", String.valueOf(classId), "student_ids", TextUtils.join(",", studentIds));
    }

    public static void unbindStudent(Context ctx, long studentId, BindTeacherCallback cb) {
        send(ctx, Method.POST, "/v1/students/unbind", null, bound(cb), "student_id", String.valueOf(studentId));
    }

    public static void bindTeacher(Context ctx, String teacher, BindTeacherCallback cb) {
        send(ctx, Method.POST, "/v1/teacher/bind", null, bound(cb), "teacher", teacher);
    }

    public static void unbindTeacher(Context ctx, BindTeacherCallback cb) {
        // No pairs are sent; the request carries only the token.
        send(ctx, Method.POST, "/v1/teacher/unbind", null, bound(cb));
    }

    /**
     * Adapts BindTeacherCallback for the three teacher and student link calls, dropping both the
     * status and the message.
     */
    private static Reply bound(final BindTeacherCallback cb) {
        return new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(); }
        };
    }

    public static void requestDirectors(Context ctx, final RequestDirectorsCallback cb) {
        send(ctx, Method.GET, "/v1/directors", null, new Reply() {
            public void onReply(JSONObject jo) {
                ArrayList<RequestDirectorsCallback.Director> list = new ArrayList<RequestDirectorsCallback.Director>();
                JSONArray ary = array(jo, "directors");
                for (int i = 0; i < ary.length(); i++) {
                    // Each entry is fetched through optJSONObject(i) once per field.
                    RequestDirectorsCallback.Director director = new RequestDirectorsCallback.Director();
                    director.mName = ary.optJSONObject(i).optString("name");
                    director.mDisplayName = ary.optJSONObject(i).optString("display_name");
                    list.add(director);
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(); }
        });
    }

    public static void bindDirector(Context ctx, String director, BindDirectorCallback cb) {
        send(ctx, Method.POST, "/v1/director/bind", null, director(cb), "director", director);
    }

    public static void unbindDirector(Context ctx, BindDirectorCallback cb) {
        send(ctx, Method.POST, "/v1/director/unbind", null, director(cb));
    }

    private static Reply director(final BindDirectorCallback cb) {
        return new Reply() {
            public void onReply(JSONObject jo) {
                // Used for both bind and unbind, and both read id, name and display_name from the
                // reply.
                cb.onSuccess(jo.optInt("id"), jo.optString("name"), jo.optString("display_name"));
            }
            public void onError(int status, String msg) { cb.onFailed(); }
        };
    }

    public static void getTeacherLists(Context ctx, final RequestTeachersCallback cb) {
        // Each entry of the teachers array becomes a Teacher through its fromJson.
        send(ctx, Method.GET, "/v1/teachers", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<Teacher> list = new ArrayList<Teacher>();
                JSONArray ary = array(jo, "teachers");
                for (int i = 0; i < ary.length(); i++) {
                    list.add(Teacher.fromJson(ary.optJSONObject(i)));
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        });
    }

    public static void directorUnbindTeacher(Context ctx, String teacher, final DirectorUnbindTeacherCallback cb) {
        // The teacher is the only field; the error message is passed on.
        send(ctx, Method.POST, "/v1/teachers/unbind", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "teacher", teacher);
    }

    // Homework

    public static void assignHomeWork(Context ctx, long classId, long booksetId, long bookId,
                                      final AssignHomeworkCallback cb) {
        // The class, book set and book ids all go as decimal strings.
        send(ctx, Method.POST, "/v1/homework/assign", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(); }
        }, "class_id", String.valueOf(classId), "bookset_id", String.valueOf(booksetId),
                "book_id", String.valueOf(bookId));
    }

    public static void getHomeWorkListByTeacher(Context ctx, int from, int count, final GetHomeworkListCallbackByTeacher cb) {
        send(ctx, Method.GET, "/v1/homework", null, new Reply() {
            // The whole reply becomes one ExamStat; from and count page the result.
            public void onReply(JSONObject jo) { cb.onSuccess(ExamStat.fromJson(jo)); }
            public void onError(int status, String msg) { cb.onFailed(); }
        }, "from", String.valueOf(from), "count", String.valueOf(count));
    }

    public static void getExamDetailByExamId(Context ctx, long examId, final GetExamDetailByExamIDCallBack cb) {
        // exam_id is the only query pair; the whole reply becomes one TeacherExamList.
        send(ctx, Method.GET, "/v1/homework/detail", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(TeacherExamList.fromJson(jo)); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "exam_id", String.valueOf(examId));
    }

    // Statistics

    public static void requestKnowledge(Context ctx, int grade, long start, long end, HomeworkStatCallback cb) {
        // The knowledge and ability statistics share one parser through points and differ only in
        // their path.
        points(ctx, "/v1/stat/knowledge", grade, start, end, cb);
    }

    public static void requestAbility(Context ctx, int grade, long start, long end, HomeworkStatCallback cb) {
        points(ctx, "/v1/stat/ability", grade, start, end, cb);
    }

    private static void points(Context ctx, String path, int grade, long start, long end, final HomeworkStatCallback cb) {
        // Parses the items array into DataCollect entries; missing numbers become 0 and a missing
        // tag becomes an empty string.
        send(ctx, Method.GET, path, null, new Reply() {
            public void onReply(JSONObject jo) {
                List<HomeworkStatisticsActivity.DataCollect> list = new ArrayList<HomeworkStatisticsActivity.DataCollect>();
                JSONArray ary = array(jo, "items");
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject item = ary.optJSONObject(i);
                    HomeworkStatisticsActivity.DataCollect data = new HomeworkStatisticsActivity.DataCollect();
                    data.mTypeId = item.optInt("type_id");
                    data.mTag = item.optString("tag");
                    data.mTotal = item.optInt("total");
                    data.mCorrect = item.optInt("correct");
                    list.add(data);
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "grade", String.valueOf(grade), "start", String.valueOf(start), "end", String.valueOf(end));
    }

    public static void requestWeekHomework(Context ctx, long start, long end, final WeekTeacherHomeworkCallback cb) {
        send(ctx, Method.GET, "/v1/stat/week_homework", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<WeekHomeworkActivity.TeacherHomeworkInfo> list = new ArrayList<WeekHomeworkActivity.TeacherHomeworkInfo>();
                // The entries come from the teachers array, and the submitted field fills mSubmit.
                JSONArray ary = array(jo, "teachers");
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject item = ary.optJSONObject(i);
                    WeekHomeworkActivity.TeacherHomeworkInfo info = new WeekHomeworkActivity.TeacherHomeworkInfo();
                    info.mName = item.optString("name");
                    info.mDispayName = item.optString("display_name");
                    info.mTotal = item.optInt("total");
                    info.mSubmit = item.optInt("submitted");
                    list.add(info);
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "start", String.valueOf(start), "end", String.valueOf(end));
    }

    public static void requestReadCount(Context ctx, int grade, long start, long end, final ReadCallback cb) {
        send(ctx, Method.GET, "/v1/stat/read/count", null, new Reply() {
            // count is passed first and books second.
            public void onReply(JSONObject jo) { cb.onSuccess(jo.optLong("count"), jo.optLong("books")); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "grade", String.valueOf(grade), "start", String.valueOf(start), "end", String.valueOf(end));
    }

    public static void requestReadHour(Context ctx, int grade, long start, long end, final ReadCallback cb) {
        send(ctx, Method.GET, "/v1/stat/read/time", null, new Reply() {
            // The reply has only seconds, so the second value is always 0; e.g. 5400 seconds
            // arrives as (5400, 0).
            public void onReply(JSONObject jo) { cb.onSuccess(jo.optLong("seconds"), 0); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "grade", String.valueOf(grade), "start", String.valueOf(start), "end", String.valueOf(end));
    }

    public static void requestStudentRate(Context ctx, int grade, long start, long end, final ReadStudentCallback cb) {
        send(ctx, Method.GET, "/v1/stat/read/students", null, new Reply() {
            // read is passed first and total second; missing fields give 0.
            public void onReply(JSONObject jo) { cb.onSuccess(jo.optInt("read"), jo.optInt("total")); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "grade", String.valueOf(grade), "start", String.valueOf(start), "end", String.valueOf(end));
    }

    public static void requestRanking(Context ctx, int type, int grade, final RequestRankingCallback cb) {
        // type and grade go in the query. Each book entry's book_title and book_title_cn fill
        // title and titleCn.
        send(ctx, Method.GET, "/v1/ranking", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<RankingActivity.RankBook> list = new ArrayList<RankingActivity.RankBook>();
                JSONArray ary = array(jo, "books");
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject item = ary.optJSONObject(i);
                    RankingActivity.RankBook book = new RankingActivity.RankBook();
                    book.id = item.optInt("id");
                    book.title = item.optString("book_title");
                    book.titleCn = item.optString("book_title_cn");
                    book.fileId = item.optString("file_id");
                    book.count = item.optInt("count");
                    list.add(book);
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "type", String.valueOf(type), "grade", String.valueOf(grade));
    }

    // Messages and payment

    public static void requestMessage(Context ctx, long from, final RequestMessageCallback cb) {
        // from pages the messages, and each entry is parsed by JsonParser.parseNotification.
        send(ctx, Method.GET, "/v1/messages", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<NotificationModel> list = new ArrayList<NotificationModel>();
                JSONArray ary = array(jo, "messages");
                for (int i = 0; i < ary.length(); i++) {
                    list.add(JsonParser.parseNotification(ary.optJSONObject(i)));
                }
                cb.onSuccess(list);
            }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "from", String.valueOf(from));
    }

    public static void requestPrices(Context ctx, final RequestPricesCallback cb) {
        send(ctx, Method.GET, "/v1/prices", null, new Reply() {
            public void onReply(JSONObject jo) {
                List<PayActivity.PricesInfo> list = new ArrayList<PayActivity.PricesInfo>();
                JSONArray ary = array(jo, "prices");
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject item = ary.optJSONObject(i);
                    PayActivity.PricesInfo info = new PayActivity.PricesInfo();
                    info.id = item.optInt("id");
                    info.productId = item.optString("product_id");
                    info.subject = item.optString("subject");
                    info.description = item.optString("description");
                    // optDouble yields NaN, not 0, when actual_fee or price is missing.
                    info.actual_fee = item.optDouble("actual_fee");
                    info.price = item.optDouble("price");
                    info.status = item.optInt("status");
                    info.order = item.optInt("order");
                    list.add(info);
                }
                cb.onSuccess(list);
            }
            // onFailed drops both the status and the message.
            public void onError(int status, String msg) { cb.onFailed(); }
        });
    }

    public static void createOrder(Context ctx, String channel, String productId, int quantity,
                                   final CreateOrderCallback cb) {
        // quantity goes as a decimal string; Order.fromJson builds the result from the whole
        // reply.
        send(ctx, Method.POST, "/v1/order", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(Order.fromJson(jo)); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "channel", channel, "product_id", productId, "quantity", String.valueOf(quantity));
    }

    public static void payWithVipCode(Context ctx, String code, final VIPcodePayCallback cb) {
        // The VIP code is the only field, and failure detail is dropped.
        send(ctx, Method.POST, "/v1/vipcode", null, new Reply() {
            public void onReply(JSONObject jo) { cb.onSuccess(); }
            public void onError(int status, String msg) { cb.onFailed(); }
        }, "code", code);
    }

    public static void getBillHistory(Context ctx, long from, int count, final GetBillHistoryCallBack cb) {
        send(ctx, Method.GET, "/v1/bills", null, new Reply() {
            // BillHistoryList.fromJson reads the whole reply; from and count page the result.
            public void onReply(JSONObject jo) { cb.onSuccess(BillHistoryList.fromJson(jo)); }
            public void onError(int status, String msg) { cb.onFailed(msg); }
        }, "from", String.valueOf(from), "count", String.valueOf(count));
    }

    /** The named array of a reply, empty when it is missing. */
    private static JSONArray array(JSONObject jo, String name) {
        // optJSONArray returns null both when the key is absent and when its value is not an
        // array, so both cases give an empty array.
        JSONArray ary = jo.optJSONArray(name);
        return ary == null ? new JSONArray() : ary;
    }
}
