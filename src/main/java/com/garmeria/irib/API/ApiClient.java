/*
 * Connects the Retrofit API to the app's stored models. The fetch methods make blocking calls and
 * return the raw Response. The sync methods run asynchronously and replace stored rows when the
 * server's list differs. syncAll starts two independent requests: sources, and a chain of
 * services, then categories, then sections. In the chain, each step starts the next only when its
 * body is non-null. The last step posts DatabaseEvent.DB_UPDATED when any step set dataUpdated.
 * Keeping that order is what makes the event follow every write in the chain.
 */
package com.garmeria.irib.API;

import com.garmeria.irib.config.Language;
import com.garmeria.irib.util.DatabaseEvent;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.model.SourcesModel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Shared by the three chained callbacks: any step that rewrites its rows sets it, and only
     * syncSections reads it to decide whether to post the update event.
     */
    private boolean dataUpdated = false;

    /**
     * The system property irib.api.url, when set, replaces the default host.
     */
    static String baseUrl() {
        return System.getProperty("irib.api.url", "https://www.newsagency.example");
    }

    /**
     * Built once per ApiClient with OkHttp's default timeouts; baseUrl() is read at construction,
     * so a later property change does not affect this instance.
     */
    private final APIInterface api = new Retrofit.Builder()
            .baseUrl(baseUrl())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(APIInterface.class);

    /**
     * Builds a fresh Retrofit instance on every call, configured like the api field.
     */
    public static APIInterface createApi() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APIInterface.class);
    }

    /**
     * In OkHttp a timeout of 0 means no limit, so connects and reads here wait indefinitely, while
     * a single write may stall up to 30 minutes before failing.
     */
    public static APIInterface createApiWithTimeouts() {

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.MINUTES)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()
                .create(APIInterface.class);
    }

    /**
     * execute() blocks the calling thread, and Android rejects network calls on the main thread.
     * An IOException is printed and null is returned. An HTTP error status still yields a non-null
     * Response with a null body, so callers must check both. fetchCategories, fetchSources and
     * fetchSections follow the same pattern.
     */
    public Response fetchServices() {

        Call<List<ServiceModel>> call = api.getService(Language.code, "json");

        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public Response fetchCategories() {

        Call<List<CategoryModel>> call = api.getAllCategory(Language.code, "json");

        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public Response fetchSources() {

        Call<List<SourcesModel>> call = api.getSources(Language.code, "json");

        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Runs apart from the chain and never sets dataUpdated, so a change in sources posts no event.
     * Unlike the other steps, it deletes every stored source row, not only the current language's.
     */
    private void syncSources() {
        api.getSources(Language.code, "json").enqueue(new Callback<List<SourcesModel>>() {
            @Override
            public void onResponse(Call<List<SourcesModel>> call, Response<List<SourcesModel>> response) {

                final List<SourcesModel> sources = response.body();
                if (sources != null) {

                    List<SourcesModel> res = BaseModel.newListAll(SourcesModel.class);

                    // List.hashCode combines element hashes in order, so a list matching the
                    // stored rows item for item hashes the same and the rewrite is skipped; a
                    // changed or reordered item normally changes the hash.
                    if ( sources.hashCode() != res.hashCode() ) {

                        BaseModel.deleteAll(SourcesModel.class);

                        for (SourcesModel source: sources) {
                            source.save();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<SourcesModel>> call, Throwable t) {

            }
        });
    }

    /**
     * Retrofit on Android delivers this callback on the main thread, so the delete and the saves
     * below run there.
     */
    public void syncServices() {
        api.getService(Language.code, "json").enqueue(new Callback<List<ServiceModel>>() {
            @Override
            public void onResponse(Call<List<ServiceModel>> call, Response<List<ServiceModel>> response) {

                final List<ServiceModel> services = response.body();
                if (services != null) {
                    // Both are applied to the fetched list before hashing, so whatever they set on
                    // the elements is part of the comparison with the stored rows read in ORDER_NO
                    // order.
                    ServiceModel.setOrderNoList(services);
                    ServiceModel.setLangList(services);

                    List<ServiceModel> res = BaseModel
                            .newListAll(ServiceModel.class, "ORDER_NO");

                    if ( services.hashCode() != res.hashCode() ) {

                        dataUpdated = true;

                        // Only rows for the current language are removed. The new rows are saved
                        // before the chain goes on, so the update event finds them stored.
                        BaseModel
                                .deleteAll(ServiceModel.class, "LANG=?", Language.code);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (ServiceModel i: services) {
                                    i.save();
                                }
                            }
                        }).run();

                    }

                    // Called whether or not services changed. A null body or a failure ends the
                    // chain here, so categories and sections are not synced and no event is
                    // posted.
                    syncCategories();
                }
            }

            @Override
            public void onFailure(Call<List<ServiceModel>> call, Throwable t) {

            }
        });
    }

    public void syncCategories() {
        api.getAllCategory(Language.code, "json").enqueue(new Callback<List<CategoryModel>>() {
            @Override
            public void onResponse(Call<List<CategoryModel>> call, Response<List<CategoryModel>> response) {

                final List<CategoryModel> categories = response.body();
                if (categories != null) {
                    CategoryModel.setOrderNoList(categories);
                    CategoryModel.setLangList(categories);

                    List<CategoryModel> res = BaseModel
                            .newListAll(CategoryModel.class, "ORDER_NO");

                    // Same comparison as in syncServices, against stored category rows ordered by
                    // ORDER_NO.
                    if ( categories.hashCode() != res.hashCode() ) {
                        dataUpdated = true;

                        BaseModel
                                .deleteAll(CategoryModel.class, "LANG=?", Language.code);

                        final Thread saveCatThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (CategoryModel i : categories) {
                                    i.save();
                                }
                            }
                        });

                        // run here, not started, so the rows are stored before the event
                        saveCatThread.run();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (saveCatThread.isAlive()) { }
                            }
                        }).start();

                    }

                    // As with services, sections sync even when categories were unchanged.
                    syncSections();
                }
            }

            @Override
            public void onFailure(Call<List<CategoryModel>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public Response fetchSections() {

        Call<List<SectionModel>> call = api.getAllSection(Language.code, "json");

        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public void syncSections() {
        api.getAllSection(Language.code, "json").enqueue(new Callback<List<SectionModel>>() {
            @Override
            public void onResponse(Call<List<SectionModel>> call, Response<List<SectionModel>> response) {

                final List<SectionModel> sections = response.body();

                if (sections != null) {

                    // Stored sections are read ordered by RECORDID, and the fetched list gets no
                    // order or language step, so the hash comparison uses the server's order as
                    // delivered.
                    List<SectionModel> res = BaseModel.newListAll(SectionModel.class, "RECORDID");

                    if ( sections.hashCode() != res.hashCode() ) {
                        dataUpdated = true;

                        BaseModel
                                .deleteAll(SectionModel.class, "LANG=?", Language.code);

                        // run here, not started, so the rows are stored before the event
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (SectionModel i : sections) {
                                    i.save();
                                }
                            }
                        }).run();

                    }

                    // Posted at most once per chain run, on EventBus's default instance, after the
                    // sections rows are saved.
                    if (dataUpdated)
                        EventBus.getDefault().post(DatabaseEvent.DB_UPDATED);
                }
            }

            @Override
            public void onFailure(Call<List<SectionModel>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * The two calls start concurrent requests; neither waits for the other.
     */
    public void syncAll() {
        syncServices();
        syncSources();
    }
}
