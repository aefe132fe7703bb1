/*
 * Drives a RecyclerView over a mixed list in which String entries become section headers and
 * NewsModel entries become news rows, optionally followed by one reload footer. getItemViewType
 * picks the row kind from the entry's class and position, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder then casts the entry to what that holder expects, so each
 * position must hold a String or a NewsModel. Header and news holders report clicks to the one
 * NewsClickListener with their position in the full list, headers included, while the footer
 * reports to the ReloadListener. Category names come from a table read once in the constructor.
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

import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final NewsClickListener newsListener;
    private final ReloadListener reloadListener;
    /**
     * Set to true by isReloadShown whenever a reload listener exists; nothing in this class sets
     * it back to false.
     */
    private boolean showReload;
    private final List<CategoryModel> categories;
    /**
     * Not final, because setItems swaps in a new list. Held by reference, so appendNews also grows
     * the caller's list.
     */
    private List<Object> items;

    public interface NewsClickListener {
        void onItemClick(View v, int position);

        void onHeaderClick(View v, int position);
    }

    public interface ReloadListener {
        void onReloadClick(View v, int position);
    }

    public class HeaderViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final TextView titleView;
        final NewsClickListener listener;

        public HeaderViewHolder(View itemView, NewsClickListener listener) {
            super(itemView);
            titleView = itemView.findViewById(R.id.list_header_title);
            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition counts every row, so the listener gets the index into items with
            // headers included: for items ["A", n1, "B", n2], a tap on the "B" header reports 2.
            listener.onHeaderClick(v, getLayoutPosition());
        }

        public void bind(String item) {
            titleView.setText(item);
        }
    }

    public class NewsViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final ImageView imageView;
        final TextView timeView;
        final TextView titleView;
        final TextView supertitleView;
        final RelativeLayout container;
        final NewsClickListener listener;

        public NewsViewHolder(View itemView, NewsClickListener listener) {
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
            // The reported position indexes items directly, because headers occupy their own
            // entries in the list.
            listener.onItemClick(v, getLayoutPosition());
        }

        public void bind(NewsModel item) {
            titleView.setText(item.getTitle());

            // Both branches reset the title's layout rules because holders are recycled. With a
            // supertitle the title sits below it, and without one it aligns to the image's top.
            // The rule from the other case is removed first so the two never combine.
            if (!item.getRutitr().equals("")) {
                supertitleView.setText(item.getRutitr());
                supertitleView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        titleView.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_TOP);
                params.addRule(RelativeLayout.BELOW, R.id.news_list_supertitle);
                titleView.setLayoutParams(params);
            } else {
                supertitleView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        titleView.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.ALIGN_TOP, R.id.news_list_image);
                titleView.setLayoutParams(params);
            }
            // The time line reads as relative time, a bar, then the category title, which is empty
            // when no category matches.
            timeView.setText(String.format("%s | %s", TimeFormat.relativeTime(item.getPdate()),
                    getCategoryTitle(item)));

            if (item.getNvimg() != null && !item.getNvimg().equals("")) {
                // NO_CACHE skips reading Picasso's disk cache and NO_STORE skips writing to it.
                // The tag groups these requests so that Picasso's pause, resume or cancel calls
                // for that tag reach them.
                Picasso.with(itemView.getContext())
                        .load(item.getNvimg())
                        .resizeDimen(R.dimen.news_list_image_width, R.dimen.news_list_image_height)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .tag("IMAGELIST " + item.getService_id())
                        .into(imageView);
            } else {
                Picasso.with(itemView.getContext())
                        .load(R.drawable.placeholder)
                        .resizeDimen(R.dimen.news_list_image_width, R.dimen.news_list_image_height)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .into(imageView);
            }
        }
    }

    public class FirstNewsViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final TextView titleView;
        final TextView subtitleView;
        final NewsClickListener listener;
        final ImageView backgroundView;

        public FirstNewsViewHolder(View itemView, NewsClickListener listener) {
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

        public void bind(NewsModel item) {
            titleView.setText(item.getTitle());
            subtitleView.setText(String.format("%s | %s", TimeFormat.relativeTime(item.getPdate()),
                    getCategoryTitle(item)));

            if (item.getNvimg() != null && !item.getNvimg().equals("")) {
                // fit() sizes the image to the background view's measured bounds, so Picasso waits
                // until that view has been laid out before decoding.
                Picasso.with(itemView.getContext())
                        .load(item.getNvimg())
                        .fit()
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .tag("IMAGELIST " + item.getService_id())
                        .into(backgroundView);
            } else {
                Picasso.with(itemView.getContext())
                        .load(R.drawable.placeholder)
                        .networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE)
                        .fit()
                        .into(backgroundView);
            }
        }
    }

    public class ReloadViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        final ContentLoadingProgressBar progressBar;
        final TextView placeholderView;
        final ReloadListener listener;

        public ReloadViewHolder(View itemView, ReloadListener listener) {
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
        // Types are checked in the order reload, header, first news; any other value, TYPE_NEWS
        // included, falls through to the ordinary news layout.
        if (viewType == TYPE_RELOAD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_news_list_reload, parent, false);
            return new ReloadViewHolder(view, reloadListener);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(view, newsListener);
        } else if (viewType == TYPE_FIRST_NEWS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_news_list_first, parent, false);
            return new FirstNewsViewHolder(view, newsListener);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_news_list_item, parent, false);
            return new NewsViewHolder(view, newsListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reload holders match no branch and stay as inflated. The casts rely on getItemViewType
        // having placed a String under each header and a NewsModel under each news row.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind((String) items.get(position));
        } else if (holder instanceof NewsViewHolder) {
            ((NewsViewHolder) holder).bind((NewsModel) items.get(position));
        } else if (holder instanceof FirstNewsViewHolder) {
            ((FirstNewsViewHolder) holder).bind((NewsModel) items.get(position));
        }
    }

    public boolean isReloadShown() {
        // The flag turns true as soon as a reload listener is present. With the two-argument
        // constructor the listener is null, so the footer never appears.
        if (reloadListener != null) showReload = true;
        return showReload;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer: five items with a reload listener give six rows, with the
        // footer at position 5.
        return items.size() + (isReloadShown() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer test comes first, so items.get is never called with items.size(). A String
        // then wins over position 0, so a list that opens with a header has no first-news row:
        // [n1, n2] gives first news at 0 and news at 1, while ["Today", n1] gives a header at 0
        // and plain news at 1.
        if (position == items.size() && isReloadShown())
            return TYPE_RELOAD;
        else if (items.get(position) instanceof String)
            return TYPE_HEADER;
        else if (position == 0)
            return TYPE_FIRST_NEWS;
        else
            return TYPE_NEWS;
    }

    /**
     * Scans every category and keeps the last one whose rid equals the item's cat_id, returning an
     * empty string when none matches.
     */
    private String getCategoryTitle(NewsModel news) {
        String catName = "";
        for (CategoryModel categoryModel : categories) {
            if (categoryModel.getRid() == news.getCat_id())
                catName = categoryModel.getTitle();
        }
        return catName;
    }

    public NewsListAdapter(List<Object> newsList, NewsClickListener clickListener) {
        items = newsList;
        newsListener = clickListener;
        reloadListener = null;

        // The category table is read once here, so categories stored later are not picked up by
        // this adapter.
        categories = BaseModel.newListAll(CategoryModel.class);
    }

    public NewsListAdapter(List<Object> newsList, NewsClickListener newsListener, ReloadListener reloadListener) {
        items = newsList;
        this.newsListener = newsListener;
        this.reloadListener = reloadListener;

        categories = BaseModel.newListAll(CategoryModel.class);
    }

    /**
     * New items go after the current entries and before the footer: with 10 items, adding 5
     * inserts positions 10 to 14 and pushes the footer to 15. An empty list notifies a range of
     * zero.
     */
    public void appendNews(List<NewsModel> newsList) {
        int position = items.size();
        items.addAll(newsList);
        notifyItemRangeInserted(position, newsList.size());
    }

    /**
     * Replaces the list reference and redraws every row; the category table is not read again.
     */
    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The values only need to be distinct; getItemViewType returns them and onCreateViewHolder
     * compares against them.
     */
    private final static int TYPE_NEWS = 1;
    private final static int TYPE_RELOAD = 2;
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_FIRST_NEWS = 3;
}
