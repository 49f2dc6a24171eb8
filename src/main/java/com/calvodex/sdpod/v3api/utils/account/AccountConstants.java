package com.calvodex.sdpod.v3api.utils.account;

import java.util.*;

public class AccountConstants {
	/** History operation to its i18n keys: one key is the display name; with two, the second is put into the first. */
	public static final Map<String, List<String>> HISTORY_OPERATIONS_I18N_MAP = Map.of(
			"add", List.of("sdp.account.history.add"),
			"update", List.of("sdp.account.history.update"),
			"merge", List.of("sdp.account.history.merge"),
			"subaccount_add", List.of("sdp.account.history.child.add", "scp.account.subaccount"),
			"subaccount_update", List.of("sdp.account.history.child.update", "scp.account.subaccount"),
			"attachment_add", List.of("sdp.account.history.child.add", "sdp.account.attachment"),
			"attachment_delete", List.of("sdp.account.history.child.delete", "sdp.account.attachment"),
			"subaccount_attachment_add", List.of("sdp.account.history.subaccount.attachment.add"),
			"subaccount_attachment_delete", List.of("sdp.account.history.subaccount.attachment.delete"));
}
