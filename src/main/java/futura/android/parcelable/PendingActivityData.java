/*
 * Carries an activity's class name and its extras through a Parcel. The parcel constructor reads
 * the fields in the order writeToParcel writes them: the name, then the bundle.
 */
package futura.android.parcelable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An activity to open later: its class name and the extras to start it with.
 */
public class PendingActivityData implements Parcelable
{
	private String mActivity;
	private Bundle mData = new Bundle();

	public PendingActivityData()
	{
	}

	protected PendingActivityData(Parcel pIn)
	{
		mActivity = pIn.readString();
		// A bundle set to null by setData is written as null and read back as null, not as the
		// empty default.
		mData = pIn.readBundle(getClass().getClassLoader());
	}

	public static final Creator<PendingActivityData> CREATOR = new Creator<PendingActivityData>()
	{
		@Override
		public PendingActivityData createFromParcel(Parcel pIn)
		{
			return new PendingActivityData(pIn);
		}

		@Override
		public PendingActivityData[] newArray(int pSize)
		{
			return new PendingActivityData[pSize];
		}
	};

	public String getActivity()
	{
		return mActivity;
	}

	public void setActivity(String pActivity)
	{
		mActivity = pActivity;
	}

	public Bundle getData()
	{
		return mData;
	}

	public void setData(Bundle pData)
	{
		mData = pData;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags)
	{
		pDest.writeString(mActivity);
		pDest.writeBundle(mData);
	}
}
