/*
 * Holds one comment on a news item: author details, message, date, an answer, rating counts and
 * nested replies as a JSON array. cid is the news item the comment belongs to. The short
 * constructor also uses cid as the record id, while the full constructor takes the record id
 * separately.
 */
package com.garmeria.irib.model;

import com.google.gson.JsonArray;

import java.io.Serializable;

public class CommentModel extends BaseModel implements Serializable{

    /**
     * The comment's own id, distinct from both the record id and cid.
     */
    private long		    comment_id;
    private String          comment_name;
    private String          comment_mail;
    private String          comment_message;
    private String          comment_date;
    private String          answer;
    private long		    cid;
    private String          news_title;
    private int             up_rate;
    private int             down_rate;
    /**
     * Nested replies are kept as raw JSON rather than as CommentModel objects.
     */
    private JsonArray       childs;


    public CommentModel()   {

    }

    /**
     * Creates an empty comment for item cid: text fields are null, ratings are 0 and the record id
     * is set to cid. The cast narrows cid to int, so ids beyond the int range wrap.
     */
    public CommentModel(long comment_id,long cid){
        this.comment_id=comment_id;
        this.cid        =cid;
        this.comment_name=null;
        this.comment_mail=null;
        this.comment_message=null;
        this.comment_date=null;
        this.childs=null;
        this.answer=null;
        this.up_rate=0;
        this.down_rate=0;
        this.setRid((int)cid);
    }


    /**
     * rid becomes the record id, while cid is stored as given and may differ from it.
     */
    public CommentModel(long comment_id, String comment_name, String comment_mail, String comment_message, String comment_date, long cid, String answer, String news_title, JsonArray childs, int up_rate, int down_rate, int rid) {
        this.comment_id = comment_id;
        this.comment_name = comment_name;
        this.comment_mail = comment_mail;
        this.comment_message = comment_message;
        this.comment_date = comment_date;
        this.cid = cid;
        this.answer = answer;
        this.news_title = news_title;
        this.childs = childs;
        this.up_rate = up_rate;
        this.down_rate = down_rate;
        this.setRid(rid);
    }

    public String getAnswer() {
        return answer;
    }

    public int getDown_rate() {
        return down_rate;
    }

    public int getUp_rate() {
        return up_rate;
    }

    public String getNews_title() {
        return news_title;
    }

    public void setNews_title(String news_title) {
        this.news_title = news_title;
    }

    public long getComment_id() {
        return comment_id;
    }


    public JsonArray getChilds() {
        return childs;
    }


    public String getComment_name() {
        return comment_name;
    }


    public String getComment_mail() {
        return comment_mail;
    }


    public String getComment_message() {
        return comment_message;
    }


    public String getComment_date() {
        return comment_date;
    }



    public long getCid() {
        return cid;
    }



    /**
     * Takes an int even though cid is stored as a long.
     */
    public void setCid(int cid) {
        this.cid = cid;
    }
}
