/*
 * Carries one notification's key, title, content, type, package name and flags. Only the four
 * strings have getters, so type and flags are seen only through the parcel.
 */
package vive.wave.vr.oem.notification.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The client's copy of the notification service's item: what is posted through
 * IVRNServiceApi1.postNotification, written field by field so it crosses the binder whole.
 */
public class NotificationItem implements Parcelable {

    private String mKey = null;
    private String mTitle = null;
    private String mContent = null;
    private int mType = 0;
    private String mPackageName = null;
    private int mFlags = 0;

    public NotificationItem(String key, String title, String content, int type, String packageName, int flags) {
        mKey = key;
        mTitle = title;
        mContent = content;
        mType = type;
        mPackageName = packageName;
        mFlags = flags;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: string, string, string,
        // int, string, int; reordering either side swaps fields on the receiving end.
        dest.writeString(mKey);
        dest.writeString(mTitle);
        dest.writeString(mContent);
        dest.writeInt(mType);
        dest.writeString(mPackageName);
        dest.writeInt(mFlags);
    }

    public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the reads follow the write order; a
            // null string written by writeString reads back as null.
            return new NotificationItem(in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readString(), in.readInt());
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };
}
