/*
 * Plain data holder for one mailbox and its owner's role; most field names mirror
 * MedTunnelContract.MailboxesColumns.
 */
package android.medtunnel.com.MT.model;

public class Mailbox {
	public String mailboxId;
	public String owner;
	public String userName;
	public String expiration; 
	public int priority;
	public int roleId;
	public String roleName;
	public String roleDesc;
	public String userId;
	public int unreadMessages; 
	public boolean hasInBox;
	public String fileLocation;
	
}
