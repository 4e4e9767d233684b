/*
 * Plain data holder for one account and its mailboxes, with a nested UserType enum that converts
 * between integer type codes and constants.
 */
package android.medtunnel.com.MT.model;

import android.util.Log;

public class User {
	static final String TAG = "User";

	public String userId;
	public String userName; 
	public String accountName;
	public String firstName;
	public String lastName;
	public String accountId;
	public String emailAddress;
	public boolean emailNotificationOnReceipt;
	public boolean active;
	public boolean verified;
	public String password;
	public UserType userType;
	public String title;
	public String dob;

	public int roleId;
	public Mailbox[] mailboxes;

	public boolean isUnPublished;
	public boolean canResetPassword;

	//inner enumeration of all MTS user types
	public enum UserType {
		UNKNOWN(0),
		PROVIDER(1),
		IDK(2),
		PATIENT(3),
		SYSTEM_ACCOUNT(100);

		private int userTypeId;

		private UserType(int value) {
			userTypeId = value;
		}

		public int getTypeId() {
			return userTypeId;
		}

		/**
		 * Linear search over values(); an unknown code, e.g. 5, logs an error and returns UNKNOWN,
		 * the same constant that code 0 maps to, so callers cannot tell the two apart.
		 */
		public static UserType fromInt(int typeId){
			for (UserType userType : values()){
				if (typeId == userType.userTypeId){
					return userType;
				}
			}

			Log.e(TAG, "Unknown user type by integer");
			return UNKNOWN;
		}

	}

}
