package com.velvonex.sdk.http;

import com.google.gson.GsonBuilder;

/**
 * The order params the server gets for a payment. Their Gson JSON is both the wire form and
 * toString, so a saved or echoed order parses back into a Model.
 */
public class Model {
    public String app_id;
    public String uid;
    public String cp_order_id;
    public String order_sn;
    public String product_id;
    public String velvonex_product_id;
    public String product_name;
    public String product_describe;
    public String amount;
    public String currency;
    public String count;
    public String rate;
    public String notify_url;
    public int platform;
    public String role_id;
    public String role_name;
    public String role_level;
    public String server_id;
    public String server_name;
    private ChannelProduct channel_product = new ChannelProduct();

    public ChannelProduct getChannel_product() {
        return channel_product;
    }

    @Override
    public String toString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }

    /** What the paying channel adds: channel_data holds its Base64 purchase. */
    public static class ChannelProduct {
        private String channel_data = "";

        public String getChannel_data() {
            return channel_data;
        }

        public void setChannel_data(String channel_data) {
            this.channel_data = channel_data;
        }
    }
}
