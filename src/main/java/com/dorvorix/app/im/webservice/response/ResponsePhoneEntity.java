package com.dorvorix.app.im.webservice.response;

import java.util.List;

/**
 * Model of getMerchantPhone3 (own phone, merchant phones in merchantVO) and getMerchantPhone2
 * (the phone lists directly on the entity).
 */
public class ResponsePhoneEntity {

    private String phone;
    private MerchantVO merchantVO;
    private List<String> linkPhoneList;
    private List<String> companyPhoneList;

    public String getPhone() {
        return phone;
    }

    public MerchantVO getMerchantVO() {
        return merchantVO;
    }

    public List<String> getLinkPhoneList() {
        return linkPhoneList;
    }

    public List<String> getCompanyPhoneList() {
        return companyPhoneList;
    }

    /**
     * The merchant's link and company phones.
     */
    public static class MerchantVO {

        private List<String> linkPhoneList;
        private List<String> companyPhoneList;

        public List<String> getLinkPhoneList() {
            return linkPhoneList;
        }

        public List<String> getCompanyPhoneList() {
            return companyPhoneList;
        }
    }
}
