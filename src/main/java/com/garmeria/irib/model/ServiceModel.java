/*
 * A service entry with a title and a display position. Two entries are compared by title, language
 * and position, and setOrderNoList numbers a list in its current order.
 */
package com.garmeria.irib.model;

import java.io.Serializable;
import java.util.List;

public class ServiceModel extends BaseModel implements Serializable {

    public static final String TITLE = "TITLE";
    public static final String ORDER_NO = "ORDER_NO";

    private String title;
    private int orderNo;

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "ServiceModel{" +
                "title='" + title + '\'' +
                ", orderNo=" + orderNo +
                '}';
    }

    /**
     * Two services are equal when position, title and language all match, where a null title or
     * language equals only null. Other BaseModel fields play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceModel)) return false;

        ServiceModel that = (ServiceModel) o;

        if (getOrderNo() != that.getOrderNo()) return false;
        if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) return false;
        return getLang() != null ? getLang().equals(that.getLang()) : that.getLang() == null;
    }

    /**
     * Uses the same three fields as equals, so equal services hash alike. The position is added,
     * not multiplied: title hash 7, lang hash 3 and orderNo 2 give 31*7+3+2 = 222.
     */
    @Override
    public int hashCode() {
        int result = getTitle() != null ? getTitle().hashCode() : 0;
        result = 31 * result + (getLang() != null ? getLang().hashCode() : 0);
        result = result + getOrderNo();
        return result;
    }

    /**
     * Writes 0, 1, 2, ... in list order and saves nothing. Since orderNo feeds equals and
     * hashCode, renumber models before putting them into hash-based collections, not while they
     * sit in one.
     */
    public static void setOrderNoList(List<ServiceModel> models){
        int i = 0;
        for (ServiceModel model :
                models) {
            model.setOrderNo(i);
            i++;
        }
    }
}
