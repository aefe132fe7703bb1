/*
 * Fills article screen containers with related-article links, wrapped rows of tag labels and a
 * clickable source label, and sends every click to the one ClickListener given at construction.
 * The helper only builds views; what a click does is up to the listener. Related items are
 * inflated from a layout. Tag rows are built in code by measuring each label and starting a new
 * horizontal row once the running width reaches the screen width.
 */
package com.garmeria.irib.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.RelatedModel;
import com.garmeria.irib.model.SourcesModel;

import java.util.List;

public class ArticleViewHelper {

    /**
     * Receives every click from the views this helper creates; each added view's click handler
     * calls one of its three methods.
     */
    private final ClickListener listener;

    public ArticleViewHelper(final ClickListener listener) {
        this.listener = listener;
    }

    /**
     * Appends one inflated text row per related model, each with a document icon at the end;
     * existing children are kept, so calling twice adds the rows twice.
     */
    public void addRelatedItems(final LinearLayout viewSuggestionsContainer, final List<RelatedModel> relatedModels) {
        for (final RelatedModel related : relatedModels) {
            TextView textView = (TextView) LayoutInflater.from(viewSuggestionsContainer.getContext())
                    .inflate(R.layout.footer_text_item, viewSuggestionsContainer, false);
            textView.setText(related.getTitle());
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(viewSuggestionsContainer.getContext(), R.drawable.ic_action_document), null);
            textView.setCompoundDrawablePadding(20);


            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Passes the related record id, not the list position, as the second argument.
                    listener.onItemClick(v, related.getRecord_id());
                }
            });

            viewSuggestionsContainer.addView(textView);
            // Visibility is set inside the loop, so an empty list leaves the container's
            // visibility unchanged.
            viewSuggestionsContainer.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void addTags(final LinearLayout viewTagsContainer, final String[] tags) {
        WindowManager wm = (WindowManager) viewTagsContainer.getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth() - 10;
        int sum = 0;

        if (tags.length > 0) {
            LinearLayout tagsLayout = new LinearLayout(viewTagsContainer.getContext());
            tagsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tagsLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (String tag : tags) {
                TextView tv = new TextView(viewTagsContainer.getContext());
                tv.setText(tag);
                tv.setPadding(30, 0, 0, 0);
                tv.setTag("tags");
                tv.setPadding(0, 0, 30, 0);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onTagClick(view);
                    }
                });

                //calculate the text width
                tv.measure(0, 0);
                // measure(0, 0) passes UNSPECIFIED specs, so this is the label's natural width
                // including its padding.
                sum += tv.getMeasuredWidth();
                // If the very first tag alone reaches the width, the still-empty row is added
                // before it.
                if (sum >= width) {
                    viewTagsContainer.addView(tagsLayout);
                    tagsLayout = new LinearLayout(viewTagsContainer.getContext());
                    tagsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    tagsLayout.setOrientation(LinearLayout.HORIZONTAL);
                    tagsLayout.addView(tv);
                    sum = tv.getMeasuredWidth();

                } else {
                    tagsLayout.addView(tv);
                }
            }

            // The last row is added only here, because the loop adds a row only when it overflows.
            viewTagsContainer.addView(tagsLayout);

        }
    }

    /**
     * Looks up the source by the news item's source value and shows its title; the URL is parsed
     * only when the label is clicked.
     */
    public void bindSource(final TextView sourceView, final NewsModel news) {
        final SourcesModel source = SourcesModel.getSource(news.getSource());
        sourceView.setText(source.getTitle());
        sourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLinkClick(v, Uri.parse(source.getUrl()));
            }
        });
    }

    /**
     * Callbacks for the three kinds of clickable views; each one receives the clicked view.
     */
    public static interface ClickListener {
        void onItemClick(View view, int pos);

        void onTagClick(final View v);

        void onLinkClick(final View v, final Uri uri);
    }
}
