/*
 * A news item kept as a notification, with flags for whether it should notify and whether it has
 * been seen. NewsModel.getAllNotify lists these rows.
 */
package com.garmeria.irib.model;

public class NotifyModel extends NewsModel {

    private boolean seen;
    private boolean notify;



    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public NotifyModel() {
        super();
    }

    /**
     * Both flags start false. The source item's language is kept instead of being replaced by the
     * current one at save.
     */
    public NotifyModel(NewsModel newsModel) {
        super(newsModel.getRid(), newsModel.getTitle(), newsModel.getRutitr(), newsModel.getSubtitle(), newsModel.getPdate(), newsModel.getNvimg(), newsModel.getTags(), newsModel.getAuthor(), newsModel.getStitle(), newsModel.getTitle2(), newsModel.getSnews(), newsModel.getSource(), newsModel.getService_id(), newsModel.getCat_id(), newsModel.getSec_id(), newsModel.getHits());
        this.notify=false;
        this.seen=false;
        this.setRid(newsModel.getRid());
        this.setLang(newsModel.getLang());
    }
}
