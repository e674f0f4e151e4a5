/*
 * Bundles a brand, model and year selection with its car record and builds three string keys from
 * those parts.
 */
package com.elsavik.taibian.dataModels;

import java.io.Serializable;

public class ComposeInfo implements Serializable
{
    public String brand_id;
    public String brand_num;
    public String brand_name;

    public String country_code;

    public String model_id;
    public String model_num;
    public String model_name;

    public String years_id;
    public String years_num;
    public String years_name;

    public int tire_num;
    public boolean checked;
    public CarInfo carInfo;

    public long createTime;

    /**
     * Joins the three ids with dashes, so "3", "12" and "7" give "3-12-7"; a null id appears as
     * "null".
     */
    public String getCompose_id()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.brand_id);
        sb.append("-");
        sb.append(this.model_id);
        sb.append("-");
        sb.append(this.years_id);
        return sb.toString();
    }

    /**
     * Concatenates the brand, model and year number codes with no separators.
     */
    public String getCar_code()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.brand_num);
        sb.append(this.model_num);
        sb.append(this.years_num);
        return sb.toString();
    }

    /**
     * Uses the same ids as getCompose_id but with no dashes, so "3", "12" and "7" give "3127".
     */
    public String getCompose_id_db()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.brand_id);
        sb.append(this.model_id);
        sb.append(this.years_id);
        return sb.toString();
    }
}
