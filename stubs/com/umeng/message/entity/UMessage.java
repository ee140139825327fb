package com.umeng.message.entity;

import java.util.Map;

/** Stand-in for a message of Umeng push (see com.umeng.message.PushAgent): its custom text and extra fields. */
public class UMessage {
	public String custom;
	public Map<String, String> extra;
}
