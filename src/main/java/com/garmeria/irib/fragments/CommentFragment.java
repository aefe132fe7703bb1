/*
 * Lists the comments of one news item and lets the user write new ones or reply. newInstance
 * stores the item in the arguments, and onViewCreated reads it back as a NewsModel and starts
 * loadComments, which queries the API in the current language and switches between the list and a
 * placeholder. Swipe refresh and the placeholder's retry button both rerun loadComments. The
 * floating button and each reply click open CommentSendDialog, with type 0 for a new comment and
 * type 1 for a reply.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.CommentAdapter;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CommentModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.view.Placeholder;

import java.io.Serializable;
import java.net.ConnectException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentFragment extends BaseMainFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, Serializable {
    private RecyclerView commentList;
    private NewsModel news;
    private Placeholder placeholder;
    private FloatingActionButton sendButton;
    private ContentLoadingProgressBar loadingBar;
    private SwipeRefreshLayout refreshLayout;


    /**
     * The argument must be Serializable, and onViewCreated later casts it to NewsModel, so only a
     * serializable NewsModel works here.
     */
    public static CommentFragment newInstance(BaseModel inputNews) {
        Bundle parameters = new Bundle();
        parameters.putSerializable("NewsItem", (Serializable) inputNews);
        CommentFragment commentFragment = new CommentFragment();
        commentFragment.setArguments(parameters);
        return commentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);

        commentList = rootView.findViewById(R.id.comment_list);
        refreshLayout = rootView.findViewById(R.id.comment_swipe);
        placeholder = rootView.findViewById(R.id.comment_placeholder);
        sendButton = rootView.findViewById(R.id.comment_new);
        loadingBar = rootView.findViewById(R.id.comment_list_progress);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        news = (NewsModel) getArguments().getSerializable("NewsItem");

        sendButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);

        commentList.setLayoutManager(new LinearLayoutManager(getContext()));

        placeholder.setOnRetryClickListener(new Placeholder.OnRetryClickListener() {
            @Override
            public void onClick(View view) {
                // Retry shows the progress bar itself, while a swipe refresh relies on the
                // layout's own spinner.
                loadingBar.show();
                loadComments();
            }
        });

        loadComments();

        // The form status only hides the button; comments load either way.
        if (!news.getCommentFormStatus()) {
            sendButton.hide();
        }
    }

    @Override
    public void onRefresh() {
        loadComments();
    }

    /**
     * A new adapter is built for every answer, so a refresh replaces the whole list rather than
     * appending to it.
     */
    public void loadComments() {
        ApiClient.createApi()
                .fetchComments(Language.code, "json", news.getRid())
                .enqueue(new Callback<List<CommentModel>>() {
                    @Override
                    public void onResponse(Call<List<CommentModel>> call, final Response<List<CommentModel>> response) {
                        // The screen may have been left before the answer came.
                        if (!isAdded()) return;
                        // A null body, which Retrofit gives for an unsuccessful HTTP status, is
                        // treated like an empty list and shows the empty placeholder.
                        if (response.body() != null && !response.body().isEmpty()) {
                            CommentAdapter commentAdapter = new CommentAdapter(response.body(), new CommentAdapter.CommentClickListener() {
                                @Override
                                public void onReplyClick(int position) {
                                    // The position indexes the same list the adapter was built
                                    // from; the chosen comment gets the news title before it is
                                    // handed to the reply dialog as type 1.
                                    CommentModel comment = response.body().get(position);
                                    comment.setNews_title(news.getTitle());
                                    CommentSendDialog.newInstance(comment, 1).show(getMainActivity().fragmentManager, "CommentSend");
                                }
                            });
                            commentList.setAdapter(commentAdapter);
                            commentAdapter.notifyDataSetChanged();

                            showComments();
                        } else {
                            showEmpty();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<CommentModel>> call, Throwable t) {
                        if (!isAdded()) return;
                        loadingBar.hide();
                        commentList.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);

                        // A ConnectException shows the network message and any other failure the
                        // general one; retry is enabled in both cases.
                        if (t instanceof ConnectException) {
                            placeholder.setVisibility(View.VISIBLE);
                            placeholder.setMessageText(getResources().getString(R.string.error_network));
                            placeholder.setRetryEnabled(true);
                        } else {
                            placeholder.setVisibility(View.VISIBLE);
                            placeholder.setMessageText(getResources().getString(R.string.error_general));
                            placeholder.setRetryEnabled(true);
                        }
                    }
                });
    }

    /**
     * Both this and showEmpty stop the refresh spinner and hide the progress bar, so every answer
     * ends the loading state.
     */
    private void showComments() {
        refreshLayout.setRefreshing(false);
        loadingBar.hide();
        placeholder.setVisibility(View.GONE);
        commentList.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        loadingBar.hide();
        placeholder.setVisibility(View.VISIBLE);
        placeholder.setMessageText(getResources().getString(R.string.comment_placeholder));
        commentList.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        // Type 0 marks a new comment, which CommentSendDialog shows without the quoted reply
        // section.
        CommentModel comment = new CommentModel(0L, news.getRid());
        comment.setNews_title(news.getTitle());
        CommentSendDialog.newInstance(comment, 0).show(getMainActivity().fragmentManager, "CommentSend");
    }
}
