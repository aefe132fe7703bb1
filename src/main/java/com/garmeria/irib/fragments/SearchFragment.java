/*
 * Searches news by the text in the query input: the Validator requires non-empty text, and on
 * success loadPage calls the search API. showResults then fills the list, or the Placeholder shows
 * a message with or without retry. A query passed as SEARCH_ARG is put into the input and searched
 * at once. The results adapter is static, so a recreated view shows the last results until the
 * fragment detaches. Tapping a result opens NewsDetailFragment through the main activity.
 */
package com.garmeria.irib.fragments;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.adapter.NewsAdapter2;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.view.Placeholder;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.net.ConnectException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SearchFragment extends BaseMainFragment implements View.OnClickListener, Validator.ValidationListener {

    @NotEmpty
    private AppCompatEditText queryInput;
    private ImageButton submitButton;
    private RecyclerView resultList;
    private Placeholder placeholder;
    private int page = 1;
    private Validator validator;
    private ContentLoadingProgressBar progressBar;
    /**
     * Static, so it is shared by all instances and outlives the view; onDetach clears it.
     */
    private static NewsAdapter2 resultsAdapter;

    /**
     * An empty query string leaves the input blank and starts no search.
     */
    public static SearchFragment newInstance(String query) {
        Bundle args = new Bundle();
        args.putString("SEARCH_ARG", query);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        queryInput = view.findViewById(R.id.search_query);
        submitButton = view.findViewById(R.id.search_submit);
        resultList = view.findViewById(R.id.search_result);
        progressBar = view.findViewById(R.id.search_progress);
        placeholder = view.findViewById(R.id.search_placeholder);
        // Assumes the fragment was created through newInstance, so the arguments exist.
        String query = getArguments().getString("SEARCH_ARG");
        assert query != null;
        if (!query.equals("")) {
            queryInput.setText(query);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        submitButton.setOnClickListener(this);
        placeholder.setOnRetryClickListener(new Placeholder.OnRetryClickListener() {
            @Override
            public void onClick(View v) {
                page =1;
                loadPage(0);
            }
        });

        validator = new Validator(this);
        validator.setValidationListener(this);
        // Shows the results kept from an earlier view without a new request.
        if (resultsAdapter != null) {

            placeholder.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            resultList.setAdapter(resultsAdapter);
            resultList.setLayoutManager(new LinearLayoutManager(getContext()));
            resultList.addItemDecoration(new com.jalvenex.recycler.DividerDecoration.Builder(getContext()).build());

        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            String query = bundle.getString("SEARCH_ARG");
            // A query passed in starts a search without a tap, through the same validation path.
            if (query!=null && !query.equals("")) {
                validator.validate();
            }
        }
    }

    @Override
    public void onClick(View v) {
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        // A new search starts again from the top of the list.
        page = 1;
        loadPage(0);

    }

    private void showResults(final List<NewsModel> results, final int position) {
        if (!isAdded())
            return;
        // An empty or missing list shows the message without the retry button.
        if (results == null || results.size() == 0) {
            showMessage("موردی یافت نشد", false);
            return;
        }
        // The click handler reads from this results list; its position parameter hides the outer
        // one.
        resultsAdapter = new NewsAdapter2(results, new NewsAdapter2.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                getMainActivity().showFragment(NewsDetailFragment.newInstance(results.get(position)), "", true);
            }
        });
        resultList.setAdapter(resultsAdapter);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        // A divider is added only when none exists, so repeated searches do not stack dividers.
        if (resultList.getItemDecorationCount() == 0)
            resultList.addItemDecoration(new com.jalvenex.recycler.DividerDecoration.Builder(getContext()).build());
        // Position is 0 for every search started here, so the list opens at the top.
        resultList.scrollToPosition(position);
        showResultList();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failed view gets the same message: an edit text shows it as its error, and any
        // other view shows it as a toast.
        for (ValidationError error : errors) {
            final View view = error.getView();
            final String message = getContext().getResources().getString(R.string.form_edittext_validation);
            if (view instanceof AppCompatEditText) {
                ((AppCompatEditText) view).setError(message);
            } else
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resultsAdapter = null;
    }

    /**
     * Shows the progress bar and hides the placeholder, then sends the current input text with
     * Language.code. The callbacks end in showResults or in a message with retry.
     */
    private void loadPage(final int position) {
        progressBar.show();
        placeholder.setVisibility(View.GONE);
        ApiClient.createApi().sendSearch(Language.code, "json", queryInput.getText().toString())
                .enqueue(new Callback<List<NewsModel>>() {
                    @Override
                    public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                        // An error status is a failed search, not an empty one.
                        if (!response.isSuccessful()) {
                            // An HttpException is not a ConnectException, so error statuses show
                            // the general error with retry.
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        showResults(response.body(), position);
                    }

                    @Override
                    public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                        t.printStackTrace();
                        // Connection failures get the network message and all other failures the
                        // general one, both with the retry button shown.
                        if (t instanceof ConnectException)
                            showMessageResource(R.string.error_network, true);
                        else
                            showMessageResource(R.string.error_general, true);
                    }
                });
    }

    public void showResultList() {
        // Guards against responses that arrive after the fragment is gone.
        if (!isAdded()) return;
        placeholder.setVisibility(View.GONE);
        progressBar.hide();
        resultList.setVisibility(View.VISIBLE);
    }

    public void showMessage(String message, boolean retry) {
        // The retry visibility is set before the message is shown.
        placeholder.setRetryVisible(retry);
        showError(message);
    }

    public void showMessageResource(int id, boolean retry) {
        // getResources needs an attached fragment, so late callbacks stop here.
        if (!isAdded())
            return;
        showMessage(getResources().getString(id), retry);
    }

    /**
     * Hides the progress bar and the list, then shows the placeholder with the message.
     */
    public void showError(String message) {
        progressBar.hide();
        resultList.setVisibility(View.GONE);
        placeholder.setMessageText(message);
        placeholder.setVisibility(View.VISIBLE);
    }
}
