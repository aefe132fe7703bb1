/*
 * Builds the detail screen for the one news item passed in the arguments. onViewCreated fills the
 * header from the item at once, wires the floating buttons, then loads the body by one of three
 * paths. A saved later item already carries its body, offline mode reads the stored body, and
 * otherwise the body is fetched, saved and shown. Any body error shows a placeholder whose retry
 * runs the same choice again. Tag, link and related-item clicks come back through
 * ArticleViewHelper's callbacks and open new screens through the main activity.
 */
package com.garmeria.irib.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.ApiConfig;
import com.garmeria.irib.R;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.listeners.FabActionListener;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.BodyModel;
import com.garmeria.irib.model.LaterModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.RelatedModel;
import com.garmeria.irib.util.ArticleViewHelper;
import com.garmeria.irib.util.TimeFormat;
import com.garmeria.view.Placeholder;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one news item. The header fields, image, tags and source come with the item; the body and
 * related items come from a saved LaterModel, from the database when offline, or from the server
 * (and are then saved).
 */
public class NewsDetailFragment extends BaseMainFragment implements ArticleViewHelper.ClickListener, Placeholder.OnRetryClickListener {

    private NewsModel news;
    private ArticleViewHelper articleViewHelper;
    private ImageView imageView;
    private TextView supertitleView;
    private TextView titleView;
    private TextView dateView;
    private TextView categoryView;
    private TextView leadView;
    private TextView bodyView;
    private TextView sourceView;
    private LinearLayout tagsContainer;
    private LinearLayout relatedContainer;
    private ContentLoadingProgressBar progressBar;
    private Placeholder placeholder;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton commentsButton;
    private FloatingActionButton laterButton;
    private FloatingActionButton shareButton;

    public static NewsDetailFragment newInstance(NewsModel news) {
        Bundle args = new Bundle();
        // Stored as a Serializable, so the item outlives fragment recreation with its runtime
        // class intact; loadBody relies on that class to recognise a saved later item.
        args.putSerializable("news", news);
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so news is set before any view code uses it.
        news = (NewsModel) getArguments().getSerializable("news");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_item_detail, container, false);

        imageView = view.findViewById(R.id.detail_image);
        supertitleView = view.findViewById(R.id.detail_supertitle);
        titleView = view.findViewById(R.id.detail_title);
        dateView = view.findViewById(R.id.detail_date);
        categoryView = view.findViewById(R.id.detail_category);
        leadView = view.findViewById(R.id.detail_lead);
        bodyView = view.findViewById(R.id.detail_body);
        sourceView = view.findViewById(R.id.detail_source);
        tagsContainer = view.findViewById(R.id.detail_tags);
        relatedContainer = view.findViewById(R.id.detail_related);
        progressBar = view.findViewById(R.id.detail_progress);
        placeholder = view.findViewById(R.id.detail_placeholder);
        fabMenu = view.findViewById(R.id.detail_fab_menu);
        commentsButton = view.findViewById(R.id.detail_fab_comments);
        laterButton = view.findViewById(R.id.detail_fab_later);
        shareButton = view.findViewById(R.id.detail_fab_share);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created before showNews, which needs it for the tags and the source line.
        articleViewHelper = new ArticleViewHelper(this);
        placeholder.setOnRetryClickListener(this);

