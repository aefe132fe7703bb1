/*
 * Shows one image, loaded from the URL in the fragment arguments, in a zoomable PhotoView, with
 * buttons to share its URL and save it. The fragment is its own Picasso Target. onPrepareLoad
 * shows the progress bar, onBitmapLoaded keeps the bitmap and shows the image container, and
 * onBitmapFailed shows the placeholder. The placeholder's retry click comes back through onClick
 * and starts loadImage again. Saving writes the kept bitmap through ImageStore under a name that
 * getFileName builds once per fragment from the current time.
 */
package com.garmeria.irib.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.garmeria.irib.R;
import com.garmeria.irib.util.ImageStore;
import com.garmeria.view.Placeholder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageViewerFragment extends BaseMainFragment implements Target, Placeholder.OnRetryClickListener {

    /**
     * Read from the "url" argument in onCreate and used both to load the image and as the shared
     * text.
     */
    private String imageUrl;
    /**
     * Set only by onBitmapLoaded, so it is null until the first successful load; saveImage passes
     * it on as it is.
     */
    private Bitmap bitmap;
    private PhotoView photoView;
    private ImageView shareButton;
    private ImageView downloadButton;
    private Placeholder placeholder;
    private ContentLoadingProgressBar progressBar;
    private RelativeLayout container;
    /**
     * Cached by getFileName, so every save from the same fragment instance uses one name.
     */
    private String fileName;

    public ImageViewerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ImageViewerFragment.
     */
    public static ImageViewerFragment newInstance(String url) {
        // The URL goes under the "url" key that onCreate reads back; arguments are kept when the
        // system recreates the fragment.
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the empty constructor is used directly, imageUrl
        // stays null.
        if (getArguments() != null) {
            imageUrl = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        photoView = view.findViewById(R.id.imagefrag_image);
        shareButton = view.findViewById(R.id.imagefrag_share);
        downloadButton = view.findViewById(R.id.imagefrag_download);
        placeholder = view.findViewById(R.id.imagefrag_placeholder);
        progressBar = view.findViewById(R.id.imagefrag_loading);
        // `this.` is needed because the container parameter of this method hides the field of the
        // same name.
        this.container=view.findViewById(R.id.imagefrag_container);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        placeholder.setOnRetryClickListener(this);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, imageUrl);
                // The chooser lets the user pick the app that receives the URL as plain text; the
                // Persian string is the chooser title.
                getContext().startActivity(Intent.createChooser(share, "به اشتراک گذاری تصویر"));
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is shown right after the call returns, whatever ImageStore did with
                // the bitmap.
                saveImage();
                Toast.makeText(getContext(), "عکس در گالری ذخیره گردید", Toast.LENGTH_LONG).show();

            }
        });
        // The load starts only after the retry and button listeners are set, so every callback
        // finds its views ready.
        loadImage();
    }

    private void saveImage() {
        // Empty description string; the activity is passed through to ImageStore together with the
        // content resolver.
        ImageStore.insertImage(getContext().getContentResolver(),bitmap,getFileName(), "", getActivity());
    }

    private void loadImage() {
        // The result comes back through this fragment's Target methods, not as a return value.
        Picasso.with(getContext()).load(imageUrl).into(this);
    }

    /**
     * Retry from the error placeholder: switch to the loading state first, then request the same
     * URL again.
     */
    @Override
    public void onClick(View view) {
        placeholder.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadImage();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        placeholder.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        // Kept so the download button can save exactly the bitmap that is on screen.
        this.bitmap=bitmap;
        photoView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        placeholder.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        placeholder.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Lazily builds the name once; for example, a time of 1234 ms gives "irib-1234.jpg", and later
     * calls return that same string.
     */
    public String getFileName() {
        if (fileName != null) return fileName;
        long time = System.currentTimeMillis();
        fileName =  "irib-" + time + ".jpg";
        return fileName;
    }
}
