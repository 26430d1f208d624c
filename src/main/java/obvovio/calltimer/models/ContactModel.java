package obvovio.calltimer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked contact (photo URI, name, number). Parcelable for intent extras and saved state, and
 * stored as JSON by Gson through its fields.
 */
public class ContactModel implements Parcelable
{
    private String photoUri;
    private String name;
    private String phoneNumber;

    public ContactModel(String photoUri, String name, String phoneNumber)
    {
        this.photoUri = photoUri;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public String getPhotoUri()
    {
        return photoUri;
    }

    public String getName()
    {
        return name;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.photoUri);
        dest.writeString(this.name);
        dest.writeString(this.phoneNumber);
    }

    protected ContactModel(Parcel in)
    {
        this.photoUri = in.readString();
        this.name = in.readString();
        this.phoneNumber = in.readString();
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>()
    {
        @Override
        public ContactModel createFromParcel(Parcel source)
        {
            return new ContactModel(source);
        }

        @Override
        public ContactModel[] newArray(int size)
        {
            return new ContactModel[size];
        }
    };
}
