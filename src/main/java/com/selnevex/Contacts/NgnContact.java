/*
 * Holds one contact's data: device fields (name, photo, favourite flag, lookup key, phone numbers,
 * emails) and app-side fields (app-user flag, SIP number, online status, status message, off time,
 * image URL), plus a selection flag. Nearly every member is a plain getter or setter.
 * setStatusCurrent turns a string into a boolean, and the nested comparator sorts contacts by
 * trimmed display name.
 */
package com.selnevex.Contacts;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Comparator;
import java.util.List;

public class NgnContact {

    private String Id;
    private String mDisplayName;
    private int mPhotoId;
    private Bitmap mPhoto;
    private int mFav;
    private String mLookupkey;
    /**
     * Stays false until setAppUser is called.
     */
    private boolean isAppUser = false;
    private String msipNumber;
    private String mFirstnumber;
    /**
     * A numeric id stored separately from the string Id field. Neither is derived from the other
     * here.
     */
    private long mId;
    private boolean statusCurrent;
    private String statusMessage;
    private String offtime;
    /**
     * Its setter stores the list reference it is given, so later changes to the caller's list show
     * up here.
     */
    private List<String> mPhoneNumbers;
    private List<String> mEmails;
    /**
     * Set on its own, separately from mFirstnumber. No code here copies one field into the other.
     */
    private String mOriginalFirstNumber;
    private Uri mPhotoUri;
    /**
     * Package-private, so classes in this package can read or write it directly as well as through
     * isCheck and setCheck.
     */
    boolean isCheck = false;
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public boolean getStatusCurrent() {
        return statusCurrent;
    }

    /**
     * Only the string "1" gives true; any other value, such as "0" or "", gives false. A null
     * argument throws NullPointerException.
     */
    public void setStatusCurrent(String statusCurrent) {
        if (statusCurrent.equalsIgnoreCase("1")) {
            this.statusCurrent = true;
        } else {
            this.statusCurrent = false;
        }
    }

    public String getOfftime() {
        return offtime;
    }

    public void setOfftime(String offtime) {
        this.offtime = offtime;
    }

    public String getmFirstnumber() {
        return mFirstnumber;
    }

    public void setmFirstnumber(String mFirstnumber) {
        this.mFirstnumber = mFirstnumber;
    }

    public long getmId() {
        return mId;
    }

    public void setmId(long id) {
        this.mId = id;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getmDisplayName() {
        return mDisplayName;
    }

    public void setmDisplayName(String mDisplayName) {
        this.mDisplayName = mDisplayName;
    }

    public int getmPhotoId() {
        return mPhotoId;
    }

    public void setmPhotoId(int mPhotoId) {
        this.mPhotoId = mPhotoId;
    }

    public Bitmap getmPhoto() {
        return mPhoto;
    }

    public void setmPhoto(Bitmap mPhoto) {
        this.mPhoto = mPhoto;
    }

    public int getmFav() {
        return mFav;
    }

    public void setmFav(int mFav) {
        this.mFav = mFav;
    }

    public String getmLookupkey() {
        return mLookupkey;
    }

    public void setmLookupkey(String mLookupkey) {
        this.mLookupkey = mLookupkey;
    }

    public boolean isAppUser() {
        return isAppUser;
    }

    public void setAppUser(boolean isAppUser) {
        this.isAppUser = isAppUser;
    }

    public String getMsipNumber() {
        return msipNumber;
    }

    public void setMsipNumber(String msipNumber) {
        this.msipNumber = msipNumber;
    }

    public List<String> getmPhoneNumbers() {
        return mPhoneNumbers;
    }

    public void setmPhoneNumbers(List<String> mPhoneNumbers) {
        this.mPhoneNumbers = mPhoneNumbers;
    }

    public List<String> getmEmails() {
        return mEmails;
    }

    public void setmEmails(List<String> mEmails) {
        this.mEmails = mEmails;
    }

    public String getmOriginalFirstNumber() {
        return mOriginalFirstNumber;
    }

    public void setmOriginalFirstNumber(String mOriginalFirstNumber) {
        this.mOriginalFirstNumber = mOriginalFirstNumber;
    }

    public Uri getmPhotoUri() {
        return mPhotoUri;
    }

    public void setmPhotoUri(Uri mPhotoUri) {
        this.mPhotoUri = mPhotoUri;
    }

    /**
     * A non-static inner class, so an instance needs an enclosing contact, as in contact.new
     * CustomComparator(). It uses case-sensitive String.compareTo on trimmed names, so "Zed" sorts
     * before "adam". Comparing " Bob" with "Alice" compares "Bob" with "Alice" and returns a
     * positive value. A null display name throws NullPointerException.
     */
    public class CustomComparator implements Comparator<NgnContact> {
        @Override
        public int compare(NgnContact c, NgnContact c2) {

            return c.getmDisplayName().trim()
                    .compareTo(c2.getmDisplayName().trim());
        }
    }
}
