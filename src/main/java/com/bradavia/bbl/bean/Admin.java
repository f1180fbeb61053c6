/*
 * Holds the logged-in branch's account fields as a LitePalSupport row. Each private field has a
 * plain getter and setter with no checks, so values go in and out unchanged. The object can be
 * saved to or read from the local database through the LitePal base class.
 */
package com.bradavia.bbl.bean;

import org.litepal.crud.LitePalSupport;

/**
 * The logged-in branch account, as the login answer gives it; kept in the local database (one
 * row) and read through AppState.admin.
 */
public class Admin extends LitePalSupport {
    /**
     * Each String field starts as "", so an Admin that was never filled returns no null from its
     * getters; a null only comes back if one is stored through a setter.
     */
    private String username = "";
    private String token = "";
    private String name = "";
    private String branchNo = "";
    private String branchName = "";
    private String branchMan = "";
    private String dbBranchNo = "";
    private String dbBranchName = "";
    private String areaNo = "";
    private String address = "";
    private String location = "";
    private String receivePhone = "";
    private String customerTel = "";
    private String picHeader = "";
    private String openSmg = "";
    private String smgQrUrl = "";
    /**
     * A primitive double, so it is 0.0 until set and can never be null, unlike the text fields.
     */
    private double transportFee;

    /**
     * Setters store their argument as given, null included, and do not save the row; the change
     * reaches the database only when the LitePal save is called.
     */
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    /**
     * The token is stored as the login gave it; nothing here checks or trims it.
     */
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBranchNo() { return branchNo; }
    public void setBranchNo(String branchNo) { this.branchNo = branchNo; }
    public String getBranchName() { return branchName; }
    public void setBranchName(String branchName) { this.branchName = branchName; }
    public String getBranchMan() { return branchMan; }
    public void setBranchMan(String branchMan) { this.branchMan = branchMan; }
    public String getDbBranchNo() { return dbBranchNo; }
    public void setDbBranchNo(String dbBranchNo) { this.dbBranchNo = dbBranchNo; }
    public String getDbBranchName() { return dbBranchName; }
    public void setDbBranchName(String dbBranchName) { this.dbBranchName = dbBranchName; }
    public String getAreaNo() { return areaNo; }
    public void setAreaNo(String areaNo) { this.areaNo = areaNo; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getReceivePhone() { return receivePhone; }
    public void setReceivePhone(String receivePhone) { this.receivePhone = receivePhone; }
    public String getCustomerTel() { return customerTel; }
    public void setCustomerTel(String customerTel) { this.customerTel = customerTel; }
    public String getPicHeader() { return picHeader; }
    public void setPicHeader(String picHeader) { this.picHeader = picHeader; }
    public String getOpenSmg() { return openSmg; }
    public void setOpenSmg(String openSmg) { this.openSmg = openSmg; }
    public String getSmgQrUrl() { return smgQrUrl; }
    public void setSmgQrUrl(String smgQrUrl) { this.smgQrUrl = smgQrUrl; }
    public double getTransportFee() { return transportFee; }
    public void setTransportFee(double transportFee) { this.transportFee = transportFee; }
}
