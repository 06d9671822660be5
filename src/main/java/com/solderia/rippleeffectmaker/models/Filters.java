/*
 * A Parcelable group of filters that share one FilterType, label and code, holding a list of
 * Filter entries. Parceling writes the list, the label and the type's ordinal, and the Parcel
 * constructor reads them back in that same order. Each Filter parcels only its type and name. Its
 * other fields take their declared defaults when it is rebuilt from a Parcel.
 */
package com.solderia.rippleeffectmaker.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solderia.rippleeffectmaker.util.FilterCreater.FilterType;

import java.util.ArrayList;

public class Filters implements Parcelable {

    public static final Creator<Filters> CREATOR = new Creator<Filters>() {
        @Override
        public Filters createFromParcel(Parcel in) {
            return new Filters(in);
        }

        @Override
        public Filters[] newArray(int size) {
            return new Filters[size];
        }
    };

    private ArrayList<Filter> filters;

    private FilterType type;

    private String code;

    private String label;

    /**
     * The list starts as null; it is filled only through setFilters or when the group is read from
     * a Parcel.
     */
    public Filters(FilterType type, String label, String code) {
        this.type = type;
        this.label = label;
        this.code = code;
    }

    public ArrayList<Filter> getFilters() {
        return filters;
    }

    public void setFilters(ArrayList<Filter> filters) {
        this.filters = filters;
    }

    /**
     * Must read in exactly the order writeToParcel writes: the typed list, the label, then the
     * type ordinal. Reordering either side would misread the stream.
     */
    protected Filters(Parcel in) {
        filters = in.createTypedArrayList(Filters.Filter.CREATOR);
        label = in.readString();
        int tmpType = in.readInt();
        // Uses values()[ordinal], so FilterType's constants must stay in the same order on both
        // ends; an ordinal of 2 picks the third constant, and -1 maps back to null.
        type = tmpType == -1 ? null : FilterType.values()[tmpType];
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(filters);
        parcel.writeString(label);
        // Writes -1 to stand for a null type, which the Parcel constructor turns back into null.
        parcel.writeInt(type == null ? -1 : type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Filter implements Parcelable {

        private FilterType type;

        private String name;

        /**
         * Holds -1 unless a constructor that takes an index is used.
         */
        private int index = -1;

        private String tag;

        private boolean selected;

        private int sortOrder = -1;

        public static final Creator<Filter> CREATOR = new Creator<Filter>() {
            @Override
            public Filter createFromParcel(Parcel in) {
                return new Filter(in);
            }

            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }
        };

        /**
         * Reads the type ordinal and then the name, mirroring writeToParcel; index and sortOrder
         * stay at -1 and selected stays false.
         */
        protected Filter(Parcel in) {
            int tmpType = in.readInt();
            type = tmpType == -1 ? null : FilterType.values()[tmpType];
            name = in.readString();
        }

        /**
         * Delegates with index -1, and the next constructor adds selected false, so all three
         * short constructors end in the full one.
         */
        public Filter(FilterType type, String name, String tag) {

            this(type, name, -1, tag);
        }

        public Filter(FilterType type, String name, int index, String tag) {

            this(type, name, index, tag, false);
        }

        public Filter(FilterType type, String name, int index, String tag, boolean selected) {
            this.type = type;
            this.name = name;
            this.index = index;
            this.tag = tag;
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type == null ? -1 : type.ordinal());
            dest.writeString(name);
        }

        public int getIndex() {
            return index;
        }

        public FilterType getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }
}
