/*
 * Holds a supplier's ID and name read from JSON; it implements Serializable.
 */
package com.elsavik.taibian.dataModels;

import java.io.Serializable;

import org.json.JSONObject;

public class  SupplierInfo implements Serializable {

    public String supplier_id;       //供应商ID
    public String supplier;          //供应商

    public SupplierInfo()
    {

    }

    /**
     * Both keys are optional; a missing or null one leaves its field null, and any exception is
     * swallowed.
     */
    public SupplierInfo(JSONObject object) {
        try {
            if (hasValidObject(object, "supplier_id"))
                supplier_id =  object.getString("supplier_id");

            if (hasValidObject(object, "supplier"))
                supplier =  object.getString("supplier");
        }
        catch (Exception e)
        {

        }
    }

    private boolean hasValidObject(JSONObject dict, String name)
    {
        return dict.has(name) && !dict.isNull(name);
    }
}
