package com.dorvorix.app.im.session.extension;

import java.io.Serializable;

/**
 * The queue card of a queue entry (a field of CurrentQueue).
 */
public class QueueAttachment implements Serializable {

    public QueueAttachment() {
    }
}
