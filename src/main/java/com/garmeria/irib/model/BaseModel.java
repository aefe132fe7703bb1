/*
 * Shared base for the Sugar ORM records. Each row is keyed by a record id together with a language
 * code. save() stamps the current Language.code on any row that has none, and the static finders
 * filter by that same code, so rows saved under one language are not found while another language
 * is active. Subclasses inherit equality on id and language and add their own fields.
 */
package com.garmeria.irib.model;

import com.orm.SugarRecord;
import com.garmeria.irib.config.Language;

import java.util.List;

public class BaseModel extends SugarRecord {


    public static final String ASC_ORDER     = " ASC";
    public static final String DESC_ORDER    = " DESC";
    /**
     * Arguments bind in order: the record id as a string first, then the language code.
     */
    public static final String WHERE_CLAUSE_DEFAULT = "RECORDID=? AND LANG=?";
    static final String ID_QUERY     = "RECORDID=?";
    public static final String LANG_QUERY   = "LANG=?";
    public static final String ID_DESC_ORDER = BaseModel.ID + DESC_ORDER;
    public static final String AND= " AND ";
    public static final String ID = "RECORDID";
    /**
     * An empty or null value is replaced with Language.code on save.
     */
    private String lang;

    private int     record_id;

    public int getRid(){
        return  record_id;
    }

    void setRid(int record_id){
        this.record_id=record_id;
    }

    public String getLang() {
        return lang;
    }


    public void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public long save() {
        if (getLang()==null||getLang().equals("")){
            setLang(Language.code);
        }
        return super.save();
    }

    /**
     * Returns the first row for this id in the current language, or null when none matches. find
     * gives an empty list, get(0) then throws IndexOutOfBoundsException, and the catch turns that
     * into null.
     */
    public static <T> T newFindById(Class<T> tClass, int id) {
        try {
            return find(tClass, WHERE_CLAUSE_DEFAULT, String.valueOf(id), Language.code).get(0);
        }catch(IndexOutOfBoundsException e){
            // no row with this id in the current language
        }
        return null;
    }

    /**
     * Runs the same query with an explicit language, but lets IndexOutOfBoundsException escape
     * when nothing matches; isExist relies on that throw.
     */
    private static <T> T newFindById(Class<T> tClass, int id,String lang) {
            return find(tClass, WHERE_CLAUSE_DEFAULT, String.valueOf(id), lang).get(0);
    }

    public static <T> List<T> newListAll(Class<T> tClass) {
        return BaseModel.find(tClass, LANG_QUERY, Language.code);
    }


    public static <T> List<T> newListAll(Class<T> tClass,String orderBy) {
        return find(tClass, LANG_QUERY, new String[]{Language.code}, null, orderBy, null);
    }

    /**
     * A null lang means the current language. The long id is narrowed to int, so values outside
     * the int range wrap before the lookup.
     */
    public static <T> boolean isExist(Class<T> tClass,long id,String lang) {
        lang = lang == null ? Language.code : lang;
        try {
            // throws when no matching row exists
            newFindById(tClass, (int) id,lang);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public static <T> boolean isExist(Class<T> tClass,int id) {
        return isExist(tClass,id,null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseModel)) return false;

        BaseModel baseModel = (BaseModel) o;

        // Equality uses only record id and language; subclasses such as NewsModel compare their
        // own fields on top of this.
        if (record_id != baseModel.record_id) return false;
        return getLang() != null ? getLang ().equals(baseModel.getLang()) : baseModel.getLang() == null;
    }

    @Override
    public int hashCode() {
        int result = record_id;
        result = 31 * result + (getLang() != null ? getLang().hashCode() : 0);
        return result;
    }


    /**
     * Stamps the current language on every item. NewsModel.saveOrUpdateList needs this, because it
     * calls getLang().equals on each incoming item.
     */
    public static void setLangList(List<? extends BaseModel> lst){
        for (BaseModel baseModel : lst ) {
            baseModel.setLang(Language.code);
        }
    }
}
