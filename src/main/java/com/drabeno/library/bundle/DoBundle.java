/*
 * Parcelable description of a GATT request: service, characteristic and descriptor UUIDs plus the
 * attribute kind. Subclasses assign the protected fields in their own constructors, while the
 * public no-arg constructor leaves all of them null. writeToParcel and the Parcel constructor must
 * handle fields in the same order. A subclass with extra data writes it after super.writeToParcel
 * and reads it after super(in).
 */
package com.drabeno.library.bundle;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabeno.library.config.BleConfig;

import java.util.UUID;

public class DoBundle implements Parcelable {

        /**
         * Protected so subclass constructors can set these directly; any of the four may be null.
         */
        protected UUID UUID_SERVICE;
        protected UUID UUID_CHARACTERISTIC;
        protected UUID UUID_DESCRIPTOR;
        protected BleConfig.WriteReadAttribute writeReadAttribute;

        public UUID getUUID_SERVICE() { return UUID_SERVICE; }

        public void setUUID_SERVICE(UUID UUID_SERVICE) { this.UUID_SERVICE = UUID_SERVICE; }

        public UUID getUUID_CHARACTERISTIC() { return UUID_CHARACTERISTIC; }

        public void setUUID_CHARACTERISTIC(UUID UUID_CHARACTERISTIC) { this.UUID_CHARACTERISTIC = UUID_CHARACTERISTIC; }

        public UUID getUUID_DESCRIPTOR() { return UUID_DESCRIPTOR; }

        public void setUUID_DESCRIPTOR(UUID UUID_DESCRIPTOR) { this.UUID_DESCRIPTOR = UUID_DESCRIPTOR; }

        public BleConfig.WriteReadAttribute getWriteReadAttribute() {
            return writeReadAttribute;
        }

        public void setWriteReadAttribute(BleConfig.WriteReadAttribute writeReadAttribute) {
            this.writeReadAttribute = writeReadAttribute;
        }

        @Override
        public String toString() {
            return "DoBundle{" +
                    "UUID_SERVICE=" + UUID_SERVICE +
                    ", UUID_CHARACTERISTIC=" + UUID_CHARACTERISTIC +
                    ", UUID_DESCRIPTOR=" + UUID_DESCRIPTOR +
                    ", writeReadAttribute=" + writeReadAttribute +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // UUID implements Serializable, which lets these go through writeSerializable; the
            // three reads in the Parcel constructor must stay in this order.
            dest.writeSerializable(this.UUID_SERVICE);
            dest.writeSerializable(this.UUID_CHARACTERISTIC);
            dest.writeSerializable(this.UUID_DESCRIPTOR);
            // The enum goes out as its ordinal, with -1 for null, so reordering the enum's
            // constants changes what a stored ordinal decodes to.
            dest.writeInt(this.writeReadAttribute == null ? -1 : this.writeReadAttribute.ordinal());
        }

        public DoBundle() {
        }

        protected DoBundle(Parcel in) {
            this.UUID_SERVICE = (UUID) in.readSerializable();
            this.UUID_CHARACTERISTIC = (UUID) in.readSerializable();
            this.UUID_DESCRIPTOR = (UUID) in.readSerializable();
            int tmpWriteReadAttribute = in.readInt();
            // Reverses the encoding: -1 becomes null, and an ordinal such as 1 becomes
            // values()[1].
            this.writeReadAttribute = tmpWriteReadAttribute == -1 ? null : BleConfig.WriteReadAttribute.values()[tmpWriteReadAttribute];
        }

        /**
         * Always builds the base class, so a subclass with extra fields needs its own CREATOR, as
         * DoWriteBundle has.
         */
        public static final Parcelable.Creator<DoBundle> CREATOR = new Parcelable.Creator<DoBundle>() {
            @Override
            public DoBundle createFromParcel(Parcel source) {
                return new DoBundle(source);
            }

            @Override
            public DoBundle[] newArray(int size) {
                return new DoBundle[size];
            }
        };
    }