        // The header does not wait for the body: showNews uses only the item's own fields, while
        // loadBody may go to the network.
        showNews();
        bindFabMenu();
        loadBody();
    }

    private void showNews() {
        showText(supertitleView, news.getRutitr());
        titleView.setText(news.getTitle());
        dateView.setText(TimeFormat.formatTimestamp(news.getPdate()));
        categoryView.setText(news.getCatString());
        showText(leadView, news.getSnews());

        // Picasso loads the image asynchronously and shows the placeholder drawable meanwhile and
        // on failure. A tap opens ImageViewerFragment on the same URL.
        if (news.getNvimg() != null && !news.getNvimg().equals("")) {
            Picasso.with(getContext())
                    .load(news.getNvimg())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().showFragment(ImageViewerFragment.newInstance(news.getNvimg()), "", true);
                }
            });
        } else {
            // With no image, the view leaves the layout entirely instead of showing the
            // placeholder drawable.
            imageView.setVisibility(View.GONE);
        }

        // getTagsAsArray is called only when getTags is non-null.
        if (news.getTags() != null) {
            articleViewHelper.addTags(tagsContainer, news.getTagsAsArray());
        }
        if (news.getSourceDetail() != null) {
            articleViewHelper.bindSource(sourceView, news);
        } else {
            sourceView.setVisibility(View.GONE);
        }
    }

    /**
     * Optional fields hide their view when null or empty rather than leave a blank line.
     */
    private void showText(TextView view, String text) {
        if (text != null && !text.equals("")) {
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The "later" button shows whether the item is saved; FabActionListener flips it on click.
     */
    private void bindFabMenu() {
        // Each button gets its own FabActionListener with a distinct code for comments, later and
        // share.
        commentsButton.setOnClickListener(new FabActionListener(this, 0));
        laterButton.setOnClickListener(new FabActionListener(this, 1));
        shareButton.setOnClickListener(new FabActionListener(this, 2));

        // The stored state picks the starting icon and label: a cross to remove the item when it
        // is saved, the later icon to add it when it is not.
        if (BaseModel.isExist(LaterModel.class, news.getRid())) {
            laterButton.setImageResource(R.drawable.ic_cross);
            laterButton.setLabelText("حذف از لیست سرفرصت");
        } else {
            laterButton.setImageResource(R.drawable.ic_action_later);
            laterButton.setLabelText("اضافه به لیست سرفرصت");
        }
    }

    private void loadBody() {
        // A saved later item carries its own body. No related items are kept with it, so null
        // leaves the related section empty.
        if (news instanceof LaterModel) {
            LaterModel later = (LaterModel) news;
            showBody(later.getBody(), later.getComments_view_status(), null);
        } else if (ApiConfig.networkState == 0) {
            BodyModel body = news.getBodyModel();
            if (body != null) {
                showBody(body.getBody(), body.getComments_view_status(), body.getRelated_content());
            } else {
                showError(R.string.error_network);
            }
        } else {
            // The progress bar shows only on this path; showBody and showError both hide it.
            progressBar.show();
            ApiClient.createApi()
                    .getNewsBody(Language.code, news.getRid())
                    .enqueue(new Callback<BodyModel>() {
                        @Override
                        public void onResponse(Call<BodyModel> call, Response<BodyModel> response) {
                            BodyModel body = response.body();
                            if (body != null) {
                                // The body is tagged with the current language and saved before
                                // the isAdded check. The fetch is kept even if the user has left.
                                body.setLang(Language.code);
                                BodyModel.saveOrUpdate(body);
                            }
                            // Once the fragment is detached its views may be gone, so nothing is
                            // shown.
                            if (!isAdded()) return;
                            if (body != null) {
                                showBody(body.getBody(), body.getComments_view_status(), body.getRelated_content());
                            } else {
                                // A reply without a body, such as an error status, shows the
                                // general error with retry.
                                showError(R.string.error_general);
                            }
                        }

                        @Override
                        public void onFailure(Call<BodyModel> call, Throwable t) {
                            if (!isAdded()) return;
                            // A ConnectException means the server could not be reached, so the
                            // network message appears. Other failures, such as timeouts or parse
                            // errors, get the general one.
                            showError(t instanceof ConnectException ? R.string.error_network : R.string.error_general);
                        }
                    });
        }
    }

    /**
     * The FAB menu appears only now, because the comments and "later" actions read the saved body.
     */
    private void showBody(String body, boolean commentsVisible, List<RelatedModel> related) {
        progressBar.hide();
        placeholder.setVisibility(View.GONE);
        // Html.fromHtml turns the stored HTML into styled text for the body view.
        bodyView.setText(Html.fromHtml(body));
        if (related != null) {
            articleViewHelper.addRelatedItems(relatedContainer, related);
        }
        // The comments button shows only when the body's comments flag is true; the other buttons
        // stay as they are.
        commentsButton.setVisibility(commentsVisible ? View.VISIBLE : View.GONE);
        fabMenu.setVisibility(View.VISIBLE);
    }

    /**
     * The header views stay visible. Retry is always offered because every error here comes from
     * loading the body.
     */
    private void showError(int messageId) {
        progressBar.hide();
        placeholder.setMessageText(getString(messageId));
        placeholder.setRetryVisible(true);
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Retry repeats the whole path choice, so if networkState has changed since the first try,
        // a different path may be taken.
        placeholder.setVisibility(View.GONE);
        loadBody();
    }

    /**
     * A related item is opened from the database when it is stored there; otherwise it is fetched
     * first.
     */
    @Override
    public void onItemClick(View view, int recordId) {
        NewsModel related = BaseModel.newFindById(NewsModel.class, recordId);
        if (related != null) {
            openNews(related);
            return;
        }
        ApiClient.createApi()
                .getNews(Language.code, "json", recordId)
                .enqueue(new Callback<NewsModel>() {
                    @Override
                    public void onResponse(Call<NewsModel> call, Response<NewsModel> response) {
                        if (!isAdded()) return;
                        if (response.body() != null) {
                            openNews(response.body());
                        } else {
                            // A missing item gets a short toast instead of the placeholder,
                            // because the current item stays on screen.
                            Toast.makeText(getContext(), R.string.error_general, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<NewsModel> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void openNews(NewsModel item) {
        getMainActivity().showFragment(NewsDetailFragment.newInstance(item), "", true);
    }

    @Override
    public void onTagClick(View v) {
        // The tag's visible text is the search query. The view must be a TextView, or the cast
        // throws.
        String tag = ((TextView) v).getText().toString();
        getMainActivity().showFragment(SearchFragment.newInstance(tag), R.string.nav_search, true);
    }

    @Override
    public void onLinkClick(View v, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // createChooser always asks the user which app opens the link, even when a default browser
        // is set.
        startActivity(Intent.createChooser(intent, getString(R.string.choose_browser)));
    }

    public FloatingActionMenu getFabMenu() {
        return fabMenu;
    }

    public FloatingActionButton getLaterButton() {
        return laterButton;
    }

    public NewsModel getNews() {
        return news;
    }
}
