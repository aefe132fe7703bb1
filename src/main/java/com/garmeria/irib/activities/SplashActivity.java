/*
 * Startup screen that prepares local data and then opens MainActivity. onCreate runs its steps in
 * a fixed order, and navigateNext depends on two earlier ones: it reads needsSync, set by
 * checkDataEmpty, and the shared ApiConfig.networkState flag, set by checkNetwork. When required
 * tables are empty and the device is online, LoadDataTask fetches four lists in the background and
 * stores them through saveResponses before opening MainActivity. If that fails, a snackbar with a
 * retry action appears. When data already exists and the device is online, ApiClient.syncAll is
 * started and breaking-news extras from the launching intent are forwarded.
 */
package com.garmeria.irib.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.API.ApiConfig;
import com.garmeria.irib.R;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.BodyModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.NotifyModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.util.AppSettings;
import com.garmeria.irib.util.ConnectivityHelper;
import com.garmeria.irib.util.DeviceIdGenerator;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class SplashActivity extends BaseActivity {

    /**
     * True when any of the service, category or section tables is empty. checkDataEmpty sets it
     * before navigateNext reads it.
     */
    private boolean needsSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Initialize app
        initUniqueId();
        // With readAgain false, Android skips applying these defaults once they have been applied
        // before, so user changes are kept.
        loadPreferenceXml(R.xml.pref_main_page);
        // Must run before navigateNext, because LoadDataTask reads Language.code to decide whether
        // its snackbars are laid out right to left.
        setLanguage();
        // checkDataEmpty runs before cleanOldData. The pruning only touches news, body and
        // notification rows, none of which checkDataEmpty inspects.
        checkDataEmpty();
        cleanOldData();
        checkNetwork();
        navigateNext();
    }

    private void checkDataEmpty(){
        // One empty table is enough for a full download. For example, services and categories
        // present but sections empty gives true.
        needsSync = BaseModel.newListAll(ServiceModel.class).isEmpty() ||
                    BaseModel.newListAll(CategoryModel.class).isEmpty() ||
                    BaseModel.newListAll(SectionModel.class).isEmpty();
    }

    public void loadPreferenceXml(int resourceId) {
        PreferenceManager.setDefaultValues(this, resourceId, false);
    }

    public void initUniqueId() {
        // The id is computed only on first launch. Later launches keep the stored value.
        if (!AppSettings.contains(this, "unique")) {
            AppSettings.put(
                    this, "unique",
                    new DeviceIdGenerator(this).computeDeviceId()
            );
        }
    }

    public void cleanOldData() {
        // Delete old data in database
        List news = BaseModel.newListAll(NewsModel.class);
        // Above 800 rows, every news and body row is removed, not just the oldest. For example,
        // 801 news rows leave zero.
        if (news.size() > 800) {
            BaseModel.deleteAll(NewsModel.class);
            BaseModel.deleteAll(BodyModel.class);
        }
        // Delete notifications history, keeping the 10 newest
        List notifications = BaseModel.newListAll(NotifyModel.class, "ID DESC");
        if (notifications.size() > 10) {
            // Rows are collected first and deleted afterwards, so deleting never happens while the
            // query list is being indexed.
            ArrayList<NotifyModel> toDelete = new ArrayList<NotifyModel>();
            for (int x = 10; x < notifications.size(); x++) {
                toDelete.add((NotifyModel) notifications.get(x));
            }
            for (NotifyModel item : toDelete) {
                item.delete();
            }
        }
    }

    /**
     * Any connection type other than TYPE_NONE counts as online.
     */
    public void checkNetwork() {
        // Check Internet Connection
        if (ConnectivityHelper.getStatus(this) == ConnectivityHelper.TYPE_NONE) {
            // 0 means offline
            ApiConfig.networkState = 0;
        } else {
            // 1 means online
            ApiConfig.networkState = 1;
        }
    }

    /**
     * Branches on needsSync and networkState. Missing data while offline shows a retry snackbar.
     * Missing data while online downloads. Data present while online syncs and opens MainActivity.
     * Data present while offline opens MainActivity directly.
     */
    public void navigateNext() {
        if (needsSync && ApiConfig.networkState == 0) {
            try {
                // The exception only carries the message text into the snackbar below.
                throw new Exception("خطا در برقراری ارتباط با مرکز");
            } catch (Exception e) {
                e.printStackTrace();
                Snackbar.make(findViewById(android.R.id.content), e.getMessage(), Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.material_deep_teal_50))
                        .setAction("تلاش مجدد", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry probes the network again but does not recompute needsSync,
                                // so once online it falls into the download branch.
                                checkNetwork();
                                navigateNext();
                            }
                        }).show();
            }
        } else if(needsSync && ApiConfig.networkState == 1) {
            new SplashActivity.LoadDataTask().execute();
        } else if(!needsSync && ApiConfig.networkState == 1) {
            // syncAll is started without waiting on it, and MainActivity opens straight away.
            new ApiClient().syncAll();
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            // A "single" Breaking extra forwards the int itemId. A "group" extra puts the string
            // "Group" under the same itemId key. Any other value forwards no extras.
            if(getIntent().getExtras() != null) {
                if (getIntent().getExtras().getString("Breaking") != null) {
                    if (getIntent().getExtras().getString("Breaking").equals("single")) {
                        intent.putExtra("Breaking", "single");
                        intent.putExtra("itemId", getIntent().getExtras().getInt("itemId"));
                    } else if (getIntent().getExtras().getString("Breaking").equals("group")) {
                        intent.putExtra("Breaking", "group");
                        intent.putExtra("itemId", "Group");
                    }
                }
            }
            startActivity(intent);
        } else  {
            // Offline with data already stored: MainActivity opens without any sync.
            startActivity(new Intent(getBaseContext(), MainActivity.class));
        }
    }

    /**
     * A non-empty "lang" extra wins. Otherwise the stored setting is parsed with Integer.valueOf,
     * where 1 gives "fa" and anything else gives "en". For example, no extra and setting "2" gives
     * "en".
     */
    public void setLanguage() {
        // Set default language
        String lang_temp = "";
        if(getIntent().getExtras() != null) {
            lang_temp = getIntent().getExtras().getString("lang");
        }
        if(lang_temp != null && !lang_temp.equals("")) {
            Language.code = lang_temp;
        } else {
            if(Integer.valueOf(AppSettings.getLanguage(this)) == 1) {
                Language.code = "fa";
            } else {
                Language.code = "en";
            }

        }
    }

    /**
     * ANDs every flag with the non-short-circuit &, so all are read. An empty argument list
     * returns true.
     */
    private boolean allSucceeded(Boolean... responses) {
        Boolean result = true;
        for (Boolean response : responses) {
            result = result & response;
        }
        return result;
    }

    private void saveResponses(Response... responses) {
        for (Response response : responses) {
            // Each body is cast to a list of BaseModel. A null or empty body is skipped without
            // saving anything.
            List<BaseModel> results = (List<BaseModel>) response.body();
            if (results == null || results.size() == 0)
                continue;

            BaseModel.setLangList(results);
            // orderNo is an item's index within its own response and restarts at 0 for each
            // response. Only ServiceModel and CategoryModel items store it, so the third service
            // saved gets 2.
            int orderNo = 0;
            for (BaseModel result : results) {
                if (result instanceof ServiceModel) {
                    ((ServiceModel) result).setOrderNo(orderNo);
                }
                if (result instanceof CategoryModel) {
                    ((CategoryModel) result).setOrderNo(orderNo);
                }
                orderNo++;
                result.save();
            }
        }
    }

    /**
     * Snackbars and the client are built in the constructor, on the thread that creates the task.
     * onPreExecute shows the loading message, doInBackground runs fetchAll, and onPostExecute
     * passes the outcome to showResult.
     */
    private class LoadDataTask extends AsyncTask<String, Void, Boolean> {

        final Snackbar loadingSnackbar;
        final Snackbar errorSnackbar;
        final ApiClient api;

        public LoadDataTask() {
            loadingSnackbar = Snackbar.make(findViewById(android.R.id.content), "دریافت اطلاعات از سرور لطفا شکیبا باشید", Snackbar.LENGTH_INDEFINITE);
            errorSnackbar = Snackbar.make(findViewById(android.R.id.content), "خطا در برقراری ارتباط با مرکز", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.material_deep_teal_50))
                    .setAction("تلاش مجدد", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retry();
                        }
                    });
            // Persian text needs right-to-left snackbar layout. Other language codes keep the
            // default direction.
            if (Language.code.equals("fa")) {
                ViewCompat.setLayoutDirection(loadingSnackbar.getView(), View.LAYOUT_DIRECTION_RTL);
                ViewCompat.setLayoutDirection(errorSnackbar.getView(), View.LAYOUT_DIRECTION_RTL);
            }
            api = new ApiClient();
        }

        @Override
        protected void onPreExecute() {
            loadingSnackbar.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchAll(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showResult(aBoolean);
        }

        /**
         * Runs the four fetches one after another. Any unsuccessful response, or any exception,
         * returns false before saving.
         */
        protected Boolean fetchAll(String... params) {
            boolean success;
            Response services;
            Response categories;
            Response sections;
            Response sources;

            try {
                // Fetch all initial needed data
                services = api.fetchServices();
                categories = api.fetchCategories();
                sections = api.fetchSections();
                sources = api.fetchSources();

                success = allSucceeded(
                        services.isSuccessful(),
                        categories.isSuccessful(),
                        sections.isSuccessful(),
                        sources.isSuccessful()
                );
                if (!success)
                    return false;

                // Saving only happens after all four responses succeed, so a partial failure
                // stores none of them.
                saveResponses(services, categories, sections, sources);

                loadingSnackbar.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        protected void showResult(Boolean success) {
            // Success opens MainActivity. Failure shows the error snackbar, whose action calls
            // retry.
            if (success) {
                startActivity(new Intent(getBaseContext(), MainActivity.class));
            } else {
                errorSnackbar.show();
            }
        }

        private void retry() {
            // A fresh task is created because an AsyncTask instance can be executed only once.
            new SplashActivity.LoadDataTask().execute();
        }
    }
}
