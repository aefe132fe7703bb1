/*
 * Central news record with headline fields, the ids of its source, service, category and section,
 * and a hit count, stored per record id and language. Instance methods join it to its body,
 * category, service, source and read-later copy by id. Each join is a current-language lookup that
 * yields null or a fixed fallback label when nothing matches. Static methods list items by service
 * or category, highest record id first, and merge a fetched list into the stored rows.
 */
package com.garmeria.irib.model;

import android.text.TextUtils;

import com.garmeria.irib.config.Language;

import java.io.Serializable;
import java.util.List;

public class NewsModel extends BaseModel implements Serializable{

    private int                 source;
    private int                 service_id;
    private int                 cat_id;
    private int                 sec_id;
    /**
     * Hits are not part of equals or hashCode, so a change only in hits does not make
     * saveOrUpdateList replace a row.
     */
    private long                 hits;

    private String              title;
    private String              rutitr;
    private String              subtitle;
    private String              pdate;
    private String              nvimg;

    private String              tags;
    private String              author;
    private String              stitle;
    private String              title2;
    private String              snews;

    public static final String SERVICEID = "SERVICEID = ?";
    private static final String NOTIFY_QUERY = "NOTIFY=?";

    /**
     * The record id is narrowed to int. Language is not set here; save() fills it if it is still
     * empty.
     */
    public NewsModel(long recordId, String title, String rutitr, String subtitle, String pdate, String nvimg, String tags, String author, String stitle, String title2, String snews, int source, int service_id, int cat_id, int sec_id, long hits) {
        this.setRid((int) recordId);
        this.title = title;
        this.rutitr = rutitr;
        this.subtitle = subtitle;
        this.pdate = pdate;
        this.nvimg = nvimg;
        this.tags = tags;
        this.author = author;
        this.stitle = stitle;
        this.title2 = title2;
        this.snews = snews;
        this.source = source;
        this.service_id = service_id;
        this.cat_id = cat_id;
        this.sec_id = sec_id;
        this.hits = hits;
    }

    public NewsModel() {
    }


    @Override
    public String toString() {
        return "NewsModel{" +
                "title='" + title + '\'' +
                ", rutitr='" + rutitr + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", pdate='" + pdate + '\'' +
                ", nvimg='" + nvimg + '\'' +
                ", tags='" + tags + '\'' +
                ", author='" + author + '\'' +
                ", stitle='" + stitle + '\'' +
                ", title2='" + title2 + '\'' +
                ", snews='" + snews + '\'' +
                ", source=" + source +
                ", service_id=" + service_id +
                ", cat_id=" + cat_id +
                ", sec_id=" + sec_id +
                ", hits=" + hits +
                "} " + super.toString();
    }

    public String getRutitr() {
        return rutitr;
    }

    public String getAuthor() {
        return author;
    }

    public int getSource() {
        return source;
    }


    public void setNvimg(String nvimg) {
        this.nvimg = nvimg;
    }

    public String getTitle() {
        return title;
    }

    public String getPdate() {
        return pdate;
    }

    public int getService_id() {
        return service_id;
    }

    public int getCat_id() {
        return cat_id;
    }


    public String getNvimg() {
        return nvimg;
    }

    public long getHits() {
        return hits;
    }


    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Turns an empty string into null. equals and hashCode use this getter, so "" and null compare
     * equal.
     */
    public String getStitle() {
        if (stitle==null || stitle.equals(""))
            return null;
        else
            return stitle;
    }


    public String getTitle2() {
        return title2;
    }

    public String getSnews() {
        return snews;
    }



    public int getSec_id() {
        return sec_id;
    }


