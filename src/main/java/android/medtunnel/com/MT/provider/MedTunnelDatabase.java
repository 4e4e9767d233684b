/*
 * Creates the app's local SQLite database, medtunnel.db, through SQLiteOpenHelper: onCreate runs
 * when the database does not yet exist and builds four tables (users, mailboxes, messages,
 * attachments) plus two views over messages. Each table has an autoincrement _id and a UNIQUE key
 * with ON CONFLICT REPLACE, so an insert with a key already stored deletes the old row and adds
 * the new one. onUpgrade only logs, so raising DATABASE_VERSION changes no schema on an existing
 * install.
 */
package android.medtunnel.com.MT.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class MedTunnelDatabase extends SQLiteOpenHelper {
    /**
     * Log tag used by onUpgrade.
     */
    private static final String TAG = "MedTunnelDatabase";

    /**
     * File name SQLiteOpenHelper opens in the app's database directory; changing it would make the
     * helper start from an empty database.
     */
    private static final String DATABASE_NAME = "medtunnel.db";

    /**
     * First database version.
     */
    private static final int VER_20141111_ALPHA = 1;


    // current database version
    private static final int DATABASE_VERSION = VER_20141111_ALPHA;

    /**
     * Names used in the CREATE statements in onCreate; the two messagesTopLevel names are views,
     * so they can be queried but not inserted into or updated.
     */
    interface Tables {
        public static final String USERS = "users";
        public static final String MAILBOXES = "mailboxes";
        /**
         * Unique on messageId alone; both views repeat its column list, so a column added to
         * messages has to be added to both views to show up there.
         */
        public static final String MESSAGES = "messages";
        /**
         * View holding, for each sortedGroupIds value, the received message (fromSelf=0) with the
         * largest messageId compared as an integer. Example: a group with received messageIds "9"
         * and "10" yields the row for 10, where a text comparison would have picked "9".
         */
        public static final String MESSAGES_TOP_LEVEL_RECEIVED = "messagesTopLevelReceived";
        /**
         * Same shape as the received view but filtered on fromSelf=1, giving each group's latest
         * sent message; a group holding both sent and received messages appears in both views.
         */
        public static final String MESSAGES_TOP_LEVEL_SENT = "messagesTopLevelSent";
        public static final String ATTACHMENTS = "attachments";

        interface DeprecatedTables {

        }
    }

    /**
     * Constraint fragments appended after a column's type in onCreate; SQLite checks such foreign
     * keys only when foreign key enforcement is switched on for the connection, and this class
     * does not switch it on.
     */
    private interface References {
        static final String USER_ID = "REFERENCES users(userId)";

        static final String MAILBOX_ID = "REFERENCES mailboxes(mailboxId)";

        static final String MESSAGE_ID = "REFERENCES messages(messageId)";
    }

    public MedTunnelDatabase(Context context) {
        // No CursorFactory is passed, so default cursors are used; SQLiteOpenHelper compares
        // DATABASE_VERSION with the version stored in the file to choose between onCreate and
        // onUpgrade.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Unique on userId alone, matching the one insert saveUser makes per user; yes/no fields
        // such as verified and active are INTEGER columns, since SQLite has no separate boolean
        // type.
        db.execSQL("CREATE TABLE " + Tables.USERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"
                + "accountId TEXT,"
                + "accountName TEXT,"
                + "userType INTEGER,"
                + "roleId INTEGER,"
                + "username TEXT,"
                + "password TEXT,"
                + "firstName TEXT,"
                + "lastName TEXT,"
                + "dob TEXT,"
                + "title TEXT,"
                + "isUnPublished INTEGER,"
                + "emailNotificationOnReceipt INTEGER,"
                + "verified INTEGER,"
                + "active INTEGER,"
                + "canResetPassword INTEGER,"
                + "emailAddress TEXT,"
                + "UNIQUE (userId"
                + ") ON CONFLICT REPLACE)");

        // The key is the pair (mailboxId, userId), so the same mailboxId can be stored once for
        // each user; userId refers to users.userId, which is unique in that table.
        db.execSQL("CREATE TABLE " + Tables.MAILBOXES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mailboxId TEXT NOT NULL,"
                + "userId TEXT NOT NULL "+References.USER_ID+","
                + "username TEXT,"
                + "fileLocation TEXT,"
                + "hasInBox INTEGER,"
                + "owner TEXT,"
                + "unreadMessages INTEGER,"
                + "expiration TEXT,"
                + "roleId INTEGER,"
                + "roleName TEXT,"
                + "roleDesc TEXT,"
                + "priority INTEGER,"
                + "UNIQUE (mailboxId"
                + ",userId"
                + ") ON CONFLICT REPLACE)");

        // Messages table.
        db.execSQL("CREATE TABLE " + Tables.MESSAGES + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "messageId TEXT NOT NULL,"
                        + "mailboxId TEXT NOT NULL "+References.MAILBOX_ID+","
                        + "parentMessageId TEXT,"
                        + "fromSelf INTEGER,"
                        + "sortedGroupIds TEXT,"
                        + "status INTEGER,"
                        + "attachmentCount INTEGER,"
                        + "fromUserId TEXT,"
                        + "fromMailboxId TEXT,"
                        + "fromUserType INTEGER,"
                        + "fromUserName TEXT,"
                        + "fromUserFullName TEXT,"
                        + "fromUserAccountTitle TEXT,"
                        + "toUserId TEXT,"
                        + "toUserMailboxId TEXT,"
                        + "toUserName TEXT,"
                        + "toUserFullName TEXT,"
                        + "emailAddress TEXT,"
                        + "password TEXT,"
                        + "subject TEXT,"
                        + "patientMedTunnelId TEXT,"
                        + "body TEXT,"
                        + "dateReceived TEXT,"
                        + "dateReceivedMilliseconds INTEGER,"
                        + "displayDateReceived TEXT,"
                        + "viewCount INTEGER,"
                        + "viewedOn TEXT,"
                        + "recipientLabel TEXT,"
                        + "recipientLabel2 TEXT,"
                        + "recipientSendList TEXT,"
                        + "recipientMtsTitle TEXT,"
                        + "UNIQUE (messageId"
                        + ") ON CONFLICT REPLACE)");

        // view of the message with the highest message id in each sortedGroupIds group
        // fromSelf/(! fromSelf) view to differentiate sent / received messages
        db.execSQL("CREATE VIEW messagesTopLevelReceived AS "
                + " SELECT m._id as _id,"
                + "m.messageId as messageId,"
                + "m.mailboxId as mailboxId,"
                + "m.parentMessageId as parentMessageId,"
                + "m.fromSelf as fromSelf,"
                + "m.sortedGroupIds as sortedGroupIds,"
                + "m.status as status,"
                + "m.attachmentCount as attachmentCount,"
                + "m.fromUserId as fromUserId,"
                + "m.fromMailboxId as fromMailboxId,"
                + "m.fromUserType as fromUserType,"
                + "m.fromUserName as fromUserName,"
                + "m.fromUserFullName as fromUserFullName,"
                + "m.fromUserAccountTitle as fromUserAccountTitle,"
                + "m.toUserId as toUserId,"
                + "m.toUserMailboxId as toUserMailboxId,"
                + "m.toUserName as toUserName,"
                + "m.toUserFullName as toUserFullName,"
                + "m.emailAddress as emailAddress,"
                + "m.password as password,"
                + "m.subject as subject,"
                + "m.patientMedTunnelId as patientMedTunnelId,"
                + "m.body as body,"
                + "m.dateReceived as dateReceived,"
                + "m.dateReceivedMilliseconds as dateReceivedMilliseconds,"
                + "m.displayDateReceived as displayDateReceived,"
                + "m.viewCount as viewCount,"
                + "m.viewedOn as viewedOn,"
                + "m.recipientLabel as recipientLabel,"
                + "m.recipientLabel2 as recipientLabel2,"
                + "m.recipientSendList as recipientSendList,"
                + "m.recipientMtsTitle as recipientMtsTitle"
                + " FROM ("
                + "SELECT MAX( CAST(messageId as INTEGER) ) as messageId, "
                + "sortedGroupIds"
                + " FROM messages WHERE fromSelf=0"
                + " GROUP BY sortedGroupIds) as x "
                + "INNER JOIN messages as m on m."
                + "sortedGroupIds= x."
                + "sortedGroupIds"
                + " and CAST(m.messageId as INTEGER) = x.messageId");

        // important : fromSelf/(! fromSelf) view to differentiate sent / received messages
        db.execSQL("CREATE VIEW messagesTopLevelSent AS "
                + " SELECT m._id as _id,"
                + "m.messageId as messageId,"
                + "m.mailboxId as mailboxId,"
                + "m.parentMessageId as parentMessageId,"
                + "m.fromSelf as fromSelf,"
                + "m.sortedGroupIds as sortedGroupIds,"
                + "m.status as status,"
                + "m.attachmentCount as attachmentCount,"
                + "m.fromUserId as fromUserId,"
                + "m.fromMailboxId as fromMailboxId,"
                + "m.fromUserType as fromUserType,"
                + "m.fromUserName as fromUserName,"
                + "m.fromUserFullName as fromUserFullName,"
                + "m.fromUserAccountTitle as fromUserAccountTitle,"
                + "m.toUserId as toUserId,"
                + "m.toUserMailboxId as toUserMailboxId,"
                + "m.toUserName as toUserName,"
                + "m.toUserFullName as toUserFullName,"
                + "m.emailAddress as emailAddress,"
                + "m.password as password,"
                + "m.subject as subject,"
                + "m.patientMedTunnelId as patientMedTunnelId,"
                + "m.body as body,"
                + "m.dateReceived as dateReceived,"
                + "m.dateReceivedMilliseconds as dateReceivedMilliseconds,"
                + "m.displayDateReceived as displayDateReceived,"
                + "m.viewCount as viewCount,"
                + "m.viewedOn as viewedOn,"
                + "m.recipientLabel as recipientLabel,"
                + "m.recipientLabel2 as recipientLabel2,"
                + "m.recipientSendList as recipientSendList,"
                + "m.recipientMtsTitle as recipientMtsTitle"
                + " FROM ("
                + "SELECT MAX( CAST(messageId as INTEGER) ) as messageId, "
                + "sortedGroupIds"
                + " FROM messages WHERE fromSelf=1"
                + " GROUP BY sortedGroupIds) as x INNER JOIN messages as m on m."
                + "sortedGroupIds"
                +"= x." + "sortedGroupIds"
                + " and CAST(m.messageId as INTEGER) = x.messageId");


        // Unique on attachmentId only, so two attachments sharing an id replace each other even
        // when they belong to different messages; messageId refers to messages.messageId, itself
        // unique there.
        db.execSQL("CREATE TABLE " + Tables.ATTACHMENTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "attachmentId TEXT NOT NULL,"
                + "messageId TEXT NOT NULL "+References.MESSAGE_ID+","
                + "name TEXT,"
                + "displayName TEXT,"
                + "size INTEGER,"
                + "wasViewed INTEGER,"
                + "viewedOn TEXT,"
                + "viewCount INTEGER,"
                + "location TEXT,"
                + "UNIQUE (attachmentId"
                + ") ON CONFLICT REPLACE"
                + ")");
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table is altered or dropped here, so after DATABASE_VERSION is raised, existing
        // installs keep their current schema while new installs get whatever onCreate builds.
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
    }
}
