/*
 * Plain data holder for one message, with sender and recipient details, subject and body, the
 * received date as text and as milliseconds, a delivery status and an array of attachments. The
 * nested MessageStatus enum converts between integer status codes, constants and display labels.
 */
package android.medtunnel.com.MT.model;

import android.util.Log;

public class Message {

	public String messageId;
	public String mailboxId;
	public String fromMailboxId;
	public String fromUserId;
	public String fromUserName;
	public String fromUserFullName;
	public String fromUserAccountTitle;
	public User.UserType fromUserType;
	public String emailAddress;
	public String toUserId;
	public String toUserName;
	public String toUserFullName;
	public String toUserMailboxId;
	public int attachmentCount;
	public String subject;
	public String body;
	public String dateReceived;
	public long dateReceivedMilliseconds;
	public String displayDateReceived;
	public MessageStatus status;
	public String recipientLabel;
	public String recipientLabel2;
	public String recipientSendList;
	public String recipientMtsTitle;
	public boolean fromSelf;
	public int viewCount;
	public String viewedOn;

	public String parentMessageId;
	public String sortedGroupIds;

	public String patientMedTunnelId;

	/**
	 * Each Message has an array of attachments
	 */
	public Attachment[] attachments;

	public String password;

	public enum MessageStatus {
		/**
		 * These three negative codes lie far below the -1 to 3 range used by the other statuses,
		 * so they cannot collide with them.
		 */
		MTISTATUS_UNDEFINED(-999),
		MTISTATUS_SENDING(-998),
		MTISTATUS_FAILED(-997),

		MTISTATUS_DELETED(-1),
		MTISTATUS_PRELIM(0),
		MTISTATUS_RECEIVED(1),
		MTISTATUS_DELIVERED(2),
		MTISTATUS_READ(3);

		private int messageStatusId;

		private MessageStatus(int value) {
			messageStatusId = value;
		}

		public int toInt() {
			return messageStatusId;
		}

		/**
		 * Linear search over values(); an unmatched code, e.g. 7, is logged and mapped to
		 * MTISTATUS_UNDEFINED instead of throwing, so the result is never null.
		 */
		public static MessageStatus fromInt(int status) {
			for (MessageStatus messageStatus : values()) {
				if (status == messageStatus.messageStatusId) {
					return messageStatus;
				}
			}

			Log.e("MESSAGE OBJ", "Unknown message status: " + status);
			return MTISTATUS_UNDEFINED;
		}

		@Override
		public String toString() {
			switch (this) {
			case MTISTATUS_DELETED:
				return "Deleted";
			case MTISTATUS_FAILED:
				return "Failed";
			case MTISTATUS_SENDING:
				return "Sending";
			case MTISTATUS_PRELIM:
				return "Preliminary";
			case MTISTATUS_RECEIVED:
				return "Sent";
			case MTISTATUS_DELIVERED:
				return "Delivered";
			case MTISTATUS_READ:
				return "Read";
			case MTISTATUS_UNDEFINED:
				return "";
			default:
				throw new IllegalArgumentException();
			}
		}
	}
}
