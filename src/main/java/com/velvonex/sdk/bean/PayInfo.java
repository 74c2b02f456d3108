/*
 * Holds a purchase request that VelvonexSDK.pay and PayAction.createOrderParams read field by
 * field; every string starts as "" and roleInfo as an empty RoleInfo, so unset fields are sent as
 * empty strings rather than null.
 */
package com.velvonex.sdk.bean;

/**
 * One purchase as the game asks for it. orderId is the game's order; velvonexOrderId is the SDK
 * server's order, set once the server issues it; platform is the paying channel's code.
 */
public class PayInfo {
    /**
     * Sent as product_id; velvonexProductId below goes separately as velvonex_product_id.
     */
    private String productId = "";
    private String velvonexProductId = "";
    private String productName = "";
    private String productDescribe = "";
    /**
     * Sent as cp_order_id in the order params and the pay_success report.
     */
    private String orderId = "";
    /**
     * Sent as order_sn in the order params and the pay_success report; "" until set.
     */
    private String velvonexOrderId = "";
    private String rate = "";
    private String notifyUrl = "";
    /**
     * A string, passed unchanged as amount, with no parsing or range check here.
     */
    private String amount = "";
    private String count = "";
    /**
     * Sent under the key currency.
     */
    private String currencyCode = "";
    /**
     * 0 until VelvonexSDK.pay sets it to the channel's platform code.
     */
    private int platform;
    /**
     * Read without a null check by createOrderParams, so setRoleInfo must not be given null.
     */
    private RoleInfo roleInfo = new RoleInfo();

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getVelvonexProductId() {
        return velvonexProductId;
    }

    public void setVelvonexProductId(String velvonexProductId) {
        this.velvonexProductId = velvonexProductId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDescribe() {
        return productDescribe;
    }

    public void setProductDescribe(String productDescribe) {
        this.productDescribe = productDescribe;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getVelvonexOrderId() {
        return velvonexOrderId;
    }

    public void setVelvonexOrderId(String velvonexOrderId) {
        this.velvonexOrderId = velvonexOrderId;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }
}
