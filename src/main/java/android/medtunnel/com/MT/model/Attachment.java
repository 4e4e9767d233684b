/*
 * Holds the metadata of one message attachment and lets it be passed between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must write and read the nine fields in
 * exactly the same order, because a Parcel stores values one after another with no field names;
 * adding or moving a field in only one of them shifts every later value.
 */
package android.medtunnel.com.MT.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Attachment implements Parcelable {
	public String attachmentId;
	public String messageId;
	public String name;
	public String displayName;
	public int size;
	public boolean wasViewed;
	public String viewedOn;
	public int viewCount;

	public String location;

	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

	/**
	 * Empty constructor for filling fields one by one; all fields start as null, 0 or false.
	 */
	public Attachment(){}

	public Attachment(Parcel in) {
		attachmentId = in.readString();
		messageId = in.readString();
		name = in.readString();
		displayName = in.readString();
		size = in.readInt();
		// The boolean is carried as an int: 1 reads back as true and any other value, such as 0,
		// as false.
		wasViewed = in.readInt() == 1;
		viewedOn = in.readString();
		viewCount = in.readInt();
		location = in.readString();
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors or other special objects.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(attachmentId);
		dest.writeString(messageId);
		dest.writeString(name);
		dest.writeString(displayName);
		dest.writeInt(size);
		dest.writeInt(wasViewed ? 1 : 0);
		dest.writeString(viewedOn);
		dest.writeInt(viewCount);
		dest.writeString(location);
	}


}
