/*
 * Holds one routing result as a mutable bean with a getter and a setter per field, so code can
 * both read the server's answer and fill or adjust one locally. Numeric fields default to 0 and
 * the others to null when unset.
 */
package com.dorvorix.app.im.webservice.response;

/**
 * The routing target of the distribute calls: the assigned member (accId, empty when the group has no free member) and its group and organization.
 */
public class GroupData {

    /**
     * Test with isEmpty as well as null, since an empty account means no member was assigned.
     */
    private String accId;
    private long groupId;
    private String nickName;
    private String groupName;
    private String userName;
    /**
     * An int here, while SessionRouteEntity.ConnectUsersEntity keeps the same field as a String,
     * so copying between the two needs a conversion.
     */
    private int organizationId;
    private String organizationName;
    private int organizationType;
    /**
     * Declared as Object with no fixed shape, so a reader has to check its runtime type before
     * casting it.
     */
    private Object ext;

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(int organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public int getOrganizationType() {
        return organizationType;
    }

    public void setOrganizationType(int organizationType) {
        this.organizationType = organizationType;
    }

    public Object getExt() {
        return ext;
    }

    public void setExt(Object ext) {
        this.ext = ext;
    }
}
