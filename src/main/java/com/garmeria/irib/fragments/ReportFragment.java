/*
 * Builds a report form in which the user picks or captures an image or video, sees a preview and
 * its size, and fills text fields and a captcha that a Saripaar Validator checks. Size limits come
 * from the config API and are shown in KB or MB, and each selection is compared against them in
 * KB. The captcha image is downloaded with OkHttp, its session cookie is kept in captchaCookie,
 * and the image is shown with Picasso on the main thread. The browse, camera, video and submit
 * buttons are handled by ReportFormListener through the public fields and methods here.
 * pendingUri, which only getUriForFile sets, is the file that onActivityResult reads for request
 * codes 101 and 103.
 */
package com.garmeria.irib.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.ApiConfig;
import com.garmeria.irib.R;
import com.garmeria.irib.listeners.ReportFormListener;
import com.garmeria.irib.util.FileUtils;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Its own OnClickListener handles only captcha reloads and taps on the preview; the other buttons
 * get ReportFormListener instances.
 */
public class ReportFragment extends BaseMainFragment implements View.OnClickListener, Serializable {

    /**
     * The validator built in onViewCreated checks these two annotated inputs, so title and captcha
     * are required and the other inputs are optional.
     */
    @NotEmpty
    public AppCompatEditText titleInput;
    @NotEmpty
    public AppCompatEditText captchaInput;
    public AppCompatEditText phoneInput, emailInput, familyInput, nameInput, bodyInput;
    /**
     * Stays null until fetchLimits gets a successful response, and while it is null isWithinLimit
     * returns false for every file.
     */
    public SizeLimits limits;
    /**
     * The chosen media; it is saved in onSaveInstanceState and restored in onActivityCreated.
     */
    public Uri selectedUri;
    /**
     * captchaCookie holds the session value cut from the captcha response's Set-Cookie header.
     */
    public String mediaType, fileExtension, captchaCookie;
    public TextView selectedSizeText;
    public File mediaFile;
    public ScrollView container;
    private ImageView previewImage,captchaImage, previewTypeIcon;
    private TextView placeholderText, limitText;
    private FloatingActionButton cameraButton, videoButton, browseButton;
    private Button submitButton;
    private ImageButton captchaReload;
    /**
     * FileProvider URI of the file the camera writes into, set by getUriForFile before the capture
     * result arrives.
     */
    private Uri pendingUri;

    public ImageView getPreviewImage(){
        return previewImage;
    }

    public AppCompatEditText getCaptchaInput() {
        return captchaInput;
    }

    public Validator validator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_report, container, false);

        previewImage = view.findViewById(R.id.report_preview);
        previewTypeIcon = view.findViewById(R.id.report_preview_type);
        placeholderText = view.findViewById(R.id.report_placehoder);
        cameraButton = view.findViewById(R.id.report_camera_btn);
        videoButton = view.findViewById(R.id.report_video_btn);
        browseButton = view.findViewById(R.id.report_browse_btn);
        submitButton = view.findViewById(R.id.report_submit_btn);
        titleInput = view.findViewById(R.id.report_title);
        bodyInput = view.findViewById(R.id.report_body);
        nameInput = view.findViewById(R.id.report_more_name);
        familyInput = view.findViewById(R.id.report_more_family);
        emailInput = view.findViewById(R.id.report_more_email);
        phoneInput = view.findViewById(R.id.report_more_phone);
        limitText = view.findViewById(R.id.report_limit);
        selectedSizeText = view.findViewById(R.id.report_selected_size);
        // The field needs this. because the method parameter named container hides it.
        this.container = view.findViewById(R.id.report_container);
