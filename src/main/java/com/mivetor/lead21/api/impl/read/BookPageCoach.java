/*
 * Holds one coach page parsed from XML (its name, pages string, two image paths, an audio path and
 * the timed highlight and icon items) and can be written to and restored from an Android Parcel.
 */
package com.mivetor.lead21.api.impl.read;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivetor.lead21.api.impl.utils.Logtag;

import java.util.ArrayList;
import java.util.List;

public  class BookPageCoach implements Parcelable {
    public String name;
    public String pages;
	public String imagePathLeft;
	public String imagePathRight;
	public String audioPath;
	public List<CoachItem> coachItems=new ArrayList<CoachItem>();
	/**
	 * Logs the page name, then each item's url with its start and end times, in list order.
	 */
	public void print(){
		Logtag.debug("clipName:"+name);
		for(CoachItem line:coachItems){
			Logtag.debug("item:"+line.url+","+line.start+"->"+line.end);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the five strings and then the item list; createFromParcel must read them back in
	 * exactly this order, or every field after a mismatch gets the wrong value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(pages);
		dest.writeString(imagePathLeft);
		dest.writeString(imagePathRight);
		dest.writeString(audioPath);
		dest.writeList(coachItems);
	}
	public static final Parcelable.Creator<BookPageCoach> CREATOR=new Parcelable.Creator<BookPageCoach>() {
		@Override
		public BookPageCoach[] newArray(int size) {
			return new BookPageCoach[size];
		}
		@Override
		public BookPageCoach createFromParcel(Parcel source) {
			BookPageCoach book= new BookPageCoach();
			book.name=source.readString();
			book.pages=source.readString();
			book.imagePathLeft=source.readString();
			book.imagePathRight=source.readString();
			book.audioPath=source.readString();
			book.coachItems=source.readArrayList(CoachItem.class.getClassLoader());
			return book;
		}
	};

}
