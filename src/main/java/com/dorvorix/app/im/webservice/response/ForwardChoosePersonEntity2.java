package com.dorvorix.app.im.webservice.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of getForwardHistoryPerson2: one page of targets. An ArrayList, because the records are
 * passed on as a Serializable extra.
 */
public class ForwardChoosePersonEntity2 {

    private ArrayList<ForwardChoosePersonEntity> records;

    public List<ForwardChoosePersonEntity> getRecords() {
        return records;
    }
}