    public void setSec_id(int sec_id) {
        this.sec_id = sec_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NewsModel)) return false;
        // Starts from the base check on record id and language, then compares every field except
        // hits.
        if (!super.equals(o)) return false;

        NewsModel newsModel = (NewsModel) o;

        if (getSource() != newsModel.getSource()) return false;
        if (getService_id() != newsModel.getService_id()) return false;
        if (getCat_id() != newsModel.getCat_id()) return false;
        if (getSec_id() != newsModel.getSec_id()) return false;
        if (getTitle() != null ? !getTitle().equals(newsModel.getTitle()) : newsModel.getTitle() != null) return false;
        if (getRutitr() != null ? !getRutitr().equals(newsModel.getRutitr()) : newsModel.getRutitr() != null)
            return false;
        if (getSubtitle() != null ? !getSubtitle().equals(newsModel.getSubtitle()) : newsModel.getSubtitle() != null)
            return false;
        if (getPdate() != null ? !getPdate().equals(newsModel.getPdate()) : newsModel.getPdate() != null)
            return false;
        if (getNvimg() != null ? !getNvimg().equals(newsModel.getNvimg()) : newsModel.getNvimg() != null)
            return false;
        if (getTags() != null ? !getTags().equals(newsModel.getTags()) : newsModel.getTags() != null)
            return false;
        if (getAuthor() != null ? !getAuthor().equals(newsModel.getAuthor()) : newsModel.getAuthor() != null)
            return false;
        if (getStitle() != null ? !getStitle().equals(newsModel.getStitle()) : newsModel.getStitle() != null)
            return false;
        if (getTitle2() != null ? !getTitle2().equals(newsModel.getTitle2()) : newsModel.getTitle2() != null)
            return false;
        return getSnews() != null ? getSnews().equals(newsModel.getSnews()) : newsModel.getSnews() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the base hash with the same fields that equals compares, so equal items hash
        // equally.
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getRutitr() != null ? getRutitr().hashCode() : 0);
        result = 31 * result + (getSubtitle() != null ? getSubtitle().hashCode() : 0);
        result = 31 * result + (getPdate() != null ? getPdate().hashCode() : 0);
        result = 31 * result + (getNvimg() != null ? getNvimg().hashCode() : 0);
        result = 31 * result + (getTags() != null ? getTags().hashCode() : 0);
        result = 31 * result + (getAuthor() != null ? getAuthor().hashCode() : 0);
        result = 31 * result + (getStitle() != null ? getStitle().hashCode() : 0);
        result = 31 * result + (getTitle2() != null ? getTitle2().hashCode() : 0);
        result = 31 * result + (getSnews() != null ? getSnews().hashCode() : 0);
        result = 31 * result + getSource();
        result = 31 * result + getService_id();
        result = 31 * result + getCat_id();
        result = 31 * result + getSec_id();
        return result;
    }

    /**
     * For a missing category, newFindById returns null and getTitle throws, which the catch turns
     * into a fixed fallback label. getServiceString works the same way for the service.
     */
    public String getCatString(){
        try{
            return newFindById(CategoryModel.class,getCat_id()).getTitle();
        }catch(Exception e){
            return "نامشخص";
        }
    }

    public String getServiceString(){
        try{
            return newFindById(ServiceModel.class,getService_id()).getTitle();
        }catch(Exception e){
            return "نامشخص";
        }
    }

    public static List<NotifyModel> getAllNotify(){
        // Returns only rows of the current language, highest record id first.
        return BaseModel.find(NotifyModel.class,LANG_QUERY, new String[]{Language.code},null,BaseModel.ID_DESC_ORDER,null);
    }

    public List<NewsModel> getOneNotify(int recordId){
        // Matches by record id with "1" bound to NOTIFY. Unlike the other queries, it applies no
        // language filter.
        return BaseModel.find(NewsModel.class,ID_QUERY + AND + NOTIFY_QUERY, String.valueOf(recordId),"1");
    }

    public String createNewsLink(){
        // Joins a fixed site base, the current language code and the record id, so record 42 gives
        // base/code/news/42.
        return String.format("%s/%s/news/%s", "http://www.portal.example", Language.code,getRid());
    }

    /**
     * Returns null when this item has no body in the current language; the catch also turns any
     * other lookup failure into null.
     */
    public BodyModel getBodyModel(){
        try {
            return newFindById(BodyModel.class,getRid());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when no source row with this item's source id exists in the current language.
     */
    public SourcesModel getSourceDetail(){
        try {
            return newFindById(SourcesModel.class,getSource());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when no body is stored for this item; getCommentViewStatus behaves the same
     * way.
     */
    public boolean getCommentFormStatus(){
        BodyModel body = getBodyModel();
        return body != null && body.getComments_form_status();
    }

    public boolean getCommentViewStatus(){
        BodyModel body = getBodyModel();
        return body != null && body.getComments_view_status();
    }

    /**
     * Looks up a read-later copy with the same record id in the current language, and returns null
     * when there is none.
     */
    public LaterModel getLaterModel(){
        try {
            return newFindById(LaterModel.class,getRid());
        } catch (Exception e) {
            return null;
        }
    }

    public String getTags(){
        return tags;
    }

    public String[] getTagsAsArray(){
        // Tags are stored one per line, and an empty string yields an empty array.
        return TextUtils.split(tags,"\n");
    }

    // replaces stored news that changed and saves news not stored yet
    public static void saveOrUpdateList(List<NewsModel> newsModelList){
        // Loads every stored item of the current language once, then scans that list for each
        // incoming item. Incoming items must already have a language, because getLang().equals is
        // called on them. Items in another language never match, so they are always saved as new.
        List<NewsModel> allNewsModelList = newListAll(NewsModel.class);
        NewsModel toUpdate=null;
        boolean found=false;
        for (NewsModel newsModel:newsModelList){
            for (NewsModel dbNewsModel:allNewsModelList){
                // A match needs the same record id, language and service id; the first match found
                // is kept in toUpdate.
                found=newsModel.getRid() == dbNewsModel.getRid() &&
                        newsModel.getLang().equals(dbNewsModel.getLang()) &&
                        newsModel.getService_id() == dbNewsModel.getService_id();
                if (found){
                    toUpdate = dbNewsModel;
                    break;
                }
            }
            // found holds the result of the last comparison, or of the break, so it is true only
            // when toUpdate was just set for this item.
            if (found) {
                // For example, an incoming item equal to the stored one except for hits is
                // skipped, while one with a changed title deletes the stored row and saves the new
                // item.
                if (!newsModel.equals(toUpdate)) {
                    toUpdate.delete();
                    newsModel.save();
                }
            }else {
                newsModel.save();
            }
        }
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    /**
     * Returns the highest record ids first, at most newsCount rows; the limit is passed as a
     * string.
     */
    public static List<NewsModel> ListByService(long service_id, int newsCount){
            return find(NewsModel.class,SERVICEID + AND + LANG_QUERY, new String[]{String.valueOf(service_id),Language.code},null,BaseModel.ID_DESC_ORDER,String.valueOf(newsCount));
    }

    /**
     * Defaults to 40 items.
     */
    public static List<NewsModel> ListByService(long service_id){
        return ListByService(service_id, 40);
    }

    public static List<NewsModel> ListByCategory(long cat_id, int newsCount){
        // Works like ListByService but filters by category id.
        return find(NewsModel.class,CategoryModel.CATID_QUERY + AND + LANG_QUERY, new String[]{String.valueOf(cat_id),Language.code},null,BaseModel.ID_DESC_ORDER,String.valueOf(newsCount));
    }

    public static List<NewsModel> ListByCategory(long cat_id){
        return ListByCategory(cat_id, 40);
    }

}
