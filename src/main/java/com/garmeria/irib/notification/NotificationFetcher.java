/*
 * Turns one message, a JSON array of objects that carry news_id and lang, into stored NotifyModel
 * rows, then shows whatever has not been shown yet. syncNotifications runs the steps in order: the
 * constructor parses, collectNewItems keeps entries not already stored, fetchNews downloads each
 * kept item synchronously, and saving plus display run on a separate one-shot thread. An entry
 * whose download fails is not stored, so a later message that names it fetches it again.
 */
package com.garmeria.irib.notification;

import android.content.ContextWrapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.NotifyModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

class NotificationFetcher {
    private final ContextWrapper context;
    private final JsonArray incoming;
    /**
     * Holds the entries of incoming that have no stored NotifyModel yet. collectNewItems fills it
     * and fetchNews reads it.
     */
    private final JsonArray pending=new JsonArray();

    public  NotificationFetcher(ContextWrapper context, String content) {
        this.context  = context;
        incoming=parseNotifications(content);
    }

    /**
     * Returns null when the text is not valid JSON, which makes syncNotifications do nothing.
     */
    private JsonArray parseNotifications(String content) {
        JsonArray jsonElements;
        try {
            jsonElements = new JsonParser().parse(content).getAsJsonArray();
        }catch (JsonParseException e){
            jsonElements =null;
            e.printStackTrace();
        }
        return jsonElements;
    }

    private void fetchNews() {
        final List<NotifyModel> notifyModelList = new ArrayList<>();
        // When nothing is new, any stored items not yet notified are still shown.
        if(pending.size()!=0) {
            for (int i = 0; i < pending.size(); i++) {
                JsonObject obj = pending.get(i).getAsJsonObject();
                // Each request blocks the calling thread until the server answers. A null body or
                // an IOException just skips that item.
                Call<NewsModel> call = ApiClient.createApi().getNews(obj.get("lang").getAsString(), "json", obj.get("news_id").getAsLong());
                try {
                    Response<NewsModel> response = call.execute();
                    if (response.body() != null) {
                        notifyModelList.add(new NotifyModel(response.body()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Saving runs on a fresh single-thread executor; shutdown lets its one task finish and
            // then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    saveNotifications(notifyModelList);
                }
            });
            executor.shutdown();
        }else {
            NotificationHelper.showPendingNotifications(context);
        }
    }

    private void saveNotifications(List<NotifyModel> notifyModelList) {
        for (NotifyModel notifyModel :
                notifyModelList) {
            notifyModel.save();
        }
        NotificationHelper.showPendingNotifications(context);
    }

    public void syncNotifications() {
        if(incoming!=null) {
            collectNewItems(incoming);
            fetchNews();
        }
    }

    private void collectNewItems(JsonArray content) {
        for (JsonElement element :
                content) {
            JsonObject obj=element.getAsJsonObject();
            // This checks only against stored rows, so an id listed twice in one message is added
            // and fetched twice.
            if(!BaseModel.isExist(NotifyModel.class, obj.get("news_id").getAsLong(), obj.get("lang").getAsString())){
                pending.add(element);
            }
        }
    }

}
