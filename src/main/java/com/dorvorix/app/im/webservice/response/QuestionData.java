package com.dorvorix.app.im.webservice.response;

/**
 * One question of a question category (getQuestionList). groupId > 0 binds it to a service group; questionOrganizationType 2 is platform service, anything else a supplier.
 */
public class QuestionData {

    private String questionName;
    private long groupId;
    private int questionOrganizationType;

    public String getQuestionName() {
        return questionName;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getQuestionOrganizationType() {
        return questionOrganizationType;
    }
}