//        captcha
        captchaImage = view.findViewById(R.id.report_captcha_image);
        captchaReload = view.findViewById(R.id.report_captcha_reload);
        captchaInput = view.findViewById(R.id.report_captcha_input);


        // A new view starts with no selection; onActivityCreated runs after this and puts back any
        // saved URI.
        selectedUri = null;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //initiate the validator to validate form inputs
        validator = new Validator(this);
        // Validation results go to a ReportFormListener, and each button gets its own listener
        // instance bound to this fragment.
        validator.setValidationListener(new ReportFormListener(this));

        browseButton.setOnClickListener(new ReportFormListener(this));
        cameraButton.setOnClickListener(new ReportFormListener(this));
        videoButton.setOnClickListener(new ReportFormListener(this));
        submitButton.setOnClickListener(new ReportFormListener(this));
        captchaReload.setOnClickListener(this);
        previewImage.setOnClickListener(this);

        loadCaptcha(getContext());

        fetchLimits();
    }

    private void fetchLimits() {
        // When ApiConfig.networkState is 0 no request is made, and the unavailable message is
        // shown at once.
        if (ApiConfig.networkState == 0) {
            showLimits(-1, -1);
            return;
        }
        // Asks for two config keys, and the response is read as longs in video, image order to
        // match the SizeLimits constructor.
        ApiClient.createApi().getConfigs("fa", "json", "civrep_video_size", "civrep_image_size")
                .enqueue(new Callback<com.google.gson.JsonObject>() {
                    @Override
                    public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            limits = new SizeLimits(
                                    response.body().get("civrep_video_size").getAsLong(),
                                    response.body().get("civrep_image_size").getAsLong());
                            showLimits(limits.videoLimit, limits.imageLimit);
                        } else
                            showLimits(-1, -1);
                    }

                    @Override
                    public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                        t.printStackTrace();
                        // A failure and an unsuccessful response both pass -1, -1, which
                        // showLimits renders as the unavailable message.
                        showLimits(-1, -1);
                    }
                });

    }

    /**
     * Takes a resource id; onActivityResult passes red for an over-limit selection and white
     * otherwise.
     */
    public void setLimitBackground(int color) {
        limitText.setBackgroundResource(color);
    }

    private void showLimits(long videoLimit, long imageLimit) {

        // The callback can arrive after the fragment is detached, and getString needs an attached
        // context.
        if (!isAdded()) return;

        limitText.setVisibility(View.VISIBLE);

        // Kept as the text whenever either limit is -1.
        String text = "دسترسی به محدودیت های حجمی میسر نمیباشد. لطفا اینترنت خود را بررسی فرمایید";
        String videoUnit = getString(R.string.report_limit_KB);
        String imageUnit = getString(R.string.report_limit_KB);
        if (videoLimit != -1 && imageLimit != -1) {

            // Limits are treated as KB and are shown in MB, rounded up, from 1024 on: 1500 gives
            // 1500/1024 = 1.46, floor 1, so it shows 2 MB, while 800 stays 800 KB.
            if (Math.floor(videoLimit / 1024.0) >= 1) {
                videoLimit = (long) Math.ceil(videoLimit / 1024.0);
                videoUnit = getString(R.string.report_limit_MB);
            }
            if (Math.floor(imageLimit / 1024.0) >= 1) {
                imageLimit = (long) Math.ceil(imageLimit / 1024.0);
                imageUnit = getString(R.string.report_limit_MB);
            }

            // The report_limit format takes two arguments, the video limit with its unit first and
            // then the image limit.
            text = String.format(getString(R.string.report_limit), videoLimit + " " + videoUnit, imageLimit + " " + imageUnit);

        }

        limitText.setText(text);
    }

    /**
     * Uses the same KB to MB rule as showLimits, so 3000 KB (2.93 MB) is shown as 3 MB. When the
     * size is unknown (-1) the text is left unchanged and hidden.
     */
    private void showSelectedSize() {
        long sizeKB = getFileSizeKb(selectedUri);
        if (sizeKB != -1) {
            String unit = getString(R.string.report_limit_KB);
            if (Math.floor(sizeKB / 1024.0) >= 1) {
                sizeKB = (long) Math.ceil(sizeKB / 1024.0);
                unit = getString(R.string.report_limit_MB);
            }

            String text = String.format(getString(R.string.report_selected_size), sizeKB + " " + unit);
            selectedSizeText.setText(text);
            selectedSizeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the reload button spinning on the main thread, then fetches the captcha
     * asynchronously. The OkHttp callbacks run on a background thread, so showing the image is
     * posted back to the main looper. A failed request does nothing more.
     */
    public void loadCaptcha(final Context context){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                animateCaptchaReload(context);
            }
        });

        // The URL comes from the system property irib.captcha.url, falling back to the built-in
        // default.
        Request request=new Request.Builder().url(System.getProperty("irib.captcha.url", "https://www.news.example/fa/captcha")).build();

        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {

            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {

                if(response!=null){

                    InputStream inp=response.body().byteStream();
                    // The value of the Set-Cookie header (the session id, up to its first ';') is
                    // kept in captchaCookie; without the header it is empty.
                    String setCookie=response.header("Set-Cookie", "");
                    // For a header such as SID=abc; path=/ this yields abc.
                    captchaCookie=setCookie.substring(setCookie.indexOf('=')+1).split(";")[0];

                    FileOutputStream fOut = null;

                    File f=null;
                    try {
                        // The body is written to a temporary file so that Picasso can load it as a
                        // File; the finally block closes the response and the stream whether or
                        // not the copy worked.
                        f = File.createTempFile("der", "dgj");
                         fOut = new FileOutputStream(f);
                        org.apache.commons.io.IOUtils.copy(inp,fOut);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        response.close();
                        if (fOut != null) fOut.close();
                    }

                    // Made final for use in the Runnable; it is null if creating the temporary
                    // file failed.
                    final File tmp=f;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The form may have been left before the captcha came.
                            if (!isAdded()) return;
                            com.squareup.picasso.Picasso.with(getActivity()).load(tmp).into(captchaImage);
                        }
                    });

                }


            }
        });

    }

    /**
     * Checks the current mediaType and selectedUri against the fetched limits.
     */
    public boolean isSelectionValid() {
        return isWithinLimit(mediaType, selectedUri);
    }

    /**
     * Returns false when the size is unknown or the limits are not fetched yet. A type containing
     * "video" uses the video limit, and any other type uses the image limit. For example, a 5000
     * KB video against a limit of 4096 gives false.
     */
    public boolean isWithinLimit(String type, Uri uri) {
        long fileSize = getFileSizeKb(uri);
        long limit;
        if (fileSize == -1 || limits == null)
            return false;
        if (type.contains("video"))
            limit = limits.getVideoLimit();
        else
            limit = limits.getImageLimit();
        return fileSize <= limit;
    }

    /**
     * Reads the whole stream to count its bytes, then divides by 1024 as integers, so 2047 bytes
     * gives 1. When openStream returns null, reading it throws a NullPointerException, which is
     * caught and turned into -1.
     */
    public long getFileSizeKb(Uri uri) {
        if (uri == null) return -1;
        int kb;
        // The bytes are counted, since available() need not be the size.
        try (InputStream in = openStream(uri)) {
            kb = (int) (org.apache.commons.io.IOUtils.skip(in, Long.MAX_VALUE) / 1024);
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
            return -1;
        }
        return kb;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the URI is saved; Uri is Parcelable, so it can go straight into the Bundle.
        outState.putParcelable("selectedUri", selectedUri);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedUri = savedInstanceState.getParcelable("selectedUri");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //cancelled with no pending captured file: hide the size and return
        if (resultCode == Activity.RESULT_CANCELED) {
            if (pendingUri == null) {
                selectedSizeText.setVisibility(View.GONE);
                return;
            }
        }
        // When a cancel comes with pendingUri set, the code does not return here and goes on to
        // the switch.
        switch (requestCode) {
            case 101://picture taken by the camera into the pending file

                // A captured image is taken only when it is within the image limit; otherwise the
                // previous selection stays.
                if (isWithinLimit("image", pendingUri)) {
                    selectedUri = Uri.parse(pendingUri.toString());
                    mediaType = "image";
                    if (!isSelectionValid())
                        setLimitBackground(android.R.color.holo_red_light);
                    else
                        setLimitBackground(android.R.color.white);

                    showImagePreview();
                }

                break;
            case 102://file picked by the browse action
                if (resultCode == Activity.RESULT_OK) {

                    // The resolver may give no type; a null type or a type without "image" is
                    // treated as video.
                    String type = getMimeType(data.getData());

                    selectedUri = data.getData();

                    if (type != null && type.contains("image")) {
                        mediaType = "image";
                        showImagePreview();
                    } else {
                        mediaType = "video";
                        showVideoPreview();
                    }

                    // A browsed file is kept whatever its size; an over-limit file only gets the
                    // red background.
                    if (!isSelectionValid())
                        setLimitBackground(android.R.color.holo_red_light);
                    else
                        setLimitBackground(android.R.color.white);

                }

                break;

            case 103://video recorded by the camera into the pending file

                // A recorded video is taken only when it is within the video limit.
                if (isWithinLimit("video", pendingUri)) {
                    selectedUri = Uri.parse(pendingUri.toString());
                    mediaType = "video";

                    if (!isSelectionValid())
                        setLimitBackground(android.R.color.holo_red_light);
                    else
                        setLimitBackground(android.R.color.white);

                    showVideoPreview();
                }
                break;
            default:
                break;
        }

        // Runs after every case, unknown request codes included, so the size text follows the
        // current selectedUri.
        showSelectedSize();

    }

    /**
     * Type 0 creates an image file and type 1 a video file; any other value leaves mediaFile as it
     * was and returns it.
     */
    public File createMediaFile(int type) {
        switch (type) {
            case 0:
                mediaFile = FileUtils.newImageFile();
                break;
            case 1:
                mediaFile = FileUtils.newVideoFile();
                break;
            default:
                break;
        }

        return mediaFile;
    }

    /**
     * Returns null when the resolver knows no type for the URI.
     */
    public String getMimeType(Uri uri) {
        return getContext().getContentResolver().getType(uri);
    }

    /**
     * Maps the resolver's MIME type to a file extension, for example image/jpeg to jpg.
     */
    public String getExtension(Uri uri) {
        ContentResolver contentResolver = getContext().getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
    }

    public void showImagePreview() {
        // Clears the old drawable before the new bitmap is decoded; if decoding yields null the
        // preview stays empty.
        previewImage.setImageResource(0);
        previewImage.setVisibility(View.VISIBLE);
        placeholderText.setVisibility(View.GONE);
        Bitmap bmp = loadBitmap(selectedUri);
        previewImage.setImageBitmap(bmp);
        previewTypeIcon.setVisibility(View.GONE);
    }

    /**
     * inSampleSize 2 halves both width and height, so a 4000x3000 image decodes to 2000x1500 with
     * a quarter of the pixels. The stream is closed quietly after decoding.
     */
    public Bitmap loadBitmap(Uri uri) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        InputStream in = openStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        org.apache.commons.io.IOUtils.closeQuietly(in);
        return bitmap;

    }

    /**
     * Returns null when the file is not found, and callers handle that null themselves.
     */
    private InputStream openStream(Uri uri) {
        try {
            return getContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When no frame can be taken, the preview and the type icon are hidden, and the placeholder
     * stays hidden.
     */
    public void showVideoPreview() {
        placeholderText.setVisibility(View.GONE);
        try {
            Bitmap bmp = extractVideoFrame(selectedUri);
            previewImage.setVisibility(View.VISIBLE);
            previewTypeIcon.setVisibility(View.VISIBLE);
            previewImage.setImageBitmap(bmp);
        } catch (Throwable e) {
            e.printStackTrace();
            previewImage.setVisibility(View.GONE);
            previewTypeIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Takes the frame closest to 1 microsecond, so the first frame, which OPTION_CLOSEST looks up
     * without snapping to a sync frame. Any exception is wrapped in a Throwable, and the retriever
     * is released in the finally block either way.
     */
    public Bitmap extractVideoFrame(Uri uri) throws Throwable {
        Bitmap bitmap;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();

            mediaMetadataRetriever.setDataSource(getContext(), uri);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);

        } catch (Exception e) {
            e.printStackTrace();
            throw (new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage()));
        } finally {
            if (mediaMetadataRetriever != null)
                mediaMetadataRetriever.release();
        }
        return bitmap;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.report_captcha_reload:
                // The captcha is reloaded with the activity's base context, which is also used for
                // the spin animation.
                loadCaptcha(getActivity().getBaseContext());
                break;
            case R.id.report_preview:
            case R.id.report_preview_type:
                // Opens the selected media in an external app picked from a chooser.
                Intent i = new Intent(Intent.ACTION_VIEW);

                // Content URIs get their MIME type from the resolver. Other schemes use what
                // follows the last dot of the URI string as the extension.
                if (selectedUri.getScheme().equals("content")) {

                    i.setDataAndType(selectedUri, getMimeType(selectedUri));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                } else {
                    String fullPath = selectedUri.toString();
                    // For example, a URI ending in clip.mp4 gives mp4, which MimeTypeMap maps to a
                    // video type.
                    String extension = fullPath.substring(fullPath.lastIndexOf('.') + 1);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    i.setDataAndType(selectedUri, mimeType);
                }
                // Lets the chosen app read and write the content URI and start in a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                startActivity(Intent.createChooser(i, "انتخاب پخش کننده مورد نظر :"));
                break;
        }
    }
    /**
     * Falls back to getMainActivity when no context is given, and skips the animation if both are
     * null.
     */
    public void animateCaptchaReload(Context c){
        if(c==null){

            c = getMainActivity();
        }
        if (c!=null){
            Animation rotateAnimation = AnimationUtils.loadAnimation(c, R.anim.rotate);

            captchaReload.startAnimation(rotateAnimation);
        }


    }

    public Uri getUriForFile(File file) {
        // The authority is the package name plus .provider, and it has to match the FileProvider
        // declared for the app. The result is stored so that onActivityResult can check the
        // captured file.
        pendingUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
        return pendingUri;
    }

    public void showTooLargeMessage() {
        // Scrolls the form so the limit text is in view next to the toast.
        container.requestChildFocus(limitText, limitText);
        Toast.makeText(getContext(), "حجم فایل از حد مجاز بیشتر است", Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the fetched video and image limits, which are compared against sizes in KB.
     */
    public static class SizeLimits {

        private long videoLimit, imageLimit;

        SizeLimits(long videoLimit, long imageLimit) {
            this.videoLimit = videoLimit;
            this.imageLimit = imageLimit;
        }

        public long getVideoLimit() {
            return videoLimit;
        }

        public long getImageLimit() {
            return imageLimit;
        }
    }
}
