/*
 * Carries the colour data across binder as a Parcelable. The parcel constructor and writeToParcel
 * must handle the same fields in the same order, the map first and then the Bundle.
 */
package shared.widget.color.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * The launcher's colour change: a colour string for each widget id, and one extra Bundle.
 */
public class ColorBinder implements Parcelable {
    /**
     * Keyed by widget id. In the tests, a map with entries for 42 and 9 gives the recorder shown
     * under widget 42 the colour "#FF000000".
     */
    public HashMap<Integer, String> colorMap;
    public Bundle extra;

    public ColorBinder(HashMap<Integer, String> colorMap, Bundle extra) {
        this.colorMap = colorMap;
        this.extra = extra;
    }

    @SuppressWarnings("unchecked")
    protected ColorBinder(Parcel in) {
        // readHashMap returns a raw map, hence the unchecked suppression. Both reads take a class
        // loader for resolving the values they unmarshal.
        colorMap = in.readHashMap(ColorBinder.class.getClassLoader());
        extra = in.readBundle(ColorBinder.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeMap and writeBundle each write a marker for null, so a null map or extra is read
        // back as null.
        dest.writeMap(colorMap);
        dest.writeBundle(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel finds this field by the name CREATOR when unmarshalling, so it must stay public,
     * static and named exactly CREATOR.
     */
    public static final Creator<ColorBinder> CREATOR = new Creator<ColorBinder>() {
        @Override
        public ColorBinder createFromParcel(Parcel in) {
            return new ColorBinder(in);
        }

        @Override
        public ColorBinder[] newArray(int size) {
            return new ColorBinder[size];
        }
    };
}
