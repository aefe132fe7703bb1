/*
 * Drives the report form of a ReportFragment: it handles the submit, camera, video and browse
 * buttons and receives the form validator's results. On API 23 and above, clicks first pass a
 * storage permission check. handleAction then either starts a capture or picker activity with its
 * request code or, for submit, runs the fragment's validator. A successful validation fills
 * mediaType and fileExtension from selectedUri, and submitReport hands all form values to
 * UploadService. All form state lives in the fragment's public fields, which this listener reads
 * and writes directly.
 */
package com.garmeria.irib.listeners;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.garmeria.irib.R;
import com.garmeria.irib.fragments.ReportFragment;
import com.garmeria.irib.notification.UploadService;
import com.garmeria.irib.util.AlertFactory;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class ReportFormListener implements View.OnClickListener, Validator.ValidationListener {

    private final ReportFragment fragment;

    public ReportFormListener(ReportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Context.checkSelfPermission exists only from API 23, and below that level permissions
        // are granted at install, so older devices go straight to handleAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Context context = fragment.getContext();
            // Only read storage is checked. When it is missing, all three permissions are
            // requested with request code 1001, and this click does not reach handleAction.
            if ((context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                handleAction(view);
            } else {
                ActivityCompat.requestPermissions(fragment.getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        1001);
            }
        } else {
            handleAction(view);
        }

    }

    public void handleAction(View view) {
        Intent intent;
        Intent chooser;
        Uri tempUri;

        switch (view.getId()) {
            case R.id.report_submit_btn:
                // A null preview drawable is taken to mean no photo or video was picked, so
                // validation is not started.
                if (fragment.getPreviewImage().getDrawable() == null) {
                    Toast.makeText(fragment.getContext(),
                            "لطفا عکس یا فیلم مورد نظر خود را انتخاب کنید",
                            Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                fragment.validator.validate();
                break;

            case R.id.report_camera_btn:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The capture app is told to write to a new file from createMediaFile, passed as a
                // content URI in EXTRA_OUTPUT. The result returns to the fragment with request
                // code 101, or 103 for video.
                tempUri = fragment.getUriForFile(fragment.createMediaFile(0));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                grantUriPermissions(intent, tempUri);
                fragment.startActivityForResult(intent, 101);
                break;

            case R.id.report_video_btn:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                tempUri = fragment.getUriForFile(fragment.createMediaFile(1));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                grantUriPermissions(intent, tempUri);
                fragment.startActivityForResult(intent, 103);
                break;

            case R.id.report_browse_btn:
                intent = new Intent();
                // From KitKat the document picker accepts any type, narrowed by EXTRA_MIME_TYPES
                // to images and videos. Older devices get a GET_CONTENT chooser with gallery picks
                // for images and videos added as initial intents. Both return with request code
                // 102.
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    String[] mimeType = {"video/*", "image/*"};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
                    chooser = Intent.createChooser(intent,
                            fragment.getResources().getString(R.string.report_chooser_text));
                } else {
                    intent.setType("image/*,video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The clone keeps the read grant flag; only its data and type change, to the
                    // video collection.
                    Intent pickIntent2 = (Intent) pickIntent.clone();
                    pickIntent2.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");

                    chooser = Intent.createChooser(intent,
                            fragment.getResources().getString(R.string.report_chooser_text));

                    Intent[] array = {pickIntent, pickIntent2};
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
                }

                fragment.startActivityForResult(chooser, 102);
                break;
        }
    }

    /**
     * Grants read and write access on tempUri to the package of every activity that resolves the
     * intent. This is needed because intent flags apply to its data and clip data, not to the
     * EXTRA_OUTPUT extra. With no matching activity nothing is granted.
     */
    private void grantUriPermissions(Intent intent, Uri tempUri) {
        List<ResolveInfo> resInfoList = fragment.getActivity()
                .getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            fragment.getActivity().grantUriPermission(packageName, tempUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    public void onValidationSucceeded() {
        // When isSelectionValid fails, the fragment's too-large message is shown and nothing is
        // sent.
        if (!fragment.isSelectionValid()) {
            fragment.showTooLargeMessage();
        } else {
            if (fragment.selectedUri != null) {
                if (fragment.selectedUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    fragment.mediaType = fragment.getMimeType(fragment.selectedUri);
                    fragment.fileExtension = fragment.getExtension(fragment.selectedUri);
                } else {

                    String s = fragment.selectedUri.toString();
                    fragment.fileExtension = s.substring(s.lastIndexOf('.') + 1);
                    fragment.mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fragment.fileExtension);
                }
            } else {
                // With nothing selected both fields are cleared, so submitReport sends null ext
                // and type.
                fragment.mediaType = null;
                fragment.fileExtension = null;
            }
            submitReport(fragment);
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Every error gets the same message. Edit texts show it inline and each takes focus in
        // turn, so focus ends on the last failing edit text in the list; other views get a toast.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = fragment.getContext().getResources()
                    .getString(R.string.form_edittext_validation);
            if (view instanceof AppCompatEditText) {
                AppCompatEditText et = (AppCompatEditText) view;
                et.setError(message);
                et.requestFocus();
            } else {
                Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Optional inputs may be absent from the fragment, in which case an empty string is sent; ext,
     * type and path may be null.
     */
    private void submitReport(ReportFragment fragment) {

        Map<String, String> params = new HashMap<>();
        params.put("title", fragment.titleInput.getText().toString());
        params.put("body", fragment.bodyInput.getText().toString());
        params.put("fname", (fragment.nameInput != null
                ? fragment.nameInput.getText().toString() : ""));
        params.put("lname", (fragment.familyInput != null
                ? fragment.familyInput.getText().toString() : ""));
        params.put("email", (fragment.emailInput != null
                ? fragment.emailInput.getText().toString() : ""));
        params.put("mobile", (fragment.phoneInput != null
                ? fragment.phoneInput.getText().toString() : ""));
        params.put("_send_free_news_submit", "yes");
        params.put("sec_code", fragment.getCaptchaInput().getText().toString());
        params.put("ext", fragment.fileExtension);
        params.put("type", fragment.mediaType);
        params.put("path", fragment.selectedUri != null ? fragment.selectedUri.toString() : null);

        Intent intent = new Intent(fragment.getContext(), UploadService.class);
        intent.setAction("UploadService.Upload");
        // The cast relies on HashMap being Serializable to place the map in the intent extras. The
        // captcha cookie travels with it as the session.
        intent.putExtra("params", (Serializable) params);
        intent.putExtra("session", fragment.captchaCookie);
        fragment.getContext().startService(intent);


        AlertFactory.alertWithConfirm(
                fragment.getContext(),
                "ارسال خبر",
                "برنامه درحال ارسال خبر میباشد")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // The parameter named fragment shadows the field, so the inner listener
                        // reaches the field explicitly. Both are the same object here because
                        // onValidationSucceeded passes the field.
                        ReportFormListener.this.fragment.getMainActivity().onBackPressed();
                        sDialog.dismissWithAnimation();
                    }
                }).show();
    }
}
