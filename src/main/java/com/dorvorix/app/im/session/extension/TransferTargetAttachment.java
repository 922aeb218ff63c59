package com.dorvorix.app.im.session.extension;

/**
 * 转接前沟通记录: the conversation before a transfer, shown to the target.
 */
public class TransferTargetAttachment extends CustomAttachment {

    public TransferTargetAttachment() {
        super(CustomAttachment.TRANSFER_TARGET);
    }
}
