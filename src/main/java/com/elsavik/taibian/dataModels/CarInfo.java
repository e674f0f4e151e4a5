/*
 * Reads one car configuration record from JSON into public fields; the wheel count is 4 unless the
 * record gives another value.
 */
package com.elsavik.taibian.dataModels;

import org.json.JSONObject;

public class CarInfo
{
    public String car_code;
    public String country;
    public int indirect;
    public int indirect_id;
    public int pair_id;
    public String torque;
    public String car_remark;
    public int is_open;
    public int wheels_count = 4;

    public CarInfo(JSONObject jsonObject)
    {
        try
        {
            // Fields are read in this order, and the first missing or mistyped key aborts the
            // rest. A failure before wheels_count therefore keeps the default of 4, and later
            // fields stay null or zero.
            this.car_code = jsonObject.getString("car_code");
            this.country = jsonObject.getString("country");
            this.indirect = jsonObject.getInt("indirect");
            this.indirect_id = jsonObject.getInt("indirect_id");
            this.pair_id = jsonObject.getInt("pair_id");
            this.torque = jsonObject.getString("torque");
            this.is_open = jsonObject.getInt("is_open");
            this.wheels_count = jsonObject.getInt("wheels_count");
            this.car_remark = jsonObject.getString("car_remark");

            this.is_open = jsonObject.getInt("is_open");
        }
        catch (Exception ex)
        {

        }
    }

    public CarInfo()
    {
    }
}
