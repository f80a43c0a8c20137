package com.tordabex.dashboard;

import com.tordabex.util.VersionUtils;

/*
* Data model for an order status with its count and total
* */
public class OrderStatusTotalModel {
    public String name;
    public String count;
    public String total;
    public String code;

    /**
     * Name and total pass through VersionUtils.formatText, while count and code are returned
     * unchanged.
     */
    public String getName() {
        return VersionUtils.formatText(name);
    }

    public String getTotal() {
        return VersionUtils.formatText(total);
    }

    public String getCode() {
        return code;
    }

    public String getCount() {
        return count;
    }
}
