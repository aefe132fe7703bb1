/*
 * A plain pair of record id and title for a linked item, held in BodyModel's unsaved related
 * content.
 */
package com.garmeria.irib.model;

public class RelatedModel {

    int record_id;
    String title;

    public RelatedModel() {
    }

    public RelatedModel(int record_id, String title) {

        this.record_id = record_id;
        this.title = title;
    }

    public int getRecord_id() {
        return record_id;
    }

    public String getTitle() {
        return title;
    }
}
