/*
 * Carries one scan hit (device, signal strength, raw advertisement bytes, name and address) and
 * can cross a process boundary. writeToParcel writes the five fields in a fixed order, and CREATOR
 * rebuilds an instance by reading them back in that same order through the protected Parcel
 * constructor.
 */
package com.drabeno.library.bundle;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by a scan, handed to onDeviceFound; travels as a Parcelable.
 */
public class OnLeScanBundle implements Parcelable {
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    private String name;
    private String address;

    public OnLeScanBundle(BluetoothDevice device, int rssi, byte[] scanRecord, String name, String address) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.name = name;
        this.address = address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int describeContents() {
        // Zero is the Parcelable bitmask for contents with no file descriptors or other special
        // objects.
        return 0;
    }

    /**
     * The field order here must match the order read in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.rssi);
        dest.writeByteArray(this.scanRecord);
        dest.writeString(this.name);
        dest.writeString(this.address);
    }

    /**
     * Mirrors writeToParcel field by field; reading in any other order would put the bytes of one
     * field into another.
     */
    protected OnLeScanBundle(Parcel in) {
        // The class loader lets readParcelable locate BluetoothDevice's own CREATOR.
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.rssi = in.readInt();
        // createByteArray reads back the length and bytes that writeByteArray wrote, as a new
        // array.
        this.scanRecord = in.createByteArray();
        this.name = in.readString();
        this.address = in.readString();
    }

    public static final Parcelable.Creator<OnLeScanBundle> CREATOR = new Parcelable.Creator<OnLeScanBundle>() {
        @Override
        public OnLeScanBundle createFromParcel(Parcel source) {
            return new OnLeScanBundle(source);
        }

        @Override
        public OnLeScanBundle[] newArray(int size) {
            return new OnLeScanBundle[size];
        }
    };
}
