/*
 * Category records belonging to a service, each with a display title and a position.
 * setOrderNoList numbers a list by position before it is saved. getService follows a category id
 * to its service through two current-language lookups. Equality ignores record id and language and
 * compares service, title and position.
 */
package com.garmeria.irib.model;

import java.util.List;

public class CategoryModel extends BaseModel {

    private int         service_id;
    private String      title;
    private int         orderNo;



    /**
     * This query fragment is also used by NewsModel.ListByCategory.
     */
    public static final String CATID_QUERY      = "CATID = ?";
    public static final String SERVICEID        = "SERVICEID = ?";
    public static final String TITLE            = "TITLE";
    public static final String ORDER_NO         = "ORDER_NO";


    private int getOrderNo() {
        return orderNo;
    }

    public int getService_id() {
        return service_id;
    }

    public String getTitle() {
        return title;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }


    public CategoryModel(int service_id, String title){
        this.service_id=service_id;
        this.title=title;
    }

    public CategoryModel(){}


    @Override
    public String toString() {
        return "CategoryModel{" +
                "service_id=" + service_id +
                ", title='" + title + '\'' +
                ", orderNo=" + orderNo +
                '}';
    }

    /**
     * Returns 0 when no category with that id exists in the current language, so getService then
     * looks up service id 0.
     */
    private static long getServiceId(long category_id){
        CategoryModel category = newFindById(CategoryModel.class,(int) category_id);
        return category != null ? category.getService_id() : 0;
    }

    /**
     * Does not call the base equals, so two categories with different record ids are equal when
     * their service, title and position match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CategoryModel)) return false;

        CategoryModel that = (CategoryModel) o;

        if (getService_id() != that.getService_id()) return false;

        if (getOrderNo() != that.getOrderNo()) return false;

        return getTitle() != null ? getTitle().equals(that.getTitle()) : that.getTitle() == null;

    }

    @Override
    public int hashCode() {
        int result = getService_id();
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + getOrderNo();

        return result;
    }


    /**
     * Positions follow list order from 0, so a list of three gets 0, 1 and 2.
     */
    public static void setOrderNoList(List<CategoryModel> lst){
        int x =0;
        for (CategoryModel item:lst){
            item.setOrderNo(x);
            x++;
        }
    }

    public static ServiceModel getService(int category_id){
        long serviceId = getServiceId(category_id);
        return newFindById(ServiceModel.class, (int) serviceId);
    }
}
