/*
 * Write request that adds the payload bytes to the base UUIDs and attribute kind. Parceling writes
 * the base fields first and the byte array last. The Parcel constructor reads them back in that
 * order through super(in), so this class's CREATOR rebuilds a complete DoWriteBundle.
 */
package com.drabeno.library.bundle;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabeno.library.config.BleConfig;

import java.util.Arrays;
import java.util.UUID;

public class DoWriteBundle extends DoBundle {
    private byte[] value;

    public DoWriteBundle(String UUID_SERVICE, String UUID_CHARACTERISTIC, String UUID_DESCRIPTOR, byte[] value, BleConfig.WriteReadAttribute writeReadAttribute) {
        // Stores the caller's array itself, so later changes to that array show up in this bundle.
        this.value = value;
        this.writeReadAttribute = writeReadAttribute;
        this.UUID_SERVICE = UUID.fromString(UUID_SERVICE);
        this.UUID_CHARACTERISTIC = UUID.fromString(UUID_CHARACTERISTIC);
        // As in the read bundle, a null descriptor string leaves the descriptor UUID null.
        if (UUID_DESCRIPTOR != null) {
            this.UUID_DESCRIPTOR = UUID.fromString(UUID_DESCRIPTOR);
        }
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must come after super.writeToParcel so the bytes sit after the base fields, matching the
        // read order below.
        dest.writeByteArray(this.value);
    }

    protected DoWriteBundle(Parcel in) {
        super(in);
        // createByteArray gives back null when a null array was written.
        this.value = in.createByteArray();
    }

    public static final Parcelable.Creator<DoWriteBundle> CREATOR = new Parcelable.Creator<DoWriteBundle>() {
        @Override
        public DoWriteBundle createFromParcel(Parcel source) {
            return new DoWriteBundle(source);
        }

        @Override
        public DoWriteBundle[] newArray(int size) {
            return new DoWriteBundle[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints the byte contents, for example [1, 2], rather than the array's
        // identity.
        return "DoWriteBundle{" +
                "value=" + Arrays.toString(value) +
                super.toString() +
                '}';
    }
}
