/*
 * Stores an item's full text, its two comment flags and, in memory only, its related links, keyed
 * by the same record id and language as its news item.
 */
package com.garmeria.irib.model;

import java.util.List;

public class BodyModel extends BaseModel {

    private String          body;
    private String          snews;
    private boolean         comments_view_status;
    private boolean         comments_form_status;
    /**
     * Ignored by the ORM, so it is never saved and rows read back carry no related links.
     */
    @com.orm.dsl.Ignore
    private List<RelatedModel> related_content;


    public boolean getComments_view_status() {
        return comments_view_status;
    }


    public boolean getComments_form_status() {
        return comments_form_status;
    }


    public String getSnews() {
        return snews;
    }

    public List<RelatedModel> getRelated_content() {
        return related_content;
    }

    public BodyModel() {
    }

    public BodyModel(String body, String snews, boolean comments_view_status, boolean comments_form_status, List<RelatedModel> related_content) {
        this.body = body;
        this.snews = snews;
        this.comments_view_status = comments_view_status;
        this.comments_form_status = comments_form_status;
        this.related_content = related_content;
    }


    public String getBody() {
        return body;
    }

    /**
     * Inserts only when no row has this record id and language; an existing row is left as it was,
     * even if the content changed. A null language is checked as the current one, which matches
     * what save() then stores.
     */
    public static void saveOrUpdate(BodyModel bodyModel) {
        if (!isExist(BodyModel.class, bodyModel.getRid(), bodyModel.getLang())) {
            bodyModel.save();
        }
    }
}
