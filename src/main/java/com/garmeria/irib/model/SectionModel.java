/*
 * Holds one section row, with every field as a string, and offers two queries that load the
 * sections of one service in the current language. Both queries pass their filter values to
 * BaseModel.find as bound arguments and sort by SECSUBTYPE ascending.
 */
package com.garmeria.irib.model;

import com.garmeria.irib.config.Language;

import java.io.Serializable;
import java.util.List;

public class SectionModel extends BaseModel implements Serializable{
	private static final long serialVersionUID = 6699304857759166914L;
	private String sec_name;
    private String sec_type;
    private String sec_subtype;
    private String sec_limit;
    private String sec_icon;
    private String sec_dst;
    private String service_id;

    /**
     * Leaves every field null; the values then come in through the setters.
     */
    public SectionModel() {
    }

    public SectionModel(String sec_name, String sec_type, String sec_subtype, String sec_limit, String sec_icon, String sec_dst, String service_id) {
        this.sec_name = sec_name;
        this.sec_type = sec_type;
        this.sec_subtype = sec_subtype;
        this.sec_limit = sec_limit;
        this.sec_icon = sec_icon;
        this.sec_dst = sec_dst;
        this.service_id = service_id;
    }

    public String getSec_name() {
        return sec_name;
    }

    public void setSec_name(String sec_name) {
        this.sec_name = sec_name;
    }

    public String getSec_type() {
        return sec_type;
    }

    public void setSec_type(String sec_type) {
        this.sec_type = sec_type;
    }

    public String getSec_subtype() {
        return sec_subtype;
    }

    public void setSec_subtype(String sec_subtype) {
        this.sec_subtype = sec_subtype;
    }

    public String getSec_limit() {
        return sec_limit;
    }

    public void setSec_limit(String sec_limit) {
        this.sec_limit = sec_limit;
    }

    public String getSec_icon() {
        return sec_icon;
    }

    public void setSec_icon(String sec_icon) {
        this.sec_icon = sec_icon;
    }

    public String getSec_dst() {
        return sec_dst;
    }

    public void setSec_dst(String sec_dst) {
        this.sec_dst = sec_dst;
    }

    public String getService_id() {
        return service_id;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }

    /**
     * Returns the sections whose SERVICEID equals id and whose LANG equals Language.code as read
     * at call time, so changing the language changes what later calls return. The long id is bound
     * as its decimal text, so 42 becomes "42".
     */
    public static List<SectionModel> ListByServiceId(long id){
        return find(SectionModel.class, "SERVICEID = ? AND LANG=?", new String[]{String.valueOf(id), Language.code}, null, "SECSUBTYPE ASC", null);
    }

    /**
     * Uses the same filter as ListByServiceId but also keeps only SECSUBTYPE "1" or "2", so
     * sections of any other subtype are left out.
     */
    public static List<SectionModel> ListByServiceIdBySubtype(long id){
        return find(SectionModel.class, "SERVICEID = ? AND LANG=? AND SECSUBTYPE IN (?,?)", new String[]{String.valueOf(id), Language.code, "1", "2"}, null, "SECSUBTYPE ASC", null);
    }
}
