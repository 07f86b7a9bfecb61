package com.teltatro.friday.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Friday platform for developer to receive result of buy action and pass the
 * result message to application. This object should include the result
 * information.
 * 
 * 
 */
public class HfPayRes implements Parcelable {
	private String mSn;
	private String mProdId;
	/**
	 * Holds the value read and written through getAmount and setAmount.
	 */
	private int mAmount;
	private String mCustId;
	
	/**
	 * Strings start as "" and the amount as 0, so an empty result never returns a null product id.
	 */
	public HfPayRes() {
		mSn = "";
		mProdId = "";
		mAmount = 0;
		mCustId = "";
	}
	
	/**
	 * Get the amount of purchase item.
	 * 
	 * @return int, amount of item
	 */
	public int getAmount() {
		return mAmount;
	}
	
	/**
	 * Get Customer ID
	 * 
	 * @return Customer ID
	 */
	public String getCustId() {
		return mCustId;
	}
	/**
	 * Get the product Id for item
	 * 
	 * @return String, the id of item
	 */
	public String getProductId() {
		return mProdId;
	}

	/**
	 * Get the serial number for item
	 * 
	 * @return String, the serial number
	 */
	public String getSn() {
		return mSn;
	}

	/**
	 * Set the number of amount
	 * 
	 * @param amount
	 *            The amount
	 */
	public void setAmount(final int amount) {
		mAmount = amount;
	}

	/**
	 * Set the Customer ID
	 * 
	 * @param custId
	 *            The customer id
	 */
	public void setCustId(final String custId) {
		mCustId = custId;
	}
	/**
	 * Set the Id for item
	 * 
	 * @param proId
	 *            The Item Id
	 */
	public void setProductId(final String proId) {
		// A null product id is ignored, so the previous value stays (initially ""). The other
		// setters have no such check and store null.
		if (proId != null) {
			mProdId = proId;
		}
	}

	/**
	 * Set the serial number for item
	 * 
	 * @param sn
	 *            The serial number
	 */
	public void setSn(final String sn) {
		mSn = sn;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The wire format is sn, product id, amount, customer id. createFromParcel reads in the
		// same order, so change both together.
		dest.writeString(getSn());
		dest.writeString(getProductId());
		dest.writeInt(getAmount());
		dest.writeString(getCustId());
	}

	public static final Parcelable.Creator<HfPayRes> CREATOR = new Creator<HfPayRes>() {
		@Override
		public HfPayRes createFromParcel(Parcel source) {
			HfPayRes res = new HfPayRes();
			res.setSn(source.readString());
			// A null read here keeps the "" default because setProductId skips null.
			res.setProductId(source.readString());
			res.setAmount(source.readInt());
			res.setCustId(source.readString());
			return res;
		}

		@Override
		public HfPayRes[] newArray(int size) {
			return new HfPayRes[size];
		}
	};
}
