package android.medtunnel.com.MT.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class MedTunnelContract {
	/**
	 * Every content URI below is built from this, so it must match the authority the provider is
	 * registered under.
	 */
	public static final String CONTENT_AUTHORITY = "com.medtunnel.android";

	public static final String PARAMETER_MESSAGES_UNREAD_ONLY = "messagesUnreadOnly";

	private static final String PATH_ATTACHMENTS = "attachments";
	private static final String PATH_MAILBOXES = "mailboxes";
	private static final String PATH_MESSAGES = "messages";
	private static final String PATH_TOPLEVEL_RECEIVIED = "topLevelReceived";
	private static final String PATH_TOPLEVEL_SENT = "topLevelSent";
	private static final String PATH_USERS = "users";

	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * Private constructor: the class only holds constants and static helpers.
	 */
	private MedTunnelContract() {

	}

	interface UsersColumns {
		String USER_ID = "userId";
		String USERNAME = "username";
		String ACCOUNT_NAME = "accountName";
		String FIRST_NAME = "firstName";
		String LAST_NAME = "lastName";
		String ACCOUNT_ID = "accountId";
		String EMAIL_ADDRESS = "emailAddress";
		String EMAIL_NOTIFICATION_ON_RECEIPT = "emailNotificationOnReceipt";
		String ACTIVE = "active";
		String VERIFIED = "verified";
		String PASSWORD = "password";
		String USER_TYPE = "userType";
		String TITLE = "title";
		String DOB = "dob";

		String ROLE_ID = "roleId";

		String IS_UNPUBLISHED = "isUnPublished";
		String CAN_RESET_PASSWORD = "canResetPassword";
	}

	interface MailboxesColumns {
		String MAILBOX_ID = "mailboxId";
		String OWNER = "owner";
		String EXPIRATION = "expiration";
		String MAILBOX_PRIORITY = "priority";
		String MAILBOX_ROLE_ID = "roleId";
		String MAILBOX_ROLE_NAME = "roleName";
		String MAILBOX_ROLE_DESC = "roleDesc";
		String MAILBOX_USERNAME = "username";
		String UNREAD_MESSAGES = "unreadMessages";
		String HAS_INBOX = "hasInBox";
		String FILE_LOCATION = "fileLocation";
	}

	interface MessagesColumns {
		String MESSAGE_ID = "messageId";
		String EMAIL_ADDRESS = "emailAddress";

		String SUBJECT = "subject";
		String FROM_MAILBOX_ID = "fromMailboxId";
		String FROM_USER_ID = "fromUserId";
		String FROM_USER_NAME = "fromUserName";
		String FROM_USER_FULL_NAME = "fromUserFullName";
		String FROM_USER_ACCOUNT_TITLE = "fromUserAccountTitle";
		String FROM_USER_TYPE = "fromUserType";
		String TO_USER_ID = "toUserId";
		String TO_USER_NAME = "toUserName";
		String TO_USER_FULL_NAME = "toUserFullName";
		String DATE_RECEIVED = "dateReceived";
		String DATE_RECEIVED_MILLISECONDS = "dateReceivedMilliseconds";
		String DISPLAY_DATE_RECEIVED = "displayDateReceived";
		String BODY = "body";
		String ATTACHMENT_COUNT = "attachmentCount";
		String RECIPIENT_LABEL = "recipientLabel";
		String RECIPIENT_LABEL_2 = "recipientLabel2";
		String RECIPIENT_SEND_LIST = "recipientSendList";
		String RECIPIENT_MTS_TITLE = "recipientMtsTitle";
		String TO_USER_MAILBOX_ID = "toUserMailboxId";
		String PASSWORD = "password";
		String STATUS = "status";
		String PARENT_MESSAGE_ID = "parentMessageId";
		String SORTED_GROUP_IDS = "sortedGroupIds";
		String PATIENT_MEDTUNNEL_ID = "patientMedTunnelId";
		String VIEW_COUNT = "viewCount";
		String VIEWED_ON = "viewedOn";
		String FROM_SELF = "fromSelf";

	}

	interface AttachmentsColumns {
		String ATTACHMENT_ID = "attachmentId";
		String NAME = "name";
		String DISPLAY_NAME = "displayName";
		String LOCATION = "location";
		String SIZE = "size";
		/**
		 * Attachments implements both AttachmentsColumns and MessagesColumns. A field name
		 * inherited from both interfaces would be ambiguous, so these names carry an A_ prefix;
		 * the column strings equal those of MessagesColumns.VIEWED_ON and VIEW_COUNT.
		 */
		String A_WAS_VIEWED = "wasViewed";
		String A_VIEWED_ON = "viewedOn";
		String A_VIEW_COUNT = "viewCount";
	}


	public static class Users implements UsersColumns, BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("users").build();

		/**
		 * These follow Android's MIME forms: the dir type is for a set of rows and the item type
		 * for a single row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.medtunnel.user";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.medtunnel.user";

		public static Uri buildUserUri(String userId) {
			return CONTENT_URI.buildUpon().appendPath(userId).build();
		}

		public static String getUserId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

	}

	/**
	 * Implements both mailbox and user columns, so MAILBOX_ROLE_ID and ROLE_ID both resolve to
	 * "roleId", and MAILBOX_USERNAME and USERNAME both to "username".
	 */
	public static class Mailboxes implements MailboxesColumns, UsersColumns, BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("mailboxes").build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.medtunnel.mailbox";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.medtunnel.mailbox";

		/**
		 * Returns the collection URI unchanged, since there is no id to append.
		 */
		public static Uri buildMailboxesUri() {
			return CONTENT_URI;
		}

		public static Uri buildMailboxUri(String mailboxId) {
			return CONTENT_URI.buildUpon().appendPath(mailboxId).build();
		}

		/**
		 * Uses the same segment-1 rule as Users.getUserId.
		 */
		public static String getMailboxId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
	}


	public static class Attachments implements AttachmentsColumns, MessagesColumns, BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("attachments").build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.medtunnel.attachment";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.medtunnel.attachment";

		public static Uri buildAttachmentUri(String attachmentId) {
			return CONTENT_URI.buildUpon().appendPath(attachmentId).build();
		}

		public static String getAttachmentId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
	}

	/**
	 * The four table path names; the topLevel paths are left out because they only appear nested
	 * under messages.
	 */
	public static final String[] TOP_LEVEL_PATHS = {
			PATH_USERS,
			PATH_MAILBOXES,
			PATH_MESSAGES,
			PATH_ATTACHMENTS
	};


	public static class Messages implements MessagesColumns, MailboxesColumns, BaseColumns {

		public static final String TABLE_NAME = "messages";
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.medtunnel.message";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.medtunnel.message";

		public static Uri buildMessageUri(String messageId) {
			return CONTENT_URI.buildUpon().appendPath(messageId).build();
		}

		public static Uri buildTopLevelMessagesUri(String mailboxId, boolean sent) {
			Uri uri = CONTENT_URI
					.buildUpon()
					.appendPath(PATH_MAILBOXES)
					.appendPath(mailboxId)
					.appendPath(sent ? PATH_TOPLEVEL_SENT : PATH_TOPLEVEL_RECEIVIED)
					.build();

			return uri;
		}

		/**
		 * Valid only for item URIs of the form messages/<id>; on a top-level URI, segment 1 is
		 * "mailboxes".
		 */
		public static String getMessageId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/**
		 * Works on URIs from buildTopLevelMessagesUri, where segment 2 holds the mailbox id; e.g.
		 * [messages, mailboxes, 7, topLevelReceived] gives "7".
		 */
		public static String getMailboxId(Uri uri) {
			return uri.getPathSegments().get(2);
		}
	}

	/**
	 * Appends messagesUnreadOnly=true to the URI's query and keeps its path and any existing query
	 * parameters.
	 */
	public static Uri addUnreadMessagesOnlyParameter(Uri uri) {
		return uri
				.buildUpon()
				.appendQueryParameter(PARAMETER_MESSAGES_UNREAD_ONLY, "true")
				.build();

	}

	/**
	 * True only when the value is exactly "true". A missing parameter gives null, which
	 * TextUtils.equals treats as unequal, and values such as "TRUE" or "1" also give false.
	 */
	public static boolean hasUnreadMessagesOnlyParameter(Uri uri) {
		return TextUtils.equals("true", uri.getQueryParameter(PARAMETER_MESSAGES_UNREAD_ONLY));
	}


}
