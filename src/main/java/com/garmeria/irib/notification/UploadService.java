/*
 * Sends one news report form, with an optional image or video, as a multipart request and reports
 * the outcome through UploadNotifier. A start with action UploadService.Upload reads a params map
 * and a session token from the intent, builds the form parts and enqueues the call; any other
 * action cancels the call held in the static activeCall. The file part streams through
 * ProgressRequestBody, whose progress arrives in onProgress. A successful reply also stores the
 * report as a ReportModel, and every outcome clears activeCall and stops the service.
 */
package com.garmeria.irib.notification;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.IBinder;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.SendResponse;
import com.garmeria.irib.R;
import com.garmeria.irib.util.FormStrings;
import com.garmeria.irib.model.ReportModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadService extends Service implements ProgressRequestBody.ProgressListener {

    /**
     * Static, so a later start command, even in a new instance, can reach and cancel the call in
     * flight. It is null when nothing is being sent.
     */
    public static Call<SendResponse> activeCall = null;
    private UploadNotifier notifier;
    private Map<String, String> params;
    private String session;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null action counts as empty text, so like any unknown action it cancels.
        switch (intent.getAction() == null ? "" : intent.getAction()) {
            case "UploadService.Upload":
                startUpload(intent);
                break;
            default:
                cancelUpload();
                break;
        }
        // The system does not restart the service after killing it, so an interrupted upload is
        // not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Shows the cancel message only when a call is in flight. Cancelling makes Retrofit deliver
     * onFailure with the call marked canceled, and the service stops either way.
     */
    private void cancelUpload() {
        if (activeCall != null) {
            activeCall.cancel();
            new UploadNotifier(this).showMessage("عملیات ارسال خبر لغو شد");
        }
        stopSelf();
    }

    private void startUpload(Intent intent) {
        // The extra named params is read as a Map of strings, and its keys drive both the form
        // parts and the saved ReportModel.
        params = (Map<String, String>) intent.getExtras().get("params");
        session = intent.getExtras().getString("session");
        Map<String, RequestBody> formParts = buildRequestParts(params);
        if (formParts == null) {
            // the chosen file can no longer be opened: nothing is sent
            new UploadNotifier(this).showMessage(getResources().getString(R.string.error_general));
            stopSelf();
            return;
        }
        enqueueUpload(formParts, session);
    }

    private void enqueueUpload(Map<String, RequestBody> formParts, String token) {
        notifier = new UploadNotifier(this);
        notifier.start(this);
        // The session token is passed to sendReport as PHPSESSID in a cookie-style value, next to
        // a fixed client_visitor_view_type entry.
        activeCall = ApiClient.createApiWithTimeouts().sendReport(
                formParts,
                "client_visitor_view_type=original; PHPSESSID=" + token
        );
        activeCall.enqueue(new Callback<SendResponse>() {
            public void onResponse(Call<SendResponse> call, Response<SendResponse> response) {
                SendResponse res = response.body();
                // Retrofit leaves the body null for non-2xx replies as well as for empty ones, so
                // both show the general error.
                if (res == null) {
                    notifier.showMessage(getResources().getString(R.string.error_general));
                }
                else if (res.isSuccess()) {
                    notifier.showSuccess();
                    // Saved only after a successful reply, with the current time in milliseconds
                    // as text. Optional fields that are absent come through as null.
                    new ReportModel(params.get("title"), params.get("body"), params.get("fname"), params.get("lname"), params.get("email"), params.get("mobile"), params.get("path"), String.valueOf(Calendar.getInstance().getTimeInMillis()), params.get("ext"), params.get("type")).save();
                } else {
                    notifier.showMessage(res.getMessage());
                }
                activeCall = null;
                stopSelf();
            }

            @Override
            public void onFailure(Call<SendResponse> call, Throwable t) {
                t.printStackTrace();
                // The checks run in this order: refused connection, then cancellation, then
                // timeout; anything else gets the general error.
                if (t instanceof ConnectException)
                    notifier.showMessage(getResources().getString(R.string.error_network));
                else if (call.isCanceled()) {
                    notifier.showMessage("عملیات ارسال خبر لغو شد");
                }
                else if (t instanceof SocketTimeoutException){
                    notifier.showMessage("عدم موفقیت در ارسال خبر بعلت زمان سپری شده");
                }
                else
                    notifier.showMessage(getResources().getString(R.string.error_general));
                activeCall = null;
                stopSelf();
            }
        });
    }

    /**
     * Returns null only when a path is given and its stream cannot be opened. Otherwise it returns
     * the text parts plus one file part, or an empty placeholder part when no type is given.
     */
    private Map<String, RequestBody> buildRequestParts(Map<String, String> params) {
        InputStream is = null;
        // Stays at UNKNOWN_LENGTH (-1) when no descriptor or length is available, which makes the
        // file body send without a length and report no progress.
        long length = AssetFileDescriptor.UNKNOWN_LENGTH;
        if (params.get("path") != null) {
            try {
                is = getContentResolver().openInputStream(Uri.parse(params.get("path")));
                AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(Uri.parse(params.get("path")), "r");
                if (fd != null) {
                    length = fd.getLength();
                    fd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (is == null)
                return null;
        }
        String ext;
        Map<String, RequestBody> params_cpy = new HashMap<>();
        if (params != null) {
            // String.valueOf turns an absent title, body or sec_code into the text "null", while
            // the name, email and mobile fields fall back to empty text.
            params_cpy.put("title", FormStrings.toRequestBody(String.valueOf(params.get("title"))));
            params_cpy.put("body", FormStrings.toRequestBody(String.valueOf(params.get("body"))));
            params_cpy.put("fname", FormStrings.toRequestBody(String.valueOf((params.get("fname") != null ? params.get("fname") : ""))));
            params_cpy.put("lname", FormStrings.toRequestBody(String.valueOf((params.get("lname") != null ? params.get("lname") : ""))));
            params_cpy.put("email", FormStrings.toRequestBody(String.valueOf((params.get("email") != null ? params.get("email") : ""))));
            params_cpy.put("mobile", FormStrings.toRequestBody(String.valueOf((params.get("mobile") != null ? params.get("mobile") : ""))));
            params_cpy.put("_send_free_news_submit", FormStrings.toRequestBody("yes"));
            params_cpy.put("sec_code", FormStrings.toRequestBody(String.valueOf(params.get("sec_code"))));
            if (params.get("type") != null) {
                String type = String.valueOf(params.get("type"));
                ext = String.valueOf(params.get("ext"));
                // The map key closes the quoted part name and appends a filename attribute. Type
                // image/jpeg with ext jpg gives part image[] with file name image.jpg, and any
                // type that lacks "image" goes to media[] as video.<ext>.
                if (type.contains("image"))
                    params_cpy.put("image[]\"; filename=\"image." + ext, new ProgressRequestBody(is, type, length, this));
                else
                    params_cpy.put("media[]\"; filename=\"video." + ext, new ProgressRequestBody(is, type, length, this));
            } else {
                // Without a type, an empty image[] part with an empty file name is sent.
                params_cpy.put("image[]\"; filename=\"", FormStrings.toRequestBody(""));
            }
        }
        return params_cpy;
    }

    /**
     * Called on the main thread through ProgressUpdate. notifier is already set, because
     * enqueueUpload creates it before enqueueing the call.
     */
    @Override
    public void onProgress(int progress) {
        notifier.showProgress(progress);
    }

}
