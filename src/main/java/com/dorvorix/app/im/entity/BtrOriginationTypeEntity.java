package com.dorvorix.app.im.entity;

/**
 * Model of queryAccountByAccId: the organization type of the logged-in account (6 takes the route
 * and FS flow, 4 skips the online-status lookup).
 */
public class BtrOriginationTypeEntity {

    private int organizationType;

    public int getOrganizationType() {
        return organizationType;
    }
}
