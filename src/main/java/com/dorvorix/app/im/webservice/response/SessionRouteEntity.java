/*
 * Holds the route answer as read-only values: a flag and a list of candidate members, each with
 * its IM account, group and organization. Nothing here ties the flag to the list size, and
 * connectUsers stays null if it is never filled.
 */
package com.dorvorix.app.im.webservice.response;

import java.util.List;

/**
 * Model of sessionRoute: the candidates to connect with, and whether the user must choose one.
 */
public class SessionRouteEntity {

    /**
     * False by default when it is not set.
     */
    private boolean moreSelectUser;
    private List<ConnectUsersEntity> connectUsers;

    public boolean isMoreSelectUser() {
        return moreSelectUser;
    }

    public List<ConnectUsersEntity> getConnectUsers() {
        return connectUsers;
    }

    /**
     * One candidate member with its group and organization.
     */
    public static class ConnectUsersEntity {

        private String accId;
        private long groupId;
        private String nickName;
        private String groupName;
        private String userName;
        /**
         * A String here but an int in GroupData, so a value moved between them must be converted.
         */
        private String organizationId;
        private String organizationName;
        private int organizationType;
        /**
         * Object with no fixed shape; check its runtime type before casting.
         */
        private Object ext;

        public String getAccId() {
            return accId;
        }

        public long getGroupId() {
            return groupId;
        }

        public String getNickName() {
            return nickName;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getUserName() {
            return userName;
        }

        public String getOrganizationId() {
            return organizationId;
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public int getOrganizationType() {
            return organizationType;
        }

        public Object getExt() {
            return ext;
        }
    }
}
