/*
 * Feeds a RecyclerView with a list of news items plus one footer row that sits after the last
 * item. Position 0 uses a large first-news layout, later positions use the standard layout, and
 * position news.size() is the footer. Every holder reports to the single NewsActionListener, news
 * rows as item clicks and the footer as a reload click. appendNews adds items at the end and
 * prependNews adds them at the top. setCompleted switches the footer to a completion text on its
 * next bind.
 */
package com.garmeria.irib.adapter;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.garmeria.irib.R;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.util.TimeFormat;

import java.util.ArrayList;
import java.util.List;

public class PagedNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final NewsActionListener listener;
    protected final List<CategoryModel> categories;
    protected List<NewsModel> news;

    public interface NewsActionListener {
        void onItemClick(View v, int position);

        void onReloadClick(View v, int position);
    }

    public class NewsViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final ImageView imageView;
        final TextView timeView;
        final TextView titleView;
        final TextView supertitleView;
        final RelativeLayout container;
        final NewsActionListener listener;

        public NewsViewHolder(View itemView, NewsActionListener listener) {
            super(itemView);
            this.listener = listener;

            imageView = itemView.findViewById(R.id.news_list_image);
            container = itemView.findViewById(R.id.news_list_container);
            titleView = itemView.findViewById(R.id.news_list_title);
            timeView = itemView.findViewById(R.id.news_list_time);
            supertitleView = itemView.findViewById(R.id.news_list_supertitle);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no header rows, the layout position is the index into news.
            listener.onItemClick(v, getLayoutPosition());
        }
    }

    public class FirstNewsViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final TextView titleView;
        final TextView subtitleView;
        final NewsActionListener listener;
        final ImageView backgroundView;

        public FirstNewsViewHolder(View itemView, NewsActionListener listener) {
            super(itemView);

            titleView = itemView.findViewById(R.id.news_list_first_title);
            subtitleView = itemView.findViewById(R.id.news_list_first_subtitle);
            backgroundView = itemView.findViewById(R.id.news_list_first_background);
            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }
    }

    public class ReloadViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final ContentLoadingProgressBar progressBar;
        final TextView placeholderView;
        final NewsActionListener listener;

        public ReloadViewHolder(View itemView, NewsActionListener listener) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.news_list_reload_progress);
            placeholderView = itemView.findViewById(R.id.news_list_reload_placeholder);
            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onReloadClick(v, getLayoutPosition());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All three layouts are inflated on every call, and createViewHolderForType keeps only the
        // one matching viewType; the other two views are dropped.
        return createViewHolderForType(
                viewType,
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_list_item, parent, false),
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_list_reload, parent, false),
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_list_first, parent, false)
        );
    }

    /**
     * Reload and first-news types get their own holders; TYPE_NEWS and any other value fall to the
     * standard news holder.
     */
    public RecyclerView.ViewHolder createViewHolderForType(int viewType, View viewNews, View viewReload, View viewFirst) {
        switch (viewType) {
            case TYPE_RELOAD:
                return new ReloadViewHolder(viewReload, listener);
            case TYPE_FIRST_NEWS:
                return new FirstNewsViewHolder(viewFirst, listener);
            default:
                return new NewsViewHolder(viewNews, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by the holder's class, not the view type, so a standard news holder at
        // position 0 is bound as standard news.
        if (holder instanceof NewsViewHolder) {
            NewsViewHolder nvh = (NewsViewHolder) holder;
            NewsModel item = news.get(position);

            nvh.titleView.setText(item.getTitle());

            // Both branches reset the title's rules because holders are recycled. The title goes
            // below a non-empty supertitle, or aligns to the image's top when the supertitle is
            // empty, after removing the other case's rule.
            if (!item.getRutitr().equals("")) {
                nvh.supertitleView.setText(item.getRutitr());
                nvh.supertitleView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        nvh.titleView.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_TOP);
                params.addRule(RelativeLayout.BELOW, R.id.news_list_supertitle);
                nvh.titleView.setLayoutParams(params);
            } else {
                nvh.supertitleView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        nvh.titleView.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.ALIGN_TOP, R.id.news_list_image);
                nvh.titleView.setLayoutParams(params);
            }

            nvh.timeView.setText(String.format("%s | %s", TimeFormat.relativeTime(item.getPdate()),
                    getCategoryTitle(item)));

            // A null or empty address loads the placeholder instead. The disk cache is neither
            // read (NO_CACHE) nor written (NO_STORE), and the tag lets Picasso pause or cancel
            // these requests as a group.
            if (item.getNvimg() != null && !item.getNvimg().equals("")) {
                Picasso.with(nvh.itemView.getContext())
                        .load(item.getNvimg())
                        .resizeDimen(R.dimen.news_list_image_width, R.dimen.news_list_image_height)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .tag("IMAGELIST " + item.getService_id())
                        .into(nvh.imageView);
            } else {
                Picasso.with(nvh.itemView.getContext())
                        .load(R.drawable.placeholder)
                        .resizeDimen(R.dimen.news_list_image_width, R.dimen.news_list_image_height)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .into(nvh.imageView);
            }
        } else if (holder instanceof FirstNewsViewHolder) {
            FirstNewsViewHolder fvh = (FirstNewsViewHolder) holder;
            NewsModel item = news.get(position);

            fvh.titleView.setText(item.getTitle());
            fvh.subtitleView.setText(String.format("%s | %s", TimeFormat.relativeTime(item.getPdate()),
                    getCategoryTitle(item)));

            if (item.getNvimg() != null && !item.getNvimg().equals("")) {
                Picasso.with(fvh.itemView.getContext())
                        .load(item.getNvimg())
                        .fit()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .tag("IMAGELIST " + item.getService_id())
                        .into(fvh.backgroundView);
            } else {
                Picasso.with(fvh.itemView.getContext())
                        .load(R.drawable.placeholder)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .fit()
                        .into(fvh.backgroundView);
            }
        } else {
            // Any holder that is neither kind of news holder is taken to be the footer.
            ReloadViewHolder rvh = (ReloadViewHolder) holder;
            // The footer binds with its progress hidden and its text shown. When completed, the
            // text changes and its click listener is removed, so taps no longer reach
            // onReloadClick.
            rvh.progressBar.hide();
            rvh.placeholderView.setVisibility(View.VISIBLE);
            if (showCompleted) {
                rvh.placeholderView.setText("اتمام");
                rvh.itemView.setOnClickListener(null);
            }
        }
    }

    private String getCategoryTitle(NewsModel news) {
        String catName = "";
        for (CategoryModel categoryModel : categories) {
            if (categoryModel.getRid() == news.getCat_id())
                catName = categoryModel.getTitle();
        }
        return catName;
    }

    @Override
    public int getItemCount() {
        // The footer row is always counted: 20 items give 21 rows, and an empty list still has the
        // footer at position 0.
        return news.size() + 1;
    }

    /**
     * Sets the flag only, with no notify call, so the footer shows the change the next time it is
     * bound.
     */
    public void setCompleted(boolean b) {
        showCompleted = b;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer test runs before the position-0 test, so an empty list yields a footer rather
        // than a first-news row that would read news.get(0).
        if (news.size() == position)
            return TYPE_RELOAD;
        else if (position == 0)
            return TYPE_FIRST_NEWS;
        else
            return TYPE_NEWS;
    }

    /**
     * The list is held by reference, so appendNews and prependNews change the caller's list too.
     */
    public PagedNewsAdapter(List<? extends NewsModel> newsList, NewsActionListener listener) {
        this.news = (List<NewsModel>) newsList;
        this.listener = listener;

        // Categories are read once here, so later additions are not seen by this adapter.
        categories = BaseModel.newListAll(CategoryModel.class);
    }

    public void appendNews(List<NewsModel> newsList) {
        // The old size is also the footer's old position: with 10 items, adding 5 fills positions
        // 10 to 14 and moves the footer to 15, which is getItemCount() - 1.
        int position = news.size();
        news.addAll(newsList);
        notifyItemRangeInserted(position, newsList.size());
        // The footer after them is bound again, so a tapped one shows its text again. After an
        // empty page it stays as the callback left it.
        if (!newsList.isEmpty()) notifyItemChanged(getItemCount() - 1);
    }

    public void prependNews(List<NewsModel> newsList) {
        // Both lists must be non-empty, because each is read at index 0. If the incoming list
        // starts with the same rid as the current top item, nothing is new and the method returns.
        NewsModel firstItem = news.get(0);
        if (firstItem.getRid() == newsList.get(0).getRid())
            return;
        List<NewsModel> tempList = new ArrayList<>();
        // Inside the loop, news names the incoming element and hides the field. Items are copied
        // until one equals the current top item: with top C and incoming [A, B, C, D], A and B are
        // copied, and if none equals it, all are copied.
        for (NewsModel news : newsList) {
            if (firstItem.equals(news))
                break;
            else tempList.add(news);
        }
        // Here news is the field again. The copied items go in at index 0 in their incoming order,
        // and only that range is reported as inserted.
        news.addAll(0, tempList);
        notifyItemRangeInserted(0, tempList.size());
    }

    private boolean showCompleted = false;
    /**
     * Visible to subclasses, which can return them from their own getItemViewType.
     */
    protected final static int TYPE_NEWS = 0;
    protected final static int TYPE_RELOAD = 1;
    protected final static int TYPE_FIRST_NEWS = 2;
}
