/*
 * Holds one grid entry (an ID, a display name and a web link) and makes it Parcelable so lists of
 * entries can travel inside an Intent; CREATOR rebuilds entries through the parcel constructor.
 */
package com.melvifen.zoomdp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bean class to represent data items that will be displayed in our Grid
 */
public class CardContainer implements Parcelable {
    String webLink;

    String cardName;
    String cardID;

    public CardContainer(String expName, String weblink) {
        this.cardName = expName;
        this.webLink = weblink;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them (ID, name, link); changing one
     * order without the other would swap the values.
     */
    protected CardContainer(Parcel in) {
        cardID = in.readString();
        cardName = in.readString();
        webLink = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardID);
        dest.writeString(cardName);
        dest.writeString(webLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardContainer> CREATOR = new Creator<CardContainer>() {
        @Override
        public CardContainer createFromParcel(Parcel in) {
            return new CardContainer(in);
        }

        @Override
        public CardContainer[] newArray(int size) {
            return new CardContainer[size];
        }
    };

}
