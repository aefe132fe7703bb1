/*
 * Looks up stored news sources by record id and exposes each one's name and link through getters;
 * the fields are set only by parsing.
 */
package com.garmeria.irib.model;

/**
 * A news source: its name and its link. Gson fills the fields by name from the JSON keys
 * "record_id", "title" and "url".
 */
public class SourcesModel extends BaseModel {

    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The stored source with this id in the current language, or null.
     */
    public static SourcesModel getSource(int id) {
        return newFindById(SourcesModel.class, id);
    }
}
