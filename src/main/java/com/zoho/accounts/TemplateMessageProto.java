package com.zoho.accounts;

import java.util.Map;

import com.adventnet.iam.VO;

/**
 * Message templates sent to the IAM server (e.g. for invitation mails).
 */
public final class TemplateMessageProto {

    private TemplateMessageProto() {
    }

    public static class TemplateMessage extends VO {

        public TemplateMessage(Map<String, Object> map) {
            super(map);
        }
    }
}
