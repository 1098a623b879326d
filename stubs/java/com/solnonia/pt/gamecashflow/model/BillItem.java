/*
 * Stand-in for the Myphone SDK's bill of one payment (see TWMGameCash): the values that
 * MyphoneHandler.JniBillItem copies.
 */
package com.solnonia.pt.gamecashflow.model;

public class BillItem {
    public enum Status {
        UNPAID,
        PAID,
    }

    private final int paidPrice;
    private final int contentPrice;
    private final String extraInfo;
    private final String contentId;
    private final String payType;
    private final String userId;
    private final String trans_no;
    private final Status status;

    public BillItem(int paidPrice, int contentPrice, String extraInfo, String contentId, String payType,
            String userId, String trans_no, Status status) {
        this.paidPrice = paidPrice;
        this.contentPrice = contentPrice;
        this.extraInfo = extraInfo;
        this.contentId = contentId;
        this.payType = payType;
        this.userId = userId;
        this.trans_no = trans_no;
        this.status = status;
    }

    public int getPaidPrice() { return paidPrice; }
    public int getContentPrice() { return contentPrice; }
    public String getExtraInfo() { return extraInfo; }
    public String getContentId() { return contentId; }
    public String getPayType() { return payType; }
    public String getUserId() { return userId; }
    public String getTrans_no() { return trans_no; }
    public Status getStatus() { return status; }
}
